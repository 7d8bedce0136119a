/*
 * Challenge result in the ready state, wrapping the server credentials. Equality and hashing are
 * taken wholly from those credentials, so two Ready results are equal exactly when their
 * credentials are equal.
 */
package app.pairing;

import kotlin.jvm.internal.Intrinsics;

public final class Ready implements ServerChallengeResult {
    public final ServerCredentials credentials;

    public Ready(ServerCredentials credentials) {
        this.credentials = credentials;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Ready)) {
            return false;
        }
        Ready other = (Ready) o;
        if (!Intrinsics.areEqual(this.credentials, other.credentials)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Only the credentials decide the hash, matching equals.
        return this.credentials.hashCode();
    }

    @Override
    public final String toString() {
        return "Ready(credentials=" + this.credentials + ")";
    }
}

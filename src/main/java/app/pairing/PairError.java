/*
 * Immutable code-and-message pair that describes a failed pairing step. RequestTask turns a
 * non-null one into an error reply by passing both fields to PairingController.buildError.
 * Equality compares both fields null-safely.
 */
package app.pairing;

import kotlin.jvm.internal.Intrinsics;

public final class PairError {
    public final String code;
    public final String message;

    public PairError(String code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PairError)) {
            return false;
        }
        PairError other = (PairError) o;
        String otherCode = other.code;
        if (!Intrinsics.areEqual(this.code, otherCode)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.message, other.message)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // The code hash is multiplied by 31 and the message hash added, following the order equals
        // uses.
        int h = this.code.hashCode() * 31;
        return this.message.hashCode() + h;
    }

    @Override
    public final String toString() {
        return "PairError(code=" + this.code + ", message=" + this.message + ")";
    }
}

/*
 * Immutable snapshot of one client's pairing state: its id, the lease epoch it holds, whether it
 * has authenticated, and an optional connection epoch and session id. Equality compares all five
 * fields, and the two nullable ones are compared null-safely. hashCode folds the fields in the
 * same order, so equal sessions hash alike. RequestTask replaces a connection's session with new
 * instances rather than changing one in place.
 */
package app.pairing;

import kotlin.jvm.internal.Intrinsics;

public final class ClientSession {
    public final String clientId;
    public final long leaseEpoch;
    public final boolean authenticated;
    /**
     * Boxed, so that no connection epoch (null) stays distinct from every real epoch value.
     */
    public final Long connectionEpoch;
    public final String sessionId;

    public ClientSession(String clientId, long leaseEpoch, boolean authenticated, Long connectionEpoch, String sessionId) {
        // Only the client id is rejected when null; the connection epoch and session id may be
        // null.
        Intrinsics.checkNotNullParameter(clientId, "clientId");
        this.clientId = clientId;
        this.leaseEpoch = leaseEpoch;
        this.authenticated = authenticated;
        this.connectionEpoch = connectionEpoch;
        this.sessionId = sessionId;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ClientSession)) {
            return false;
        }
        ClientSession other = (ClientSession) o;
        String otherId = other.clientId;
        if (!Intrinsics.areEqual(this.clientId, otherId)) {
            return false;
        }
        if (this.leaseEpoch != other.leaseEpoch) {
            return false;
        }
        if (this.authenticated != other.authenticated) {
            return false;
        }
        if (!Intrinsics.areEqual(this.connectionEpoch, other.connectionEpoch)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.sessionId, other.sessionId)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        int h = this.clientId.hashCode() * 31;
        int h2 = (Long.hashCode(this.leaseEpoch) + h) * 31;
        int h3 = (Boolean.hashCode(this.authenticated) + h2) * 31;
        Long connectionEpoch = this.connectionEpoch;
        // A null connection epoch or session id adds 0 at its step, so two sessions that both lack
        // it still hash equal, matching equals, where two nulls compare equal.
        int h4 = (h3 + (connectionEpoch == null ? 0 : connectionEpoch.hashCode())) * 31;
        String sessionId = this.sessionId;
        return h4 + (sessionId != null ? sessionId.hashCode() : 0);
    }

    @Override
    public final String toString() {
        return "ClientSession(clientId=" + this.clientId + ", leaseEpoch=" + this.leaseEpoch + ", authenticated=" + this.authenticated + ", connectionEpoch=" + this.connectionEpoch + ", sessionId=" + this.sessionId + ")";
    }
}

/*
 * Holds one SRP pairing that has begun but not finished: pairing and client ids, the
 * certificateSha256 value, the identity, the server credentials, the SRP server session and
 * expiresAtMillis. Every field is final except server, which starts null. Equality, hashing and
 * toString cover all seven fields, including the mutable server.
 */
package app.pairing;

import java.util.Objects;

public final class PendingPairing {
    public final String pairingId;
    public final String clientId;
    public final String certificateSha256;
    public final String identity;
    public final ServerCredentials credentials;
    /**
     * Because equals and hashCode include this field, an instance's hash changes once it is set,
     * which matters while the instance sits in a hash set or serves as a map key.
     */
    public SrpSession server;
    public final long expiresAtMillis;

    public PendingPairing(String pairingId, String clientId, String certificateSha256, String identity, ServerCredentials credentials, long expiresAtMillis) {
        this.pairingId = pairingId;
        this.clientId = clientId;
        this.certificateSha256 = certificateSha256;
        this.identity = identity;
        this.credentials = credentials;
        this.server = null;
        this.expiresAtMillis = expiresAtMillis;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof PendingPairing)) {
            return false;
        }
        PendingPairing pendingPairing = (PendingPairing) other;
        if (!Objects.equals(this.pairingId, pendingPairing.pairingId)) {
            return false;
        }
        if (!Objects.equals(this.clientId, pendingPairing.clientId)) {
            return false;
        }
        if (!Objects.equals(this.certificateSha256, pendingPairing.certificateSha256)) {
            return false;
        }
        if (!Objects.equals(this.identity, pendingPairing.identity)) {
            return false;
        }
        if (!Objects.equals(this.credentials, pendingPairing.credentials)) {
            return false;
        }
        if (!Objects.equals(this.server, pendingPairing.server)) {
            return false;
        }
        return this.expiresAtMillis == pendingPairing.expiresAtMillis;
    }

    @Override
    public final int hashCode() {
        // hashCode is called directly on the five string and credential fields, so they must be
        // non-null; only server is null-checked.
        int hashCode = ((((this.pairingId.hashCode() * 31) + this.clientId.hashCode()) * 31) + this.certificateSha256.hashCode()) * 31;
        int hashCode2 = ((((this.identity.hashCode() + hashCode) * 31) + this.credentials.hashCode()) * 31) + (this.server != null ? this.server.hashCode() : 0);
        return (hashCode2 * 31) + Long.hashCode(this.expiresAtMillis);
    }

    @Override
    public final String toString() {
        return "Pending(pairingId=" + this.pairingId + ", clientId=" + this.clientId + ", certificateSha256=" + this.certificateSha256 + ", identity=" + this.identity + ", credentials=" + this.credentials + ", server=" + this.server + ", expiresAtMillis=" + this.expiresAtMillis + ')';
    }
}

/*
 * Successful lease outcome, carrying the granted lease epoch and whether ownership changed hands.
 * PairingStore.acquireLease builds it and bumps the epoch only when changed is true.
 */
package app.pairing;

public final class Granted implements LeaseOutcome {
    public final long leaseEpoch;
    public final boolean changed;

    public Granted(long leaseEpoch, boolean changed) {
        this.leaseEpoch = leaseEpoch;
        this.changed = changed;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Granted)) {
            return false;
        }
        Granted other = (Granted) o;
        long otherEpoch = other.leaseEpoch;
        if (this.leaseEpoch != otherEpoch) {
            return false;
        }
        return this.changed == other.changed;
    }

    @Override
    public final int hashCode() {
        // The epoch hash is multiplied by 31 and the flag's hash added, so equal outcomes hash
        // alike.
        int h = Long.hashCode(this.leaseEpoch) * 31;
        return Boolean.hashCode(this.changed) + h;
    }

    @Override
    public final String toString() {
        return "Granted(leaseEpoch=" + this.leaseEpoch + ", changed=" + this.changed + ")";
    }
}

/*
 * Immutable value pairing a window start time with a count, with equality, hashing and string form
 * all based on those two fields.
 */
package app.pairing;

public final class AttemptWindow {
    public final long windowStart;
    public final int count;

    public AttemptWindow(long windowStart, int count) {
        this.windowStart = windowStart;
        this.count = count;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AttemptWindow)) {
            return false;
        }
        AttemptWindow other = (AttemptWindow) o;
        long otherStart = other.windowStart;
        if (this.windowStart != otherStart) {
            return false;
        }
        return this.count == other.count;
    }

    @Override
    public final int hashCode() {
        // The start's hash is multiplied by 31 and the count's hash added, so equal windows hash
        // alike; e.g. start 0 and count 2 give 0*31 + 2 = 2.
        int h = Long.hashCode(this.windowStart) * 31;
        return Integer.hashCode(this.count) + h;
    }

    @Override
    public final String toString() {
        return "AttemptWindow(windowStart=" + this.windowStart + ", count=" + this.count + ")";
    }
}

/*
 * Maps a plane point (u, v) through a projective transform whose coefficients sit in an array,
 * with the last coefficient of the bottom row fixed at 1, so only indices 0 to 7 are read.
 * Equality and hashing use the array contents rather than array identity.
 */
package calibration;

import java.util.Arrays;

public final class Homography {
    public final double[] a;

    public Homography(double[] a) {
        this.a = a;
    }

    // Projective mapping of (u, v); the denominator must stay clear of zero.
    public final Point2 transform(double u, double v) {
        // Example: with a[6]=0.5, a[7]=0 and u=-2, the denominator is 0, so the call throws
        // instead of dividing.
        double denominator = a[6] * u + a[7] * v + 1.0;
        boolean finite;
        // The cutoff is an absolute 1e-9, so any denominator with a magnitude at or below it is
        // rejected, whatever the scale of the coefficients.
        if (Math.abs(denominator) > 1.0E-9) {
            finite = true;
        } else {
            finite = false;
        }

        if (!finite) {
            String message = "homography maps to infinity".toString();
            throw new IllegalArgumentException(message);
        } else {
            double x = (a[0] * u + a[1] * v + a[2]) / denominator;
            double y = (a[3] * u + a[4] * v + a[5]) / denominator;
            return new Point2(x, y);
        }
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof Homography)) return false;
        Homography that = (Homography) other;
        // Two instances built from separate arrays with equal values compare equal, and hashCode
        // below follows the same rule.
        return Arrays.equals(this.a, that.a);
    }

    @Override
    public final int hashCode() {
        return Arrays.hashCode(this.a);
    }

    @Override
    public final String toString() {
        String coefficients = Arrays.toString(this.a);
        return "Homography(a=" + coefficients + ")";
    }
}

/*
 * Immutable value linking a calibration point to a spacing along x and a spacing along y, with
 * equality and hashing by value across all three fields.
 */
package calibration;

import kotlin.jvm.internal.Intrinsics;

public final class CornerCalibration {
    public final Point2 point;
    public final double spacingX;
    public final double spacingY;

    public CornerCalibration(Point2 point, double spacingX, double spacingY) {
        this.point = point;
        this.spacingX = spacingX;
        this.spacingY = spacingY;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CornerCalibration)) {
            return false;
        }
        CornerCalibration other = (CornerCalibration) o;
        Point2 otherPoint = other.point;
        if (!Intrinsics.areEqual(this.point, otherPoint)) {
            return false;
        }
        // Double.compare, unlike ==, treats NaN as equal to NaN and 0.0 as unequal to -0.0, which
        // is consistent with Double.hashCode.
        if (Double.compare(this.spacingX, other.spacingX) != 0) {
            return false;
        }
        return Double.compare(this.spacingY, other.spacingY) == 0;
    }

    @Override
    public final int hashCode() {
        // The point's hash comes first, then each spacing is added, with a multiply by 31 between
        // steps.
        int h = this.point.hashCode() * 31;
        int h1 = (Double.hashCode(this.spacingX) + h) * 31;
        return Double.hashCode(this.spacingY) + h1;
    }

    @Override
    public final String toString() {
        return "CornerCalibration(point=" + this.point + ", spacingX=" + this.spacingX + ", spacingY=" + this.spacingY + ")";
    }
}

/*
 * Immutable 2D point with addition, subtraction and scaling of each coordinate; each operation
 * returns a new point and leaves its operands unchanged.
 */
package calibration;

import kotlin.jvm.internal.Intrinsics;

public final class Point2 {
    public final double x;
    public final double y;

    public Point2(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public final Point2 minus(Point2 other) {
        Intrinsics.checkNotNullParameter(other, "other");
        // E.g. (3, 5) minus (1, 2) gives (2, 3).
        return new Point2(this.x - other.x, this.y - other.y);
    }

    public final Point2 plus(Point2 other) {
        return new Point2(this.x + other.x, this.y + other.y);
    }

    public final Point2 scale(double factor) {
        // E.g. scaling (4, -2) by 0.5 gives (2, -1).
        return new Point2(this.x * factor, this.y * factor);
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Point2)) {
            return false;
        }
        Point2 other = (Point2) o;
        double otherX = other.x;
        // Double.compare makes NaN coordinates equal and 0.0 unequal to -0.0, which agrees with
        // Double.hashCode.
        if (Double.compare(this.x, otherX) != 0) {
            return false;
        }
        return Double.compare(this.y, other.y) == 0;
    }

    @Override
    public final int hashCode() {
        int h = Double.hashCode(this.x) * 31;
        return Double.hashCode(this.y) + h;
    }

    @Override
    public final String toString() {
        return "Point2(x=" + this.x + ", y=" + this.y + ")";
    }
}

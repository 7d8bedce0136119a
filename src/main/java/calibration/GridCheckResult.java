/*
 * Immutable outcome of a grid check: a validity flag, the largest residual in pixels, the expected
 * x and y spacing, and nested marker quads. Equality and hashing cover all five fields in the same
 * order, and the doubles are compared with Double.compare, so NaN values count as equal.
 */
package calibration;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class GridCheckResult {
    public final boolean valid;
    public final double maxResidualPx;
    public final double expectedSpacingX;
    public final double expectedSpacingY;
    /**
     * Quads of corners, each corner a list of points; equality compares the quads element by
     * element through List.equals.
     */
    public final List<List<List<Point2>>> markerQuads;

    /**
     * The list is stored as passed, not copied, so later changes the caller makes to it show
     * through this result.
     */
    public GridCheckResult(boolean valid, double maxResidualPx, double expectedSpacingX, double expectedSpacingY, ArrayList markerQuads) {
        this.valid = valid;
        this.maxResidualPx = maxResidualPx;
        this.expectedSpacingX = expectedSpacingX;
        this.expectedSpacingY = expectedSpacingY;
        this.markerQuads = markerQuads;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof GridCheckResult)) {
            return false;
        }
        GridCheckResult other = (GridCheckResult) o;
        boolean otherValid = other.valid;
        if (this.valid != otherValid) {
            return false;
        }
        // Double.compare treats two NaN residuals as equal, which matches their equal
        // Double.hashCode values.
        if (Double.compare(this.maxResidualPx, other.maxResidualPx) != 0) {
            return false;
        }
        if (Double.compare(this.expectedSpacingX, other.expectedSpacingX) != 0) {
            return false;
        }
        if (Double.compare(this.expectedSpacingY, other.expectedSpacingY) != 0) {
            return false;
        }
        if (!Intrinsics.areEqual(this.markerQuads, other.markerQuads)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        int h = Boolean.hashCode(this.valid) * 31;
        int h1 = (Double.hashCode(this.maxResidualPx) + h) * 31;
        int h2 = (Double.hashCode(this.expectedSpacingX) + h1) * 31;
        int h3 = (Double.hashCode(this.expectedSpacingY) + h2) * 31;
        // The list's hash walks every nested point, so hashing costs time in proportion to the
        // number of points.
        return this.markerQuads.hashCode() + h3;
    }

    @Override
    public final String toString() {
        return "GridCheckResult(valid=" + this.valid + ", maxResidualPx=" + this.maxResidualPx + ", expectedSpacingX=" + this.expectedSpacingX + ", expectedSpacingY=" + this.expectedSpacingY + ", markerQuads=" + this.markerQuads + ")";
    }
}

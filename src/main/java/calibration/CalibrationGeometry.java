/*
 * Holds a rotation in degrees, a list of corner calibrations, a spacing flag and an active corner
 * index, and construction fails unless exactly four corners are given. Equality, hashing and the
 * text form cover all four fields.
 */
package calibration;

import java.util.ArrayList;
import java.util.List;
import kotlin.jvm.internal.Intrinsics;

public final class CalibrationGeometry {
    public final double rotationDeg;
    public final List<CornerCalibration> corners;
    public final boolean followFirstSpacing;
    public final int activeCorner;

    public CalibrationGeometry(double rotationDeg, List corners, boolean followFirstSpacing, int activeCorner) {
        this.rotationDeg = rotationDeg;
        this.corners = corners;
        this.followFirstSpacing = followFirstSpacing;
        this.activeCorner = activeCorner;
        String message;
        // The fields are assigned first, but a size other than four throws
        // IllegalArgumentException, so the constructor never completes. A null list fails earlier
        // with a NullPointerException from size().
        if (!(corners.size() == 4)) {
            message = "exactly four corners are required".toString();
            throw new IllegalArgumentException(message);
        }
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof CalibrationGeometry)) return false;
        CalibrationGeometry that = (CalibrationGeometry) other;
        // Double.compare treats NaN as equal to NaN and tells 0.0 apart from -0.0, which matches
        // Double.hashCode, so equal objects hash alike.
        if (Double.compare(this.rotationDeg, that.rotationDeg) != 0) return false;
        // Intrinsics.areEqual is a null-tolerant equals, so list equality is element by element,
        // in order.
        if (!Intrinsics.areEqual(this.corners, that.corners)) return false;
        if (this.followFirstSpacing != that.followFirstSpacing) return false;
        return this.activeCorner == that.activeCorner;
    }

    @Override
    public final int hashCode() {
        int result = Double.hashCode(this.rotationDeg);
        // Fields are folded in declaration order with multiplier 31.
        result = (result * 31 + this.corners.hashCode()) * 31 + Boolean.hashCode(this.followFirstSpacing);
        return result * 31 + Integer.hashCode(this.activeCorner);
    }

    @Override
    public final String toString() {
        return "CalibrationGeometry(rotationDeg=" + rotationDeg + ", corners=" + corners + ", followFirstSpacing="
                + followFirstSpacing + ", activeCorner=" + activeCorner + ")";
    }
}

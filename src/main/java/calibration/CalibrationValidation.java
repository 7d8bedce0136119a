/*
 * Holds one validation outcome as an immutable value, with equality, hashing and a text form over
 * both fields.
 */
package calibration;

import kotlin.jvm.internal.Intrinsics;

/**
 * Result of validateGeometry: valid is true only when reason is null; otherwise reason is the first
 * failed check.
 */
public final class CalibrationValidation {
    public final boolean valid;
    public final String reason;

    /**
     * Takes reason first and valid second, the reverse of the field order; nothing here ties the
     * two together.
     */
    public CalibrationValidation(String reason, boolean valid) {
        this.valid = valid;
        this.reason = reason;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof CalibrationValidation)) {
            return false;
        }
        CalibrationValidation calibrationValidation = (CalibrationValidation) other;
        // Reasons compare with null-safe equality, so two passing results with null reasons are
        // equal.
        return this.valid == calibrationValidation.valid && Intrinsics.areEqual(this.reason, calibrationValidation.reason);
    }

    @Override
    public final int hashCode() {
        int result = Boolean.hashCode(this.valid) * 31;
        String str = this.reason;
        return result + (str == null ? 0 : str.hashCode());
    }

    @Override
    public final String toString() {
        return "CalibrationValidation(valid=" + this.valid + ", reason=" + this.reason + ")";
    }
}

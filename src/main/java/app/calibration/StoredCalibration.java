/*
 * Holds one saved calibration as an immutable value: its id, display name, column and row counts,
 * geometry and revision string. Equality and hashing use all six fields.
 */
package app.calibration;

import calibration.CalibrationGeometry;

import kotlin.jvm.internal.Intrinsics;

public final class StoredCalibration {
    public final CalibrationGeometry geometry;
    public final String id;
    public final int columns;
    public final String name;
    public final int rows;
    public final String revision;

    public StoredCalibration(String id, String name, int columns, int rows, CalibrationGeometry geometry, String revision) {
        this.id = id;
        this.name = name;
        this.columns = columns;
        this.rows = rows;
        this.geometry = geometry;
        this.revision = revision;
    }

    /**
     * Fields are compared in declaration-independent order: id, name, columns, rows, geometry,
     * then revision. The comparison stops at the first difference, and geometry uses its own
     * equals.
     */
    @Override
    public boolean equals(Object other) {
        if(this == other) {
            return true;
        }
        if(!(other instanceof StoredCalibration)) {
            return false;
        }
        if(!Intrinsics.areEqual(this.id, ((StoredCalibration)other).id)) {
            return false;
        }
        if(!Intrinsics.areEqual(this.name, ((StoredCalibration)other).name)) {
            return false;
        }
        if(this.columns != ((StoredCalibration)other).columns) {
            return false;
        }
        if(this.rows != ((StoredCalibration)other).rows) {
            return false;
        }
        return Intrinsics.areEqual(this.geometry, ((StoredCalibration)other).geometry) ? Intrinsics.areEqual(this.revision, ((StoredCalibration)other).revision) : false;
    }

    @Override
    public int hashCode() {
        // Folds the fields as ((((id·31 + name)·31 + columns)·31 + rows)·31 + geometry)·31 +
        // revision. Every object field must be non-null, since each one has hashCode called on it
        // directly.
        return this.revision.hashCode() + (this.geometry.hashCode() + (Integer.hashCode(this.rows) + (Integer.hashCode(this.columns) + (this.name.hashCode() + this.id.hashCode() * 0x1F) * 0x1F) * 0x1F) * 0x1F) * 0x1F;
    }

    @Override
    public String toString() {
        return "StoredCalibration(id=" + this.id + ", name=" + this.name + ", columns=" + this.columns + ", rows=" + this.rows + ", geometry=" + this.geometry + ", revision=" + this.revision + ")";
    }
}

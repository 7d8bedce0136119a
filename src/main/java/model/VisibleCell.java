/*
 * Value type for one drawable grid cell, holding its column x, row y, color id, ARGB value and a
 * quad list. It has field-wise equals, hashCode and toString, and compares the quad by list
 * equality.
 */
package model;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class VisibleCell{
    public final List quad;
    public final int argb;
    public final int colorId;
    public final int y;
    public final int x;

    /**
     * The column and row arguments are stored as x and y.
     */
    public VisibleCell(int column, int row, int colorId, int argb, List quad) {
        this.x = column;
        this.y = row;
        this.colorId = colorId;
        this.argb = argb;
        this.quad = quad;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof VisibleCell)) {
            return false;
        }
        VisibleCell cell = (VisibleCell) obj;
        if (this.x != cell.x) {
            return false;
        }
        if (this.y != cell.y) {
            return false;
        }
        if (this.colorId != cell.colorId) {
            return false;
        }
        if (this.argb != cell.argb) {
            return false;
        }
        return Intrinsics.areEqual(this.quad, cell.quad);
    }

    public int hashCode() {
        // quad is dereferenced, so it must be non-null to hash.
        return (((((((Integer.hashCode(this.x) * 31) + Integer.hashCode(this.y)) * 31) + Integer.hashCode(this.colorId)) * 31) + Integer.hashCode(this.argb)) * 31) + this.quad.hashCode();
    }

    public String toString() {
        return "VisibleCell(x=" + this.x + ", y=" + this.y + ", colorId=" + this.colorId + ", argb=" + this.argb + ", quad=" + this.quad + ')';
    }
}

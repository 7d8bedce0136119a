/*
 * Value type for one color entry of a projector overview: a code, an ARGB int and a total count.
 * It has field-wise equals, hashCode and toString. ProjectorOverview limits code to 32 characters
 * and totalCount to zero or more.
 */
package model;

import kotlin.jvm.internal.Intrinsics;

public final class OverviewColor {
    public final String code;
    public final int argb;
    public final int totalCount;

    public OverviewColor(String code, int argb, int totalCount) {
        this.code = code;
        this.argb = argb;
        this.totalCount = totalCount;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof OverviewColor)) {
            return false;
        }
        OverviewColor overviewColor = (OverviewColor) obj;
        if (!Intrinsics.areEqual(this.code, overviewColor.code)) {
            return false;
        }
        if (this.argb != overviewColor.argb) {
            return false;
        }
        return this.totalCount == overviewColor.totalCount;
    }

    public int hashCode() {
        // code is dereferenced here, so an entry must have a non-null code to be hashed.
        return (((this.code.hashCode() * 31) + Integer.hashCode(this.argb)) * 31) + Integer.hashCode(this.totalCount);
    }

    public String toString() {
        return "OverviewColor(code=" + this.code + ", argb=" + this.argb + ", totalCount=" + this.totalCount + ')';
    }
}

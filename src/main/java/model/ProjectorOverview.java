/*
 * Small image of a projector view, width by height pixels, with a map from non-negative color ids
 * to OverviewColor entries, tagged with a session id and a fingerprint. The constructor assigns
 * the fields and then validates them. Width and height must be 1 to 160 and the pixel count must
 * match. Color keys must be non-negative, each code at most 32 characters and each totalCount zero
 * or more. Any violation throws IllegalArgumentException with the same message. Equality and
 * hashing compare pixels by array content.
 */
package model;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;

import kotlin.jvm.internal.Intrinsics;

public final class ProjectorOverview {
    public final String sessionId;
    public final String fingerprint;
    public final int height;
    /**
     * Raw Map whose keys are read as Numbers and whose values are cast to OverviewColor.
     */
    public final Map colors;
    /**
     * Holds width*height values, at most 160*160 = 25600; the pixel values themselves are not
     * checked.
     */
    public final int[] pixels;
    public final int width;

    public ProjectorOverview(String sessionId, String fingerprint, int width, int height, int[] pixels, Map<Integer, OverviewColor> colors) {
        this.sessionId = sessionId;
        this.fingerprint = fingerprint;
        this.width = width;
        this.height = height;
        this.pixels = pixels;
        this.colors = colors;
        // The upper bound is exclusive at 161, so 160 is the largest size accepted; a 2 by 3 image
        // needs 6 pixels.
        if (!(1 <= width && width < 161 && 1 <= height && height < 161 && pixels.length == width * height)) {
            throw new IllegalArgumentException("Failed requirement.".toString());
        }
        // One flag carries both map checks, and the value check is skipped once a key has already
        // failed.
        boolean hasInvalidEntry = false;
        Set keys = colors.keySet();
        // An empty color map passes both checks.
        if (!keys.isEmpty()) {
            for (Object key : keys) {
                if (((Number) key).intValue() < 0) {
                    hasInvalidEntry = true;
                    break;
                }
            }
        }
        if (!hasInvalidEntry) {
            for (Object value : this.colors.values()) {
                OverviewColor overviewColor = (OverviewColor) value;
                // length() counts UTF-16 chars, so a 32-char limit may hold fewer than 32 visible
                // symbols.
                if (overviewColor.code.length() > 32 || overviewColor.totalCount < 0) {
                    hasInvalidEntry = true;
                    break;
                }
            }
        }
        if (!hasInvalidEntry) {
            return;
        }
        // Every failure, whether of size or of map content, ends in this one message.
        throw new IllegalArgumentException("Failed requirement.".toString());
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ProjectorOverview)) {
            return false;
        }
        ProjectorOverview projectorOverview = (ProjectorOverview) obj;
        if (!Intrinsics.areEqual(this.sessionId, projectorOverview.sessionId)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.fingerprint, projectorOverview.fingerprint)) {
            return false;
        }
        if (this.width != projectorOverview.width) {
            return false;
        }
        if (this.height != projectorOverview.height) {
            return false;
        }
        if (!Arrays.equals(this.pixels, projectorOverview.pixels)) {
            return false;
        }
        return Intrinsics.areEqual(this.colors, projectorOverview.colors);
    }

    public int hashCode() {
        // sessionId and fingerprint are dereferenced, so both must be non-null to hash.
        return (((((((((this.sessionId.hashCode() * 31) + this.fingerprint.hashCode()) * 31) + Integer.hashCode(this.width)) * 31) + Integer.hashCode(this.height)) * 31) + Arrays.hashCode(this.pixels)) * 31) + this.colors.hashCode();
    }

    public String toString() {
        String str = this.sessionId;
        String str2 = this.fingerprint;
        int i = this.width;
        int i2 = this.height;
        String arrays = Arrays.toString(this.pixels);
        return "ProjectorOverview(sessionId=" + str + ", fingerprint=" + str2 + ", width=" + i + ", height=" + i2 + ", pixels=" + arrays + ", colors=" + this.colors + ')';
    }
}

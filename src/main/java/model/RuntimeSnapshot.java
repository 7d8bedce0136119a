/*
 * Read-only copy of a session's runtime fields at one revision, built by SessionState.snapshot
 * under its lock. It holds the revision, plan id, selected color, paused and stopped flags and the
 * plan size. With no plan, planId is null and columns and rows are 0. Equality covers every field,
 * so two snapshots with the same revision but different content are unequal.
 */
package model;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.Nullable;

public final class RuntimeSnapshot {
    /**
     * Counter value read when the snapshot was taken; a higher value means later changes happened.
     */
    public final long revision;
    public final @Nullable Integer selectedColor;
    public final boolean paused;
    public final boolean stopped;
    public final int columns;
    public final int rows;
    /**
     * Null when the session has no plan.
     */
    public final String planId;

    /**
     * The argument order (revision, planId, selectedColorId, paused, stopped, columns, rows)
     * differs from the field order, so callers must pass planId second.
     */
    public RuntimeSnapshot(long revision, String planId, Integer selectedColorId, boolean paused, boolean stopped, int columns, int rows) {
        this.revision = revision;
        this.planId = planId;
        this.selectedColor = selectedColorId;
        this.paused = paused;
        this.stopped = stopped;
        this.columns = columns;
        this.rows = rows;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof RuntimeSnapshot)) {
            return false;
        }
        RuntimeSnapshot runtimeSnapshot = (RuntimeSnapshot) obj;
        if (this.revision != runtimeSnapshot.revision) {
            return false;
        }
        if (!Intrinsics.areEqual(this.planId, runtimeSnapshot.planId)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.selectedColor, runtimeSnapshot.selectedColor)) {
            return false;
        }
        if (this.paused != runtimeSnapshot.paused) {
            return false;
        }
        if (this.stopped != runtimeSnapshot.stopped) {
            return false;
        }
        if (this.columns != runtimeSnapshot.columns) {
            return false;
        }
        return this.rows == runtimeSnapshot.rows;
    }

    public int hashCode() {
        int hashCode = Long.hashCode(this.revision) * 31;
        String str = this.planId;
        Integer num = this.selectedColor;
        // Nullable fields hash as 0, in line with Intrinsics.areEqual treating null as equal to null
        // in equals.
        return ((((((((((hashCode + (str == null ? 0 : str.hashCode())) * 31) + (num == null ? 0 : num.hashCode())) * 31) + Boolean.hashCode(this.paused)) * 31) + Boolean.hashCode(this.stopped)) * 31) + Integer.hashCode(this.columns)) * 31) + Integer.hashCode(this.rows);
    }

    public String toString() {
        // The cast lets a null planId print as "null".
        return "RuntimeSnapshot(revision=" + this.revision + ", planId=" + ((Object) this.planId) + ", selectedColor=" + this.selectedColor + ", paused=" + this.paused + ", stopped=" + this.stopped + ", columns=" + this.columns + ", rows=" + this.rows + ')';
    }
}

/*
 * Answer to one remote input, holding the input id, the selected color id after the input (or
 * null) and the session revision. SessionState.onRemoteInput builds it both for new inputs and for
 * repeated input ids.
 */
package model;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.Nullable;

public final class RemoteInputResult {
    public final String inputId;
    /**
     * Null when no color is selected, for example when the plan has no colors or there is no plan.
     */
    public final @Nullable Integer colorId;
    /**
     * For a new input this is the revision after the increment; for a repeated id it is the
     * current revision, left unchanged.
     */
    public final long deviceRevision;

    public RemoteInputResult(String inputId, Integer colorId, long deviceRevision) {
        this.inputId = inputId;
        this.colorId = colorId;
        this.deviceRevision = deviceRevision;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof RemoteInputResult)) {
            return false;
        }
        RemoteInputResult remoteInputResult = (RemoteInputResult) obj;
        if (!Intrinsics.areEqual(this.inputId, remoteInputResult.inputId)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.colorId, remoteInputResult.colorId)) {
            return false;
        }
        return this.deviceRevision == remoteInputResult.deviceRevision;
    }

    public int hashCode() {
        int hashCode = this.inputId.hashCode() * 31;
        Integer num = this.colorId;
        // A null colorId adds 0, so results differing only in a null versus absent color cannot
        // arise.
        return ((hashCode + (num == null ? 0 : num.hashCode())) * 31) + Long.hashCode(this.deviceRevision);
    }

    public String toString() {
        return "RemoteInputResult(inputId=" + this.inputId + ", colorId=" + this.colorId + ", deviceRevision=" + this.deviceRevision + ')';
    }
}

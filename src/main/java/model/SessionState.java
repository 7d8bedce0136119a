/*
 * Holds one session's plan, calibration geometry, projector overview, color selection, pause and
 * stop flags, assist mask, presentation settings and recent input ids. plan is a public field
 * assigned directly. startPlan succeeds only once that field holds a plan with the given id. After
 * that, onRemoteInput steps the selection through the plan's colorOrder, and reset returns the
 * session to stopped with no plan. setSelectedColor and setAssistMask check their argument against
 * the current plan, so they depend on plan being set first.
 */
package model;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import calibration.CalibrationGeometry;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/**
 * Mutable state of one session; every change bumps revision so that clients can compare snapshots.
 * All methods hold the instance lock.
 */
public final class SessionState {
    /**
     * Kept by reset; only setOverview among these methods changes it.
     */
    public CalibrationGeometry overview;
    public GridPlan plan;
    public ProjectorOverview projectorOverview;
    /**
     * Incremented by every mutating method, even when nothing else changed, as in resume on a
     * stopped session.
     */
    public final AtomicLong revision = new AtomicLong(0);
    /**
     * Starts true, so a new session is stopped until startPlan.
     */
    public boolean stopped = true;
    public boolean paused;
    public Integer selectedColor;
    /**
     * When non-null, its length equals the plan's cell count at the time it was set.
     */
    public boolean[] assistMask;
    /**
     * Kept by reset, so presentation survives a plan change.
     */
    public PresentationSettings renderTarget = new PresentationSettings(-1, 0.84d);
    /**
     * Insertion order makes the first element the oldest id, which is evicted once more than 64
     * are held.
     */
    public final LinkedHashSet<String> seenInputIds = new LinkedHashSet<>();

    public final synchronized PresentationSettings getPresentation() {
        return this.renderTarget;
    }

    /**
     * A stopped session stays paused as it was; only a running one is unpaused.
     */
    public final synchronized void resume() {
        if (!this.stopped) {
            this.paused = false;
        }
        this.revision.incrementAndGet();
    }

    public final synchronized void setAssistMask(boolean[] zArr) {
        if (zArr != null) {
            GridPlan gridPlan = this.plan;
            int[] cells;
            // A non-null mask needs a plan with the same cell count; for example 6 cells need a
            // 6-entry mask.
            if (gridPlan == null || (cells = gridPlan.colors) == null || zArr.length != cells.length) {
                throw new IllegalArgumentException("assist mask size mismatch".toString());
            }
        }
        // Storing a copy keeps later writes to the caller's array out of the state; null clears
        // the mask.
        this.assistMask = zArr != null ? Arrays.copyOf(zArr, zArr.length) : null;
        this.revision.incrementAndGet();
    }

    public final synchronized void setOverview(CalibrationGeometry calibrationGeometry) {
        Intrinsics.checkNotNullParameter(calibrationGeometry, "value");
        this.overview = calibrationGeometry;
        this.revision.incrementAndGet();
    }

    public final synchronized void setPresentation(PresentationSettings presentationSettings) {
        this.renderTarget = presentationSettings;
        this.revision.incrementAndGet();
    }

    public final synchronized void setSelectedColor(Integer num) {
        GridPlan gridPlan;
        List order;
        // Null clears the selection; any other id must be in the plan's colorOrder, or
        // IllegalStateException is thrown with no change to revision.
        if (num != null && ((gridPlan = this.plan) == null || (order = gridPlan.colorOrder) == null || !order.contains(num))) {
            throw new IllegalStateException("unknown color".toString());
        }
        this.selectedColor = num;
        this.revision.incrementAndGet();
    }

    public final synchronized RuntimeSnapshot snapshot() {
        GridPlan gridPlan = this.plan;
        // Without a plan this yields a null planId and 0 by 0 size.
        RuntimeSnapshot runtimeSnapshot = new RuntimeSnapshot(this.revision.get(), gridPlan != null ? gridPlan.planId : null, this.selectedColor, this.paused, this.stopped, gridPlan != null ? gridPlan.columns : 0, gridPlan != null ? gridPlan.rows : 0);
        return runtimeSnapshot;
    }

    /**
     * Clears the plan and everything tied to it; overview and renderTarget are kept, and the
     * revision keeps counting up.
     */
    public final synchronized void reset() {
        this.stopped = true;
        this.paused = false;
        this.plan = null;
        this.assistMask = null;
        this.selectedColor = null;
        this.projectorOverview = null;
        this.seenInputIds.clear();
        this.revision.incrementAndGet();
    }

    /**
     * The id must equal the current plan's planId, otherwise IllegalStateException is thrown and
     * nothing changes.
     */
    public final synchronized void startPlan(String str) {
        GridPlan gridPlan = this.plan;
        if (!Intrinsics.areEqual(gridPlan != null ? gridPlan.planId : null, str)) {
            throw new IllegalStateException("plan is not prepared".toString());
        }
        this.stopped = false;
        this.paused = false;
        this.revision.incrementAndGet();
    }

    /**
     * i is the step to move the selection through colorOrder; a blank inputId throws before
     * anything is recorded.
     */
    public final synchronized RemoteInputResult onRemoteInput(String str, int i) {
        if (StringsKt.isBlank(str)) {
            throw new IllegalArgumentException("inputId is required".toString());
        }
        // A repeated input id is answered with the current state and not applied again.
        if (!this.seenInputIds.add(str)) {
            return new RemoteInputResult(str, this.selectedColor, this.revision.get());
        }
        // After the add, the set holds at most 65 ids, and dropping the oldest brings it back to
        // 64; an id evicted this way is applied again if it is sent later.
        if (this.seenInputIds.size() > 64) {
            this.seenInputIds.remove(this.seenInputIds.iterator().next());
        }
        GridPlan gridPlan = this.plan;
        List obj = gridPlan != null ? gridPlan.colorOrder : null;
        if (obj == null) {
            obj = CollectionsKt.emptyList();
        }
        if (!obj.isEmpty()) {
            // Step through the color order by i, wrapping around at both ends.
            Object orNull = this.selectedColor;
            // With order [2, 5, 9] and 5 selected, i = 1 gives index 2, which is 9. With no
            // selection, a positive i starts from -1, so i = 1 gives index 0, which is 2. A zero
            // or negative i starts from 0, so i = -1 gives -1, which wraps to 9. A selected id
            // missing from the order also starts from -1.
            int i2 = (orNull != null ? obj.indexOf(Integer.valueOf(((Number) orNull).intValue())) : i > 0 ? -1 : 0) + i;
            // floorMod wraps steps of any size in both directions.
            this.selectedColor = (Integer) obj.get(Math.floorMod(i2, obj.size()));
        }
        // revision is bumped even when colorOrder is empty and the selection stays unchanged.
        return new RemoteInputResult(str, this.selectedColor, this.revision.incrementAndGet());
    }
}

/*
 * Describes a grid plan of columns by rows cells, each holding a color id, plus a palette keyed by
 * color id. The constructor first derives colorOrder, the ascending distinct non-negative ids, and
 * then checks the input. It checks that the dimensions are positive, that the cell count matches,
 * that cells are at least -1, that palette keys are non-negative and that every used color has a
 * palette entry. Any failed check throws IllegalArgumentException. Equality and hashing compare
 * the cell array by content.
 */
package model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.internal.Intrinsics;

public final class GridPlan {
    /**
     * Keys must be non-negative and must cover every id used in colors; extra keys are allowed.
     */
    public final Map<Integer, Integer> palette;
    public final int columns;
    public final int rows;
    /**
     * Holds exactly columns*rows ids, each at least -1; -1 is the only negative value accepted and
     * is left out of colorOrder and the palette check.
     */
    public final int[] colors;
    public final String planId;
    /**
     * Derived from colors: cells [3, -1, 1, 3] give [1, 3].
     */
    public final List<Integer> colorOrder;

    public GridPlan(String planId, int columns, int rows, int[] colors, Map<Integer, Integer> palette) {
        List list;
        this.planId = planId;
        this.columns = columns;
        this.rows = rows;
        this.colors = colors;
        this.palette = palette;
        // Distinct non-negative color ids of the plan, in ascending order.
        ArrayList arrayList = new ArrayList();
        for (int colorId : colors) {
            if (colorId >= 0) {
                arrayList.add(Integer.valueOf(colorId));
            }
        }
        // LinkedHashSet drops repeated ids before sorting, so [3, 1, 3] becomes [3, 1].
        Collection distinctColors = CollectionsKt.toList(new LinkedHashSet(arrayList));
        // Zero or one distinct color needs no sort and is copied as is.
        if (distinctColors.size() <= 1) {
            list = CollectionsKt.toList(distinctColors);
        } else {
            // Sorting the Comparable array orders the Integers numerically; Arrays.asList then
            // wraps that sorted array as the list.
            Object[] sorted = distinctColors.toArray(new Comparable[0]);
            Comparable[] comparables = (Comparable[]) sorted;
            if (comparables.length > 1) {
                Arrays.sort(comparables);
            }
            list = Arrays.asList(sorted);
        }
        this.colorOrder = list;
        // Fields and colorOrder are already assigned, but a failed check throws, so the
        // constructor returns no plan.
        if (this.columns <= 0 || this.rows <= 0) {
            throw new IllegalArgumentException("plan dimensions must be positive");
        }
        // A plan of 3 columns and 2 rows needs exactly 6 cells.
        if (this.colors.length != this.columns * this.rows) {
            throw new IllegalArgumentException("plan cell count does not match dimensions");
        }
        int[] cells = this.colors;
        for (int i7 = 0; i7 < cells.length; i7++) {
            if (cells[i7] < -1) {
                throw new IllegalArgumentException("invalid plan colorId");
            }
        }
        for (Object key : this.palette.keySet()) {
            if (((Number) key).intValue() < 0) {
                throw new IllegalArgumentException("invalid plan colorId");
            }
        }
        // Every color used by the plan needs a palette entry.
        ArrayList usedColors = new ArrayList();
        for (int colorId : cells) {
            if (colorId >= 0) {
                usedColors.add(Integer.valueOf(colorId));
            }
        }
        // If every cell is -1, nothing is required and any palette passes, including an empty one.
        Collection requiredColors = SetsKt.emptySet();
        int count = usedColors.size();
        if (count != 0) {
            if (count != 1) {
                requiredColors = new LinkedHashSet(MapsKt.mapCapacity(usedColors.size()));
                for (Object colorId : usedColors) {
                    requiredColors.add(colorId);
                }
            } else {
                requiredColors = Collections.singleton(usedColors.get(0));
            }
        }
        // Only the keys are checked; the palette values are not.
        if (!this.palette.keySet().containsAll(requiredColors)) {
            throw new IllegalArgumentException("palette is missing a color used by the plan");
        }
    }

    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof GridPlan)) {
            return false;
        }
        GridPlan gridPlan = (GridPlan) obj;
        if (!Intrinsics.areEqual(this.planId, gridPlan.planId)) {
            return false;
        }
        if (this.columns != gridPlan.columns) {
            return false;
        }
        if (this.rows != gridPlan.rows) {
            return false;
        }
        // The cells are compared by content, as hashCode hashes them with Arrays.hashCode.
        if (!Arrays.equals(this.colors, gridPlan.colors)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.palette, gridPlan.palette)) {
            return false;
        }
        return Intrinsics.areEqual(this.colorOrder, gridPlan.colorOrder);
    }

    public int hashCode() {
        // The derived colorOrder is hashed too, just as equals compares it.
        return ((((((((this.planId.hashCode() * 31) + Integer.hashCode(this.columns)) * 31) + Integer.hashCode(this.rows)) * 31) + Arrays.hashCode(this.colors)) * 31) + this.palette.hashCode()) * 31 + this.colorOrder.hashCode();
    }

    public String toString() {
        String name=this.planId;
        int columns=this.columns;
        int rows=this.rows;
        StringBuilder builder=new StringBuilder();
        builder.append("GridPlan(planId=");
        builder.append(name);
        builder.append(", columns=");
        builder.append(columns);
        builder.append(", rows=");
        builder.append(rows);
        builder.append(", colors=");
        builder.append(Arrays.toString(this.colors));
        builder.append(", palette=");
        builder.append(this.palette);
        builder.append(", colorOrder=");
        builder.append(this.colorOrder);
        builder.append(")");
        return builder.toString();
    }
}

/*
 * Draws either a calibration aid or the live cell overlay onto a black background. When configure
 * has supplied a geometry, onDraw uses it to render one of three calibration modes: the area
 * outline with corner or border markers, or a full grid of inset cells mapped through a
 * homography. With no geometry, it reads the plan, calibration and overview from the shared
 * SessionState under its lock and fills each visible cell. It may then add a cached thumbnail with
 * a colour legend to the right of the plan. A single Path and the fill Paint are reused for every
 * polygon, including those drawn by PathDrawer.
 */
package app.projector.glue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import calibration.CalibrationGeometry;
import calibration.CalibrationKt;
import calibration.Homography;
import calibration.Point2;
import model.GridPlan;
import model.OverviewColor;
import model.ProjectorOverview;
import model.SessionState;
import model.VisibleCell;
import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

public final class GeometryView extends View {
    /**
     * Key of the overview image held in cachedBitmap, built as session id, a colon, then
     * fingerprint; a new bitmap is made only when this key changes.
     */
    public String cacheKey;
    /**
     * Bitmap built from the overview pixels; the previous one is recycled before it is replaced.
     */
    public Bitmap cachedBitmap;
    /**
     * When non-null, onDraw draws calibration aids from it instead of the session overlay.
     */
    public CalibrationGeometry geometry;
    public final SessionState engine;
    public final Paint fillPaint;
    public final Paint strokePaint;
    /**
     * Scratch path that is reset and refilled for every polygon, here and in PathDrawer, so its
     * contents only last until the next reset.
     */
    public final Path path;
    public final Paint bitmapPaint;
    public final Paint labelPaint;
    /**
     * Grid size used by the calibration modes; configure keeps both at least 1, and grid mode
     * rejects values above 512.
     */
    public int gridWidth;
    public int gridHeight;
    /**
     * One of "markers", "border" or "grid"; configure maps any other string to "markers".
     */
    public String mode;

    public GeometryView(Context context, SessionState engine) {
        super(context);
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(engine, "engine");
        this.engine = engine;
        Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        fill.setStyle(Paint.Style.FILL);
        fill.setDither(false);
        fillPaint = fill;
        Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        stroke.setStyle(Paint.Style.STROKE);
        stroke.setStrokeWidth(1.0F);
        strokePaint = stroke;
        path = new Path();
        Paint bitmap = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Filtering is off, so the scaled thumbnail is drawn without smoothing and overview pixels
        // keep hard edges.
        bitmap.setFilterBitmap(false);
        bitmapPaint = bitmap;
        Paint label = new Paint(Paint.ANTI_ALIAS_FLAG);
        label.setColor(Color.WHITE);
        label.setTextSize(30.0F);
        labelPaint = label;
        gridWidth = 52;
        gridHeight = 52;
        mode = "markers";
    }

    public final void configure(CalibrationGeometry geometry, int width, int height, String mode) {
        Intrinsics.checkNotNullParameter(geometry, "geometry");
        Intrinsics.checkNotNullParameter(mode, "mode");
        this.geometry = geometry;
        // Non-positive sizes become 1; for example, width 0 or -5 gives gridWidth 1, which keeps
        // the per-cell divisions in onDraw non-zero.
        gridWidth = width < 1 ? 1 : width;
        gridHeight = height < 1 ? 1 : height;
        this.mode = !mode.equals("grid") && !mode.equals("border") ? "markers" : mode;
    }

    @Override
    public final void onDraw(Canvas canvas) {
        Intrinsics.checkNotNullParameter(canvas, "canvas");
        // Cleared to black each frame so that only the drawn shapes show.
        canvas.drawColor(Color.BLACK);
        CalibrationGeometry geometry = this.geometry;
        if (geometry != null) {
            int gridWidth = this.gridWidth;
            int gridHeight = this.gridHeight;
            boolean isGrid = Intrinsics.areEqual(mode, "grid");
            SessionState state = engine;
            Paint fill = this.fillPaint;
            // Markers and border modes share the outline and the per-side marker drawing; grid
            // mode continues after this branch returns.
            if (!isGrid) {
                // Outline of the calibrated area, then the per-corner marker shapes
                Point2[] points = new Point2[4];
                Paint stroke = strokePaint;
                stroke.setColor(Color.WHITE);
                stroke.setStrokeWidth(4.0F);
                // Grid-unit corners (0,0), (w,0), (w,h) and (0,h) are mapped to image space in
                // this order, which is the order activeCorner later indexes.
                points[0] = CalibrationKt.gridToImage(geometry, gridWidth, gridHeight, 0.0, 0.0);
                double w = gridWidth;
                Point2 p1 = CalibrationKt.gridToImage(geometry, gridWidth, gridHeight, w, 0.0);
                double h = gridHeight;
                points[1] = p1;
                points[2] = CalibrationKt.gridToImage(geometry, gridWidth, gridHeight, w, h);
                points[3] = CalibrationKt.gridToImage(geometry, gridWidth, gridHeight, 0.0, h);
                List outline = CollectionsKt.listOf(points);
                Path path = this.path;
                path.reset();
                path.moveTo((float) ((Point2) outline.get(0)).x, (float) ((Point2) outline.get(0)).y);
                for (Point2 pt : (List<Point2>) CollectionsKt.drop(outline, 1)) {
                    path.lineTo((float) pt.x, (float) pt.y);
                }
                path.close();
                canvas.drawPath(path, stroke);
                // Clamped to [0,1] before reaching the marker builders; for example, 1.3 becomes
                // 1.0.
                double fillRatio = RangesKt.coerceIn(state.getPresentation().fillRatio, 0.0, 1.0);
                List grids;
                // Markers mode asks only for corner markers, while border mode also passes the
                // grid size to gridMarkers.
                if (Intrinsics.areEqual(mode, "markers")) {
                    grids = CalibrationKt.cornerMarkers(geometry, fillRatio);
                } else {
                    grids = CalibrationKt.gridMarkers(geometry, gridWidth, gridHeight, fillRatio);
                }
                int side = 0;
                int active;
                // Walks sides 0 to 3, so grids needs at least four entries, each a list of point
                // rings. activeCorner is reread on every pass, and the value read on the pass that
                // breaks is the one used for the corner dot below.
                while (true) {
                    active = geometry.activeCorner;
                    int color = -16121;
                    if (side >= 4) {
                        break;
                    }
                    // The active side keeps the highlight colour; every other side gets the second
                    // colour.
                    if (side != active) {
                        color = -1711276033;
                    }
                    fill.setColor(color);
                    for (List ring : (Iterable<List>) grids.get(side)) {
                        path.reset();
                        // Each ring is drawn as a closed, filled polygon from its first point
                        // through the rest, so a ring needs at least one point.
                        path.moveTo((float) ((Point2) ring.get(0)).x, (float) ((Point2) ring.get(0)).y);
                        for (Point2 pt : (List<Point2>) CollectionsKt.drop(ring, 1)) {
                            path.lineTo((float) pt.x, (float) pt.y);
                        }
                        path.close();
                        canvas.drawPath(path, fill);
                    }
                    side++;
                }
                // Clamping keeps an out-of-range activeCorner on a real corner; for example, -1
                // gives corner 0 and 7 gives corner 3.
                Point2 marker = (Point2) outline.get(RangesKt.coerceIn(active, 0, 3));
                fill.setColor(-16121);
                // The dot has radius 14 in markers mode and radius 8 in border mode.
                canvas.drawCircle((float) marker.x, (float) marker.y,
                        Intrinsics.areEqual(mode, "markers") ? 14.0F : 8.0F, fill);
                if (!Intrinsics.areEqual(mode, "markers")) {
                    // Crosshair at the centre of the area
                    Point2 center = CalibrationKt.gridToImage(geometry, gridWidth, gridHeight, w / 2.0, h / 2.0);
                    stroke.setColor(-16121);
                    stroke.setStrokeWidth(3.0F);
                    double half = 18;
                    double cx = center.x;
                    double cy = center.y;
                    float fy = (float) cy;
                    canvas.drawLine((float) (cx - half), fy, (float) (cx + half), fy, stroke);
                    float fx = (float) cx;
                    canvas.drawLine(fx, (float) (cy - half), fx, (float) (cy + half), stroke);
                }
                return;
            }
            // Grid mode fills every cell white through PathDrawer, which draws with this same fill
            // paint.
            fill.setColor(Color.WHITE);
            double fillRatio = RangesKt.coerceIn(state.getPresentation().fillRatio, 0.0, 1.0);
            PathDrawer drawer = new PathDrawer(this, canvas);
            // Both sizes must lie in 1..512; anything else throws before any cell is drawn, though
            // the black background has already been painted.
            if (1 > gridWidth || gridWidth >= 513 || 1 > gridHeight || gridHeight >= 513) {
                throw new IllegalArgumentException("Failed requirement.".toString());
            }
            // The homography takes normalized coordinates, because each cell corner below is
            // divided by the grid size and so lies in 0..1.
            Homography homography = CalibrationKt.solveHomography(CalibrationKt.rotatedCorners(geometry));
            // Each cell is shrunk by this fraction of a cell on every side; fillRatio 0.8 gives
            // 0.1, and fillRatio 1 gives 0, so neighbouring cells touch.
            double margin = (1.0 - RangesKt.coerceIn(fillRatio, 0.0, 1.0)) / 2.0;
            // One inset quad per grid cell, mapped through the homography
            for (int row = 0; row < gridHeight; row++) {
                for (int col = 0; col < gridWidth; col++) {
                    Point2[] quad = new Point2[4];
                    double u = col;
                    double gw = gridWidth;
                    // For example, gridWidth 4, margin 0.1 and col 1 give x0 = 1.1/4 = 0.275 and
                    // x1 = 1.9/4 = 0.475.
                    double x0 = (u + margin) / gw;
                    double x1 = (u + 1.0 - margin) / gw;
                    double v = row;
                    double gh = gridHeight;
                    double y0 = (v + margin) / gh;
                    double y1 = (v + 1.0 - margin) / gh;
                    // Corners go top-left, top-right, bottom-right, bottom-left, so the closed
                    // path traces the quad without crossing.
                    quad[0] = homography.transform(x0, y0);
                    quad[1] = homography.transform(x1, y0);
                    quad[2] = homography.transform(x1, y1);
                    quad[3] = homography.transform(x0, y1);
                    drawer.invoke(CollectionsKt.listOf(quad));
                }
            }
            return;
        }
        // With no geometry, the session overlay is drawn instead.
        SessionState state = engine;
        Iterable cells;
        // Every state field is read inside one lock on the session, so the cell list comes from a
        // single snapshot; drawing happens after the lock is released.
        synchronized (state) {
            GridPlan plan = state.plan;
            if (plan == null) {
                cells = CollectionsKt.emptyList();
            } else {
                CalibrationGeometry calibration = state.overview;
                if (calibration == null) {
                    cells = CollectionsKt.emptyList();
                } else if (!state.stopped && !state.paused) {
                    Integer color = state.selectedColor;
                    ArrayList markers = new ArrayList(10);
                    int[] colors = plan.colors;
                    int index = 0;
                    // plan.colors holds one colour id per cell in row-major order. Negative ids
                    // are skipped, and when a colour is selected only cells with that id are kept.
                    for (int colorId : colors) {
                        int next = index + 1;
                        if (colorId >= 0 && (color == null || color.intValue() == colorId)) {
                            boolean[] mask = state.assistMask;
                            // A null assist mask keeps every matching cell; otherwise only cells
                            // whose mask entry is true are kept.
                            if (mask == null || mask[index]) {
                                int columns = plan.columns;
                                // For example, with 10 columns, index 23 gives cell (3, 2).
                                int cx = index % columns;
                                int cy = index / columns;
                                int argb;
                                // Without a selection, each cell takes its palette colour, and a
                                // key absent from the palette throws NoSuchElementException. With
                                // a selection, all cells share the highlight colour.
                                if (color == null) {
                                    Map palette = plan.palette;
                                    Integer key = colorId;
                                    Intrinsics.checkNotNullParameter(palette, "<this>");
                                    Object value = palette.get(key);
                                    if (value == null && !palette.containsKey(key)) {
                                        throw new NoSuchElementException("Key " + key + " is missing in the map.");
                                    }
                                    argb = ((Number) value).intValue();
                                } else {
                                    argb = state.getPresentation().highlightArgb;
                                }
                                // cellQuad receives the fill ratio clamped to [0,1] along with the
                                // plan's column and row counts.
                                markers.add(new VisibleCell(cx, cy, colorId, argb,
                                        CalibrationKt.cellQuad(calibration, plan.columns, plan.rows, cx, cy,
                                                RangesKt.coerceIn(state.getPresentation().fillRatio, 0.0, 1.0))));
                            }
                        }
                        index = next;
                    }
                    cells = CollectionsKt.toList(markers);
                } else {
                    cells = CollectionsKt.emptyList();
                }
            }
        }
        for (VisibleCell cell : (Iterable<VisibleCell>) cells) {
            // Quads without exactly four points are skipped.
            if (cell.quad.size() == 4) {
                path.reset();
                path.moveTo((float) ((Point2) cell.quad.get(0)).x, (float) ((Point2) cell.quad.get(0)).y);
                for (Point2 p : (List<Point2>) CollectionsKt.drop(cell.quad, 1)) {
                    path.lineTo((float) p.x, (float) p.y);
                }
                path.close();
                // Each cell's own colour is set on the shared fill paint just before its path is
                // drawn.
                this.fillPaint.setColor(cell.argb);
                canvas.drawPath(path, this.fillPaint);
            }
        }
        Pair pair;
        found: {
            // A second locked read decides whether the projector overview belongs to the current
            // plan: the plan id must begin with the overview's session id followed by a colon. For
            // example, session "s1" matches plan "s1:3" but not "s10:3".
            synchronized (state) {
                ProjectorOverview overview = state.projectorOverview;
                if (overview != null) {
                    GridPlan plan = state.plan;
                    if (plan != null && (!state.stopped && !state.paused && StringsKt.startsWith(plan.planId, overview.sessionId + ":", false))) {
                        Number color = state.selectedColor;
                        // The legend entry is looked up only for a selected colour, and it stays
                        // null when the overview has no entry for that colour.
                        OverviewColor oc = color != null ? (OverviewColor) overview.colors.get(Integer.valueOf(color.intValue())) : null;
                        pair = new Pair(overview, oc);
                        break found;
                    }
                }
            }
            pair = null;
        }
        if (pair != null) {
            ProjectorOverview projector = (ProjectorOverview) pair.getFirst();
            OverviewColor label = (OverviewColor) pair.getSecond();
            Iterable outline;
            bounds: {
                // The plan outline is re-read under a fresh lock, so a plan that was cleared,
                // stopped or paused since the previous block simply skips the thumbnail.
                synchronized (state) {
                    GridPlan plan2 = state.plan;
                    if (plan2 != null) {
                        CalibrationGeometry cal2 = state.overview;
                        if (cal2 != null && (!state.stopped && !state.paused)) {
                            Point2[] quad = new Point2[4];
                            // Plan corners in grid units (0,0), (columns,0), (columns,rows) and
                            // (0,rows) are mapped to image space.
                            quad[0] = CalibrationKt.gridToImage(cal2, plan2.columns, plan2.rows, 0.0, 0.0);
                            int cols1 = plan2.columns;
                            Point2 p = CalibrationKt.gridToImage(cal2, cols1, plan2.rows, cols1, 0.0);
                            int cols2 = plan2.columns;
                            int rows2 = plan2.rows;
                            quad[1] = p;
                            quad[2] = CalibrationKt.gridToImage(cal2, cols2, rows2, cols2, rows2);
                            int cols3 = plan2.columns;
                            int rows3 = plan2.rows;
                            quad[3] = CalibrationKt.gridToImage(cal2, cols3, rows3, 0.0, rows3);
                            outline = CollectionsKt.listOf(quad);
                            break bounds;
                        }
                    }
                }
                outline = null;
            }
            if (outline != null) {
                // Overview thumbnail placed to the right of the plan outline
                Iterator it = outline.iterator();
                if (!it.hasNext()) {
                    throw new NoSuchElementException();
                }
                // Rightmost x of the outline; the outline always holds four points, so the empty
                // check above does not fire.
                double maxX = ((Point2) it.next()).x;
                while (it.hasNext()) {
                    maxX = Math.max(maxX, ((Point2) it.next()).x);
                }
                // The thumbnail starts 18 pixels right of the plan and keeps an 18-pixel right
                // margin; with less than 80 pixels of room it is skipped.
                float left = (float) maxX + 18.0F;
                float availW = getWidth() - left - 18.0F;
                if (!(availW < 80.0F)) {
                    Iterator itY = outline.iterator();
                    if (!itY.hasNext()) {
                        throw new NoSuchElementException();
                    }
                    double minY = ((Point2) itY.next()).y;
                    while (itY.hasNext()) {
                        minY = Math.min(minY, ((Point2) itY.next()).y);
                    }
                    // The top aligns with the highest outline point, but no higher than 18 pixels
                    // from the view's top.
                    float top = (float) minY;
                    if (top < 18.0F) {
                        top = 18.0F;
                    }
                    // The square's side is the smallest of 240, the free width, and the height
                    // left after reserving 90 pixels for the legend. For example, availW 300,
                    // height 600 and top 50 give min(240, 300, 460) = 240.
                    float size = Math.min(240.0F, Math.min(availW, getHeight() - top - 90.0F));
                    if (!(size < 80.0F)) {
                        String key = projector.sessionId + ":" + projector.fingerprint;
                        // The bitmap is rebuilt only when the session or fingerprint changes, and
                        // the old bitmap is recycled first to release its pixel memory.
                        if (!Intrinsics.areEqual(cacheKey, key)) {
                            Bitmap old = this.cachedBitmap;
                            if (old != null) {
                                old.recycle();
                            }
                            this.cachedBitmap = Bitmap.createBitmap(projector.pixels, projector.width, projector.height, Bitmap.Config.ARGB_8888);
                            cacheKey = key;
                        }
                        Bitmap bitmap = this.cachedBitmap;
                        if (bitmap != null) {
                            float bottom;
                            // The image is stretched to fill the square whatever the overview's
                            // own width and height are.
                            canvas.drawBitmap(bitmap, null, new RectF(left, top, left + size, bottom = size + top), bitmapPaint);
                            if (label != null) {
                                // Colour swatch and label under the thumbnail, text shrunk to fit
                                float legendY = bottom + 18.0F;
                                this.fillPaint.setColor(label.argb);
                                canvas.drawRect(left, legendY, left + 34.0F, legendY + 34.0F, this.fillPaint);
                                String text = label.code + "  " + label.totalCount;
                                // The size is reset to 30 before measuring, so the shrink applied
                                // on the previous frame does not skew the measurement.
                                this.labelPaint.setTextSize(30.0F);
                                Paint paint = this.labelPaint;
                                float measureText = paint.measureText(text);
                                // Shrinks the text in proportion so it fits availW minus 48. For
                                // example, availW 200 and a measured width of 250 at size 30 give
                                // 152 * 30 / 250 = 18.24. The divisor is at least 1, which avoids
                                // dividing by zero on a zero-width measurement.
                                paint.setTextSize(Math.min(30.0F,
                                        (availW - 48.0F) * 30.0F / (measureText < 1.0F ? 1.0F : measureText)));
                                canvas.drawText(text, left + 46.0F, legendY + 27.0F, this.labelPaint);
                            }
                        }
                    }
                }
            }
        }
    }
}

/*
 * Maps a four-corner calibration quadrilateral onto a grid of cells and judges how well the grid
 * fits. Corners are first rotated about their centroid by rotationDeg. solveHomography then fits a
 * projective map from the unit square onto them, and gridToImage scales grid coordinates into that
 * square so any grid point can be projected. spacingError compares projected cell sizes at the
 * four corners with the per-corner spacings, and recommendedGrid and checkGrid choose or judge
 * grid sizes by that error. validateGeometry runs ordered checks on the corners and their markers,
 * while cornerMarkers and gridMarkers build five-cell marker patterns in each corner, the first
 * from edge directions and the second from grid cells.
 */
package calibration;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntProgressionIterator;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;

public abstract class CalibrationKt {
    /**
     * Square grid sizes that recommendedGrid tries as presets; only the first three entries are
     * read.
     */
    public static final int[] kernelSizes = {52, 78, 104};

    /**
     * Judges a columns-by-rows grid and returns the pass flag, the worst spacing residual, the
     * mean projected cell width and height over the four corners, and full-size grid markers.
     * Throws IllegalArgumentException when either count is not positive.
     */
    public static GridCheckResult checkGrid(CalibrationGeometry geometry, int columns, int rows, int referenceWidth, int referenceHeight) {
        Intrinsics.checkNotNullParameter(geometry, "geometry");
        if (columns <= 0 || rows <= 0) {
            throw new IllegalArgumentException("Failed requirement.".toString());
        }
        // Worst per-corner mismatch in pixels between projected cell size and configured spacing;
        // computing it projects through solveHomography, which throws IllegalStateException when
        // corners are collinear or coincide.
        double residualPx = spacingError(geometry, columns, rows);
        // Cell width is measured at each of the four grid corners, indices 0 to 3, and the four
        // values are averaged.
        IntRange sideIndices = new IntRange(0, 3);
        ArrayList widths = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(sideIndices, 10));
        Iterator iterator = sideIndices.iterator();
        while (iterator.hasNext()) {
            widths.add(Double.valueOf(cellWidthAtCorner(geometry, columns, rows, ((IntProgressionIterator) iterator).nextInt())));
        }
        double averageX = CollectionsKt.averageOfDouble(widths);
        IntRange sideIndices2 = new IntRange(0, 3);
        ArrayList heights = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(sideIndices2, 10));
        Iterator iterator2 = sideIndices2.iterator();
        while (iterator2.hasNext()) {
            heights.add(Double.valueOf(cellHeightAtCorner(geometry, columns, rows, ((IntProgressionIterator) iterator2).nextInt())));
        }
        double averageY = CollectionsKt.averageOfDouble(heights);
        // Residual allowance is 35% of the larger mean cell size, but never below 2 pixels; e.g.
        // means of 40 and 30 give max(2, 14) = 14, while means of 4 and 5 give 2.
        double tolerance = Math.max(2.0, Math.max(averageX, averageY) * 0.35);
        // The geometry check uses the reference size, while residual and markers use the
        // grid dimensions.
        boolean validated = validateGeometry(geometry, referenceWidth, referenceHeight).valid && residualPx <= tolerance;
        // Fill 1.0 gives zero inset, so each marker quad covers its whole cell.
        ArrayList markers = gridMarkers(geometry, columns, rows, 1.0);
        return new GridCheckResult(validated, residualPx, averageX, averageY, markers);
    }

    /**
     * Euclidean distance; hypot avoids intermediate overflow on large coordinates.
     */
    public static double distance(Point2 first, Point2 second) {
        return Math.hypot(first.x - second.x, first.y - second.y);
    }

    /**
     * Returns the corner points in list order, rotated by rotationDeg about their centroid, the
     * mean of the corner coordinates; order is kept, so index i still names corner i.
     */
    public static ArrayList rotatedCorners(CalibrationGeometry geometry) {
        Iterable base = geometry.corners;
        ArrayList list = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(base, 10));
        for (CornerCalibration next : (Iterable<CornerCalibration>) base) {
            list.add(next.point);
        }
        double rotationDeg = geometry.rotationDeg;
        // Rotations below 1e-9 degrees count as none and return the points exactly as stored, with
        // no cos/sin rounding.
        if (Math.abs(rotationDeg) < 1.0E-9d) {
            return list;
        }
        ArrayList list2 = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(list, 10));
        for (Point2 p : (ArrayList<Point2>) list) {
            list2.add(Double.valueOf(p.x));
        }
        double centreX = CollectionsKt.averageOfDouble(list2);
        ArrayList list3 = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(list, 10));
        for (Point2 p2 : (ArrayList<Point2>) list) {
            list3.add(Double.valueOf(p2.y));
        }
        double centreY = CollectionsKt.averageOfDouble(list3);
        Point2 centre = new Point2(centreX, centreY);
        double radians = Math.toRadians(rotationDeg);
        double cos = Math.cos(radians);
        double sin = Math.sin(radians);
        ArrayList list4 = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(list, 10));
        for (Point2 point : (ArrayList<Point2>) list) {
            Point2 offset = point.minus(centre);
            // Standard 2D rotation of the offset: x' = cx + ox·cos − oy·sin, y' = cy + ox·sin +
            // oy·cos; with rotationDeg 90, an offset (1, 0) becomes (0, 1).
            list4.add(new Point2(offset.x * cos + centre.x - offset.y * sin, offset.y * cos + (offset.x * sin + centre.y)));
        }
        return list4;
    }

    /**
     * One spacingX per corner, in corner order; when followFirstSpacing is set, every entry is the
     * first corner's spacingX, so one value governs all four corners.
     */
    public static ArrayList spacingsX(CalibrationGeometry geometry) {
        Iterable base = geometry.corners;
        ArrayList result = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(base, 10));
        for (CornerCalibration corner : (Iterable<CornerCalibration>) base) {
            if (geometry.followFirstSpacing) {
                List corners = geometry.corners;
                Intrinsics.checkNotNullParameter(corners, "<this>");
                if (corners.isEmpty()) {
                    throw new NoSuchElementException("List is empty.");
                }
                corner = (CornerCalibration) corners.get(0);
            }
            result.add(Double.valueOf(corner.spacingX));
        }
        return result;
    }

    /**
     * Same as spacingsX but for spacingY; spacingError and cornerMarkers index both lists by the
     * same corner number.
     */
    public static ArrayList spacingsY(CalibrationGeometry geometry) {
        Iterable base = geometry.corners;
        ArrayList result = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(base, 10));
        for (CornerCalibration corner : (Iterable<CornerCalibration>) base) {
            if (geometry.followFirstSpacing) {
                List corners = geometry.corners;
                Intrinsics.checkNotNullParameter(corners, "<this>");
                if (corners.isEmpty()) {
                    throw new NoSuchElementException("List is empty.");
                }
                corner = (CornerCalibration) corners.get(0);
            }
            result.add(Double.valueOf(corner.spacingY));
        }
        return result;
    }

    // Solves the 8x8 linear system that maps the unit square onto the four given corners.
    public static Homography solveHomography(ArrayList list) {
        // Exactly four target points are required; target i receives unit-square corner i below.
        if (list.size() != 4) {
            throw new IllegalArgumentException("Failed requirement.".toString());
        }
        // Unit-square corners in order (0,0), (1,0), (1,1), (0,1), so list[0] is the image of the
        // origin and list[2] the image of (1,1).
        Iterable unit = CollectionsKt.listOf(new Point2[]{new Point2(0.0d, 0.0d), new Point2(1.0d, 0.0d), new Point2(1.0d, 1.0d), new Point2(0.0d, 1.0d)});
        // Augmented matrix: eight unknown coefficients in columns 0 to 7 and the right-hand side
        // in column 8; the ninth projective coefficient is fixed at 1.
        double[][] matrix = new double[8][];
        for (int i2 = 0; i2 < 8; i2++) {
            matrix[i2] = new double[9];
        }
        int index = 0;
        for (Object obj : unit) {
            int next = index + 1;
            if (index < 0) {
                throw new ArithmeticException("Index overflow has happened.");
            }
            Point2 source = (Point2) obj;
            Point2 target = (Point2) list.get(index);
            // Even row encodes target.x: h0·x + h1·y + h2 − h6·x·X − h7·y·X = X, which is X =
            // (h0·x + h1·y + h2)/(h6·x + h7·y + 1) multiplied through by the denominator.
            double[] row = matrix[index * 2];
            row[0] = source.x;
            row[1] = source.y;
            row[2] = 1.0d;
            row[6] = -source.x * target.x;
            row[7] = -source.y * target.x;
            row[8] = target.x;
            // Odd row does the same for target.y, using h3, h4 and h5 with the shared denominator
            // terms h6 and h7.
            double[] row2 = matrix[(index * 2) + 1];
            row2[3] = source.x;
            row2[4] = source.y;
            row2[5] = 1.0d;
            row2[6] = -source.x * target.y;
            row2[7] = -source.y * target.y;
            row2[8] = target.y;
            index = next;
        }
        // Gauss-Jordan elimination with partial pivoting: for each column, take the row with the
        // largest magnitude at or below the diagonal, swap it up, scale it to a leading 1, then
        // clear that column from every other row.
        for (int col = 0; col < 8; col++) {
            int pivot = col;
            for (int row3 = col + 1; row3 < 8; row3++) {
                if (Math.abs(matrix[row3][col]) > Math.abs(matrix[pivot][col])) {
                    pivot = row3;
                }
            }
            // A pivot under 1e-10 means collinear or coincident corners; this exception is what
            // validateGeometry reports as a non-invertible homography.
            if (Math.abs(matrix[pivot][col]) < 1.0E-10d) {
                throw new IllegalStateException("singular homography".toString());
            }
            double[] temp = matrix[col];
            matrix[col] = matrix[pivot];
            matrix[pivot] = temp;
            double pivotValue = matrix[col][col];
            // Scaling starts at col because entries to the left in this row are already zero from
            // earlier columns.
            for (int k = col; k < 9; k++) {
                matrix[col][k] /= pivotValue;
            }
            // Clearing rows above as well as below leaves the left 8x8 block as the identity, so
            // column 8 holds the solution with no back-substitution.
            for (int row4 = 0; row4 < 8; row4++) {
                if (row4 != col) {
                    double factor = matrix[row4][col];
                    for (int k2 = col; k2 < 9; k2++) {
                        matrix[row4][k2] -= matrix[col][k2] * factor;
                    }
                }
            }
        }
        // Coefficients come out as h0..h7 in the column layout used above.
        double[] coefficients = new double[8];
        for (int i4 = 0; i4 < 8; i4++) {
            coefficients[i4] = matrix[i4][8];
        }
        return new Homography(coefficients);
    }

    // Projected length of one grid cell along the x edge that starts at the given corner.
    public static double cellWidthAtCorner(CalibrationGeometry geometry, int columns, int rows, int corner) {
        // Corners are numbered 0 = grid (0,0), 1 = (columns,0), 2 = (columns,rows), 3 = (0,rows);
        // corners 1 and 2 start at the right edge and step one cell left, the others step right.
        // E.g. columns 10, corner 2: x0 = 10, x1 = 9, y = rows.
        double x0 = corner != 0 && corner != 3 ? columns : 0.0;
        double x1 = (corner != 0 && corner != 3 ? -1.0 : 1.0) + x0;
        double y = corner <= 1 ? 0.0 : rows;
        // Both endpoints go through gridToImage, so the result is a length in image pixels.
        return distance(gridToImage(geometry, columns, rows, x0, y), gridToImage(geometry, columns, rows, x1, y));
    }

    // Projected length of one grid cell along the y edge that starts at the given corner.
    public static double cellHeightAtCorner(CalibrationGeometry geometry, int columns, int rows, int corner) {
        // Corners 2 and 3 start on the bottom edge (y = rows) and step one row up, while 0 and 1
        // step down from y = 0. E.g. rows 8, corner 3: y0 = 8, y1 = 7, x = 0.
        double y0 = corner > 1 ? rows : 0.0;
        double y1 = (corner <= 1 ? 1.0 : -1.0) + y0;
        double x = corner != 0 && corner != 3 ? columns : 0.0;
        return distance(gridToImage(geometry, columns, rows, x, y0), gridToImage(geometry, columns, rows, x, y1));
    }

    /**
     * Projects a point in grid units, where fractional values and values outside 0..columns or
     * 0..rows are accepted, into image space.
     */
    public static Point2 gridToImage(CalibrationGeometry geometry, int columns, int rows, double x, double y) {
        Intrinsics.checkNotNullParameter(geometry, "geometry");
        if (columns <= 0 || rows <= 0) {
            throw new IllegalArgumentException("Failed requirement.".toString());
        }
        // Dividing by the grid size puts the whole grid on the unit square that solveHomography
        // pairs with the rotated corners in order; the rotated corners and the homography are
        // rebuilt on every call.
        return solveHomography(rotatedCorners(geometry)).transform(x / ((double) columns), y / ((double) rows));
    }

    /**
     * Returns the image-space vertices of cell (cellX, cellY), shrunk about its centre by fill, in
     * the grid order top-left, top-right, bottom-right, bottom-left. Cell indices are not
     * range-checked, so cells outside the grid are extrapolated.
     */
    public static List cellQuad(CalibrationGeometry geometry, int columns, int rows, int cellX, int cellY, double fill) {
        Intrinsics.checkNotNullParameter(geometry, "geometry");
        Point2[] quad = new Point2[4];
        // Fill is clamped to [0, 1], and inset is the margin on each side in cell units. E.g. fill
        // 0.82 gives inset 0.09, spanning cellX + 0.09 to cellX + 0.91; fill 0 puts all four
        // vertices on the cell centre.
        double inset = (1.0d - RangesKt.coerceIn(fill, 0.0d, 1.0d)) / 2.0d;
        double left = cellX;
        double x0 = left + inset;
        double top = cellY;
        double y0 = top + inset;
        quad[0] = gridToImage(geometry, columns, rows, x0, y0);
        double x1 = left + 1.0d - inset;
        quad[1] = gridToImage(geometry, columns, rows, x1, y0);
        double y1 = top + 1.0d - inset;
        quad[2] = gridToImage(geometry, columns, rows, x1, y1);
        quad[3] = gridToImage(geometry, columns, rows, x0, y1);
        return CollectionsKt.listOf(quad);
    }

    /**
     * Builds five marker quads per corner straight from the rotated corner points and that
     * corner's spacings, without the homography; result[i] holds corner i's quads, each a list of
     * four points.
     */
    public static ArrayList cornerMarkers(CalibrationGeometry geometry, double fill) {
        Intrinsics.checkNotNullParameter(geometry, "geometry");
        ArrayList corners = rotatedCorners(geometry);
        // Cells of a 3x3 block in cell units along each corner's edges: the block's four corners
        // and its centre.
        Iterable offsets = CollectionsKt.listOf(new Pair[]{new Pair(0, 0), new Pair(2, 0), new Pair(1, 1), new Pair(0, 2), new Pair(2, 2)});
        IntRange cornerIndices = new IntRange(0, 3);
        ArrayList result = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(cornerIndices, 10));
        Iterator iterator = cornerIndices.iterator();
        while (iterator.hasNext()) {
            int cornerIndex = ((IntProgressionIterator) iterator).nextInt();
            // edgeX is the unit direction to the neighbour on the side shared with it (0↔1, 2↔3),
            // and edgeY to the other neighbour (0↔3, 1↔2), so both point into the quadrilateral;
            // coincident neighbours make normalize throw.
            Point2 edgeX = normalize(((Point2) corners.get(cornerIndex != 0 ? cornerIndex != 1 ? cornerIndex != 2 ? 2 : 3 : 0 : 1)).minus((Point2) corners.get(cornerIndex)));
            Point2 edgeY = normalize(((Point2) corners.get(cornerIndex != 0 ? cornerIndex != 1 ? cornerIndex != 2 ? 0 : 1 : 2 : 3)).minus((Point2) corners.get(cornerIndex)));
            double strideX2 = ((Number) spacingsX(geometry).get(cornerIndex)).doubleValue();
            double strideY2 = ((Number) spacingsY(geometry).get(cornerIndex)).doubleValue();
            ArrayList markers = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(offsets, 10));
            for (Pair pair : (Iterable<Pair>) offsets) {
                int u = ((Number) pair.getFirst()).intValue();
                int v = ((Number) pair.getSecond()).intValue();
                // The centre sits (u + 0.5) strides along edgeX and (v + 0.5) strides along edgeY,
                // i.e. in the middle of the cell; e.g. u = 2 with strideX 20 is 50 pixels along
                // the edge.
                Point2 centre = ((Point2) corners.get(cornerIndex)).plus(edgeX.scale((u + 0.5d) * strideX2))
                        .plus(edgeY.scale((v + 0.5d) * strideY2));
                // markerStride is the margin per side: fill 0.82 and stride 20 give 1.8, so halfX
                // = 10 − 1.8 = 8.2 and the marker is 16.4 pixels wide, which is fill × stride.
                double markerStrideX = (1.0d - RangesKt.coerceIn(fill, 0.0d, 1.0d)) * strideX2 / 2.0d;
                double markerStrideY = (1.0d - RangesKt.coerceIn(fill, 0.0d, 1.0d)) * strideY2 / 2.0d;
                double halfX = strideX2 / 2.0d - markerStrideX;
                double halfY = strideY2 / 2.0d - markerStrideY;
                // Vertices are offset along edgeX and edgeY, which need not be perpendicular, so
                // markers are parallelograms aligned with the corner's edges.
                Point2 p00 = centre.minus(edgeX.scale(halfX)).minus(edgeY.scale(halfY));
                Point2 p10 = centre.plus(edgeX.scale(halfX)).minus(edgeY.scale(halfY));
                Point2 p11 = centre.plus(edgeX.scale(halfX)).plus(edgeY.scale(halfY));
                Point2 p01 = centre.minus(edgeX.scale(halfX)).plus(edgeY.scale(halfY));
                markers.add(CollectionsKt.listOf(new Point2[]{p00, p10, p11, p01}));
            }
            result.add(markers);
        }
        return result;
    }

    /**
     * Suggests (columns, rows) by estimating counts from side lengths and mean spacings, refining
     * them by lowest spacingError within ±2, then possibly switching to a square preset.
     */
    public static Pair<Integer, Integer> recommendedGrid(CalibrationGeometry geometry) {
        ArrayList corners = rotatedCorners(geometry);
        double top = distance((Point2) corners.get(0), (Point2) corners.get(1));
        // Width and height are the means of opposite sides of the rotated quadrilateral: top 0–1
        // with bottom 3–2, and left 0–3 with right 1–2.
        double width = (distance((Point2) corners.get(3), (Point2) corners.get(2)) + top) / 2.0d;
        double left = distance((Point2) corners.get(0), (Point2) corners.get(3));
        double height = (distance((Point2) corners.get(1), (Point2) corners.get(2)) + left) / 2.0d;
        double averageX = CollectionsKt.averageOfDouble(spacingsX(geometry));
        // Mean spacing is floored at 0.001 so the division below is never by zero or by a negative
        // spacing.
        double d3 = averageX < 0.001d ? 0.001d : averageX;
        double averageY = CollectionsKt.averageOfDouble(spacingsY(geometry));
        double d5 = !(averageY < 0.001d) ? averageY : 0.001d;
        double columnsRaw = width / d3;
        // Math.rint rounds half to even, then the count is clamped to 1..512; e.g. width 400 over
        // spacing 30 gives 13.33, which becomes 13.
        int baseColumns = RangesKt.coerceIn((int) Math.rint(columnsRaw), 1, 512);
        double rowsRaw = height / d5;
        int baseRows = RangesKt.coerceIn((int) Math.rint(rowsRaw), 1, 512);
        Pair best = new Pair(Integer.valueOf(baseColumns), Integer.valueOf(baseRows));
        double bestError = spacingError(geometry, baseColumns, baseRows);
        // Tries all 25 offsets of −2..2 in each count; only a strictly smaller error replaces
        // best, so on ties the earlier candidate, starting with the base counts, wins.
        for (int dc = -2; dc < 3; dc++) {
            for (int dr = -2; dr < 3; dr++) {
                int columns = RangesKt.coerceIn(baseColumns + dc, 1, 512);
                int rows = RangesKt.coerceIn(baseRows + dr, 1, 512);
                double error = spacingError(geometry, columns, rows);
                if (error < bestError) {
                    best = new Pair(Integer.valueOf(columns), Integer.valueOf(rows));
                    bestError = error;
                }
            }
        }
        int[] iArr = kernelSizes;
        // Square presets (n, n) from the first three kernelSizes entries.
        ArrayList squares = new ArrayList<>(3);
        for (int i = 0; i < 3; i++) {
            int size = iArr[i];
            squares.add(new Pair(Integer.valueOf(size), Integer.valueOf(size)));
        }
        // Square size with the smallest spacing error.
        Iterator iterator = squares.iterator();
        Object nearestSquare;
        if (!iterator.hasNext()) {
            nearestSquare = null;
        } else {
            nearestSquare = iterator.next();
            if (iterator.hasNext()) {
                Pair first = (Pair) nearestSquare;
                double nearestSquareError = spacingError(geometry, ((Number) first.getFirst()).intValue(), ((Number) first.getSecond()).intValue());
                do {
                    Object candidate = iterator.next();
                    Pair square = (Pair) candidate;
                    double error2 = spacingError(geometry, ((Number) square.getFirst()).intValue(), ((Number) square.getSecond()).intValue());
                    // Strict comparison keeps the earlier preset when errors are equal.
                    if (Double.compare(nearestSquareError, error2) > 0) {
                        nearestSquare = candidate;
                        nearestSquareError = error2;
                    }
                } while (iterator.hasNext());
            }
        }
        Pair preferred = (Pair) nearestSquare;
        if (preferred != null) {
            Number preferredColumns = (Number) preferred.getFirst();
            // A preset wins only if both its counts are within 8% of the raw estimates, measured
            // against at least 1, and its error is at most 0.5 pixels worse than best. E.g.
            // columnsRaw 50 against 52 gives 0.04 and passes; against 78 it fails.
            if (Math.abs(preferredColumns.doubleValue() - columnsRaw) / Math.max(columnsRaw, 1.0d) <= 0.08d) {
                Number preferredRows = (Number) preferred.getSecond();
                if (Math.abs(preferredRows.doubleValue() - rowsRaw) / Math.max(rowsRaw, 1.0d) <= 0.08d
                        && spacingError(geometry, preferredColumns.intValue(), preferredRows.intValue()) <= bestError + 0.5d) {
                    return preferred;
                }
            }
        }
        return best;
    }

    /**
     * Returns the worst absolute difference in pixels over the four corners, comparing projected
     * cell width with spacingX and projected cell height with spacingY; e.g. a corner cell 21.5
     * wide against spacing 20 contributes 1.5, and 0 means every corner matches.
     */
    public static double spacingError(CalibrationGeometry geometry, int columns, int rows) {
        Intrinsics.checkNotNullParameter(geometry, "geometry");
        ArrayList spX = spacingsX(geometry);
        ArrayList spY = spacingsY(geometry);
        double worst = 0.0d;
        // Needs at least four corners, since spX and spY are read at indices 0..3; each pass
        // projects four points, and each projection solves its own homography.
        for (int i4 = 0; i4 < 4; i4++) {
            worst = Math.max(Math.max(worst, Math.abs(cellWidthAtCorner(geometry, columns, rows, i4) - ((Number) spX.get(i4)).doubleValue())),
                    Math.abs(cellHeightAtCorner(geometry, columns, rows, i4) - ((Number) spY.get(i4)).doubleValue()));
        }
        return worst;
    }

    /**
     * Returns the unit vector of v; a length at or below 1e-9 throws IllegalArgumentException,
     * which validateGeometry catches through cornerMarkers.
     */
    public static Point2 normalize(Point2 v) {
        double x = v.x;
        double y = v.y;
        double normF = Math.hypot(x, y);
        if (normF > 1.0E-9d) {
            return new Point2(x / normF, y / normF);
        }
        throw new IllegalArgumentException("corner edges must have positive length".toString());
    }

    /**
     * Runs checks in a fixed order and returns the first failure as its reason; later checks
     * depend on earlier ones, e.g. marker building assumes positive, finite spacings.
     */
    public static CalibrationValidation validateGeometry(CalibrationGeometry geometry, int referenceWidth, int referenceHeight) {
        Intrinsics.checkNotNullParameter(geometry, "geometry");
        if (referenceWidth <= 0 || referenceHeight <= 0) {
            return new CalibrationValidation("invalid output size", false);
        }
        double rotationDeg = geometry.rotationDeg;
        int activeCorner = geometry.activeCorner;
        if (!Double.isFinite(rotationDeg) || activeCorner < 0 || activeCorner >= 4) {
            return new CalibrationValidation("invalid calibration controls", false);
        }
        List list = geometry.corners;
        for (CornerCalibration corner : (List<CornerCalibration>) list) {
            // A NaN spacing passes this test because every NaN comparison is false, and the
            // finiteness loop below rejects it; negative infinity fails here first.
            if (corner.spacingX <= 0.0d || corner.spacingY <= 0.0d) {
                return new CalibrationValidation("grid spacing must be positive", false);
            }
        }
        for (CornerCalibration corner : (List<CornerCalibration>) list) {
            if (Double.isFinite(corner.point.x) && Double.isFinite(corner.point.y)
                    && Double.isFinite(corner.spacingX) && Double.isFinite(corner.spacingY)) {
                continue;
            }
            return new CalibrationValidation("calibration values must be finite", false);
        }
        ArrayList rotated = rotatedCorners(geometry);
        // Shoelace sum, twice the signed area.
        Iterator iterator = new IntRange(0, rotated.size() - 1).iterator();
        double area2 = 0.0d;
        while (iterator.hasNext()) {
            int index = ((IntProgressionIterator) iterator).nextInt();
            Point2 a2 = (Point2) rotated.get(index);
            Point2 b2 = (Point2) rotated.get((index + 1) % rotated.size());
            area2 += a2.x * b2.y - b2.x * a2.y;
        }
        // An area under 1 square pixel is degenerate, and fewer than three corners always give
        // area 0. E.g. corners (0,0), (10,0), (10,10), (0,10) give area2 200 and area 100.
        if (Math.abs(area2 / 2.0d) < 1.0d) {
            return new CalibrationValidation("corner quadrilateral is degenerate", false);
        }
        int size = rotated.size();
        IntRange indices;
        if (size <= Integer.MIN_VALUE) {
            indices = IntRange.Companion.getEMPTY();
        } else {
            indices = new IntRange(0, size - 1);
        }
        ArrayList crosses = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(indices, 10));
        Iterator iterator2 = indices.iterator();
        while (iterator2.hasNext()) {
            int i = ((IntProgressionIterator) iterator2).nextInt();
            Point2 a3 = (Point2) rotated.get(i);
            Point2 b3 = (Point2) rotated.get((i + 1) % rotated.size());
            Point2 c2 = (Point2) rotated.get((i + 2) % rotated.size());
            // This is the z-component of the cross product of edge a→b with edge b→c, so its sign
            // gives the turn direction at b.
            crosses.add(Double.valueOf((c2.y - b3.y) * (b3.x - a3.x) - (c2.x - b3.x) * (b3.y - a3.y)));
        }
        ArrayList nonZero = new ArrayList<>();
        for (Object cross : crosses) {
            // Turns within 1e-8 of zero count as collinear and are ignored.
            if (Math.abs(((Number) cross).doubleValue()) > 1e-08) {
                nonZero.add(cross);
            }
        }
        // Convex when every non-zero turn has the same sign.
        boolean allPositive = true;
        for (Number cross : (ArrayList<Number>) nonZero) {
            if (!(cross.doubleValue() > 0.0d)) {
                allPositive = false;
                break;
            }
        }
        boolean allNegative = true;
        for (Number cross : (ArrayList<Number>) nonZero) {
            if (!(cross.doubleValue() < 0.0d)) {
                allNegative = false;
                break;
            }
        }
        // Fully collinear input leaves nonZero empty, and that is rejected too.
        if (nonZero.isEmpty() || !(allPositive || allNegative)) {
            return new CalibrationValidation("corner quadrilateral must be convex", false);
        }
        for (Point2 point : (ArrayList<Point2>) rotated) {
            // Bounds are inclusive, so a corner exactly on x = referenceWidth passes.
            if (point.x < 0.0d || point.x > referenceWidth || point.y < 0.0d || point.y > referenceHeight) {
                return new CalibrationValidation("corner is outside the usable output", false);
            }
        }
        Object markers;
        try {
            // Markers are built at fill 0.82; any Throwable, such as normalize on a zero-length
            // edge or an index error with fewer than four corners, becomes this failure.
            markers = cornerMarkers(geometry, 0.82d);
        } catch (Throwable e) {
            markers = null;
        }
        if (markers == null) {
            return new CalibrationValidation("corner spacing cannot form calibration markers", false);
        }
        List markerPoints = CollectionsKt.flatten(CollectionsKt.flatten((List) markers));
        // Every vertex of all 20 marker quads (4 corners × 5 cells) must lie inside the same
        // inclusive bounds.
        for (Point2 point : (List<Point2>) markerPoints) {
            if (point.x < 0.0d || point.x > referenceWidth || point.y < 0.0d || point.y > referenceHeight) {
                return new CalibrationValidation("calibration marker is outside the usable output", false);
            }
        }
        Object homography;
        try {
            // solveHomography throws for a singular system and for any corner count other than
            // four, so both cases end as "homography is not invertible".
            homography = solveHomography(rotated);
        } catch (Throwable e) {
            homography = null;
        }
        if (homography != null) {
            return new CalibrationValidation(null, true);
        }
        return new CalibrationValidation("homography is not invertible", false);
    }

    /**
     * Grid-based counterpart of cornerMarkers: for each corner it takes the same five-cell
     * pattern, counted inward from that grid corner, and turns each cell into a quad with
     * cellQuad.
     */
    public static ArrayList gridMarkers(CalibrationGeometry geometry, int columns, int rows, double fill) {
        Intrinsics.checkNotNullParameter(geometry, "geometry");
        if (columns <= 0 || rows <= 0) {
            throw new IllegalArgumentException("Failed requirement.".toString());
        }
        Iterable offsets = CollectionsKt.listOf(new Pair[]{new Pair(0, 0), new Pair(2, 0), new Pair(1, 1), new Pair(0, 2), new Pair(2, 2)});
        IntRange cornerIndices = new IntRange(0, 3);
        ArrayList result = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(cornerIndices, 10));
        Iterator iterator = cornerIndices.iterator();
        while (iterator.hasNext()) {
            int idx = ((IntProgressionIterator) iterator).nextInt();
            // Inward direction per corner: corners 0 and 3 count right from column 0 and corners 1
            // and 2 count left from columns; corners 0 and 1 count down from row 0 and corners 2
            // and 3 count up from rows.
            int dirX = (idx == 0 || idx == 3) ? 1 : -1;
            int dirY = idx <= 1 ? 1 : -1;
            int startX = dirX > 0 ? 0 : columns;
            int startY = dirY > 0 ? 0 : rows;
            ArrayList cellMarkers = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(offsets, 10));
            for (Pair offset : (Iterable<Pair>) offsets) {
                int offsetX = ((Number) offset.getFirst()).intValue();
                int offsetY = ((Number) offset.getSecond()).intValue();
                // Counting leftward subtracts one more, so the first cell is columns − 1, e.g.
                // columns 10 with offset 2 gives x2 = 7; with fewer than three columns or rows the
                // indices fall outside the grid and are extrapolated.
                int x2 = dirX > 0 ? startX + offsetX : (startX - offsetX) - 1;
                int y2 = dirY > 0 ? startY + offsetY : (startY - offsetY) - 1;
                cellMarkers.add(cellQuad(geometry, columns, rows, x2, y2, fill));
            }
            result.add(cellMarkers);
        }
        return result;
    }
}

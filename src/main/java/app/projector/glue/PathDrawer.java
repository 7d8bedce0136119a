/*
 * Fills one polygon on the given Canvas using the view's scratch path and its current fill paint,
 * so whatever colour is set on fillPaint before invoke is the colour drawn.
 */
package app.projector.glue;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import java.util.List;

import calibration.Point2;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class PathDrawer implements Function1 {
    public final GeometryView canvas;
    public final Canvas canvas2;

    public PathDrawer(GeometryView view, Canvas target) {
        canvas = view;
        canvas2 = target;
    }

    @Override
    public final Object invoke(Object value) {
        List quad = (List) value;
        Intrinsics.checkNotNullParameter(quad, "quad");
        GeometryView view = canvas;
        // The first point starts the path and the rest are joined in order before closing, so a
        // quad needs at least one point.
        view.path.reset();
        Path path = view.path;
        path.moveTo((float) ((Point2) quad.get(0)).x, (float) ((Point2) quad.get(0)).y);
        for (Point2 p : (List<Point2>) CollectionsKt.drop(quad, 1)) {
            path.lineTo((float) p.x, (float) p.y);
        }
        path.close();
        Paint fill = view.fillPaint;
        canvas2.drawPath(path, fill);
        return Unit.INSTANCE;
    }
}

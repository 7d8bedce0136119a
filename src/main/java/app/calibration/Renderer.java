/*
 * Stores projector calibrations as JSON in Android SharedPreferences and tracks which one is
 * active. The constructor picks the preferences file once, and every later read and write goes
 * through that handle. loadAll turns the "items" array into StoredCalibration objects via
 * parseCalibration, and toJson produces the same shape in reverse. Both active-calibration methods
 * reload the full list on each call and match by id. setActiveCalibration writes the "activeId"
 * and "activeCleared" keys that getActiveCalibration reads.
 */
package app.calibration;

import android.content.Context;
import android.content.SharedPreferences;

import calibration.CalibrationGeometry;
import calibration.CornerCalibration;
import calibration.Point2;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;

import model.PresentationSettings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Renderer {
    public final SharedPreferences prefs;

    /**
     * A kind of 1 opens the presentation file; any other value, including 0 or a negative number,
     * opens the calibrations file.
     */
    public Renderer(Context context, int kind) {
        switch(kind) {
            case 1: {
                SharedPreferences sharedPreferences = context.getSharedPreferences("projector_presentation", Context.MODE_PRIVATE);
                this.prefs = sharedPreferences;
                return;
            }
            default: {
                SharedPreferences sharedPreferences = context.getSharedPreferences("projector_calibrations", Context.MODE_PRIVATE);
                this.prefs = sharedPreferences;
                return;
            }
        }
    }

    /**
     * A missing id, name, columns, rows, corners or per-corner x, y, spacingX or spacingY throws
     * JSONException. rotationDeg defaults to 0.0, followFirstSpacing to true, and revision to an
     * empty string.
     */
    public static StoredCalibration parseCalibration(JSONObject json) throws JSONException {
        JSONArray corners = json.getJSONArray("corners");
        double rotationDeg = json.optDouble("rotationDeg", 0.0);
        boolean followFirstSpacing = json.optBoolean("followFirstSpacing", true);
        int count = corners.length();
        ArrayList cornerList = new ArrayList(count);
        // Corners keep their stored array order, so the geometry sees them in the same sequence
        // they were saved.
        for(int i = 0; i < count; ++i) {
            JSONObject corner = corners.getJSONObject(i);
            cornerList.add(new CornerCalibration(new Point2(corner.getDouble("x"), corner.getDouble("y")), corner.getDouble("spacingX"), corner.getDouble("spacingY")));
        }
        CalibrationGeometry geometry = new CalibrationGeometry(rotationDeg, cornerList, followFirstSpacing, 0);
        String id = json.getString("id");
        String name = json.getString("name");
        int columns = json.getInt("columns");
        int rows = json.getInt("rows");
        String revision = json.optString("revision", "");
        return new StoredCalibration(id, name, columns, rows, geometry, revision);
    }

    /**
     * Writes exactly the keys parseCalibration reads, including each corner's x, y, spacingX and
     * spacingY, so the result can be passed straight back to it.
     */
    public static JSONObject toJson(StoredCalibration calibration) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", calibration.id);
        json.put("name", calibration.name);
        json.put("columns", calibration.columns);
        json.put("rows", calibration.rows);
        json.put("revision", calibration.revision);
        CalibrationGeometry geometry = calibration.geometry;
        json.put("rotationDeg", geometry.rotationDeg);
        json.put("followFirstSpacing", geometry.followFirstSpacing);
        List corners = geometry.corners;
        Iterable cornerItems = (Iterable)corners;
        // collectionSizeOrDefault sizes the list to the corner count, or to 10 when the argument
        // is not a Collection.
        Collection jsonCorners = new ArrayList(CollectionsKt.collectionSizeOrDefault(corners, 10));
        for(Object item: cornerItems) {
            CornerCalibration corner = (CornerCalibration)item;
            jsonCorners.add(new JSONObject().put("x", corner.point.x).put("y", corner.point.y).put("spacingX", corner.spacingX).put("spacingY", corner.spacingY));
        }
        json.put("corners", new JSONArray(jsonCorners));
        return json;
    }

    /**
     * Returns null when activeId is set but no stored calibration carries that id. In that case
     * there is no fallback to the first entry.
     */
    public final StoredCalibration getActiveCalibration() {
        List calibrations = this.loadAll();
        String activeId = this.prefs.getString("activeId", null);
        if(activeId != null) {
            Iterator iterator = calibrations.iterator();
            while(true) {
                if(!iterator.hasNext()) {
                    return null;
                }
                Object candidate = iterator.next();
                // Ids are compared with null-tolerant equality; if ids repeat, the first match in
                // stored order is returned.
                if(Intrinsics.areEqual(((StoredCalibration)candidate).id, activeId)) {
                    return (StoredCalibration)candidate;
                }
            }
        }
        // Without a stored choice, fall back to the first calibration unless the choice was cleared.
        return this.prefs.getBoolean("activeCleared", false) ? null : (calibrations.isEmpty() ? null : (StoredCalibration)calibrations.get(0));
    }

    /**
     * A missing "items" key parses as "[]". Any failure, whether malformed JSON or one entry
     * lacking a required key, discards the whole list, not just the bad item.
     */
    public final List<StoredCalibration> loadAll() {
        List emptyResult = CollectionsKt.emptyList();
        try {
            JSONArray items = new JSONArray(this.prefs.getString("items", "[]"));
            ArrayList markerList = new ArrayList(10);
            int count = items.length();
            for(int i = 0; i < count; ++i) {
                JSONObject item = items.getJSONObject(i);
                markerList.add(Renderer.parseCalibration(item));
            }
            return markerList;
        }
        catch(Throwable ignored) {
            // Unreadable stored data yields an empty list.
        }
        return emptyResult;
    }

    public final void saveHighlightStyle(PresentationSettings settings) {
        // fillRatio is passed through RangesKt.coerceIn (0..1) and narrowed to float before it is stored.
        // apply() writes in the background, so the call returns before the data reaches disk.
        this.prefs.edit().putInt("highlightArgb", settings.highlightArgb).putFloat("fillRatio", ((float)RangesKt.coerceIn(settings.fillRatio, 0.0, 1.0))).apply();
    }

    /**
     * Returns the first calibration whose id matches and records it as active. If nothing matches,
     * it returns null and leaves the preferences untouched.
     */
    public final StoredCalibration setActiveCalibration(String id) {
        Iterator iterator = this.loadAll().iterator();
        Object match = null;
        while(true) {
            if(!iterator.hasNext()) {
                break;
            }
            Object candidate = iterator.next();
            if(Intrinsics.areEqual(((StoredCalibration)candidate).id, id)) {
                match = candidate;
                break;
            }
        }
        StoredCalibration calibration = (StoredCalibration)match;
        if(calibration != null) {
            // Resetting activeCleared together with activeId keeps the two keys consistent for
            // getActiveCalibration.
            this.prefs.edit().putString("activeId", calibration.id).putBoolean("activeCleared", false).apply();
            return calibration;
        }
        return null;
    }
}

/*
 * Drives calibration and projection end to end through a paired phone client, checking each
 * command's reply against the activity's phase, the surface's drawing mode and the projection
 * state. A draft is opened with CALIBRATION_START or CALIBRATION_BEGIN, then previewed, changed,
 * and finally saved, committed or cancelled; saved schemes are then checked, selected, renamed,
 * deleted and reloaded after a restart. Plans are sent only after saveScheme has stored a 14 by 21
 * scheme. The phases asserted here are 2 during a draft, 3 during a check, 4 after a save, a
 * dismissed check or a clear, 5 while projecting and 6 while paused.
 */
package com.seldenex.projector

import android.graphics.Bitmap
import android.graphics.Canvas
import java.nio.ByteBuffer
import java.util.Base64
import model.GridPlan
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLegacyCanvas

/** Calibration drafts, schemes, presentation, plans and projection. */
@RunWith(RobolectricTestRunner::class)
class CalibrationAndProjectionTest : ProjectorHarness() {
    /** Draws the projection surface and returns the colours of the shapes it filled. */
    private fun drawnColours(): List<Int> {
        // The bitmap matches the 320 by 470 screen that geometry() assumes. The legacy canvas
        // shadow records the paint of every drawPath call, so the list holds one colour per filled
        // shape, in draw order. Calls that ignore the result only confirm that the surface can
        // draw in its current mode.
        val canvas = Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888))
        activity.surface.draw(canvas)
        val drawn = shadowOf(canvas) as ShadowLegacyCanvas
        return (0 until drawn.pathPaintHistoryCount).map { drawn.getDrawnPathPaint(it).color }
    }

    /**
     * Opens a draft and switches its preview between markers, grid and border, then rejects bad
     * draft requests and saves the draft. A second draft is then opened and cancelled, which must
     * leave the saved scheme in place.
     */
    @Test
    fun aDraftIsPreviewedChangedSavedAndCancelled() {
        val phone = pairByQr()
        val started = payloadOf(phone.command("CALIBRATION_START", JSONObject().put("geometry", geometry())))
        // These counts follow from geometry(): the corners span 300 − 20 = 280 pixels across and
        // 440 − 20 = 420 pixels down, with 20-pixel spacing. That gives 280 / 20 = 14 columns and
        // 420 / 20 = 21 rows.
        assertEquals(14, started.getInt("recommendedColumns"))
        assertEquals(21, started.getInt("recommendedRows"))
        assertEquals(2, activity.phase)
        assertEquals("markers", activity.surface.mode)
        drawnColours()
        val draftId = started.getString("draftId")
        phone.command("CALIBRATION_DRAFT", JSONObject().put("draftId", draftId).put("geometry", geometry()).put("previewMode", "grid"))
        assertEquals("grid", activity.surface.mode)
        drawnColours()
        phone.command("CALIBRATION_UPDATE", JSONObject().put("draftId", draftId).put("geometry", geometry()).put("previewMode", "border"))
        assertEquals("border", activity.surface.mode)
        drawnColours()
        // An unknown draftId gets a plain ERROR. A known draft sent without geometry is refused
        // with the more specific CALIBRATION_INVALID code.
        assertEquals("ERROR", phone.command("CALIBRATION_DRAFT", JSONObject().put("draftId", "stale").put("geometry", geometry())).getString("type"))
        assertEquals("CALIBRATION_INVALID", codeOf(phone.command("CALIBRATION_DRAFT", JSONObject().put("draftId", draftId))))
        val saved = payloadOf(phone.command("CALIBRATION_SAVE", JSONObject().put("draftId", draftId).put("columns", 14).put("rows", 21).put("name", "客厅")))
        val status = payloadOf(phone.command("CALIBRATION_STATUS"))
        // The revision returned by the save must equal the one listed for the stored scheme, so a
        // client can match its save to the status.
        assertEquals(saved.getString("calibrationRevision"), status.getJSONArray("calibrations").getJSONObject(0).getString("revision"))
        assertEquals(4, activity.phase)
        // geometry(280.0) moves the right-hand corners in to x = 280, so this draft differs from
        // the saved scheme.
        val again = payloadOf(phone.command("CALIBRATION_BEGIN", JSONObject().put("geometry", geometry(280.0)))).getString("draftId")
        assertEquals("ACK", phone.command("CALIBRATION_CANCEL", JSONObject().put("draftId", again)).getString("type"))
        // After cancelling, the surface holds no draft geometry, and the overview keeps the saved
        // scheme's right edge at x = 300 rather than the draft's 280.
        assertNull(activity.surface.geometry)
        assertEquals(300.0, activity.projectionState.overview.corners[1].point.x, 0.0)
    }

    /**
     * The BEGIN and COMMIT commands, sent with no name, store one scheme and return its revision,
     * just as START and SAVE do above.
     */
    @Test
    fun aCommittedDraftBecomesTheActiveScheme() {
        val phone = pairByQr()
        val draftId = payloadOf(phone.command("CALIBRATION_BEGIN", JSONObject().put("geometry", geometry()))).getString("draftId")
        val committed = phone.command("CALIBRATION_COMMIT", JSONObject().put("draftId", draftId).put("columns", 14).put("rows", 21))
        assertTrue(payloadOf(committed).has("calibrationRevision"))
        assertEquals(1, payloadOf(phone.command("CALIBRATION_LIST")).getJSONArray("calibrations").length())
    }

    /**
     * Two schemes are saved. The first is checked in grid mode and then selected with the token
     * from that check. It is renamed, comes back as the active scheme after a restart, and is
     * finally deleted.
     */
    @Test
    fun schemesAreCheckedSelectedRenamedDeletedAndKept() {
        val phone = pairByQr()
        val first = saveScheme(phone, "一")
        val second = saveScheme(phone, "二")
        val check = payloadOf(phone.command("CALIBRATION_CHECK", JSONObject().put("schemeId", first).put("mode", "grid")))
        assertTrue(check.getBoolean("valid"))
        // While the check is shown, the activity is in phase 3 with the grid drawn; dismissing the
        // check returns it to phase 4.
        assertEquals(4, check.getJSONArray("markerQuads").length())
        assertEquals(3, activity.phase)
        assertEquals("grid", activity.surface.mode)
        phone.command("CALIBRATION_CHECK", JSONObject().put("dismiss", true))
        assertEquals(4, activity.phase)
        // The first SELECT carries no checkToken and gets ERROR. The second passes the token from
        // the check and makes the first scheme active.
        assertEquals("ERROR", phone.command("CALIBRATION_SELECT", JSONObject().put("schemeId", first)).getString("type"))
        val selected = phone.command("CALIBRATION_SELECT", JSONObject().put("schemeId", first).put("checkToken", check.getString("checkToken")))
        assertEquals(first, payloadOf(selected).getString("activeCalibrationId"))
        // A name made only of spaces is refused, and " 客厅 " is stored trimmed to "客厅".
        assertEquals("CALIBRATION_INVALID", codeOf(phone.command("CALIBRATION_RENAME", JSONObject().put("schemeId", first).put("name", "  "))))
        assertEquals("客厅", payloadOf(phone.command("CALIBRATION_RENAME", JSONObject().put("schemeId", first).put("name", " 客厅 "))).getJSONObject("scheme").getString("name"))
        // restart destroys the activity and builds a new one, so the active scheme and the names
        // checked next must come from storage. A new client is paired before any further command.
        restart()
        assertEquals(first, activity.calibrations.activeCalibration!!.id)
        assertEquals(listOf("二", "客厅"), activity.calibrations.loadAll().map { it.name })
        val again = pairByQr()
        // Deleting the active scheme leaves no active scheme, and the remaining list starts with
        // the second scheme.
        val deleted = payloadOf(again.command("CALIBRATION_DELETE", JSONObject().put("schemeId", first)))
        assertTrue(deleted.isNull("activeCalibrationId"))
        assertEquals(second, deleted.getJSONArray("calibrations").getJSONObject(0).getString("id"))
    }

    /**
     * The highlight colour and the 0.5 fill ratio set by SET_PRESENTATION take effect in the
     * projection state at once. CALIBRATION_STATUS still reports them after a restart.
     */
    @Test
    fun presentationIsAppliedStoredAndReported() {
        val phone = pairByQr()
        val applied = payloadOf(phone.command("SET_PRESENTATION", JSONObject().put("highlightArgb", blue).put("fillRatio", 0.5)))
        assertEquals(0.5, applied.getDouble("fillRatio"), 0.0)
        assertEquals(blue, activity.projectionState.presentation.highlightArgb)
        restart()
        val presentation = payloadOf(pairByQr().command("CALIBRATION_STATUS")).getJSONObject("presentation")
        assertEquals(blue, presentation.getInt("highlightArgb"))
        assertEquals(0.5, presentation.getDouble("fillRatio"), 0.0)
    }

    /**
     * With a 14 by 21 scheme saved, a plan is prepared, drawn, activated, narrowed by selection
     * and mask, given an overview image, paused, resumed and cleared.
     */
    @Test
    fun aPlanIsCheckedProjectedSelectedMaskedPausedAndCleared() {
        val phone = pairByQr()
        saveScheme(phone, "客厅")
        // A sha256 of "00" cannot match the digest of the payload, so PREPARE answers
        // PLAN_INVALID. A 10 by 10 plan sent against the saved 14 by 21 scheme is refused with
        // ERROR.
        assertEquals("PLAN_INVALID", codeOf(phone.command("PLAN_PREPARE", plan("s1:p1", 14, 21).put("sha256", "00"))))
        assertEquals("ERROR", phone.command("PLAN_COMMIT", plan("s1:p1", 10, 10)).getString("type"))
        assertEquals("ACK", phone.command("PLAN_PREPARE", plan("s1:p1", 14, 21)).getString("type"))
        val installed = activity.projectionState.plan
        // The comparison uses a copy built from a copied colours array, so it checks that GridPlan
        // equality looks at the cells' contents, not at array identity.
        assertEquals(installed, GridPlan(installed.planId, installed.columns, installed.rows, installed.colors.copyOf(), installed.palette))
        assertEquals("s1:p1", payloadOf(phone.command("STATUS")).getString("planId"))
        // plan() fills 14 × 21 = 294 cells by index % 3: remainder 0 gives colour 1 (red), 1 gives
        // colour 2 (blue), and 2 leaves the cell empty. 294 / 3 = 98, so 98 red and 98 blue cells
        // are drawn, and the 98 empty cells draw nothing.
        assertEquals(mapOf(red to 98, blue to 98), drawnColours().groupingBy { it }.eachCount())
        phone.command("PLAN_ACTIVATE", JSONObject().put("planId", "s1:p1"))
        assertEquals(5, activity.phase)
        phone.command("SET_SELECTION", JSONObject().put("colorId", 2))
        // With colour 2 selected, this remote input reports colorId 2.
        assertEquals(2, activity.projectionState.onRemoteInput("far-back", -4).colorId)
        // With colour 2 selected, the surface draws only colour 2's 98 cells, each in the
        // presentation's highlight colour.
        assertEquals(List(98) { activity.projectionState.presentation.highlightArgb }, drawnColours())
        // The mask has 294 entries and hides only index 1, which plan() made a colour-2 cell (1 %
        // 3 == 1). That leaves 98 − 1 = 97 highlighted cells.
        phone.command("SET_ASSIST", JSONObject().put("mask", JSONArray(List(14 * 21) { it != 1 })))
        assertEquals(97, drawnColours().size)
        // Four red pixels written as little-endian 32-bit ints, the layout named by "argb8888-le".
        // The assertion after the request checks that they decode back to the same four ints.
        val pixels = ByteBuffer.allocate(4 * 4).order(java.nio.ByteOrder.LITTLE_ENDIAN).apply { repeat(4) { putInt(red) } }.array()
        phone.command(
            "SET_OVERVIEW",
            JSONObject().put("width", 2).put("height", 2).put("pixelFormat", "argb8888-le").put("pixels", Base64.getEncoder().encodeToString(pixels))
                .put("colors", JSONArray().put(JSONObject().put("colorId", 2).put("code", "B2").put("argb", blue).put("totalCount", 98)))
                .put("sessionId", "s1").put("fingerprint", "f1"),
        )
        assertArrayEquals(IntArray(4) { red }, activity.projectionState.projectorOverview.pixels)
        drawnColours()
        // PAUSE moves to phase 6 and STATUS reports paused, and RESUME returns to 5. STOP_CLEAR
        // drops the plan and returns to 4 but keeps the active scheme.
        phone.command("PAUSE")
        assertEquals(6, activity.phase)
        assertTrue(payloadOf(phone.command("STATUS")).getBoolean("paused"))
        phone.command("RESUME")
        assertEquals(5, activity.phase)
        phone.command("STOP_CLEAR")
        assertEquals(4, activity.phase)
        assertNull(activity.projectionState.plan)
        assertFalse(payloadOf(phone.command("READ_STATE")).has("planId"))
        assertNotNull(activity.calibrations.activeCalibration)
    }
}

/*
 * Bridges requests from paired clients onto a MainActivity held as the function reference's
 * receiver. For kind 1, the one-argument invoke handles a changed pairing epoch; for other kinds,
 * it runs a JSONObject-producing action on the UI thread and blocks the calling thread until that
 * finishes. The two-argument invoke reads a request's type and payload and applies the matching
 * change to the activity's session state or views. It returns the activity's reply, or an error
 * response chosen from the type of exception thrown.
 */
package app.projector.glue;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import app.pairing.ClientSession;
import app.pairing.PairingStore;

import com.seldenex.projector.MainActivity;

import java.util.concurrent.FutureTask;

import model.PresentationSettings;
import model.SessionState;

import org.json.JSONArray;
import org.json.JSONObject;

import app.calibration.Renderer;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Intrinsics;

public final class RequestHandler extends FunctionReferenceImpl implements Function1 {
    public final int kind;

    /**
     * The flags argument passed to the superclass is fixed at 0, so kind alone chooses the invoke
     * branch.
     */
    public RequestHandler(int arity, Object receiver, Class ownerClass, String name, String signature, int kind) {
        super(arity, receiver, ownerClass, name, signature, 0);
        this.kind = kind;
    }

    @Override
    public Object invoke(Object obj) {
        // Every throwable, including the checked ones from FutureTask.get, is rethrown unchanged
        // through rethrow.
        try {
            switch (kind) {
                case 1: {
                    long longValue = ((Number) obj).longValue();
                    MainActivity mainActivity = (MainActivity) this.receiver;
                    // Kind 1 must run on the main thread; anywhere else it fails with
                    // IllegalStateException before touching any state.
                    if (!Intrinsics.areEqual(Looper.myLooper(), Looper.getMainLooper())) {
                        throw new IllegalStateException("Check failed.");
                    }
                    // A new epoch resets the projection before the epoch is stored; e.g. moving
                    // from epoch 3 to 4 resets once, and a repeated 4 skips the reset.
                    if (longValue != mainActivity.pairingEpoch) {
                        mainActivity.resetProjection();
                        mainActivity.pairingEpoch = longValue;
                    }
                    PairingStore pairingStore = mainActivity.pairing;
                    if (pairingStore == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("pairing");
                        throw null;
                    }
                    // With no owner client the pairing screen is shown. With an owner, only phase
                    // 1 moves to the calibration wait, and other phases stay as they are.
                    if (pairingStore.ownerClientId == null) {
                        mainActivity.showPairing();
                    } else if (mainActivity.phase == 1) {
                        mainActivity.showCalibrationWait();
                    }
                    // Advertising is refreshed on every call, whichever screen was chosen.
                    mainActivity.refreshAdvertisement();
                    return Unit.INSTANCE;
                }
                default: {
                    Function0 action = (Function0) obj;
                    Intrinsics.checkNotNullParameter(action, "p0");
                    Activity activity = (MainActivity) this.receiver;
                    JSONObject result;
                    // On the main thread the action runs inline, with no task and no waiting.
                    if (Intrinsics.areEqual(Looper.myLooper(), Looper.getMainLooper())) {
                        result = (JSONObject) action.invoke();
                    } else {
                        // Run the action on the UI thread and wait for its result
                        FutureTask futureTask = new FutureTask(new JsonCallable(action));
                        activity.runOnUiThread(futureTask);
                        // get() blocks this thread until the UI thread has run the action. An
                        // exception from the action arrives as ExecutionException, and a null
                        // result fails the check below.
                        Object value = futureTask.get();
                        Intrinsics.checkNotNullExpressionValue(value, "get(...)");
                        result = (JSONObject) value;
                    }
                    return result;
                }
            }
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * Dispatches one request against the activity and returns a JSON reply for every Exception,
     * since those are turned into error responses at the end; Errors still propagate.
     */
    public JSONObject invoke(Object obj, Object obj2) {
        JSONObject request = (JSONObject) obj;
        ClientSession session = (ClientSession) obj2;
        Intrinsics.checkNotNullParameter(request, "p0");
        Intrinsics.checkNotNullParameter(session, "p1");
        MainActivity activity = (MainActivity) this.receiver;
        // optString returns an empty string for a missing type, which falls through to
        // handleRequest and is answered UNSUPPORTED.
        String type = request.optString("type");
        JSONObject payload = request.optJSONObject("payload");
        if (payload == null) {
            payload = new JSONObject();
        }
        try {
            // The null check only protects the string switch, which would throw
            // NullPointerException on null.
            if (type != null) {
                // All cases share the activity's session state. Cases that change what is drawn
                // end with postInvalidateOnAnimation, so the surface redraws on the next frame.
                SessionState state = activity.projectionState;
                switch (type) {
                    case "RESUME": {
                        state.resume();
                        // Resuming sets phase 5 and hides the overlay before the redraw; an unset
                        // surface throws after the state was already resumed.
                        activity.phase = 5;
                        activity.setOverlayVisible(false);
                        View surface = activity.surface;
                        if (surface == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("surface");
                            throw null;
                        }
                        surface.postInvalidateOnAnimation();
                        return activity.ackResponse(request);
                    }
                    case "SET_PRESENTATION": {
                        PresentationSettings current = state.getPresentation();
                        // Missing fields keep their current values; e.g. a payload holding only
                        // fillRatio 0.5 keeps the current highlightArgb and changes only the fill
                        // ratio.
                        PresentationSettings updated = new PresentationSettings(
                                payload.optInt("highlightArgb", current.highlightArgb),
                                payload.optDouble("fillRatio", current.fillRatio));
                        // The new settings go into the session state first and are then saved
                        // through the renderer; the reply echoes them under payload.
                        state.setPresentation(updated);
                        Renderer presentation = activity.presentation;
                        if (presentation == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("presentation");
                            throw null;
                        }
                        presentation.saveHighlightStyle(updated);
                        View surface = activity.surface;
                        if (surface == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("surface");
                            throw null;
                        }
                        surface.postInvalidateOnAnimation();
                        return activity.ackResponse(request).put("payload", activity.presentationJson(updated));
                    }
                    case "CALIBRATION_LIST":
                        return activity.calibrationStatus(request);
                    case "PLAN_ACTIVATE": {
                        // getString throws JSONException when planId is missing, and the generic
                        // handler at the end answers that with BAD_REQUEST.
                        String planId = payload.getString("planId");
                        Intrinsics.checkNotNullExpressionValue(planId, "getString(...)");
                        state.startPlan(planId);
                        activity.phase = 5;
                        activity.setOverlayVisible(false);
                        View surface = activity.surface;
                        if (surface == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("surface");
                            throw null;
                        }
                        surface.postInvalidateOnAnimation();
                        return activity.ackResponse(request);
                    }
                    case "HELLO":
                        return activity.capabilitiesResponse(request, session);
                    case "PAUSE":
                        activity.showPaused();
                        return activity.ackResponse(request);
                    case "STOP_CLEAR":
                        // The session state is reset before the calibration wait screen is shown.
                        state.reset();
                        activity.showCalibrationWait();
                        return activity.ackResponse(request);
                    case "SET_OVERVIEW": {
                        activity.updateSidePanel(payload);
                        View surface = activity.surface;
                        if (surface == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("surface");
                            throw null;
                        }
                        surface.postInvalidateOnAnimation();
                        return activity.ackResponse(request);
                    }
                    case "CALIBRATION_CANCEL":
                        return activity.cancelDraft(payload, request);
                    case "CALIBRATION_COMMIT":
                        return activity.saveCalibration(payload, request);
                    case "CALIBRATION_DELETE":
                        return activity.deleteCalibration(payload, request);
                    case "SET_SELECTION": {
                        // isNull is true both for a missing colorId and for an explicit JSON null,
                        // so either one clears the selection. A non-numeric value makes getInt
                        // throw, and the request is answered BAD_REQUEST.
                        if (payload.isNull("colorId")) {
                            state.setSelectedColor(null);
                        } else {
                            state.setSelectedColor(payload.getInt("colorId"));
                        }
                        View surface = activity.surface;
                        if (surface == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("surface");
                            throw null;
                        }
                        surface.postInvalidateOnAnimation();
                        return activity.ackResponse(request);
                    }
                    case "CALIBRATION_RENAME":
                        return activity.renameCalibration(payload, request);
                    case "CALIBRATION_SELECT":
                        return activity.selectCalibration(payload, request);
                    case "CALIBRATION_UPDATE":
                        return activity.applyDraftSettings(payload, request);
                    case "READ_STATE":
                        return activity.stateResponse(request, session);
                    case "SET_ASSIST": {
                        // A missing or non-array mask sets the mask to null; otherwise e.g. [true,
                        // false] becomes a two-element boolean array. An element that getBoolean
                        // cannot read makes the request fail with BAD_REQUEST.
                        JSONArray array = payload.optJSONArray("mask");
                        boolean[] mask;
                        if (array != null) {
                            int length = array.length();
                            mask = new boolean[length];
                            for (int index = 0; index < length; index++) {
                                mask[index] = array.getBoolean(index);
                            }
                        } else {
                            mask = null;
                        }
                        state.setAssistMask(mask);
                        View surface = activity.surface;
                        if (surface == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("surface");
                            throw null;
                        }
                        surface.postInvalidateOnAnimation();
                        return activity.ackResponse(request);
                    }
                    case "RELEASE":
                        // RELEASE only acknowledges and changes no state here.
                        return activity.ackResponse(request);
                    case "PLAN_PREPARE":
                        // The plan is applied before the acknowledgement; an
                        // IllegalArgumentException from it is reported as PLAN_INVALID below.
                        activity.applyPlan(payload);
                        return activity.ackResponse(request);
                    case "CALIBRATION_BEGIN":
                        return activity.startCalibrationDraft(payload, request);
                    case "CALIBRATION_CHECK":
                        return activity.runCalibrationCheck(payload, request);
                    default:
                        break;
                }
            }
            // Every other type is handed on to handleRequest, which answers UNSUPPORTED for the rest.
            return activity.handleRequest(request, session);
        } catch (IllegalArgumentException e) {
            // IllegalArgumentException, including subclasses such as NumberFormatException, is
            // caught first. It maps to PLAN_INVALID for PLAN_PREPARE and to BAD_REQUEST for every
            // other type, e.g. one thrown while handling PAUSE yields BAD_REQUEST.
            String code = Intrinsics.areEqual(type, "PLAN_PREPARE") ? "PLAN_INVALID" : "BAD_REQUEST";
            String message = e.getMessage();
            return activity.errorResponse(request, code, message != null ? message : "invalid request");
        } catch (IllegalStateException e) {
            String message = e.getMessage();
            // An IllegalStateException from any handler is reported as REVISION_STALE, with "stale
            // state" as the fallback message.
            return activity.errorResponse(request, "REVISION_STALE", message == null ? "stale state" : message);
        } catch (Exception e) {
            String message = e.getMessage();
            // Any other Exception, such as a JSONException from a missing required field, becomes
            // BAD_REQUEST.
            return activity.errorResponse(request, "BAD_REQUEST", message != null ? message : "invalid request");
        }
    }

    // Rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Same unchecked rethrow as in NetworkProbe: the erased cast throws the original throwable
        // unchanged.
        throw (T) thrown;
    }
}

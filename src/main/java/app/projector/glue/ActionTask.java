/*
 * Function0 whose kind picks one action on a MainActivity or a PairingServer. Kinds 0 and 2 both
 * only release the controller, kind 1 also finishes the activity, and kind 3 resumes projection
 * and redraws. Other kinds return the server's fingerprint, while the activity kinds return
 * Unit.INSTANCE.
 */
package app.projector.glue;

import android.view.View;

import app.pairing.PairingServer;

import com.seldenex.projector.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class ActionTask implements Function0 {
    public final int kind;
    public final Object target;

    public ActionTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object invoke() {
        Object target = this.target;
        switch (kind) {
            case 0: {
                ((MainActivity) target).releaseController();
                return Unit.INSTANCE;
            }
            case 1: {
                MainActivity mainActivity = (MainActivity) target;
                mainActivity.releaseController();
                // Kind 1 releases the controller before finishing the activity.
                mainActivity.finish();
                return Unit.INSTANCE;
            }
            case 2: {
                ((MainActivity) target).releaseController();
                return Unit.INSTANCE;
            }
            case 3: {
                MainActivity mainActivity = (MainActivity) target;
                // Matches RequestHandler's RESUME handling: the state is resumed before phase 5 is
                // set and the overlay hidden, and the redraw is requested last so the frame
                // reflects both.
                mainActivity.projectionState.resume();
                mainActivity.phase = 5;
                mainActivity.setOverlayVisible(false);
                View view = mainActivity.surface;
                // An unset surface throws the Kotlin uninitialized-property exception after the
                // state has already been resumed.
                if (view == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("surface");
                    throw null;
                }
                view.postInvalidateOnAnimation();
                return Unit.INSTANCE;
            }
            default:
                // Other kinds return the server fingerprint rather than Unit.INSTANCE.
                return ((PairingServer) target).getFingerprint();
        }
    }
}

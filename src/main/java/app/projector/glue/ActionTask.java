package app.projector.glue;

import android.view.View;

import app.pairing.PairingServer;

import com.seldenex.projector.MainActivity;

/**
 * Kind picks the action; kinds 0 to 3 expect a MainActivity target, and any other kind expects a
 * PairingServer.
 */
public final class ActionTask implements s.a_2 {
    public final int kind;
    public final Object target;

    public ActionTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object a() {
        Object target = this.target;
        switch (kind) {
            case 0: {
                int i = MainActivity.NO_PHASE;
                ((MainActivity) target).ensureSessionAlive();
                return l.e_2.a;
            }
            case 1: {
                int i = MainActivity.NO_PHASE;
                MainActivity mainActivity = (MainActivity) target;
                mainActivity.ensureSessionAlive();
                // Kind 1 checks the session before finishing the activity.
                mainActivity.finish();
                return l.e_2.a;
            }
            case 2: {
                int i = MainActivity.NO_PHASE;
                ((MainActivity) target).ensureSessionAlive();
                return l.e_2.a;
            }
            case 3: {
                MainActivity mainActivity = (MainActivity) target;
                // Matches the RESUME request: resume the state, set phase 5, hide the overlay and
                // redraw.
                mainActivity.projectionState.resume();
                mainActivity.phase = 5;
                mainActivity.setOverlayVisible(false);
                View view = mainActivity.surface;
                if (view == null) {
                    t.e_2.g("surface");
                    throw null;
                }
                view.postInvalidateOnAnimation();
                return l.e_2.a;
            }
            default:
                // Other kinds return the server fingerprint rather than l.e_2.a.
                return ((PairingServer) target).fingerprint;
        }
    }
}

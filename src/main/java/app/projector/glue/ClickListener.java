package app.projector.glue;

import android.view.View;

import app.pairing.PairingStore;

import com.seldenex.projector.MainActivity;

/**
 * One listener type for several buttons; kind picks the action and decides how target is cast.
 */
public final class ClickListener implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public ClickListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        Object target = this.target;
        switch (kind) {
            case 0:
                MainActivity mainActivity = (MainActivity) target;
                PairingStore pairingStore = mainActivity.pairing;
                // A missing pairing store is reported under the name "pairing" before anything is
                // rotated.
                if (pairingStore == null) {
                    t.e_2.g("pairing");
                    throw null;
                }
                pairingStore.rotatePairingCode();
                // The view is refreshed after rotation so it shows the new code.
                mainActivity.updatePairingView();
                return;
            default:
                int i = MainActivity.NO_PHASE;
                ((s.a_2) target).a();
                return;
        }
    }
}

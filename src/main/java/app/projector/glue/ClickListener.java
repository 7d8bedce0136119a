/*
 * Click handler whose kind 0 makes a MainActivity rotate its pairing code and then re-render it;
 * any other kind calls its target as a Function0.
 */
package app.projector.glue;

import android.view.View;

import app.pairing.PairingStore;

import com.seldenex.projector.MainActivity;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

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
                // The pairing store must be set before a kind-0 click, otherwise the click throws
                // the Kotlin uninitialized-property exception.
                PairingStore pairingStore = mainActivity.pairing;
                if (pairingStore == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("pairing");
                    throw null;
                }
                pairingStore.rotatePairingCode();
                // Rotation comes first so that the re-rendered code is the new one.
                mainActivity.updatePairingCode();
                return;
            default:
                ((Function0) target).invoke();
                return;
        }
    }
}

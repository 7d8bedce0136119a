/*
 * Once-per-second tick on the activity's handler. While the pairing screen (phase 1) has its code
 * text and QR view, it rotates an expired code, shows the code with a minutes:seconds countdown,
 * and re-renders when the code changed. It then refreshes advertising if a server exists and
 * reposts itself.
 */
package app.projector.glue;

import android.widget.TextView;

import app.pairing.PairingStore;

import com.seldenex.projector.MainActivity;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class ShortCodeUpdater implements Runnable {
    public final MainActivity activity;

    public ShortCodeUpdater(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        MainActivity mainActivity = this.activity;
        if (mainActivity.phase == 1 && mainActivity.shortCodeText != null && mainActivity.qrView != null) {
            PairingStore pairingStore = mainActivity.pairing;
            if (pairingStore == null) {
                Intrinsics.throwUninitializedPropertyAccessException("pairing");
                throw null;
            }
            // Rotation happens as soon as the expiry time is reached and before the code is read,
            // so the shown code is the rotated one.
            if (System.currentTimeMillis() >= pairingStore.codeExpiry) {
                pairingStore.rotatePairingCode();
            }
            String code = pairingStore.pairingCode;
            PairingStore latestPairing = mainActivity.pairing;
            if (latestPairing == null) {
                Intrinsics.throwUninitializedPropertyAccessException("pairing");
                throw null;
            }
            long remainingMillis = latestPairing.codeExpiry - System.currentTimeMillis();
            // Negative remaining time is clamped, so an expired code shows 0:00 rather than a
            // negative count.
            if (remainingMillis < 0) {
                remainingMillis = 0;
            }
            int remainingSeconds = (int) (remainingMillis / 1000);
            if (remainingSeconds < 0) {
                remainingSeconds = 0;
            }
            TextView textView = mainActivity.shortCodeText;
            if (textView != null) {
                StringBuilder sb = new StringBuilder("配对码：");
                sb.append(code);
                sb.append("    ");
                // e.g. 125,400 ms left gives 125 seconds, shown as 2:05 once the seconds are
                // padded to two digits.
                int minutes = remainingSeconds / 60;
                sb.append(minutes);
                sb.append(':');
                int seconds = remainingSeconds % 60;
                // Non-negative remainder modulo 60
                sb.append(StringsKt.padStart(String.valueOf(Math.floorMod(seconds, 60)), 2, '0'));
                textView.setText(sb.toString());
                // updatePairingCode runs only when the shown code differs from the activity's
                // shortCode, e.g. right after a rotation.
                if (!Intrinsics.areEqual(code, mainActivity.shortCode)) {
                    mainActivity.updatePairingCode();
                }
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("shortCodeText");
                throw null;
            }
        }
        if (mainActivity.server != null) {
            mainActivity.refreshAdvertisement();
        }
        // The repost happens on every run whatever the phase, so the tick keeps going until its
        // callback is removed from the handler.
        mainActivity.handler.postDelayed(this, 1000L);
    }
}

/*
 * Broadcast receiver that reads a host and a port from an intent and checks both. If they pass, it
 * stores them on the activity and in private preferences, and refreshes the shown pairing code
 * while the pairing screen is up.
 */
package app.projector.glue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.seldenex.projector.MainActivity;

import java.util.regex.Pattern;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class HostPortReceiver extends BroadcastReceiver {
    public final MainActivity activity;

    public HostPortReceiver(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override // android.content.BroadcastReceiver
    public final void onReceive(Context context, Intent intent) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(intent, "intent");
        String stringExtra = intent.getStringExtra("host");
        // Surrounding whitespace is trimmed, and a missing extra becomes the empty string, which
        // the pattern below rejects.
        String trimmed = stringExtra != null ? StringsKt.trim((CharSequence) stringExtra).toString() : null;
        if (trimmed == null) {
            trimmed = "";
        }
        String host = trimmed;
        int intExtra = intent.getIntExtra("port", 0);
        Pattern pattern = Pattern.compile("\\d{1,3}(\\.\\d{1,3}){3}");
        Intrinsics.checkNotNullExpressionValue(pattern, "compile(...)");
        // matches() needs the whole host to be four dot-separated groups of one to three digits,
        // and the port must be 1 to 65535; e.g. a missing port defaults to 0 and the broadcast is
        // ignored.
        if (!pattern.matcher(host).matches() || 1 > intExtra || intExtra >= 65536) {
            return;
        }
        MainActivity mainActivity = this.activity;
        mainActivity.advertisedHost = host;
        mainActivity.advertisedPort = intExtra;
        mainActivity.getSharedPreferences("projector_advertise", Context.MODE_PRIVATE).edit().putString("host", host).putInt("port", intExtra).apply();
        if (mainActivity.phase != 1 || mainActivity.qrView == null) {
            return;
        }
        mainActivity.updatePairingCode();
    }
}

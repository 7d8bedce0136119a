/*
 * Runnable whose kind selects one UI-thread update. Kinds 0, 1 and 2 reset advertising fields on a
 * MainActivity; ServiceRegistrationListener posts them on unregistration failure, on
 * unregistration and on registration failure. Any other kind closes every SSL socket held as a key
 * of a PairingServer's connections map.
 */
package app.projector.glue;

import app.pairing.PairingServer;

import com.seldenex.projector.MainActivity;

import java.util.AbstractMap;
import java.util.Iterator;

import javax.net.ssl.SSLSocket;

import kotlin.jvm.internal.Intrinsics;

public final class ActionRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public ActionRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override // java.lang.Runnable
    public final void run() {
        Object target = this.target;
        switch (kind) {
            case 0:
                ((MainActivity) target).advertising = false;
                return;
            case 1:
                MainActivity mainActivity = (MainActivity) target;
                mainActivity.registrationListener = null;
                mainActivity.advertisedState = null;
                mainActivity.advertising = false;
                // Re-advertising is skipped once the destroyed flag is set, so a late callback
                // advertises nothing after teardown.
                if (!mainActivity.destroyed) {
                    mainActivity.refreshAdvertisement();
                    return;
                }
                return;
            case 2:
                MainActivity mainActivity2 = (MainActivity) target;
                mainActivity2.registrationListener = null;
                mainActivity2.advertising = false;
                return;
            default:
                Iterable iterable = ((AbstractMap) ((PairingServer) target).connections).keySet();
                Intrinsics.checkNotNullExpressionValue(iterable, "<get-keys>(...)");
                Iterator it = iterable.iterator();
                while (it.hasNext()) {
                    // Each close is tried on its own, and a failure on one socket is swallowed so
                    // the remaining sockets are still closed.
                    try {
                        ((SSLSocket) it.next()).close();
                    } catch (Throwable unused) {
                    }
                }
                return;
        }
    }
}

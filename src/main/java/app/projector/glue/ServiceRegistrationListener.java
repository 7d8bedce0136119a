/*
 * Receives NsdManager registration callbacks for one advertised state and forwards each one to the
 * activity's UI thread, so the activity's advertising fields are changed there rather than on the
 * callback's thread. Registration failure, unregistration and unregistration failure post
 * ActionRunnable kinds 2, 1 and 0. A successful registration posts a SocketTask carrying the
 * state.
 */
package app.projector.glue;

import android.app.Activity;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import com.seldenex.projector.MainActivity;

import kotlin.jvm.internal.Intrinsics;

public final class ServiceRegistrationListener implements NsdManager.RegistrationListener {
    public final MainActivity activity;
    /**
     * The state captured when registration started; it is handed on unchanged on success.
     */
    public final String state;

    public ServiceRegistrationListener(MainActivity mainActivity, String state) {
        this.activity = mainActivity;
        this.state = state;
    }

    @Override // android.net.nsd.NsdManager.RegistrationListener
    public final void onRegistrationFailed(NsdServiceInfo nsdServiceInfo, int errorCode) {
        Intrinsics.checkNotNullParameter(nsdServiceInfo, "serviceInfo");
        Activity activity = this.activity;
        // The error code is not read, so any failure clears the listener and the advertising flag.
        activity.runOnUiThread(new ActionRunnable(2, activity));
    }

    @Override // android.net.nsd.NsdManager.RegistrationListener
    public final void onServiceRegistered(NsdServiceInfo nsdServiceInfo) {
        Intrinsics.checkNotNullParameter(nsdServiceInfo, "serviceInfo");
        Activity activity = this.activity;
        String state = this.state;
        // The registered state is passed along so the activity can record what was actually
        // advertised.
        activity.runOnUiThread(new SocketTask(activity, state, 0));
    }

    @Override // android.net.nsd.NsdManager.RegistrationListener
    public final void onServiceUnregistered(NsdServiceInfo nsdServiceInfo) {
        Intrinsics.checkNotNullParameter(nsdServiceInfo, "serviceInfo");
        Activity activity = this.activity;
        // After unregistering, kind 1 clears the advertised state and advertises again unless the
        // activity is destroyed.
        activity.runOnUiThread(new ActionRunnable(1, activity));
    }

    @Override // android.net.nsd.NsdManager.RegistrationListener
    public final void onUnregistrationFailed(NsdServiceInfo nsdServiceInfo, int errorCode) {
        Intrinsics.checkNotNullParameter(nsdServiceInfo, "serviceInfo");
        Activity activity = this.activity;
        // A failed unregistration clears only the advertising flag and keeps the listener
        // reference.
        activity.runOnUiThread(new ActionRunnable(0, activity));
    }
}

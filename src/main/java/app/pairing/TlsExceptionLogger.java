/*
 * Logs an uncaught exception that ends a thread as an error under the Projector tag.
 */
package app.pairing;

import android.util.Log;

public final class TlsExceptionLogger implements Thread.UncaughtExceptionHandler {
    @Override
    public final void uncaughtException(Thread thread, Throwable error) {
        Log.e("Projector", "tls client ended", error);
    }
}

/*
 * Creates daemon threads named projector-tls that log uncaught exceptions through
 * TlsExceptionLogger; because they are daemons, they do not keep the JVM running on their own.
 */
package app.pairing;

import java.util.concurrent.ThreadFactory;

public final class TlsThreadFactory implements ThreadFactory {
    @Override
    public final Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "projector-tls");
        thread.setDaemon(true);
        thread.setUncaughtExceptionHandler(new TlsExceptionLogger());
        return thread;
    }
}

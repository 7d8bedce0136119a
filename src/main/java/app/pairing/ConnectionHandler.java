/*
 * One-argument callback that takes a Connection, passes it to the server's relayToOthers, and
 * returns Kotlin's Unit as a Function1 must.
 */
package app.pairing;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class ConnectionHandler implements Function1 {
    public final PairingServer server;

    public ConnectionHandler(PairingServer server) {
        this.server = server;
    }

    @Override
    public final Object invoke(Object o) {
        Connection connection = (Connection) o;
        this.server.relayToOthers(connection);
        return Unit.INSTANCE;
    }
}

/*
 * Holds a connection's fixed numeric id and its current client session, which request handling
 * reassigns as requests succeed.
 */
package app.pairing;

public final class Connection {
    public final long connectionId;
    public ClientSession session;

    public Connection(long connectionId, ClientSession session) {
        this.connectionId = connectionId;
        this.session = session;
    }
}

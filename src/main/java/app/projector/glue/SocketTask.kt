package app.projector.glue

import android.util.Log
import app.pairing.ClientSession
import app.pairing.Connection
import app.pairing.PairingServer
import app.pairing.RequestTask
import app.pairing.SrpException
import app.pairing.FrameWriter
import com.seldenex.projector.MainActivity
import java.io.DataInputStream
import java.io.EOFException
import javax.net.ssl.SSLServerSocket
import javax.net.ssl.SSLSocket
import org.json.JSONObject

/**
 * Background work of the pairing server, selected by [kind]:
 *   0: apply an advertised state to the projector activity.
 *       owner = the activity, payload = the state string.
 *   1: accept TLS clients until the server closes.
 *       owner = the server, payload = its listening socket.
 *   2: serve length-prefixed JSON requests on one client connection.
 *       owner = the server, payload = the client socket.
 *   3: tell a client that control was released, then close its socket.
 *       owner = the client session, payload = the client socket.
 *   otherwise: send one frame to every current, authenticated client.
 *       owner = the server, payload = the encoded frame.
 */
internal class SocketTask(
    private val owner: Any,
    private val payload: Any,
    private val kind: Int
) : Runnable {

    /**
     * Session-first overload for release notices: queues kind 3 with the session as owner and the
     * socket as payload; the server argument is not stored.
     */
    constructor(session: ClientSession, server: PairingServer, socket: SSLSocket) : this(session, socket, 3)

    override fun run() {
        when (kind) {
            0 -> {
                // Apply the advertised state unless the activity is already destroyed.
                val activity = owner as MainActivity
                if (!activity.isDestroyed) {
                    val info = payload as String
                    activity.advertisedState = info
                    activity.advertising = false
                    activity.refreshAdvertisement()
                }
            }
            1 -> {
                // Accept TLS clients and serve each one on its own worker.
                val server = owner as PairingServer
                val serverSocket = payload as SSLServerSocket
                while (!server.closed) {
                    val acceptResult = runCatching {
                        serverSocket.accept() as SSLSocket
                    }
                    acceptResult.onSuccess { socket ->
                        server.executor.execute(SocketTask(server, socket, 2))
                    }
                    // A failed accept is ignored; the loop re-checks whether the server closed.
                    acceptResult.onFailure { }
                }
            }
            2 -> {
                // Handle length-prefixed JSON requests on a TLS connection.
                val server = owner as PairingServer
                val socket = payload as SSLSocket
                runCatching {
                    // Zero disables the read timeout, so an idle client keeps its worker blocked
                    // in readInt until it sends, disconnects or the socket is closed.
                    socket.soTimeout = 0
                    socket.startHandshake()
                    // Take the controller's generation and lease counter together under its lock.
                    val connection = synchronized(server.leaseManager) {
                        Connection(
                            server.leaseManager.generation,
                            ClientSession("", server.leaseManager.store.leaseCounter, false, null, null)
                        )
                    }
                    // Registered only after the handshake, so broadcasts and release checks never
                    // see a socket that has not finished TLS.
                    server.connections[socket] = connection
                    while (!server.closed) {
                        // Wrapping the same socket stream again each pass keeps no buffered bytes
                        // between frames, because DataInputStream reads only what readInt and
                        // readFully ask for.
                        val stream = DataInputStream(socket.getInputStream())
                        val length = try {
                            // A clean disconnect between frames ends the loop quietly; an EOF in
                            // the middle of a body is thrown by readFully and caught by
                            // runCatching.
                            stream.readInt()
                        } catch (e: EOFException) {
                            break
                        }
                        // Caps the allocation at 1 MiB; zero, negative or larger lengths close the
                        // connection without a reply.
                        if (length !in 1..1048576) throw SrpException("invalid frame length: $length")
                        val body = ByteArray(length).also { stream.readFully(it) }
                        val request = try {
                            JSONObject(String(body))
                        } catch (e: Exception) {
                            FrameWriter.writeFrame(
                                socket.getOutputStream(),
                                PairingServer.errorReply(JSONObject()).toString().toByteArray()
                            )
                            // After a malformed body the stream cannot be trusted to be on a frame
                            // boundary, so one error reply is sent and the connection ends.
                            break
                        }
                        val response = server.dispatcher.invoke(
                            RequestTask(server, request, connection)
                        ) as JSONObject
                        // Keep projector-calibration diagnostics visible in
                        // logcat. Only the message type and result code are
                        // recorded.
                        val requestType = request.optString("type")
                        // Only the request type and the reply's type and code are logged;
                        // calibration payload fields never reach logcat.
                        if (requestType.startsWith("CALIBRATION_")) {
                            val responsePayload = response.optJSONObject("payload")
                            Log.i(
                                "ProjectorCalibration",
                                "$requestType -> ${response.optString("type")}/" +
                                    "${responsePayload?.optString("code").orEmpty()}"
                            )
                        }
                        // The reply is written before release notices go out, so this client gets
                        // its answer ahead of any change to other connections.
                        FrameWriter.writeFrame(socket.getOutputStream(), response.toString().toByteArray())
                        // Queue release notices for other connections that are no longer current.
                        server.relayToOthers(connection)
                        // Stop once this connection is neither current nor queued for release.
                        if (!server.leaseManager.isCurrentConnection(connection) &&
                            socket !in server.activeSockets
                        ) break
                    }
                }
                // Runs whether the loop ended normally or threw; dropping the socket from both
                // maps stops later broadcasts and release checks from using a closed socket.
                socket.use {
                    server.connections.remove(it)
                    server.activeSockets.remove(it)
                }
            }
            3 -> {
                // Notify an authenticated client that control was released,
                // then close its socket.
                val client = owner as ClientSession
                val socket = payload as SSLSocket
                // Unauthenticated clients get no notice, only the close.
                if (client.authenticated) {
                    val notice = runCatching {
                        val message = JSONObject()
                            .put("v", 1).put("type", "CONTROL_RELEASED")
                            .put(
                                "payload",
                                JSONObject()
                                    .put("leaseEpoch", client.leaseEpoch)
                                    .put("reason", "PROJECTOR_RETURNED_TO_PAIRING")
                            )
                        FrameWriter.writeFrame(socket.getOutputStream(), message.toString().toByteArray())
                    }
                    // A failed release notice is non-fatal: the socket is
                    // closed below either way.
                    notice.exceptionOrNull()?.let { Log.w("Projector", "control release notice failed", it) }
                }
                // Close errors are ignored because the socket is being dropped anyway.
                runCatching { socket.close() }
            }
            else -> {
                // Send a shared frame to every current, authenticated client.
                val frame = payload as ByteArray
                val server = owner as PairingServer
                // ConcurrentHashMap iteration tolerates workers adding or removing connections
                // during the broadcast; a connection removed mid-pass may or may not be visited.
                server.connections.forEach { (socket, connection) ->
                    val client = connection.session
                    if (client.authenticated &&
                        server.leaseManager.isCurrentConnection(connection) &&
                        server.pairingStore.isLeaseCurrent(client.clientId, client.leaseEpoch) &&
                        // Skip sockets already queued for a release notice.
                        socket !in server.activeSockets
                    ) runCatching { FrameWriter.writeFrame(socket.getOutputStream(), frame) }
                }
            }
        }
    }

}

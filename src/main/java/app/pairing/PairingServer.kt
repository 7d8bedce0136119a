/*
 * Runs a TLS server on a system-chosen port, using a key pair kept in the Android keystore, and
 * serves each accepted socket through SocketTask workers on one shared cached thread pool. start
 * must run once before any serving: it creates the key on first use, publishes the certificate
 * fingerprint and the port, then queues the accept loop. The workers share the connections map and
 * the activeSockets set. close sets closed, closes the lease manager, queues an ActionRunnable,
 * closes the listening socket and shuts the pool down.
 */
package app.pairing

import android.content.Context
import android.security.KeyPairGeneratorSpec
import app.projector.glue.ActionRunnable
import app.projector.glue.ActionTask
import app.projector.glue.SocketTask
import java.io.Closeable
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Date
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLServerSocket
import javax.net.ssl.SSLSocket
import javax.security.auth.x500.X500Principal
import org.json.JSONObject

/** LAN TLS server for length-prefixed JSON messages. */
class PairingServer(
    context: Context,
    internal val pairingStore: PairingStore,
    onActivated: (JSONObject, ClientSession) -> JSONObject,
    onReleased: (Long) -> Unit,
    internal val dispatcher: (() -> JSONObject) -> JSONObject
) : Closeable {
    /**
     * The application context is kept so that the server does not hold on to a shorter-lived
     * Context.
     */
    private val context = context.applicationContext
    /**
     * A cached pool adds threads as needed, and each connection worker holds one thread for as
     * long as its client stays connected.
     */
    internal val executor = Executors.newCachedThreadPool(TlsThreadFactory())

    // Stable device id, created once and kept in the app's preferences.
    val deviceId: String = this.context.getSharedPreferences("projector_identity", Context.MODE_PRIVATE)
        .getString("deviceId", null)
        ?: UUID.randomUUID().toString().also {
            // This runs only when no id is stored yet, and apply writes the value in the
            // background.
            this.context.getSharedPreferences("projector_identity", Context.MODE_PRIVATE)
                .edit().putString("deviceId", it).apply()
        }

    /**
     * Property initializers run in declaration order, so deviceId is already set here; declaring
     * this before deviceId would pass null.
     */
    @JvmField internal val leaseManager = PairingController(
        pairingStore,
        deviceId,
        ActionTask(4, this),
        onActivated,
        onReleased,
        ConnectionHandler(this)
    )
    private var serverSocket: SSLServerSocket? = null
    /**
     * The kind-2 worker adds an entry after the handshake and removes it when it ends, while other
     * threads read the map.
     */
    @JvmField internal val connections = ConcurrentHashMap<SSLSocket, Connection>()
    /**
     * This holds sockets already queued for a release notice, and add returns false for a socket
     * that is already in the set.
     */
    internal val activeSockets = java.util.concurrent.ConcurrentHashMap.newKeySet<SSLSocket>()
    @Volatile var fingerprint: String = ""
        private set
    @Volatile internal var closed = false
    @Volatile var port: Int = 0
        private set

    fun start() {
        // A second call to start throws IllegalStateException.
        check(serverSocket == null) { "server already started" }
        val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply {
            load(null)
        }
        // The key pair is created only once, so later starts reuse it and keep the same
        // fingerprint.
        if (!keyStore.containsAlias("projector-tls")) {
            val generator = KeyPairGenerator.getInstance("RSA", ANDROID_KEYSTORE)
            val spec = KeyPairGeneratorSpec.Builder(context)
                .setAlias("projector-tls")
                .setSubject(X500Principal("CN=$deviceId"))
                .setSerialNumber(BigInteger.ONE)
                .setStartDate(Date(System.currentTimeMillis() - 86400000L))
                .setEndDate(Date(System.currentTimeMillis() + 315360000000L))
                .build()
            generator.initialize(spec)
            generator.generateKeyPair()
        }
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(keyStore.getCertificate("projector-tls").encoded)
        // Each byte becomes two hex digits, so bytes 0x0A,0xFF give "0A:FF"; a 32-byte SHA-256
        // digest gives 95 characters.
        fingerprint = digest.joinToString(":") { "%02X".format(it) }
        val manager = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply {
            init(keyStore, null)
        }
        val tls = SSLContext.getInstance("TLS").apply {
            init(manager.keyManagers, null, SecureRandom())
        }
        // Port 0 lets the system pick a free port, and that port is read back on the next line.
        serverSocket = (tls.serverSocketFactory.createServerSocket(0) as SSLServerSocket)
        port = serverSocket!!.localPort
        executor.execute(SocketTask(this, serverSocket!!, 1))
    }

    /**
     * Queues a release notice for every other open connection that is no
     * longer current.
     * @param sender connection whose exchange triggered the check; it is skipped.
     */
    fun relayToOthers(sender: Connection?) {
        connections.forEach { entry ->
            val (socket, connection) = entry.key to entry.value
            // The checks short-circuit, so activeSockets.add is reached only for stale, open,
            // non-sender sockets.
            if (connection !== sender && !socket.isClosed &&
                !leaseManager.isCurrentConnection(connection) &&
                // Each socket is queued at most once.
                activeSockets.add(socket)
            ) {
                executor.execute(SocketTask(connection.session, this, socket))
            }
        }
    }

    /** Sends one frame to every current, authenticated client (the last kind of SocketTask). */
    fun broadcast(frame: ByteArray) = SocketTask(this, frame, 4).run()

    override fun close() {
        // A repeated close returns here without doing anything more.
        if (closed) return
        closed = true
        // Invalidate every connection before closing sockets.
        leaseManager.close()
        executor.execute(ActionRunnable(3, this))
        runCatching { serverSocket?.close() }
        serverSocket = null
        executor.shutdown()
    }

    companion object {
        private const val ANDROID_KEYSTORE = "AndroidKeyStore"

        fun errorReply(request: JSONObject): JSONObject = JSONObject()
            .put("v", 1)
            .put("type", "ERROR")
            .put("requestId", request.optString("requestId"))
            .put(
                "payload",
                JSONObject()
                    .put("code", "BAD_FRAME")
                    .put("message", "request is not valid JSON")
            )
    }
}

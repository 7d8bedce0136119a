/*
 * Base class for the Robolectric tests: each test gets a fresh MainActivity in startActivity.
 * stopActivity closes every client opened through connect and tears the activity down. Every
 * socket operation of Client goes through onClient, so the activity can answer while the test
 * waits for the reply. pairByQr, saveScheme, plan and geometry build on Client to reach the states
 * most tests start from. command sends the client's leaseEpoch and sessionId, so the epoch set by
 * pairByQr must be in place before session commands.
 */
package com.seldenex.projector

import android.os.Looper
import devicekeystore.AndroidKeyStoreProvider
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.DataInputStream
import java.io.DataOutputStream
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.time.Instant
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.X509TrustManager
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Starts MainActivity under Robolectric with the stand-in key store and talks to its control
 * server as a phone would: TLS on 127.0.0.1, 4-byte length then JSON. Client calls run on a
 * worker thread while this (main) thread turns the main looper, as the running app does.
 */
abstract class ProjectorHarness {
    /**
     * restart replaces the controller, and activity reads controller.get() on every access, so it
     * always returns the current activity.
     */
    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()
    private val pool = Executors.newCachedThreadPool()
    /**
     * Every connect() adds its client here so stopActivity can close it.
     */
    private val clients = mutableListOf<Client>()

    @Before
    fun startActivity() {
        // Installed before the activity is built, so the provider is in place when setup runs.
        AndroidKeyStoreProvider.install()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    @After
    fun stopActivity() {
        clients.forEach { it.close() }
        // Teardown is skipped when the activity is already destroyed, so it is never destroyed
        // twice.
        if (!activity.isDestroyed) controller.pause().stop().destroy()
        pool.shutdownNow()
    }

    /**
     * Runs the tasks queued on the main looper; tests call it after actions whose effects are
     * posted there.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs [block] on a worker thread while the main looper turns, and returns its result. */
    fun <T> onClient(block: () -> T): T {
        // Polls about every millisecond, running main-looper tasks in between, and fails with
        // "client call timed out" after 20 seconds. One last idle after completion lets tasks
        // posted during the call run before the test asserts.
        val future = pool.submit(Callable(block))
        val deadline = Instant.now().plusSeconds(20)
        while (!future.isDone) {
            check(Instant.now().isBefore(deadline)) { "client call timed out" }
            idle()
            Thread.sleep(1)
        }
        idle()
        return try {
            future.get()
        } catch (e: java.util.concurrent.ExecutionException) {
            // The worker's own exception is rethrown, so assertThrows sees, for example, an
            // EOFException rather than an ExecutionException.
            throw e.cause ?: e
        }
    }

    /**
     * Opening the socket also runs through onClient, like every other socket call.
     */
    fun connect(): Client = onClient { Client(activity.server.port) }.also { clients += it }

    /** The pairing URI's query, read from what the pairing page shows. */
    fun pairingQuery(): Map<String, String> =
        activity.buildPairingUri().substringAfter('?').split('&').associate { it.substringBefore('=') to java.net.URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    /** Pairs a new client by the QR token and returns it, authenticated, with its session. */
    fun pairByQr(clientId: String = "phone-1"): Client {
        val client = connect()
        val reply = client.request("PAIR", JSONObject().put("clientId", clientId).put("qrToken", pairingQuery().getValue("token")))
        // Fails with the full reply when pairing is not answered with CAPABILITIES.
        check(reply.getString("type") == "CAPABILITIES") { reply.toString() }
        client.leaseEpoch = reply.getJSONObject("payload").getLong("leaseEpoch")
        // optString gives an empty string when the reply carries no token.
        client.token = reply.getJSONObject("payload").optString("token")
        return client
    }

    /**
     * ARGB colours: these literals exceed Int range and are typed Long, and toInt keeps the same
     * 32 bits.
     */
    val red = 0xffff0000.toInt()
    val blue = 0xff0000ff.toInt()

    /** Opens a draft, saves it as a 14 by 21 scheme and returns the scheme's id. */
    fun saveScheme(phone: Client, name: String): String {
        val draftId = payloadOf(phone.command("CALIBRATION_START", JSONObject().put("geometry", geometry()))).getString("draftId")
        val saved = phone.command("CALIBRATION_SAVE", JSONObject().put("draftId", draftId).put("columns", 14).put("rows", 21).put("name", name))
        assertEquals(saved.toString(), "ACK", saved.getString("type"))
        // The id is read back as activeCalibrationId, which relies on a freshly saved scheme
        // becoming the active one.
        return payloadOf(phone.command("CALIBRATION_STATUS")).getString("activeCalibrationId")
    }

    /**
     * Destroys the activity and builds a new one, so only state the app stores survives.
     */
    fun restart() {
        controller.pause().stop().destroy()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    /** A plan payload whose sha256 is computed as the projector does. */
    fun plan(planId: String, columns: Int, rows: Int): JSONObject {
        // Cell values by index % 3: remainder 0 gives 1, 1 gives 2, and 2 gives -1, an empty cell
        // sent as JSON null. For example, cells 0 to 5 are 1, 2, -1, 1, 2, -1.
        val cells = IntArray(columns * rows) { if (it % 3 == 2) -1 else 1 + it % 3 }
        // A sorted map, so the palette entries enter the digest in key order.
        val palette = sortedMapOf(1 to red, 2 to blue)
        val bytes = ByteArrayOutputStream()
        // The digest input is the planId bytes, one zero byte, columns and rows as big-endian
        // 32-bit ints, every cell as a 4-byte int with -1 kept, then each palette key and its
        // ARGB. For 14 by 21 that is 294 cells of 4 bytes each. Any change in order or widths
        // stops the hash from matching the projector's.
        bytes.write(planId.toByteArray())
        bytes.write(0)
        bytes.write(ByteBuffer.allocate(8).putInt(columns).putInt(rows).array())
        cells.forEach { bytes.write(ByteBuffer.allocate(4).putInt(it).array()) }
        palette.forEach { (key, value) -> bytes.write(ByteBuffer.allocate(8).putInt(key).putInt(value).array()) }
        return JSONObject().put("planId", planId).put("columns", columns).put("rows", rows)
            .put("colors", JSONArray(cells.map { if (it < 0) JSONObject.NULL else it }))
            .put("palette", JSONObject().put("1", red).put("2", blue))
            .put("sha256", MessageDigest.getInstance("SHA-256").digest(bytes.toByteArray()).joinToString("") { "%02x".format(it) })
    }

    inner class Client(port: Int) : Closeable {
        /**
         * The socket factory accepts whatever certificate the server presents; tests compare that
         * certificate's hash through certificateSha256.
         */
        val socket = trustAll().socketFactory.createSocket("127.0.0.1", port) as SSLSocket
        private val input = DataInputStream(socket.inputStream)
        private val output = DataOutputStream(socket.outputStream)
        /**
         * Request ids run r0, r1, … for each client.
         */
        private var next = 0
        var leaseEpoch = 0L
        var token = ""
        /**
         * Default sessionId sent by command; the status test expects STATUS to echo it.
         */
        var sessionId = "session-1"

        /** SHA-256 of the certificate the server presented, lowercase hex. */
        val certificateSha256: String
            get() = MessageDigest.getInstance("SHA-256").digest(socket.session.peerCertificates[0].encoded).joinToString("") { "%02x".format(it) }

        fun sendRaw(body: ByteArray) = onClient {
            // writeInt writes the length as 4 big-endian bytes.
            output.writeInt(body.size)
            output.write(body)
            output.flush()
        }

        fun read(): JSONObject = onClient {
            // readInt and readFully throw EOFException once the server has closed the stream,
            // which the release tests rely on.
            val body = ByteArray(input.readInt())
            input.readFully(body)
            JSONObject(String(body, Charsets.UTF_8))
        }

        /**
         * The next frame is taken as the reply. A pushed message such as INPUT or CONTROL_RELEASED
         * must therefore be read with read() first, or it is taken as the reply.
         */
        fun request(type: String, payload: JSONObject = JSONObject()): JSONObject {
            sendRaw(JSONObject().put("v", 1).put("type", type).put("requestId", "r" + next++).put("payload", payload).toString().toByteArray())
            return read()
        }

        /** A request carrying the session fields that resumeLease checks. */
        fun command(type: String, payload: JSONObject = JSONObject()): JSONObject = request(
            type,
            payload.put("deviceId", activity.server.deviceId).put("leaseEpoch", leaseEpoch).put("connectionEpoch", 1).put("sessionId", sessionId),
        )

        override fun close() = socket.close()
    }

    companion object {
        /**
         * A trust manager that checks nothing, so the connection succeeds whatever certificate the
         * server uses.
         */
        fun trustAll(): SSLContext = SSLContext.getInstance("TLS").apply {
            init(null, arrayOf(object : X509TrustManager {
                override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {}
                override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {}
                override fun getAcceptedIssuers() = arrayOf<X509Certificate>()
            }), SecureRandom())
        }

        fun payloadOf(reply: JSONObject): JSONObject = reply.getJSONObject("payload")

        /**
         * Gives an empty string when the payload has no code.
         */
        fun codeOf(reply: JSONObject): String = reply.getJSONObject("payload").optString("code")

        /** Four corners of a 14 by 21 grid of 20-pixel cells on the 320 by 470 test screen. */
        fun geometry(right: Double = 300.0): JSONObject = JSONObject().put(
            "corners",
            JSONArray(listOf(20.0 to 20.0, right to 20.0, right to 440.0, 20.0 to 440.0).map { (x, y) ->
                JSONObject().put("x", x).put("y", y).put("spacingX", 20.0).put("spacingY", 20.0)
            }),
        )
    }
}

/*
 * Runs a projector screen that a phone drives over a TLS control server. Requests arrive on server
 * threads in handleRequest. Read-only queries are answered there directly; anything that touches
 * views or draft state is sent to the main thread through dispatchControlOnMainThread. The integer
 * phase field records which screen is showing: 1 pairing, 2 calibration draft, 3 scheme check
 * preview, 4 waiting, 5 projecting with remote keys, 6 paused. setOverlayVisible reads phase to
 * lay out the overlay, and projectionState is shared with GeometryView and locked while it is
 * mutated here. Stored calibration schemes are applied only after validateGeometry accepts them
 * for the current screen size, and the NSD advertisement carries a pairing/occupied state that
 * refreshAdvertisement keeps in step with the lease.
 */
package com.seldenex.projector

import android.app.Activity
import android.content.Context
import android.content.IntentFilter
import android.graphics.Color
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import calibration.CalibrationGeometry
import calibration.CornerCalibration
import calibration.Point2
import calibration.CalibrationKt.checkGrid
import calibration.CalibrationKt.recommendedGrid
import calibration.CalibrationKt.validateGeometry
import app.pairing.ClientSession
import app.pairing.PairingStore
import app.pairing.PairingServer
import org.json.JSONArray
import org.json.JSONObject
import model.GridPlan
import model.PresentationSettings
import model.SessionState
import model.RemoteInputResult
import model.ProjectorOverview
import model.OverviewColor
import app.calibration.Renderer
import app.calibration.StoredCalibration
import app.projector.glue.ActionTask
import app.projector.glue.ClickListener
import app.projector.glue.GeometryView
import app.projector.glue.HostPortReceiver
import app.projector.glue.RequestHandler
import app.projector.glue.ServiceRegistrationListener
import app.projector.glue.ShortCodeUpdater
import util.encodeQueryValue
import util.roundRatio
import util.showQrCode
import java.io.ByteArrayOutputStream
import java.net.Inet4Address
import java.net.NetworkInterface
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.util.Base64
import java.util.Locale
import java.util.UUID
import java.util.concurrent.FutureTask

/**
 * onCreate must finish before any server request is handled, because the handlers use the lateinit
 * views, stores and server set up there.
 */
class MainActivity : Activity() {
    lateinit var root: LinearLayout
    lateinit var surface: GeometryView
    lateinit var overlay: LinearLayout
    lateinit var readyBrand: LinearLayout
    lateinit var shortCodeText: TextView
    lateinit var qrView: ImageView
    /**
     * Last pairing code shown on screen; showPairing and updatePairingCode overwrite it.
     */
    @JvmField var shortCode: String = ""
    /**
     * Main-looper handler. refreshTask, lease callbacks and control actions from server threads
     * are all posted here, so they run on the UI thread in posting order.
     */
    @JvmField val handler = Handler(Looper.getMainLooper())
    /**
     * Posted once at the end of onCreate and removed in onDestroy.
     */
    val refreshTask = ShortCodeUpdater(this)
    @JvmField val projectionState = SessionState()
    /**
     * Screen state from 1 to 6, as listed at the top. It starts at 1 to match the pairing page
     * shown at the end of onCreate.
     */
    @JvmField var phase = 1
    /**
     * The default output size is replaced by the display metrics in onCreate; every
     * validateGeometry and checkGrid call measures against these two values.
     */
    var outputWidth = 1920
    var outputHeight = 1080
    /**
     * Grid size for the open draft. Every write clamps it to 1..512, so a request value of 600
     * becomes 512 and 0 becomes 1.
     */
    var draftRows = 52
    var draftColumns = 52
    /**
     * Only "grid" and "border" are kept from requests; any other value falls back to "markers".
     */
    var previewMode = "markers"
    /**
     * Maps each schemeId to the token issued by its latest runCalibrationCheck. selectCalibration
     * accepts only that exact token, so checking again invalidates the older one. resetProjection
     * clears the map and deleteCalibration drops the entry.
     */
    val schemeTokens = linkedMapOf<String, String>()
    /**
     * On an emulator, host and port can be set from stored preferences or through this receiver.
     * When set, they replace the detected address and server port in the pairing URI and in
     * CAPABILITIES.
     */
    val advertiseReceiver = HostPortReceiver(this)
    @JvmField var advertisedHost: String? = null
    @JvmField var advertisedPort: Int? = null
    lateinit var calibrations: Renderer
    lateinit var presentation: Renderer
    lateinit var pairing: PairingStore
    /**
     * Copied from the pairing store at start-up; handleLeaseChanged updates it on the main thread.
     */
    @JvmField var pairingEpoch = 0L
    /**
     * refreshAdvertisement compares this with the state it computes, and a mismatch leads it to
     * unregister the current service.
     */
    @JvmField var advertisedState: String? = null
    /**
     * Set to true while an NSD register or unregister call is in flight, so refreshAdvertisement
     * returns early instead of starting a second change. Within this class it is cleared only when
     * unregisterService throws.
     */
    @JvmField var advertising = false
    /**
     * Set first in onDestroy, so lease callbacks still queued and later refreshAdvertisement calls
     * do nothing after teardown.
     */
    @JvmField var destroyed = false
    lateinit var server: PairingServer
    var nsdManager: NsdManager? = null
    @JvmField var registrationListener: NsdManager.RegistrationListener? = null
    var multicastLock: WifiManager.MulticastLock? = null
    /**
     * Non-null only while a calibration draft is open. Draft, save and cancel requests must carry
     * the same id; with no draft open they fail, because optString returns a string, never null.
     */
    var draftId: String? = null
    var draftGeometry: CalibrationGeometry? = null
    /**
     * True when the draft interrupted phase 5, so that cancelDraft can resume projecting.
     */
    var resumeAfterDraft = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the projector awake and hides the system bars; sticky immersive mode brings the
        // bars back only briefly after a swipe.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        window.decorView.systemUiVisibility = (
            View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            )
        // The output size is read before any calibration is applied, because
        // applyActiveCalibration validates against it.
        outputWidth = resources.displayMetrics.widthPixels
        outputHeight = resources.displayMetrics.heightPixels
        pairing = PairingStore(this)
        // Two separate stores: one holds calibration schemes and the other the presentation
        // preferences read just below.
        calibrations = Renderer(this, 0)
        presentation = Renderer(this, 1)
        pairingEpoch = pairing.leaseCounter
        // The stored highlight colour and fill ratio seed the projection state, defaulting to
        // white and 0.84 when nothing is saved.
        projectionState.setPresentation(
            PresentationSettings(
                presentation.prefs.getInt("highlightArgb", android.graphics.Color.WHITE),
                presentation.prefs.getFloat("fillRatio", 0.84f).toDouble(),
            )
        )

        // The root stacks the projection frame, which has weight 1 and takes the remaining height,
        // above the overlay, which wraps its content.
        root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(0xff000000.toInt())
        }
        surface = GeometryView(this, projectionState)
        root.addView(
            FrameLayout(this).apply {
                addView(surface, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                // The brand block starts hidden; setOverlayVisible shows it only while the overlay
                // is visible in phase 4.
                readyBrand = LinearLayout(this@MainActivity).apply {
                    orientation = LinearLayout.VERTICAL
                    gravity = Gravity.CENTER
                    visibility = View.GONE
                    // Logo side of 160 dp converted to pixels, for example 320 px at density 2.0.
                    val size = (160 * resources.displayMetrics.density).toInt()
                    addView(ImageView(this@MainActivity).apply {
                        setImageResource(R.drawable.ic_launcher_foreground)
                        scaleType = ImageView.ScaleType.FIT_CENTER
                        contentDescription = getString(R.string.brand_name)
                    }, LinearLayout.LayoutParams(size, size))
                    addView(TextView(this@MainActivity).apply {
                        text = getString(R.string.brand_name)
                        textSize = 32f
                        setTextColor(Color.WHITE)
                        gravity = Gravity.CENTER
                        setPadding(0, (16 * resources.displayMetrics.density).toInt(), 0, 0)
                    })
                }
                addView(
                    readyBrand,
                    FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        Gravity.CENTER,
                    )
                )
            },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f),
        )
        // This padding is replaced by dp-based padding on every setOverlayVisible call.
        overlay = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 32, 48, 32)
            setBackgroundColor(0xcc101820.toInt())
        }
        root.addView(overlay, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        setContentView(root)
        // Loads a valid stored scheme into the projection state before any request can arrive.
        applyActiveCalibration()

        // Emulator-only overrides for the advertised address. A stored port outside 1..65535,
        // including the default 0, becomes null, so the real server port is used instead.
        if (isEmulator()) {
            getSharedPreferences("projector_advertise", MODE_PRIVATE).apply {
                advertisedHost = getString("host", null)
                advertisedPort = getInt("port", 0).takeIf { it in 1..65535 }
            }
            val filter = IntentFilter("com.seldenex.projector.ADVERTISE")
            // From API 33 the export flag is passed explicitly, so the receiver accepts broadcasts
            // sent from outside the app.
            if (Build.VERSION.SDK_INT >= 33) {
                registerReceiver(advertiseReceiver, filter, Context.RECEIVER_EXPORTED)
            } else {
                registerReceiver(advertiseReceiver, filter)
            }
        }

        // The server receives callbacks for requests and lease changes, plus the main-thread
        // dispatcher for its own use. Requests go to RequestHandler.invoke, which hands the types
        // it does not answer itself on to handleRequest.
        server = PairingServer(
            this,
            pairing,
            RequestHandler(2, this, MainActivity::class.java, "handleRequest", "handleRequest(Lorg/json/JSONObject;Lapp/pairing/ClientSession;)Lorg/json/JSONObject;", 0)::invoke,
            ::handleLeaseChanged,
            ::dispatchControlOnMainThread,
        )
        // Starting the server and registering NSD share one failure path. If either throws, a
        // toast is shown and advertising is left unregistered until refreshAdvertisement tries
        // again with a non-zero port.
        runCatching {
            server.start()
            registerService(server.port)
        }.onFailure {
            Toast.makeText(this, "投影服务启动失败，请重启应用", Toast.LENGTH_LONG).show()
        }
        // showPairing checks that the store holds no controller at this point.
        showPairing()
        // The first run of refreshTask is posted rather than run inline, so it happens after
        // onCreate returns.
        handler.post(refreshTask)
    }

    override fun onDestroy() {
        // Teardown order: mark the activity destroyed, unregister the receiver, stop the NSD
        // advertisement and refresh task, release the multicast lock, then close the server.
        destroyed = true
        if (isEmulator()) runCatching { unregisterReceiver(advertiseReceiver) }
        registrationListener?.let { runCatching { nsdManager?.unregisterService(it) } }
        handler.removeCallbacks(refreshTask)
        multicastLock?.takeIf { it.isHeld }?.release()
        server.close()
        super.onDestroy()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Outside the pairing page, Back releases the controller lease instead of leaving the app,
        // and the key is consumed. On the pairing page, Back keeps its default behaviour.
        if (keyCode == KeyEvent.KEYCODE_BACK && phase != 1) {
            releaseController()
            return true
        }
        // While projecting, up/left steps the colour back by one and down/right steps it forward
        // by one.
        if (phase == 5) {
            val delta = when (keyCode) {
                KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_LEFT -> -1
                KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT -> 1
                else -> 0
            }
            if (delta != 0) {
                // The input id comes from the key event time, for example "remote-48213". The step
                // runs under the projection-state lock because server threads read the same
                // object.
                val result = synchronized(projectionState) { projectionState.onRemoteInput("remote-${event.eventTime}", delta) }
                sendInput(result)
                surface.postInvalidateOnAnimation()
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    fun handleRequest(
        request: JSONObject,
        clientSession: ClientSession,
    ): JSONObject {
        // A missing payload becomes an empty object. Handlers are called with the payload as their
        // first argument and the whole request as their second, which is used only to echo
        // requestId.
        val payload = request.optJSONObject("payload") ?: JSONObject()
        // A missing type reads as "" and is answered as UNSUPPORTED. CAPABILITIES, STATUS,
        // CALIBRATION_STATUS and PING are answered on the server thread; every other type waits
        // for the main thread.
        return when (request.optString("type")) {
            "CAPABILITIES" -> capabilitiesResponse(request, clientSession)
            "STATUS" -> stateResponse(request, clientSession)
            "CALIBRATION_STATUS" -> calibrationStatus(request)
            "CALIBRATION_START" ->
                dispatchControlOnMainThread { startCalibrationDraft(payload, request) }
            "CALIBRATION_DRAFT" ->
                dispatchControlOnMainThread { applyDraftSettings(payload, request) }
            "CALIBRATION_CHECK" ->
                dispatchControlOnMainThread { runCalibrationCheck(payload, request) }
            "CALIBRATION_SAVE" ->
                dispatchControlOnMainThread { saveCalibration(payload, request) }
            "CALIBRATION_CANCEL" ->
                dispatchControlOnMainThread { cancelDraft(payload, request) }
            "CALIBRATION_DELETE" ->
                dispatchControlOnMainThread { deleteCalibration(payload, request) }
            "CALIBRATION_RENAME" ->
                dispatchControlOnMainThread { renameCalibration(payload, request) }
            "PLAN_COMMIT" -> dispatchControlOnMainThread {
                applyPlan(payload)
                // A commit projects at once, as PLAN_ACTIVATE does after PLAN_PREPARE.
                phase = 5
                setOverlayVisible(false)
                surface.postInvalidateOnAnimation()
                ackResponse(request)
            }
            "PAUSE" -> dispatchControlOnMainThread {
                showPaused()
                ackResponse(request)
            }
            "PING" -> ackResponse(request)
            else ->
                errorResponse(request, "UNSUPPORTED", "unsupported message type")
        }
    }

    private fun handleLeaseChanged(epoch: Long) {
        // Posted to the main thread because it changes views. Losing the controller resets the
        // projection and returns to pairing. Gaining one while on the pairing page moves to the
        // waiting screen. The advertisement is refreshed in both cases.
        handler.post {
            if (!destroyed) {
                pairingEpoch = epoch
                if (pairing.ownerClientId == null) {
                    resetProjection()
                    showPairing()
                } else if (phase == 1) {
                    showCalibrationWait()
                }
                refreshAdvertisement()
            }
        }
    }

    // Runs the action on the UI thread and waits for its response.
    private fun dispatchControlOnMainThread(
        action: () -> JSONObject,
    ): JSONObject {
        // On the main thread the action runs inline; posting and then waiting on its own looper
        // would never finish.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return action()
        }
        // get blocks the calling server thread until the UI thread has run the action. An
        // exception thrown by the action comes back from get wrapped in an ExecutionException.
        val task = FutureTask { action() }
        handler.post(task)
        return task.get()
    }

    /**
     * Common envelope: version 1 and the echoed requestId, which becomes "" when absent. Callers
     * often overwrite "type" or "payload" afterwards.
     */
    fun ackResponse(request: JSONObject): JSONObject = JSONObject()
        .put("v", 1)
        .put("type", "ACK")
        .put("requestId", request.optString("requestId"))
        .put("payload", JSONObject().put("applied", true))

    fun errorResponse(request: JSONObject, code: String, message: String): JSONObject = JSONObject()
        .put("v", 1)
        .put("type", "ERROR")
        .put("requestId", request.optString("requestId"))
        .put(
            "payload",
            JSONObject()
                .put("code", code)
                .put("message", message),
        )

    /**
     * Treats the device as an emulator when the build fingerprint, hardware name or model matches
     * common emulator images; this gates the advertise receiver.
     */
    fun isEmulator(): Boolean {
        val fingerprint = Build.FINGERPRINT.lowercase(Locale.ROOT)
        return fingerprint.contains("generic") ||
            fingerprint.contains("emulator") ||
            Build.HARDWARE == "ranchu" ||
            Build.HARDWARE == "goldfish" ||
            Build.MODEL.contains("sdk_gphone", ignoreCase = true)
    }

    // Releases the current controller lease; without one, returns to the pairing page.
    fun releaseController() {
        // The controller and epoch are read and released inside one lock on the lease table, so
        // both come from the same moment. When there is no controller, or release returns false,
        // the screen falls back to pairing here.
        val leases = server.leaseManager
        val released = synchronized(leases) {
            val controller = leases.store.ownerClientId
            if (controller == null) false else leases.release(controller, leases.store.leaseCounter, null)
        }
        if (!released) {
            resetProjection()
            showPairing()
        }
        refreshAdvertisement()
    }

    /**
     * The request here is the payload. Selection needs a matching checkToken, an existing scheme,
     * and valid geometry and grid for the current screen. A failed require throws instead of
     * returning an ERROR envelope.
     */
    fun selectCalibration(request: JSONObject, response: JSONObject): JSONObject {
        val schemeId = request.optString("schemeId")
        val token = schemeTokens[schemeId]
        require(token != null && token == request.optString("checkToken")) {
            "scheme must pass CALIBRATION_CHECK before selection"
        }
        val scheme = calibrations.loadAll().firstOrNull { it.id == schemeId }
            ?: return errorResponse(
                response,
                "CALIBRATION_INVALID",
                "calibration scheme does not exist",
            )
        require(validateGeometry(scheme.geometry, outputWidth, outputHeight).valid) { "calibration scheme is invalid" }
        require(checkGrid(scheme.geometry, scheme.columns, scheme.rows, outputWidth, outputHeight).valid) {
            "calibration grid check failed"
        }
        val selected = calibrations.setActiveCalibration(schemeId)
            ?: return errorResponse(
                response,
                "CALIBRATION_INVALID",
                "calibration scheme does not exist",
            )
        // The newly active geometry replaces the projection calibration and clears any check
        // preview. If phase 3 was showing, the screen returns to waiting.
        projectionState.setOverview(selected.geometry)
        surface.geometry = null
        if (phase == 3) showCalibrationWait()
        surface.postInvalidateOnAnimation()
        // The ACK's applied payload is replaced with the selected scheme's details.
        return ackResponse(response).put(
            "payload",
            JSONObject()
                .put("activeCalibrationId", selected.id)
                .put("calibrationRevision", selected.revision)
                .put("name", selected.name)
                .put("columns", selected.columns)
                .put("rows", selected.rows),
        )
    }

    fun updateSidePanel(payload: JSONObject) {
        // Each side of the panel must be 1..160 pixels and the format must be little-endian
        // ARGB8888.
        val width = payload.getInt("width")
        val height = payload.getInt("height")
        require(width in 1..160 && height in 1..160)
        require(payload.getString("pixelFormat") == "argb8888-le")
        val encoded = payload.getString("pixels")
        // 140000 characters covers the largest panel: 160×160×4 = 102400 bytes encode to 136536
        // Base64 characters.
        require(encoded.length <= 140000)
        val bytes = Base64.getDecoder().decode(encoded)
        val pixelCount = width * height
        // Decoded bytes must fill the panel exactly; for example 10×20 pixels needs 800 bytes.
        require(bytes.size == pixelCount * 4)
        val pixels = IntArray(pixelCount)
        // Every four little-endian bytes become one ARGB int, in row order.
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer().get(pixels)
        val colorsJson = payload.getJSONArray("colors")
        // buildMap's containsKey rejects duplicate colour ids. Ids and counts must fit a
        // non-negative Int, and codes may be at most 32 characters.
        val colors = buildMap {
            for (index in 0 until colorsJson.length()) {
                val item = colorsJson.getJSONObject(index)
                val colorId = item.getLong("colorId")
                require(colorId in 0L..Int.MAX_VALUE.toLong()) { "invalid overview colorId" }
                val code = item.getString("code")
                require(code.length <= 32 && !containsKey(colorId.toInt()))
                val totalCount = item.getLong("totalCount")
                require(totalCount in 0L..Int.MAX_VALUE.toLong()) { "invalid overview totalCount" }
                put(colorId.toInt(), OverviewColor(code, item.getInt("argb"), totalCount.toInt()))
            }
        }
        val sessionId = payload.getString("sessionId")
        val fingerprint = payload.getString("fingerprint")
        require(sessionId.isNotBlank() && fingerprint.isNotBlank() && fingerprint.length <= 128)
        val panel = ProjectorOverview(sessionId, fingerprint, width, height, pixels, colors)
        // The panel is swapped and the revision bumped under one lock, so a reader never sees the
        // new panel with the old revision.
        synchronized(projectionState) {
            projectionState.projectorOverview = panel
            projectionState.revision.incrementAndGet()
        }
    }

    fun showPairing() {
        // The pairing page may be shown only while no controller holds the lease.
        check(pairing.ownerClientId == null) { "pairing page must have no controller" }
        // phase is set before setOverlayVisible, which needs phase 1 to make the overlay full
        // screen and hide the projection frame.
        phase = 1
        overlay.removeAllViews()
        setOverlayVisible(true)

        fun addLine(layout: LinearLayout, text: String, size: Float): TextView {
            val view = TextView(this)
            view.text = text
            view.textSize = size
            view.setTextColor(Color.WHITE)
            view.setPadding(0, dp(4), 0, dp(4))
            layout.addView(view)
            return view
        }

        val row = LinearLayout(this)
        row.orientation = LinearLayout.HORIZONTAL
        val column = LinearLayout(this)
        column.orientation = LinearLayout.VERTICAL
        column.setPadding(0, 0, dp(16), 0)
        addLine(column, getString(R.string.app_name), 24f)
        addLine(column, "设备 ID：" + server.deviceId, 14f)
        addLine(column, "在手机端“我的”→“我的设备”搜索此投影仪并扫码或输入配对码", 16f)
        addLine(column, "配对二维码由主端扫描后校验证书指纹。", 14f)
        // An expired short code is refreshed before display, so the code shown is always current
        // at build time.
        if (System.currentTimeMillis() >= pairing.codeExpiry) {
            pairing.rotatePairingCode()
        }
        val code = pairing.pairingCode
        shortCodeText = addLine(column, "配对码：$code", 28f)
        shortCode = code
        val refreshButton = Button(this)
        refreshButton.text = "刷新配对令牌"
        // A manual refresh issues new pairing credentials and redraws both the code and the QR
        // image.
        refreshButton.setOnClickListener(ClickListener(0, this))
        column.addView(refreshButton)
        // Shows the active scheme's name and grid size, or a "not calibrated" line when none is
        // active.
        val active = calibrations.activeCalibration
        addLine(
            column,
            if (active == null) "待校准" else "校准方案：" + active.name + " · " + active.columns + "×" + active.rows,
            16f,
        )
        addLine(column, "服务端口：" + server.port + " · TLS 已启用", 13f)
        val scroll = ScrollView(this)
        scroll.isFillViewport = true
        scroll.addView(column)
        // Text column and QR image get weight 1 each, so each takes half the width.
        row.addView(scroll, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f))
        val qr = ImageView(this)
        qr.scaleType = ImageView.ScaleType.FIT_CENTER
        qr.adjustViewBounds = false
        // The QR encodes buildPairingUri, which may itself refresh the server's pairing token.
        showQrCode(qr, buildPairingUri())
        qrView = qr
        row.addView(qr, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f))
        overlay.addView(
            row,
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT),
        )
    }

    // The pairing page fills the screen; other overlays sit below the projection surface.
    fun setOverlayVisible(visible: Boolean) {
        // Only the pairing page is full screen: height 0 with weight 1 makes the overlay fill the
        // root while the projection frame is GONE. In other phases the overlay wraps its content
        // below the visible surface.
        val fullScreen = visible && phase == 1
        overlay.layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            if (fullScreen) 0 else ViewGroup.LayoutParams.WRAP_CONTENT,
            if (fullScreen) 1f else 0f,
        )
        overlay.setPadding(dp(16), dp(12), dp(16), dp(12))
        (surface.parent as View).visibility = if (fullScreen) View.GONE else View.VISIBLE
        overlay.visibility = if (visible) View.VISIBLE else View.GONE
        // The brand block appears only when the overlay is shown in phase 4.
        readyBrand.visibility = if (!visible || phase != 4) View.GONE else View.VISIBLE
    }

    fun stateResponse(
        request: JSONObject,
        clientSession: ClientSession,
    ): JSONObject {
        // One snapshot supplies every state field, so they are consistent with each other even if
        // the projection state changes meanwhile.
        val state = projectionState.snapshot()
        val active = calibrations.activeCalibration
        // Ready means an active scheme exists and still passes validation for the current screen
        // size.
        val ready = active != null && validateGeometry(active.geometry, outputWidth, outputHeight).valid
        // The ACK envelope is reused with its type changed to STATE. Several keys come in pairs
        // holding the same value: deviceRevision/revision, planId/planIdentity,
        // selectedColor/selection.
        return ackResponse(request).put("type", "STATE").put(
            "payload",
            JSONObject()
                .put("deviceId", server.deviceId)
                .put("deviceRevision", state.revision)
                .put("revision", state.revision)
                .apply { clientSession.connectionEpoch?.let { put("connectionEpoch", it.toLong()) } }
                .apply { clientSession.sessionId?.let { put("sessionId", it) } }
                .put("planId", state.planId)
                .put("planIdentity", state.planId)
                .put("tileId", 0)
                .put("selectedColor", state.selectedColor)
                .put("selection", state.selectedColor)
                .put("paused", state.paused)
                .put("stopped", state.stopped)
                .put("columns", state.columns)
                .put("rows", state.rows)
                .put(
                    "sessionState",
                    when {
                        // Precedence is stopped, then paused, then rendering, then ready; a paused
                        // state that still has a plan reports "paused".
                        state.stopped -> "stopped"
                        state.paused -> "paused"
                        state.planId != null -> "rendering"
                        else -> "ready"
                    },
                )
                .put("leaseEpoch", clientSession.leaseEpoch)
                .put("calibrationReady", ready)
                .put("calibrationRevision", active?.revision ?: "")
                .put("activeCalibrationId", active?.id ?: JSONObject.NULL)
                .put("calibrations", calibrationsJson())
                .put("presentation", presentationJson(projectionState.presentation)),
        )
    }

    fun capabilitiesResponse(
        request: JSONObject,
        clientSession: ClientSession,
    ): JSONObject {
        val active = calibrations.activeCalibration
        val state = projectionState.snapshot()
        val ready = active != null && validateGeometry(active.geometry, outputWidth, outputHeight).valid
        // Builds its own envelope instead of an ACK. state is "pairing" or "occupied" depending
        // only on whether a controller holds the lease. The port is the emulator override when one
        // is set.
        return JSONObject()
            .put("v", 1)
            .put("type", "CAPABILITIES")
            .put("requestId", request.optString("requestId"))
            .put(
                "payload",
                JSONObject()
                    .put("deviceId", server.deviceId)
                    .put("name", getString(R.string.app_name))
                    .put(
                        "state",
                        if (pairing.ownerClientId == null) {
                            "pairing"
                        } else {
                            "occupied"
                        },
                    )
                    .put("leaseOwner", pairing.isLeaseCurrent(clientSession.clientId, clientSession.leaseEpoch))
                    .put("deviceRevision", state.revision)
                    .put("port", advertisedPort ?: server.port)
                    .put("certificateSha256", server.fingerprint)
                    .put("protocol", "length-json-tls")
                    .put("protocolVersion", 1)
                    .put("outputWidth", outputWidth)
                    .put("outputHeight", outputHeight)
                    .put(
                        "sidePanelV1",
                        JSONObject()
                            .put("maxWidth", 160)
                            .put("maxHeight", 160)
                            .put("pixelFormat", "argb8888-le"),
                    )
                    .put("calibrationReady", ready)
                    .put("authenticated", clientSession.authenticated)
                    .put("authRequired", !clientSession.authenticated)
                    .put(
                        "calibration",
                        active?.let {
                            // Summary of the active scheme, or JSON null when none is active; it
                            // reports the current output size.
                            JSONObject()
                                .put("calibrationRevision", it.revision)
                                .put("name", it.name)
                                .put("columns", it.columns)
                                .put("rows", it.rows)
                                .put("outputWidth", outputWidth)
                                .put("outputHeight", outputHeight)
                        } ?: JSONObject.NULL,
                    )
                    .put("maxFrameBytes", 1024 * 1024)
                    .put("maxColors", Int.MAX_VALUE)
                    .put("leaseEpoch", clientSession.leaseEpoch)
                    .put("activeCalibrationId", active?.id ?: JSONObject.NULL)
                    .put("calibrations", calibrationsJson())
                    .put("presentation", presentationJson(projectionState.presentation))
                    .put(
                        "sessionState",
                        when {
                            state.stopped -> "stopped"
                            state.paused -> "paused"
                            state.planId != null -> "rendering"
                            else -> "ready"
                        },
                    )
                    .apply { clientSession.sessionId?.let { put("sessionId", it) } },
            )
    }

    /**
     * Reads only stored calibrations and presentation settings, which is why it is answered off
     * the main thread.
     */
    fun calibrationStatus(request: JSONObject): JSONObject {
        val active = calibrations.activeCalibration
        return ackResponse(request).put(
            "payload",
            JSONObject()
                .put("activeCalibrationId", active?.id ?: JSONObject.NULL)
                .put("calibrations", calibrationsJson())
                .put("presentation", presentationJson(projectionState.presentation)),
        )
    }

    /**
     * The fill ratio goes through roundRatio before it is sent.
     */
    fun presentationJson(value: PresentationSettings): JSONObject = JSONObject()
        .put("highlightArgb", value.highlightArgb)
        .put("fillRatio", roundRatio(value.fillRatio))

    fun refreshAdvertisement() {
        // Skips the update after destroy or while an NSD change is in flight. Without a started
        // server port, nothing can be advertised.
        if (destroyed || advertising) return
        if (!::server.isInitialized || server.port == 0) return
        val listener = registrationListener
        // Nothing is registered yet, so register the service instead of updating it.
        if (listener == null) {
            registerService(server.port)
            return
        }
        val nextState = if (pairing.ownerClientId != null) "occupied" else "pairing"
        // The advertisement is unregistered only when pairing/occupied has changed. advertising is
        // set before the call so overlapping refreshes skip, and cleared again if the call throws.
        if (nextState != advertisedState) {
            advertising = true
            val failure = runCatching { nsdManager?.unregisterService(listener) }.exceptionOrNull()
            if (failure != null) {
                advertising = false
            }
        }
    }

    fun applyDraftSettings(request: JSONObject, response: JSONObject): JSONObject {
        // Changes only the open draft; a mismatched or missing draftId throws.
        require(request.optString("draftId") == draftId) { "calibration draft is stale" }
        val geometry = parseGeometry(request.optJSONObject("geometry"))
            ?: return errorResponse(response, "CALIBRATION_INVALID", "geometry is required")
        require(validateGeometry(geometry, outputWidth, outputHeight).valid) {
            "invalid calibration geometry"
        }
        draftGeometry = geometry
        // Grid size and preview mode change only when their keys are present; otherwise the
        // earlier draft values stay.
        if (request.has("columns")) {
            draftColumns = request.getInt("columns").coerceIn(1, 512)
        }
        if (request.has("rows")) {
            draftRows = request.getInt("rows").coerceIn(1, 512)
        }
        if (request.has("previewMode")) {
            previewMode =
                request.optString("previewMode", "markers").takeIf {
                    it == "grid" || it == "border"
                } ?: "markers"
        }
        // The recommended grid is derived from the new geometry and returned to the phone whatever
        // grid it set.
        val recommended = recommendedGrid(geometry)
        showCalibrationDraft()
        return ackResponse(response).put(
            "payload",
            JSONObject()
                .put("applied", true)
                .put("draftId", draftId)
                .put("recommendedColumns", recommended.first)
                .put("recommendedRows", recommended.second),
        )
    }

    fun runCalibrationCheck(request: JSONObject, response: JSONObject): JSONObject {
        // dismiss clears the check preview only when no draft is open, returning from phase 3 to
        // waiting. It is acknowledged either way.
        if (request.optBoolean("dismiss")) {
            if (draftId == null) {
                surface.geometry = null
                if (phase == 3) showCalibrationWait()
                surface.postInvalidateOnAnimation()
            }
            return ackResponse(response)
        }
        val schemeId = request.optString("schemeId")
        val scheme = calibrations.loadAll().firstOrNull { it.id == schemeId }
            ?: return errorResponse(
                response,
                "CALIBRATION_INVALID",
                "calibration scheme does not exist",
            )
        // Each check issues a fresh token for the scheme, replacing any earlier one, whether or
        // not the grid is valid.
        val check = checkGrid(scheme.geometry, scheme.columns, scheme.rows, outputWidth, outputHeight)
        val token = UUID.randomUUID().toString()
        schemeTokens[schemeId] = token
        // The grid or border preview is drawn only when no draft is open, so an open draft's
        // preview is not replaced. Mode "grid" is kept; anything else becomes "border".
        if (draftId == null) {
            val mode = request.optString("mode").takeIf { it == "grid" } ?: "border"
            phase = 3
            setOverlayVisible(false)
            surface.configure(scheme.geometry, scheme.columns, scheme.rows, mode)
            surface.postInvalidateOnAnimation()
        }
        // markerQuads become nested arrays: each quad is an array of corners, and each corner an
        // array of {x, y} points.
        val markerQuads =
            check.markerQuads.map { quad ->
                JSONArray(
                    quad.map { corner ->
                        JSONArray(corner.map { point -> JSONObject().put("x", point.x).put("y", point.y) })
                    },
                )
            }
        return ackResponse(response).put(
            "payload",
            JSONObject()
                .put("schemeId", schemeId)
                .put("checkToken", token)
                .put("valid", check.valid)
                .put("maxResidualPx", check.maxResidualPx)
                .put("expectedSpacingX", check.expectedSpacingX)
                .put("expectedSpacingY", check.expectedSpacingY)
                .put("columns", scheme.columns)
                .put("rows", scheme.rows)
                .put("markerQuads", JSONArray(markerQuads)),
        )
    }

    /**
     * Drops any draft, check tokens and projection state. The valid active scheme is then
     * re-applied, so the calibration survives the clear.
     */
    fun resetProjection() {
        draftId = null
        draftGeometry = null
        resumeAfterDraft = false
        schemeTokens.clear()
        surface.geometry = null
        projectionState.reset()
        applyActiveCalibration()
        surface.postInvalidateOnAnimation()
    }

    fun saveCalibration(request: JSONObject, response: JSONObject): JSONObject {
        // Saving needs the open draft's id. columns and rows must be present and in 1..512; unlike
        // in draft settings, they are rejected here rather than clamped.
        require(request.optString("draftId") == draftId) { "calibration draft is stale" }
        val geometry = draftGeometry ?: return errorResponse(response, "CALIBRATION_INVALID", "no calibration draft")
        val columns = request.getInt("columns")
        val rows = request.getInt("rows")
        require(columns in 1..512 && rows in 1..512)
        require(validateGeometry(geometry, outputWidth, outputHeight).valid)
        // A supplied schemeId overwrites that scheme; otherwise a new id is generated. Every save
        // gets a new revision id.
        val stored = StoredCalibration(
            request.optString("schemeId", UUID.randomUUID().toString()),
            request.optString("name", "投影校准"),
            columns,
            rows,
            geometry,
            UUID.randomUUID().toString(),
        )
        // The list is rewritten with the saved scheme at the end. apply() updates the in-memory
        // preferences at once and writes to disk later.
        val items = calibrations.loadAll().filterNot { it.id == stored.id } + stored
        calibrations.prefs.edit().putString("items", JSONArray(items.map { Renderer.toJson(it) }).toString()).apply()
        calibrations.setActiveCalibration(stored.id)
        projectionState.setOverview(geometry)
        draftId = null
        draftGeometry = null
        surface.geometry = null
        // After saving, the screen waits even if the draft interrupted projecting; only cancel
        // resumes.
        showCalibrationWait()
        resumeAfterDraft = false
        return ackResponse(response).put(
            "payload",
            JSONObject()
                .put("applied", true)
                .put("calibrationRevision", stored.revision)
                .put("name", stored.name)
                .put("columns", columns)
                .put("rows", rows)
                .put("outputWidth", outputWidth)
                .put("outputHeight", outputHeight),
        )
    }

    fun deleteCalibration(request: JSONObject, response: JSONObject): JSONObject {
        val target = request.optString("schemeId")
        val current = calibrations.loadAll()
        require(current.any { it.id == target }) { "calibration scheme does not exist" }
        // && binds tighter than ||. The target counts as active when it is the stored activeId, or
        // when no activeId is stored and the store still resolves the target as active.
        val wasActive =
            calibrations.prefs.getString("activeId", null) == target ||
                calibrations.prefs.getString("activeId", null) == null &&
                calibrations.activeCalibration?.id == target
        val items = current.filterNot { it.id == target }
        // The first apply is Kotlin's scope function on the editor: it also removes the stored
        // activeId and sets activeCleared. The final apply() commits both edits together.
        calibrations.prefs.edit().putString("items", JSONArray(items.map { Renderer.toJson(it) }).toString()).apply {
            if (calibrations.prefs.getString("activeId", null) == target) {
                remove("activeId").putBoolean("activeCleared", true)
            }
        }.apply()
        schemeTokens.remove(target)
        // Deleting the active scheme clears the projection and shows the waiting screen, which
        // will then report that calibration is needed.
        if (wasActive) {
            projectionState.reset()
            surface.geometry = null
            showCalibrationWait()
        }
        // activeCalibration is read after the commit and reflects the deletion.
        return ackResponse(response).put(
            "payload",
            JSONObject()
                .put("activeCalibrationId", calibrations.activeCalibration?.id ?: JSONObject.NULL)
                .put("calibrations", calibrationsJson()),
        )
    }

    fun renameCalibration(request: JSONObject, response: JSONObject): JSONObject {
        val target = request.optString("schemeId")
        // The name is trimmed, so a name of only spaces is rejected.
        val name =
            request.optString("name").trim().takeIf { it.isNotEmpty() }
                ?: return errorResponse(
                    response,
                    "CALIBRATION_INVALID",
                    "calibration scheme or name is invalid",
                )
        val current = calibrations.loadAll()
        // copy keeps the id and revision and changes only the name, so outstanding check tokens
        // and the active selection still refer to it.
        val scheme =
            current.firstOrNull { it.id == target }?.let { StoredCalibration(it.id, name, it.columns, it.rows, it.geometry, it.revision) }
                ?: return errorResponse(
                    response,
                    "CALIBRATION_INVALID",
                    "calibration scheme or name is invalid",
                )
        // The renamed scheme moves to the end of the stored list.
        val items = calibrations.loadAll().filterNot { it.id == scheme.id } + scheme
        calibrations.prefs.edit().putString("items", JSONArray(items.map { Renderer.toJson(it) }).toString()).apply()
        return ackResponse(response).put(
            "payload",
            JSONObject()
                .put("scheme", calibrationJson(scheme))
                .put("calibrations", calibrationsJson()),
        )
    }

    fun startCalibrationDraft(request: JSONObject, response: JSONObject): JSONObject {
        // A blank draftId gets a generated one. Starting a draft replaces any open draft without
        // checking its id.
        val id = request.optString("draftId").takeUnless { it.isBlank() } ?: UUID.randomUUID().toString()
        val geometry = parseGeometry(request.optJSONObject("geometry"))
            ?: return errorResponse(response, "CALIBRATION_INVALID", "geometry is required")
        require(validateGeometry(geometry, outputWidth, outputHeight).valid) {
            "invalid calibration geometry"
        }
        // Remembers whether projecting was interrupted, so that cancelling can resume it.
        resumeAfterDraft = phase == 5
        draftId = id
        draftGeometry = geometry
        val recommended = recommendedGrid(geometry)
        // Missing sizes default to the recommended grid; all sizes are clamped to 1..512.
        draftColumns = request.optInt("columns", recommended.first).coerceIn(1, 512)
        draftRows = request.optInt("rows", recommended.second).coerceIn(1, 512)
        previewMode = request.optString("previewMode", "markers").takeIf { value ->
            value == "grid" || value == "border"
        } ?: "markers"
        // Projection pauses while the draft is shown, and the revision bump lets readers notice
        // the change.
        synchronized(projectionState) {
            projectionState.paused = true
            projectionState.revision.incrementAndGet()
        }
        phase = 2
        setOverlayVisible(false)
        showCalibrationDraft()
        return ackResponse(response).put(
            "payload",
            JSONObject()
                .put("applied", true)
                .put("draftId", id)
                .put("recommendedColumns", recommended.first)
                .put("recommendedRows", recommended.second),
        )
    }

    fun showCalibrationDraft() {
        phase = 2
        setOverlayVisible(false)
        // Without draft geometry, only the phase and overlay change and the surface keeps what it
        // last drew.
        val geometry = draftGeometry ?: return
        surface.configure(geometry, draftColumns, draftRows, previewMode)
        surface.postInvalidateOnAnimation()
    }

    fun cancelDraft(request: JSONObject, response: JSONObject): JSONObject {
        // Cancel needs the open draft's id. The stored active calibration is restored in place of
        // any draft preview.
        require(request.optString("draftId") == draftId) { "calibration draft is stale" }
        draftId = null
        draftGeometry = null
        surface.geometry = null
        applyActiveCalibration()
        // showCalibrationWait sets phase 4 first; when projecting was interrupted, this block then
        // resumes it, returns to phase 5 and hides the overlay.
        showCalibrationWait()
        if (resumeAfterDraft) {
            projectionState.resume()
            phase = 5
            setOverlayVisible(false)
        }
        resumeAfterDraft = false
        surface.postInvalidateOnAnimation()
        return ackResponse(response)
    }

    fun calibrationsJson() = JSONArray(calibrations.loadAll().map(::calibrationJson))

    /**
     * Each scheme is reported with the current output size, not a size stored alongside it.
     */
    fun calibrationJson(c: StoredCalibration) = JSONObject().apply {
        put("id", c.id)
        put("name", c.name)
        put("columns", c.columns)
        put("rows", c.rows)
        put("revision", c.revision)
        put("outputWidth", outputWidth)
        put("outputHeight", outputHeight)
        put(
            "geometry",
            JSONObject().apply {
                put("rotationDeg", c.geometry.rotationDeg)
                put("followFirstSpacing", c.geometry.followFirstSpacing)
                put("activeCorner", c.geometry.activeCorner)
                put(
                    "corners",
                    JSONArray(
                        c.geometry.corners.map { corner ->
                            JSONObject()
                                .put("x", corner.point.x)
                                .put("y", corner.point.y)
                                .put("spacingX", corner.spacingX)
                                .put("spacingY", corner.spacingY)
                        },
                    ),
                )
            },
        )
    }

    /**
     * Exactly four corners are required, otherwise null. A corner missing x, y, spacingX or
     * spacingY makes getDouble throw. The other fields default to rotation 0, followFirstSpacing
     * true and corner 0.
     */
    fun parseGeometry(json: JSONObject?): CalibrationGeometry? {
        if (json == null) return null
        val array = json.optJSONArray("corners") ?: return null
        if (array.length() != 4) return null
        return CalibrationGeometry(
            json.optDouble("rotationDeg", 0.0),
            List(4) { index ->
                val item = array.getJSONObject(index)
                CornerCalibration(
                    Point2(item.getDouble("x"), item.getDouble("y")),
                    item.getDouble("spacingX"),
                    item.getDouble("spacingY"),
                )
            },
            json.optBoolean("followFirstSpacing", true),
            json.optInt("activeCorner", 0),
        )
    }

    /**
     * Truncates to whole pixels; at density 1.5, dp(5) gives 7.
     */
    fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    /**
     * An invalid or missing active scheme leaves the current projection calibration untouched.
     */
    fun applyActiveCalibration() {
        val active = calibrations.activeCalibration
        if (active != null && validateGeometry(active.geometry, outputWidth, outputHeight).valid) {
            projectionState.setOverview(active.geometry)
        }
    }

    fun applyPlan(payload: JSONObject) {
        // A plan is accepted only against a valid active calibration with exactly the same columns
        // and rows.
        val calibration = calibrations.activeCalibration
        require(
            calibration != null &&
                validateGeometry(calibration.geometry, outputWidth, outputHeight).valid,
        ) { "calibration is not ready" }
        val planObj = payload.getJSONArray("colors")
        val paletteJson = payload.optJSONObject("palette") ?: JSONObject()
        // Palette keys are JSON strings parsed as Int ids; a non-numeric key throws.
        val palette = buildMap {
            for (key in paletteJson.keys()) {
                put(key.toInt(), paletteJson.getInt(key))
            }
        }
        val columns = payload.getInt("columns")
        val rows = payload.getInt("rows")
        require(columns in 1..512 && rows in 1..512) { "plan dimensions are out of range" }
        require(calibration.columns == columns && calibration.rows == rows) { "plan dimensions do not match calibration" }
        // JSON null cells become -1.
        val colors =
            IntArray(planObj.length()) { i ->
                if (planObj.isNull(i)) -1 else planObj.getInt(i)
            }
        val plan = GridPlan(payload.getString("planId"), columns, rows, colors, palette)
        // A missing sha256 reads as "", which never equals a digest, so the plan is rejected.
        val expectedHash = payload.optString("sha256")
        // Hash of planId, NUL, dimensions, cells and the palette sorted by key, all big-endian.
        val digest = MessageDigest.getInstance("SHA-256")
        // For planId "p1", 2×1 cells and one palette entry, the hashed bytes are 2 + 1 + 8 + 2×4 +
        // 8 = 27.
        val stream = ByteArrayOutputStream()
        stream.write(plan.planId.toByteArray(Charsets.UTF_8))
        stream.write(0)
        stream.write(ByteBuffer.allocate(8).putInt(plan.columns).putInt(plan.rows).array())
        for (cell in plan.colors) {
            stream.write(ByteBuffer.allocate(4).putInt(cell).array())
        }
        for ((key, value) in plan.palette.toSortedMap()) {
            stream.write(ByteBuffer.allocate(8).putInt(key).putInt(value).array())
        }
        // Lowercase hex of the digest; the comparison below ignores case.
        val actualHash = digest.digest(stream.toByteArray()).joinToString("") { "%02x".format(it) }
        require(expectedHash.equals(actualHash, ignoreCase = true)) { "plan hash mismatch" }
        // The plan is installed under the lock. The selected colour is kept only if the new plan
        // uses it, and pending and handled remote inputs are dropped. Projection is unpaused and
        // the revision bumped.
        synchronized(projectionState) {
            require(plan.columns > 0 && plan.rows > 0)
            check(projectionState.overview != null) { "calibration is not ready" }
            projectionState.plan = plan
            projectionState.selectedColor = projectionState.selectedColor?.takeIf { it in plan.colorOrder }
            projectionState.seenInputIds.clear()
            projectionState.stopped = false
            projectionState.paused = false
            projectionState.revision.incrementAndGet()
        }
        // After a plan is applied, the screen moves to phase 4 with the waiting overlay.
        showCalibrationWait()
    }

    fun sendInput(input: RemoteInputResult) {
        // The snapshot supplies the current plan id; the revision comes from the input result
        // itself.
        val state = projectionState.snapshot()
        val message = JSONObject()
            .put("v", 1)
            .put("type", "INPUT")
            .put("requestId", UUID.randomUUID().toString())
            .put(
                "payload",
                JSONObject()
                    .put("inputId", input.inputId)
                    .put("colorId", input.colorId)
                    .put("planId", state.planId)
                    .put("planIdentity", state.planId)
                    .put("deviceRevision", input.deviceRevision)
                    .put("revision", input.deviceRevision),
            )
        // The message is serialised on the calling thread and broadcast on the server's executor,
        // keeping network writes off the UI thread.
        val bytes = message.toString().toByteArray(Charsets.UTF_8)
        server.executor.execute { server.broadcast(bytes) }
    }

    fun showPaused() {
        // Pausing bumps the revision so readers see the change, then shows the pause overlay.
        phase = 6
        synchronized(projectionState) {
            projectionState.paused = true
            projectionState.revision.incrementAndGet()
        }
        surface.postInvalidateOnAnimation()
        overlay.removeAllViews()
        setOverlayVisible(true)
        addOverlayText("投影已暂停", 26f)
        // Resume returns to phase 5 with the overlay hidden; disconnect releases the lease; the
        // last button releases it too and finishes the activity.
        addOverlayButton("继续投影", ActionTask(3, this))
        addOverlayButton("断开连接", ActionTask(0, this))
        addOverlayButton("退出应用", ActionTask(1, this))
    }

    fun showCalibrationWait() {
        // phase is set before setOverlayVisible so the brand block can appear.
        phase = 4
        overlay.removeAllViews()
        setOverlayVisible(true)
        val calibration = calibrations.activeCalibration
        // The message depends on whether the active scheme is valid; without a valid scheme the
        // brand block is hidden again.
        if (calibration != null && validateGeometry(calibration.geometry, outputWidth, outputHeight).valid) {
            addOverlayText("等待手机选择图纸", 26f)
            addOverlayText("投影仪可接收图纸并使用遥控器切换色号", 16f)
        } else {
            addOverlayText("待校准，请在手机完成校准", 26f)
            readyBrand.visibility = View.GONE
        }
        // The button releases the lease, and the release brings the pairing page back.
        addOverlayButton("返回配对界面", ActionTask(2, this))
    }

    fun addOverlayButton(text: String, action: () -> Any?) {
        val button = Button(this)
        button.text = text
        button.setOnClickListener(ClickListener(1, action))
        overlay.addView(button)
    }

    fun addOverlayText(text: String, size: Float) {
        val view = TextView(this)
        view.text = text
        view.textSize = size
        view.setTextColor(Color.WHITE)
        // Padding here is in raw pixels, not dp.
        view.setPadding(0, 8, 0, 8)
        overlay.addView(view)
    }

    fun buildPairingUri(): String {
        val deviceId = server.deviceId
        // Without an override, the host is the first address with prefix 192.168., 10. or 172.
        // among IPv4 addresses of up, non-loopback interfaces. Otherwise it is the first such
        // address, or "". Any exception also gives "".
        val host = advertisedHost ?: runCatching {
            val interfaces = NetworkInterface.getNetworkInterfaces() ?: return@runCatching ""
            val addresses = interfaces.asSequence()
                .filter { it.isUp }
                .filter { !it.isLoopback }
                .flatMap { it.inetAddresses.asSequence() }
                .filter { it is Inet4Address }
                .filter { !it.isLoopbackAddress }
                .map { it.hostAddress }
                .filterNotNull()
                .toList()
            // Prefer a private LAN address.
            addresses.firstOrNull { it.startsWith("192.168.") || it.startsWith("10.") || it.startsWith("172.") }
                ?: addresses.firstOrNull()
                ?: ""
        }.getOrDefault("")
        val port = advertisedPort ?: server.port
        val serverPairing = server.pairingStore
        // An empty or expired server token is refreshed before it is encoded.
        if (serverPairing.qrToken.isEmpty() || System.currentTimeMillis() >= serverPairing.qrExpiry) {
            serverPairing.rotatePairingCode()
        }
        val token = serverPairing.qrToken
        val cert = server.fingerprint
        // The query order is device, host when not blank, port, token, cert. Every value except
        // the numeric port is escaped.
        val query = buildList(10) {
            add("device=" + encodeQueryValue(deviceId))
            if (host.isNotBlank()) {
                add("host=" + encodeQueryValue(host))
            }
            add("port=$port")
            add("token=" + encodeQueryValue(token))
            add("cert=" + encodeQueryValue(cert))
        }.joinToString("&")
        return "seldenex-projector://pair?$query"
    }

    fun updatePairingCode() {
        // Does nothing until the pairing page has built its QR view.
        if (!::qrView.isInitialized) return
        if (System.currentTimeMillis() >= pairing.codeExpiry) {
            pairing.rotatePairingCode()
        }
        shortCode = pairing.pairingCode
        val uri = buildPairingUri()
        if (::shortCodeText.isInitialized) {
            // Countdown to expiry; for example 125000 ms left gives 125 s and shows "2:05".
            val remaining = (pairing.codeExpiry - System.currentTimeMillis()).coerceAtLeast(0L)
            val seconds = (remaining / 1000L).toInt().coerceAtLeast(0)
            shortCodeText.text = "配对码：" + shortCode + "    " + seconds / 60 + ":" +
                seconds.mod(60).toString().padStart(2, '0')
        }
        showQrCode(qrView, uri)
    }

    fun registerService(port: Int) {
        // The multicast lock is created once and is not reference-counted, so the single release
        // in onDestroy frees it. Receiving multicast on Wi-Fi needs this lock for DNS-SD
        // discovery.
        if (multicastLock?.isHeld != true) {
            val manager = applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
            if (manager != null) {
                val lock = manager.createMulticastLock("seldenex-projector")
                lock.setReferenceCounted(false)
                lock.acquire()
                multicastLock = lock
            }
        }
        nsdManager = getSystemService(Context.NSD_SERVICE) as NsdManager
        // Marks a change in flight before registering, so refreshAdvertisement skips until the
        // listener reports back.
        advertising = true
        // The TXT record carries the device id, protocol version, current lease state,
        // capabilities and certificate hash. The listener receives the same state string.
        val state = if (pairing.ownerClientId != null) "occupied" else "pairing"
        val name = getString(R.string.app_name)
        val info = NsdServiceInfo()
        info.serviceName = name
        info.serviceType = "_seldenex-proj._tcp"
        info.port = port
        info.setAttribute("id", server.deviceId)
        info.setAttribute("name", name)
        info.setAttribute("v", "1")
        info.setAttribute("state", state)
        info.setAttribute("caps", "calibration,plan,remote-input")
        info.setAttribute("cert", server.fingerprint)
        val listener = ServiceRegistrationListener(this, state)
        registrationListener = listener
        nsdManager?.registerService(info, NsdManager.PROTOCOL_DNS_SD, listener)
    }
}

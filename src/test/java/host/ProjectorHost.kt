package host

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.seldenex.projector.MainActivity
import devicekeystore.AndroidKeyStoreProvider
import java.io.File
import java.time.Duration
import java.time.Instant
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

/**
 * Host runner (not a test): starts MainActivity under Robolectric, prints what a phone reads off
 * the pairing page and serves until the given number of seconds has passed, turning the main
 * looper in step with real time. Standard input takes one line a command, in the manner of adb:
 * `key DPAD_DOWN`, `tap 刷新配对令牌`, `broadcast 192.168.1.20 7000` (the ADVERTISE broadcast),
 * `screenshot out.png`, `screen` (prints the visible texts and the QR's URI again).
 * Arguments: seconds [--emulator] (Build's fingerprint set as on an emulator image). Screenshots
 * show the drawing only where Robolectric's native graphics runs (Linux x86_64, macOS).
 */
@RunWith(RobolectricTestRunner::class)
class ProjectorHost {
    @Test
    fun serve() {
        AndroidKeyStoreProvider.install()
        if (System.getProperty("host.emulator") == "true") ShadowBuild.setFingerprint("google/sdk_gphone64_x86_64/emu64x:15/generic")
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        println("port: " + activity.server.port)
        println("certificateSha256: " + activity.server.fingerprint)
        println("deviceId: " + activity.server.deviceId)
        println("pairingCode: " + activity.pairing.pairingCode)
        printScreen(activity)
        val commands = LinkedBlockingQueue<String>()
        Thread { System.`in`.bufferedReader().forEachLine { commands.put(it.trim()) } }.apply { isDaemon = true }.start()
        val looper = shadowOf(Looper.getMainLooper())
        val deadline = Instant.now().plusSeconds(System.getProperty("host.seconds", "600").toLong())
        var last = Instant.now()
        while (Instant.now().isBefore(deadline) && !activity.isFinishing) {
            commands.poll(10, TimeUnit.MILLISECONDS)?.let { runCatching { command(activity, it) }.onFailure { e -> println("error: $e") } }
            val now = Instant.now()
            looper.idleFor(Duration.between(last, now))
            last = now
        }
        println("stopping")
        controller.pause().stop().destroy()
    }

    private fun command(activity: MainActivity, line: String) {
        val words = line.split(Regex("\\s+"), limit = 2)
        val argument = words.getOrElse(1) { "" }
        when (words[0]) {
            "key" -> {
                val code = KeyEvent.keyCodeFromString("KEYCODE_$argument")
                require(code != KeyEvent.KEYCODE_UNKNOWN) { "unknown key $argument" }
                val time = SystemClock.uptimeMillis()
                activity.dispatchKeyEvent(KeyEvent(time, time, KeyEvent.ACTION_DOWN, code, 0))
                activity.dispatchKeyEvent(KeyEvent(time, time, KeyEvent.ACTION_UP, code, 0))
            }
            "tap" -> requireNotNull(views(activity.window.decorView).firstOrNull { it is TextView && it.isShown && it.text.toString() == argument }) {
                "no view shows $argument"
            }.performClick()
            "broadcast" -> {
                val (host, port) = argument.split(" ")
                activity.sendBroadcast(Intent("com.seldenex.projector.ADVERTISE").putExtra("host", host).putExtra("port", port.toInt()))
            }
            "screenshot" -> {
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                File(argument).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            "screen" -> {}
            else -> throw IllegalArgumentException("unknown command ${words[0]}")
        }
        shadowOf(Looper.getMainLooper()).idle()
        println("done: $line")
        printScreen(activity)
    }

    private fun printScreen(activity: MainActivity) {
        views(activity.window.decorView).filter { it is TextView && it.isShown }.forEach { println("screen: " + (it as TextView).text) }
        if (activity.phase == 1) println("pairingUri: " + readQr(activity))
        System.out.flush()
    }

    companion object {
        fun views(view: View): List<View> =
            listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

        /** Reads the pairing page's QR image back into its text, as a phone's camera would. */
        fun readQr(activity: MainActivity): String {
            val bitmap = (activity.qrView.drawable as BitmapDrawable).bitmap
            val pixels = IntArray(bitmap.width * bitmap.height)
            bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
            return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels))), mapOf(DecodeHintType.PURE_BARCODE to true)).text
        }

        @JvmStatic
        fun main(args: Array<String>) {
            System.setProperty("host.seconds", args.firstOrNull() ?: "600")
            if ("--emulator" in args) System.setProperty("host.emulator", "true")
            // Robolectric's native graphics, for screenshots that show what is drawn, where its
            // native runtime has a library for this machine; elsewhere the legacy mode draws nothing.
            val os = System.getProperty("os.name").lowercase().let { if (it.startsWith("mac")) "mac" else it.substringBefore(' ') }
            val arch = System.getProperty("os.arch").let { if (it == "amd64") "x86_64" else it }
            if (listOf("so", "dylib", "dll").any { ProjectorHost::class.java.getResource("/native/$os/$arch/librobolectric-nativeruntime.$it") != null }) {
                System.setProperty("robolectric.graphicsMode", "NATIVE")
            }
            val result = JUnitCore.runClasses(ProjectorHost::class.java)
            result.failures.forEach { System.err.println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}

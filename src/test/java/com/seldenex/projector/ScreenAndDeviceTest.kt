/*
 * Tests what the projector shows and how it reacts to the device: pairing page text and QR, the
 * code countdown and rotation, remote keys, on-screen buttons, the NSD registration, and the
 * ADVERTISE broadcast on an emulator. shown, tap and key act on the activity's view tree or key
 * dispatch and then run the main looper, so results can be asserted at once. The QR content is
 * read back through ProjectorHost.readQr and compared with the pairing state and with the
 * certificate a real connection sees.
 */
package com.seldenex.projector

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.nsd.NsdManager
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.widget.TextView
import host.ProjectorHost
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

/** The pairing page, remote keys, buttons, NSD and the advertise override. */
@RunWith(RobolectricTestRunner::class)
class ScreenAndDeviceTest : ProjectorHarness() {
    /**
     * Text of every TextView among ProjectorHost.views of the decor view that is currently shown.
     */
    private fun shown(): List<String> =
        ProjectorHost.views(activity.window.decorView).filter { it is TextView && it.isShown }.map { (it as TextView).text.toString() }

    private fun tap(text: String) {
        // Clicks the first shown TextView whose text is exactly the given text; first() throws if
        // none matches.
        ProjectorHost.views(activity.window.decorView).first { it is TextView && it.isShown && it.text == text }.performClick()
        idle()
    }

    private fun key(code: Int) {
        val time = SystemClock.uptimeMillis()
        // A down and an up event with the same timestamp make one key press.
        activity.dispatchKeyEvent(KeyEvent(time, time, KeyEvent.ACTION_DOWN, code, 0))
        activity.dispatchKeyEvent(KeyEvent(time, time, KeyEvent.ACTION_UP, code, 0))
        idle()
    }

    /**
     * The token is the QR URI's value between "token=" and the next '&'.
     */
    private fun qrToken() = ProjectorHost.readQr(activity).substringAfter("token=").substringBefore('&')

    @Test
    fun thePairingPageShowsTheCodeThePortAndAQrOfTheServerCertificate() {
        val code = activity.pairing.pairingCode
        // The pairing code is exactly six digits.
        assertTrue(code.matches(Regex("[0-9]{6}")))
        assertTrue(shown().any { it.startsWith("配对码：$code") })
        assertTrue(shown().contains("服务端口：${activity.server.port} · TLS 已启用"))
        assertTrue(shown().contains("待校准"))
        assertTrue((activity.qrView.drawable as BitmapDrawable).bitmap.width > 0)
        // The cert value has its URL-encoded colons (%3A) removed, so it can be compared with the
        // lowercase hex hash of the certificate this connection saw.
        val cert = ProjectorHost.readQr(activity).substringAfter("cert=").substringBefore('&').replace("%3A", "")
        assertEquals(connect().certificateSha256, cert.lowercase())
    }

    @Test
    fun theCountdownTicksAndAnExpiredCodeIsRotated() {
        // The expiry is set 90.9 seconds ahead. After one second, 89.9 seconds remain and the
        // label shows 1:30.
        activity.pairing.codeExpiry = System.currentTimeMillis() + 90_900
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(shown().contains("配对码：${activity.pairing.pairingCode}    1:30"))
        val code = activity.pairing.pairingCode
        val token = qrToken()
        // An expiry of now makes the next tick rotate both the pairing code and the QR token.
        activity.pairing.codeExpiry = System.currentTimeMillis()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertNotEquals(code, activity.pairing.pairingCode)
        assertNotEquals(token, qrToken())
        assertTrue(shown().any { it.startsWith("配对码：" + activity.pairing.pairingCode) })
    }

    @Test
    fun theRefreshButtonGivesANewCodeAndQrToken() {
        val code = activity.pairing.pairingCode
        val token = qrToken()
        tap("刷新配对令牌")
        assertNotEquals(code, activity.pairing.pairingCode)
        assertNotEquals(token, qrToken())
        // The QR shows the token currently held by pairing.
        assertEquals(activity.pairing.qrToken, qrToken())
    }

    @Test
    fun remoteKeysStepTheColourAndTellTheController() {
        val phone = pairByQr()
        saveScheme(phone, "客厅")
        // A 14 by 21 plan with id p1 is committed against the saved scheme.
        phone.command("PLAN_COMMIT", plan("p1", 14, 21))
        // DPAD_DOWN selects colour 1 and pushes INPUT to the controller with the planId and the
        // projection revision. DPAD_LEFT then moves to colour 2.
        key(KeyEvent.KEYCODE_DPAD_DOWN)
        val input = payloadOf(phone.read().also { assertEquals("INPUT", it.getString("type")) })
        assertEquals(1, input.getInt("colorId"))
        assertEquals("p1", input.getString("planId"))
        assertEquals(activity.projectionState.revision.get(), input.getLong("revision"))
        key(KeyEvent.KEYCODE_DPAD_LEFT)
        assertEquals(2, payloadOf(phone.read()).getInt("colorId"))
        // After the A key, the selected colour is still 2.
        key(KeyEvent.KEYCODE_A)
        assertEquals(2, activity.projectionState.selectedColor)
    }

    @Test
    fun buttonsAndBackReleaseTheLeaseAndReturnToPairing() {
        val phone = pairByQr()
        saveScheme(phone, "客厅")
        // A second connection shares the token, so it receives the release notice.
        val other = connect().also { it.request("AUTH", JSONObject().put("clientId", "phone-1").put("token", phone.token)) }
        // Returning to pairing releases the lease: the other connection gets CONTROL_RELEASED, the
        // phase becomes 1, and the page shows the saved scheme's name and size.
        tap("返回配对界面")
        assertEquals("CONTROL_RELEASED", other.read().getString("type"))
        assertEquals(1, activity.phase)
        assertTrue(shown().contains("校准方案：客厅 · 14×21"))
        val again = pairByQr()
        // From pause, 继续投影 resumes to phase 5. 断开连接 ends the lease and clears the owner, BACK
        // after pairing does the same, and 退出应用 finishes the activity.
        again.command("PAUSE")
        tap("继续投影")
        assertEquals(5, activity.phase)
        again.command("PAUSE")
        tap("断开连接")
        assertEquals(1, activity.phase)
        assertNull(activity.pairing.ownerClientId)
        pairByQr()
        idle()
        key(KeyEvent.KEYCODE_BACK)
        assertEquals(1, activity.phase)
        assertNull(activity.pairing.ownerClientId)
        pairByQr().command("PAUSE")
        tap("退出应用")
        assertTrue(activity.isFinishing)
    }

    @Test
    fun theNsdAdvertisementFollowsTheLease() {
        val nsd = shadowOf(activity.getSystemService(NsdManager::class.java))
        // The registration made under the activity's listener. The service type is compared
        // without dots at either end.
        val info = nsd.getRegisteredServiceInfo(activity.registrationListener)!!
        assertEquals("_seldenex-proj._tcp", info.serviceType.trim('.'))
        assertEquals(activity.server.port, info.port)
        // The TXT attribute state reads "pairing" while no one holds the lease and "occupied" once
        // a client does; cert carries the server's fingerprint.
        assertEquals("pairing", String(info.attributes.getValue("state")))
        assertEquals(activity.server.fingerprint, String(info.attributes.getValue("cert")))
        pairByQr()
        idle()
        assertEquals("occupied", String(nsd.getRegisteredServiceInfo(activity.registrationListener)!!.attributes.getValue("state")))
    }

    @Test
    fun anEmulatorTakesTheAdvertisedAddressFromTheBroadcast() {
        // Set before restart, so the new activity is built with an emulator fingerprint.
        ShadowBuild.setFingerprint("google/sdk_gphone64_x86_64/emu64x:15/generic")
        restart()
        activity.sendBroadcast(Intent("com.seldenex.projector.ADVERTISE").putExtra("host", "10.0.2.2").putExtra("port", 7000))
        idle()
        assertTrue(ProjectorHost.readQr(activity).contains("host=10.0.2.2&port=7000&"))
        activity.sendBroadcast(Intent("com.seldenex.projector.ADVERTISE").putExtra("host", "projector.local").putExtra("port", 7100))
        activity.sendBroadcast(Intent("com.seldenex.projector.ADVERTISE").putExtra("host", "10.0.2.3").putExtra("port", 70000))
        idle()
        assertEquals("10.0.2.2", activity.advertisedHost)
        assertEquals(7000, payloadOf(connect().request("HELLO")).getInt("port"))
    }
}

/*
 * Exercises the control protocol from a phone's side: QR pairing, pairing by the six-digit code,
 * reconnecting with AUTH, capability and status queries, error codes, and releasing the lease.
 * pairByCode performs the phone's part of the three SRP-6a phases (begin, proof, exchange) with
 * Bouncy Castle's SRP6Client. It then derives the reconnect token from the shared secret, the way
 * the projector is expected to, so a later AUTH can prove the two sides agree. Each test starts
 * from the fresh activity and server that ProjectorHarness builds.
 */
package com.seldenex.projector

import java.io.EOFException
import java.math.BigInteger
import java.security.SecureRandom
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.bouncycastle.crypto.agreement.srp.SRP6Client
import org.bouncycastle.crypto.digests.SHA256Digest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Pairing, reconnect, status, errors and release, as a phone on 127.0.0.1 sees them. */
@RunWith(RobolectricTestRunner::class)
class ControlProtocolTest : ProjectorHarness() {
    /**
     * Group modulus for the phone's SRP6Client, used with generator 2 and SHA-256. Code pairing
     * can complete only if the projector works in the same group.
     */
    private val srpN = BigInteger(
        "AC6BDB41324A9A9BF166DE5E1389582FAF72B6651987EE07FC3192943DB56050A37329CBB4A099ED8193E0757767A13DD52312AB4B03310DCD7F48A9DA04FD50E8083969EDB767B0CF6095179A163AB3661A05FBD5FAAAE82918A9962F0B93B855F97993EC975EEAA80D740ADBF4FF747359D041D5C33EA71D281E446B14773BCA97B43A23FB801676BD207A436C6481F1D2B9078717461A5B9D32E688F87748544523B524B0D57D5EA77A2775D2ECFA032CFBDBF52FB3786160279004E57AE6AF874E7303CE53299CCC041C7BC308D82A5698F3A8D0C38271AE35F8E9DBFBB694B5C803D89F7AE435DE236D525F54759B65E372FCD68EF20FA7111F9E4AFF73",
        16,
    )

    /**
     * Every code-pairing PAIR payload names the srp6a-sha256 method and one of the phases begin,
     * proof or exchange.
     */
    private fun srp(phase: String) = JSONObject().put("method", "srp6a-sha256").put("phase", phase)

    /** The phone's side of code pairing; returns the final reply and the token it derives. */
    private fun pairByCode(client: Client, clientId: String, code: String): Pair<JSONObject, String> {
        // The begin request ties the pairing to this client's id and to the hash of the
        // certificate the server presented. An ERROR reply is returned at once, with an empty
        // token.
        val challenge = client.request("PAIR", srp("begin").put("clientId", clientId).put("certificateSha256", client.certificateSha256))
        if (challenge.getString("type") == "ERROR") return challenge to ""
        val pairingId = payloadOf(challenge).getString("pairingId")
        val phone = SRP6Client()
        phone.init(srpN, BigInteger.TWO, SHA256Digest(), SecureRandom())
        // The SRP identity joins clientId, deviceId and certificate hash with NUL characters. The
        // projector must build the same string, or M1 will not verify.
        val identity = clientId + "\u0000" + activity.server.deviceId + "\u0000" + client.certificateSha256
        // BigInteger.toByteArray can add a leading zero sign byte or drop leading zero bytes, so
        // the salt is forced to exactly 32 bytes. A 33-byte array keeps its last 32 bytes, and a
        // 31-byte array gets one zero byte in front.
        val a = phone.generateClientCredentials(BigInteger(payloadOf(challenge).getString("salt"), 16).toByteArray().let {
            if (it.size > 32) it.copyOfRange(it.size - 32, it.size) else ByteArray(32 - it.size) + it
        }, identity.toByteArray(), code.toByteArray())
        // The proof phase sends A and receives the server's B. The exchange then sends A again
        // together with the client evidence M1.
        val proof = client.request("PAIR", srp("proof").put("pairingId", pairingId).put("A", a.toString(16)))
        phone.calculateSecret(BigInteger(payloadOf(proof).getString("B"), 16))
        val m1 = phone.calculateClientEvidenceMessage()
        val complete = client.request("PAIR", srp("exchange").put("pairingId", pairingId).put("A", a.toString(16)).put("M1", m1.toString(16)))
        if (complete.getString("type") != "PAIR_COMPLETE") return complete to ""
        // The server's M2 must verify against the phone's own SRP state before the token is
        // derived.
        assertTrue(phone.verifyServerEvidenceMessage(BigInteger(payloadOf(complete).getString("M2"), 16)))
        // The session key is SHA-256 of the shared secret S, left-padded to the modulus length in
        // bytes. Calling calculateSecret again with the same B yields the same S.
        val key = SHA256Digest().let { digest ->
            val padded = org.bouncycastle.util.BigIntegers.asUnsignedByteArray((srpN.bitLength() + 7) / 8, phone.calculateSecret(BigInteger(payloadOf(proof).getString("B"), 16)))
            ByteArray(32).also { digest.update(padded, 0, padded.size); digest.doFinal(it, 0) }
        }
        // The token is HMAC-SHA256 under that key over a fixed label, clientId, deviceId,
        // certificate hash and pairingId, joined by NUL characters. It is written as 64 lowercase
        // hex characters, and the reconnect test checks that AUTH accepts it.
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }
        val token = mac.doFinal(
            ("acme-projector-pair-token-v1\u0000$clientId\u0000${activity.server.deviceId}\u0000${client.certificateSha256}\u0000$pairingId").toByteArray(),
        ).joinToString("") { "%02x".format(it) }
        return complete to token
    }

    /**
     * A made-up QR token is refused. The real token grants the lease and, once the main looper has
     * run, moves the activity to phase 4. A second client presenting the same QR token is then
     * told the projector is in use.
     */
    @Test
    fun qrPairingGrantsTheLeaseOnceAndMovesOnFromThePairingPage() {
        val wrong = connect().request("PAIR", JSONObject().put("clientId", "phone-1").put("qrToken", "0".repeat(64)))
        assertEquals("PAIR_CODE_INVALID", codeOf(wrong))
        val phone = pairByQr()
        assertEquals(64, phone.token.length)
        idle()
        assertEquals(4, activity.phase)
        val again = phone.command("CAPABILITIES")
        assertTrue(payloadOf(again).getBoolean("authenticated"))
        // Later CAPABILITIES replies on the paired connection do not repeat the token.
        assertFalse(payloadOf(again).has("token"))
        val second = connect().request("PAIR", JSONObject().put("clientId", "phone-2").put("qrToken", pairingQuery().getValue("token")))
        assertEquals("PROJECTOR_IN_USE", codeOf(second))
    }

    /**
     * Pairs with the code shown on the pairing page, then reconnects on a new connection with AUTH
     * and the derived token. The lease epoch stays the same. A wrong token gets a CAPABILITIES
     * reply marked unauthenticated rather than an ERROR.
     */
    @Test
    fun codePairingProvesTheCodeAndItsTokenReconnects() {
        val client = connect()
        val (complete, token) = pairByCode(client, "phone-1", activity.pairing.pairingCode)
        assertEquals("PAIR_COMPLETE", complete.getString("type"))
        val epoch = payloadOf(complete).getLong("leaseEpoch")
        val reconnect = connect().request("AUTH", JSONObject().put("clientId", "phone-1").put("token", token))
        assertEquals("CAPABILITIES", reconnect.getString("type"))
        assertTrue(payloadOf(reconnect).getBoolean("authenticated"))
        assertEquals(epoch, payloadOf(reconnect).getLong("leaseEpoch"))
        val wrongToken = connect().request("AUTH", JSONObject().put("clientId", "phone-1").put("token", "f".repeat(64)))
        assertFalse(payloadOf(wrongToken).getBoolean("authenticated"))
    }

    @Test
    fun codePairingRefusesAWrongCodeAWrongCertificateAndTooManyAttempts() {
        val client = connect()
        val code = activity.pairing.pairingCode
        // Any six-digit code other than the shown one: 654321 when the shown code is 123456,
        // otherwise 123456.
        val wrongCode = if (code == "123456") "654321" else "123456"
        // The refusal comes back from pairByCode together with an empty token.
        assertEquals("PAIR_CODE_INVALID", codeOf(pairByCode(client, "phone-1", wrongCode).first))
        // A certificate hash that differs from the one this connection sees is refused with
        // PAIR_CERT_MISMATCH.
        val mismatch = client.request("PAIR", srp("begin").put("clientId", "phone-1").put("certificateSha256", "ab".repeat(32)))
        assertEquals("PAIR_CERT_MISMATCH", codeOf(mismatch))
        // Further begins on the same connection reach the attempt limit. The begin after these
        // four is refused with RATE_LIMITED.
        repeat(4) { client.request("PAIR", srp("begin").put("clientId", "phone-1").put("certificateSha256", client.certificateSha256)) }
        val sixth = client.request("PAIR", srp("begin").put("clientId", "phone-1").put("certificateSha256", client.certificateSha256))
        assertEquals("RATE_LIMITED", codeOf(sixth))
    }

    @Test
    fun helloAndStatusQueriesAreAnswered() {
        // Before any authentication, HELLO is answered with CAPABILITIES saying auth is required.
        val hello = connect().request("HELLO")
        assertEquals("CAPABILITIES", hello.getString("type"))
        assertTrue(payloadOf(hello).getBoolean("authRequired"))
        val phone = pairByQr()
        assertEquals(activity.server.port, payloadOf(phone.command("CAPABILITIES")).getInt("port"))
        val status = phone.command("STATUS")
        // The reply text serves as the assertion message, so a failure prints the whole reply.
        assertEquals(status.toString(), "STATE", status.getString("type"))
        assertEquals(phone.leaseEpoch, payloadOf(status).getLong("leaseEpoch"))
        // "session-1" is the sessionId that every Client sends by default through command().
        assertEquals("session-1", payloadOf(status).getString("sessionId"))
        assertEquals("STATE", phone.command("READ_STATE").getString("type"))
        assertTrue(payloadOf(phone.command("CALIBRATION_STATUS")).has("calibrations"))
        assertTrue(payloadOf(phone.command("CALIBRATION_LIST")).has("presentation"))
        assertEquals("ACK", phone.command("PING").getString("type"))
    }

    /**
     * Version 2 and a blank requestId both get BAD_VERSION. An unauthenticated STATUS gets
     * AUTH_REQUIRED, while TAKEOVER is UNSUPPORTED even before pairing.
     */
    @Test
    fun badRequestsGetTheirErrorCodes() {
        val stranger = connect()
        assertEquals("BAD_VERSION", codeOf(stranger.sendRaw("""{"v":2,"type":"PING","requestId":"1"}""".toByteArray()).let { stranger.read() }))
        assertEquals("BAD_VERSION", codeOf(stranger.sendRaw("""{"v":1,"type":"PING","requestId":" "}""".toByteArray()).let { stranger.read() }))
        assertEquals("AUTH_REQUIRED", codeOf(stranger.request("STATUS")))
        assertEquals("UNSUPPORTED", codeOf(stranger.request("TAKEOVER")))
        val phone = pairByQr()
        assertEquals("UNSUPPORTED", codeOf(phone.command("NO_SUCH_TYPE")))
        // PLAN_ACTIVATE without a planId gets an ERROR reply.
        assertEquals("ERROR", phone.command("PLAN_ACTIVATE").getString("type"))
        // The next command then carries an epoch one above the one granted at pairing, and is
        // answered LEASE_STALE.
        phone.leaseEpoch += 1
        assertEquals("LEASE_STALE", codeOf(phone.command("STATUS")))
        val garbled = connect()
        // A body that is not JSON gets BAD_FRAME. The connection then ends, so the next read
        // throws.
        garbled.sendRaw("not json".toByteArray())
        assertEquals("BAD_FRAME", codeOf(garbled.read()))
        assertThrows(Exception::class.java) { garbled.read() }
    }

    /**
     * A second connection authenticated with the same token receives CONTROL_RELEASED when the
     * first releases, and then its stream ends. After the main looper runs, the activity is back
     * on the pairing page (phase 1) with a new code.
     */
    @Test
    fun releaseEndsTheLeaseTellsOthersAndShowsANewCode() {
        val phone = pairByQr()
        val other = connect()
        other.request("AUTH", JSONObject().put("clientId", "phone-1").put("token", phone.token))
        val codeBefore = activity.pairing.pairingCode
        assertEquals("ACK", phone.command("RELEASE").getString("type"))
        val notice = other.read()
        assertEquals("CONTROL_RELEASED", notice.getString("type"))
        assertThrows(EOFException::class.java) { other.read() }
        idle()
        assertEquals(1, activity.phase)
        assertNotEquals(codeBefore, activity.pairing.pairingCode)
        val again = connect()
        again.request("AUTH", JSONObject().put("clientId", "phone-1").put("token", phone.token))
        // The old token and epoch are reused on a new connection; after the release, STATUS is
        // answered LEASE_STALE.
        again.leaseEpoch = phone.leaseEpoch
        assertEquals("LEASE_STALE", codeOf(again.command("STATUS")))
    }
}

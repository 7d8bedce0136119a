/*
 * Handles one JSON request from a connection and builds its JSON reply, doing all the work while
 * holding the controller's monitor, so requests using that controller run one at a time against
 * the shared lease state. The checks run in order: the connection must still be current, then the
 * envelope needs v=1 and a non-blank requestId, and then the type selects pairing, HELLO, refused
 * TAKEOVER, AUTH, or a leased command. Leased commands are resumed against the lease and rejected
 * if their session is retired. When the reply is not an error, they update the connection's
 * session and the retired-session set. Each branch assigns the one reply that is returned.
 */
package app.pairing;

import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONObject;

import kotlin.collections.SetsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/**
 * Deferred task that holds the server, the request and the connection; invoke does the work when
 * the caller runs it.
 */
public final class RequestTask implements Function0<JSONObject> {
    public final PairingServer owner;
    public final JSONObject request;
    public final Connection connection;

    public RequestTask(PairingServer owner, JSONObject request, Connection connection) {
        this.owner = owner;
        this.request = request;
        this.connection = connection;
    }

    @Override
    public final JSONObject invoke() {
        JSONObject result;
        PairingServer server = this.owner;
        JSONObject request = this.request;
        Connection connection = this.connection;
        // The controller both handles each request type and serves as the lock for the block
        // below.
        PairingController router = server.leaseManager;

        synchronized (router) {
            Intrinsics.checkNotNullParameter(request, "request");
            Intrinsics.checkNotNullParameter(connection, "connection");
            // A connection the controller no longer treats as current gets LEASE_STALE before
            // anything else in the request is read.
            if (!router.isCurrentConnection(connection)) {
                result = PairingController.buildError(request, "LEASE_STALE", "connection ended; reconnect on a new socket");
                Intrinsics.checkNotNullExpressionValue(result, "error(...)");
            } else if (request.optInt("v", -1) != 1) {
                result = PairingController.buildError(request, "BAD_VERSION", "v=1 and requestId are required");
                Intrinsics.checkNotNullExpressionValue(result, "error(...)");
            } else {
                String requestId = request.optString("requestId");
                Intrinsics.checkNotNullExpressionValue(requestId, "optString(...)");
                // A missing requestId reads as an empty string, which is blank, and gets the same
                // BAD_VERSION error.
                if (StringsKt.isBlank(requestId)) {
                    result = PairingController.buildError(request, "BAD_VERSION", "v=1 and requestId are required");
                    Intrinsics.checkNotNullExpressionValue(result, "error(...)");
                } else {
                    String type = request.optString("type");
                    if (Intrinsics.areEqual(type, "PAIR")) {
                        JSONObject payload = request.optJSONObject("payload");
                        // When the payload is absent, method is null and the request takes the QR
                        // path below.
                        String method = payload != null ? payload.optString("method") : null;
                        // Only this method string goes to handlePairing, whose reply is returned
                        // without changing the connection's session.
                        if (Intrinsics.areEqual(method, "srp6a-sha256")) {
                            result = router.handlePairing(request);
                        } else {
                            ClientSession before = connection.session;
                            // The type is PAIR in this branch, so handleQrPairing is the one
                            // chosen.
                            PairResult handle = Intrinsics.areEqual(type, "PAIR")
                                    ? router.handleQrPairing(request, before)
                                    : router.decideReconnect(request, before);
                            // The session is stored even when an error follows, so the connection
                            // keeps whatever state the handler decided.
                            connection.session = handle.session;
                            if (handle.error != null) {
                                JSONObject error = PairingController.buildError(request, handle.error.code, handle.error.message);
                                Intrinsics.checkNotNullExpressionValue(error, "error(...)");
                                result = error;
                            } else if (Intrinsics.areEqual(type, "PAIR") && !handle.session.authenticated) {
                                result = PairingController.buildError(request, "PAIR_CODE_INVALID", "QR token is invalid or expired");
                                Intrinsics.checkNotNullExpressionValue(result, "error(...)");
                            } else {
                                // On success the reply lists the capabilities for the new session.
                                result = router.buildCapabilities(request, handle.session);
                            }
                        }
                    } else {
                        ClientSession session = connection.session;
                        if (Intrinsics.areEqual(type, "HELLO")) {
                            // HELLO passes the request and the current session to the controller's
                            // listener, and a null reply becomes a plain ack.
                            JSONObject reconnect = (JSONObject) router.listener.invoke(request, session);
                            result = reconnect != null ? reconnect : PairingController.buildAck(request);
                            Intrinsics.checkNotNullExpressionValue(result, "ack(...)");
                        } else if (Intrinsics.areEqual(type, "TAKEOVER")) {
                            // TAKEOVER is always refused with UNSUPPORTED, whatever the session
                            // state.
                            result = PairingController.buildError(request, "UNSUPPORTED", "use the pairing screen; takeover confirmation is no longer supported");
                            Intrinsics.checkNotNullExpressionValue(result, "error(...)");
                        } else if (Intrinsics.areEqual(type, "PAIR") || Intrinsics.areEqual(type, "AUTH")) {
                            // PAIR was handled in the branch above, so this branch serves AUTH
                            // through decideReconnect, with the same store-then-check handling.
                            PairResult handle2 = Intrinsics.areEqual(type, "PAIR")
                                    ? router.handleQrPairing(request, session)
                                    : router.decideReconnect(request, session);
                            connection.session = handle2.session;
                            if (handle2.error != null) {
                                JSONObject error2 = PairingController.buildError(request, handle2.error.code, handle2.error.message);
                                Intrinsics.checkNotNullExpressionValue(error2, "error(...)");
                                result = error2;
                            } else if (Intrinsics.areEqual(type, "PAIR") && !handle2.session.authenticated) {
                                result = PairingController.buildError(request, "PAIR_CODE_INVALID", "QR token is invalid or expired");
                                Intrinsics.checkNotNullExpressionValue(result, "error(...)");
                            } else {
                                result = router.buildCapabilities(request, handle2.session);
                            }
                        } else if (!session.authenticated) {
                            result = PairingController.buildError(request, "AUTH_REQUIRED", "pair or authenticate first");
                            Intrinsics.checkNotNullExpressionValue(result, "error(...)");
                        } else {
                            Intrinsics.checkNotNull(type);
                            ClientSession resumed = router.resumeLease(request, session, type);
                            // A null from resumeLease is reported as LEASE_STALE, and the
                            // connection's session stays as it was.
                            if (resumed == null) {
                                result = PairingController.buildError(request, "LEASE_STALE", "projector lease or session is stale");
                                Intrinsics.checkNotNullExpressionValue(result, "error(...)");
                            } else {
                                Set<String> beginCommands = CommandSets.beginCommands;
                                String resumedSessionId = resumed.sessionId;
                                Set<String> retired = router.retiredSessions;
                                Intrinsics.checkNotNullParameter(retired, "retired");
                                // A retired session only accepts read-only commands and RELEASE
                                if (!CommandSets.readOnlyCommands.contains(type) && !type.equals("RELEASE") && resumedSessionId != null && retired.contains(resumedSessionId)) {
                                    result = PairingController.buildError(request, "STOP_PENDING", "session is retired; prepare a new explicit plan");
                                    Intrinsics.checkNotNullExpressionValue(result, "error(...)");
                                } else {
                                    // The command goes to the listener with the resumed session,
                                    // and a null reply becomes a plain ack.
                                    JSONObject reconnect2 = (JSONObject) router.listener.invoke(request, resumed);
                                    result = reconnect2 != null ? reconnect2 : PairingController.buildAck(request);
                                    // The session and the retired set change only when the
                                    // listener's reply is not an ERROR, so a failed command leaves
                                    // both as they were.
                                    if (!Intrinsics.areEqual(result.optString("type"), "ERROR")) {
                                        connection.session = resumed;
                                        // Starting a new session retires the previous one
                                        if (CommandSets.beginCommands.contains(type) && !Intrinsics.areEqual(session.sessionId, resumed.sessionId)) {
                                            String previousSessionId = session.sessionId;
                                            LinkedHashSet<String> retiredSet = router.retiredSessions;
                                            Intrinsics.checkNotNullParameter(retiredSet, "retired");
                                            // Ids already present are skipped, and once the set
                                            // holds 1024 ids no more are added.
                                            if (previousSessionId != null && !retiredSet.contains(previousSessionId) && retiredSet.size() < 1024) {
                                                retiredSet.add(previousSessionId);
                                            }
                                        }
                                        // Finishing commands retire the current session
                                        if (SetsKt.setOf(new String[]{"CALIBRATION_COMMIT", "CALIBRATION_CANCEL", "STOP_CLEAR"}).contains(type)) {
                                            // The same duplicate skip and 1024-entry limit apply
                                            // as for the previous session above.
                                            String resumedId = resumed.sessionId;
                                            LinkedHashSet<String> retiredSet2 = router.retiredSessions;
                                            Intrinsics.checkNotNullParameter(retiredSet2, "retired");
                                            if (resumedId != null && !retiredSet2.contains(resumedId) && retiredSet2.size() < 1024) {
                                                retiredSet2.add(resumedId);
                                            }
                                        }
                                        if (type.equals("RELEASE")) {
                                            // RELEASE passes the resumed client id, its epoch and
                                            // the connection to the controller's release, after
                                            // the reply has been built.
                                            router.release(resumed.clientId, resumed.leaseEpoch, connection);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return result;
    }
}

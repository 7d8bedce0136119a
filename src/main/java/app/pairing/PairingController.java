/*
 * Decides who holds the projector lease and how clients prove themselves, turning JSON requests
 * into sessions and JSON replies. SRP pairing runs through PairingHandler under the handler's
 * lock, while QR-token pairing and token reconnects are decided under the PairingStore lock. A
 * grant that changes the epoch goes through retireEpoch, which drops retired session ids and
 * pending exchanges and reports the epoch. resumeLease then binds a session id and connection
 * epoch to a lease-holding session, and release ends the lease, rotates the pairing code and bumps
 * the generation that isCurrentConnection compares against. Within this class the store, handler
 * and controller locks are taken one after another, never nested.
 */
package app.pairing;

import android.content.SharedPreferences;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

import app.projector.glue.ActionTask;
import kotlin.NoWhenBranchMatchedException;
import kotlin.Pair;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PairingController {
    /**
     * Receives the connection passed to release, after the lease has been given up.
     */
    public final Function1 connectionListener;
    /**
     * Receives each new lease epoch, from retireEpoch when a grant changes it and from release
     * after the counter is bumped.
     */
    public final Function1 epochCallback;
    public final String deviceId;
    public boolean closed;
    /**
     * Matched against Connection.connectionId; release increments it so connections from the ended
     * lease stop counting as current.
     */
    public long generation;
    /**
     * Shared PROJECTOR_IN_USE error returned whenever another client holds the lease.
     */
    public final PairError inUseError;
    public final Function2 listener;
    /**
     * Runs the SRP phases; its monitor guards its state, including pendingExchanges, which release
     * and retireEpoch clear.
     */
    public final PairingHandler requests;
    public final PairingStore store;
    /**
     * Session ids that resumeLease treats as retired, limiting which commands may move to or away
     * from them; resumeLease refuses some binds once it holds 1024 ids, and it is cleared on
     * release and retireEpoch.
     */
    public final LinkedHashSet retiredSessions = new LinkedHashSet();
    /**
     * Maps a client id to the token issued by QR pairing until buildCapabilities hands it out
     * once; cleared on release.
     */
    public final LinkedHashMap tokens = new LinkedHashMap();

    public PairingController(PairingStore pairingStore, String deviceId, ActionTask tlsIdentity, Function2 listener, Function1 epochCallback, Function1 connectionListener) {
        super();
        this.store = pairingStore;
        this.deviceId = deviceId;
        this.listener = listener;
        this.epochCallback = epochCallback;
        this.connectionListener = connectionListener;
        // The handler gets the same store object, so both read and change the same owner and lease
        // counter.
        this.requests = new PairingHandler(pairingStore, deviceId, tlsIdentity);
        this.inUseError = new PairError("PROJECTOR_IN_USE", "return to the pairing screen after the current use ends");
    }

    public static final JSONObject buildAck(JSONObject request) {
        try {
            // The version 1 envelope echoes requestId, which org.json optString turns into an
            // empty string when absent.
            return new JSONObject().put("v", 1).put("type", "ACK").put("requestId", request.optString("requestId")).put("payload", new JSONObject().put("applied", true));
        } catch (JSONException exception) {
            // JSONException is checked; sneakyThrow rethrows it unchanged without a throws clause.
            throw sneakyThrow(exception);
        }
    }

    public static final JSONObject buildError(JSONObject request, String code, String message) {
        try {
            return new JSONObject().put("v", 1).put("type", "ERROR").put("requestId", request.optString("requestId")).put("payload", new JSONObject().put("code", code).put("message", message));
        } catch (JSONException exception) {
            throw sneakyThrow(exception);
        }
    }

    public final JSONObject buildCapabilities(JSONObject request, ClientSession session) {
        try {
            JSONObject responseObject = new JSONObject().put("v", 1).put("type", "CAPABILITIES").put("requestId", request.optString("requestId"));
            JSONArray methodsArray = new JSONArray().put("qrToken").put("srp6a-sha256");
            // leaseOwner compares the store's owner with this session's client; state reads
            // pairing while nobody owns the lease and occupied otherwise.
            JSONObject payloadObject = new JSONObject().put("deviceId", this.deviceId).put("leaseEpoch", session.leaseEpoch).put("authenticated", session.authenticated).put("leaseOwner", Objects.equals(this.store.ownerClientId, session.clientId)).put("pairingMethods", methodsArray).put("shortCodePairing", true).put("state", this.store.ownerClientId == null ? "pairing" : "occupied");
            String sessionId = session.sessionId;
            // A session carries a sessionId only once resumeLease has bound one.
            if (sessionId != null) {
                payloadObject.put("sessionId", sessionId);
            }
            // A token issued by QR pairing is delivered once, to an authenticated session only,
            // and then forgotten.
            String deliveredToken = session.authenticated ? (String) this.tokens.remove(session.clientId) : null;
            if (deliveredToken != null) {
                payloadObject.put("token", deliveredToken);
            }
            JSONObject capabilities = responseObject.put("payload", payloadObject);
            return capabilities;
        } catch (JSONException exception) {
            throw sneakyThrow(exception);
        }
    }

    /**
     * Handles a token reconnect: a verified token acquires the lease, and otherwise the session
     * stays unauthenticated at the epoch it came with.
     */
    public final PairResult decideReconnect(JSONObject request, ClientSession session) {
        JSONObject payload = request.optJSONObject("payload");
        String token = null;
        String rawClientId;
        if (payload != null) {
            rawClientId = payload.optString("clientId");
        } else {
            rawClientId = null;
        }
        // optString yields an empty string for a missing key, so null here only means no payload;
        // both cases end as an empty id.
        String clientId = rawClientId == null ? "" : rawClientId;
        // reconnectOnly can only resume an existing use; with no owner left it fails with
        // LEASE_STALE instead of starting a new lease.
        if (payload != null && payload.optBoolean("reconnectOnly") && this.store.ownerClientId == null) {
            return new PairResult(new ClientSession(clientId, session.leaseEpoch, false, null, null), new PairError("LEASE_STALE", "current use ended; an explicit connection is required"));
        }
        PairingStore pairingStore = this.store;
        if (payload != null) {
            token = payload.optString("token");
        }
        if (token == null) {
            token = "";
        }
        LeaseOutcome outcome;
        // Verifying and acquiring under one store lock keeps any other lease change from falling
        // between the token check and the grant.
        synchronized (pairingStore) {
            if (!pairingStore.verifyToken(clientId, token)) {
                // A failed token is reported as Vacant, which below yields an unauthenticated
                // session with no error.
                outcome = Vacant.INSTANCE;
            } else {
                outcome = pairingStore.acquireLease(clientId);
            }
        }
        PairResult result;
        if (outcome instanceof Granted) {
            Granted granted = (Granted) outcome;
            // Only a grant with changed set goes through retireEpoch; a grant without it leaves
            // retired ids and pending exchanges alone.
            if (granted.changed) {
                retireEpoch(granted.leaseEpoch);
            }
            result = new PairResult(new ClientSession(clientId, granted.leaseEpoch, true, null, null));
        } else if (outcome.equals(Occupied.INSTANCE)) {
            result = new PairResult(new ClientSession(clientId, session.leaseEpoch, false, null, null), this.inUseError);
        } else {
            if (!outcome.equals(Vacant.INSTANCE)) {
                throw new NoWhenBranchMatchedException();
            }
            result = new PairResult(new ClientSession(clientId, session.leaseEpoch, false, null, null));
        }
        return result;
    }

    /**
     * Binds a connection epoch and session id to a session that holds the current lease, returning
     * the updated session or null when any check fails. Example: counter 7, session epoch 7,
     * payload leaseEpoch 7, connectionEpoch 3, sessionId s1, and a session with no epoch or id
     * yet; nothing is switching and s1 is not retired, so the same session returns bound to 3 and
     * s1.
     */
    public final ClientSession resumeLease(JSONObject request, ClientSession pairingClient, String command) {
        JSONObject payload = request.optJSONObject("payload");
        if (payload == null) {
            return null;
        }
        if (!Objects.equals(payload.optString("deviceId"), this.deviceId)) {
            return null;
        }
        long owner = this.store.leaseCounter;
        // All three epochs must equal the store's counter and the client must hold the lease now;
        // a missing leaseEpoch reads as Long.MIN_VALUE.
        if (this.store.isLeaseCurrent(pairingClient.clientId, owner) && pairingClient.leaseEpoch == owner && payload.optLong("leaseEpoch", Long.MIN_VALUE) == owner
                && payload.has("connectionEpoch") && payload.has("sessionId")) {
            long connectionEpoch = payload.optLong("connectionEpoch", Long.MIN_VALUE);
            String sessionId = payload.optString("sessionId");
            // Long.MIN_VALUE is what optLong returns for an unusable value, so it is rejected.
            if (connectionEpoch != Long.MIN_VALUE) {
                if (!StringsKt.isBlank(sessionId)) {
                    Long offset = pairingClient.connectionEpoch;
                    String currentSessionId = pairingClient.sessionId;
                    Set bindings = this.retiredSessions;
                    SessionBinding returnSession;
                    // Once a session has a connection epoch, only the same value is accepted, so
                    // later resumes cannot change it.
                    if (!StringsKt.isBlank(sessionId) && (offset == null || offset.longValue() == connectionEpoch)) {
                        // A switch to another session id is only allowed for certain commands,
                        // and retired session ids may only be reused by a restricted set of commands.
                        boolean switching = currentSessionId != null && !currentSessionId.equals(sessionId);
                        // Leaving a retired session id is allowed for calibration commands.
                        boolean fromRetired = switching && CommandSets.calibrationCommands.contains(command) && bindings.contains(currentSessionId);
                        Set rebind = CommandSets.beginCommands;
                        // The switch must be permitted; the target id must not be retired unless
                        // the command is read-only, RELEASE, or a begin command that switches; and
                        // leaving a live id needs fewer than 1024 retired ids.
                        if ((!switching || rebind.contains(command) || fromRetired) && (!bindings.contains(sessionId) || CommandSets.readOnlyCommands.contains(command)
                                || command.equals("RELEASE") || switching && rebind.contains(command))
                                && (!switching || bindings.contains(currentSessionId) || bindings.size() < 1024)) {
                            Long epoch = connectionEpoch;
                            returnSession = new SessionBinding(epoch, sessionId);
                        } else {
                            returnSession = null;
                        }
                    } else {
                        returnSession = null;
                    }
                    if (returnSession == null) {
                        return null;
                    }
                    String existingId = pairingClient.sessionId;
                    Set retired = this.retiredSessions;
                    // This size check covers every bind, not only switches: with 1024 or more
                    // retired ids, a session whose current id is still live cannot rebind.
                    if (existingId != null && !retired.contains(existingId) && retired.size() >= 1024) {
                        return null;
                    }
                    return new ClientSession(pairingClient.clientId, pairingClient.leaseEpoch, pairingClient.authenticated, returnSession.connectionEpoch, returnSession.sessionId);
                }
            }
        }
        return null;
    }

    /**
     * Runs one SRP phase and, when the handler reports an authenticated client with a session
     * token, turns that into a lease.
     */
    public final JSONObject handlePairing(JSONObject request) {
        try {
            PairingHandler handler = this.requests;
            HandlerResult result;
            // The handler lock covers only the phase dispatch and is released before the store
            // lock below is taken.
            synchronized (handler) {
                JSONObject payload = request.optJSONObject("payload");
                if (payload == null) {
                    result = PairingHandler.errorResponse(request, "PAIR_CODE_INVALID", "pairing payload is missing");
                } else if (!Objects.equals(payload.optString("method"), "srp6a-sha256")) {
                    result = PairingHandler.errorResponse(request, "UNSUPPORTED", "pairing method is unsupported");
                } else {
                    String string = payload.optString("phase");
                    // optString does not return null for a missing key, so an absent phase falls
                    // to the default branch.
                    if (string != null) {
                        switch (string) {
                            case "begin":
                                result = handler.startPairing(request, payload);
                                break;
                            case "proof":
                                result = handler.sendServerProof(request, payload);
                                break;
                            case "exchange":
                                result = handler.completePairing(request, payload);
                                break;
                            default:
                                result = PairingHandler.errorResponse(request, "PAIR_CODE_INVALID", "pairing phase is invalid");
                                break;
                        }
                    } else {
                        result = PairingHandler.errorResponse(request, "PAIR_CODE_INVALID", "pairing phase is invalid");
                    }
                }
            }
            if (result.authenticated) {
                String clientId = result.clientId;
                if (clientId != null) {
                    String sessionToken = result.sessionToken;
                    if (sessionToken != null) {
                        PairingStore pairingStore = this.store;
                        LeaseOutcome currentOwner;
                        synchronized (pairingStore) {
                            // The owner and counter are captured before acquireLease so they can
                            // be put back if storing the pairing fails.
                            String previousOwner = pairingStore.ownerClientId;
                            long previousEpoch = pairingStore.leaseCounter;
                            currentOwner = pairingStore.acquireLease(clientId);
                            // Roll the lease back when the paired client could not be stored.
                            if (currentOwner instanceof Granted && !pairingStore.pair(clientId, sessionToken)) {
                                pairingStore.ownerClientId = previousOwner;
                                pairingStore.leaseCounter = previousEpoch;
                                // The persisted epoch is restored too, so memory and preferences
                                // agree on the counter after the rollback.
                                SharedPreferences.Editor editor = pairingStore.prefs.edit();
                                editor.putLong("leaseEpoch", previousEpoch);
                                editor.apply();
                                // Treated as Vacant, so the client gets LEASE_STALE rather than a
                                // lease without a stored pairing.
                                currentOwner = Vacant.INSTANCE;
                            }
                        }
                        JSONObject response;
                        if (currentOwner instanceof Granted) {
                            Granted granted = (Granted) currentOwner;
                            if (granted.changed) {
                                retireEpoch(granted.leaseEpoch);
                            }
                            // Adds deviceId and the granted epoch to the handler's own payload;
                            // getJSONObject throws if that response has no payload object.
                            result.response.getJSONObject("payload").put("deviceId", this.deviceId).put("leaseEpoch", granted.leaseEpoch);
                            response = result.response;
                        } else if (currentOwner.equals(Occupied.INSTANCE)) {
                            PairError inUse = this.inUseError;
                            response = buildError(request, inUse.code, inUse.message);
                        } else {
                            if (!(currentOwner instanceof Vacant)) {
                                throw new NoWhenBranchMatchedException();
                            }
                            response = buildError(request, "LEASE_STALE", "projector lease is unavailable");
                        }
                        return response;
                    }
                }
            }
            return result.response;
        } catch (JSONException exception) {
            throw sneakyThrow(exception);
        }
    }

    /**
     * Example: generation starts at 0, so after two releases it is 2 and a connection with id 1 is
     * no longer current.
     */
    public final synchronized boolean isCurrentConnection(Connection connection) {
        return !this.closed && connection.connectionId == this.generation;
    }

    /**
     * Ends every connection's currency; called by the server before it closes its sockets.
     */
    public final synchronized void close() {
        this.closed = true;
    }

    /**
     * Pairs by the QR token. Under the store lock a blank client id, blank token or wrong token
     * gives Vacant and another owner gives Occupied. A match acquires the lease, stores a token
     * made from 32 random bytes under token_ plus the client id, and rotates the code so each code
     * works once.
     */
    public final PairResult handleQrPairing(JSONObject request, ClientSession session) {
        JSONObject cid = request.optJSONObject("payload");
        String rawClientId;
        if (cid != null) {
            rawClientId = cid.optString("clientId");
        } else {
            rawClientId = null;
        }
        String q = rawClientId == null ? "" : rawClientId;
        JSONObject transferField = request.optJSONObject("payload");
        String refId;
        if (transferField != null) {
            refId = transferField.optString("code");
        } else {
            refId = null;
        }
        if (refId != null && !StringsKt.isBlank(refId)) {
            // Any non-blank code is refused whatever its value; short codes must go through the
            // SRP flow.
            return new PairResult(new ClientSession(q, session.leaseEpoch, false, null, null), new PairError("PAIR_CODE_INVALID", "use the reviewed PAKE pairing flow"));
        }
        PairingStore store = this.store;
        String qrToken;
        if (transferField != null) {
            qrToken = transferField.optString("qrToken");
        } else {
            qrToken = null;
        }
        if (qrToken == null) {
            qrToken = "";
        }
        Pair result;
        synchronized (store) {
            if (StringsKt.isBlank(q)) {
                result = new Pair(Vacant.INSTANCE, null);
            } else if (store.ownerClientId != null && !Objects.equals(store.ownerClientId, q)) {
                result = new Pair(Occupied.INSTANCE, null);
            } else if (!StringsKt.isBlank(qrToken)) {
                // A missing or expired code is replaced before comparing, so an expired token is
                // checked against the new code.
                if (store.qrToken.length() == 0 || System.currentTimeMillis() >= store.qrExpiry) {
                    store.rotatePairingCode();
                }
                if (qrToken.equals(store.qrToken)) {
                    LeaseOutcome lease = store.acquireLease(q);
                    if (lease instanceof Granted) {
                        byte[] bytes = new byte[32];
                        store.random.nextBytes(bytes);
                        String issuedToken = SrpUtils.toHex(bytes);
                        store.prefs.edit().putString("token_".concat(q), issuedToken).apply();
                        store.rotatePairingCode();
                        result = new Pair(lease, issuedToken);
                    } else {
                        // A lease refused by acquireLease is reported as Vacant, not Occupied.
                        result = new Pair(Vacant.INSTANCE, null);
                    }
                } else {
                    result = new Pair(Vacant.INSTANCE, null);
                }
            } else {
                result = new Pair(Vacant.INSTANCE, null);
            }
        }
        LeaseOutcome lease = (LeaseOutcome) result.getFirst();
        PairResult pairResult;
        if (lease instanceof Vacant) {
            pairResult = new PairResult(new ClientSession(q, session.leaseEpoch, false, null, null));
        } else if (Objects.equals(lease, Occupied.INSTANCE)) {
            pairResult = new PairResult(new ClientSession(q, session.leaseEpoch, false, null, null), this.inUseError);
        } else {
            if (!(lease instanceof Granted)) {
                throw new NoWhenBranchMatchedException();
            }
            // When no token was issued, the one already stored for this client is used instead.
            String token = (String) result.getSecond();
            if (token == null) {
                PairingStore tokenStore = this.store;
                String key = "token_".concat(q);
                token = tokenStore.prefs.getString(key, null);
            }
            if (token != null) {
                // Held for a single delivery by buildCapabilities to this client's authenticated
                // session.
                this.tokens.put(q, token);
            }
            Granted granted = (Granted) lease;
            if (granted.changed) {
                retireEpoch(granted.leaseEpoch);
            }
            pairResult = new PairResult(new ClientSession(q, granted.leaseEpoch, true, null, null));
        }
        return pairResult;
    }

    /**
     * Only the current holder at that epoch can release; otherwise it returns false and changes
     * nothing. On success the owner is cleared in memory and preferences, the epoch is bumped, the
     * code is rotated, and then the generation, retired ids, tokens and pending exchanges are
     * reset, each under its own lock.
     */
    public final boolean release(String clientId, long leaseEpoch, Connection closedConnection) {
        PairingStore pairingStore = this.store;
        synchronized (pairingStore) {
            if (!pairingStore.isLeaseCurrent(clientId, leaseEpoch)) {
                return false;
            }
            pairingStore.ownerClientId = null;
            pairingStore.prefs.edit().remove("ownerClientId").apply();
            pairingStore.bumpLeaseEpoch();
            pairingStore.rotatePairingCode();
        }
        synchronized (this) {
            this.generation += 1L;
            this.retiredSessions.clear();
            this.tokens.clear();
        }
        PairingHandler handler = this.requests;
        synchronized (handler) {
            handler.pendingExchanges.clear();
        }
        // Listeners run after all locks are released, and the epoch they get is read after the
        // bump.
        this.connectionListener.invoke(closedConnection);
        this.epochCallback.invoke(this.store.leaseCounter);
        return true;
    }

    /**
     * Runs within this class when a grant changes the epoch: it forgets retired session ids and
     * pending SRP exchanges, then reports the new epoch.
     */
    public final void retireEpoch(long j) {
        this.retiredSessions.clear();
        PairingHandler handler = this.requests;
        synchronized (handler) {
            handler.pendingExchanges.clear();
        }
        Long epoch = j;
        this.epochCallback.invoke(epoch);
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at each call and the cast is erased, so the checked
        // exception escapes; the return type only lets callers write throw.
        throw (T) thrown;
    }
}

package app.pairing;

import java.math.BigInteger;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

import app.projector.glue.ActionTask;

/**
 * Handles the SRP-6a six-digit-code pairing exchange.
 */
public final class PairingHandler {
  private static final long EXCHANGE_TTL_MS = 30_000L;
  private static final int MAX_PENDING_EXCHANGES = 64;
  private static final int MAX_ATTEMPTS_PER_WINDOW = 5;
  private static final long ATTEMPT_WINDOW_MS = 60_000L;

  public final PairingStore pairingStore;
  public final String deviceId;
  public final ActionTask tlsIdentity;
  public final ConcurrentHashMap<String, PendingPairing> pendingExchanges =
      new ConcurrentHashMap<>();

  public PairingHandler(PairingStore pairingStore, String deviceId, ActionTask tlsIdentity) {
    this.pairingStore = pairingStore;
    this.deviceId = deviceId;
    this.tlsIdentity = tlsIdentity;
  }

  public HandlerResult startPairing(JSONObject request, JSONObject payload) throws JSONException {
    String clientId = trimWhitespace(payload.optString("clientId"));
    String suppliedFingerprint = normalizeSha256(payload.optString("certificateSha256"));
    String localFingerprint = normalizeSha256((String) tlsIdentity.invoke());
    if (suppliedFingerprint == null || localFingerprint == null || !suppliedFingerprint.equals(localFingerprint)) {
      return errorResponse(request, "PAIR_CERT_MISMATCH", "TLS certificate identity does not match projector");
    }
    if (SrpUtils.isBlank(clientId) || clientId.length() > 128) {
      return errorResponse(request, "PAIR_CODE_INVALID", "client identity is invalid");
    }
    String owner = pairingStore.ownerClientId;
    if (owner != null && !owner.equals(clientId)) {
      return errorResponse(
          request, "PROJECTOR_IN_USE", "return to the pairing screen after the current use ends");
    }

    pendingExchanges.entrySet().removeIf(entry -> entry.getValue().expiresAtMillis <= System.currentTimeMillis());
    if (pendingExchanges.size() >= MAX_PENDING_EXCHANGES) {
      return errorResponse(request, "RATE_LIMITED", "too many pairing exchanges; try again later");
    }
    String identity = clientId + "\u0000" + deviceId + "\u0000" + localFingerprint;
    Object result;
    synchronized (pairingStore) {
      if (SrpUtils.isBlank(identity)) {
        result = ServerChallengeResult.Invalid.INSTANCE;
      } else if (System.currentTimeMillis() >= pairingStore.codeExpiry) {
        result = ServerChallengeResult.Expired.INSTANCE;
      } else {
        // Attempts against the pairing code are counted per projector identity, whatever the
        // client identity, in a window that starts with the first attempt
        long now = System.currentTimeMillis();
        LinkedHashMap<String, AttemptWindow> attempts = pairingStore.attempts;
        String attemptKey = deviceId + "\u0000" + localFingerprint;
        AttemptWindow attempt = attempts.get(attemptKey);
        boolean limited = false;
        if (attempt != null && now - attempt.windowStart < ATTEMPT_WINDOW_MS) {
          if (attempt.count >= MAX_ATTEMPTS_PER_WINDOW) {
            limited = true;
          } else {
            attempts.put(attemptKey, new AttemptWindow(attempt.windowStart, attempt.count + 1));
          }
        } else {
          attempts.put(attemptKey, new AttemptWindow(now, 1));
        }
        if (limited) {
          result = ServerChallengeResult.RateLimited.INSTANCE;
        } else {
          ServerCredentials generated = SrpUtils.generateCredentials(
              identity, pairingStore.pairingCode, pairingStore.codeExpiry, pairingStore.random);
          result = new Ready(generated);
        }
      }
    }
    if (result instanceof ServerChallengeResult.RateLimited) {
      return errorResponse(request, "RATE_LIMITED", "too many pairing attempts; try again later");
    }
    if (result instanceof ServerChallengeResult.Expired) {
      return errorResponse(request, "PAIR_EXPIRED", "pairing code has expired; refresh it on the projector");
    }
    if (!(result instanceof Ready ready)) {
      return errorResponse(request, "PAIR_CODE_INVALID", "pairing identity is invalid");
    }
    ServerCredentials credentials = ready.credentials;
    String pairingId = UUID.randomUUID().toString();
    long exchangeExpiry = Math.min(credentials.expiresAtMillis, System.currentTimeMillis() + EXCHANGE_TTL_MS);
    pendingExchanges.put(
        pairingId,
        new PendingPairing(pairingId, clientId, localFingerprint, identity, credentials, exchangeExpiry));
    JSONObject responsePayload = new JSONObject();
    responsePayload.put("method", "srp6a-sha256");
    responsePayload.put("phase", "challenge");
    responsePayload.put("pairingId", pairingId);
    responsePayload.put("salt", SrpUtils.toHex(credentials.salt));
    responsePayload.put("expiresAt", exchangeExpiry);
    responsePayload.put("certificateSha256", localFingerprint);
    JSONObject response = wrapMessage(request, "PAIR_CHALLENGE", responsePayload);
    return new HandlerResult(response, null, false, null);
  }

  public HandlerResult sendServerProof(JSONObject request, JSONObject payload) throws JSONException {
    PendingPairing pending = findPendingExchange(payload);
    if (pending == null) {
      return errorResponse(request, "PAIR_CODE_INVALID", "pairing exchange is missing or expired");
    }
    BigInteger clientPublic = parsePublicValue(payload.optString("A"));
    if (clientPublic == null) {
      return rejectExchange(request, pending);
    }
    try {
      SrpSession server = pending.server = new SrpSession(pending.credentials);
      JSONObject responsePayload = new JSONObject();
      responsePayload.put("method", "srp6a-sha256");
      responsePayload.put("phase", "server-proof");
      responsePayload.put("pairingId", pending.pairingId);
      responsePayload.put("B", SrpUtils.toPaddedHex(server.serverPublic, (SrpUtils.SRP_GROUP.getN().bitLength() + 7) / 8));
      responsePayload.put("certificateSha256", pending.certificateSha256);
      JSONObject response = wrapMessage(request, "PAIR_CHALLENGE", responsePayload);
      return new HandlerResult(response, null, false, null);
    } catch (Throwable ignored) {
      return rejectExchange(request, pending);
    }
  }

  public HandlerResult rejectExchange(JSONObject request, PendingPairing pending) throws JSONException {
    pendingExchanges.remove(pending.pairingId);
    return errorResponse(request, "PAIR_CODE_INVALID", "pairing code is invalid");
  }

  public HandlerResult completePairing(JSONObject request, JSONObject payload) throws JSONException {
    PendingPairing pending = findPendingExchange(payload);
    if (pending == null) {
      return errorResponse(request, "PAIR_CODE_INVALID", "pairing proof is missing or expired");
    }
    SrpSession server = pending.server;
    if (server == null) {
      return rejectExchange(request, pending);
    }
    BigInteger clientProof = parsePublicValue(payload.optString("M1"));
    if (clientProof == null) {
      return rejectExchange(request, pending);
    }
    try {
      BigInteger clientPublic = parsePublicValue(payload.optString("A"));
      if (clientPublic == null) {
        throw new IllegalStateException("client public key missing");
      }
      BigInteger serverProof = server.verifyClientProof(clientPublic, clientProof);
      String proofToken = server.computeProofToken(
          pending.clientId, deviceId, pending.certificateSha256, pending.pairingId);
      pendingExchanges.remove(pending.pairingId);
      JSONObject responsePayload = new JSONObject();
      responsePayload.put("method", "srp6a-sha256");
      responsePayload.put("phase", "complete");
      responsePayload.put("authenticated", true);
      responsePayload.put("M2", SrpUtils.toPaddedHex(serverProof, 32));
      responsePayload.put("certificateSha256", pending.certificateSha256);
      JSONObject response = wrapMessage(request, "PAIR_COMPLETE", responsePayload);
      return new HandlerResult(response, pending.clientId, true, proofToken);
    } catch (Throwable ignored) {
      return rejectExchange(request, pending);
    }
  }

  public PendingPairing findPendingExchange(JSONObject payload) {
    PendingPairing pending = pendingExchanges.get(payload.optString("pairingId"));
    if (pending == null) {
      return null;
    }
    if (Objects.equals(payload.optString("pairingId"), pending.pairingId)
        && System.currentTimeMillis() < pending.expiresAtMillis) {
      return pending;
    }
    pendingExchanges.remove(pending.pairingId);
    return null;
  }

  public static JSONObject wrapMessage(JSONObject request, String type, JSONObject payload) throws JSONException {
    return new JSONObject()
        .put("v", 1)
        .put("type", type)
        .put("requestId", request.optString("requestId"))
        .put("payload", payload);
  }

  public static HandlerResult errorResponse(JSONObject request, String code, String message)
      throws JSONException {
    JSONObject payload = new JSONObject().put("code", code).put("message", message);
    return new HandlerResult(wrapMessage(request, "ERROR", payload), null, false, null);
  }

  public static String normalizeSha256(String value) {
    String normalized = value.toLowerCase(Locale.ROOT).replace(":", "").replace(" ", "");
    return normalized.length() == 64 && normalized.chars().allMatch(
            ch -> "0123456789abcdef".indexOf(ch) >= 0)
        ? normalized
        : null;
  }

  public static BigInteger parsePublicValue(String encoded) {
    try {
      BigInteger value = SrpUtils.parseHex(encoded);
      if (value.signum() <= 0 || value.compareTo(SrpUtils.SRP_GROUP.getN()) >= 0) {
        throw new IllegalArgumentException("Failed requirement.");
      }
      return value;
    } catch (Throwable ignored) {
      return null;
    }
  }

  // Removes leading and trailing whitespace, including Unicode space characters
  private static String trimWhitespace(String value) {
    int start = 0;
    int end = value.length();
    while (start < end && SrpUtils.isWhitespace(value.charAt(start))) {
      start++;
    }
    while (end > start && SrpUtils.isWhitespace(value.charAt(end - 1))) {
      end--;
    }
    return value.substring(start, end);
  }
}

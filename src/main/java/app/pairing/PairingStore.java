/*
 * Keeps the projector's pairing state: a six-digit code and a QR token built from 32 random bytes,
 * both expiring after five minutes, per-client tokens saved in shared preferences, and a
 * single-owner lease tracked by an epoch counter that is also saved there. Construction starts a
 * fresh epoch and removes any saved owner, so leases granted before a restart no longer pass
 * isLeaseCurrent. acquireLease grants or refuses the lease, and a successful pair rotates the code
 * and token and clears the attempt map. The lease, pairing and rotation methods synchronize on the
 * store.
 */
package app.pairing;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.regex.Pattern;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

public final class PairingStore {
    public final SharedPreferences prefs;
    public final SecureRandom random;
    /**
     * Volatile so a reader that does not hold the store's lock still sees the latest code and
     * expiry written by rotatePairingCode.
     */
    public volatile String pairingCode;
    public volatile long codeExpiry;
    public volatile String ownerClientId;
    public volatile long leaseCounter;
    public volatile String qrToken;
    public volatile long qrExpiry;
    /**
     * Raw map of attempt records, emptied on every code rotation.
     */
    public final LinkedHashMap attempts;

    public PairingStore(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        SharedPreferences prefs = context.getSharedPreferences("projector_pairing", Context.MODE_PRIVATE);
        Intrinsics.checkNotNullExpressionValue(prefs, "getSharedPreferences(...)");
        this.prefs = prefs;
        this.random = new SecureRandom();
        this.attempts = new LinkedHashMap();
        // six-digit code, valid for five minutes
        this.pairingCode = String.valueOf(this.random.nextInt(900000) + 100000);
        this.codeExpiry = System.currentTimeMillis() + 300000;

        byte[] tokenBytes = new byte[32];
        this.random.nextBytes(tokenBytes);
        this.qrToken = SrpUtils.toHex(tokenBytes);
        this.qrExpiry = System.currentTimeMillis() + 300000;

        // A missing key reads as 0, so the first start uses epoch 1; a saved epoch of 7 becomes 8,
        // so every lease issued before the restart is stale.
        long previousEpoch = this.prefs.getLong("leaseEpoch", 0L);
        this.leaseCounter = previousEpoch + 1L;
        // The owner is removed from the saved prefs as well, so no client holds the lease after
        // construction.
        this.prefs.edit().remove("ownerClientId").putLong("leaseEpoch", this.leaseCounter).apply();
    }

    public final synchronized LeaseOutcome acquireLease(String clientId) {
        LeaseOutcome result;
        Intrinsics.checkNotNullParameter(clientId, "clientId");
        // A blank id yields Vacant and changes neither the owner nor the epoch.
        if (StringsKt.isBlank(clientId)) {
            result = Vacant.INSTANCE;
        } else if (this.ownerClientId != null && !Intrinsics.areEqual(this.ownerClientId, clientId)) {
            result = Occupied.INSTANCE;
        } else {
            boolean changed = !Intrinsics.areEqual(this.ownerClientId, clientId);
            this.ownerClientId = clientId;
            // A new owner bumps the epoch so that sessions tied to the old epoch turn stale, while
            // the same owner asking again keeps it; e.g. owner A at epoch 5 gets Granted(5,
            // false), but B on a vacant lease at epoch 5 gets Granted(6, true).
            long epoch = changed ? bumpLeaseEpoch() : this.leaseCounter;
            result = new Granted(epoch, changed);
        }
        return result;
    }

    public final synchronized long bumpLeaseEpoch() {
        this.leaseCounter++;
        // apply() saves in the background; isLeaseCurrent checks the in-memory counter, which is
        // already updated.
        this.prefs.edit().putLong("leaseEpoch", this.leaseCounter).apply();
        return this.leaseCounter;
    }

    public final boolean verifyToken(String clientId, String token) {
        String key = "token_".concat(clientId);
        String stored = this.prefs.getString(key, null);
        // A client with no saved token fails, whatever token it presents.
        if (stored == null) {
            return false;
        }
        byte[] storedBytes = stored.getBytes(Charsets.UTF_8);
        Intrinsics.checkNotNullExpressionValue(storedBytes, "getBytes(...)");
        byte[] tokenBytes = token.getBytes(Charsets.UTF_8);
        Intrinsics.checkNotNullExpressionValue(tokenBytes, "getBytes(...)");
        // MessageDigest.isEqual compares the full UTF-8 byte arrays; tokens of different lengths
        // never match.
        return MessageDigest.isEqual(storedBytes, tokenBytes);
    }

    public final synchronized boolean pair(String clientId, String token) {
        boolean result = false;
        Intrinsics.checkNotNullParameter(clientId, "clientId");
        Intrinsics.checkNotNullParameter(token, "token");
        // Only a non-blank id and a 64-character token made of lowercase hex digits are accepted.
        if (!StringsKt.isBlank(clientId) && token.length() == 64) {
            Pattern hexCheck = Pattern.compile("[0-9a-f]+");
            Intrinsics.checkNotNullExpressionValue(hexCheck, "compile(...)");
            if (!hexCheck.matcher(token).matches()) {
                return false;
            }
            // Once the code has expired, pairing fails and the token is not stored.
            if (System.currentTimeMillis() < this.codeExpiry) {
                String key = "token_".concat(clientId);
                this.prefs.edit().putString(key, token).apply();
                // After a success the code, QR token and both expiries are renewed and the
                // recorded attempts are cleared.
                rotatePairingCode();
                result = true;
            }
        }
        return result;
    }

    public final synchronized boolean isLeaseCurrent(String clientId, long leaseEpoch) {
        Intrinsics.checkNotNullParameter(clientId, "clientId");
        // True only for the present owner holding the exact latest epoch; any bump from
        // acquireLease or bumpLeaseEpoch makes older epochs stale.
        return !StringsKt.isBlank(clientId) && Intrinsics.areEqual(this.ownerClientId, clientId) && leaseEpoch == this.leaseCounter;
    }

    public final synchronized void rotatePairingCode() {
        this.pairingCode = String.valueOf(this.random.nextInt(900000) + 100000);
        this.codeExpiry = System.currentTimeMillis() + 300000;

        byte[] tokenBytes = new byte[32];
        this.random.nextBytes(tokenBytes);
        this.qrToken = SrpUtils.toHex(tokenBytes);
        this.qrExpiry = System.currentTimeMillis() + 300000;

        // Attempts count against one code only, so a fresh code starts with an empty map.
        this.attempts.clear();
    }
}

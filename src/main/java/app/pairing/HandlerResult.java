/*
 * Immutable outcome of one SRP pairing phase: the JSON reply plus, when authentication succeeded,
 * the client id and session token that PairingController.handlePairing uses to grant the lease and
 * store the pairing.
 */
package app.pairing;

import java.util.Objects;

import org.json.JSONObject;

public final class HandlerResult {
    public final JSONObject response;
    public final String clientId;
    /**
     * Only when this is true and both clientId and sessionToken are non-null does the controller
     * try to take the lease; otherwise response is sent as it is.
     */
    public final boolean authenticated;
    public final String sessionToken;

    public HandlerResult(JSONObject response, String clientId, boolean authenticated, String sessionToken) {
        this.response = response;
        this.clientId = clientId;
        this.authenticated = authenticated;
        this.sessionToken = sessionToken;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof HandlerResult)) {
            return false;
        }
        HandlerResult handlerResult = (HandlerResult) other;
        if (!Objects.equals(this.response, handlerResult.response)) {
            return false;
        }
        if (!Objects.equals(this.clientId, handlerResult.clientId)) {
            return false;
        }
        if (this.authenticated != handlerResult.authenticated) {
            return false;
        }
        return Objects.equals(this.sessionToken, handlerResult.sessionToken);
    }

    @Override
    public final int hashCode() {
        // Combines fields in declaration order with the usual multiplier 31; response is
        // dereferenced directly, while a null clientId or sessionToken counts as 0.
        int hashCode = ((this.response.hashCode() * 31) + (this.clientId != null ? this.clientId.hashCode() : 0)) * 31;
        int hashCode2 = ((hashCode + Boolean.hashCode(this.authenticated)) * 31) + (this.sessionToken != null ? this.sessionToken.hashCode() : 0);
        return hashCode2;
    }

    @Override
    public final String toString() {
        return "Result(response=" + this.response + ", clientId=" + this.clientId + ", authenticated=" + this.authenticated + ", sessionToken=" + this.sessionToken + ')';
    }
}

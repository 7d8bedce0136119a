/*
 * Value pair of a nullable connection epoch and a nullable session id, with field-by-field equals,
 * a matching hashCode and a readable toString.
 */
package app.pairing;

import kotlin.jvm.internal.Intrinsics;

public final class SessionBinding {
    public final Long connectionEpoch;
    public final String sessionId;

    public SessionBinding(Long connectionEpoch, String sessionId) {
        this.connectionEpoch = connectionEpoch;
        this.sessionId = sessionId;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SessionBinding)) {
            return false;
        }
        SessionBinding sessionBinding = (SessionBinding) obj;
        if (!Intrinsics.areEqual(this.connectionEpoch, sessionBinding.connectionEpoch)) {
            return false;
        }
        return Intrinsics.areEqual(this.sessionId, sessionBinding.sessionId);
    }

    public int hashCode() {
        Long l = this.connectionEpoch;
        int i = 0;
        // Each null field hashes as 0, so two all-null bindings both hash to 0*31+0 = 0, in line
        // with areEqual treating null as equal to null.
        int hashCode = (l == null ? 0 : l.hashCode()) * 31;
        String str = this.sessionId;
        if (str != null) {
            i = str.hashCode();
        }
        return hashCode + i;
    }

    public String toString() {
        return "SessionBinding(connectionEpoch=" + this.connectionEpoch + ", sessionId=" + ((Object) this.sessionId) + ')';
    }
}

/*
 * Result of a pairing or reconnect decision: the session the connection should carry next, plus an
 * error when the step failed. RequestTask stores the session on the connection first and only then
 * checks the error to choose its reply, so a failed step can still change the connection's
 * session.
 */
package app.pairing;

import kotlin.jvm.internal.Intrinsics;

public final class PairResult {
    public final ClientSession session;
    public final PairError error;

    /**
     * Success form: the error is left null, which RequestTask reads as no failure.
     */
    public PairResult(ClientSession session) {
        this.session = session;
        this.error = null;
    }

    public PairResult(ClientSession session, PairError error) {
        this.session = session;
        this.error = error;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PairResult)) {
            return false;
        }
        PairResult other = (PairResult) o;
        ClientSession otherSession = other.session;
        if (!Intrinsics.areEqual(this.session, otherSession)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.error, other.error)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        int h = this.session.hashCode() * 31;
        PairError error = this.error;
        // A null error adds 0, so two results that differ only in having no error hash by session
        // alone.
        return h + (error == null ? 0 : error.hashCode());
    }

    @Override
    public final String toString() {
        return "PairResult(session=" + this.session + ", error=" + this.error + ")";
    }
}

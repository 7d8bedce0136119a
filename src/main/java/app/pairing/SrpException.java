/*
 * Checked error raised by SRP session steps that carries an integer kind: the no-argument
 * constructor sets 1, the message-only and message-with-flag constructors set 0, and the last
 * constructor takes it directly.
 */
package app.pairing;

public final class SrpException extends Exception {
    public final int kind;

    public SrpException() {
        super();
        kind = 1;
    }

    public SrpException(String message, int kind) {
        super(message);
        this.kind = kind;
    }

    public SrpException(String message, boolean flag) {
        super(message);
        kind = 0;
    }

    public SrpException(String message) {
        super(message);
        kind = 0;
    }

    @Override
    public Throwable getCause() {
        // Kind 2, which verifyClientProof uses for every failure it raises, makes getCause report
        // null.
        switch (kind) {
            case 2:
                return null;
            default:
                return super.getCause();
        }
    }
}

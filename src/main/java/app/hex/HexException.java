/*
 * Unchecked exception whose getCause returns the public cause field, which stays null until a
 * caller sets it.
 */
package app.hex;

public final class HexException extends IllegalStateException {

    public Throwable cause;

    @Override
    public final Throwable getCause() {
        return cause;
    }

    public HexException(String message) {
        super(message);
    }
}

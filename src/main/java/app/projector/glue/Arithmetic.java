/*
 * Returns i minus one, e.g. 5 gives 4, while zero makes throw null raise a NullPointerException.
 */
package app.projector.glue;

public abstract class Arithmetic {
    public static int decrement(int i) {
        if (i == 0) {
            throw null;
        }
        return i - 1;
    }
}

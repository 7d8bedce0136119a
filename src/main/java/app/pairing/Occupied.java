package app.pairing;

/**
 * Another client holds the lease.
 */
public final class Occupied implements LeaseOutcome {
    public static final Occupied INSTANCE = new Occupied();

    private Occupied() {
    }
}

package app.pairing;

/**
 * No lease was granted and there is no error to report.
 */
public final class Vacant implements LeaseOutcome {
    public static final Vacant INSTANCE = new Vacant();

    private Vacant() {
    }
}

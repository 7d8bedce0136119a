package app.pairing;

/**
 * Result of a lease request: Granted, Vacant (no grant and no error) or Occupied (another client
 * holds the lease).
 */
public sealed interface LeaseOutcome permits Granted, Vacant, Occupied {
}

package app.pairing;

/**
 * Outcome of preparing an SRP challenge: Ready with fresh credentials, or why none was made.
 */
public sealed interface ServerChallengeResult
        permits ServerChallengeResult.Invalid, ServerChallengeResult.Expired, ServerChallengeResult.RateLimited, Ready {

    /** The pairing identity is blank. */
    final class Invalid implements ServerChallengeResult {
        public static final Invalid INSTANCE = new Invalid();

        private Invalid() {
        }
    }

    /** The pairing code has expired. */
    final class Expired implements ServerChallengeResult {
        public static final Expired INSTANCE = new Expired();

        private Expired() {
        }
    }

    /** Too many attempts in the current window. */
    final class RateLimited implements ServerChallengeResult {
        public static final RateLimited INSTANCE = new RateLimited();

        private RateLimited() {
        }
    }
}

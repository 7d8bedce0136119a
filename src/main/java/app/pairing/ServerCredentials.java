/*
 * Holds the salt, SRP verifier and expiry time built for one pairing exchange. The constructor
 * assigns the fields and then rejects any salt shorter than 16 bytes, and equality, hashing and
 * the text form all use these three fields.
 */
package app.pairing;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.Objects;

public final class ServerCredentials {
  public final byte[] salt;
  public final BigInteger verifier;
  public final long expiresAtMillis;

  public ServerCredentials(byte[] salt, BigInteger verifier, long expiresAtMillis) {
    this.salt = salt;
    this.verifier = verifier;
    this.expiresAtMillis = expiresAtMillis;
    // A null salt fails here with NullPointerException; generateCredentials passes a 32-byte salt,
    // so it clears this check.
    if (salt.length < 16) {
      throw new IllegalArgumentException("Failed requirement.");
    }
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof ServerCredentials)) {
      return false;
    }
    ServerCredentials other = (ServerCredentials) o;
    if (!Objects.equals(this.salt, other.salt)) {
      return false;
    }
    if (!Objects.equals(verifier, other.verifier)) {
      return false;
    }
    return expiresAtMillis == other.expiresAtMillis;
  }

  @Override
  public int hashCode() {
    // Folds the salt contents, the verifier hash and the expiry together with multiplier 31.
    int result = Arrays.hashCode(salt) * 31;
    result = (verifier.hashCode() + result) * 31;
    return Long.hashCode(expiresAtMillis) + result;
  }

  @Override
  public String toString() {
    return "ServerCredentials(salt=" + Arrays.toString(salt) + ", verifier=" + verifier
        + ", expiresAtMillis=" + expiresAtMillis + ")";
  }
}

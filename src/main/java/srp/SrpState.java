package srp;

import java.math.BigInteger;
import java.security.SecureRandom;

import org.bouncycastle.crypto.digests.SHA256Digest;

/**
 * Mutable values of one server-side SRP-6a session; SrpSession fills them in as the exchange
 * proceeds, and the values not yet computed stay null.
 */
public final class SrpState {
  public BigInteger n;
  public BigInteger g;
  public BigInteger verifier;
  public SecureRandom random;
  public SHA256Digest digest;
  public BigInteger privateValue;
  public BigInteger serverPublic;
  public BigInteger clientPublic;
  public BigInteger secret;
  public BigInteger clientProof;
}

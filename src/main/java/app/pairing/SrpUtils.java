/*
 * Shared SRP-6a helpers: one fixed group (a hex-encoded modulus N with generator 2), verifier
 * creation from an identity string and a six-digit code, and the hex and fixed-width encodings and
 * whitespace checks that pairing messages rely on when they are built and parsed.
 */
package app.pairing;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.params.SRP6GroupParameters;

public abstract class SrpUtils {
  public static final SRP6GroupParameters SRP_GROUP;

  static {
    BigInteger n = new BigInteger(
        "AC6BDB41324A9A9BF166DE5E1389582FAF72B6651987EE07FC3192943DB56050A37329CBB4A099ED8193E0757767A13DD52312AB4B03310DCD7F48A9DA04FD50E8083969EDB767B0CF6095179A163AB3661A05FBD5FAAAE82918A9962F0B93B855F97993EC975EEAA80D740ADBF4FF747359D041D5C33EA71D281E446B14773BCA97B43A23FB801676BD207A436C6481F1D2B9078717461A5B9D32E688F87748544523B524B0D57D5EA77A2775D2ECFA032CFBDBF52FB3786160279004E57AE6AF874E7303CE53299CCC041C7BC308D82A5698F3A8D0C38271AE35F8E9DBFBB694B5C803D89F7AE435DE236D525F54759B65E372FCD68EF20FA7111F9E4AFF73",
        16);
    BigInteger g = BigInteger.valueOf(2L);
    SRP6GroupParameters params = new SRP6GroupParameters(n, g);
    SRP_GROUP = params;
  }

  public static ServerCredentials generateCredentials(String identity, String pairingCode,
      long expiresAtMillis, SecureRandom random) {
    // The identity must hold at least one non-whitespace character and the code must be exactly
    // six ASCII digits, such as "012345"; anything else throws IllegalArgumentException.
    if (!isBlank(identity) && pairingCode.matches("[0-9]{6}")) {
      byte[] salt = new byte[32];
      random.nextBytes(salt);
      SHA256Digest sha256 = new SHA256Digest();
      BigInteger n = SRP_GROUP.getN();
      byte[] identityBytes = identity.getBytes(StandardCharsets.UTF_8);
      byte[] codeBytes = pairingCode.getBytes(StandardCharsets.UTF_8);
      byte[] hash = new byte[32];
      // x = H(salt | H(identity ":" code))
      sha256.update(identityBytes, 0, identityBytes.length);
      sha256.update((byte) ':');
      sha256.update(codeBytes, 0, codeBytes.length);
      // doFinal resets the digest, so the second pass hashes only the 32-byte salt followed by the
      // 32-byte inner hash.
      sha256.doFinal(hash, 0);
      sha256.update(salt, 0, 32);
      sha256.update(hash, 0, 32);
      sha256.doFinal(hash, 0);
      BigInteger x = new BigInteger(1, hash);
      // Returns the verifier v = g^x mod N with the salt, but not the code itself.
      BigInteger verifier = SRP_GROUP.getG().modPow(x, n);
      return new ServerCredentials(salt, verifier, expiresAtMillis);
    }
    throw new IllegalArgumentException("Failed requirement.");
  }

  public static String toPaddedHex(BigInteger value, int byteLength) {
    if (value.signum() < 0) {
      throw new IllegalArgumentException("Failed requirement.");
    }
    return toHex(toFixedBytes(value, byteLength));
  }

  public static BigInteger parseHex(String encoded) {
    // Accepts only bare hex digits in either case; a sign, a "0x" prefix or an empty string
    // throws.
    if (!isBlank(encoded) && encoded.matches("[0-9a-fA-F]+")) return new BigInteger(encoded, 16);
    throw new IllegalArgumentException("Failed requirement.");
  }

  public static byte[] toFixedBytes(BigInteger value, int byteLength) {
    byte[] encoded = value.toByteArray();
    // toByteArray adds a leading zero byte when the top bit is set, and that byte is skipped. For
    // example, 255 gives {0x00, 0xFF}, which has one significant byte; with a width of 2 it
    // becomes {0x00, 0xFF} again after the left padding.
    int offset = (encoded.length > 0 && encoded[0] == 0) ? 1 : 0;
    if (encoded.length - offset > byteLength) {
      throw new IllegalArgumentException("SRP value does not fit fixed width");
    }
    byte[] fixed = new byte[byteLength];
    // Right-aligns the value so that the remaining high bytes stay zero; zero encodes as all
    // zeros.
    int destinationOffset = byteLength - (encoded.length - offset);
    System.arraycopy(encoded, offset, fixed, destinationOffset, encoded.length - offset);
    return fixed;
  }

  // Lowercase hex, two digits per byte, no separator
  static String toHex(byte[] bytes) {
    StringBuilder builder = new StringBuilder();
    for (byte b : bytes) {
      // Formats a negative byte by its unsigned value, so -1 becomes "ff".
      builder.append(String.format("%02x", b));
    }
    return builder.toString();
  }

  static boolean isWhitespace(char ch) {
    // isSpaceChar also covers Unicode space separators such as the no-break space, which
    // Character.isWhitespace does not count.
    return Character.isWhitespace(ch) || Character.isSpaceChar(ch);
  }

  static boolean isBlank(CharSequence value) {
    // An empty sequence never enters the loop and so counts as blank.
    for (int i = 0; i < value.length(); i++) {
      if (!isWhitespace(value.charAt(i))) {
        return false;
      }
    }
    return true;
  }
}

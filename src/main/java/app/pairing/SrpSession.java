package app.pairing;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.agreement.srp.SRP6Util;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.params.SRP6GroupParameters;
import org.bouncycastle.util.BigIntegers;
import srp.SrpState;

/**
 * Server side of an SRP-6a session used for six-digit pairing-code exchanges.
 */
public final class SrpSession {
  public final SrpState state;
  public final BigInteger serverPublic;
  public byte[] sessionKey;

  public SrpSession(ServerCredentials credentials) {
    SecureRandom random = new SecureRandom();
    SrpState server = new SrpState();
    SRP6GroupParameters params = SrpUtils.SRP_GROUP;
    SHA256Digest digest = new SHA256Digest();
    BigInteger n = params.getN();
    server.n = n;
    BigInteger g = server.g = params.getG();
    server.verifier = credentials.verifier;
    server.random = random;
    server.digest = digest;
    state = server;
    BigInteger k = SRP6Util.calculateK(digest, n, g);
    // Private value is drawn from [2^(bits - 1), N - 1]
    int shift = Math.min(256, server.n.bitLength() / 2) - 1;
    server.privateValue = BigIntegers.createRandomInRange(BigInteger.ONE.shiftLeft(shift), server.n.subtract(BigInteger.ONE), server.random);
    BigInteger publicValue = k.multiply(server.verifier).mod(server.n)
        .add(server.g.modPow(server.privateValue, server.n)).mod(server.n);
    server.serverPublic = publicValue;
    serverPublic = publicValue;
  }

  public BigInteger verifyClientProof(BigInteger clientPublic, BigInteger clientProof)
      throws SrpException {
    SrpState server = state;
    BigInteger reduced = clientPublic.mod(server.n);
    if (reduced.equals(BigInteger.ZERO)) {
      throw new SrpException("Invalid public value: 0", 2);
    }
    server.clientPublic = reduced;
    BigInteger u = SRP6Util.calculateU(server.digest, server.n, reduced, server.serverPublic);
    BigInteger secret = server.verifier.modPow(u, server.n).multiply(server.clientPublic).mod(server.n)
        .modPow(server.privateValue, server.n);
    server.secret = secret;
    BigInteger storedClientPublic = server.clientPublic;
    if (storedClientPublic != null) {
      BigInteger storedServerPublic = server.serverPublic;
      if (storedServerPublic != null && secret != null) {
        if (!SRP6Util.calculateM1(server.digest, server.n, storedClientPublic, storedServerPublic, secret)
            .equals(clientProof)) {
          throw new SrpException("invalid client proof", 2);
        }
        server.clientProof = clientProof;
        BigInteger proofClientPublic = server.clientPublic;
        if (proofClientPublic != null) {
          BigInteger proofSecret = server.secret;
          if (proofSecret != null) {
            BigInteger serverProof =
                SRP6Util.calculateM2(server.digest, server.n, proofClientPublic, clientProof, proofSecret);
            BigInteger keySecret = server.secret;
            if (keySecret == null || server.clientProof == null) {
              throw new SrpException(
                  "Impossible to compute Key: some data are missing from the previous operations (S,M1,M2)", 2);
            }
            SHA256Digest digest = server.digest;
            byte[] padded = BigIntegers.asUnsignedByteArray((server.n.bitLength() + 7) / 8, keySecret);
            digest.update(padded, 0, padded.length);
            byte[] keyHash = new byte[32];
            digest.doFinal(keyHash, 0);
            sessionKey = SrpUtils.toFixedBytes(new BigInteger(1, keyHash), 32);
            return serverProof;
          }
        }
        throw new SrpException(
            "Impossible to compute M2: some data are missing from the previous operations (A,M1,S)", 2);
      }
    }
    throw new SrpException(
        "Impossible to compute and verify M1: some data are missing from the previous operations (A,B,S)", 2);
  }

  public String computeProofToken(String clientId, String deviceId, String certificateSha256,
      String pairingId)
      throws InvalidKeyException, NoSuchAlgorithmException {
    byte[] key = sessionKey;
    if (key == null) {
      throw new IllegalStateException("client proof has not been verified");
    }
    byte[] input = ("acme-projector-pair-token-v1\u0000" + clientId + "\u0000"
        + deviceId + "\u0000" + certificateSha256 + "\u0000" + pairingId)
        .getBytes(StandardCharsets.UTF_8);
    Mac mac = Mac.getInstance("HmacSHA256");
    mac.init(new SecretKeySpec(key, "HmacSHA256"));
    return SrpUtils.toHex(mac.doFinal(input));
  }
}

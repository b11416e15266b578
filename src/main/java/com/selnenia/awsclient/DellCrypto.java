package com.selnenia.awsclient;

import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * Security helpers based on Bouncy Castle
 */
public class DellCrypto {

  /**
   * Bouncy Castle SHA256 implementation
   */
  public static byte[] sha256(byte[] data) {
    SHA256Digest digest = new SHA256Digest();
    byte[] out = new byte[digest.getDigestSize()];
    // data must be non-null. The output is always 32 bytes.
    digest.update(data, 0, data.length);
    digest.doFinal(out, 0);
    return out;
  }

  /**
   * Run number of iterations of derivation
   * @param password password bytes to derive from
   * @param salt salt bytes
   * @param numIterations number of times to run
   * @return derived key
   */
  public static byte[] pbkdf2HMacSha256(byte[] password, byte[] salt, int numIterations) {
    // keySize is in bits, so 256 yields a 32-byte key.
    return pbkdf2HMacSha256(password, salt, numIterations, 256);
  }

  /**
   * Derives a new key from password.
   * @param password password bytes to derive from
   * @param salt salt bytes
   * @param numIterations number of times to run
   * @param keySize size of generated key
   * @return derived key with size of keySize
   */
  public static byte[] pbkdf2HMacSha256(byte[] password, byte[] salt, int numIterations, int keySize) {
    // The same password, salt and count always derive the same key. For example, a keySize of 128
    // bits gives 16 bytes.
    PKCS5S2ParametersGenerator pbkdf2 = new PKCS5S2ParametersGenerator(new SHA256Digest());
    pbkdf2.init(password, salt, numIterations);
    KeyParameter key = (KeyParameter) pbkdf2.generateDerivedParameters(keySize);
    return key.getKey();

  }
}

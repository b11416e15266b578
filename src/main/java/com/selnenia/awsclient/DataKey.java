package com.selnenia.awsclient;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Contains the ciphertext and plaintext of a data key.
 */
public class DataKey implements Serializable {
  // Version of this key
  public long version = 1;
  // The ciphertext of the data key
  public byte[] ciphertext = null;
  // The plaintext of the data key
  public byte[] plaintext = null;

  /**
   * Equality uses the version and the array contents, so separately allocated arrays with equal
   * bytes match. A null array equals only null.
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj) return true;
    if (obj == null) return false;
    if (getClass() != obj.getClass()) return false;

    DataKey other = (DataKey) obj;
    if (version != other.version)
      return false;
    if (!Arrays.equals(ciphertext, other.ciphertext))
      return false;
    if (!Arrays.equals(plaintext, other.plaintext))
      return false;
    return true;
  }

  @Override
  public int hashCode() {
    int result = (int) (version ^ (version >>> 32));
    result = 31 * result + Arrays.hashCode(ciphertext);
    result = 31 * result + Arrays.hashCode(plaintext);
    return result;
  }

  /**
   * These setters store the reference as given and return this for chaining.
   */
  public DataKey withCiphertext(byte[] ciphertext) {
    this.ciphertext = ciphertext;
    return this;
  }

  public DataKey withPlaintext(byte[] plaintext) {
    this.plaintext = plaintext;
    return this;
  }
}

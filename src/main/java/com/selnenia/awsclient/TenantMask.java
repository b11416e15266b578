package com.selnenia.awsclient;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;

/**
 * Holds a tenant id and its DataKey. Instances come only from TenantMaskBuilder.
 */
public class TenantMask implements Serializable {
  // Version of the id data
  private long version;
  // Unique identifier for the tenant
  private String id;
  // Data key belonging to the tenant for encrypting data
  private DataKey dataKey;

  private TenantMask(long version, String id, DataKey dataKey) {
    this.version = version;
    this.id = id;
    this.dataKey = dataKey;
  }

  /**
   * Compares version, id and DataKey contents. id and dataKey must be non-null on this side.
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj) return true;
    if (obj == null) return false;
    if (getClass() != obj.getClass()) return false;

    TenantMask other = (TenantMask) obj;
    if (version != other.getVersion())
      return false;
    if (!id.equals(other.getId()))
      return false;
    if (!dataKey.equals(other.getDataKey()))
      return false;
    return true;
  }

  /**
   * Sums the unsigned hash bytes and maps the total into 1000..1999, so a sum of 4321 gives 1321.
   * The & 0xFF makes a byte of -1 count as 255.
   */
  private static int calculateNumPBKDF2Iterations(byte[] sha256) {
    int sum = 0;

    for (int i = 0; i < sha256.length; i++) {
      int b = sha256[i] & 0xFF;
      sum += b;
    }

    return 1000 + (sum % 1000);
  }

  /**
   * Generates a unique encryption key for a specific tenant/user.
   *
   * @param id          The tenant Id.
   * @param mask        The mask used for tenant client encryption.
   * @param userSalt    The user password (or user salt in lieu of password) for the user.
   * @param keystoreSalt The tenant/user keystore salt used to derive the encryption key.
   * @return A unique encryption key based on the tenant, user, and keystore salt.
   * @throws UnsupportedEncodingException
   */
  public static byte[] combineMaskWithKey(String id, byte[] mask, String userSalt, byte[] keystoreSalt) throws UnsupportedEncodingException {
    byte[] combinedKey = null;

    // Returns null if any argument is null.
    if (id != null && mask != null && userSalt != null && keystoreSalt != null) {
      // Both the PBKDF2 salt and the iteration count come from the SHA-256 of the UTF-8 userSalt,
      // so the same userSalt always gives the same count.
      byte[] passwordEncoded = userSalt.getBytes("UTF-8");
      byte[] saltHash = DellCrypto.sha256(passwordEncoded);

      // Number of iterations is derived from the salt hash
      int num = calculateNumPBKDF2Iterations(saltHash);

      // The password is the mask followed by keystoreSalt, so a 32-byte mask and a 16-byte salt
      // give 48 bytes. Reversing the order changes the key.
      byte[] passwordWithMaskKey = new byte[mask.length + keystoreSalt.length];
      System.arraycopy(mask, 0, passwordWithMaskKey, 0, mask.length);
      System.arraycopy(keystoreSalt, 0, passwordWithMaskKey, mask.length, keystoreSalt.length);

      // Final key is the result of the iterations of this hash
      combinedKey = DellCrypto.pbkdf2HMacSha256(passwordWithMaskKey, saltHash, num);
    }

    // Non-null results are 32 bytes, from the 256-bit default size.
    return combinedKey;
  }

  /**
   * Generates a unique encryption key for the current tenant.
   *
   * @param userSalt    The user salt used to derive the encryption key.
   * @param keystoreSalt The keystore salt used to derive the encryption key.
   * @return A unique encryption key based on the current tenant, user and keystore salt.
   * @throws UnsupportedEncodingException
   */
  public byte[] combineWithKey(String userSalt, byte[] keystoreSalt) throws UnsupportedEncodingException {
    // Returns null while the plaintext mask is still null, for example before decryptTenantMask
    // succeeds.
    return combineMaskWithKey(this.id, this.dataKey.plaintext, userSalt, keystoreSalt);
  }

  public final long getVersion() {
    return version;
  }

  public final String getId() {
    return id;
  }

  public final DataKey getDataKey() {
    return dataKey;
  }

  public final byte[] getPlaintextMask() {
    return this.dataKey.plaintext;
  }

  /**
   * Valid only means non-null. Length and content are not checked.
   */
  public boolean isPlaintextMaskValid() {
    return this.dataKey.plaintext != null;
  }

  /**
   * Represents a Tenant Mask builder
   */
  public static class TenantMaskBuilder {
    // Version of the id data
    private long version = 1;
    // Unique identifier for the tenant
    private String id;
    // Plaintext of the tenant mask
    private byte[] plaintextMask;
    private byte[] ciphertextMask;

    /**
     * Sets the builder version
     * @param version version of the builder
     * @return TenantMaskBuilder object after setting the version.
     */
    public TenantMaskBuilder withVersion(long version) {
      this.version = version;
      return this;
    }

    /**
     * Sets the builder id
     * @param id tenant identifier
     * @return TenantMaskBuilder object after setting the id.
     */
    public TenantMaskBuilder withId(String id) {
      this.id = id;
      return this;
    }

    /**
     * Sets the builder plaintextMask
     * @param plaintextMask plaintext of the mask
     * @return TenantMaskBuilder object after setting the plaintextMask.
     */
    public TenantMaskBuilder withPlaintextMask(byte[] plaintextMask) {
      this.plaintextMask = plaintextMask;
      return this;
    }

    /**
     * Sets the builder ciphertextMask
     * @param ciphertextMask ciphertext of the mask
     * @return TenantMaskBuilder object after setting the ciphertextMask.
     */
    public TenantMaskBuilder withCiphertextMask(byte[] ciphertextMask) {
      this.ciphertextMask = ciphertextMask;
      return this;
    }

    /**
     * Returns the TenantMask object
     * @return TenantMask object
     */
    public TenantMask build() {
      // version is 1 unless withVersion was called. Each build wraps the builder's current arrays
      // in a new DataKey.
      return new TenantMask(version, id, new DataKey().withPlaintext(plaintextMask).withCiphertext(ciphertextMask));
    }
  }
}

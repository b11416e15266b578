/*
 * Contract for making a TenantMask's plaintext data key available through decryption.
 */
package com.selnenia.awsclient;

public interface IDellAWSClient {
  boolean decryptTenantMask(TenantMask mask);
}

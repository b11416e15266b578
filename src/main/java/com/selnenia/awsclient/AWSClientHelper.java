/*
 * Decrypts a KMS-encrypted data key with a client from the injected factory and copies the
 * plaintext buffer into a byte array. The DataKey overload stores that result in the key's
 * plaintext field and reports whether it is non-null.
 */
package com.selnenia.awsclient;

import com.amazonaws.services.kms.model.DecryptRequest;
import com.amazonaws.services.kms.model.DecryptResult;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class AWSClientHelper {
  private IAWSClientServiceFactory awsClientServiceFactory;

  public AWSClientHelper(IAWSClientServiceFactory awsClientServiceFactory) {
    this.awsClientServiceFactory = awsClientServiceFactory;
  }

  public byte[] decryptKMSDataKey(String customerMasterKeyId, byte[] dataKey) {
    byte[] decryptedDataKey = null;

    // A null ciphertext skips the KMS call, so the result stays null.
    if (dataKey != null) {
      try {
        // A new KMS client is created on every call. Any failure, in creation or in decryption, is
        // printed and gives null instead of propagating.
        IKMSClient client = awsClientServiceFactory.createKMSClient();
        DecryptResult decryptResult = client.decrypt(new DecryptRequest().
                withCiphertextBlob(ByteBuffer.wrap(dataKey)));
        decryptedDataKey = byteBufferToByteArray(decryptResult.getPlaintext());
      } catch (Exception e) {
        e.printStackTrace();
        System.out.printf("Exception caught when attempting to decrypt KMS data key - %s",
                e);
      }
    }

    return decryptedDataKey;
  }

  public boolean decryptKMSDataKey(String customerMasterKeyId, DataKey dataKey) {
    boolean success = false;

    if (dataKey != null) {
      // The plaintext is overwritten even when decryption fails, so an earlier plaintext becomes
      // null.
      dataKey.plaintext = decryptKMSDataKey(customerMasterKeyId, dataKey.ciphertext);
      if (dataKey.plaintext != null) {
        success = true;
      }
    }

    return success;
  }

  private static byte[] byteBufferToByteArray(ByteBuffer bb) {
    byte[] array = null;

    // clear() sets position to 0 and limit to capacity, so all capacity bytes are copied whatever
    // the earlier position was; a 32-byte buffer gives a 32-byte array.
    if (bb != null) {
      // Ensure ByteBuffer is at the beginning
      ((Buffer) bb).clear();
      // Instantiate array of the right size
      array = new byte[bb.capacity()];
      // Populate array with ByteBuffer's bytes
      bb.get(array, 0, array.length);
    }
    return array;
  }
}

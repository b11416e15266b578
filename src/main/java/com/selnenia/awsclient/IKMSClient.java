/*
 * Narrow KMS decrypt contract, so AWSClientHelper can use KMSClient or another implementation.
 */
package com.selnenia.awsclient;

import com.amazonaws.services.kms.model.DecryptRequest;
import com.amazonaws.services.kms.model.DecryptResult;

public interface IKMSClient {
  DecryptResult decrypt(DecryptRequest decryptRequest);
}

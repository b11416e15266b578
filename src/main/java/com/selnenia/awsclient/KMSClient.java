/*
 * Wraps the AWS SDK KMS client bound to the given credentials and region, and forwards decrypt
 * requests to it unchanged.
 */
package com.selnenia.awsclient;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.regions.Region;
import com.amazonaws.services.kms.AWSKMS;
import com.amazonaws.services.kms.AWSKMSClient;
import com.amazonaws.services.kms.model.DecryptRequest;
import com.amazonaws.services.kms.model.DecryptResult;

public class KMSClient implements IKMSClient {
  private AWSKMS kms;

  /**
   * One SDK client is built per instance, and every decrypt call on that instance reuses it.
   */
  public KMSClient(AWSCredentials basicSessionUserCredentials, String region) {
    this.kms = new AWSKMSClient(basicSessionUserCredentials);
    this.kms.setRegion(Region.getRegion(region));
  }

  @Override
  public DecryptResult decrypt(DecryptRequest request) {
    return this.kms.decrypt(request);
  }
}

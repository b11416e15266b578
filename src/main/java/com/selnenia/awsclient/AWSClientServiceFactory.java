/*
 * Holds the AWS credentials and region checked at construction, and builds a new KMSClient from
 * them on each createKMSClient call.
 */
package com.selnenia.awsclient;

import com.amazonaws.auth.AWSCredentials;

public class AWSClientServiceFactory implements IAWSClientServiceFactory {
  private AWSCredentials awsCredentials;
  private String region;

  public AWSClientServiceFactory(AWSCredentials awsCredentials, String region) {
    this.awsCredentials = awsCredentials;
    this.region = region;
    // Both fields are checked after assignment; null credentials, or a null or empty region, print
    // to stderr and throw NullPointerException.
    if (this.awsCredentials == null) {
      System.err.println("Error: Invalid argument - aws client service factory aws credentials");
      throw new NullPointerException("AWS Client Service Factory AWS Credentials");
    }
    if (this.region == null || this.region.isEmpty()) {
      System.err.println("Error: Invalid argument - aws client service factory region");
      throw new NullPointerException("AWS Client Service Factory Region");
    }
  }

  public IKMSClient createKMSClient() {
    return new KMSClient(this.awsCredentials, this.region);
  }
}

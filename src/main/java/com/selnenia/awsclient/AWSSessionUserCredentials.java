/*
 * Validates the three parts of a session credential at construction and turns them into
 * BasicSessionCredentials whenever generate is called.
 */
package com.selnenia.awsclient;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicSessionCredentials;

public class AWSSessionUserCredentials implements IAWSUserCredentials {
  private String accessKeyId;
  private String secretKey;
  private String sessionToken;

  public AWSSessionUserCredentials(String accessKeyId, String secretKey, String sessionToken) {
    this.accessKeyId = accessKeyId;
    this.secretKey = secretKey;
    this.sessionToken = sessionToken;

    // Access key id, secret key and session token must each be non-null and non-empty. They are
    // checked in that order, so only the first bad field is reported, through stderr and a
    // NullPointerException.
    if (this.accessKeyId == null || this.accessKeyId.isEmpty()) {
      System.err.println("Error: Invalid argument - session credentials access key id");
      throw new NullPointerException("Session Credentials Access Key Id");
    }
    if (this.secretKey == null || this.secretKey.isEmpty()) {
      System.err.println("Error: Invalid argument - session credentials secret key");
      throw new NullPointerException("Session Credentials Secret Key");
    }
    if (this.sessionToken == null || this.sessionToken.isEmpty()) {
      System.err.println("Error: Invalid argument - session credentials session token");
      throw new NullPointerException("Session Credentials Session Token");
    }
  }

  /**
   * Builds a new credentials object from the stored strings on each call.
   */
  public AWSCredentials generate() {
    return new BasicSessionCredentials(this.accessKeyId, this.secretKey, this.sessionToken);
  }
}

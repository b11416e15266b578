/*
 * Supplies KMS clients, so AWSClientHelper works with any factory.
 */
package com.selnenia.awsclient;

public interface IAWSClientServiceFactory {
  IKMSClient createKMSClient();
}

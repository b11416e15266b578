/*
 * Produces the AWS credentials used to build the client service factory.
 */
package com.selnenia.awsclient;

import com.amazonaws.auth.AWSCredentials;

public interface IAWSUserCredentials {
  AWSCredentials generate();
}

package com.selnenia.awsclient;

public class DellAWSClient implements IDellAWSClient {
  private TenantInfo tenantInfo;
  private IAWSUserCredentials awsUserCredentials;
  private IAWSClientServiceFactory awsClientServiceFactory;
  private AWSClientHelper awsClientHelper;

  /**
   * Builds the default factory from the credentials and the tenant region.
   */
  public DellAWSClient(TenantInfo tenantInfo, IAWSUserCredentials awsUserCredentials) {
    this(tenantInfo, awsUserCredentials, null);
  }

  public DellAWSClient(TenantInfo tenantInfo, IAWSUserCredentials awsUserCredentials,
                       IAWSClientServiceFactory awsClientServiceFactory) {
    this.tenantInfo = tenantInfo;
    this.awsUserCredentials = awsUserCredentials;
    this.awsClientServiceFactory = awsClientServiceFactory;

    // Arguments are checked before the default factory is built, so generate() runs only with
    // tenant info and credentials present.
    if (this.tenantInfo == null) {
      System.err.println("Error: Invalid argument - dell aws client tenant info");
      throw new NullPointerException("Dell AWS Client Tenant Info");
    }
    if (this.awsUserCredentials == null) {
      System.err.println("Error: Invalid argument - dell aws client aws user credentials");
      throw new NullPointerException("Dell AWS Client AWS User Credentials");
    }
    if (this.awsClientServiceFactory == null) {
      // TenantInfo always holds a non-empty region by now, so this factory's region check passes.
      this.awsClientServiceFactory = new AWSClientServiceFactory(this.awsUserCredentials.generate(), this.tenantInfo.getRegion());
    }

    this.awsClientHelper = new AWSClientHelper(this.awsClientServiceFactory);
  }

  /**
   * Ensures the mask has the plaintext AES key set in its data key.
   *
   * @param mask The mask to validate.
   * @return True if the mask was set or already valid, false if decryption failed or the mask is null
   */
  public boolean decryptTenantMask(TenantMask mask) {
    boolean isSuccess = false;

    if (mask != null) {
      // An existing plaintext skips the KMS call entirely.
      if (mask.isPlaintextMaskValid()) {
        isSuccess = true;
      } else {
        if (this.awsClientHelper.decryptKMSDataKey(this.tenantInfo.getCustomerMasterKeyId(), mask.getDataKey())) {
          // A true result already means the plaintext was set on this same DataKey.
          isSuccess = mask.isPlaintextMaskValid();
        }
      }
    }

    return isSuccess;
  }
}

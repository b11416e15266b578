package com.selnenia.awsclient;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Information for a tenant. Each AWS account must have a KMS CMK with id and ARN for use with KMS.
 */
public class TenantInfo {
  // Tenant Id
  private String id;
  // Customer Master Key Id
  private String customerMasterKeyId;
  // Customer Master Key ARN
  private String customerMasterKeyARN;

  /**
   * Never null or empty once construction completes: it is either passed in or parsed from the
   * ARN.
   */
  private String region;

  /**
   * Creates a Tenant Info without an AWS region
   *
   * @param id                   Id of the Tenant info
   * @param customerMasterKeyId  Customer Master key Id
   * @param customerMasterKeyARN Customer Master key ARN
   * @throws NullPointerException if id, customerMasterKeyId or customerMasterKeyARN provided is null or empty
   * @throws RuntimeException     if Failed to parse region from CMK ARN
   */
  public TenantInfo(String id, String customerMasterKeyId, String customerMasterKeyARN) {
    this(id, customerMasterKeyId, customerMasterKeyARN, null);
  }

  /**
   * Creates a Tenant info object with AWS region
   *
   * @param id                   Id of the Tenant info
   * @param customerMasterKeyId  Customer Master key Id
   * @param customerMasterKeyARN Customer Master key ARN
   * @param region               Region under which the AWS client will be created
   * @throws NullPointerException if id, customerMasterKeyId or customerMasterKeyARN provided is null or empty
   * @throws RuntimeException     if -Failed to parse region from CMK ARN
   */
  public TenantInfo(String id, String customerMasterKeyId, String customerMasterKeyARN, String region) {
    // Checked in the order id, key id, ARN. The first null or empty value throws, and region
    // parsing runs only after all three pass.
    this.id = id;
    this.customerMasterKeyId = customerMasterKeyId;
    this.customerMasterKeyARN = customerMasterKeyARN;
    this.region = region;

    if (this.id == null || this.id.isEmpty()) {
      System.err.println("Error: Invalid argument - tenant info id");
      throw new NullPointerException("Tenant Info Id");
    }
    if (this.customerMasterKeyId == null || this.customerMasterKeyId.isEmpty()) {
      System.err.println("Error: Invalid argument - tenant info customer master key id");
      throw new NullPointerException("Tenant Info Customer Master Key Id");
    }
    if (this.customerMasterKeyARN == null || this.customerMasterKeyARN.isEmpty()) {
      System.err.println("Error: Invalid argument - tenant info customer master key arn");
      throw new NullPointerException("Tenant Info Customer Master Key ARN");
    }

    ensureRegionIsSet();
  }

  public String getCustomerMasterKeyId() {
    return this.customerMasterKeyId;
  }

  public String getRegion() {
    return this.region;
  }

  /**
   * A non-empty region passed in is kept, and the ARN is not examined. Otherwise the shortest
   * non-blank run after "arn:aws:kms:" up to the next colon becomes the region, so
   * "arn:aws:kms:eu-west-1:..." gives "eu-west-1". find() accepts the prefix anywhere in the
   * string.
   */
  private void ensureRegionIsSet() {
    if (this.region == null || this.region.isEmpty()) {
      Pattern regionPattern = Pattern
              .compile("arn:aws:kms:(\\S+?):.*");
      Matcher matcher = regionPattern.matcher(this.customerMasterKeyARN);
      if (matcher.find()) {
        this.region = matcher.group(1);
      } else {
        System.err.println("Error: Failed to parse region from CMK");
        throw new RuntimeException("Invalid CMK ARN format for parsing region in tenant info");
      }
    }
  }
}

/*
 * Integer ids for bindable properties: 0 for all, 1 for isLoading.
 */
package com.selnenia.ddpsl.dghelper;

public class BR {
  public static final int _all = 0;

  public static final int isLoading = 1;
}

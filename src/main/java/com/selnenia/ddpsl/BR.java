/*
 * Binding ids: 0 stands for all properties, 1 for isLoading.
 */
package com.selnenia.ddpsl;

public class BR {
  public static final int _all = 0;

  public static final int isLoading = 1;
}

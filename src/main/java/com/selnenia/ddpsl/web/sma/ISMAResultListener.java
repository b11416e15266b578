/*
 * Callback contract for an SMA request: progress states go to onProgressUpdate, failures to
 * onError as one of the codes below, and the result string to onSuccess.
 */
package com.selnenia.ddpsl.web.sma;

public interface ISMAResultListener {

	public static final int GENERIC_ERROR = 1;
	public static final int NETWORK_ERROR = 2;
	public static final int REQUEST_NOT_VALID = 3;
	public static final int SERVER_RESPONSE_INVALID = 4;
	public static final int INSUFFICIENT_INFORMATION = 5;
	public static final int CERTIFICATE_INVALID = 6;
	public static final int BAD_CREDENTIALS = 7;
	public static final int LICENSE_LIMIT_REACHED = 8;	
	
	public void onProgressUpdate(int state);

	public void onError(int error);

	public void onSuccess(String result);

}

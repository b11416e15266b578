package com.selnenia.ddpsl.web.sma;

import org.ksoap2.serialization.SoapObject;

/**
 * This class is the base class that defines the behavior and structure of handling the Soap response.
 * Implement all the custom behaviours in the derived classes
 * 
 */
public abstract class SMAResponse {

	private SMAException	exception;
	private SoapObject		soapResponse;

	/**
	 * Decide the course of action to be executed based on the event in handleSoapResult()
	 */
	public void handleSoapResult() {
		// An exception takes precedence. parse runs only when no exception was recorded.
		if (getException() != null)
			onException(getException());
		else
			parse(getSoapResponse());
	}

	/**
	 * Map the SMAException error code to error codes that DDPSL is interested in
	 * @param e - the SMAException instance that needs to be mapped
	 * @return - the mapped error code in the range 1 - 4
	 */
	protected int mapExceptionToErrorCode(SMAException e) {
		// For example, NETWORK_ERROR (2002) maps to 2, and any unknown code maps to 1.
		int code = e.getErrorCode();

		switch (code) {
			case SMAException.GENERIC_ERROR:
				return ISMAResultListener.GENERIC_ERROR;
			case SMAException.NETWORK_ERROR:
				return ISMAResultListener.NETWORK_ERROR;
			case SMAException.REQUEST_NOT_VALID:
				return ISMAResultListener.REQUEST_NOT_VALID;
			case SMAException.SERVER_RESPONSE_INVALID:
				return ISMAResultListener.SERVER_RESPONSE_INVALID;
			default:
				return ISMAResultListener.GENERIC_ERROR;
		}
	}

	/**
	 * 
	 * @return The SMAException instance that caused the error during the SoapRequest/SoapResponse
	 */
	public SMAException getException() {
		return exception;
	}

	/**
	 * Sets the SMAException that we faced during the SoapRequest/SoapResponse
	 * @param exception
	 */
	public void setException(SMAException exception) {
		// Never cleared; each service call creates its own response instance.
		this.exception = exception;
	}

	/**
	 * Return the SoapObject retrieved from the Soap response for further processing.
	 * @return The Soap response object
	 */
	public SoapObject getSoapResponse() {
		return soapResponse;
	}

	/**
	 * Sets the SoapObject instance that would be result of the Soap response for further handling.
	 * @param soapResponse The Soap response object
	 */
	public void setSoapResponse(SoapObject soapResponse) {
		this.soapResponse = soapResponse;
	}

	/** Runs when there was an exception processing the request. Should be implemented by concrete instances. */
	public abstract void onException(SMAException e);

	/** Runs when a given request processes successfully. Should be implemented by concrete instances. */
	public abstract void parse(SoapObject soapResponse);
}

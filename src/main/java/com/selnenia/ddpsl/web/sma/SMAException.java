package com.selnenia.ddpsl.web.sma;

/**
 * This class defines the constants that are used as error code SMAException instance. 
 */
public class SMAException extends Exception {
	
	private static final long serialVersionUID = 1L;

	/**
	 * Stays GENERIC_ERROR unless a constructor that takes an int sets it. Such exceptions
	 * therefore map to error code 1.
	 */
	protected int errorCode = GENERIC_ERROR;	
	public static final int GENERIC_ERROR = 2001; 
	public static final int NETWORK_ERROR = 2002;
	public static final int REQUEST_NOT_VALID = 2003;
	public static final int SERVER_RESPONSE_INVALID = 2004;
	
	/**
	 * Set only by the three-argument constructor; otherwise it is null.
	 */
	protected String name;
	
	/**
	 * Constructor
	 */
	public SMAException() { }
	
	/**
	 * Constructor with three parameters
	 * @param name
	 * @param message
	 * @param value
	 */
	public SMAException(String name, String message, int value) {
		super(message);
		this.name = name;
	    this.errorCode = value;
	}

	public SMAException(int value) {
        this.errorCode = value;
	}
	
	public SMAException(String string) {
		super(string);
	}

	public SMAException(String keyError, int keyValue) {
		super(keyError);
	    this.errorCode = keyValue;
	}

	public SMAException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public SMAException(Throwable throwable) {
		super(throwable);
	}

	public int getErrorCode() { return errorCode; }
	
	public String getName() { return name; }

}

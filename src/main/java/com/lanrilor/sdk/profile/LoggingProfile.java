package com.lanrilor.sdk.profile;

/**
 * Class for the logging profile.
 */
public class LoggingProfile {

	/**
	 * Specifies if the logging needs to be enabled/disabled
	 */
	private boolean isLoggingEnabled = false;
	
	/**
	 * Level of the logging profile
	 */
	private int loggingLevel = 3;

	/**
	 * Whether logs are sent over Wi-Fi only
	 */
	private boolean sendOverWifiOnly = false;

	/**
	 * Returns the logging status
	 * @return true if logging is enabled
	 */
	public boolean getLoggingStatus(){
		// This class declares no setter, and the field starts false.
		return isLoggingEnabled;
	}

	/**
	 * Returns the logging level
	 * @return the logging level
	 */
	public int getLoggingLevel(){
		// The field starts at 3, and this class declares no way to change it.
		return loggingLevel;
	}
				
}

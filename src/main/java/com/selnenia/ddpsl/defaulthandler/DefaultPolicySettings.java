package com.selnenia.ddpsl.defaulthandler;

import com.selnenia.ddpsl.settings.SLSettingsMgrInternal;

/**
 * This class writes the default policy settings of SL to the SL settings
 */
public class DefaultPolicySettings {
	private static DefaultPolicySettings _instance;
	/**
	 * false until init(), so calling writeDefaultPolicies before it does nothing.
	 */
	private boolean needToWriteDefaultPolicy = false;

	private DefaultPolicySettings() {
	}

	public static DefaultPolicySettings getInstance() {
		if (_instance == null)
			synchronized (DefaultPolicySettings.class) {
				if (_instance == null)
					_instance = new DefaultPolicySettings();
			}
		return _instance;
	}

	public void init() {
		needToWriteDefaultPolicy = true;
	}

	/**
	 * this method writes the default policy settings once after {@link #init()}
	 * */
	public void writeDefaultPolicies() {
		// Writes once per init(); later calls do nothing until init() runs again.
		if (needToWriteDefaultPolicy) {
			SLSettingsMgrInternal.getInstance().setAllDefaultSettings();
			needToWriteDefaultPolicy = false;
		}
	}
}

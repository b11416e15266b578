package com.selnenia.ddpsl.web.sma;

import com.selnenia.ddpsl.settings.SLFirewallConfig;

import org.ksoap2.serialization.SoapObject;

/**
 * This class extends SMAServiceCall and the addtional functionality provided here is to add the property of logonId to the Soap request object
 * 
 */
public abstract class SMALoggedServiceCall extends SMAServiceCall {

	/**
	 * Read once, when the call is constructed, not when it is sent.
	 */
	private String	logonId	= SMAModel.getInstance().getLogonId();

	SMALoggedServiceCall(SLFirewallConfig config, SMAResponse response) {
		super(config, response);
	}

	@Override
	protected SoapObject getRequestObject() {
		SoapObject request = super.getRequestObject();
		// Added after the version property that the base class sets.
		request.addProperty("logonId", logonId);
		return request;
	}
}

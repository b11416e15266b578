package com.selnenia.ddpsl.web.sma;

import android.os.AsyncTask;
import android.util.Log;

import com.selnenia.ddpsl.settings.SLFirewallConfig;

import java.io.IOException;

import javax.net.ssl.SSLSocketFactory;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpsServiceConnectionSE;
import org.ksoap2.transport.HttpsTransportSE;
import org.xmlpull.v1.XmlPullParserException;

/**
 * This class forms the base for executing a webservice and after getting the response executes additional steps which is defined in custom classes
 * inherited from it. As such the implementation of Soap request is defined here while the parsing of the response is done in the derived classes
 */
public abstract class SMAServiceCall {
	private static final String	TAG				= "SMAServiceCall";
	private static final int	SMA_VERSION		= 2;
	/**
	 * 30 seconds, expressed in milliseconds.
	 */
	private static final int	SMA_TIMEOUT		= 30 * 1000;
	private static final String	SMA_NAME_SPACE	= "urn:AventailLogonV2";
	private static final String	SMA_FILE		= "/__api__/soap/AventailLogonV2";
	private static final String	SMA_SOAP_ACTION	= "";
	
	/**
	 * These values cannot be constants since they come from the firewall config
	 */
	private String SMA_HOST = "";
	private int SMA_PORT = 443;

	private SMAResponse			response;

	/**
	 * Turns on the transport's debug mode for every request.
	 */
	private static final boolean	DEBUG			= true;
	
	private SLFirewallConfig smaFireWallConfig;

	public SMAServiceCall(SLFirewallConfig smaFireWallConfig,SMAResponse response) {
		this.response = response;
		this.smaFireWallConfig = smaFireWallConfig;
		
		// Initialize the required connection variables from the smaFireWallConfig object
		SMA_HOST = smaFireWallConfig.getApplianceFQDN();
		
		// A port of -1 leaves the current value unchanged, which starts at 443.
		if (smaFireWallConfig.getPort() != -1) {
			SMA_PORT = smaFireWallConfig.getPort();
		}
	}

	/** Should return the name of the SOAP method that will be called. Should be implemented by subclasses. */
	protected abstract String getMethodName();

	/**
	 * 
	 * @return SoapObject - the SoapObject that is built with all the properties required to make the SoapRequest to SMA server
	 */
	protected SoapObject getRequestObject() {
		SoapObject request = new SoapObject(SMA_NAME_SPACE, getMethodName());
		request.addProperty("version", SMA_VERSION);
		return request;
	}
	
	protected SSLSocketFactory getSSLSocketFactory() {
		return null;
	}

	public void sendSoapRequest() {
		// A new task is created for each send, because an AsyncTask instance can execute only
		// once.
		new SMASoapTask().execute();
	}
        
       

	/**
	 * Provides the mechanism for executing the Soap request and handling of the Soap response is split between the two methods execute
	 * doInBackground and post-execution method.
	 */
	private class SMASoapTask extends AsyncTask<Void, Void, Void> {
		
		@Override
		protected Void doInBackground(Void... params) {
			SoapObject responseObject = null;
			// Requests use a SOAP 1.1 envelope.
			SoapSerializationEnvelope request = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			request.setOutputSoapObject(getRequestObject());

			HttpsTransportSE androidHttpTransport = new HttpsTransportSE(SMA_HOST, SMA_PORT, SMA_FILE, SMA_TIMEOUT);

			// Only enable the debugging calls to the soap service if enabled

			if (DEBUG) {
				androidHttpTransport.debug = DEBUG;
			}

			try {
				
				SSLSocketFactory sf = getSSLSocketFactory();
				if (sf != null) {
					// Relies on HttpsTransportSE providing an HttpsServiceConnectionSE connection.
					HttpsServiceConnectionSE connection = (HttpsServiceConnectionSE) androidHttpTransport.getServiceConnection();
					connection.setSSLSocketFactory(sf);
				}
				
				androidHttpTransport.call(SMA_SOAP_ACTION, request);
			} catch (IOException e) {
				Log.e(TAG, Log.getStackTraceString(e));
				response.setException(new SMAException(SMAException.NETWORK_ERROR));
			} catch (XmlPullParserException e) {
				Log.e(TAG, e.getLocalizedMessage());
				response.setException(new SMAException(SMAException.REQUEST_NOT_VALID));
			}

			// This runs even after the call failed. A SoapFault here replaces any earlier
			// exception with SERVER_RESPONSE_INVALID.
			try {
				responseObject = (SoapObject) request.getResponse();
			} catch (SoapFault e) {
				Log.e(TAG, Log.getStackTraceString(e));
				response.setException(new SMAException(SMAException.SERVER_RESPONSE_INVALID));
			}
			
			// Stays null when getResponse throws a SoapFault.
			response.setSoapResponse(responseObject);

			return null;

		}

		@Override
		protected void onPostExecute(Void result) {
			// Runs on the main thread, so the subclass callbacks run there too.
			response.handleSoapResult();
		}

	}

}

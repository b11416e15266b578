package com.selnenia.ddpsl.web.sma;

import android.os.AsyncTask;
import android.util.Log;

import com.selnenia.ddgmobilesdk.SdkSession;
import com.selnenia.ddpsl.app.SLAppState;
import com.selnenia.ddpsl.settings.SLAlternateAdSettings;
import com.selnenia.ddpsl.settings.SLFirewallConfig;
import com.selnenia.ddpsl.web.certificate.ClientCertificate;
import com.selnenia.ddpsl.web.certificate.ClientCertificateWebView;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Vector;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

/**
 * This class handle all the back log of logging into SMA appliance and retrive data one by one
 */
public class SMAAuthenticator {

	/**
	 * Tag for this class's log lines.
	 */
	private static final String				TAG									= "SMAAuthenticator";

	private SLFirewallConfig				smaFireWallConfig;
		
	private ClientCertificateWebView mWebView;

	/**
	 * Constant defined for the different status possible during the SMA logon process
	 */
	private static final int				INIT								= 2001;
	/**
	 * States handled only by handleSMAEvent. Their numbers overlap the SMAException codes, but the
	 * two sets are never compared with each other.
	 */
	private static final int				LOGGED_IN							= 2002;
	private static final int				REALM_ACHIEVED						= 2003;
	private static final int				CERTIFICATE_AUTHENTICATED			= 2004;
	private static final int				CREDENTIALS_AUTHENTICATED			= 2005;

	/**
	 * Events for sendSMAEvent. Each step has a START event that issues a request and a FINISHED
	 * event that carries its result.
	 */
	private static final int				START_LOGON_START					= 9001;
	private static final int				START_LOGON_FINISHED				= 9002;
	/**
	 * Values for SMAContextualData.status. SMAZoneTask also returns them from its background work.
	 */
	private static final int				SUCCESS								= 1001;
	private static final int				FAILED								= 1002;

	private static final int				REALM_LIST_START					= 9003;
	private static final int				REALM_LIST_FINISHED					= 9004;

	private static final int				STAGE1_AUTHENTICATE_START			= 9005;
	private static final int				STAGE1_AUTHENTICATE_FINISHED		= 9006;
	private static final int				STAGE2_AUTHENTICATE_START			= 9007;
	private static final int				STAGE2_AUTHENTICATE_FINISHED		= 9008;

	private static final int				ZONE_ESTABLISHMENT_START			= 9009;
	private static final int				ZONE_ESTABLISHMENT_FINISHED			= 9010;

	/**
	 * If this is null, the chain stops after the first step, because every next step is started
	 * only inside a listener != null check.
	 */
	private ISMAResultListener				listener;
	/**
	 * Number of completed steps. It is reset when a logon starts and reaches 5 when all steps
	 * succeed.
	 */
	private int								progressCount;

	/**
	 * Provide the mechanism to share the individual data between SoapRequest and SoapResponse
	 */
	private class SMAContextualData {
		/**
		 * Either SUCCESS or FAILED. Any other value is ignored by sendSMAEvent, which stops the
		 * chain silently.
		 */
		private int	status;
		/**
		 * Is -1 when no error applies. Otherwise it is an error code in the form reported to the
		 * listener.
		 */
		private int	errorCode;

		public SMAContextualData(int status) {
			this.status = status;
			this.errorCode = -1;
		}

		public SMAContextualData(int status, int errorcode) {
			this.status = status;
			this.errorCode = errorcode;
		}

	}

	/**
	 * Constructor
	 * 
	 * @param config
	 *            - the SLFirewallConfig object having the required parameters such as the appliance host, port and certificate
	 * @param webView
	 *            - the web view used to load the client certificate
	 */
	public SMAAuthenticator(SLFirewallConfig config, ClientCertificateWebView webView) {
		this.smaFireWallConfig = config;
		this.mWebView = webView;
	}

	/**
	 * Starts the SMA logon process once the required credentials are setup with the constructor
	 * @param listener
	 */
	public void performSMAAuthentication(ISMAResultListener listener) {
		// Replaces any earlier listener. Calling this again restarts the chain from startLogon and
		// resets the progress count.
		this.listener = listener;
		sendSMAEvent(START_LOGON_START, null);
	}

	/**
	 * Prepare the SOAP request required to log in into the SMA appliance and make the connection
	 * 
	 * @param event
	 *            : The event that needs to be sent for handling
	 * @param data
	 *            : The instance containing the contextual data that is used for framing the next request
	 */
	private void sendSMAEvent(final int event, final SMAContextualData data) {

		// The steps run in this order: startLogon, getRealmList, authenticate with button 0,
		// authenticate with button 1, then the zone request. FINISHED events come from response
		// callbacks, which run on the main thread, so progressCount is only touched there.
		switch (event) {
			case START_LOGON_START:

				progressCount = 0;

				// Step 1: invoke startLogon()
				handleSMAEvent(INIT);

				break;

			case START_LOGON_FINISHED:

				// A null data or an unknown status ends the chain without telling the listener.
				if (data != null) {
					switch (data.status) {
						case SUCCESS:

							// Step 1 completed successfully so proceed to next step
							if (listener != null) {

								// The next step starts before this step's progress is reported.
								// With a fixed realm, step 2 finishes inside this call, so the
								// listener gets 1 and then 2 back to back.
								sendSMAEvent(REALM_LIST_START, null);
								listener.onProgressUpdate(++progressCount);
							}
							break;
						case FAILED:

							// The SMA Login wasn't successful, report to the listener
							Log.d(TAG, "Failed in START_LOGON_FINISHED with errord code = " + data.errorCode);
							if (listener != null) {
								listener.onError(data.errorCode);
							}
							break;
						default:
							break;
					}
				}

				break;

			case REALM_LIST_START:

				handleSMAEvent(LOGGED_IN);

				break;

			case REALM_LIST_FINISHED:

				if (data != null) {
					switch (data.status) {
						case SUCCESS:

							// Step 2 completed successfully so proceed to next step
							if (listener != null) {

								sendSMAEvent(STAGE1_AUTHENTICATE_START, null);
								listener.onProgressUpdate(++progressCount);
							}
							break;
						case FAILED:

							// Failed at step 2, report to the listener
							Log.d(TAG, "Failed in REALM_LIST_FINISHED with errord code = " + data.errorCode);
							if (listener != null) {
								listener.onError(data.errorCode);
							}
							break;
						default:
							break;
					}
				}

				break;

			case STAGE1_AUTHENTICATE_START:

				handleSMAEvent(REALM_ACHIEVED);

				break;

			case STAGE1_AUTHENTICATE_FINISHED:
				if (data != null) {
					switch (data.status) {
						case SUCCESS:

							// Step 3 completed successfully so proceed to next step
							if (listener != null) {

								sendSMAEvent(STAGE2_AUTHENTICATE_START, null);
								listener.onProgressUpdate(++progressCount);
							}
							break;
						case FAILED:

							// Failed at step 3, report to the listener
							Log.d(TAG, "Failed in STAGE1_AUTHENTICATE_FINISHED with errord code = " + data.errorCode);
							if (listener != null) {
								listener.onError(data.errorCode);
							}
							break;
						default:
							break;
					}
				}

				break;

			case STAGE2_AUTHENTICATE_START:

				handleSMAEvent(CERTIFICATE_AUTHENTICATED);

				break;

			case STAGE2_AUTHENTICATE_FINISHED:

				if (data != null) {
					switch (data.status) {
						case SUCCESS:

							// Step 4 completed successfully so proceed to next step
							if (listener != null) {

								sendSMAEvent(ZONE_ESTABLISHMENT_START, null);
								listener.onProgressUpdate(++progressCount);
							}
							break;
						case FAILED:

							// Failed at step 4, report to the listener
							Log.d(TAG, "Failed in STAGE2_AUTHENTICATE_FINISHED with errord code = " + data.errorCode);
							if (listener != null) {
								listener.onError(data.errorCode);
							}
							break;
						default:
							break;
					}
				}

				break;

			case ZONE_ESTABLISHMENT_START:

				handleSMAEvent(CREDENTIALS_AUTHENTICATED);

				break;

			case ZONE_ESTABLISHMENT_FINISHED:

				if (data != null) {
					switch (data.status) {
						case SUCCESS:

							// Step 5 completed successfully so report to listener that finished
							if (listener != null) {

								listener.onProgressUpdate(++progressCount);
								// The team id was stored by the second authentication stage.
								listener.onSuccess(SMAModel.getInstance().getTeamId());
							}
							break;
						case FAILED:

							// Failed at step 5, report to the listener
							Log.d(TAG, "Failed in ZONE_ESTABLISHMENT_FINISHED with errord code = " + data.errorCode);
							if (listener != null) {
								listener.onError(data.errorCode);
							}
							break;
						default:
							break;
					}
				}

				break;

			default:
				break;
		}

	}

	/**
	 * Maps a state to the service call that moves past it. Every call here is asynchronous except
	 * the skipped realm list.
	 */
	private void handleSMAEvent(int event) {

		// Now check what state we are in
		switch (event) {
			case INIT:
				new SMALogonStart().sendSoapRequest();
				break;
			case LOGGED_IN:
				
				// If we're using a fixed realm name provided by DDP then skip the realm list service call
				if (smaFireWallConfig.useDdpRealName()) {
					sendSMAEvent(REALM_LIST_FINISHED, new SMAContextualData(SUCCESS));
				} else {
					new SMARealmList().sendSoapRequest();
				}
				break;
			case REALM_ACHIEVED:
				if ((smaFireWallConfig.useDdpRealName() ? smaFireWallConfig.getRealName() : SMAModel.getInstance().getDefaultRealmName()) == null) {
					sendSMAEvent(STAGE1_AUTHENTICATE_FINISHED, new SMAContextualData(FAILED, ISMAResultListener.INSUFFICIENT_INFORMATION));
					break;
				}
				 new SMAFirstStageAuth().sendSoapRequest();
				break;

			case CERTIFICATE_AUTHENTICATED:
				if ((smaFireWallConfig.useDdpRealName() ? smaFireWallConfig.getRealName() : SMAModel.getInstance().getDefaultRealmName()) == null) {
					sendSMAEvent(STAGE2_AUTHENTICATE_FINISHED, new SMAContextualData(FAILED, ISMAResultListener.INSUFFICIENT_INFORMATION));
					break;
				}
				 new SMASecondStageAuth().sendSoapRequest();
				break;

			case CREDENTIALS_AUTHENTICATED:

				// This step is a plain HTTPS GET and does not go through SMAServiceCall.
				new SMAZoneTask().execute();
				break;
			default:
				break;
		}
	}

	/**
	 * This class prepares the startLogon request that opens the logon session on the SMA server and stores the returned logonId.
	 * 
	 */
	private class SMALogonStart extends SMAServiceCall {

		/**
		 * Sent as the SOAP method name. The request carries only the version property.
		 */
		private final String	METHOD_NAME	= "startLogon";

		public SMALogonStart() {
			super(smaFireWallConfig, new SMAResponse() {
				@Override
				public void parse(SoapObject soapResponse) {

					String logonId = soapResponse.hasProperty("logonId") ? soapResponse.getProperty("logonId").toString() : null;

					if (logonId == null) {
						sendSMAEvent(START_LOGON_FINISHED, new SMAContextualData(FAILED, ISMAResultListener.SERVER_RESPONSE_INVALID));
					} else {
						// This must be stored before SMARealmList or the authenticate calls are
						// constructed, because SMALoggedServiceCall reads the logonId when it is
						// created.
						SMAModel.getInstance().setLogonId(logonId);
						sendSMAEvent(START_LOGON_FINISHED, new SMAContextualData(SUCCESS));
					}
				}

				@Override
				public void onException(SMAException e) {
					int code = mapExceptionToErrorCode(e);
					sendSMAEvent(START_LOGON_FINISHED, new SMAContextualData(FAILED, code));
				}
			});

		}

		/**
		 * Adds nothing to the base request, so the request has only the version property.
		 */
		@Override
		protected SoapObject getRequestObject() {
			return super.getRequestObject();
		}

		@Override
		protected String getMethodName() {
			return METHOD_NAME;
		}

	}

	/**
	 * This class handles the request for phase where the list of realms is requested and stored in the SMAModel
	 * 
	 */
	private class SMARealmList extends SMALoggedServiceCall {

		private final String	METHOD_NAME	= "getRealmList";

		public SMARealmList() {
			super(smaFireWallConfig, new SMAResponse() {

				@Override
				public void parse(SoapObject soapResponse) {
					// The array has one entry per returned realm. An empty list stores an empty
					// array.
					Vector<SoapObject> realms = (Vector<SoapObject>) soapResponse.getProperty("realms");
					SMAModel.Realm[] realList = new SMAModel.Realm[realms.size()];
					int i = 0;

					for (SoapObject realm : realms) {

						SMAModel.Realm r = new SMAModel.Realm();
						r.setRealmName(realm.getProperty("realmName").toString());
						// Boolean.parseBoolean treats anything except "true" (in any case) as
						// false.
						r.setDefault(Boolean.parseBoolean(realm.getProperty("defaultRealm").toString()));
						r.setVisible(Boolean.parseBoolean(realm.getProperty("visibleRealm").toString()));
						realList[i] = r;
						i++;

					}

					SMAModel.getInstance().setRealm(realList);
					sendSMAEvent(REALM_LIST_FINISHED, new SMAContextualData(SUCCESS));
				}

				@Override
				public void onException(SMAException e) {
					int code = mapExceptionToErrorCode(e);
					sendSMAEvent(REALM_LIST_FINISHED, new SMAContextualData(FAILED, code));
				}

			});

		}

		@Override
		protected SoapObject getRequestObject() {
			return super.getRequestObject();

		}

		@Override
		protected String getMethodName() {
			return METHOD_NAME;
		}
	}

	/**
	 * This class handles the first stage of authentication where the button select is made as 0 and in this stage the authentication with user
	 * credentials is not done. The client certificate is used for the connection.
	 * 
	 */
	private class SMAFirstStageAuth extends SMALoggedServiceCall {

		private final String	METHOD_NAME	= "authenticate";

		public SMAFirstStageAuth() {
			super(smaFireWallConfig, new SMAResponse() {

				@Override
				public void parse(SoapObject soapResponse) {
					// Only a result of 4 counts as success here. Any other result reports error
					// code 6.
					int result = Integer.parseInt(soapResponse.getProperty("result").toString());

					switch (result) {
						case 4:
							sendSMAEvent(STAGE1_AUTHENTICATE_FINISHED, new SMAContextualData(SUCCESS));
							break;
						default:
							sendSMAEvent(STAGE1_AUTHENTICATE_FINISHED, new SMAContextualData(FAILED, ISMAResultListener.CERTIFICATE_INVALID));
							break;
					}
				}

				@Override
				public void onException(SMAException e) {
					int code = mapExceptionToErrorCode(e);
					sendSMAEvent(STAGE1_AUTHENTICATE_FINISHED, new SMAContextualData(FAILED, code));
				}
			});

		}

		/**
		 * This is the only call that presents the client certificate. The other calls use the
		 * transport's default socket factory.
		 */
		@Override
		protected SSLSocketFactory getSSLSocketFactory() {

			ClientCertificate cert = new ClientCertificate();
			// Builds a path of the form <filesDir>/certificates/<certname>.
			String certificatePath = new StringBuilder(SLAppState.getContext().getFilesDir().getPath()).append("/certificates/").toString();
			cert.setPath(certificatePath + smaFireWallConfig.getCertname());
			cert.setPassword(smaFireWallConfig.getCertpassword());

			// Every failure to load the certificate is only logged. Returning null makes
			// SMAServiceCall keep the default socket factory.
			SSLContext context = null;
			try {
				context = mWebView.useCertificate(cert);
			} catch (KeyStoreException e) {
				Log.e(TAG,"Problem in using certificate "+e.getMessage());
				Log.d(TAG, "Exception caught : ", e);
			} catch (NoSuchAlgorithmException e) {
				Log.e(TAG,"Problem in using certificate "+e.getMessage());
				Log.d(TAG, "Exception caught : ", e);
			} catch (CertificateException e) {
				Log.e(TAG,"Problem in using certificate "+e.getMessage());
				Log.d(TAG, "Exception caught : ", e);
			} catch (IOException e) {
				Log.e(TAG,"Problem in using certificate "+e.getMessage());
				Log.d(TAG, "Exception caught : ", e);
			} catch (KeyManagementException e) {
				Log.e(TAG,"Problem in using certificate "+e.getMessage());
				Log.d(TAG, "Exception caught : ", e);
			} catch (UnrecoverableKeyException e) {
				Log.e(TAG,"Problem in using certificate "+e.getMessage());
				Log.d(TAG, "Exception caught : ", e);
			} catch (ClassNotFoundException e) {
				Log.e(TAG,"Problem in using certificate "+e.getMessage());
				Log.d(TAG, "Exception caught : ", e);
			} catch (IllegalAccessException e) {
				Log.e(TAG,"Problem in using certificate "+e.getMessage());
				Log.d(TAG, "Exception caught : ", e);
			}

			if (context != null) {
				SSLSocketFactory factory = context.getSocketFactory();
				return factory;
			}

			return null;

		}

		@Override
		protected SoapObject getRequestObject() {
			SoapObject request = super.getRequestObject();

			// Button 0 selects this first stage, which sends empty credentials.
			request.addProperty("buttonSelection", 0);

			// A fixed realm from the config wins; otherwise the default realm from the stored
			// realm list is used.
			String realmName = null;
			if (smaFireWallConfig.useDdpRealName()) {
				realmName = smaFireWallConfig.getRealName();
			} else {
				realmName = SMAModel.getInstance().getDefaultRealmName();
			}

			if (realmName == null) {
				sendSMAEvent(STAGE1_AUTHENTICATE_FINISHED, new SMAContextualData(FAILED, ISMAResultListener.INSUFFICIENT_INFORMATION));
			}
			request.addProperty("realmName", realmName);
			SMAModel.AuthParams auth = new SMAModel.AuthParams();
			// The reply holds two empty entries for username and password.
			auth.add("");
			auth.add("");
			PropertyInfo authProp = new PropertyInfo();
			authProp.setName("reply");
			authProp.setValue(auth);
			authProp.setType(auth.getClass());
			request.addProperty(authProp);

			return request;
		}

		@Override
		protected String getMethodName() {
			return METHOD_NAME;
		}
	}

	/**
	 * This class handles the second phase of authentication where the button select request is a 1. In this stage the authentication is done with user
	 * credentials. On success the team id returned by the server is stored in the SMAModel
	 * 
	 */
	private class SMASecondStageAuth extends SMALoggedServiceCall {

		/**
		 * Same SOAP method as the first stage; buttonSelection tells the two apart.
		 */
		private final String	METHOD_NAME	= "authenticate";

		public SMASecondStageAuth() {

			super(smaFireWallConfig, new SMAResponse() {

				@Override
				public void parse(SoapObject soapResponse) {
					int result = Integer.parseInt(soapResponse.getProperty("result").toString());

					// Only a result of 0 counts as success. Any other result reports BAD_CREDENTIALS.
					if (result == 0) {

						String teamID = soapResponse.hasProperty("teamId") ? soapResponse.getProperty("teamId").toString() : null;
						if (teamID != null) {
							// The zone request sends this value as its cookie, and onSuccess
							// receives it.
							SMAModel.getInstance().setTeamId(teamID);
							sendSMAEvent(STAGE2_AUTHENTICATE_FINISHED, new SMAContextualData(SUCCESS));
						} else {
							sendSMAEvent(STAGE2_AUTHENTICATE_FINISHED, new SMAContextualData(FAILED, ISMAResultListener.SERVER_RESPONSE_INVALID));
						}

					} else {
						sendSMAEvent(STAGE2_AUTHENTICATE_FINISHED, new SMAContextualData(FAILED, ISMAResultListener.BAD_CREDENTIALS));
					}
				}

				@Override
				public void onException(SMAException e) {
					int code = mapExceptionToErrorCode(e);
					sendSMAEvent(STAGE2_AUTHENTICATE_FINISHED, new SMAContextualData(FAILED, code));
				}
			});

		}

		@Override
		protected SoapObject getRequestObject() {
			SoapObject request = super.getRequestObject();
			// Button 1 selects the credential stage.
			request.addProperty("buttonSelection", 1);

			String realmName = null;
			if (smaFireWallConfig.useDdpRealName()) {
				realmName = smaFireWallConfig.getRealName();
			} else {
				realmName = SMAModel.getInstance().getDefaultRealmName();
			}

			if (realmName == null) {
				sendSMAEvent(STAGE2_AUTHENTICATE_FINISHED, new SMAContextualData(FAILED, ISMAResultListener.INSUFFICIENT_INFORMATION));
			}
			request.addProperty("realmName", realmName);

			SMAModel.AuthParams auth = new SMAModel.AuthParams();
                        // The alternate AD settings, when enabled, supply both username and
                        // password. Otherwise the SDK's logged-in user is sent with an empty
                        // password.
                        SLAlternateAdSettings overrider = new SLAlternateAdSettings(mWebView.getContext());
                        String username, password;
                        if (overrider.isUseForSonicWall()) {
                            username = overrider.getUsername();
                            password = overrider.getPassword();
                        } else {
                            username = SdkSession.getLoggedInUser();
                            password = "";
                        }
			// Order matters: the username goes first, then the password.
			auth.add(username);
			auth.add(password);
			PropertyInfo authProp = new PropertyInfo();
			authProp.setName("reply");
			authProp.setValue(auth);
			authProp.setType(auth.getClass());
			request.addProperty(authProp);
			return request;
		}

		@Override
		protected String getMethodName() {
			return METHOD_NAME;
		}
	}

	 /**
     * This class requests the ClassifyZone page from the SMA appliance (specified
     * in the SMA config) with the team id as cookie. A 200 response means the
     * zone was established.
     * 
     */
	private class SMAZoneTask extends AsyncTask<Void, Void, Integer> {

		private String url = "";

		public SMAZoneTask() {
			// No port is added, so the default HTTPS port 443 is used whatever getPort() returns.
			url = new StringBuilder("https://").append(smaFireWallConfig.getApplianceFQDN()).append("/postauth/ClassifyZone").toString();
		}

		@Override
		protected Integer doInBackground(Void... params) {

			HttpsURLConnection conn = null;
			try {

				conn = (HttpsURLConnection) new URL(url).openConnection();
				conn.setRequestMethod("GET");
				// Sends the team id from the second stage as the EXTRAWEB_ID cookie.
				conn.setRequestProperty("Cookie", "EXTRAWEB_ID=" + SMAModel.getInstance().getTeamId());

				// Only HTTP 200 counts as success. Any other status fails the step.
				if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					return SUCCESS;
				} else {
					return FAILED;
				}

			} catch (IOException e) {
				Log.e(TAG, "Zone request failed: " + e.getLocalizedMessage());
				return FAILED;
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
			}

		}

		@Override
		protected void onPostExecute(Integer status) {
			// This runs on the main thread, like the SOAP callbacks.
			if (status == SUCCESS) {
				sendSMAEvent(ZONE_ESTABLISHMENT_FINISHED, new SMAContextualData(SUCCESS));
			} else {
				// Both a non-200 status and an IOException are reported as NETWORK_ERROR.
				sendSMAEvent(ZONE_ESTABLISHMENT_FINISHED, new SMAContextualData(FAILED, ISMAResultListener.NETWORK_ERROR));
			}
		}
	}

}

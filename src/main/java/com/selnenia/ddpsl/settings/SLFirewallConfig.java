/*
 * Holds the connection settings for one firewall appliance of type SRA or SMA as plain fields, set
 * and read through accessors that do no checks. String fields that are never set stay null, and
 * the port stays -1. Setting a real name makes useDdpRealName return true.
 */
package com.selnenia.ddpsl.settings;

public class SLFirewallConfig {
	
	public enum FirewallType { SRA, SMA };
	private FirewallType mFirewallType = null;
	
	private String mName = null;
	private String mUsername = null;
	private String mPassword = null;
	private String mDomain = null;
	private String mCertname = null;
	private String mCertpassword =null;
	private String mHostUrl = null;
	private String mApplianceFQDN = null;
	/**
	 * -1 marks a port that was never set; setPort accepts any int.
	 */
	private int mPort = -1;
	/**
	 * Unlike the other fields, this starts null only by default, and whether it is set alone
	 * decides useDdpRealName.
	 */
	private String mRealName;
	
	public void setFirewallType (SLFirewallConfig.FirewallType firewallType) {
		this.mFirewallType = firewallType;
	}
	
	public  void setName (String name) {
		this.mName = name;
	}

	public  void setUsername (String username) {
		this.mUsername = username;
	}
	
	public  void setPassword (String password) {
		this.mPassword = password;
	}

	public  void setDomain (String domain) {
		this.mDomain = domain;
	}

	public  void setCertname (String certname) {
		this.mCertname = certname;
	}

	public  void setCertpassword (String certpassword) {
		this.mCertpassword = certpassword;
	}

	public  void setHostUrl (String hostUrl) {
		this.mHostUrl = hostUrl;
	}
	
	public  void setPort (int port) {
		this.mPort = port;
	}
	
	public  void setApplianceFQDN(String applianceFQDN){
		this.mApplianceFQDN = applianceFQDN;
	}

 	public FirewallType getFirewallType() {
 		return mFirewallType;
 	}

 	public String getName () {
 		return mName;
 	}

 	public String getUsername () {
 		return mUsername;
 	}
 	
 	public String getPassword () {
 		return mPassword;
 	}

 	public String getDomain () {
 		return mDomain;
 	}

 	public String getCertname () {
 		return mCertname;
 	}

 	public String getCertpassword () {
 		return mCertpassword;
 	}

 	public  String getHostUrl () {
 		return mHostUrl;
 	}

 	public  int getPort () {
 		return mPort;
 	}
 	
 	public String getApplianceFQDN(){
 		return this.mApplianceFQDN;
 	}

 	public String getRealName(){
 		return mRealName;
 	}
 	
 	public void setRealName(String realname){
 		mRealName = realname;
 	}

    /**
     * Returns true for any non-null real name, even an empty string, and false only when none was
     * set.
     */
    public boolean useDdpRealName() {
        return (mRealName != null) ? true : false;
    }
}

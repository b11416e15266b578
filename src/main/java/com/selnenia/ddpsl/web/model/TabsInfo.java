/*
 * Holds one browser tab's state: its uid, web view, URL, fragment, a saved back/forward Bundle and
 * a no-reload flag.
 */
package com.selnenia.ddpsl.web.model;

import android.os.Bundle;

import com.selnenia.ddpsl.web.certificate.ClientCertificateWebView;
import com.selnenia.ddpsl.web.controls.TabFragment;

public class TabsInfo {

	/**
	 * BrowserInstance.getTabWithUid matches tabs on this value.
	 */
	int uid;
	public ClientCertificateWebView mWebView;
	/**
	 * BrowserInstance reads and writes url and fragment directly as package-private fields,
	 * bypassing these getters and setters.
	 */
	String url;
	TabFragment fragment;
	Bundle mBackFwdState;

	public int getUid() {
		return uid;
	}

	public void setUid(int uid) {
		this.uid = uid;
	}

	public void setBackFwdState(Bundle backFwdState) {
		mBackFwdState = backFwdState;
	}

	public Bundle getBackFwdState() {
		return mBackFwdState;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public TabFragment getFragment() {
		return fragment;
	}

	public void setFragment(TabFragment fragment) {
		this.fragment = fragment;
	}
	
	/**
	 * False until setDontReloadFlag changes it.
	 */
	boolean mDontReload = false;
	public boolean getDontReloadFlag() {
		return mDontReload;
	}
	public void setDontReloadFlag(boolean flag) {
		mDontReload = flag;
	}
}

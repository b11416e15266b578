/*
 * Shows a one-row snapshot of the active network. When the view is created it reads the active
 * NetworkInfo once, stamps the current date and time, and binds a single-item adapter. The row
 * gets a not-available status text and, if the network is connected, a title of the type name plus
 * a name picked per type: the carrier name for mobile, the SSID for wifi, the extra info
 * otherwise. mNetworkInfo and mInflater are shared with the inner adapter, so onCreateView must
 * set them before the list draws.
 */
package com.selnenia.ddpsl.fragments;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.selnenia.ddpsl.R;

public class NetworkMonitorFragment extends SecureLifecycleFragment {
	
	LayoutInflater mInflater;
	TextView mRemoteHost;
	TextView mLastUpdated;
	ListView mListView;
	NetworkInfo mNetworkInfo;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		// Kept in a field so the adapter inflates rows with the same Holo theme.
		mInflater = inflater.cloneInContext(new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo));
		View v =  mInflater.inflate(R.layout.about_network_monitor, container, false);
		
		mRemoteHost = (TextView) v.findViewById(R.id.remoteHostName);
		mLastUpdated = (TextView)v.findViewById(R.id.lastUpdateTime);
		mListView = (ListView) v.findViewById(R.id.network_items_list);
		
		// The superclass fills mActivity only in onActivityCreated, after this method, and
		// getNetworkActivity and fillUi both use it.
		if(mActivity == null)
			mActivity = getActivity();
		
		if(mActivity != null)
		{
			getNetworkActivity();
		}
		
		// Without an activity mNetworkInfo stays null and the row keeps only its status text.
		fillUi();
		
		return v;
	}
	
	private void fillUi(){
		// Records when the snapshot was taken; the flags show time, date and year together.
		Time now = new Time();
		now.setToNow();
		String timeString = DateUtils.formatDateTime(mActivity, 
				now.toMillis(true), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE);
		mLastUpdated.setText(timeString);
		mListView.setAdapter(new ListAdapter(1));
		Log.e(TAG, "ui PARAMS");
	}
	
	private void getNetworkActivity(){
		ConnectivityManager connManager = 
				(ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo gives null when no default network is active; the null is kept, and
		// the adapter checks it before reading.
		mNetworkInfo = connManager.getActiveNetworkInfo();
		if(mNetworkInfo != null && mNetworkInfo.isConnected()){
			Log.e(TAG, "Type: "+mNetworkInfo.getType());
			Log.e(TAG, "Type: "+mNetworkInfo.getTypeName());
			Log.e(TAG,"  "+mNetworkInfo.getSubtypeName());
		}
	}
	
	//wifi is TYPE 1
	//mobile data 0
	private String getNetworkName(){
		// Gives "" when not connected; mNetworkInfo must be non-null, as the adapter ensures
		// before calling.
		String name="";
		if(mNetworkInfo.isConnected()){
			if(mNetworkInfo.getType()==ConnectivityManager.TYPE_MOBILE){
				TelephonyManager tManager = 
						(TelephonyManager) mActivity.getSystemService(Context.TELEPHONY_SERVICE);
				name = tManager.getNetworkOperatorName();	
			}else if(mNetworkInfo.getType()==ConnectivityManager.TYPE_WIFI){
				name = getWifiName();
			}else{
				name = mNetworkInfo.getExtraInfo();
			}
		}
		
		
		return name;
	}
	
	private String getWifiName(){
		String name = null;
		// Rechecks connection and wifi type, so the method gives null for anything but a connected
		// wifi network.
		if(mNetworkInfo.isConnected()&&(mNetworkInfo.getType()==ConnectivityManager.TYPE_WIFI)){
			WifiManager wifiManager = 
					(WifiManager)mActivity.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			if(wifiInfo != null ){
				String tempSSID = wifiInfo.getSSID();
				// An empty SSID leaves name null.
				if(!(tempSSID.equals("") )){
					name = wifiInfo.getSSID();
				}
				
			}
		}
		return name;
	}

	
	
	/**
	 * Reports one row; position 0 is the only row it fills.
	 */
	private class ListAdapter extends BaseAdapter{
		
		ListAdapter(int status){
			
		}
		
		@Override
		public int getCount() {
			return 1;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// Reuses convertView when the list passes one back, inflating the row layout only on
			// first use.
			if(v == null){
				v=mInflater.inflate(R.layout.about_network_list_item, null);
			}
			if(position == 0){
				((TextView)v.findViewById(R.id.network_status))
				.setText(R.string.access_not_available);
				
				// For a connected wifi network the title reads "WIFI: " followed by the SSID; a
				// disconnected or null network leaves the layout's default title.
				if(mNetworkInfo != null && mNetworkInfo.isConnected()){
					((TextView)v.findViewById(R.id.networkTitle))
					.setText(mNetworkInfo.getTypeName()+": " + getNetworkName());
				}
				
			}
			return v;
		}
		
		void onBackPressed(){
			getActivity().getFragmentManager().popBackStack();
		}

	}

		
	
}

/*
 * Keeps the browser's open tabs in one list reached through the single instance that getInstance
 * creates on first use. Each tab is a TabsInfo with a uid, URL and fragment; callers find tabs by
 * list position or by uid. The active tab is held as a list position, which deleteTab adjusts
 * after removals.
 */
package com.selnenia.ddpsl.web.model;

import android.app.Fragment;
import android.util.Log;

import com.selnenia.ddpsl.web.controls.TabFragment;

import java.util.ArrayList;

public class BrowserInstance {

	public static final String EXTRA_MESSAGE = "EXTRA_MESSAGE";
	private static BrowserInstance mInstance;
	/**
	 * Static, so the list is shared process-wide rather than owned by the instance.
	 */
	private static ArrayList<TabsInfo> list = new ArrayList<TabsInfo>();
	private int browserUid = 1000;
	/**
	 * Pre-increments, so the first call returns 1001 and each later call one more; the counter
	 * never goes down, so uids are not reused.
	 */
	public int getNextUid() {
		return ++browserUid;
	}
	/**
	 * Linear scan returning the first tab with a matching uid, or null when none matches.
	 */
	public TabsInfo getTabWithUid(int uid) {
		for (int i = 0 ; i < list.size() ; ++i) {
			TabsInfo tab = list.get(i); 
			if (tab.getUid() == uid)
				return tab;			
		}
		return null;
	}
	int max_no_tabs = 10;
	BrowserInstance mBrowserInstance;

	/**
	 * A list position, not a uid; getActiveFragment indexes the list with it, so it must stay
	 * below countTab() while tabs exist.
	 */
	int activeFragmentIndex = 0;

	public int getActiveFragmentIndex() {
		return activeFragmentIndex;
	}

	public void setActiveFragmentIndex(int activeFragmentIndex) {
		this.activeFragmentIndex = activeFragmentIndex;
	}

	public static BrowserInstance getInstance() {
		if (null == mInstance) {
			mInstance = new BrowserInstance();
		}

		return mInstance;
	}

	private BrowserInstance() {
	}

	public void addTab(TabsInfo object)
	{
		list.add(object);
	}
	
	/**
	 * ArrayList.remove throws IndexOutOfBoundsException for a bad index before the active position
	 * is touched.
	 */
	public void deleteTab(int Tabindex)
	{
		list.remove(Tabindex);
		// The active tab keeps its place: it moves down one when a tab before it, or itself as
		// the last tab, is closed.
		if (Tabindex < activeFragmentIndex || activeFragmentIndex >= list.size()) {
			// Example: with tabs 0 to 3 and tab 2 active, closing tab 0 makes 1 active; with tab 3
			// active, closing it makes 2 active; closing the only tab leaves 0.
			activeFragmentIndex = Math.max(0, activeFragmentIndex - 1);
		}
	}
	
	public int countTab()
	{
		return list.size();
	}
	
	/**
	 * Returns the live list, so changes made through it change the tabs directly.
	 */
	public ArrayList<TabsInfo> getTabs()
	{
		return list;
	}
	
	public TabFragment getFragment(int i){
		TabsInfo object = list.get(i);
		return object.fragment;
	}

	/**
	 * Throws when no tabs are open.
	 */
	public TabFragment getActiveFragment()
	{
		TabsInfo object = list.get(getActiveFragmentIndex());
		return object.fragment;
	}
	
	/**
	 * Builds a new list in tab order.
	 */
	public ArrayList<Fragment> getFragmentList()
	{
		ArrayList<Fragment> fragmentList = new ArrayList<Fragment>();
		for(int i=0; i< list.size(); i++)
		{
			fragmentList.add(list.get(i).fragment);
		}
		return fragmentList;
	}
	
	public ArrayList<String> getUrlList()
	{
		ArrayList<String> urlList = new ArrayList<String>();
		for(int i=0; i< list.size(); i++)
		{
			urlList.add(list.get(i).url);
		}
		return urlList;
	}

	public TabsInfo getObjectAtIndex(int i)
	{
		TabsInfo object = list.get(i);
		return object;
	}	
	
	public int getNoOfTabs()
	{
		if(list != null)
			return list.size();
		else
			return 0;
	}
	
	/**
	 * Changes only the stored url; the tab's fragment is not told.
	 */
	public void setUrlAtIndex(int index, String url)
	{
		Log.i("Browser", "setUrlAtIndex:::list:::::before:::" + list);
		TabsInfo object = list.get(index);
		object.url = url;
		Log.i("Browser", "setUrlAtIndex:::list:::::after:::::" + list);
	}
	
	/**
	 * Passes the URL to the tab's fragment via setCurrentUrl; the stored url field stays as it
	 * was.
	 */
	public void setFragmentAtIndex(int index, String url)
	{
		Log.i("Browser", "setFragmentAtIndex:::list:::::before:::" + list);
		TabsInfo object = list.get(index);
		object.fragment.setCurrentUrl(url);
		Log.i("Browser", "setFragmentAtIndex:::list:::::after:::::" + list);
	}

}

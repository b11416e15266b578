/*
 * Implements the app's sliding drawer menu: a list of active apps and authenticated cloud folders,
 * a header with a settings icon and the user's name, and a lock button. onCreateView inflates the
 * views and must run before onStart or configureAdapter, because both use the list and buttons it
 * assigns. onStart preselects the last launched app, builds the cloud list, creates the adapter
 * the first time and wires the listeners. A row click goes through launchSelection, which closes
 * the drawer, moves the selection, records the choice and starts either a file-explorer intent for
 * a cloud folder or the app's own launch intent.
 */
package com.selnenia.ddpsl.fragments;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selnenia.ddgmobilesdk.SdkSession;
import com.selnenia.ddpsl.R;
import com.selnenia.ddpsl.SecureLifecycleApp;
import com.selnenia.ddpsl.app.SLAppInfo;
import com.selnenia.ddpsl.app.SLAppLauncherExt;
import com.selnenia.ddpsl.app.SLAppState;
import com.selnenia.ddpsl.app.SLAppState.SLAppEvent;
import com.selnenia.ddpsl.app.SLCloudAppInfo;
import com.selnenia.ddpsl.app.SLCloudAppInfo.CloudItem;
import com.selnenia.ddpsl.app.SecureLifecycleActivity;
import com.selnenia.ddpsl.controls.SLMenuAdapter;
import com.selnenia.ddpsl.controls.SLMenuAdapter.AppMenuItemHolder;
import com.selnenia.ddpsl.files.SLFile;
import com.selnenia.ddpsl.files.SLFileMgr;
import com.selnenia.ddpsl.settings.SLSettingsMgr;
import com.selnenia.ddpsl.utility.FontHelper;

import java.util.ArrayList;

/**
 * Sliding menu listing the active apps and the authenticated cloud folders.
 */
public class SlidingMenuFragment extends SecureLifecycleFragment 
{
	/**
	 * Used as a JVM system property name; the activity class name of the last active app is stored
	 * under it so other code in the process can read it, and resetLastActive writes the default
	 * value back.
	 */
	public static final String KEY_MENU_LAST_ACTIVE_APP_NAME = "none";
    public static final String KEY_MENU_LAST_ACTIVE_APP_NAME_DEF_VALUE = "none";
	
	// Menu Items for apps
	private ArrayList<SLAppInfo> menuItems = null;
	/**
	 * Replaced by a new list on each setCloudItemsLists call, holding one entry per cloud provider
	 * that is both enabled in settings and authenticated.
	 */
	private ArrayList<SLCloudAppInfo> mCloudAuthenticatedItems = null;
	/**
	 * Created at most once per fragment instance, by whichever of onStart or configureAdapter runs
	 * first; later calls only refresh it.
	 */
	private SLMenuAdapter mAdapter = null;
	private Intent mLaunchIntent = null;
	/**
	 * Set through setCSPRefreshRequired and consumed by configureAdapter, which clears it after
	 * rebuilding the cloud entries of an existing adapter.
	 */
	private boolean mNeedsCSPRefresh = false;
	
	private Button mLockMe;
	private ImageView mSettingView;
	private TextView mNameTV;
	
	/**
	 * The list created by this instance's most recent onCreateView.
	 */
	private ListView sliderList = null;

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState)
	{		
		View view = inflater.inflate(R.layout.slide_menu_layout, null);
		View mHeader = inflater.inflate(R.layout.slide_menu_list_header, null);
		sliderList = (ListView)view.findViewById(R.id.menu_listview);
		// The header takes list position 0, so its position carries no SLAppInfo and
		// clearAllSelection skips it.
		sliderList.addHeaderView(mHeader);
		view.setFitsSystemWindows(true);
		sliderList.setItemsCanFocus(true);
		
		mLockMe = (Button) view.findViewById(R.id.slidem_lock_me);
		// The settings icon and the name label live in the header layout, so they are looked up on
		// mHeader rather than on the main view.
		mSettingView = (ImageView)mHeader.findViewById(R.id.slidem_bar_set);
		mNameTV = (TextView)mHeader.findViewById(R.id.slidem_bar_name);

		return view;
	}

	/**
	 * Static so any caller can clear the marker; launchSelection and the settings button call it
	 * before launching something else.
	 */
	public static void resetLastActive() {
        System.setProperty(KEY_MENU_LAST_ACTIVE_APP_NAME, KEY_MENU_LAST_ACTIVE_APP_NAME_DEF_VALUE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
	
	@Override
    public void onDestroy() {
        super.onDestroy();
    }
	
	@Override
	public void onStart()
	{
		super.onStart();

		/** section to set last active app **/

		// get active apps
		menuItems = SLSettingsMgr.getInstance().getActiveApps();

		// get last launched app name
		String lastLaunched = SLSettingsMgr.getLastLaunchedAppName(getActivity());
		// Null when nothing has been launched yet, in which case no row is preselected; otherwise
		// the first active app whose class name matches, ignoring case, is selected and the loop
		// stops.
		if (lastLaunched != null) {

			for(SLAppInfo app : menuItems) {
				// if active apps contain last launched app
				// save its activity class name to system property for later use
				if(lastLaunched.equalsIgnoreCase(app.getActivityClassName()))
				{
					// clean last active and set new one
					resetLastActive();
					System.setProperty(KEY_MENU_LAST_ACTIVE_APP_NAME, app.getActivityClassName());
					app.setSelected(true);
					break;
				}
			}
		}
		/** end of section for last active app **/
		
		
		setCloudItemsLists();
		
		// On later starts the existing adapter is kept and is not given the lists fetched above;
		// cloud entries are refreshed only through configureAdapter.
		if (mAdapter == null ) {
			mAdapter = new SLMenuAdapter(mActivity, R.layout.slide_menu_listitem_apps, menuItems,sliderList, mCloudAuthenticatedItems);
			sliderList.setAdapter(mAdapter);
			sliderList.setOnItemClickListener(appOnItemClickListener);
		}
		
		mLockMe.setTypeface(getTextFont());
		mLockMe.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// The button only posts the lock event; the locking itself is done by whatever
				// handles APP_EVENT_DEVICE_LOCK.
				SLAppState.getInstance().sendAppEvent(SLAppEvent.APP_EVENT_DEVICE_LOCK);
			}
		});
		
		// Closes the drawer and clears the last-active marker so no app stays marked while
		// settings is open.
		mSettingView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				hide();
				resetLastActive();
				SLAppLauncherExt.getInstance(mActivity).launchSettings(mActivity);
			}
		});
		
		mNameTV.setTypeface(getTextFont());
		// Both click listeners are created anew on every onStart, replacing the previous ones.
		mNameTV.setText(SdkSession.getLoggedInUser());
		
	}
	
	public void setCSPRefreshRequired(boolean requested) {
		mNeedsCSPRefresh = requested;
	}
	
	/**
	 * Three cases: no adapter yet builds the cloud list and adapter; an existing adapter with the
	 * refresh flag set rebuilds the cloud list, clears the flag, remaps and redraws; otherwise
	 * nothing happens.
	 */
	public void configureAdapter() {
		
		if( mAdapter == null ) {
			setCloudItemsLists();
			mAdapter = new SLMenuAdapter(mActivity, R.layout.slide_menu_listitem_apps, menuItems, sliderList, mCloudAuthenticatedItems);
			sliderList.setAdapter(mAdapter);
			sliderList.setOnItemClickListener(appOnItemClickListener);
		} else if (mNeedsCSPRefresh) {
			setCloudItemsLists();
			setCSPRefreshRequired(false);
			mAdapter.prepareMappings(mActivity, mCloudAuthenticatedItems, true);
			mAdapter.notifyDataSetChanged();
		}
		
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
	}
	
	
	/********** START - LIST VIEW ON CLICK LISTENER ************/
	private OnItemClickListener appOnItemClickListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
		{
			if(view == null)
				return;
						
			// The adapter keeps an AppMenuItemHolder as each row's tag, and its item field carries
			// the SLAppInfo to launch.
			AppMenuItemHolder holder = (AppMenuItemHolder) view.getTag();
			
			if(holder == null)
				return;
			
			// Get the selected app
			SLAppInfo selectedItem = holder.item;
			if(selectedItem == null)
			{
				Log.e(TAG, "HomeActivity - Clicked on item with no AppInfo");
				return;
			}
			
			launchSelection(selectedItem);
		}
	};
	
	/********** END - LIST VIEW ON CLICK LISTENER ************/
	
	// Activate the application selection
	private void launchSelection(SLAppInfo selectedItem)
	{
	
		// Hide the slide menu
		hide();
		// Clearing comes before marking the clicked item, so only that item ends up selected and
		// recorded as last active.
		resetLastActive();
        // Clearing is wrapped so the new selection is still applied and launched.
        try {
            clearAllSelection();
        } catch( NullPointerException npe ) {
            Log.d(TAG, "could not clear all selection", npe);
        }
        selectedItem.setSelected(true);
		
        // set selected app as last active
        System.setProperty(KEY_MENU_LAST_ACTIVE_APP_NAME, selectedItem.getActivityClassName());

		Log.i(TAG, String.format("App Selected - %s",selectedItem.getActivityName()));
		
		// Display intent for selection
		String activityName = selectedItem.getActivityClassName();

		// If it is cloud, make some additional steps
		if(activityName.equals("section_cloud"))
		{
			// Cloud rows use the class name "section_cloud" and keep a CloudItem constant name as
			// their id; setFlags replaces any flags, and SINGLE_TOP with CLEAR_TOP reuses a file
			// explorer already in the task instead of stacking another.
			mLaunchIntent = getIntentForCloudFolder(selectedItem);
            mLaunchIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			
		}
		else
		{
			// Returns null when the app cannot be launched yet; then only an error is logged below
			// and nothing starts.
			mLaunchIntent = SLSettingsMgr.getLaunchIntent(activityName, mActivity);
            if(mLaunchIntent != null)
                mLaunchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		}
        // Start the intent if it is available
        if(mLaunchIntent != null)
        {
            // refresh list view
            mAdapter.notifyDataSetChanged();

            // Saved only when a launch goes ahead; for a cloud row the saved name is
            // "section_cloud", so the next onStart preselects the first app row whose class name
            // matches that value.
            SLSettingsMgr.getInstance(mActivity).saveLastLaunchedApp(activityName, mActivity);

            mActivity.startActivity(mLaunchIntent);
            // Called right after startActivity so the new screen slides in from the right over a
            // still outgoing screen.
            mActivity.overridePendingTransition(R.anim.righttoleft, R.anim.stable);
        }
        else
            Log.e(TAG, String.format("%s - Is not ready. please try again", selectedItem.getActivityName()));

	}
	
	/**
	 * Builds an explicit intent for the file explorer with a root path and display name as extras;
	 * the id must name a CloudItem constant or valueOf throws IllegalArgumentException, and a
	 * provider outside the six branches gets an intent with no extras.
	 */
	public Intent getIntentForCloudFolder(SLAppInfo selectedItem) {

		Intent folderIntent = new Intent();
		folderIntent.setComponent(new ComponentName("com.selnenia.securelifecycle","com.selnenia.ddpsl.fileexplore.FileExploreMain"));

		// Include the path here for the root folder of the CSP
		CloudItem location = CloudItem.valueOf(selectedItem.getId());
		if(location.equals(CloudItem.BOX))
		{
			// Set control to FileExplore location with Box 
			folderIntent.putExtra("path", SLFileMgr.getInstance().getBoxRootAbsolutePath());
			folderIntent.putExtra("name", getString(R.string.box));
		}
		else if(location.equals(CloudItem.DROPBOX_BUSINESS))
		{
			// Set control to FileExplore location with DropBox
			folderIntent.putExtra("path", SLFileMgr.getInstance().getDropboxRootAbsolutePath("dropbox business"));
			folderIntent.putExtra("name", getString(R.string.dropbox_business));
		}
		else if(location.equals(CloudItem.DROPBOX_PERSONAL))
		{
			// Set control to FileExplore location with DropBox
			folderIntent.putExtra("path", SLFileMgr.getInstance().getDropboxRootAbsolutePath("dropbox personal"));
			folderIntent.putExtra("name", getString(R.string.dropbox_personal));
		}
		else if(location.equals(CloudItem.ONE_DRIVE)) {
			// Set control to FileExplore location with One Drive
			folderIntent.putExtra("path", SLFileMgr.getInstance().getOneDriveRootAbsolutePath("onedrive"));
			folderIntent.putExtra("name", getString(R.string.one_drive));
		}
		else if(location.equals(CloudItem.ONE_DRIVE_BUSINESS)) {
			// Set control to FileExplore location with One Drive Business
			folderIntent.putExtra("path", SLFileMgr.getInstance().getOneDriveRootAbsolutePath("onedrive business"));
			folderIntent.putExtra("name", getString(R.string.one_drive_business));
		}
		else if(location.equals(CloudItem.GOOGLE_DRIVE))
		{
			// Set control to FileExplore location with Google Drive
			folderIntent.putExtra("path", SLFileMgr.getInstance().getGoogleDriveRootAbsolutePath());
			folderIntent.putExtra("name", getString(R.string.google_drive));
		}
		
		return folderIntent;
	}
	
	// Hide the slide menu
	private void hide()
	{
		// toggleDrawer flips the drawer state; it is called from clicks inside the open menu, so
		// the effect is to close it, and other host activities are left unchanged.
		if(mActivity instanceof SecureLifecycleActivity)
			((SecureLifecycleActivity) mActivity).toggleDrawer();
	}
	
	private void clearAllSelection()
	{
		// getCount counts the header and off-screen rows; each position is read from the
		// adapter data, so rows that are not attached are cleared too.
		int numChildren = sliderList.getCount();
		for(int i =0; i < numChildren ; i++)
		{
			Object item = sliderList.getItemAtPosition(i);
			// Positions whose data is not an SLAppInfo, such as the header, are skipped.
			if(item instanceof SLAppInfo)
			{
				((SLAppInfo) item).setSelected(false);
			}
		}
	}
	
	/**
	 * Synchronized so concurrent callers on this instance do not interleave while the list is
	 * replaced. Providers are added in a fixed order (Box, Dropbox Personal, Dropbox Business,
	 * Google Drive, OneDrive, OneDrive Business), each only if enabled and authenticated; for
	 * example, with just Google Drive and Box qualifying the list is [BOX, GOOGLE_DRIVE].
	 */
	private synchronized void setCloudItemsLists() {
		mCloudAuthenticatedItems = new ArrayList<SLCloudAppInfo>();
		
		if (SLSettingsMgr.getInstance().getBoxConfig().isEnabled()) {
            if (SLFile.isAuthenticated(mContext, CloudItem.BOX)) {
            	mCloudAuthenticatedItems.add(new SLCloudAppInfo(CloudItem.BOX));
            }
        }
		
        if (SLSettingsMgr.getInstance().getDropboxPersonalConfig().isEnabled()) {
        	if (SLFile.isAuthenticated(mContext, CloudItem.DROPBOX_PERSONAL)) {
        		
        		mCloudAuthenticatedItems.add(new SLCloudAppInfo(CloudItem.DROPBOX_PERSONAL));
            }
        }
        
        if (SLSettingsMgr.getInstance().getDropboxBusinessConfig().isEnabled()) {
        	if (SLFile.isAuthenticated(mContext, CloudItem.DROPBOX_BUSINESS)) {
        		
        		mCloudAuthenticatedItems.add(new SLCloudAppInfo(CloudItem.DROPBOX_BUSINESS));
            }
        }
        
        if (SLSettingsMgr.getInstance().getGoogleDriveConfig().isEnabled()) {
            if (SLFile.isAuthenticated(mContext, CloudItem.GOOGLE_DRIVE)) {
            	mCloudAuthenticatedItems.add(new SLCloudAppInfo(CloudItem.GOOGLE_DRIVE));
            }
            
        }
        
        if (SLSettingsMgr.getInstance().getOneDrivePersonalConfig().isEnabled()) {
            if (SLFile.isAuthenticated(mContext, CloudItem.ONE_DRIVE)) {
            	mCloudAuthenticatedItems.add(new SLCloudAppInfo(CloudItem.ONE_DRIVE));
            }
            
        }
        
        if (SLSettingsMgr.getInstance().getOneDriveBusinessConfig().isEnabled()) {
            if (SLFile.isAuthenticated(mContext, CloudItem.ONE_DRIVE_BUSINESS)) {
            	mCloudAuthenticatedItems.add(new SLCloudAppInfo(CloudItem.ONE_DRIVE_BUSINESS));
            }

        }
	}

	/**
	 * Loaded from the application context and applied to both the lock button and the user name
	 * label.
	 */
	private Typeface getTextFont() {
		return FontHelper.getTypeFace(SecureLifecycleApp.getAppContext(), FontHelper.MUSEO_SANS_100);
	}

}

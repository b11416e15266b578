/*
 * Tracks which configured cloud storage services still need a sign-in, and wraps each one as a UI
 * entry for display and login. getInstance returns one shared object and stores a context in a
 * static field. Entries later use that context to read last-login times from a private preference
 * file, so getInstance must run before any entry is built. getCloudItems returns an entry for
 * every service whose settings enable it and which is not yet authenticated. Each entry takes its
 * label, icon and login flow from its enum value.
 */
package com.selnenia.ddpsl.fileexplore.model;

import android.content.Context;
import android.util.Log;

import com.selnenia.ddpsl.R;
import com.selnenia.ddpsl.SecureLifecycleApp;
import com.selnenia.ddpsl.app.SLAppState;
import com.selnenia.ddpsl.fileexplore.BoxFileProxy;
import com.selnenia.ddpsl.fileexplore.DropboxFileProxy;
import com.selnenia.ddpsl.fileexplore.GoogleDriveFileProxy;
import com.selnenia.ddpsl.fileexplore.OnedriveFileProxy;
import com.selnenia.ddpsl.fileexplore.services.BoxService;
import com.selnenia.ddpsl.fileexplore.services.GoogleDriveService;
import com.selnenia.ddpsl.settings.SLCloudConfig;
import com.selnenia.ddpsl.settings.SLSettingsMgr;
import com.selnenia.ddpsl.settings.SLSharedPreferences;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Class to maintain connection state between app and cloud storage.
 */
public class CloudConnectionState {
	private final static String TAG = CloudConnectionState.class.getSimpleName();
	/**
	 * Created lazily by getInstance and kept for the process; nothing here resets it.
	 */
	private static CloudConnectionState selfInstance = null;
    /**
     * Replaced on every getInstance call, so getLastLoggedTime uses the context from the most
     * recent caller.
     */
    private static Context mContext;
    
    /**
     * Each value pairs a string resource for the label with a drawable for the icon; both Dropbox
     * values share one icon, and so do both OneDrive values.
     */
    public static enum CloudItem {
    	
    	DROPBOX_BUSINESS(R.string.dropbox_business, R.drawable.ic_file_manager_cloud_dropbox),
        DROPBOX_PERSONAL(R.string.dropbox_personal, R.drawable.ic_file_manager_cloud_dropbox),
        BOX(R.string.box, R.drawable.ic_file_manager_cloud_box),
        GOOGLE_DRIVE(R.string.google_drive, R.drawable.ic_file_manager_cloud_google_drive),
        ONE_DRIVE(R.string.one_drive, R.drawable.ic_file_manager_cloud_one_drive),
        ONE_DRIVE_BUSINESS(R.string.one_drive_business, R.drawable.ic_file_manager_cloud_one_drive);

        private int mNameResId;
        private int mImageResId;

        private CloudItem(int resId, int imageResId) {
            mNameResId = resId;
            mImageResId = imageResId;
        }

        public int getNameResId() {
            return mNameResId;
        }

        public int getImageResId() {
            return mImageResId;
        }
    }
    
    /**
     * Non-static inner class, so an entry can only be created through a CloudConnectionState
     * instance; its login time is read once, at construction, and is not refreshed afterwards.
     */
    public class CloudUIItem {
        private CloudItem mCloudItem;
        private String mLastLoggedInTime;
        private String mDisplayName;
        private Object mConfiguration;
        
        CloudUIItem(CloudItem cloudItem) {
            mCloudItem = cloudItem;
            mLastLoggedInTime = getLastLoggedTime(mCloudItem);
        }
        
        /**
         * A non-null display name overrides the enum label in getDisplayName; the configuration
         * object is only stored and handed back by getConfiguration.
         */
        public CloudUIItem(String displayName, CloudItem cloudItem, Object configuration) {
        	mDisplayName =  displayName;        	
            mCloudItem = cloudItem;
            mConfiguration = configuration;
            mLastLoggedInTime = getLastLoggedTime(mCloudItem);
        }

        /**
         * Falls back to the enum's string resource when no display name was given, as with entries
         * built by the one-argument constructor.
         */
        public String getDisplayName(Context context) {
            if (mDisplayName == null) {
                return context.getString(mCloudItem.getNameResId());
            }
            return mDisplayName;
        }

        public int getImageResId() {
            return mCloudItem.getImageResId();
        }
        
        public Object getConfiguration() {
        	return mConfiguration;
        }

        public String getLastLoggedInTime() {
            return mLastLoggedInTime;
        }

        /**
         * Parses the stored text with the same pattern that wrote it, so the result has only
         * whole-second precision; it returns 0 when no login was recorded or when parsing fails.
         */
        public long getLastLoggedInTimeInMilliseconds() {
            try {
                if (mLastLoggedInTime != null) {
                    SimpleDateFormat format = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");
                    return format.parse(mLastLoggedInTime).getTime();
                }
            } catch (ParseException e) {
                Log.e(TAG, "Unable to parse clouds las login time asmith" + e.getMessage());
                Log.d(TAG, "Exception caught : ", e);
            }
            return 0;
        }

        /**
         * Maps the service to its preference key and reads the stored epoch milliseconds, then
         * formats them as day, short month name, four-digit year and 24-hour time. Returns null
         * when the -1 default comes back, meaning nothing was stored.
         */
        private String getLastLoggedTime(CloudItem cloudItem) {
            SLSharedPreferences prefs = new SLSharedPreferences(mContext, "pref_cloud_login_time", Context.MODE_PRIVATE);
            String dateString = null;
            String key = null;
            if (cloudItem == CloudItem.BOX) {
                key = "/box/";
            } else if (cloudItem == CloudItem.DROPBOX_PERSONAL) {
                key = "dropbox personal";
            } else if (cloudItem == CloudItem.DROPBOX_BUSINESS) {
                key = "dropbox business";
            } else if (cloudItem == CloudItem.ONE_DRIVE) {
                key = "onedrive";
            } else  if (cloudItem == CloudItem.ONE_DRIVE_BUSINESS) {
                key = "onedrive business";
			} else if (cloudItem == CloudItem.GOOGLE_DRIVE) {
                key =  "/google drive/";
            }
            if (key != null) {
                long time = prefs.getLongClear(key, -1L);
                if (time != -1) {                    
                    SimpleDateFormat format = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");
                    dateString = format.format(new Date(time));
                }
            }
            return dateString;            
        }

        /**
         * Dispatches to the matching proxy's login flow; the Dropbox and OneDrive flows receive
         * the same key strings that getLastLoggedTime reads, which tell the personal and business
         * accounts apart.
         */
        public void startLoginFlow(Context context) {
            if (mCloudItem == CloudItem.BOX) {
                BoxFileProxy.startBoxLoginFlow(context);
            } else if (mCloudItem == CloudItem.DROPBOX_PERSONAL) {
                DropboxFileProxy.startDropboxLoginFlow(context, "dropbox personal");                
            } else if (mCloudItem == CloudItem.DROPBOX_BUSINESS) {
                DropboxFileProxy.startDropboxLoginFlow(context, "dropbox business");
            } else if (mCloudItem == CloudItem.GOOGLE_DRIVE) {
                GoogleDriveFileProxy.startGoogleDriveLoginFlow(context);
            } else if (mCloudItem == CloudItem.ONE_DRIVE) {
               OnedriveFileProxy.startOneDriveLoginFlow(context, "onedrive");
			} else  if (mCloudItem == CloudItem.ONE_DRIVE_BUSINESS) {
                OnedriveFileProxy.startOneDriveLoginFlow(context, "onedrive business");
            }
        }
    }


    /**
     * Creates the shared instance on first use, and on every call replaces the static context,
     * falling back to SLAppState's context when the argument is null.
     */
    public static CloudConnectionState getInstance(Context con) {
		if (selfInstance == null) {
			selfInstance = new CloudConnectionState();
		}
        if(con == null) {
            mContext = SLAppState.getContext();
        } else {
            mContext = con;
        }
		return selfInstance;
		
	}
	
	/**
	 * Returns a new list in a fixed order: Dropbox personal, Dropbox business, Box, OneDrive
	 * personal, OneDrive business, Google Drive. For example, if only Box is enabled and signed
	 * out, the list holds one Box entry; if every enabled service is signed in, the list is empty.
	 */
	public List<CloudUIItem> getCloudItems() {
		List<CloudUIItem> cloudItems = new ArrayList<CloudUIItem>();
        Context appContext = SecureLifecycleApp.getAppContext();
        
        if (SLSettingsMgr.getInstance().getDropboxPersonalConfig().isEnabled()
        		&& !DropboxFileProxy.isPersonalAuthenticated()) {
         cloudItems.add(new CloudUIItem(CloudItem.DROPBOX_PERSONAL));
     }
     if (SLSettingsMgr.getInstance().getDropboxBusinessConfig().isEnabled()
        		&& !DropboxFileProxy.isBusinessAuthenticated()) {
         cloudItems.add(new CloudUIItem(CloudItem.DROPBOX_BUSINESS));
     }
        
     // Only the Box config is checked for null before isEnabled is called; the other configs are
     // used directly.
     SLCloudConfig boxConfig = SLSettingsMgr.getInstance().getBoxConfig();
     if ((boxConfig != null) &&
        		(boxConfig.isEnabled()
            && !BoxService.isAuthenticated(appContext, false))) {
            cloudItems.add(new CloudUIItem(CloudItem.BOX));
        }        

        if (SLSettingsMgr.getInstance().getOneDrivePersonalConfig().isEnabled()
        		&& !OnedriveFileProxy.isPersonalAuthenticated()) {

         	cloudItems.add(new CloudUIItem(CloudItem.ONE_DRIVE));
     	}
     	if (SLSettingsMgr.getInstance().getOneDriveBusinessConfig().isEnabled()
        		&& !OnedriveFileProxy.isBusinessAuthenticated()) {

         	cloudItems.add(new CloudUIItem(CloudItem.ONE_DRIVE_BUSINESS));
     	}
        
        if (SLSettingsMgr.getInstance().getGoogleDriveConfig().isEnabled()
        		&& !GoogleDriveService.isAuthenticated(appContext, false)) {
         cloudItems.add(new CloudUIItem(CloudItem.GOOGLE_DRIVE));
     }
     
     return cloudItems;
	}

}

/*
 * Refreshes cached folder listings for one cloud provider in the background, chosen by a
 * CloudServiceItem passed in the intent. Callers use startService, which stores the item under
 * ITEM_KEY. onHandleIntent then runs on the IntentService worker thread, one intent at a time, and
 * calls the provider's fetch-and-cache method only for authenticated accounts. For OneDrive and
 * Dropbox, the personal and business accounts are checked separately, and each must also be
 * enabled in settings.
 */
package com.selnenia.ddpsl.fileexplore.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.selnenia.ddpsl.fileexplore.DropboxFileProxy;
import com.selnenia.ddpsl.fileexplore.OnedriveFileProxy;
import com.selnenia.ddpsl.settings.SLSettingsMgr;

public class FetchCloudItemsService extends IntentService {

    /**
     * Enum values are Serializable, so an item can travel as an intent extra; the value picks the
     * branch in onHandleIntent.
     */
    public enum CloudServiceItem{
        Box,
        Dropbox,
        OneDrive,
        GoogleDrive
    };
    private static final String TAG = "FetchCloudItemsService";
    private static final String ITEM_KEY = "cloudItem";

    public FetchCloudItemsService() {
        super("FetchCloudItemsService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final Bundle bundle = intent.getExtras();
        // startService always sets this extra; a null item matches no branch, so the intent does
        // nothing.
        final CloudServiceItem cloudItem = (CloudServiceItem) bundle.getSerializable(ITEM_KEY);
        if (cloudItem == CloudServiceItem.Box) {
            boolean isAuthenticated = BoxService.isAuthenticated(this, false);
            if (isAuthenticated) {
                Log.d(TAG, "Updating box folder count");
                BoxService.getFolderItemsAndCacheOnBoxConnect(this);
            }
        } else if (cloudItem == CloudServiceItem.GoogleDrive) {
            boolean isAuthenticated = GoogleDriveService.isAuthenticated(this, false);
            if (isAuthenticated) {
                Log.d(TAG, "Updating GoogleDrive folder count");
                GoogleDriveService.getFolderItemsAndCacheOnConnect(this);
            }
        } else if (cloudItem == CloudServiceItem.OneDrive) {
            // The two accounts are checked independently, so one intent can refresh both;
            // "onedrive" and "onedrive business" name the account for the service call.
            if(SLSettingsMgr.getInstance().getOneDrivePersonalConfig().isEnabled()) {
                boolean isAuthenticated = OnedriveFileProxy.isPersonalAuthenticated();
                if (isAuthenticated) {
                    Log.d(TAG, "Updating onedrive folder count");
                    OneDriveService.getFolderItemsAndCacheOnConnect(this, "onedrive");
                }
            }
            if(SLSettingsMgr.getInstance().getOneDriveBusinessConfig().isEnabled()) {
                boolean isAuthenticated = OnedriveFileProxy.isBusinessAuthenticated();
                if (isAuthenticated) {
                    Log.d(TAG, "Updating onedrive business folder count");
                    OneDriveService.getFolderItemsAndCacheOnConnect(this, "onedrive business");
                }
            }
        } else if (cloudItem == CloudServiceItem.Dropbox) {
            // Same pattern as OneDrive: settings must enable the account and its proxy must report
            // it authenticated before the refresh runs.
            if(SLSettingsMgr.getInstance().getDropboxPersonalConfig().isEnabled()) {
                boolean isAuthenticated  = DropboxFileProxy.isPersonalAuthenticated();
                if (isAuthenticated) {
                    Log.d(TAG, "Updating dropbox personal folder count");
                    DropboxService.getFolderItemsAndCacheOnConnect(this, "dropbox personal");
                }
            }
            if(SLSettingsMgr.getInstance().getDropboxBusinessConfig().isEnabled()) {
                boolean isAuthenticated  = DropboxFileProxy.isBusinessAuthenticated();
                if (isAuthenticated) {
                    Log.d(TAG, "Updating dropbox business folder count");
                    DropboxService.getFolderItemsAndCacheOnConnect(this, "dropbox business");
                }
            }
        }
    }
    /**
     * IntentService queues intents, so repeated calls are handled one after another rather than in
     * parallel.
     */
    public static void startService(Context context, CloudServiceItem item) {
        Intent i = new Intent(context, FetchCloudItemsService.class);
        i.putExtra(ITEM_KEY, item);
        context.startService(i);
    }
}

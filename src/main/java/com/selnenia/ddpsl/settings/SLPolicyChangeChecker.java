/*
 * Holds policy-change state in a private SLSharedPreferences file and acts on a stored list of
 * changed policies. applyChanges decodes the stored JSON delta list through getDeltaList into a
 * key-to-value map. It then reacts to specific keys: it restarts the passcode timer, posts a
 * policy-change app event, and either rebuilds bookmarks from the new value or only makes sure the
 * bookmark folders exist. The applied and pending profile digests live under two keys, and
 * applyPendingProfile copies the pending one over the applied one.
 */
package com.selnenia.ddpsl.settings;

import android.app.NotificationManager;
import android.content.Context;

import com.selnenia.ddgmobilesdk.DdgMobilePolicy;
import com.selnenia.ddpsl.SecureLifecycleApp;
import com.selnenia.ddpsl.app.SLAppState;
import com.selnenia.ddpsl.security.KeyUtils;
import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps track of pending policy changes and applies them.
 */
public class SLPolicyChangeChecker {
    /**
     * Id passed to NotificationManager.cancel; it must equal the id used when the notification was
     * posted.
     */
    private static final int NOTIFY_ID = 123;
    private static String TAG = "SLPolicyChangeChecker";

    public static final String POLICY_CHANGE_WIPE_REQUIRED = "policy_changed_wipe_reqd";
    public static final String POLICY_CHANGE_WORK_LIST = "policy_changed_work_list";
    public static final String POLICY_CHANGE_CHECK_PROFILE = "policy_changed_check_profile";
    public static final String POLICY_CHANGE_PENDING_PROFILE = "policy_changed_pending_profile";

    Context mContext = null;
    SLSharedPreferences mPolicyPref = null;
    /**
     * One editor is shared by every setter, and each setter commits right after its put.
     */
    SLSharedPreferences.SLEditor editor = null;

    public SLPolicyChangeChecker(Context context) {
        mContext = context;
        mPolicyPref = new SLSharedPreferences(mContext, "SLPolicyChangeChecker",
                Context.MODE_PRIVATE);
        editor = mPolicyPref.edit();
    }

    /**
     * Get delta list containing the policies that have changed.
     *
     * @return list of changed policies, or null if none is stored.
     */
    public List<SLPolicyInfo> getDeltaList() {
        Gson gson = new GsonBuilder().enableComplexMapKeySerialization().create();

        // Read with getStringClear rather than getString; a missing key gives null, and the method
        // then returns null.
        String jsonDeltaList = mPolicyPref.getStringClear(POLICY_CHANGE_WORK_LIST, null);

        if (jsonDeltaList != null && gson != null) {
            // Gson needs the TypeToken subclass to know the element type of the generic ArrayList.
            List<SLPolicyInfo> deltaList = gson.fromJson(jsonDeltaList, new TypeToken<ArrayList<SLPolicyInfo>>() {
            }.getType());
            return deltaList;
        } else {
            return null;
        }
    }

    public boolean getWipeRequired() {
        return mPolicyPref.getBoolean(POLICY_CHANGE_WIPE_REQUIRED,
                false);
    }

    public void setWipeRequired(boolean wipeRequired) {
        editor.putBoolean(POLICY_CHANGE_WIPE_REQUIRED, wipeRequired);
        editor.commit();
    }

    public void cancelNotification() {
        NotificationManager mNotificationMgr =
                (NotificationManager) mContext.
                        getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationMgr.cancel(NOTIFY_ID);
    }

    public void savePendingProfile(String pendingProfile) {
        // Stores a digest of the profile rather than the profile text.
        editor.putString(POLICY_CHANGE_PENDING_PROFILE, KeyUtils.messageDigest(pendingProfile));
        editor.commit();
    }

    public void applyPendingProfile() {
        String appliedProfile =
                mPolicyPref.getString(POLICY_CHANGE_CHECK_PROFILE, null);
        // With no pending value, this falls back to the applied value, so the commit rewrites it
        // unchanged. With neither value, null is written.
        String pendingProfile =
                mPolicyPref.getString(POLICY_CHANGE_PENDING_PROFILE, appliedProfile);
        editor.putString(POLICY_CHANGE_CHECK_PROFILE, pendingProfile);
        editor.commit();
    }

    public void applyChanges() {
        List<SLPolicyInfo> policyInfoList = getDeltaList();
        // With no stored deltas, no key-specific action runs, but the bookmark else branch still
        // calls setUpBookmarkFolders.
        if (policyInfoList == null) {
            policyInfoList = new ArrayList<SLPolicyInfo>();
        }

        Map<String, String> policyMap = new HashMap<String, String>();
        for (SLPolicyInfo policyInfo : policyInfoList) {
            // If a key appears twice in the list, its last value wins.
            policyMap.put(policyInfo.getKey(), policyInfo.getValue());
        }
        SLSettingsMgrInternal internalInstance = SLSettingsMgrInternal.getInstance();

        // Force re-apply timer when timeout value changes.
        if (policyMap.containsKey(DdgMobilePolicy.INACTIVITY_TIMEOUT.getKey())) {
            SecureLifecycleApp.startPasscodeTimer();
        }

        if (policyMap.containsKey(DdgMobilePolicy.ENABLE_COPY_PASTE.getKey())) {
            SLAppState.getInstance().sendAppEvent(SLAppState.SLAppEvent.APP_EVENT_POLICY_CHANGE);
        }
        if (policyMap.containsKey(DdgMobilePolicy.PRE_CONFIGURED_BOOKMARKS.getKey())) {
            // Hands over the new bookmark text, which replaces the stored web bookmarks and
            // re-parses the firewall list.
            internalInstance.applyWebBookmarksChanges(policyMap.get(DdgMobilePolicy.PRE_CONFIGURED_BOOKMARKS.getKey()));
        } else {
            internalInstance.setUpBookmarkFolders();
        }
    }
}

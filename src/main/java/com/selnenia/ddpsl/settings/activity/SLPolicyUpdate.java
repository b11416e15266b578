/*
 * Lists pending policy changes and applies them in the background once the user taps OK. onStart
 * rebuilds the list from the SLPolicyChangeChecker delta list and expands a BOOKMARK entry into
 * separate rows through the adapter. The OK button starts a PolicyUpdater. Its doInBackground
 * either posts message 1 to msgHandler, which shows a toast and finishes on the UI thread, or
 * switches to a wipe or a mandatory PIN change. Back is disabled, so the screen closes only
 * through that message or through onFragmentFinish.
 */
package com.selnenia.ddpsl.settings.activity;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.selnenia.ddgmobilesdk.DdgMobilePolicy;
import com.selnenia.ddpsl.R;
import com.selnenia.ddpsl.app.SLAppState;
import com.selnenia.ddpsl.app.SecureLifecycleActivity;
import com.selnenia.ddpsl.settings.SLPolicyChangeChecker;
import com.selnenia.ddpsl.settings.SLPolicyInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 
 * This activity is used internally by the SL SDK implementation. Application should not create or use this class.
 *         It lists the pending policy changes and applies them once the user confirms.
 *
 */
public class SLPolicyUpdate extends SecureLifecycleActivity {

    /**
     * Shared with policyAdapter and refilled in place in onStart, so the adapter keeps the same
     * list and only needs notifyDataSetChanged.
     */
    private ArrayList<SLPolicyInfo> policies = new ArrayList<>();
    /**
     * Created in onCreate on the main thread, so messages sent from the PolicyUpdater worker
     * thread are handled on the UI thread.
     */
    private Handler msgHandler = null;
    private PolicyAdapter policyAdapter;

    /**
     * Static, so every instance shares it; PolicyUpdater resets it to false after applying
     * changes.
     */
    private static boolean policyUpdateShown = false;

    public static boolean getPolicyUpdateShown() {
        return policyUpdateShown;
    }

    public static void setPolicyUpdateShown(boolean inShown) {
        policyUpdateShown = inShown;
    }

    @Override
    public Intent getLaunchIntent(Activity callingActivity) {
        Intent launchIntent = new Intent(callingActivity, SLPolicyUpdate.class);
        return launchIntent;
    }

    @Override
    public void onFragmentFinish(Fragment callingFragment) {
        super.onFragmentFinish(callingFragment);
        if (!SLAppState.getInstance().checkAppStatus(
                SLAppState.SLAppStatus.APP_STATE_POLICY_PENDING)) {
            Toast.makeText(this, R.string.policy_change_update_complete,
                    Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPortraitOnPhone();
        setContentView(R.layout.policyupdate_activity_main);
        TextView msg = (TextView) findViewById(R.id.policychangemsg);
        ListView policiesView = (ListView) findViewById(R.id.policy_list);
        policyAdapter = new PolicyAdapter(mActivity, policies);
        policiesView.setAdapter(policyAdapter);

        Button okButton = (Button) findViewById(R.id.policychangeok);
        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                PolicyUpdater policyUpdater = new PolicyUpdater(
                        getApplicationContext());
                policyUpdater.execute();
            }
        });

        // Message 1 is the only code handled; it is sent both when nothing is pending any more and
        // after the changes are applied.
        msgHandler = new Handler() {
            public void handleMessage(Message toastInfo) {
                if (toastInfo.what == 1) {
                    Toast.makeText(SLPolicyUpdate.this,
                            R.string.policy_change_update_complete,
                            Toast.LENGTH_SHORT).show();
                    setCanShowPolicy(false);
                    finish();
                }
            }
        };
    }

    protected void onResume() {
        super.onResume();
        setCanShowPolicy(true);
    }

    @Override
    public void pinViewShown() {
        //Implementing abstract method. Doing nothing.
    }

    @Override
    public void onStart() {
        super.onStart();
        SLPolicyChangeChecker policyChangeChecker = new SLPolicyChangeChecker(
                getApplicationContext());
        // Cleared first because onStart runs on every return to the foreground and would otherwise
        // append the delta list again.
        policies.clear();
        policies.addAll(policyChangeChecker.getDeltaList());
        // Show the bookmark in a more user friendly manner
        int bookmarkIndex = getBookmarkPosition();
        // Parsed bookmarks are appended at the end, so bookmarkIndex still points at the original
        // entry when it is removed; [A, BOOKMARK, C] with two bookmarks becomes [A, C, b1, b2].
        if (bookmarkIndex != -1) {
            SLPolicyInfo bookmarkPolicy = policies.get(bookmarkIndex);
            policies.addAll(policyAdapter.parseBookmarks(bookmarkPolicy
                    .getValue()));
            policies.remove(bookmarkIndex);

        }
        policyAdapter.notifyDataSetChanged();
    }

    /**
     * The loop body is empty: the scan stops at the first key equal to BOOKMARK, ignoring case,
     * and returns -1 if there is none; an empty list gives index 0 == size 0, so -1.
     */
    private int getBookmarkPosition() {
        int index = 0;
        for (index = 0; index < policies.size()
                && !(policies.get(index).getKey()
                        .equalsIgnoreCase("BOOKMARK")); index++)
            ;

        return index == policies.size() ? -1 : index;
    }

    @Override
    public void setupActionBar() {
        hideActionBar();
    }

    @Override
    public void onBackPressed() {
        // Disables back button
    }

    /**
     * The String params, progress and result are unused, and every path returns null.
     */
    public class PolicyUpdater extends AsyncTask<String, Integer, String> {

        private Context mContext = null;

        public PolicyUpdater(Context context) {
            mContext = context;
        }

        @Override
        protected void onPreExecute() {

        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }

        @Override
        public String doInBackground(String... params) {

            SLPolicyChangeChecker policyChangeChecker = new SLPolicyChangeChecker(
                    mContext);
            SLAppState appState = SLAppState.getInstance();
            // Cancelled before any branch, so the notification is dismissed even when nothing is
            // applied.
            policyChangeChecker.cancelNotification();
            if (!appState.checkAppStatus(SLAppState.SLAppStatus.APP_STATE_POLICY_PENDING)) {
                msgHandler.sendEmptyMessage(1);
                return null;
            }

            // A required wipe wins: the status is set uninitialized with pending cleared, nothing
            // is applied and no message is posted, so this screen is not finished here.
            if (policyChangeChecker.getWipeRequired()) {
                policyChangeChecker.setWipeRequired(false);
                appState.setAppStatus(SLAppState.SLAppStatus.APP_STATE_UNINITIALIZED);
                appState.resetAppStatus(SLAppState.SLAppStatus.APP_STATE_POLICY_PENDING);
                return null;
            }

            List<SLPolicyInfo> changedPolicies = policyChangeChecker.getDeltaList();
            
            // Only key presence is tested, so a duplicate key, where the last value wins, makes no
            // difference.
            HashMap<String, String> policyMap = new HashMap<String, String>();
            for (SLPolicyInfo policy : changedPolicies) {
                policyMap.put(policy.getKey(), policy.getValue());
            }
            
            // Check if length of PIN has changed; if so a PIN change is mandatory
            if (policyMap.containsKey(DdgMobilePolicy.PIN_LENGTH.getKey())) {
                // Returns before applyChanges and leaves the pending status set, so nothing is
                // applied on this path.
                SLAppState.getInstance().setAppStatus(SLAppState.SLAppStatus.APP_STATE_MANDATORY_PIN_CHANGE);
                SLAppState.getInstance().sendAppEvent(SLAppState.SLAppEvent.APP_EVENT_CHANGE_PIN);
                return null;
            }
            
            // Both apply steps run before the pending status is cleared, so an exception in either
            // leaves the status pending.
            policyChangeChecker.applyChanges();
            policyChangeChecker.applyPendingProfile();
            appState.resetAppStatus(SLAppState.SLAppStatus.APP_STATE_POLICY_PENDING);
            setPolicyUpdateShown(false);
            msgHandler.sendEmptyMessage(1);
            return null;
        }

    }

}

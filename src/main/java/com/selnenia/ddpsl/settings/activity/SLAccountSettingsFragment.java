/*
 * Builds the account settings screen: a change-PIN button, an exit button behind a confirmation
 * dialog, a user header and a list of settings entries. User actions go to the host through the
 * Callback interface. Until setCallback installs one, EmptyCallback stands in, so the field is
 * never null and a change-PIN tap still sends the change-PIN app event. The list is rebuilt on
 * every onResume, and a tapped entry is reported by its title, which the host compares against its
 * string resources.
 */
package com.selnenia.ddpsl.settings.activity;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.selnenia.ddgmobilesdk.SdkSession;
import com.selnenia.ddpsl.R;
import com.selnenia.ddpsl.SecureLifecycleApp;
import com.selnenia.ddpsl.app.SLAppState;
import com.selnenia.ddpsl.app.SecureLifecycleActivity;
import com.selnenia.ddpsl.controls.CMAlertDialogFragment;
import com.selnenia.ddpsl.fragments.SecureLifecycleFragment;
import com.selnenia.ddpsl.utility.FontHelper;

import java.util.ArrayList;
import java.util.List;

public class SLAccountSettingsFragment extends SecureLifecycleFragment {

    private Context mContext;
    /**
     * Starts as the no-op callback, so taps that arrive before setCallback still have a target.
     */
    private Callback mCallback = EmptyCallback.INSTANCE;
    private ListView mListView = null;

    /**
     * Listener for the exit confirmation dialog: OK sends the exit app event, and cancel leaves
     * the screen as it is.
     */
    CMAlertDialogFragment.CMDialogListener exitMeListener = new
            CMAlertDialogFragment.CMDialogListener() {
            @Override
            public void onOkDialog(CMAlertDialogFragment dialog, String tag, String field) {
                SLAppState.getInstance().sendAppEvent(SLAppState.SLAppEvent.APP_EVENT_EXIT_DDPSL);
            }

            @Override
            public void onCancelDialog(CMAlertDialogFragment dialog, String tag, String field) {

            }
        };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        // Kept for setupAdapter, which runs on resume after this view has been created.
        mContext = getActivity();
        View v = inflater.inflate(R.layout.settings_activity_main, container, false);

        // Show left and right fillers on tablets.
        if (getResources().getBoolean(R.bool.isTablet)) {
            View filler = v.findViewById(R.id.left_filler);
            // Null checks let layouts without fillers skip them.
            if (filler != null) {
                filler.setVisibility(View.VISIBLE);
            }
            filler = v.findViewById(R.id.right_filler);
            if (filler != null) {
                filler.setVisibility(View.VISIBLE);
            }
        }

        mListView = (ListView) v.findViewById(R.id.list);
        Typeface typeFace = FontHelper.getTypeFace(SecureLifecycleApp.getAppContext(), FontHelper.ROBOTO_REGULAR);

        Button mSettingsChangePinButton = (Button) v.findViewById(R.id.btnChangePin);
        mSettingsChangePinButton.setTypeface(typeFace);
        mSettingsChangePinButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Passes the tap to the host; with the default callback this sends the change-PIN
                // event instead.
                mCallback.onChangePinSelected();
            }

        });

        Button mExitLifecycleButton = (Button) v.findViewById(R.id.btnExitLifecycle);
        mExitLifecycleButton.setTypeface(typeFace);
        mExitLifecycleButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Exit happens only after the user confirms the warning dialog, through
                // exitMeListener.
                String body = getResources().getString(R.string.exit_lifecycle_warning_message);
                ((SecureLifecycleActivity)getActivity()).showAlert(exitMeListener,
                        R.string.exit_lifecycle_warning, body, TAG, true);
            }
        });

        TextView nameHeader = (TextView)v.findViewById(R.id.name);
        // All four header fields start hidden; only the email field is shown below, and only when
        // a user is logged in.
        nameHeader.setVisibility(View.GONE);

        TextView emailHeader = (TextView)v.findViewById(R.id.email);
        emailHeader.setVisibility(View.GONE);

        View businessPhoneHeader = v.findViewById(R.id.business_phone);
        businessPhoneHeader.setVisibility(View.GONE);

        View businessPhoneExtensionHeader = v.findViewById(R.id
                .business_phone_extension);
        businessPhoneExtensionHeader.setVisibility(View.GONE);

        // The logged-in user id is written to both name and email, with empty email text when it
        // is null; the name header stays hidden.
        String userId = SdkSession.getLoggedInUser();
        nameHeader.setText(userId);

        emailHeader.setText(userId == null ? "" : userId);

        if (userId != null) {
            emailHeader.setText(userId);
            emailHeader.setVisibility(View.VISIBLE);
        }
        return v;

    }

    public void setCallback(Callback callback) {
        // A null argument restores the default callback rather than clearing it.
        mCallback = (callback == null ? EmptyCallback.INSTANCE : callback);
    }

    @Override
    public void onResume() {
        super.onResume();
        mSecureLifecycleActivity.setPageTitle(getString(R.string.settings_account_title));

        // Rebuilding the list here reloads it each time the screen comes back to the front.
        setupAdapter();
    }

    private void setupAdapter() {
        final List<SLSettingsArrayAdapter.Item> items = new ArrayList<SLSettingsArrayAdapter.Item>();
        // Icons pair with titles by index, so settings_items must have no more entries than the
        // four icons listed.
        String[] sItems = mContext.getResources().getStringArray(R.array.settings_items);
        int[] iconItems = {
                R.drawable.btn_nav_browser_active, R.drawable.btn_nav_files_active,
                R.mipmap.settings_fingerprint, R.drawable.ic_launcher
        };
        for (int i = 0; i < sItems.length; i++) {
            if (sItems[i].equalsIgnoreCase(mContext.getString(R.string.settings_app_file))) {
                items.add(new SLSettingsArrayAdapter.Item(sItems[i], iconItems[i]));
            } else {
                items.add(new SLSettingsArrayAdapter.Item(sItems[i], iconItems[i]));
            }
        }
        SLSettingsArrayAdapter adapter = new SLSettingsArrayAdapter(mContext,
                items.toArray(new SLSettingsArrayAdapter.Item[items.size()]));

        mListView.setAdapter(adapter);
        // Reports the tapped entry's title from the same items list the adapter was built from, so
        // the position indexes both alike.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                if (mCallback != null) {
                    mCallback.onListItemSelected(items.get(position).getTitle());
                }
            }
        });
    }

    /**
     * Events from this fragment to its host; the host installs its implementation through
     * setCallback.
     */
    public interface Callback {

        /**
         * Callback for when the Inactivity settings option is selected.
         */
        void onInactivitySelected();

        /**
         * Callback to let the Activity know the user wants to change the pin.
         */
        void onChangePinSelected();

        /**
         * Callback for when a settings list item is selected.
         */
        void onListItemSelected(String title);
    }

    /**
     * Default used when no host callback is set: list and inactivity events are dropped, while a
     * change-PIN tap still reaches the app as an event.
     */
    private static class EmptyCallback implements Callback {
        public static final Callback INSTANCE = new EmptyCallback();

        @Override
        public void onInactivitySelected() {
            // Do nothing
        }

        @Override
        public void onListItemSelected(String title) {
            // Do nothing
        }

        @Override
        public void onChangePinSelected() {
            SLAppState.getInstance().sendAppEvent(
                    SLAppState.SLAppEvent.APP_EVENT_CHANGE_PIN_FROM_USER);
        }

    }
}

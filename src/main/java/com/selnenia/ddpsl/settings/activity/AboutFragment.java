package com.selnenia.ddpsl.settings.activity;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.selnenia.ddgmobilesdk.AWAuthHelper;
import com.selnenia.ddgmobilesdk.DdgMobilePolicy;
import com.selnenia.ddgmobilesdk.SdkUtils;
import com.selnenia.ddgmobilesdk.TenantInfo;
import com.selnenia.ddpsl.R;
import com.selnenia.ddpsl.debug.SLLog;
import com.selnenia.ddpsl.fragments.AlternateAdFragment;
import com.selnenia.ddpsl.fragments.CheckinTimeFragment;
import com.selnenia.ddpsl.fragments.NetworkMonitorFragment;
import com.selnenia.ddpsl.fragments.SecureLifecycleFragment;
import com.selnenia.ddpsl.settings.SLSettingsMgr;
import com.selnenia.ddpsl.settings.SLUserSettings;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class AboutFragment extends SecureLifecycleFragment {
    private static final String ALTERNATE_AD_TAG = "alternate_ad_tag";
    /**
     * Key in the default shared preferences for the email-categories switch; a missing key reads
     * as off.
     */
    private static final String PREFERENCE_CATEGORIES = "use_email_categories";

    private Button mSendLogs;
    private Button mShowNetwork;

    private Button mAlternateAdCredentials;
    private Button mRefreshContacts;
    private Button mCheckinTime;
    private Button mCategories;

    private ListView mListView;
    private Activity mContext;

    private ArrayList<AboutAdapter.Items> mItems;
    /**
     * Never null, because setCallback swaps null for the no-op EmptyCallback, so the item click
     * handler can call it without a check.
     */
    private Callback mCallback = EmptyCallback.INSTANCE;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.about_container, container, false);

        mSendLogs = (Button) view.findViewById(R.id.send_logs);
        mShowNetwork = (Button) view.findViewById(R.id.show_network);
        mAlternateAdCredentials = (Button) view.findViewById(R.id.alternate_ad);
        mRefreshContacts = (Button) view.findViewById(R.id.refresh_contact);
        mCheckinTime = (Button) view.findViewById(R.id.checkin_time);
        mCategories = (Button) view.findViewById(R.id.categories);
        // The stored value is also kept as a Boolean in the button's tag, so the click handler can
        // flip it without reading preferences again. The label names what a tap would do: while
        // the setting is enabled, the button shows the disable text.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        boolean enable = pref.getBoolean(PREFERENCE_CATEGORIES, false);
        mCategories.setText(enable ? R.string.disable_categories : R.string.enable_categories);
        mCategories.setTag(enable);

        // Every button shares one listener, which dispatches on the view id.
        mCategories.setOnClickListener(mButtonListener);
        mSendLogs.setOnClickListener(mButtonListener);
        mShowNetwork.setOnClickListener(mButtonListener);
        mAlternateAdCredentials.setOnClickListener(mButtonListener);
        mRefreshContacts.setOnClickListener(mButtonListener);
        mCheckinTime.setOnClickListener(mButtonListener);
        mListView = (ListView) view.findViewById(R.id.list);
        return view;
    }

    private final View.OnClickListener mButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.send_logs) {
                // Either log may be null or empty, and a share chooser is offered only when at
                // least one has text; otherwise a short toast says there is no log.
                String genericLog = SLLog.getGenericErrorLog(), directLog = SLLog.getDirectLogText();
                if (TextUtils.isEmpty(genericLog) && TextUtils.isEmpty(directLog)) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.no_debug_log), Toast.LENGTH_SHORT).show();
                } else {
                    // Nulls become empty strings so the literal word null never appears, and the
                    // two logs are joined by a newline, generic log first.
                    Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                            .putExtra(Intent.EXTRA_TEXT, (genericLog == null ? "" : genericLog) + '\n' + (directLog == null ? "" : directLog));
                    startActivity(Intent.createChooser(send, mSendLogs.getText()));
                }
            } else if (view.getId() == R.id.show_network) {
                showFragment(new NetworkMonitorFragment());
            } else if (view.getId() == R.id.alternate_ad) {
                showFragment(new AlternateAdFragment());
            } else if (view.getId() == R.id.checkin_time) {
                showFragment(new CheckinTimeFragment());
            } else if (view.getId() == R.id.categories) {
                // The tag was set as a Boolean in onCreateView, so the cast unboxes it and the
                // value is negated. The preference is saved with apply, which writes in the
                // background. The label and tag are then updated so the next tap flips the value
                // back.
                boolean enable = !(boolean) view.getTag();
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
                SharedPreferences.Editor edit = pref.edit();
                edit.putBoolean(PREFERENCE_CATEGORIES, enable).apply();
                mCategories.setText(enable ? R.string.disable_categories : R.string.enable_categories);
                mCategories.setTag(enable);
            }
        }
    };

    @SuppressWarnings("deprecation")
    public void showFragment(SecureLifecycleFragment fragment, String tag) {
        if (fragment != null) {
            Log.d(TAG, String.format("showFragment fragment = %s", fragment.getClass().getSimpleName()));
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.show(fragment);
            transaction.commitAllowingStateLoss();
        }
    }


    /**
     * getId() is the id of the container this fragment was added to, so the new fragment takes its
     * place. The back stack entry makes Back return to About.
     */
    public void showFragment(Fragment fragment) {
        if (fragment != null) {
            Log.d(TAG, String.format("showFragment fragment = %s", fragment.getClass().getSimpleName()));
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(getId(), fragment);
            transaction.addToBackStack(null);
            transaction.commitAllowingStateLoss();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mContext = getActivity();
        // The rows are built here because getAboutItems reads mContext, which is assigned on the
        // line above.
        mItems = getAboutItems();
        mListView.setAdapter(new AboutAdapter(getActivity(), mItems));
        mListView.setOnItemClickListener(mItemClickListener);
    }

    public void setCallback(final Callback callback) {
        mCallback = callback == null ? EmptyCallback.INSTANCE : callback;
    }

    private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The row is matched by its label, lowercased with the English locale so that casing,
            // or locale-specific rules such as the Turkish dotless i, cannot change the
            // comparison. Any other row does nothing.
            final AboutAdapter.Items items = mItems.get(position);
            if (items.getName().toLowerCase(Locale.ENGLISH).equals("applications")) {
                mCallback.onApplicationsSelected();
            }
        }
    };

    private ArrayList<AboutAdapter.Items> getAboutItems() {
        final Resources resources = mContext.getResources();
        SLSettingsMgr.getInstance(mContext);
        final ArrayList<AboutAdapter.Items> items = new ArrayList<AboutAdapter.Items>();

        // Each row pairs a localized label with a value rendered as text. For copy-paste, the
        // boolean is shown as the localized true or false string.
        items.add(new AboutAdapter.Items(resources.getString(R.string.pin_length), "" + DdgMobilePolicy.getPinLength()));
        items.add(new AboutAdapter.Items(resources.getString(R.string.inactivity_timeout), String.valueOf(SLUserSettings.getInstance().getUserInactivityTimeout())));
        items.add(new AboutAdapter.Items(resources.getString(R.string.login_failure), String.valueOf(DdgMobilePolicy.getLoginFailure())));
        items.add(new AboutAdapter.Items(resources.getString(R.string.enable_copy_paste), resources.getString(DdgMobilePolicy.getCopyPasteEnabled() ? R.string.true_string : R.string.false_string)));

        // If the package lookup throws, the error is logged and pInfo stays null, so the version
        // row gets a null value and the rest of the list is still built.
        PackageInfo pInfo = null;
        try {
            PackageManager packageManager = mContext.getPackageManager();
            pInfo = packageManager.getPackageInfo(mContext.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException ex) {
            Log.e(TAG, mContext.getPackageName() + " not found. " + ex.getMessage());
            Log.d(TAG, "Exception caught : ", ex);
        }

        String appVersion = null;
        if (pInfo != null) {
            appVersion = pInfo.versionName;
        }
        if ("production".equalsIgnoreCase("debug"))
            appVersion += ".debug";
        else if ("production".equalsIgnoreCase("release"))
            appVersion += ".release";

        items.add(new AboutAdapter.Items(resources.getString(R.string.settings_version), appVersion));
        items.add(new AboutAdapter.Items(resources.getString(R.string.settings_server), SdkUtils.getServerName()));

        // SaaS-authorized sessions get a tenant-name row and support text that uses <br/> breaks,
        // passed with the true flag. Other sessions get plain text with newlines.
        if (AWAuthHelper.getInstance().isSaasAuthorized()) {
            items.add(new AboutAdapter.Items(resources.getString(R.string.tenant), TenantInfo.getTenantName()));
            String message = getSaasDefaultSupportDialogText();
            items.add(new AboutAdapter.Items(message, true));
        } else {
            String message;

            String customDialogText = SdkUtils.getCustomSupportDialogText();
            int year = Calendar.getInstance().get(Calendar.YEAR);
            if (customDialogText == null || customDialogText.isEmpty()) {
                message = String.format(this.getResources().getString(R.string.copyright), year);
            } else {
                message = customDialogText + "\n\n" + String.format(this.getResources().getString(R.string.copyright), year);
            }
            items.add(new AboutAdapter.Items(message, ""));
        }

        return items;
    }

    @Override
    public void setupActionBar() {
        super.setupActionBar();
        mSecureLifecycleActivity.setPageTitle(getString(R.string.settings_about));
    }

    /**
     * Lets the host react when the applications row is tapped.
     */
    public interface Callback {
        void onApplicationsSelected();
    }

    /**
     * Shared no-op default that keeps mCallback non-null.
     */
    private static class EmptyCallback implements Callback {
        @SuppressWarnings("hiding")
        public static final Callback INSTANCE = new EmptyCallback();

        @Override
        public void onApplicationsSelected() {
        }
    }

    private String getSaasDefaultSupportDialogText() {
        String customDialogText = SdkUtils.getCustomSupportDialogText();
        int year = Calendar.getInstance().get(Calendar.YEAR);
        return (TextUtils.isEmpty(customDialogText) ? "" : customDialogText + "<br/><br/><br/>")
                + String.format(this.getResources().getString(R.string.copyright), year).replace("\n", "<br/>");
    }
}

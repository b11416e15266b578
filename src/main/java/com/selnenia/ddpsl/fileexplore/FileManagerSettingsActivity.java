/*
 * Builds the file manager settings screen: one row per enabled cloud service showing whether that
 * account is linked, a persisted show-warnings switch, a clear-cache button and a
 * refresh-frequency entry. Tapping a linked row opens a CMAlertDialogFragment whose tag is a
 * service prefix plus a suffix. The activity itself is the dialog listener: onOkDialog clears the
 * session on a background thread and then redraws the remembered row as unlinked, while
 * onCancelDialog redraws it as linked. The mSelected*TextView fields carry the tapped row from the
 * click handler to these callbacks.
 */
package com.selnenia.ddpsl.fileexplore;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.selnenia.ddpsl.R;
import com.selnenia.ddpsl.app.SecureLifecycleActivity;
import com.selnenia.ddpsl.controls.CMAlertDialogFragment;
import com.selnenia.ddpsl.fileexplore.control.DownloadCleanupManager;
import com.selnenia.ddpsl.fileexplore.model.RefreshStateItems;
import com.selnenia.ddpsl.fileexplore.services.BoxService;
import com.selnenia.ddpsl.fileexplore.services.DropboxService;
import com.selnenia.ddpsl.fileexplore.services.GoogleDriveService;
import com.selnenia.ddpsl.fileexplore.services.OneDriveService;
import com.selnenia.ddpsl.settings.SLSettingsMgr;
import com.selnenia.ddpsl.settings.SLSharedPreferences;

/**
 * This activity is used to show cloud accounts and unlink them. It also
 * provides the option for showing warnings and clearing the cache.
 */

public class FileManagerSettingsActivity extends SecureLifecycleActivity
        implements CMAlertDialogFragment.CMDialogListener {

    /**
     * Dialog-tag prefix for Google Drive unlinks; the callbacks match tags with startsWith, and
     * none of the four prefixes is a prefix of another, so each tag picks exactly one service
     * branch.
     */
    private static final String LOG_OUT_GD_TAG = "logout_gd_tag";

    /**
     * OneDrive prefix; the rest of the tag is the root dir ("onedrive" or "onedrive business"),
     * which onOkDialog strips out and passes to clearOneDriveSession.
     */
    private static final String LOG_OUT_OD_TAG = "logout_od_tag";

    /**
     * Dropbox prefix; as with OneDrive, the text after it is the root dir handed to
     * clearDropboxSession.
     */
    private static final String LOG_OUT_DB_TAG = "logout_db_tag";

    /**
     * Box prefix; only the prefix is used, since clearBoxSession takes no account argument.
     */
    private static final String LOG_OUT_BOX_TAG = "log_out_box_tag";

    private static final String TAG = FileManagerSettingsActivity.class
            .getSimpleName();

    /**
     * Set in initViews from SLSettingsMgr; holds the "show_warning" flag.
     */
    private SLSharedPreferences mSharedPrefs;

    /**
     * Bound to the "show_warning" preference in initViews.
     */
    private Switch mShowWarning;

    private Button mClearCacheButton;

    /**
     * Shows the chosen refresh frequency; its text is rewritten on every onResume.
     */
    private TextView mRefreshState;

    /** current selected cloud account */
    private TextView mSelectedTextView;

    /** current selected dropbox account */
    private TextView mSelectedDropboxTextView;

    /** current selected box account */
    private TextView mSelectedBoxTextView;

    /** current selected one drive account */
    private TextView mSelectedOneDriveTextView;

    /** current selected google drive account */
    private TextView mSelectedGoogleDriveTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setContentView has to run before initViews, because initViews finds every control with
        // findViewById on this layout.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_manager_settings);
        initViews();
    }

    /**
     * Rows are appended to layout_cloud_switches in call order, so the screen shows Dropbox
     * personal, Dropbox business, Box, OneDrive, OneDrive business and Google Drive, leaving out
     * disabled services.
     */
    @SuppressWarnings("deprecation")
    private void initViews() {
        setupActionBar();
        SLSettingsMgr settingsMgr = SLSettingsMgr.getInstance();
        mSharedPrefs = settingsMgr.getSharedPreferences();

        // If dropbox account is enabled , show dropbox in the list.
        if (settingsMgr.getDropboxPersonalConfig().isEnabled()) {
            // The literal "dropbox personal" becomes the view tag, chooses the display name by a
            // case-insensitive compare and ends up in the unlink dialog tag.
            addDropboxSwitchLayout("dropbox personal",
                    DropboxFileProxy.isPersonalAuthenticated());
        }

        if (settingsMgr.getDropboxBusinessConfig().isEnabled()) {
            // Any root dir other than "dropbox personal" is shown with the business name.
            addDropboxSwitchLayout("dropbox business",
                    DropboxFileProxy.isBusinessAuthenticated());
        }

        // If box account is enabled , show box in the list.
        if (settingsMgr.getBoxConfig().isEnabled()) {
            // "/box/" is only stored as the view tag; the Box label always comes from
            // R.string.box.
            addBoxSwitchLayout("/box/", BoxService.isAuthenticated(this, false));
        }

        // If OneDrive account is enabled , show OneDrive in the list.
        if (settingsMgr.getOneDrivePersonalConfig().isEnabled()) {
            // "onedrive" selects the personal name in addOneDriveSwitchLayout; anything else gets
            // the business name.
            addOneDriveSwitchLayout("onedrive",
                    OnedriveFileProxy.isPersonalAuthenticated());
        }

        if (settingsMgr.getOneDriveBusinessConfig().isEnabled()) {
            addOneDriveSwitchLayout("onedrive business",
                    OnedriveFileProxy.isBusinessAuthenticated());
        }

        // If google drive account is enabled , show google drive in the list.
        if (settingsMgr.getGoogleDriveConfig().isEnabled()) {
            // Google Drive uses its localized display name as both the label and the tag suffix.
            addGoogleDriveSwitchLayout(getString(R.string.google_drive),
                    GoogleDriveService.isAuthenticated(this, false));
        }

        mShowWarning = (Switch) findViewById(R.id.switch_show_warnings);
        mClearCacheButton = (Button) findViewById(R.id.button_clear_cache);

        // Defaults to true when the preference has never been written.
        mShowWarning.setChecked(mSharedPrefs.getBoolean("show_warning", true));
        mShowWarning
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                            boolean isChecked) {
                        // apply() saves asynchronously, so toggling the switch never blocks the UI
                        // thread.
                        mSharedPrefs
                                .edit()
                                .putBoolean("show_warning", isChecked)
                                .apply();
                    }
                });

        // creating alert before clearing the cache and on continue will call
        // clearCache of downloadCleanUpManager class.
        mClearCacheButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // A plain AlertDialog is used here rather than showAlert, so this confirmation
                // never reaches onOkDialog or onCancelDialog; the positive button calls clearCache
                // directly.
                new AlertDialog.Builder(FileManagerSettingsActivity.this)
                        .setMessage(
                                getString(R.string.filemanager_settings_clear_cache_message))
                        .setPositiveButton(
                                getString(R.string.filemanager_settings_yes),
                                new AlertDialog.OnClickListener() {
                                    @Override
                                    public void onClick(
                                            DialogInterface dialog,
                                            int which) {
                                        // Runs on the UI thread inside the button callback.
                                        DownloadCleanupManager.clearCache(true);
                                    }
                                })
                        .setNegativeButton(
                                getString(
                                        R.string.filemanager_settings_cancel)
                                        .toUpperCase(),
                                new AlertDialog.OnClickListener() {
                                    // Empty on purpose: an AlertDialog button dismisses the dialog
                                    // on its own, so cancelling needs no further action.
                                    @Override
                                    public void onClick(
                                            DialogInterface dialog,
                                            int which) {
                                    }
                                })
                        .show();
            }
        });

        ((ImageView) findViewById(R.id.refresh_icon)).setOnClickListener(new View.OnClickListener() {
            // The icon and the state text both open the same frequency screen.
            @Override
            public void onClick(View view) {
                startRefreshFrequencyActivity();
            }
        });

        mRefreshState = (TextView) findViewById(R.id.refresh_state);
        mRefreshState.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startRefreshFrequencyActivity();
            }
        });
    }

    /**
     * Opens the screen where the user picks the frequency; the choice is read back in onResume.
     */
    private void startRefreshFrequencyActivity() {
        Intent intent = new Intent(this, RefreshFrequencyActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Re-read on each resume so the label shows a choice made in RefreshFrequencyActivity once
        // the user returns. mRefreshState is already set because onCreate runs before onResume.
        mRefreshState.setText(getString(
                RefreshStateItems.getUserSelectedRefreshItem(this).getNameResId()));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // the home (up) button closes this screen.
        int id = item.getItemId();
        // The Up arrow enabled in setupActionBar arrives as android.R.id.home and simply closes
        // this screen.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void setupActionBar() {
        // mActionBar comes from the superclass and can be null, in which case the action bar is
        // left untouched.
        if (mActionBar != null) {
            // Show the Up button in the action bar.
            mActionBar.setHomeButtonEnabled(true);
            mActionBar.setDisplayHomeAsUpEnabled(true);
            mActionBar.setDisplayShowTitleEnabled(true);
            setPageTitle(getString(R.string.file_manager_setting));
        }
    }

    /**
     * To unlink or clear session of the cloud accounts.
     */
    @Override
    public void onOkDialog(CMAlertDialogFragment fragment, final String tag,
            String message) {

        // Removes the dialog fragment that showAlert added under this same tag before the unlink
        // starts.
        hideAlert(tag);

        // The session clearing runs on the thread pool; the row is redrawn in onPostExecute, which
        // runs back on the UI thread.
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... arg0) {
                if (tag.startsWith(LOG_OUT_DB_TAG)) {
                    // replace() strips the prefix to recover the root dir, e.g.
                    // "logout_db_tagdropbox business" becomes "dropbox business".
                    DropboxService
                            .clearDropboxSession(
                                    FileManagerSettingsActivity.this,
                                    tag.replace(LOG_OUT_DB_TAG, ""));
                } else if (tag.startsWith(LOG_OUT_BOX_TAG)) {
                    // The text after the Box prefix is ignored.
                    BoxService.clearBoxSession(FileManagerSettingsActivity.this);

                } else if (tag.startsWith(LOG_OUT_OD_TAG)) {
                    // Same stripping as Dropbox, e.g. "logout_od_tagonedrive" becomes "onedrive".
                    OneDriveService.clearOneDriveSession(
                            FileManagerSettingsActivity.this,
                            tag.replace(LOG_OUT_OD_TAG, ""));
                } else if (tag.startsWith(LOG_OUT_GD_TAG)) {
                    GoogleDriveService
                            .clearGoogleDriveSession(FileManagerSettingsActivity.this);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                // Runs only after doInBackground has returned, so a row is never shown as unlinked
                // before its clear call has finished.
                if (tag.startsWith(LOG_OUT_DB_TAG)) {
                    if (mSelectedDropboxTextView != null) {
                        // The row's tag, set in addDropboxSwitchLayout, decides which localized
                        // name to redraw with.
                        String dropboxName = ((String) mSelectedDropboxTextView
                                .getTag())
                                .equalsIgnoreCase("dropbox personal") ? getString(
                                R.string.dropbox_personal)
                                : getResources().getString(
                                        R.string.dropbox_business);
                        // Passing false also makes the row non-clickable through
                        // linkUnlinkTextView.
                        linkUnlinkTextView(mSelectedDropboxTextView,
                                dropboxName, false);
                    }
                } else if (tag.startsWith(LOG_OUT_BOX_TAG)) {
                    if (mSelectedBoxTextView != null) {
                        // Box always uses the same label, no matter what the tag holds.
                        String boxName = getResources().getString(R.string.box);
                        linkUnlinkTextView(mSelectedBoxTextView, boxName, false);
                    }
                } else if (tag.startsWith(LOG_OUT_OD_TAG)) {
                    if (mSelectedOneDriveTextView != null) {
                        // The tag "onedrive" gives the personal name; every other tag gives the
                        // business name.
                        String oneDriveName = ((String) mSelectedOneDriveTextView
                                .getTag()).equalsIgnoreCase("onedrive") ? getString(R.string.one_drive)
                                : getString(R.string.one_drive_business);
                        linkUnlinkTextView(mSelectedOneDriveTextView,
                                oneDriveName, false);
                    }
                } else if (tag.startsWith(LOG_OUT_GD_TAG)) {
                    if (mSelectedGoogleDriveTextView != null) {
                        // Google Drive is redrawn with the resource name, not with the tag.
                        linkUnlinkTextView(mSelectedGoogleDriveTextView,
                                getString(R.string.google_drive), false);
                    }
                }
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Shows the linked or unlinked state of a cloud account.
     *
     * @param cloudAccount
     *            textView of the cloud account.
     * @param text
     *            name of cloud account.
     * @param isLinked
     *            to indicate whether the account is linked or un linked.
     */
    private void linkUnlinkTextView(TextView cloudAccount, String text,
            boolean isLinked) {
        // Builds "name: status" and colours only the status part. For example, with text "Box" the
        // span starts at 3 + 2 = 5, just past the ": " separator, and ends at 5 plus the length of
        // the status string.
        Spannable spannableStr = null;
        if (isLinked) {
            String linkAccount = getResources()
                    .getString(
                            R.string.filemanager_settings_linked_cloud_account);
            spannableStr = new SpannableString(text + ": " + linkAccount);
            // The 2 counts the colon and the space added on the line above.
            int startIndex = text.length() + 2;
            int endIndex = startIndex + linkAccount.length();
            spannableStr.setSpan(new ForegroundColorSpan(getResources()
                    .getColor(R.color.file_settings_link_account_color)),
                    startIndex, endIndex,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            String unLinkAccount = getResources()
                    .getString(
                            R.string.filemanager_settings_unlinked_cloud_account);
            spannableStr = new SpannableString(text + ": " + unLinkAccount);
            int startIndex = text.length() + 2;
            int endIndex = startIndex + unLinkAccount.length();
            spannableStr
                    .setSpan(
                            new ForegroundColorSpan(
                                    getResources()
                                            .getColor(
                                                    R.color.file_settings_clear_unlink_account_color)),
                            startIndex, endIndex,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // The span is kept because a Spannable is passed to setText.
        cloudAccount.setText(spannableStr);
        // The clickable state follows the linked flag; the click handlers in the add methods also
        // check their own isAuthenticated before opening a dialog.
        cloudAccount.setClickable(isLinked);
    }

    /**
     * Keeps the account shown as linked when the unlink alert is cancelled.
     */
    @Override
    public void onCancelDialog(CMAlertDialogFragment fragment, final String tag,
            String message) {
        // The dialog is removed first. The row stored for the matching prefix is then redrawn as
        // linked, and tags with any other prefix only hide the dialog.
        hideAlert(tag);
        if (tag.startsWith(LOG_OUT_DB_TAG)) {
            if (mSelectedDropboxTextView != null) {
                // Same personal/business choice as in onPostExecute, keyed on the row's tag.
                String dropboxName = ((String) mSelectedDropboxTextView.getTag())
                        .equalsIgnoreCase("dropbox personal") ? getResources()
                        .getString(R.string.dropbox_personal) : getResources()
                        .getString(R.string.dropbox_business);
                linkUnlinkTextView(mSelectedDropboxTextView, dropboxName, true);
            }
        } else if (tag.startsWith(LOG_OUT_BOX_TAG)) {
            if (mSelectedBoxTextView != null) {
                String boxName = getResources().getString(R.string.box);
                linkUnlinkTextView(mSelectedBoxTextView, boxName, true);
            }
        } else if (tag.startsWith(LOG_OUT_GD_TAG)) {
            if (mSelectedGoogleDriveTextView != null) {
                linkUnlinkTextView(mSelectedGoogleDriveTextView,
                        getResources().getString(R.string.google_drive), true);
            }
        }
    }

    public void showAlert(CMAlertDialogFragment.CMDialogListener dialogListener, int titleResId,
            String msg, String tag) {
        // The dialog is added as a fragment with container id 0, so it is attached to no view
        // container and the fragment shows itself.
        FragmentTransaction transaction = getFragmentManager()
                .beginTransaction();
        CMAlertDialogFragment dialog = CMAlertDialogFragment.newInstance(dialogListener,
                titleResId, msg, tag, R.string.yes, R.string.no);

        try {
            // An empty tag falls back to the class's canonical name; hideAlert must be given the
            // same tag to find this fragment.
            transaction.add(0, dialog, TextUtils.isEmpty(tag) ? CMAlertDialogFragment.class
                    .getCanonicalName() : tag);
            // commitAllowingStateLoss does not throw when called after the activity's state has
            // been saved, which a plain commit would do.
            transaction.commitAllowingStateLoss();
        } catch (Exception e) {
            // Any failure is logged and swallowed, so in that case no dialog appears and neither
            // callback runs.
            Log.e(TAG, "Exception during fragment transaction : " + e.getMessage());
            Log.d(TAG, "Exception caught : ", e);

        }
    }

    public void hideAlert(String dialogTag) {
        FragmentManager fManager = getFragmentManager();
        // Looked up by the tag that showAlert used when adding the fragment.
        Fragment toBeRemoved = fManager.findFragmentByTag(dialogTag);
        FragmentTransaction fragmentTransaction = fManager.beginTransaction();

        fragmentTransaction.remove(toBeRemoved);
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * Inflates one row with a null parent and appends it to the cloud list. The row's tag, label
     * and click handler are fixed by the arguments captured at this point, so isAuthenticated
     * keeps the value it had in initViews.
     */
    public void addBoxSwitchLayout(String rootDir, final boolean isAuthenticated) {

        final LinearLayout cloudSwitchesLayout = (LinearLayout) findViewById(R.id.layout_cloud_switches);

        final View cloudLayout = getLayoutInflater().inflate(
                R.layout.setting_switch_layout, null);

        final TextView textViewDisableBox = (TextView) cloudLayout
                .findViewById(R.id.textview_disable);

        // The tag is stored on the view so that later code can tell which account this row stands
        // for.
        textViewDisableBox.setTag(rootDir);
        String boxName = getResources().getString(R.string.box);

        if (isAuthenticated) {
            // Both branches differ only in the flag passed on.
            linkUnlinkTextView(textViewDisableBox, boxName, true);
        } else {
            linkUnlinkTextView(textViewDisableBox, boxName, false);
        }

        // Clicking on unlink will show an alert, which on ok click will unlink
        // corresponding account.
        textViewDisableBox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isAuthenticated) {
                    // Remembered so onOkDialog and onCancelDialog know which row to redraw.
                    mSelectedBoxTextView = textViewDisableBox;
                    // The suffix after LOG_OUT_BOX_TAG is the text view's string form; the
                    // callbacks use only the prefix for Box.
                    showAlert(
                            FileManagerSettingsActivity.this,
                            R.string.fileshare_app_name,
                            getResources().getString(
                                    R.string.filemanager_box_unlink_message),
                            LOG_OUT_BOX_TAG + textViewDisableBox);
                }
            }
        });

        // Appended at the end, so order follows the calls in initViews.
        cloudSwitchesLayout.addView(cloudLayout);
    }

    /**
     * @param dropboxRootDir
     *            indicates either dropbox personal or business account.
     * @param isAuthenticated
     *            to indicate whether the account is authenticated or not.
     */
    public void addDropboxSwitchLayout(final String dropboxRootDir,
            final boolean isAuthenticated) {

        // Same row-building pattern as addBoxSwitchLayout, with the root dir also appended to the
        // dialog tag.
        final LinearLayout cloudSwitchesLayout = (LinearLayout) findViewById(R.id.layout_cloud_switches);

        final View cloudLayout = getLayoutInflater().inflate(
                R.layout.setting_switch_layout, null);

        final TextView textViewDisableDropbox = (TextView) cloudLayout
                .findViewById(R.id.textview_disable);

        textViewDisableDropbox.setTag(dropboxRootDir);
        // Case-insensitive match, so "Dropbox Personal" also gets the personal name; every other
        // value is treated as business.
        String dropboxName = dropboxRootDir.equalsIgnoreCase("dropbox personal") ? getResources()
                .getString(R.string.dropbox_personal) : getResources()
                .getString(R.string.dropbox_business);

        if (isAuthenticated) {
            linkUnlinkTextView(textViewDisableDropbox, dropboxName, true);
        } else {
            linkUnlinkTextView(textViewDisableDropbox, dropboxName, false);
        }

        // Clicking on unlink will show an alert, which on ok click will unlink
        // corresponding account.
        textViewDisableDropbox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isAuthenticated) {
                    // Only one Dropbox row is remembered at a time; a later tap on the other
                    // Dropbox row replaces it.
                    mSelectedDropboxTextView = textViewDisableDropbox;
                    // The root dir is carried in the tag so that onOkDialog can pass it to
                    // clearDropboxSession and clear the right account.
                    showAlert(
                            FileManagerSettingsActivity.this,
                            R.string.fileshare_app_name,
                            getResources()
                                    .getString(
                                            R.string.filemanager_dropbox_unlink_message),
                            LOG_OUT_DB_TAG + dropboxRootDir);
                }
            }
        });

        // Added after its label and click handler are set up.
        cloudSwitchesLayout.addView(cloudLayout);
    }

    /**
     * @param oneDriveRootDir
     *            indicates either onedrive or onedrive business account.
     * @param isAuthenticated
     *            to indicate whether the account is authenticated or not.
     */
    public void addOneDriveSwitchLayout(final String oneDriveRootDir,
            final boolean isAuthenticated) {

        // Same pattern as the Dropbox row, keyed on "onedrive" instead.
        final LinearLayout cloudSwitchesLayout = (LinearLayout) findViewById(R.id.layout_cloud_switches);

        final View cloudLayout = getLayoutInflater().inflate(
                R.layout.setting_switch_layout, null);

        final TextView textViewDisableOneDrive = (TextView) cloudLayout
                .findViewById(R.id.textview_disable);

        // Read back in onPostExecute to choose the name the row is redrawn with.
        textViewDisableOneDrive.setTag(oneDriveRootDir);
        String oneDriveName = oneDriveRootDir.equalsIgnoreCase("onedrive") ? getResources()
                .getString(R.string.one_drive) : getResources().getString(
                R.string.one_drive_business);
        // The flag is passed straight through instead of branching, with the same result as the
        // Box and Dropbox methods.
        linkUnlinkTextView(textViewDisableOneDrive, oneDriveName, isAuthenticated);

        // Clicking on unlink will show an alert, which on ok click will unlink
        // corresponding account.
        textViewDisableOneDrive.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isAuthenticated) {
                    // Remembered so onPostExecute can redraw this row as unlinked.
                    mSelectedOneDriveTextView = textViewDisableOneDrive;
                    // The tag becomes "logout_od_tag" followed by the root dir, which onOkDialog
                    // strips back to the root dir.
                    showAlert(
                            FileManagerSettingsActivity.this,
                            R.string.fileshare_app_name,
                            getResources()
                                    .getString(
                                            R.string.filemanager_onedrive_unlink_message),
                            LOG_OUT_OD_TAG + oneDriveRootDir);
                }
            }
        });

        // The row is added last, with its label and handler already in place.
        cloudSwitchesLayout.addView(cloudLayout);
    }

    /**
     * @param googleDriveRootDir
     *            display name of the google drive account.
     * @param isAuthenticated
     *            to indicate whether the account is authenticated or not.
     */
    public void addGoogleDriveSwitchLayout(final String googleDriveRootDir,
            final boolean isAuthenticated) {

        // The argument serves as both label and tag; no personal/business choice exists for Google
        // Drive.
        final LinearLayout cloudSwitchesLayout = (LinearLayout) findViewById(R.id.layout_cloud_switches);

        final View cloudLayout = getLayoutInflater().inflate(
                R.layout.setting_switch_layout, null);

        final TextView textViewDisableGoogleDrive = (TextView) cloudLayout
                .findViewById(R.id.textview_disable);

        // This tag is not read back; the callbacks redraw Google Drive with R.string.google_drive.
        textViewDisableGoogleDrive.setTag(googleDriveRootDir);

        linkUnlinkTextView(textViewDisableGoogleDrive, googleDriveRootDir,
                isAuthenticated);

        // Clicking on unlink will show an alert, which on ok click will unlink
        // corresponding account.
        textViewDisableGoogleDrive.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isAuthenticated) {
                    // Remembered so onPostExecute and onCancelDialog can redraw this row.
                    mSelectedGoogleDriveTextView = textViewDisableGoogleDrive;
                    // Only the LOG_OUT_GD_TAG prefix of this tag matters to the callbacks; the
                    // display name after it is not used.
                    showAlert(
                            FileManagerSettingsActivity.this,
                            R.string.fileshare_app_name,
                            getResources()
                                    .getString(
                                            R.string.filemanager_googledrive_unlink_message),
                            LOG_OUT_GD_TAG + googleDriveRootDir);
                }
            }
        });

        // Added after the other services, so Google Drive is the last row in the list.
        cloudSwitchesLayout.addView(cloudLayout);
    }

}

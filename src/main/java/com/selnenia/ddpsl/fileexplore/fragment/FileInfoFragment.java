/*
 * Shows the details and available actions for one file path in a centered, full-screen dialog.
 * newInstance stores the path in the arguments, onCreate reads it back, and onViewCreated builds
 * the SLFile, fills the header, starts a background load of size, location and creator, sets up
 * the offline switch for remote files and fills the action grid. Grid clicks go through
 * handleActionClick, which checks the network and the restriction rules again before passing a
 * one-file list to the Callback and dismissing. isDialogActive is shared by the lifecycle methods
 * and the background task, and the network listener is registered only between onResume and
 * onPause.
 */
package com.selnenia.ddpsl.fileexplore.fragment;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.selnenia.ddpsl.R;
import com.selnenia.ddpsl.SecureLifecycleApp;
import com.selnenia.ddpsl.app.NetworkManager;
import com.selnenia.ddpsl.app.SLAppState;
import com.selnenia.ddpsl.fileexplore.Util;
import com.selnenia.ddpsl.fileexplore.model.FileInfoActionButtonItems;
import com.selnenia.ddpsl.fileexplore.view.CustomGridView;
import com.selnenia.ddpsl.files.FileType;
import com.selnenia.ddpsl.files.SLFile;
import com.selnenia.ddpsl.files.SLFileMgr;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment that appears in the "file explore options" dialog for the selected file. FileInfo Fragment Dialog
 */
public class FileInfoFragment extends DialogFragment {
    /**
     * Argument key that newInstance writes the path under and onCreate reads it back from.
     */
    private static final String SELECTED_PATH = "path";

    private String mPath = null;
    private Callback mCallback;
    private Context mContext;
    /**
     * Cleared on dismiss, pause and close, and set again in onResume; the background info task
     * checks it before it writes into any view.
     */
    private boolean isDialogActive = true;
    private View mView;
    private SLFile mSelectedFile;
    private Switch mMakeRemoveOfflineSwitch;
    private CustomGridView mActionBtnGrid;
    private ActionButtonAdapter mActionButtonAdapter;


    /**
     * handleActionClick ignores clicks while no callback is set, and onDetach clears it, so the
     * host must set it again after each attach.
     */
    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    /**
     * @param path File path of whose file info needs to be displayed
     * @return - new instance of the view
     */
    public static FileInfoFragment newInstance(String path) {
        // The path travels in the arguments Bundle rather than a field, so it is restored when the
        // system recreates the fragment.
        FileInfoFragment fragment = new FileInfoFragment();
        Bundle bundle = new Bundle();
        bundle.putString(SELECTED_PATH, path);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept for Util.getFolderNameForUI when the view is built.
        mContext = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Without arguments mPath stays null and is still passed to the SLFile constructor in
            // onViewCreated.
            mPath = getArguments().getString(SELECTED_PATH);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        /**Remove title bar of dialog and set gravity as center */
        getDialog().getWindow().setGravity(Gravity.CENTER);
        // A window feature has to be requested before the dialog's content is set, which is why
        // this happens here and not after inflation.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View inflatedView = inflater.inflate(R.layout.fragment_file_info, container, false);
        return inflatedView;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        isDialogActive = false;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        mView = view;
        // The network listener and the adapter both read mSelectedFile; it is set here, before
        // onResume registers the listener.
        mSelectedFile = new SLFile(mPath);
        FileType type = mSelectedFile.getFileType();
        TextView fileNameView = (TextView) view.findViewById(R.id.filename);
        String name = Util.getFolderNameForUI(mSelectedFile, mContext);
        fileNameView.setText(name);
        view.findViewById(R.id.image_view_file_type_icon).setBackgroundResource(type.getDefaultIcon());
        view.findViewById(R.id.container_header_info).setBackgroundResource(type.getTextColor());
        ((TextView) view.findViewById(R.id.type_value_view)).setText(type.getFileTypeDescription());
        mMakeRemoveOfflineSwitch = (Switch) view.findViewById(R.id.switch_make_remove_offline);
        ((TextView)view.findViewById(R.id.title_info)).setText(getString(mSelectedFile.isFileObject() ? R.string.file_info : R.string.folder_info));
        // Runs off the main thread; the labels it fills keep their layout text until the task
        // finishes.
        setFileInfo();
        view.findViewById(R.id.file_lock_icon).setVisibility(
                mSelectedFile.isXen() ? View.VISIBLE : View.GONE);

        final List<FileInfoActionButtonItems> actionButtonsData = FileInfoActionButtonItems.getActionButtonItems();
        // Share and export only apply to plain files, so they are dropped for directories and for
        // anything that is not a file object.
        if (mSelectedFile.isDirectory() || !mSelectedFile.isFileObject()) {
            actionButtonsData.remove(FileInfoActionButtonItems.ACTION_SHARE);
            actionButtonsData.remove(FileInfoActionButtonItems.ACTION_EXPORT); // export is for files only.
        }

        // The offline row applies only to remote files; local files and folders hide it.
        if (mSelectedFile.isRemote() && mSelectedFile.isFileObject()) {
            view.findViewById(R.id.offline_status_row).setVisibility(View.VISIBLE);

            String offlineStatus = getString(mSelectedFile.isOffline() ?
                    R.string.filemanager_available_offline_yes : R.string.filemanager_available_offline_no);
            ((TextView) view.findViewById(R.id.title_offline_status_value_view)).setText(offlineStatus);
            // Google Drive files that cannot be opened in the app can never be made offline. Other
            // remote files can be toggled only while the app is online.
            if (mSelectedFile.isGoogleDriveFile() && (!mSelectedFile.isFileObject()
                    || !mSelectedFile.canOpenInApplication(getActivity(), false))) {
                mMakeRemoveOfflineSwitch.setEnabled(false);
            } else {
                mMakeRemoveOfflineSwitch.setEnabled(SLAppState.isOnline());
            }

            view.findViewById(R.id.offline_status_row).setVisibility(View.VISIBLE);
            // The checked state is set before the listener is attached, so showing the current
            // state does not trigger a make-offline or remove-offline call.
            mMakeRemoveOfflineSwitch.setChecked(mSelectedFile.isOffline());

            mMakeRemoveOfflineSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Switch changes send the make-offline or remove-offline action id straight to
                    // the callback, without going through handleActionClick.
                    List<SLFile> files = new ArrayList<>();
                    files.add(mSelectedFile);
                    if (isChecked) {
                        mCallback.onFileInfoActionClicked(FileInfoActionButtonItems.ACTION_MAKE_OFFLINE.getActionNameResId(), files);
                    } else {
                        mCallback.onFileInfoActionClicked(FileInfoActionButtonItems.ACTION_REMOVE_OFFLINE.getActionNameResId(), files);
                    }
                    getDialog().dismiss();
                }
            });
        } else {
            view.findViewById(R.id.offline_status_row).setVisibility(View.GONE);
        }
        mActionBtnGrid = (CustomGridView) view.findViewById(R.id.file_info_action_grid);
        // Chooses 2 or 3 columns on narrow screens, otherwise keeps the layout's column count.
        setNumColumns(mActionBtnGrid);
        mActionButtonAdapter = new ActionButtonAdapter(getActivity(), actionButtonsData);
        mActionBtnGrid.setAdapter(mActionButtonAdapter);
        mActionBtnGrid.setExpandable(true);
        mActionBtnGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the same list the adapter shows, so it still matches after
                // share and export were removed above.
                handleActionClick(actionButtonsData.get(position).getActionNameResId());
            }
        });

        ImageButton button = (ImageButton) view.findViewById(R.id.close_btn);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getDialog() != null) {
                    getDialog().dismiss();
                    isDialogActive = false;
                }
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Sizes the dialog window to fill the screen once it is shown.
        getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
    }

    @Override
    public void onPause() {
        super.onPause();
        isDialogActive = false;
        // Paired with the registration in onResume, so connectivity changes never reach a paused
        // dialog.
        NetworkManager.getInstance(getActivity()).UnRegisterNetworkListener(mNetworkListener);
    }


    @Override
    public void onResume() {
        super.onResume();
        isDialogActive = true;
        NetworkManager.getInstance(getActivity()).registerNetworkListener(mNetworkListener);
    }

    /**
     * Only remote files depend on connectivity. On a change, the grid is redrawn so that getView
     * works out each button's enabled state again, and the switch uses the same rule as
     * onViewCreated. For example, when the device goes offline, every button on a remote file
     * turns to half alpha and the switch is disabled.
     */
    NetworkManager.NetworkListener mNetworkListener = new NetworkManager.NetworkListener() {
        @Override
        public void onConnectivityChanged(boolean connected) {
            if (mSelectedFile.isRemote()) {
                if (mActionButtonAdapter != null) {
                    mActionButtonAdapter.notifyDataSetChanged();
                    mMakeRemoveOfflineSwitch.setEnabled(SLAppState.isOnline()
                            && !(mSelectedFile.isGoogleDriveFile() && (!mSelectedFile.isFileObject()
                            || !mSelectedFile.canOpenInApplication(getActivity(), false))));
                }
                if (mActionBtnGrid != null) {
                    mActionBtnGrid.invalidateViews();
                }
            }
        }
    };



    /**
     * Sets the file information
     */
    private void setFileInfo() {

        // Size, decorated path and creator are read on a pool thread; onPostExecute applies them
        // on the main thread. The pool executor keeps this load from waiting behind tasks queued
        // on the serial executor.
        new AsyncTask<Void, String, String>() {
            private String mSize;
            private String mDecorativePath;

            @Override
            protected String doInBackground(Void... voids) {
                mSize = mSelectedFile.getSize();
                mDecorativePath = mSelectedFile.getDecorativePath();
                return mSelectedFile.getInfoCreatedBy(SecureLifecycleApp.getAppContext());
            }

            @Override
            protected void onPostExecute(String createdBy) {
                super.onPostExecute(createdBy);
                // Skips the update when the dialog was dismissed or paused while the load was
                // running.
                if (isDialogActive) {
                    ((TextView) mView.findViewById(R.id.file_size_value_view)).setText(mSize);
                    ((TextView) mView.findViewById(R.id.location_value_view)).setText(mDecorativePath);
                    // An empty creator is shown as the default "empty info" text instead of a
                    // blank label.
                    createdBy = createdBy.isEmpty() ? getString(R.string.filemanager_default_empty_info) : createdBy;
                    ((TextView) mView.findViewById(R.id.createdby_value_view)).setText(createdBy);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Sets number columns according to screen width
     *
     * @param gridView - Gridview to be associated with no. of cols.
     */
    private void setNumColumns(CustomGridView gridView) {
        // Thresholds are in raw pixels: a width of 320 gives 2 columns, 400 gives 3, and 720
        // leaves the grid's own setting.
        int deviceWidth = getResources().getDisplayMetrics().widthPixels;
        int numCols = -1;
        if (deviceWidth <= 320) {
            numCols = 2;
        } else if (deviceWidth <= 480) {
            numCols = 3;
        }

        if (numCols != -1) {
            gridView.setNumColumns(numCols);
        }
    }

    /**
     * Handle the callback from activity for the above action the option
     * selected
     *
     * @param actionNameResId - Resource id of the action
     */
    public void handleActionClick(int actionNameResId) {
        // Checks run in order, and the first that matches drops the click: a remote file while
        // offline (with a toast), a restricted action, email on a non-file, zip on a remote file,
        // then move or cloud-root copy of a default folder.
        if (mCallback != null) {
            if (mSelectedFile.isRemote() && !SLAppState.isOnline()) {
                Toast.makeText(getActivity(), R.string.filemanager_warning_no_network, Toast.LENGTH_LONG).show();
                return;
            }
            if (isRestrictedFileAction(mSelectedFile, actionNameResId)) {
                return;
            }
            if (!mSelectedFile.isFileObject() && actionNameResId == R.string.file_info_action_email) {
                return;
            }
            if (mSelectedFile.isRemote() && actionNameResId == R.string.file_info_action_zip) {
                return;
            }
            // Moving a default folder shows a toast; copying one that is a cloud root is ignored
            // without a message.
            if (SLFileMgr.isDefaultFolder(mSelectedFile)) {
                if (actionNameResId == R.string.file_info_action_move) {
                    Toast.makeText(getActivity(), R.string.file_default_folder_move_error, Toast.LENGTH_LONG).show();
                    return;
                } else if (actionNameResId == R.string.file_info_action_copy && mSelectedFile.isCloudRoot()) {
                    return;
                }
            }
            List<SLFile> files = new ArrayList<>();
            files.add(mSelectedFile);
            // The callback always receives a one-element list, so it can share a code path with
            // multi-selection.
            mCallback.onFileInfoActionClicked(actionNameResId, files);
            getDialog().dismiss();
        }
    }

    /**
     * Returns true when the action must be blocked. Email is allowed only for file objects not
     * from Google Drive. Move needs an editable, non-default item; delete also needs the item to
     * be self-owned; copy is never blocked here. Edit excludes shared and default folders;
     * make-offline needs the file to open in the app; favorite needs a file object. For example,
     * deleting an editable default folder is blocked because canEditAndDelete stays false.
     */
    private boolean isRestrictedFileAction(SLFile file, int action) {
        if (action == R.string.file_info_action_email) {
            return file.isFileObject() && !file.isGoogleDriveFile() ? false : true;
        }
        boolean canEditAndDelete = false;
        if (!SLFileMgr.isDefaultFolder(file) && file.isEditable()) {
            canEditAndDelete = true;
        }
        if (action == R.string.file_info_action_move) {
            return !canEditAndDelete;
        } else if (action == R.string.file_info_action_delete) {
            return !(canEditAndDelete && file.isSelfOwned());
        } else if (action == R.string.file_info_action_copy){
            return false;
        } else if (action == R.string.file_info_action_edit) {
            return !(file.isEditable() && !file.isSharedFolder() && !SLFileMgr.isDefaultFolder(file));
        } else if (action == R.string.filemanager_make_offline) {
            return !file.canOpenInApplication(getActivity(), false);
        } else if (action == R.string.filemanager_make_favorite) {
            return !file.isFileObject();
        }
        return false;
    }

    /* Callback to object implementing FileInfoFragment */
    public interface Callback {
        /**
         * The returned boolean is not read by this fragment.
         */
        boolean onFileInfoActionClicked(int actionNameResId, List<SLFile> selectedFiles);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the callback on detach makes handleActionClick ignore any later clicks.
        mCallback = null;
    }

    /* Custom Adapter class for info action button grid view */
    public class ActionButtonAdapter extends BaseAdapter {
        private Context mContext;
        private List<FileInfoActionButtonItems> mList;

        public ActionButtonAdapter(Context context, List<FileInfoActionButtonItems> list) {
            mContext = context;
            mList = list;
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Object getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every id is 0; the click listener uses only the position.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            View view = null;

            // A newly inflated view gets a holder in its tag, and a recycled view reuses it to
            // skip findViewById.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                view = View.inflate(mContext, R.layout.menu_item_file_info, null);
                viewHolder.img = (ImageView) view.findViewById(R.id.menuActionIcon);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
                view = convertView;
            }

            FileInfoActionButtonItems actionButtonItem = mList.get(position);
            // The icon is reset on every bind because a recycled view may still show the grey
            // favorite star.
            viewHolder.img.setImageResource(mList.get(position).getImageResId());
            boolean isDisabled = false;
            // These mirror the checks in handleActionClick, and the first match wins, so the
            // favorite star is swapped only when nothing disabled the item.
            if (mSelectedFile.isRemote() && !SLAppState.isOnline()) {
                isDisabled = true;
            } else if (actionButtonItem == FileInfoActionButtonItems.ACTION_EMAIL && !mSelectedFile.isFileObject()) {
                isDisabled = true;
            } else if (actionButtonItem == FileInfoActionButtonItems.ACTION_ZIP && mSelectedFile.isRemote()) {
                isDisabled = true;
            } else if (actionButtonItem == FileInfoActionButtonItems.ACTION_COPY &&
                    !mSelectedFile.isFileObject() && mSelectedFile.isCloudRoot()) {
                isDisabled = true;
            } else if (isRestrictedFileAction(mSelectedFile, actionButtonItem.getActionNameResId())) {
                isDisabled = true;
            } else if (actionButtonItem == FileInfoActionButtonItems.ACTION_FAVORITE) {
                if (mSelectedFile.isFavorite()) {
                    viewHolder.img.setImageResource(R.drawable.ic_file_manager_favorite_star_grey);
                }
            }

            viewHolder.img.setAlpha(isDisabled ? 0.5F : 1.0F);
            // Saving the state on the item lets isEnabled suppress clicks on dimmed buttons.
            actionButtonItem.setEnabled(!isDisabled);

            return view;
        }

        class ViewHolder {
            private ImageView img;
        }

        @Override
        public boolean isEnabled(int position) {
            // A null list treats every position as enabled.
            return mList == null ? true : mList.get(position).isEnabled();
        }
    }
}

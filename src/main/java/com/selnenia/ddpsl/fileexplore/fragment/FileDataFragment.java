/*
 * Shows a file list in a RecyclerView grid and a selection overlay bar whose buttons and overflow
 * menu are enabled or trimmed to match the selected files and the network state. The host activity
 * is expected to implement ActionCallback and Callback, and actions picked in the overlay go to it
 * through onFileSelectionOverlayItemClick along with the current selection. Files, a scroll
 * listener or a filter can arrive before the view exists; each is held in a field and applied once
 * onViewCreated or onActivityCreated runs. The adapter reports selection changes back through the
 * listener methods this class implements, which refresh the overlay buttons and show the bar. A
 * network listener is registered in onAttach and removed in onDetach, and it re-evaluates the
 * buttons while a remote file is selected.
 */
package com.selnenia.ddpsl.fileexplore.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.os.ConditionVariable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selnenia.ddgmobilesdk.SdkSession;
import com.selnenia.ddpsl.R;
import com.selnenia.ddpsl.app.NetworkManager;
import com.selnenia.ddpsl.app.SLAppState;
import com.selnenia.ddpsl.fileexplore.OnedriveFileProxy;
import com.selnenia.ddpsl.fileexplore.adapter.FileBrowserDataAdapter;
import com.selnenia.ddpsl.fileexplore.model.FilterMenuItems;
import com.selnenia.ddpsl.files.SLFile;
import com.selnenia.ddpsl.files.SLFileMgr;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Registers itself with the adapter in onViewCreated for both listener interfaces, so the
 * adapter's selection and message events come back here on the adapter's calling thread.
 */
public class FileDataFragment extends Fragment implements FileBrowserDataAdapter.MessageWarningListener, FileBrowserDataAdapter.OnFilenameSelectListener {
    private static final String TAG = "FileDataFragment";

    /**
     * Taken from the activity in onAttach and handed to the adapter; it is null when the activity
     * does not implement both interfaces, so each forward checks it first.
     */
    private ActionCallback mActionCallback = null; // allows to notify about file actions

    private Activity mActivity = null;
    private FileSelectionOverlayMenu mFileSelectionMenu;
    /**
     * Consulted only when deciding whether Move is allowed; a null value is treated as not
     * blocking the move.
     */
    private Callback mCallback = null;
    private ProgressBar mProgresBar;
    private TextView mAlertMessageView;
    /**
     * Null until onViewCreated builds it, which is why most public methods and posted runnables
     * check it before use.
     */
    public FileBrowserDataAdapter mAdapter = null;
    private GridLayoutManager mManager;
    private RecyclerView mRecyclerView;
    /**
     * Holds a listener given before onActivityCreated; it is moved onto the RecyclerView there and
     * then cleared.
     */
    private RecyclerView.OnScrollListener mScrollListener;
    /**
     * Holds a filter given before the adapter exists; onViewCreated applies it and clears the
     * field.
     */
    private FilterMenuItems mFileFilter;

    /**
     * Opened at the end of onViewCreated's setup, once the adapter and grid are in place.
     */
    private ConditionVariable mInitializationLock = new ConditionVariable();
    /**
     * Set in onActivityCreated; after that setOnScrollListener attaches listeners directly instead
     * of storing them.
     */
    private boolean mIsActivityCreated = false;
    /**
     * Files delivered by updateAdapter before the adapter existed; applied and cleared at the end
     * of onViewCreated.
     */
    private List<SLFile> mPendingFiles = null;

    /**
     * Creates a fragment with no arguments bundle; all setup happens in the lifecycle methods.
     */
    public static FileDataFragment newInstance() {
        FileDataFragment fragment = new FileDataFragment();
        return fragment;
    }

    public FileDataFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.file_recycler_view, container, false);

        return v;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mActionCallback = (ActionCallback) activity;
            mCallback = (Callback) activity;
        } catch (final ClassCastException e) {
            Log.e(TAG, "Casting the activity as a Callbacks listener failed" + e);
            mActionCallback = null;
            mCallback = null;
        }
        mActivity = activity;
        // Add network callback listener
        NetworkManager.getInstance(mActivity).registerNetworkListener(mNetworkListener);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Set OnScrollLister if it was set
        if (mScrollListener != null && mRecyclerView != null) {
            mRecyclerView.setOnScrollListener(mScrollListener);
            mScrollListener = null;
        }
        mIsActivityCreated = true;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Un-register network callback listener
        NetworkManager.getInstance(mActivity).UnRegisterNetworkListener(mNetworkListener);
        // With mActivity null, updateAdapter and notifyDataSetChanged return at once and
        // onFileSelectDeselect returns false.
        mActivity = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The overlay is built before mAdapter is assigned, so on the first view creation the
        // deselectAll reached through its hide(true) finds no adapter and does nothing.
        mFileSelectionMenu = new FileSelectionOverlayMenu(view.findViewById(R.id.overlay_menu));
        mProgresBar = (ProgressBar) view.findViewById(R.id.loading_icon);
        mAlertMessageView = (TextView) view.findViewById(R.id.alert_message_view);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.file_grid_view);
        mRecyclerView.setHasFixedSize(true);
        mAdapter = new FileBrowserDataAdapter(getActivity());
        // The adapter must exist before the layout manager because the grid's column count comes
        // from mAdapter.getUiSpanCount.
        mManager = new GridLayoutManager(getActivity(), mAdapter.getUiSpanCount());

        mRecyclerView.setLayoutManager(mManager);
        mAdapter.setMessageShowListener(this);

        // A filter set before the view existed is applied here, before the adapter is attached to
        // the RecyclerView.
        if (mFileFilter != null) {
            mAdapter.setFileFilter(mFileFilter.getSLFilterObject(), false);
            mFileFilter = null;
        }
        mAdapter.setActionCallback(mActionCallback);
        mAdapter.setOnFilenameSelectListener(this);
        mRecyclerView.addItemDecoration(mAdapter.getMarginDecor());

        mRecyclerView.setAdapter(mAdapter);

        // Headers take the whole row and every other item one cell; with a span count of 3, a
        // header at position 0 spans 3 and a file at position 1 spans 1.
        mManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return (mAdapter != null && mAdapter.isHeader(position))
                        ? mManager.getSpanCount() : 1;
            }
        });

        // From here on the adapter is assigned, so files posted by updateAdapter go straight to it
        // rather than into mPendingFiles.
        mInitializationLock.open();
        // Files that arrived early are shown now and the loading indicator is hidden, the same
        // steps updateAdapter takes once the adapter exists.
        if (mPendingFiles != null) {
            setProgressBarVisibility(false);
            mAdapter.update(mPendingFiles);
            mPendingFiles = null;
        }
    }

    /**
     * Returns a fresh empty list when there is no adapter yet or the adapter has no file list, so
     * callers never get null.
     */
    public List<SLFile> getItems() {
        return mAdapter != null && mAdapter.getAllFiles() != null
                ? mAdapter.getAllFiles() : new ArrayList<SLFile>();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Returns an empty list instead of null before onViewCreated.
     */
    public List<SLFile> getSelected() {
        return mAdapter != null ? mAdapter.getSelected() : new ArrayList<SLFile>();
    }

    /**
     * Files sent while the fragment is detached are dropped; otherwise the update is posted to the
     * UI thread so callers may run on any thread.
     */
    public void updateAdapter(final List<SLFile> files) {
        if (mActivity == null) {
            return;
        }

        mActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Runs on the UI thread. Until onViewCreated has assigned mAdapter, the files are
                // kept and applied there.
                if (mAdapter == null) {
                    mPendingFiles = files;
                    return;
                }
                // mProgresBar is assigned in onViewCreated before mAdapter, so a non-null adapter
                // means the progress bar is also available.
                setProgressBarVisibility(false);
                mAdapter.update(files);
            }
        });
    }

    /**
     * Needs the view to have been created, since mProgresBar is only assigned in onViewCreated.
     */
    public void setProgressBarVisibility(boolean val) {
        mProgresBar.setVisibility(val ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showHideAlertMessage(String message, boolean openClose) {
        if (openClose) {
            mAlertMessageView.setText(message);
        }
        mAlertMessageView.setVisibility(openClose ? View.VISIBLE : View.GONE);
    }

    /**
     * Implemented by the host activity; the boolean results are not read by this fragment.
     */
    public interface ActionCallback {
        public boolean onFolderClicked(SLFile file);

        public boolean onFilenameClicked(SLFile file);

        public boolean onFileInfoClicked(SLFile file);

        public boolean onFileSelectionOverlayItemClick(int id, List<SLFile> files);

    }

    /**
     * isFileManagerRoot is combined with the adapter's filter state when deciding whether Move is
     * enabled.
     */
    public interface Callback {
        public boolean isFileManagerRoot();
    }

    /**
     * Posted to the UI thread like updateAdapter, and skipped when the fragment is detached.
     */
    public void notifyDataSetChanged() {
        if (mActivity == null) {
            return;
        }

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // mAdapter is only non-null after onViewCreated; before that there is nothing
                // to notify.
                if (mAdapter == null) {
                    return;
                }
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    public int getCount() {
        return mAdapter != null ? mAdapter.getCount() : 0;
    }

    /**
     * Re-reads the column count from the adapter after a view mode switch, falling back to 1
     * without an adapter, then redraws every item.
     */
    public void onViewModeChange() {
        if (mManager != null) {
            mManager.setSpanCount(mAdapter != null ? mAdapter.getUiSpanCount() : 1);
            notifyDataSetChanged();
        }
    }

    /**
     * Also disables the overlay buttons, since an empty selection leaves nothing to act on.
     */
    public void deselectAll() {
        if (mAdapter != null) {
            mAdapter.deselectAll();
            mFileSelectionMenu.setEnabledButtonViews(false);
        }
    }

    /**
     * The label is filled with mAdapter.getCount() through the file_num_selected string resource.
     */
    public void selectAll() {
        if (mAdapter != null) {
            mAdapter.selectAll();
            mFileSelectionMenu.setEnabledButtonViews(true);
            String selectedItemCount =
                    getString(R.string.file_num_selected, mAdapter.getCount());
            mFileSelectionMenu.updateValue(selectedItemCount);
        }
    }

    @Override
    public boolean onFileSelectDeselect(HashSet<SLFile> files) {
        if (mActivity == null) {
            return false;
        }

        if (files.size() == 0) {
            mFileSelectionMenu.setEnabledButtonViews(false);
            return true;
        }

        if (!SLAppState.isOnline()
                && isAtleastOneFileRemote(new ArrayList<SLFile>(files))) {
            mFileSelectionMenu.setEnabledButtonViews(false);
        } else {
            mFileSelectionMenu.setEnabledButtonViews(true);
        }

        String selectedItemCount = getString(R.string.file_num_selected, files.size());
        // The first selection fades the bar in, since show is passed false for noAnimations; later
        // changes only update the count text.
        if (mFileSelectionMenu.isShowing()) {
            mFileSelectionMenu.updateValue(selectedItemCount);
        } else {
            mFileSelectionMenu.show(false /*noAnimations*/, selectedItemCount);
        }
        return true;
    }

    /*
     * NetworkListener to handle network connectivity change events
     */
    NetworkManager.NetworkListener mNetworkListener = new NetworkManager.NetworkListener() {
        @Override
        public void onConnectivityChanged(boolean isConnected) {
            if (mAdapter != null && isAtleastOneFileRemote(mAdapter.getSelected())) {
                mFileSelectionMenu.setEnabledButtonViews(isConnected);
            }
        }
    };


    /**
     * Class for showing the button bar when files are selected, amongst other things.
     */
    public class FileSelectionOverlayMenu {
        /**
         * This inner class reads the fragment's adapter, activity and callbacks directly, so it is
         * used only while the fragment's view exists.
         */
        private TextView mMessageView;
        private LinearLayout mFloatLayout;
        private View mOverlayView;
        private ViewPropertyAnimator mBarAnimator;
        private ImageView mEmailBtnView;
        private ImageView mMoveBtnView;
        private ImageView mCopyBtnView;
        private ImageView mDeleteBtnView;
        private ImageView mMoreBtnView;

        /**
         * Email, Move, Copy and Delete share mItemClickListener; the More button builds its own
         * popup. The constructor ends with hide(true), so the bar starts gone with alpha 0 and
         * show can fade it in.
         */
        public FileSelectionOverlayMenu(View view) {
            mOverlayView = view;
            mOverlayView.setClickable(true);
            mBarAnimator = mOverlayView.animate();
            mFloatLayout = (LinearLayout) mOverlayView.findViewById(R.id.float_layout);

            mMessageView = (TextView) mOverlayView.findViewById(R.id.item_sel_count);
            mMessageView.setVisibility(View.INVISIBLE);

            mEmailBtnView = (ImageView) mOverlayView.findViewById(R.id.item_mail);
            mEmailBtnView.setOnClickListener(mItemClickListener);

            mMoveBtnView = (ImageView) mOverlayView.findViewById(R.id.item_move);
            mMoveBtnView.setOnClickListener(mItemClickListener);

            mCopyBtnView = (ImageView) mOverlayView.findViewById(R.id.item_copy);
            mCopyBtnView.setOnClickListener(mItemClickListener);

            mDeleteBtnView = (ImageView) mOverlayView.findViewById(R.id.item_delete);
            mDeleteBtnView.setOnClickListener(mItemClickListener);

            mMoreBtnView = (ImageView) mOverlayView.findViewById(R.id.item_more);
            mMoreBtnView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // A new popup is built on every click, so the trimming below always reflects
                    // the selection at that moment.
                    PopupMenu popup = new PopupMenu(mActivity, view);
                    popup.inflate(R.menu.file_action_overflow);
                    // set the popup_menu to show icons as opposed to showing just text
                    try {
                        // Reads PopupMenu's private mPopup field by reflection to call
                        // setForceShowIcon; any exception leaves a text-only menu.
                        Field mFieldPopup = PopupMenu.class.getDeclaredField("mPopup");
                        mFieldPopup.setAccessible(true);
                        Object mPopup = mFieldPopup.get(popup);
                        mPopup.getClass().getDeclaredMethod("setForceShowIcon", boolean.class).invoke(mPopup, true);
                    } catch (Exception e) {
                        // do nothing, show the text without the icons
                    }

                    // This snapshot drives the menu trimming; the item click handler below
                    // re-reads the selection when the item is chosen.
                    final List<SLFile> selectedFiles = mAdapter.getSelected();
                    final int numSelected = selectedFiles.size();

                    // Trim Menu Items
                    if (!SdkSession.isCOTEnabled()) {
                        popup.getMenu().removeItem(R.id.file_action_share);
                    }

                    popup.getMenu().removeItem(R.id.file_action_make_offline);
                    popup.getMenu().removeItem(R.id.file_action_remove_offline);

                    // Select all is dropped when every file is already selected, e.g. 5 of 5.
                    if (mAdapter.getAllFiles().size() == numSelected) {
                        popup.getMenu().removeItem(R.id.file_action_select_all);
                    }
                    // With nothing selected, items that act on a selection are removed.
                    if (numSelected == 0) {
                        popup.getMenu().removeItem(R.id.file_action_zip);
                        popup.getMenu().removeItem(R.id.file_action_make_offline);
                        popup.getMenu().removeItem(R.id.file_action_clear_selection);
                        popup.getMenu().removeItem(R.id.file_action_favorite);
                    } else if(containsRemoteFile()) {
                        // remove 'zip' for remote files
                        popup.getMenu().removeItem(R.id.file_action_zip);
                        // remove 'make offline' for 'on cloud' folder and restricted GoogleDrive items
                        if (containsDefaultCloudFolder(selectedFiles)
                                || isMakeOfflineRestricted(selectedFiles)) {
                            popup.getMenu().removeItem(R.id.file_action_make_offline);
                        }
                    } else {
                        // remove 'make offline' for local files
                        popup.getMenu().removeItem(R.id.file_action_make_offline);
                    }

                    // Rename needs exactly one selected item that is not a default folder; get(0)
                    // runs only when numSelected is 1 because of the short-circuit.
                    if (numSelected != 1 || SLFileMgr.isDefaultFolder(selectedFiles.get(0))) {
                        popup.getMenu().removeItem(R.id.action_rename);
                    }
                    // Any non-editable file in the selection removes both Share and Rename.
                    if (containsNonEditableFile(selectedFiles)) {
                        popup.getMenu().removeItem(R.id.file_action_share);
                        popup.getMenu().removeItem(R.id.action_rename);
                    }

                    // Offline items follow the selection: with none offline, Remove offline goes;
                    // with all offline, Make offline goes; a mix keeps both.
                    int offlineCount = getOfflineFileCount(selectedFiles);

                    if (offlineCount == 0) {
                        popup.getMenu().removeItem(R.id.file_action_remove_offline);
                    } else if (offlineCount == selectedFiles.size()) {
                        popup.getMenu().removeItem(R.id.file_action_make_offline);
                    }

                    // Same rule for favorites: with 4 selected and all 4 favorite, Favorite is
                    // removed and Remove favorite stays.
                    int favorCount = getFavoriteCount(selectedFiles);
                    if (favorCount == 0) {
                        popup.getMenu().removeItem(R.id.file_action_remove_favorite);
                    } else if (favorCount == selectedFiles.size()) {
                        popup.getMenu().removeItem(R.id.file_action_favorite);
                    }

                    // Any folder in the selection removes Favorite, Make offline and Share.
                    if (FileDataFragment.this.containsFolder(selectedFiles)) {
                        popup.getMenu().removeItem(R.id.file_action_favorite);
                        popup.getMenu().removeItem(R.id.file_action_make_offline);
                        popup.getMenu().removeItem(R.id.file_action_share);
                    }

                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            int id = item.getItemId();
                            // Checked before any item runs: offline with a remote file selected
                            // shows a warning and consumes the click without acting.
                            if (!SLAppState.isOnline()
                                    && isAtleastOneFileRemote(mAdapter.getSelected())) {
                                Toast.makeText(mActivity, R.string.filemanager_warning_no_network,
                                        Toast.LENGTH_LONG).show();
                                return true;
                            }
                            if (id == R.id.file_action_make_offline
                                    || id == R.id.file_action_remove_offline) {
                                if (mActionCallback != null) {
                                    mActionCallback.onFileSelectionOverlayItemClick(id, mAdapter.getSelected());
                                }
                                return true; // consumed
                            } else if (id == R.id.file_action_favorite
                                    || id == R.id.file_action_remove_favorite) {
                                // Alert the handler that a file was selected to be made favorite
                                if (mActionCallback != null) {
                                    mActionCallback.onFileSelectionOverlayItemClick(id, mAdapter.getSelected());
                                }
                                return true; // consumed
                            } else if (id == R.id.action_rename
                                    || id == R.id.file_action_zip) {
                                if (mActionCallback != null) {
                                    mActionCallback.onFileSelectionOverlayItemClick(id, mAdapter.getSelected());
                                }
                                return true; // consumed
                            } else if (id == R.id.file_action_clear_selection) {
                                deselectAll();
                                return true; // consumed
                            } else if (id == R.id.file_action_select_all) {
                                selectAll();
                                return true; // consumed
                            } else if (id == R.id.file_action_share) {
                                if (mActionCallback != null) {
                                    mActionCallback.onFileSelectionOverlayItemClick(id, mAdapter.getSelected());
                                }
                                return true;
                            }
                            // Ids not handled above are left to the default menu handling.
                            return false; // un-consumed
                        }
                    });
                    popup.show();
                }
            });
            hide(true);
        }

        /**
         * Used while the bar is already visible; it only changes the count text.
         */
        public void updateValue(String msg) {
            mMessageView.setVisibility(View.VISIBLE);
            mMessageView.setText(msg);
        }

        /**
         * Cancelling the animator first stops a running fade-out, and the null listener drops
         * hide's end listener, so an earlier hide cannot set the bar to GONE after this show.
         */
        public void show(boolean noAnimations, final String message) {
            mMessageView.setText(message);
            mMessageView.setVisibility(View.VISIBLE);
            mOverlayView.setVisibility(View.VISIBLE);
            if (noAnimations) {
                mOverlayView.setAlpha(1.0f);
            } else {
                mBarAnimator.cancel();
                mBarAnimator.alpha(1.0f).setDuration(mOverlayView.getResources().getInteger(
                        android.R.integer.config_mediumAnimTime)).setListener(null);
            }
        }

        /**
         * Hiding also clears the adapter's selection through the fragment's deselectAll. In the
         * animated path, visibility becomes GONE only when the fade ends, so isShowing stays true
         * during the fade.
         */
        public void hide(boolean noAnimations) {
            mMessageView.setVisibility(View.INVISIBLE);
            deselectAll();
            if (noAnimations) {
                mOverlayView.setVisibility(View.GONE);
                mOverlayView.setAlpha(0.0f);
            } else {
                mBarAnimator.cancel();
                mBarAnimator.alpha(0.0f).setDuration(mOverlayView.getResources().getInteger(
                        android.R.integer.config_shortAnimTime)).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mOverlayView.setVisibility(View.GONE);
                    }
                });
            }
        }

        /**
         * Decided by visibility alone, not alpha, so a bar that is still fading counts as showing.
         */
        public boolean isShowing() {
            return mOverlayView.getVisibility() == View.VISIBLE;
        }

        /**
         * The flag gates every button, and the selection adds further conditions. Example: with
         * the flag true and one Google Drive file selected, Email is disabled but Copy stays
         * enabled. Delete also needs every selected file self-owned. Move needs Delete allowed, no
         * keyword search, and either no Callback, a non-root location or no filter. So at the root
         * with a filter on, Move is disabled. The More button is never changed here.
         */
        public void setEnabledButtonViews(boolean isConnected) {
            boolean containsCloudFolder = containsDefaultCloudFolder(getSelected());
            boolean isSharedWithEmailOK = isConnected && !containsGoogleDriveFiles(getSelected());
            boolean isSendAsAttachmentOK = isConnected && !containsFolder(getSelected()) && isSharedWithEmailOK;
            boolean isDeleteOK = isConnected && !containsDefaultFolder(getSelected())
                    && !containsCloudFolder && !containsNonEditableFile(getSelected());
            boolean isOwnedFilesOnly = isDeleteOK && containsSelfOwnedFiles(getSelected());
            boolean isMoveOK = isDeleteOK && !mAdapter.isKeywordSearchOn()
                    && (mCallback == null || !mCallback.isFileManagerRoot() || !mAdapter.isFilterOn());
            boolean isCopyToOK = isConnected && !containsCloudFolder;

            mEmailBtnView.setEnabled(isSendAsAttachmentOK);
            mEmailBtnView.setAlpha(isSendAsAttachmentOK ? 1.0f : 0.5f);

            mDeleteBtnView.setEnabled(isOwnedFilesOnly);
            mDeleteBtnView.setAlpha(isOwnedFilesOnly ? 1.0f : 0.5f);

            mMoveBtnView.setEnabled(isMoveOK);
            mMoveBtnView.setAlpha(isMoveOK ? 1.0f : 0.5f);

            mCopyBtnView.setEnabled(isCopyToOK);
            mCopyBtnView.setAlpha(isCopyToOK ? 1.0f : 0.5f);

            // The count text is hidden whenever the flag is false.
            mMessageView.setVisibility(isConnected ? View.VISIBLE : View.INVISIBLE);
        }

        /**
         * Counts offline files; the overflow menu compares the result with the selection size.
         */
        public int getOfflineFileCount(List<SLFile> files) {
            int offlineCount = 0;
            for (SLFile f : files) {
                if (f.isOffline()) {
                    ++offlineCount;
                }
            }
            return offlineCount;
        }

        /**
         * Counts favorites for the same comparison in the overflow menu.
         */
        public int getFavoriteCount(List<SLFile> files) {
            int favorCount = 0;
            for (SLFile file : files) {
                if (file.isFavorite()) {
                    ++favorCount;
                }
            }
            return favorCount;
        }

        /**
         * Serves only the Email, Move, Copy and Delete buttons; the view id is passed on as the
         * action id. Nothing happens when no ActionCallback is set.
         */
        private View.OnClickListener mItemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mActionCallback != null) {
                    // Offline with a remote file selected, these actions show a warning instead of
                    // reaching the callback.
                    if (!SLAppState.isOnline()
                            && isAtleastOneFileRemote(mAdapter.getSelected())
                            && (v.getId() == R.id.item_mail
                            || v.getId() == R.id.item_move
                            || v.getId() == R.id.item_copy
                            || v.getId() == R.id.item_delete)) {
                        Toast.makeText(mActivity, R.string.filemanager_warning_no_network,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    mActionCallback.onFileSelectionOverlayItemClick(v.getId(), mAdapter.getSelected());
                }
            }
        };
    }

    /**
     * True when a selected item is a folder whose fileProxy is an OnedriveFileProxy.
     */
    private boolean containsOneDriveFolder(List<SLFile> files) {
        for (SLFile file : files) {
            if (!file.isFileObject() && file.fileProxy instanceof OnedriveFileProxy) {
                return true;
            }
        }
        return false;
    }

    /**
     * True as soon as one item is not a file object; an empty list gives false.
     */
    private boolean containsFolder(List<SLFile> files) {
        for (SLFile file : files) {
            if (!file.isFileObject()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Default folders are decided by SLFileMgr.isDefaultFolder; one match is enough.
     */
    private boolean containsDefaultFolder(List<SLFile> files) {
        for (SLFile file : files) {
            if (SLFileMgr.isDefaultFolder(file)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Looks for an item that is a cloud root; such an item blocks Delete, Move and Copy.
     */
    private boolean containsDefaultCloudFolder(List<SLFile> files) {
        for (SLFile file : files) {
            if (file.isCloudRoot()) {
                return true;
            }
        }
        return false;
    }

    /**
     * One non-editable item is enough to block Delete, Share and Rename.
     */
    private boolean containsNonEditableFile(List<SLFile> files) {
        for (SLFile file : files) {
            if (!file.isEditable()) {
                return true;
            }
        }
        return false;
    }

    /**
     * One Google Drive item disables Email in setEnabledButtonViews.
     */
    private boolean containsGoogleDriveFiles(List<SLFile> files) {
        for (SLFile file : files) {
            if (file.isGoogleDriveFile()) {
                return true;
            }
        }
        return false;
    }

    /*
     * Helper method to check whether marking offline is restricted.
     *
     * Returns true if any selected GoogleDrive item is a folder
     * or cannot be opened in an application.
     */
    private boolean isMakeOfflineRestricted(List<SLFile> files) {
        // Items that are not Google Drive files never restrict Make offline.
        for (SLFile file: files) {
            if (file.isGoogleDriveFile() && (!file.isFileObject() || !file.canOpenInApplication(getActivity(), false))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Public form of the remote check used by the click guards and the network listener; an empty
     * list gives false.
     */
    public boolean isAtleastOneFileRemote(List<SLFile> files) {
        for (SLFile file : files) {
            if (file.isRemote()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Null before onViewCreated.
     */
    public View getDataItemsView() {
        return mRecyclerView;
    }

    /**
     * Before onActivityCreated the listener is only stored, and a second early call replaces the
     * first.
     */
    public void setOnScrollListener(RecyclerView.OnScrollListener listener) {
        if (mIsActivityCreated) {
            mRecyclerView.setOnScrollListener(listener);
        } else {
            mScrollListener = listener;
        }
    }

    /**
     * With an adapter the filter applies at once; otherwise it waits for onViewCreated, and the
     * last early call wins.
     */
    public void setFileFilter(FilterMenuItems item) {
        if (mAdapter != null) {
            mAdapter.setFileFilter(item.getSLFilterObject(), false);
        } else {
            mFileFilter = item;
        }
    }

    /**
     * Null before onViewCreated.
     */
    public FileSelectionOverlayMenu getOverlayInstance() {
        return mFileSelectionMenu;
    }

    /**
     * Reads the adapter's current selection directly, so it needs the adapter to exist; the
     * overflow menu calls it only after that.
     */
    private boolean containsRemoteFile() {
        List<SLFile> sFiles = mAdapter.getSelected();
        for (SLFile file : sFiles) {
            if (file.isRemote()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true only when every file is self-owned, and true for an empty list; one file owned
     * by someone else gives false.
     */
    private boolean containsSelfOwnedFiles(List<SLFile> files) {
        for (SLFile file : files) {
            if (!file.isSelfOwned()) {
                return false;
            }
        }
        return true;
    }
}

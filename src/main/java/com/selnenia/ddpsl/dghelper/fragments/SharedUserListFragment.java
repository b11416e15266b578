/*
 * Shows the users who hold permission on one or more shared files and lets the user stage new
 * users by email and stage existing users for revocation. The staged lists, emailAddresses and
 * deletedUsers, survive state saves. setAdapterValues merges them into the adapter, and callers
 * read them through the getters. In single-file mode the list comes from UserViewModel LiveData,
 * re-subscribed on resume, on refresh and after each dialog, and swipe-to-refresh fetches on the
 * network executor. In multiple-file mode no server list is loaded, so only staged emails appear.
 * A long press starts an action mode whose delete item opens a confirmation dialog that updates
 * the staged lists.
 */
package com.selnenia.ddpsl.dghelper.fragments;

import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.selnenia.ddgmobilesdk.AppExecutors;
import com.selnenia.ddgmobilesdk.SdkFileDescriptor;
import com.selnenia.ddgmobilesdk.data.entity.UserPermissionEntity;
import com.selnenia.ddpsl.app.SLAppState;
import com.selnenia.ddpsl.dghelper.R;
import com.selnenia.ddpsl.dghelper.activity.ShareFileActivity;
import com.selnenia.ddpsl.dghelper.adapter.SharedUserListAdapter;
import com.selnenia.ddpsl.dghelper.databinding.SharedUserListFragmentBinding;
import com.selnenia.ddpsl.dghelper.dialog.AddUserDialogFragment;
import com.selnenia.ddpsl.dghelper.dialog.DeleteDialogFragment;
import com.selnenia.ddpsl.dghelper.viewmodel.UserViewModel;

import java.util.ArrayList;
import java.util.List;

public class SharedUserListFragment extends ShareListFragment implements SharedUserListAdapter.UserItemClickListener {


    /**
     * Bundle keys for the two staged lists written in onSaveInstanceState and read back in
     * onCreateView.
     */
    static private final String EMAIL_ADDR_KEY = "EMAIL_ADDR_KEY";
    static private final String DELETE_USER_KEY = "DELETE_USER_KEY";

    public static final String BASE_FILE_KEY = "BASE_FILE_KEY";
    private static final String MULTIPLE_FILE_SHARE_KEY = "MULTIPLE_FILE_SHARE_KEY";
    private static final String EXTERNAL_USER_KEY = "EXTERNAL_USER_KEY";

    SharedUserListFragmentBinding binding;
    UserViewModel userViewModel;
    boolean isMultipleFileShare = false;
    private boolean isExternalUser = false;

    private SharedUserListAdapter adapter;

    private ActionMode actionMode;
    private ActionModeCallback actionModeCallback;
    private LiveData<List<UserPermissionEntity>> observedUserPermission;

    /**
     * Emails staged for new permission; showAddUserDialog refuses to open once it holds 10, and
     * onCreateView replaces it with the restored list after recreation.
     */
    public ArrayList<String> emailAddresses = new ArrayList<>();
    /**
     * Users staged for revocation; setAdapterValues hides server rows whose user name matches one
     * of these, ignoring case.
     */
    public List<UserPermissionEntity> deletedUsers = new ArrayList<>();

    /**
     * Returns a new list, so callers that change the result do not alter the staged emails.
     */
    public List<String> getUsersForAddition() {
        return new ArrayList<>(emailAddresses);
    }

    public void clearAddDeleteUser() {
        emailAddresses.clear();
        deletedUsers.clear();
    }

    public List<UserPermissionEntity> getDeletedUsers() {
        return new ArrayList<>(deletedUsers);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putStringArrayList(EMAIL_ADDR_KEY,emailAddresses);
        // The cast needs deletedUsers to be an ArrayList, which holds because it starts as one and
        // is only replaced by getParcelableArrayList.
        outState.putParcelableArrayList(DELETE_USER_KEY,(ArrayList<UserPermissionEntity>)deletedUsers);
        outState.putBoolean(MULTIPLE_FILE_SHARE_KEY, isMultipleFileShare);
        outState.putBoolean(EXTERNAL_USER_KEY,isExternalUser);
    }

    /**
     * The descriptor list must be an ArrayList of Parcelables for the cast; it and both flags
     * travel in the arguments bundle so they are back after the fragment is recreated.
     */
    public static SharedUserListFragment newInstance(List<SdkFileDescriptor> sdkFileDescriptorList, boolean isMultipleShare, boolean isExternalShare) {
        Bundle args = new Bundle();
        args.putParcelableArrayList(BASE_FILE_KEY, (ArrayList<? extends Parcelable>) sdkFileDescriptorList);
        args.putBoolean(MULTIPLE_FILE_SHARE_KEY, isMultipleShare);
        args.putBoolean(EXTERNAL_USER_KEY,isExternalShare);
        SharedUserListFragment fragment = new SharedUserListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Arguments are read first and saved state then overrides the flags, and
        // sdkFileDescriptorList must be set here because initUI hands it to the view model
        // factory.
        if (getArguments() != null && getArguments().containsKey(BASE_FILE_KEY)) {
            sdkFileDescriptorList = getArguments().getParcelableArrayList(BASE_FILE_KEY);
            isMultipleFileShare = getArguments().getBoolean(MULTIPLE_FILE_SHARE_KEY);
            isExternalUser = getArguments().getBoolean(EXTERNAL_USER_KEY);
        }
        binding = DataBindingUtil.inflate(inflater, R.layout.shared_user_list_fragment, container, false);
        // After recreation the staged additions and revocations come from the bundle instead of
        // starting empty.
        if(savedInstanceState != null){
            emailAddresses = savedInstanceState.getStringArrayList(EMAIL_ADDR_KEY);
            deletedUsers = savedInstanceState.getParcelableArrayList(DELETE_USER_KEY);
            isMultipleFileShare = savedInstanceState.getBoolean(MULTIPLE_FILE_SHARE_KEY);
            isExternalUser = savedInstanceState.getBoolean(EXTERNAL_USER_KEY);
        }
        // initUI creates the view model and adapter that setValues and every click handler rely
        // on, so it must run before onResume.
        initUI();
        return binding.getRoot();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the list is re-subscribed and redrawn each time the fragment
        // returns to the foreground.
        setValues();
    }

    private void initUI() {
        // Assumes the layout gives userList a LinearLayoutManager; the divider follows its
        // orientation.
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getContext(),
                ((LinearLayoutManager) binding.userList.getLayoutManager()).getOrientation());
        binding.userList.addItemDecoration(dividerItemDecoration);
        actionModeCallback = new ActionModeCallback();
        UserViewModel.Factory factory = new UserViewModel.Factory(getActivity().getApplication(),
                sdkFileDescriptorList);
        // The view model is scoped to this fragment and kept across configuration changes; the
        // factory only supplies the descriptor list when no model exists yet.
        userViewModel = ViewModelProviders
                .of(this, factory).get(UserViewModel.class);
        adapter = new SharedUserListAdapter(this);
        binding.userList.setAdapter(adapter);
        binding.swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                binding.swipeRefreshLayout.setRefreshing(true);
                // When offline the spinner is stopped at once and nothing is fetched.
                if(!SLAppState.isOnline()){
                    binding.swipeRefreshLayout.setRefreshing(false);
                    return;
                }
                if(!isMultipleFileShare) {
                    // Fetch on the network thread, then update the list on the main thread
                    AppExecutors.getInstance().networkIO().submit(() -> {
                        // fetchUsers blocks, so it runs off the main thread; setAdapterValues
                        // still filters the result against the staged revocations.
                        List<UserPermissionEntity> resp = userViewModel.fetchUsers(sdkFileDescriptorList);
                        AppExecutors.getInstance().mainThread().execute(() -> {
                            setAdapterValues(resp);
                            binding.swipeRefreshLayout.setRefreshing(false);
                        });
                    });
                }else{
                    // Multiple-file mode has no server list, so an empty base list leaves only the
                    // staged emails on screen.
                    setAdapterValues(new ArrayList<>());
                    binding.swipeRefreshLayout.setRefreshing(false);
                }
            }
        });
    }



    @Override
    public void refresh() {
        // Refresh reuses the resume path, re-subscribing to the view model's LiveData.
        setValues();
    }

    @Override
    protected void setValues() {
        // The loading flag is set here and cleared once the LiveData delivers, whether the list is
        // null or not.
        if (!isMultipleFileShare) {
            // Multiple-file mode skips this entirely, so the loading flag is never set there.
            binding.setIsLoading(true);
            subscribeUi(userViewModel.getUserPermission());
        }
    }

    private void subscribeUi(LiveData<List<UserPermissionEntity>> liveData) {
        // Removing this fragment's observers from the previous LiveData keeps at most one active
        // observer, since subscribeUi runs again on every resume, refresh and dialog confirmation.
        if (observedUserPermission != null) {
            observedUserPermission.removeObservers(this);
        }
        observedUserPermission = liveData;
        liveData.observe(this, new Observer<List<UserPermissionEntity>>() {
            @Override
            public void onChanged(@Nullable List<UserPermissionEntity> userList) {
                if (userList != null) {
                    binding.setIsLoading(false);
                    setAdapterValues(userList);
                } else {
                    binding.setIsLoading(false);
                }
                // Applies the loading flag and bound values now instead of on the next frame.
                binding.executePendingBindings();
            }
        });
    }

    /**
     * Copies userList so rows can be removed while the original is iterated; e.g. server [a@x,
     * B@x] with staged revocation [b@x] leaves [a@x], and the adapter also receives the staged
     * emails.
     */
    final void setAdapterValues(List<UserPermissionEntity> userList) {
        List<UserPermissionEntity> userEntities = new ArrayList<>(userList);
        if (deletedUsers != null && deletedUsers.size() > 0) {
            for (UserPermissionEntity deletedUser : deletedUsers) {
                for (UserPermissionEntity serverUser : userList) {
                    if (deletedUser.getUserName().equalsIgnoreCase(serverUser.getUserName())) {
                        userEntities.remove(serverUser);
                    }
                }
            }
        }
        adapter.setValues(userEntities,emailAddresses);
    }

    @Override
    public void onRowLongClicked(int position) {
        // A long press always starts selection mode if needed and toggles the pressed row.
        enableActionMode(position);
    }

    @Override
    public void onMessageRowClicked(int position) {
        // A plain tap only toggles selection while at least one user is already selected;
        // otherwise it does nothing.
        if (adapter != null && adapter.getSelectedUserCount() > 0) {
            enableActionMode(position);
        }
    }

    private void enableActionMode(int position) {
        // Only one action mode exists at a time, started on the host toolbar, which requires the
        // host activity to be a ShareFileActivity.
        if (actionMode == null) {
            actionMode = ((ShareFileActivity) getActivity()).getToolBar().startActionMode(callback);
        }
        toggleSelection(position);
    }

    private void toggleSelection(int position) {
        if (adapter == null) {
            return;
        }
        adapter.toggleSelection(position);
        // The title shows the selected count; deselecting the last row finishes the mode, which
        // runs onDestroyActionMode and resets actionMode.
        if(adapter.getSelectedUserCount()>0) {
            actionMode.setTitle(getResources().getString(R.string.items_selected, adapter.getSelectedUserCount()));
            actionMode.invalidate();
        }else {
            actionMode.finish();
        }
    }

    /**
     * While this mode is active swipe-to-refresh is disabled, so the list cannot reload beneath
     * the selection.
     */
    private ActionMode.Callback callback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.user_detail_menu, menu);
            binding.swipeRefreshLayout.setEnabled(false);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false reports that invalidate() made no menu changes.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.action_delete:
                    showDeleteUserConfirmationDialog();
                    // The selection is read inside showDeleteUserConfirmationDialog before finish
                    // runs onDestroyActionMode and clears it.
                    mode.finish();
                    return true;
                default:
                    return false;
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clearing selections and nulling actionMode lets the next long press start a fresh
            // mode.
            adapter.clearSelections();
            binding.swipeRefreshLayout.setEnabled(true);
            actionMode = null;
        }
    };

    private void showDeleteUserConfirmationDialog() {
        if(adapter != null && adapter.getSelectedUserCount() > 0) {
            final List<UserPermissionEntity> selectedUsers =  adapter.getSelectedUser();
            final List<String> selectedEmails = adapter.getSelectedEmails();
            DeleteDialogFragment deleteDialogFragment = new DeleteDialogFragment();
            deleteDialogFragment.setDeleteDialogListener(new DeleteDialogFragment.DeleteDialogListener() {
                @Override
                public void onConfirmClick() {
                    // Selected rows that were staged emails are simply unstaged; selected server
                    // users are staged for revocation unless every one of them is already staged,
                    // in which case a toast is shown instead.
                    emailAddresses.removeAll(selectedEmails);
                    if (!selectedUsers.isEmpty() && deletedUsers.containsAll(selectedUsers)) {
                        Toast.makeText(getContext(), "User has already been added for revoking permission", Toast.LENGTH_SHORT).show();
                    } else {
                        deletedUsers.addAll(selectedUsers);
                    }
                    // The list is rebuilt so newly staged revocations disappear from view and
                    // removed emails vanish.
                    if (!isMultipleFileShare) {
                        subscribeUi(userViewModel.getUserPermission());
                    } else {
                        setAdapterValues(new ArrayList<>());
                    }
                }

                @Override
                public int getMessage() {
                    return R.string.delete_user_confirm_msg;
                }
            });
            deleteDialogFragment.show(getFragmentManager(), "UserDeleteDialogFragment");
        }
    }



    public void addUser() {
        showAddUserDialog();
    }

    private void showAddUserDialog() {
        // Staged additions are capped at 10; at that count the dialog is not shown at all.
        if(emailAddresses != null && emailAddresses.size() >= 10){
            Toast.makeText(getContext(), R.string.limit_10_users, Toast.LENGTH_SHORT).show();
            return;
        }
        AddUserDialogFragment addUserDialogFragment = new AddUserDialogFragment();
        addUserDialogFragment.setAddUserDialogListener(new AddUserDialogFragment.AddUserDialogListener() {
            @Override
            public void onConfirmClick(final String emailAddress) {
                // Users who already hold permission per the view model are rejected first, then
                // emails already staged; only a new address is appended.
                if (userViewModel.isExistingUser(emailAddress)) {
                    Toast.makeText(getContext(), "User already has permission", Toast.LENGTH_SHORT).show();
                } else if (emailAddresses.contains(emailAddress)) {
                    Toast.makeText(getContext(), "User has already been added for sharing permission", Toast.LENGTH_SHORT).show();
                } else {
                    emailAddresses.add(emailAddress);
                }
                // The list is redrawn even when the address was rejected.
                if (!isMultipleFileShare) {
                    subscribeUi(userViewModel.getUserPermission());
                } else {
                    setAdapterValues(new ArrayList<>());
                    // No LiveData delivers in multiple-file mode, so the loading flag is cleared
                    // directly here.
                    binding.setIsLoading(false);
                }
            }
        });
        addUserDialogFragment.show(getFragmentManager(), "AddUserDialogFragment");
    }

    private void handleErrorMessage(String msg) {
        if (!TextUtils.isEmpty(msg)) {
            Toast.makeText(getActivity(), "Error occurred while revoking permission for some user(s)", Toast.LENGTH_SHORT).show();
        }
        closeProgressDialog();
    }
    private class ActionModeCallback implements androidx.appcompat.view.ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(androidx.appcompat.view.ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.user_detail_menu, menu);
            binding.swipeRefreshLayout.setEnabled(false);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(androidx.appcompat.view.ActionMode mode, Menu menu) {
            return false;
        }

        @Override
        public boolean onActionItemClicked(androidx.appcompat.view.ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.action_delete:
                    showDeleteUserConfirmationDialog();
                    mode.finish();
                    return true;
                default:
                    return false;
            }
        }

        @Override
        public void onDestroyActionMode(androidx.appcompat.view.ActionMode mode) {
            adapter.clearSelections();
            binding.swipeRefreshLayout.setEnabled(true);
            actionMode = null;
        }
    }

}

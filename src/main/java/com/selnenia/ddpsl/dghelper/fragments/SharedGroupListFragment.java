/*
 * Shows the groups the selected files can be shared with, whose access levels the adapter tracks
 * as modified. The descriptors and multi-file flag come from the arguments. The group list is
 * LiveData from GroupViewModel, observed again on each resume, and pull-to-refresh goes through
 * RefreshListener, which reads this fragment's package-private fields. Modified entries are
 * written to the saved state and reapplied by group id when the list next arrives. The parent
 * screen collects them through getModifiedGroupPermissionEntityList when saving.
 */
package com.selnenia.ddpsl.dghelper.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selnenia.ddgmobilesdk.SdkFileDescriptor;
import com.selnenia.ddgmobilesdk.data.entity.GroupEntity;
import com.selnenia.ddgmobilesdk.data.entity.GroupPermissionEntity;
import com.selnenia.ddpsl.dghelper.R;
import com.selnenia.ddpsl.dghelper.adapter.GroupListAdapter;
import com.selnenia.ddpsl.dghelper.databinding.SharedGroupListFragmentBinding;
import com.selnenia.ddpsl.dghelper.viewmodel.GroupViewModel;

import java.util.ArrayList;
import java.util.List;

public class SharedGroupListFragment extends ShareListFragment {


    public interface GroupListCallback {

        public void showGroupDetail(GroupEntity entity);
    }

    private static final String BASE_FILE_KEY = "BASE_FILE_KEY";
    private static final String MULTIPLE_FILE_SHARE_KEY = "MULTIPLE_FILE_SHARE_KEY";
    /**
     * Used both to write modified entries in onSaveInstanceState and to read them back in
     * onCreateView.
     */
    private final String GROUP_KEY = "GROUP_KEY";
    private boolean groupModified = false;

    /**
     * Package-private so RefreshListener can reach the binding, view model, adapter and flag.
     */
    SharedGroupListFragmentBinding binding;
    GroupViewModel groupViewModel;
    GroupListAdapter adapter;
    boolean isMultipleFileShare = false;

    /**
     * Access levels restored after recreation; applied once to the first non-null list and then
     * cleared.
     */
    private List<GroupPermissionEntity> savedEntityList = null;

    public SharedGroupListFragment() {
    }

    public static SharedGroupListFragment newInstance(List<SdkFileDescriptor> fileDescriptorList, boolean isMultipleFileShare) {

        Bundle args = new Bundle();
        args.putParcelableArrayList(BASE_FILE_KEY, (ArrayList<? extends Parcelable>) fileDescriptorList);
        args.putBoolean(MULTIPLE_FILE_SHARE_KEY, isMultipleFileShare);

        SharedGroupListFragment fragment = new SharedGroupListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }


    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        if (getArguments() != null && getArguments().containsKey(BASE_FILE_KEY)) {
            sdkFileDescriptorList = getArguments().getParcelableArrayList(BASE_FILE_KEY);
            isMultipleFileShare = getArguments().getBoolean(MULTIPLE_FILE_SHARE_KEY);
        }

        // Read after the arguments, so the saved flag takes precedence over the argument value.
        if (savedInstanceState != null) {
            savedEntityList = savedInstanceState.getParcelableArrayList(GROUP_KEY);
            isMultipleFileShare = savedInstanceState.getBoolean(MULTIPLE_FILE_SHARE_KEY);
        }

        binding = DataBindingUtil.inflate(
                inflater, R.layout.shared_group_list_fragment, container, false);
        // initUI hands the descriptors and flag to the view model factory, so both must be set
        // before this call.
        initUI();
        return binding.getRoot();
    }

    @Override
    public void onResume() {
        super.onResume();
        setValues();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The adapter is null only before initUI has run; the flag is saved in either case.
        if (adapter != null)
            outState.putParcelableArrayList(GROUP_KEY, (ArrayList<? extends Parcelable>) adapter.getModifiedGroupPermissionEntityList());
        outState.putBoolean(MULTIPLE_FILE_SHARE_KEY, isMultipleFileShare);
    }

    private void initUI() {
        RecyclerView groupListView = binding.groupList;
        // The cast requires the layout to give the RecyclerView a LinearLayoutManager; any other
        // manager throws here.
        DividerItemDecoration decoration = new DividerItemDecoration(getContext(), ((LinearLayoutManager) groupListView.getLayoutManager()).getOrientation());
        groupListView.addItemDecoration(decoration);
        // The flag and descriptors go into the factory, so they must already hold their final
        // values. The view model is scoped to this fragment.
        groupViewModel = ViewModelProviders.of(this, new GroupViewModel.Factory(
                getActivity().getApplication(), isMultipleFileShare, sdkFileDescriptorList)).get(GroupViewModel.class);
        adapter = new GroupListAdapter();
        groupListView.setAdapter(adapter);
        binding.swipeRefreshLayoutGroup.setOnRefreshListener(new RefreshListener(this));
    }

    @Override
    protected void setValues() {
        // Loading stays shown until the observer first fires, and both of its branches clear it.
        binding.setIsLoading(true);
        subscribeUi(groupViewModel.getGroups());
    }

    /**
     * Observes the group list and restores access levels saved before recreation.
     */
    private void subscribeUi(LiveData<List<GroupPermissionEntity>> groups) {
        // The observer of an earlier resume is removed first, so only one redraws the list.
        groups.removeObservers(this);
        groups.observe(this, new Observer<List<GroupPermissionEntity>>() {
            @Override
            public void onChanged(@Nullable List<GroupPermissionEntity> groupPermissionEntities) {
                if (groupPermissionEntities != null) {
                    binding.setIsLoading(false);
                    // Group ids match ignoring case, so a saved "G1" sets the access level of a
                    // fetched "g1". Clearing the saved list afterwards stops later emissions from
                    // getting the old levels again.
                    if(savedEntityList != null && savedEntityList.size() > 0 ) {
                        for(GroupPermissionEntity entity : groupPermissionEntities) {
                            for(GroupPermissionEntity savedEntity : savedEntityList) {
                                if(entity.getGroupId().equalsIgnoreCase(savedEntity.getGroupId()))
                                    entity.setAccessLevel(savedEntity.getAccessLevel());
                            }
                        }
                        savedEntityList = null;
                    }
                    adapter.setValues(groupPermissionEntities);
                } else {
                    // A null list still ends the loading state, leaving the adapter's current
                    // values in place.
                    binding.setIsLoading(false);
                }
                binding.executePendingBindings();
            }
        });
    }

    /**
     * Returns null before the view is built, which saveModifications treats the same as no group
     * changes.
     */
    public List<GroupPermissionEntity> getModifiedGroupPermissionEntityList() {
        if (adapter != null)
            return adapter.getModifiedGroupPermissionEntityList();
        return null;
    }
}

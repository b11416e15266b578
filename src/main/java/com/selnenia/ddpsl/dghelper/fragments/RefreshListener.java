/*
 * Handles pull-to-refresh on the shared group list. When online and not sharing several files, it
 * shows the spinner and fetches groups on the network executor. It then hands them to the
 * fragment's adapter on the main thread and stops the spinner. In every other case it only stops
 * the spinner. It reads the fragment's package-private fields directly, so initUI must have set
 * them before a refresh can fire.
 */
package com.selnenia.ddpsl.dghelper.fragments;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.selnenia.ddgmobilesdk.AppExecutors;
import com.selnenia.ddgmobilesdk.data.entity.GroupPermissionEntity;
import com.selnenia.ddpsl.app.SLAppState;

import java.util.List;

class RefreshListener implements SwipeRefreshLayout.OnRefreshListener {
    final SharedGroupListFragment fragment;
    RefreshListener(SharedGroupListFragment fragment) {
        this.fragment = fragment;
    }
    @Override
    public void onRefresh() {
        // The swipe gesture has already started the spinner, so it must be switched off before
        // returning.
        if(!SLAppState.isOnline()) {
            fragment.binding.swipeRefreshLayoutGroup.setRefreshing(false);
            return;
        }

        if (!fragment.isMultipleFileShare) {
            fragment.binding.swipeRefreshLayoutGroup.setRefreshing(true);
            AppExecutors.getInstance().networkIO().submit(()-> {

                List<GroupPermissionEntity> groupPermissionEntityList = fragment.groupViewModel.fetchGroups(fragment.isMultipleFileShare, fragment.sdkFileDescriptorList);
                // Adapter and view updates must happen on the main thread, so the fetched list is
                // passed back through the main-thread executor.
                AppExecutors.getInstance().mainThread().execute(()-> {
                    fragment.adapter.setValues(groupPermissionEntityList);
                    fragment.binding.swipeRefreshLayoutGroup.setRefreshing(false);
                });
            });


        } else
            fragment.binding.swipeRefreshLayoutGroup.setRefreshing(false);
    }
}

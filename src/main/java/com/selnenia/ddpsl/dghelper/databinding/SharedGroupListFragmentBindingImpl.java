/*
 * Finds the group list by its id and casts the root view itself to the refresh layout, so the
 * layout's root must be a SwipeRefreshLayout or construction fails. Each setIsLoading call
 * schedules a rebind that copies the flag onto the spinner.
 */
package com.selnenia.ddpsl.dghelper.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.selnenia.ddpsl.dghelper.R;

/**
 * The binding implementation that the data binding compiler writes for shared_group_list_fragment.xml: isLoading drives
 * the root's refreshing spinner.
 */
public class SharedGroupListFragmentBindingImpl extends SharedGroupListFragmentBinding {
  public SharedGroupListFragmentBindingImpl(DataBindingComponent bindingComponent, View root) {
    super(bindingComponent, root, (RecyclerView) root.findViewById(R.id.group_list), (SwipeRefreshLayout) root);
    this.swipeRefreshLayoutGroup.setTag(null);
    requestRebind();
  }

  @Override
  public void setIsLoading(boolean isLoading) {
    this.mIsLoading = isLoading;
    requestRebind();
  }

  @Override
  protected void executeBindings() {
    // Runs in the rebind pass after requestRebind, so the spinner shows the latest flag value
    // rather than every value set in between.
    this.swipeRefreshLayoutGroup.setRefreshing(mIsLoading);
  }
}

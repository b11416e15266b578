/*
 * Looks up the user list by id and uses the root view itself as the refresh layout, so that root
 * must be a SwipeRefreshLayout. Setting isLoading stores the flag and asks for a rebind, which
 * then drives the spinner.
 */
package com.selnenia.ddpsl.dghelper.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.selnenia.ddpsl.dghelper.R;

/**
 * The binding implementation that the data binding compiler writes for shared_user_list_fragment.xml: isLoading drives
 * the root's refreshing spinner.
 */
public class SharedUserListFragmentBindingImpl extends SharedUserListFragmentBinding {
  public SharedUserListFragmentBindingImpl(DataBindingComponent bindingComponent, View root) {
    super(bindingComponent, root, (RecyclerView) root.findViewById(R.id.user_list), (SwipeRefreshLayout) root);
    this.swipeRefreshLayout.setTag(null);
    requestRebind();
  }

  @Override
  public void setIsLoading(boolean isLoading) {
    this.mIsLoading = isLoading;
    requestRebind();
  }

  @Override
  protected void executeBindings() {
    // Called in the rebind pass, so several quick setIsLoading calls end with only the last value
    // on screen.
    this.swipeRefreshLayout.setRefreshing(mIsLoading);
  }
}

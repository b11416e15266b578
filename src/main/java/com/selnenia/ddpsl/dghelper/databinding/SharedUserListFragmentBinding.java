/*
 * Holds the shared-user list screen's views (the user list and the swipe-to-refresh root) plus a
 * loading flag. The subclass maps that flag to the spinner, so callers never touch the spinner
 * directly.
 */
package com.selnenia.ddpsl.dghelper.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * The binding that the data binding compiler writes for shared_user_list_fragment.xml.
 */
public abstract class SharedUserListFragmentBinding extends ViewDataBinding {
  public final RecyclerView userList;

  public final SwipeRefreshLayout swipeRefreshLayout;

  /**
   * Changed only via setIsLoading and read when the bindings run.
   */
  protected boolean mIsLoading;

  protected SharedUserListFragmentBinding(DataBindingComponent _bindingComponent, View _root, RecyclerView userList,
      SwipeRefreshLayout swipeRefreshLayout) {
    super(_bindingComponent, _root);
    this.userList = userList;
    this.swipeRefreshLayout = swipeRefreshLayout;
  }

  public abstract void setIsLoading(boolean isLoading);
}

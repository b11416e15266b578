/*
 * Holds the shared-group list screen's views (the group list and the swipe-to-refresh root) plus a
 * loading flag. A subclass turns that flag into the spinner's state, so callers only ever set the
 * flag.
 */
package com.selnenia.ddpsl.dghelper.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * The binding that the data binding compiler writes for shared_group_list_fragment.xml.
 */
public abstract class SharedGroupListFragmentBinding extends ViewDataBinding {
  public final RecyclerView groupList;

  public final SwipeRefreshLayout swipeRefreshLayoutGroup;

  /**
   * Written only through setIsLoading and read when the bindings run.
   */
  protected boolean mIsLoading;

  protected SharedGroupListFragmentBinding(DataBindingComponent _bindingComponent, View _root, RecyclerView groupList,
      SwipeRefreshLayout swipeRefreshLayoutGroup) {
    super(_bindingComponent, _root);
    this.groupList = groupList;
    this.swipeRefreshLayoutGroup = swipeRefreshLayoutGroup;
  }

  public abstract void setIsLoading(boolean isLoading);
}

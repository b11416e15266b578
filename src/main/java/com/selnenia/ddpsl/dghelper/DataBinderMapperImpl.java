/*
 * Maps layout resource ids and root view tags to binding classes for the group list and user list
 * fragment layouts. getDataBinder turns a layout id into a local constant through a sparse lookup,
 * checks the root view's tag against the expected string, and builds the matching binding.
 * getLayoutId goes the other way, from tag to layout id, and convertBrIdToString gives the name
 * for an id declared in BR. collectDependencies hands back the base adapters mapper as the only
 * dependency.
 */
package com.selnenia.ddpsl.dghelper;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.selnenia.ddpsl.dghelper.databinding.SharedGroupListFragmentBindingImpl;
import com.selnenia.ddpsl.dghelper.databinding.SharedUserListFragmentBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  private static final int LAYOUT_SHAREDGROUPLISTFRAGMENT = 1;

  private static final int LAYOUT_SHAREDUSERLISTFRAGMENT = 2;

  /**
   * Local constants start at 1 because SparseIntArray.get returns 0 for a missing key, so 0 means
   * the layout is not handled here.
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(2);

  static {
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.shared_group_list_fragment, LAYOUT_SHAREDGROUPLISTFRAGMENT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.shared_user_list_fragment, LAYOUT_SHAREDUSERLISTFRAGMENT);
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    // An unknown layout id gives 0, skips the block and ends in null.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  LAYOUT_SHAREDGROUPLISTFRAGMENT: {
          // The tag must match exactly. A view of this layout carrying any other non-null tag
          // throws instead of returning null.
          if ("layout/shared_group_list_fragment_0".equals(tag)) {
            return new SharedGroupListFragmentBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for shared_group_list_fragment is invalid. Received: " + tag);
        }
        case  LAYOUT_SHAREDUSERLISTFRAGMENT: {
          if ("layout/shared_user_list_fragment_0".equals(tag)) {
            return new SharedUserListFragmentBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for shared_user_list_fragment is invalid. Received: " + tag);
        }
      }
    }
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    // A null or empty array returns null. The switch below has no cases, so a known layout id also
    // reaches null once the first view's tag is non-null.
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
      }
    }
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    // A null tag gives 0, the same result as a tag that is not in the table.
    if (tag == null) {
      return 0;
    }
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // Ids not in the table, such as 2, give null.
    String tmpVal = InnerBrLookup.sKeys.get(localId);
    return tmpVal;
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  private static class InnerBrLookup {
    static final SparseArray<String> sKeys = new SparseArray<String>(3);

    static {
      sKeys.put(0, "_all");
      sKeys.put(1, "isLoading");
    }
  }

  private static class InnerLayoutIdLookup {
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(2);

    static {
      // These tag strings are the same ones getDataBinder checks, so the two lookups agree.
      sKeys.put("layout/shared_group_list_fragment_0", R.layout.shared_group_list_fragment);
      sKeys.put("layout/shared_user_list_fragment_0", R.layout.shared_user_list_fragment);
    }
  }
}

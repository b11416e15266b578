package androidx.databinding.library.baseAdapters;

import android.util.SparseArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

/**
 * The mapper that the data binding compiler writes for its base adapters module: it has no
 * layouts, and knows only the BR ids of the modules.
 */
public class DataBinderMapperImpl extends DataBinderMapper {
  private static final SparseArray<String> sKeys = new SparseArray<String>(2);

  static {
    sKeys.put(0, "_all");
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    return 0;
  }

  @Override
  public String convertBrIdToString(int localId) {
    return sKeys.get(localId);
  }
}

/*
 * Maps inflated views to their data-binding classes. A static table turns the two known layout
 * resource ids into local keys 1 and 2; getDataBinder switches on that key and checks the root
 * view's tag before building the matching binding. getLayoutId maps a tag back to its layout.
 * Layouts outside the table yield null.
 */
package com.talvenex.auto.brightness;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.ViewDataBinding;

import java.util.ArrayList;
import java.util.List;

public class DataBinderMapperImpl extends androidx.databinding.DataBinderMapper {

  /**
   * Maps layout resource ids to local keys. SparseIntArray.get returns 0 for an absent key, so 0
   * means the layout is not handled here.
   */
  private static final SparseIntArray layoutIds;

  static {
    layoutIds = new SparseIntArray(2);
    layoutIds.put(R.layout.store, 1);
    layoutIds.put(R.layout.store_rtl, 2);
  }

  @Override
  public List<androidx.databinding.DataBinderMapper> collectDependencies() {
    // The capacity of 1 matches the single base-adapters mapper added as a dependency.
    ArrayList<androidx.databinding.DataBinderMapper> result = new ArrayList<androidx.databinding.DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  @Override
  public ViewDataBinding getDataBinder(androidx.databinding.DataBindingComponent bindingComponent, View view, int layoutId) {
    // For example, R.layout.store gives 1, while any other layout gives 0 and reaches return null.
    int localizedLayoutId = layoutIds.get(layoutId);
    if(localizedLayoutId > 0) {
      Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  1: {
          // The tag must name this exact layout. A view with another tag fails with an exception
          // rather than getting a mismatched binding.
          if("layout/store_0".equals(tag)) {
            return new databinding.StoreBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for store is invalid. Received: " + tag);
        }
        case  2: {
          if("layout/store_rtl_0".equals(tag)) {
            return new databinding.StoreRtlBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for store_rtl is invalid. Received: " + tag);
        }
      }
    }
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(androidx.databinding.DataBindingComponent bindingComponent, View[] views, int layoutId) {
    // Neither layout has a merge root, so no binding is made from several views.
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    // The reverse of the tags checked in getDataBinder; 0 for any other tag.
    if ("layout/store_0".equals(tag)) {
      return R.layout.store;
    }
    if ("layout/store_rtl_0".equals(tag)) {
      return R.layout.store_rtl;
    }
    return 0;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // Only the "_all" id 0 exists, as no layout declares a variable.
    return localId == 0 ? "_all" : null;
  }
}

/*
 * Maps inflated views to generated data-binding classes for the one layout this module binds,
 * view_ad_banner_pickup. A layout resource id is first turned into a small local id through
 * INTERNAL_LAYOUT_ID_LOOKUP, and a zero result means the layout is not handled here, so the caller
 * gets null. For a handled layout, the root view's tag must match the expected layout tag string
 * before ViewAdBannerPickupBindingImpl is built. The tag-to-layout and variable-id-to-name tables
 * sit in nested holder classes that load on first access. collectDependencies adds the base
 * adapters mapper so its layouts are found too.
 */
package com.melvodor.nakamap;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.melvodor.nakamap.databinding.ViewAdBannerPickupBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  private final static int LAYOUT_VIEWADBANNERPICKUP = 1;

  private final static SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(1);

  static {
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.view_ad_banner_pickup, LAYOUT_VIEWADBANNERPICKUP);
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    // SparseIntArray.get returns 0 for a missing key, so local ids start at 1 and any value above
    // zero marks a layout handled here.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  LAYOUT_VIEWADBANNERPICKUP: {
          // Only this exact tag string is accepted; any other non-null tag throws rather than
          // binding a view inflated from another layout.
          if ("layout/view_ad_banner_pickup_0".equals(tag)) {
            return new ViewAdBannerPickupBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for view_ad_banner_pickup is invalid. Received: " + tag);
        }
      }
    }
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if (localizedLayoutId > 0) {
      // Only the first view's tag is checked, and a null tag throws; every other path ends in
      // null.
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    if (tag == null) {
      return 0;
    }
    // An unknown tag maps to 0, the value that stands for no layout.
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // Returns null for any id other than 0, the only key stored.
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
    static final SparseArray<String> sKeys = new SparseArray<String>(2);

    static {
      sKeys.put(0, "_all");
    }
  }

  private static class InnerLayoutIdLookup {
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(1);

    static {
      sKeys.put("layout/view_ad_banner_pickup_0", R.layout.view_ad_banner_pickup);
    }
  }
}

/*
 * Builds the banner binding by finding imageView under the given root and giving the base class 0
 * as its local field count. The root's tag is then cleared.
 */
package com.melvodor.nakamap.databinding;

import android.view.View;
import android.widget.ImageView;

import androidx.databinding.DataBindingComponent;

import com.melvodor.nakamap.R;

/**
 * The view_ad_banner_pickup binding that DataBinderMapperImpl makes for the layout's root.
 */
public class ViewAdBannerPickupBindingImpl extends ViewAdBannerPickupBinding {
    public ViewAdBannerPickupBindingImpl(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0, (ImageView) root.findViewById(R.id.imageView));
        root.setTag(null);
    }
}

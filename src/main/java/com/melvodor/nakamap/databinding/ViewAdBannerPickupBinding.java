package com.melvodor.nakamap.databinding;

import android.view.View;
import android.widget.ImageView;

import androidx.databinding.ViewDataBinding;

/**
 * The binding of the layout view_ad_banner_pickup (what the data-binding build generates): its
 * banner image.
 */
public abstract class ViewAdBannerPickupBinding extends ViewDataBinding {
    public final ImageView imageView;

    protected ViewAdBannerPickupBinding(Object bindingComponent, View root, int localFieldCount, ImageView imageView) {
        super(bindingComponent, root, localFieldCount);
        this.imageView = imageView;
    }
}

/*
 * Image view whose only change is the last step: every Glide request from loadImage and its
 * overloads is circle-cropped before it is shown here.
 */
package com.melvodor.nakamap.components;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.bumptech.glide.RequestBuilder;

/** Image view that shows its image cut to a circle. */
public class ImageLoaderCircleView extends ImageLoaderView {

    public ImageLoaderCircleView(Context context) {
        this(context, null);
    }

    public ImageLoaderCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void into(RequestBuilder<Drawable> request) {
        request.circleCrop().into(this);
    }
}

/*
 * Image view that centre-crops each Glide request and then rounds its corners, with the radius
 * taken from its layout width.
 */
package com.melvodor.nakamap.components;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;

/** Image view that shows its image with rounded corners (an eighth of the view's width). */
public class ImageLoaderRoundCornerView extends ImageLoaderView {

    public ImageLoaderRoundCornerView(Context context) {
        this(context, null);
    }

    public ImageLoaderRoundCornerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void into(RequestBuilder<Drawable> request) {
        // The radius is an eighth of a fixed positive layout width, so 80 px gives 10. Wrap or
        // match widths are negative constants, and with those or no layout params the radius is 8.
        // Math.max keeps it at least 1, so a 5 px width gives 1, not 0.
        final int radius = Math.max(1, getLayoutParams() != null && getLayoutParams().width > 0 ? getLayoutParams().width / 8 : 8);
        // Cropping comes first, so the corners are rounded on the picture as it fills the view.
        request.transform(new CenterCrop(), new RoundedCorners(radius)).into(this);
    }
}

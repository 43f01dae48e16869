/*
 * Overlays one notice image per pager tab. setImageCount builds the images and stores the pixel
 * offset, the visibility methods toggle single marks, and onLayout splits the frame's width evenly
 * among the images and moves each one to its slot. Until setImageCount runs, the image array is
 * empty and layout places nothing.
 */
package com.melvodor.nakamap.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.DimenRes;

/** Notice marks over the tabs of a pager: one image a tab, set right of the tab's centre. */
public class TabImageCollections extends FrameLayout {

    private ImageView[] mImages = new ImageView[0];
    private int mRelativeCenter;

    public TabImageCollections(Context context) {
        this(context, null);
    }

    public TabImageCollections(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param iconRes        one image a tab
     * @param relativeCenter offset of an image from its tab's centre
     * @param paddingTop     top padding of the images
     * @param visibility     the images' first visibility
     */
    public void setImageCount(int[] iconRes, @DimenRes int relativeCenter, @DimenRes int paddingTop, int visibility) {
        // Drops the previous images, so a second call replaces the marks rather than adding to
        // them.
        removeAllViews();
        mRelativeCenter = getResources().getDimensionPixelSize(relativeCenter);
        final int top = getResources().getDimensionPixelSize(paddingTop);
        mImages = new ImageView[iconRes.length];
        for (int i = 0; i < iconRes.length; i++) {
            final ImageView image = new ImageView(getContext());
            image.setImageResource(iconRes[i]);
            image.setVisibility(visibility);
            final LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.topMargin = top;
            addView(image, lp);
            mImages[i] = image;
        }
        requestLayout();
    }

    public boolean isShowImage(int index) {
        return index >= 0 && index < mImages.length && mImages[index].getVisibility() == VISIBLE;
    }

    public void setImageVisible(int index, boolean visible) {
        if (index >= 0 && index < mImages.length) {
            mImages[index].setVisibility(visible ? VISIBLE : GONE);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // With no images there is nothing to place, and the division below would be by zero.
        if (mImages.length == 0) {
            return;
        }
        // Integer division: a 1000-pixel frame with three images gives tabs of 333 pixels, and the
        // remainder is left at the right edge.
        final int tabWidth = (right - left) / mImages.length;
        for (int i = 0; i < mImages.length; i++) {
            final ImageView image = mImages[i];
            // The left edge is the tab's centre plus the offset: with tabs of 333 and an offset of
            // 20, image 1 starts at 333 + 166 + 20 = 519.
            final int x = tabWidth * i + tabWidth / 2 + mRelativeCenter;
            // Keeps the top and bottom the frame layout already gave, so the top margin still
            // holds; only the horizontal position is replaced.
            image.layout(x, image.getTop(), x + image.getMeasuredWidth(), image.getBottom());
        }
    }
}

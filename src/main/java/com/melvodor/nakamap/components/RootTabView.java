/*
 * One tab of the root screen whose child views come from a layout inflated into this frame
 * elsewhere. Each setter looks its child up by id on every call rather than caching it, so the
 * children must already be present before any setter runs.
 */
package com.melvodor.nakamap.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;

import com.melvodor.nakamap.R;

/** Tab of the root screen (layout root_tab_view): icon, label, dot badge and number badge. */
public class RootTabView extends FrameLayout {

    public RootTabView(Context context) {
        this(context, null);
    }

    public RootTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Looked up on each call; nothing is cached.
     */
    private ImageLoaderView icon() {
        return findViewById(R.id.root_tab_view_icon);
    }

    private TextView text() {
        return findViewById(R.id.root_tab_view_text);
    }

    public void setTabImage(String url) {
        icon().loadImage(url);
    }

    public void setTabImage(@DrawableRes int resId) {
        icon().setImageResource(resId);
    }

    public void setTabText(String text) {
        text().setText(text);
    }

    public void setTabText(@StringRes int resId) {
        text().setText(resId);
    }

    public void setTabBadgeVisibility(Boolean visible) {
        // Only Boolean.TRUE shows the dot; false and null both hide it.
        findViewById(R.id.root_tab_view_badge).setVisibility(Boolean.TRUE.equals(visible) ? View.VISIBLE : View.GONE);
    }

    /** A count above zero shows the number badge. */
    public void setTabNumberBadgeCount(Integer count) {
        final TextView badge = findViewById(R.id.root_tab_view_number_badge);
        // A count of 3 shows "3"; 0, a negative count or null hides the badge and clears its text.
        final boolean show = count != null && count > 0;
        badge.setVisibility(show ? View.VISIBLE : View.GONE);
        badge.setText(show ? String.valueOf(count) : "");
    }
}

/*
 * Stacks a centered stamp icon and a hidden badge dot at the top end inside a FrameLayout.
 * setOnClickEditStampButtonListener sets the enabled state, the dimming and the click handling in
 * one call. setVisibleBadge toggles the dot.
 */
package com.melvodor.nakamap.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.melvodor.nakamap.R;

/** Stamp button of the chat input, usable only when there are stamps; a badge tells of new ones. */
public class EditStampButton extends FrameLayout {

    public interface OnClickEditStampButtonListener {
        void onClickEditStampButton();
    }

    private final View mBadge;

    public EditStampButton(Context context) {
        this(context, null);
    }

    public EditStampButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        final ImageView icon = new ImageView(context);
        icon.setImageResource(R.drawable.lobi_edit_stamp_button);
        addView(icon, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        mBadge = new ImageView(context);
        ((ImageView) mBadge).setImageResource(R.drawable.lobi_badge_dot);
        // The badge starts hidden until setVisibleBadge(true) is called.
        mBadge.setVisibility(GONE);
        addView(mBadge, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
    }

    public void setOnClickEditStampButtonListener(final OnClickEditStampButtonListener listener, boolean enabled) {
        setEnabled(enabled);
        // A disabled button is dimmed to 0.4 alpha.
        setAlpha(enabled ? 1f : 0.4f);
        // When disabled or given no listener, the click listener is cleared, so a tap does
        // nothing.
        setOnClickListener(enabled && listener != null ? v -> listener.onClickEditStampButton() : null);
    }

    public void setVisibleBadge(boolean visible) {
        // GONE rather than INVISIBLE; either way the dot's corner position doesn't move the icon.
        mBadge.setVisibility(visible ? VISIBLE : GONE);
    }
}

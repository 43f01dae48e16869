/*
 * A text-view toggle whose state mIsShout is read from GeneralPrefManager when the view is built
 * and drawn by refresh. toggle and toggleOnly change only the view; toggleAndSave also writes the
 * new state back, so buttons built later start from it.
 */
package com.melvodor.nakamap.activity.chat;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.melvodor.nakamap.R;
import com.melvodor.nakamap.pref.GeneralPrefManager;

/**
 * The shout toggle of the post screen. It starts from the state last saved in a private group.
 */
public class ChatEditShoutButton extends AppCompatTextView {

    private boolean mIsShout;

    public ChatEditShoutButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText(R.string.lobi_shout);
        mIsShout = GeneralPrefManager.isShout(context);
        refresh();
    }

    public boolean isShout() {
        return mIsShout;
    }

    public void toggle(boolean isShout) {
        mIsShout = isShout;
        refresh();
    }

    public void toggleOnly() {
        toggle(!mIsShout);
    }

    public void toggleAndSave() {
        toggleOnly();
        // Saved after toggling, so the stored value is the new state.
        GeneralPrefManager.setIsShout(getContext(), mIsShout);
    }

    /**
     * Shows the current state.
     */
    public void refresh() {
        setSelected(mIsShout);
        // Off shows a transparent background; on shows the shout colour and the selected state.
        setBackgroundColor(mIsShout ? ContextCompat.getColor(getContext(), R.color.lobi_chat_group_shout) : Color.TRANSPARENT);
    }
}

/*
 * Builds the button in code as a horizontal row of an icon and a count text. The icon is read from
 * the lobi_chatOptionIcon attribute. setIconHighlight sets the selected state on both children, so
 * their selectors draw the highlight together.
 */
package com.melvodor.nakamap.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvodor.nakamap.R;

/**
 * Goo, boo, bookmark or reply button of a chat: its icon ({@code lobi_chatOptionIcon}, a selector
 * whose selected state is the highlight) and a count.
 */
public class ChatOptionButton extends LinearLayout {

    private final ImageView mIcon;
    private final TextView mCount;

    public ChatOptionButton(Context context) {
        this(context, null);
    }

    public ChatOptionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        mIcon = new ImageView(context);
        mCount = new TextView(context);
        // The padding is in raw pixels, not dp.
        mCount.setPadding(8, 0, 0, 0);
        addView(mIcon);
        addView(mCount);
        // A button made from code without attributes keeps an empty icon.
        if (attrs != null) {
            final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ChatOptionButton);
            mIcon.setImageDrawable(a.getDrawable(R.styleable.ChatOptionButton_lobi_chatOptionIcon));
            // The TypedArray is recycled once the icon has been read.
            a.recycle();
        }
    }

    public void setTextCount(int count) {
        // Shows the number as it is, zero included.
        mCount.setText(String.valueOf(count));
    }

    public void setIconHighlight(boolean highlight) {
        // Only the selected state changes; what it looks like comes from the drawable's and the
        // text's selectors.
        mIcon.setSelected(highlight);
        mCount.setSelected(highlight);
    }
}

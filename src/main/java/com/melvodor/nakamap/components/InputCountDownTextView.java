/*
 * Counter label that shows the limit minus the current text length and turns to the warning colour
 * once the result is negative. The owner must call updateInputCountDown on each text change,
 * because nothing here listens to an input field.
 */
package com.melvodor.nakamap.components;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/** Shows how many characters are left of a limit; turns to the warning colour past it. */
public class InputCountDownTextView extends AppCompatTextView {

    private static final int WARNING_COLOR = 0xffe53935;

    private int mMaxLength;
    private final int mNormalColor;

    public InputCountDownTextView(Context context) {
        this(context, null);
    }

    public InputCountDownTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The colour from the layout or theme is captured at construction, so the counter can
        // return to it after a warning.
        mNormalColor = getCurrentTextColor();
    }

    public void setMaxLength(int maxLength) {
        mMaxLength = maxLength;
        updateInputCountDown("");
    }

    public void updateInputCountDown(CharSequence text) {
        // Null counts as empty text. With a limit of 140, 145 characters show -5 in the warning
        // colour, and exactly 140 shows 0 in the normal colour.
        final int rest = mMaxLength - (text == null ? 0 : text.length());
        setText(String.valueOf(rest));
        setTextColor(rest < 0 ? WARNING_COLOR : mNormalColor);
    }
}

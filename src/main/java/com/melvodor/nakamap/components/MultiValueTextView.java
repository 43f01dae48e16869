/*
 * Text view that chooses between a full text and a shorter fallback while it measures. setText
 * stores the full text and drops any earlier fallback, so setSubString must be called after it.
 * setSubString asks for a new layout, and onMeasure then shows the full text if it fits the width
 * on one line, otherwise the fallback.
 */
package com.melvodor.nakamap.components;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/** Shows its text, or the shorter sub string when the text does not fit on one line. */
public class MultiValueTextView extends AppCompatTextView {

    private String mMainText;
    private String mSubString;

    public MultiValueTextView(Context context) {
        this(context, null);
    }

    public MultiValueTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setText(String text) {
        mMainText = text;
        mSubString = null;
        super.setText(text);
    }

    public void setSubString(String subString) {
        mSubString = subString;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // This is the width left for text. For example, 300 px with 16 px padding on each side
        // gives 268, so a main text measuring 280 px falls back to the sub string.
        final int width = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        // With an unspecified width there is no limit to compare against, so the current text
        // stays.
        if (mMainText == null || mSubString == null || MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            return;
        }
        final String wanted = getPaint().measureText(mMainText) <= width ? mMainText : mSubString;
        // Text is set only when the choice changes. The second measure then sizes the view to the
        // new text.
        if (!wanted.contentEquals(getText())) {
            super.setText(wanted);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}

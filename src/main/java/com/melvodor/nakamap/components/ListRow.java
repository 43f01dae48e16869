/*
 * Horizontal row whose children are reached by index through getContent and setContentVisibility.
 * It also holds two text blocks built in code, both stacked vertically and filled through their
 * setters: OneLine has a single 16sp line, and TwoLine has a 16sp main line over a 13sp sub line.
 * Enabling or disabling the row passes the state to each direct child.
 */
package com.melvodor.nakamap.components;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.StringRes;

/**
 * Settings row with three slots, its children in the layout: 0 the icon or left content, 1 the
 * text ({@link OneLine} or {@link TwoLine}), 2 the accessory (arrow, switch).
 */
public class ListRow extends LinearLayout {

    public ListRow(Context context) {
        this(context, null);
    }

    public ListRow(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public View getContent(int index) {
        // The index is the child's position in the layout. getChildAt returns null for a position
        // that does not exist.
        return getChildAt(index);
    }

    public void setContentVisibility(int index, boolean visible) {
        // Hidden slots use GONE, so they take no room and the other slots share the width.
        getContent(index).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Only direct children are updated; views nested inside a slot, such as a TwoLine's text
        // views, keep their own state.
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setEnabled(enabled);
        }
    }

    /**
     * Sizes the text in scaled pixels so it follows the user's font-size setting, appends it to
     * the parent at full width, and returns it so the caller can keep it.
     */
    private static TextView addLine(LinearLayout parent, float sizeSp) {
        final TextView tv = new TextView(parent.getContext());
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        parent.addView(tv, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return tv;
    }

    /** Text slot with one line. */
    public static class OneLine extends LinearLayout {
        private final TextView mText;

        public OneLine(Context context) {
            this(context, null);
        }

        public OneLine(Context context, AttributeSet attrs) {
            super(context, attrs);
            setOrientation(VERTICAL);
            mText = addLine(this, 16);
        }

        public void setText(@StringRes int resId) {
            mText.setText(resId);
        }

        public void setText(String text) {
            mText.setText(text);
        }

        public void setTextColor(int color) {
            mText.setTextColor(color);
        }
    }

    /** Text slot with a main line and a sub line. */
    public static class TwoLine extends LinearLayout {
        private final TextView[] mLines = new TextView[2];

        public TwoLine(Context context) {
            this(context, null);
        }

        public TwoLine(Context context, AttributeSet attrs) {
            super(context, attrs);
            setOrientation(VERTICAL);
            // Call order sets display order: the main line comes first at index 0, and the sub
            // line sits below it at index 1.
            mLines[0] = addLine(this, 16);
            mLines[1] = addLine(this, 13);
        }

        public void setMainText(@StringRes int resId) {
            mLines[0].setText(resId);
        }

        public void setMainText(String text) {
            mLines[0].setText(text);
        }

        public void setSubText(@StringRes int resId) {
            mLines[1].setText(resId);
        }

        public void setSubText(String text) {
            mLines[1].setText(text);
        }

        public void setTextColor(int mainColor, int subColor) {
            mLines[0].setTextColor(mainColor);
            mLines[1].setTextColor(subColor);
        }

        /** Shows or hides a line: 0 the main one, 1 the sub one. */
        public void setVisibility(int line, int visibility) {
            // This overload takes two ints, so it does not replace View.setVisibility; the block
            // itself is still shown or hidden with the inherited method. line must be 0 or 1, and
            // any other value throws ArrayIndexOutOfBoundsException.
            mLines[line].setVisibility(visibility);
        }
    }
}

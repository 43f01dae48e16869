/*
 * Builds a two-part toggle of equal-width text views and keeps the chosen one as a 1-based number.
 * Only a tap changes the selection. It goes through select, which ignores the current segment,
 * updates the selected state of both views and then tells the callback.
 */
package com.melvodor.nakamap.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvodor.nakamap.R;

/** Two-segment toggle: segment 1 is selected at first; a tap on the other one selects it. */
public class TwoSegmentButton extends LinearLayout {

    public interface ChangeCallback {
        void onChange(int segment);
    }

    private final TextView[] mSegments = new TextView[2];
    /**
     * Segment numbers are 1 and 2, not array indexes; segment n is mSegments[n - 1].
     */
    private int mSelected = 1;
    private ChangeCallback mCallback;

    public TwoSegmentButton(Context context) {
        this(context, null);
    }

    public TwoSegmentButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        String first = null;
        String second = null;
        // Texts come from layout attributes; a missing attribute leaves null, which is replaced
        // below by a default string.
        if (attrs != null) {
            android.content.res.TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TwoSegmentButton);
            first = a.getString(R.styleable.TwoSegmentButton_lobi_firstSegmentText);
            second = a.getString(R.styleable.TwoSegmentButton_lobi_secondSegmentText);
            a.recycle();
        }
        for (int i = 0; i < 2; i++) {
            // Captured in each loop pass, so each click listener selects its own segment: the
            // first view selects 1, the second 2.
            final int segment = i + 1;
            TextView tv = new TextView(context);
            tv.setGravity(Gravity.CENTER);
            tv.setBackgroundResource(R.drawable.lobi_button_selector);
            tv.setOnClickListener(v -> select(segment));
            // Width 0 with weight 1 splits the row evenly between the two segments.
            addView(tv, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
            mSegments[i] = tv;
        }
        setSegmentTexts(first != null ? first : context.getString(R.string.lobi_segment_private),
                second != null ? second : context.getString(R.string.lobi_segment_public));
        updateSegments();
    }

    protected void setSegmentTexts(CharSequence first, CharSequence second) {
        mSegments[0].setText(first);
        mSegments[1].setText(second);
    }

    public void setOnChangeListener(ChangeCallback callback) {
        mCallback = callback;
    }

    public int getSelectedSegment() {
        return mSelected;
    }

    private void select(int segment) {
        // A tap on the segment already chosen changes nothing and does not call the callback.
        if (segment == mSelected) {
            return;
        }
        mSelected = segment;
        updateSegments();
        if (mCallback != null) {
            mCallback.onChange(segment);
        }
    }

    private void updateSegments() {
        for (int i = 0; i < 2; i++) {
            // Marks exactly one view selected, so the selector background shows the chosen
            // segment.
            mSegments[i].setSelected(i + 1 == mSelected);
        }
    }
}

package com.melvodor.nakamap.components;

import android.content.Context;
import android.util.AttributeSet;

import com.melvodor.nakamap.R;

/** Sort order toggle of a search result: 1 is the newest first, 2 the recommended order. */
public class SearchOrderChangeButton extends TwoSegmentButton {

    private int mPlace;

    public SearchOrderChangeButton(Context context) {
        this(context, null);
    }

    public SearchOrderChangeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSegmentTexts(context.getString(R.string.lobi_search_order_new), context.getString(R.string.lobi_search_order_recommend));
    }

    /** Where the button stands (0: chat search). */
    public void setPlace(int place) {
        mPlace = place;
    }

    public int getPlace() {
        return mPlace;
    }
}

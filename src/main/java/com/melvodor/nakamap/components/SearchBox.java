/*
 * Inflates lobi_search_box into itself and keeps its text field and icon. Callers set the hint and
 * the icon through the setters and reach the field itself through getEditText.
 */
package com.melvodor.nakamap.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;

import com.melvodor.nakamap.R;

/** Search field with an icon. */
public class SearchBox extends LinearLayout {

    private final UIEditText mEditText;
    private final ImageView mIcon;

    public SearchBox(Context context) {
        this(context, null);
    }

    public SearchBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflated before the lookups, which need the children present.
        inflate(context, R.layout.lobi_search_box, this);
        mEditText = findViewById(R.id.lobi_search_box_edit_text);
        mIcon = findViewById(R.id.lobi_search_box_icon);
    }

    public UIEditText getEditText() {
        return mEditText;
    }

    public void setHintText(@StringRes int resId) {
        mEditText.setHint(resId);
    }

    public void setSearchIcon(@DrawableRes int resId) {
        mIcon.setImageResource(resId);
    }
}

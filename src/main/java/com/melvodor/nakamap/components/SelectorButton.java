/*
 * Button whose constructor sets its background to lobi_button_selector, replacing any background
 * given in XML.
 */
package com.melvodor.nakamap.components;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import com.melvodor.nakamap.R;

/** Section selector button of a list header. */
public class SelectorButton extends AppCompatButton {

    public SelectorButton(Context context) {
        this(context, null);
    }

    public SelectorButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundResource(R.drawable.lobi_button_selector);
    }
}

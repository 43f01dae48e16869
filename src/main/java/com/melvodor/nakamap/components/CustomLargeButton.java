/*
 * A button that sets its own large background drawable and a fixed text color when it is made, in
 * code or from XML.
 */
package com.melvodor.nakamap.components;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import com.melvodor.nakamap.R;

/** Large action button, as in empty states. */
public class CustomLargeButton extends AppCompatButton {

    public CustomLargeButton(Context context) {
        this(context, null);
    }

    public CustomLargeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundResource(R.drawable.lobi_button_large);
        setTextColor(0xffffffff);
    }

    /**
     * This String overload just passes the text on to the standard CharSequence setText.
     */
    public void setText(String text) {
        super.setText(text);
    }
}

/*
 * Text view that adds nothing to the AppCompat text view: both constructors only pass their
 * arguments through, and the one-argument form passes null attributes.
 */
package com.melvodor.nakamap.components;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/** Text view of a chat message. */
public class LobiTextView extends AppCompatTextView {

    public LobiTextView(Context context) {
        this(context, null);
    }

    public LobiTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

/*
 * Inflates a text and a CustomLargeButton into itself as a centered vertical column. It fills them
 * from the lobi_emptyText, lobi_emptyIcon and lobi_emptyButtonText attributes. Afterwards only the
 * button's click listener can be set.
 */
package com.melvodor.nakamap.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvodor.nakamap.R;

/** Placeholder of an empty list: a text (with its icon) and an action button. */
public class EmptyStateView extends LinearLayout {

    private final CustomLargeButton mButton;

    public EmptyStateView(Context context) {
        this(context, null);
    }

    public EmptyStateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        inflate(context, R.layout.lobi_empty_state_view, this);
        final TextView text = findViewById(R.id.empty_state_text);
        // The cast is implied by the field type, so the layout's button must be a
        // CustomLargeButton.
        mButton = findViewById(R.id.empty_state_button);
        if (attrs != null) {
            final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.EmptyStateView);
            text.setText(a.getString(R.styleable.EmptyStateView_lobi_emptyText));
            // The icon goes above the text; a missing attribute gives 0, which sets no drawable.
            text.setCompoundDrawablesWithIntrinsicBounds(0, a.getResourceId(R.styleable.EmptyStateView_lobi_emptyIcon, 0), 0, 0);
            final String buttonText = a.getString(R.styleable.EmptyStateView_lobi_emptyButtonText);
            // Without the attribute, the button keeps the text from its layout.
            if (buttonText != null) {
                mButton.setText(buttonText);
            }
            // The TypedArray is recycled only after every attribute has been read.
            a.recycle();
        }
    }

    public void setButtonClickListener(View.OnClickListener listener) {
        mButton.setOnClickListener(listener);
    }
}

/*
 * Wraps an edit text to report each text change through a single-method listener, remember a
 * preset text, and check the length against a limit without enforcing it. The watcher added in the
 * constructor forwards every change, including the one setPresetText causes through setText, so a
 * listener set before the preset hears it.
 */
package com.melvodor.nakamap.components;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * Edit text with a one-argument change callback, a preset text and a soft length limit
 * ({@code lobi_maxLength}; the text may pass it, {@link #isOverMaxLength()} tells).
 */
public class UIEditText extends AppCompatEditText {

    public interface OnTextChangedListener {
        void onTextChanged(CharSequence text);
    }

    private OnTextChangedListener mOnTextChangedListener;
    private String mPresetText = "";
    /**
     * Integer.MAX_VALUE means no limit, since no length can exceed it.
     */
    private int mMaxLength = Integer.MAX_VALUE;

    public UIEditText(Context context) {
        this(context, null);
    }

    public UIEditText(Context context, AttributeSet attrs) {
        this(context, attrs, androidx.appcompat.R.attr.editTextStyle);
    }

    public UIEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (attrs != null) {
            android.content.res.TypedArray a = context.obtainStyledAttributes(attrs, com.melvodor.nakamap.R.styleable.UIEditText);
            // A missing attribute keeps the limit off.
            mMaxLength = a.getInt(com.melvodor.nakamap.R.styleable.UIEditText_lobi_maxLength, Integer.MAX_VALUE);
            a.recycle();
        }
        addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (mOnTextChangedListener != null) {
                    // Passes the whole current text, not just the changed range.
                    mOnTextChangedListener.onTextChanged(s);
                }
            }
            @Override public void afterTextChanged(Editable s) {}
        });
    }

    public void setOnTextChangedListener(OnTextChangedListener listener) {
        mOnTextChangedListener = listener;
    }

    /** Shows the text and keeps it as the preset, to compare the edits against. */
    public void setPresetText(String text) {
        // Null is stored as an empty string, so getPresetText never returns null.
        mPresetText = text == null ? "" : text;
        setText(mPresetText);
        // Puts the cursor after the preset text.
        setSelection(length());
    }

    public String getPresetText() {
        return mPresetText;
    }

    public void setMaxLength(int maxLength) {
        mMaxLength = maxLength;
    }

    public boolean isOverMaxLength() {
        // Strictly greater: a text exactly at the limit is not over it; with a limit of 10, eleven
        // characters return true.
        return length() > mMaxLength;
    }
}

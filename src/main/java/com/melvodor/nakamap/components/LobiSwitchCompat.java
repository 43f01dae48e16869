/*
 * Switch that routes every checked change through one internal listener, set in the constructor.
 * That listener forwards the change to the stored listener unless mSilent is raised.
 * setCheckedWithoutCallback raises the flag around setChecked, so changes made by code are not
 * reported.
 */
package com.melvodor.nakamap.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;

/** Switch that can be set by code without telling its listener. */
public class LobiSwitchCompat extends SwitchCompat {

    public interface OnCheckedChangeListener {
        void onCheckedChanged(LobiSwitchCompat switchCompat, boolean isChecked);
    }

    private OnCheckedChangeListener mListener;
    private boolean mSilent;

    public LobiSwitchCompat(Context context) {
        this(context, null);
    }

    public LobiSwitchCompat(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Uses super's setter, because the override below only stores a listener and would never
        // attach one to the button.
        super.setOnCheckedChangeListener((button, isChecked) -> {
            if (!mSilent && mListener != null) {
                mListener.onCheckedChanged(this, isChecked);
            }
        });
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        mListener = listener;
    }

    @Override
    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        // Adapts a platform listener by method reference; the button handed to it is this switch.
        mListener = listener == null ? null : listener::onCheckedChanged;
    }

    public void setCheckedWithoutCallback(boolean checked) {
        // CompoundButton.setChecked calls its listener synchronously, so the flag is still up when
        // the callback runs.
        mSilent = true;
        setChecked(checked);
        mSilent = false;
    }
}

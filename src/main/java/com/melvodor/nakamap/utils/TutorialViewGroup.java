package com.melvodor.nakamap.utils;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A hint shown once over the whole screen (the balloon is the content view's background); a tap
 * closes it for good.
 */
public class TutorialViewGroup extends FrameLayout {
    private final String mKey;

    public TutorialViewGroup(Context context, String key, int layoutResId, int contentId, int backgroundResId) {
        super(context);
        mKey = key;
        LayoutInflater.from(context).inflate(layoutResId, this, true);
        findViewById(contentId).setBackgroundResource(backgroundResId);
        setOnClickListener(v -> dismiss());
    }

    /**
     * Does nothing when the hint was shown before or the context is not an Activity.
     */
    public void display() {
        if (TutorialUtil.getIsShown(mKey) || !(getContext() instanceof Activity)) {
            return;
        }
        TutorialUtil.setIsShown(mKey);
        final ViewGroup root = ((Activity) getContext()).findViewById(android.R.id.content);
        root.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    private void dismiss() {
        final ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) {
            parent.removeView(this);
        }
    }
}

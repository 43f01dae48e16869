/*
 * Holds an editor listener that sends the keyboard's action keys to one callback, and an icon
 * toast that is added to the activity's content view and removes itself after a delay or a tap.
 */
package com.melvodor.nakamap.utils;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Small view helpers.
 */
public class ViewUtil {
    /**
     * How long the icon toast stays on screen when it is not tapped, in milliseconds.
     */
    private static final long ICON_TOAST_DURATION_MILLIS = 3000;

    /**
     * The keyboard's enter, search, go or done key.
     */
    public abstract static class OnEditorEnterTouchListener implements TextView.OnEditorActionListener {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // An enter key arrives with a key event; only its key-down counts, so one press does
            // not fire twice.
            final boolean isEnterKey = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                    && event.getAction() == KeyEvent.ACTION_DOWN;
            // Search, go and done are matched by the action id alone.
            if (isEnterKey || actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_GO
                    || actionId == EditorInfo.IME_ACTION_DONE) {
                return onTapEnter(v, actionId);
            }
            // False leaves other actions, such as next, to the default handling.
            return false;
        }

        public abstract boolean onTapEnter(TextView v, int actionId);
    }

    /**
     * A toast with an icon at the bottom of the screen that can be tapped; it goes away after a
     * few seconds or when tapped.
     */
    public static void showIconToast(Activity activity, int textId, int iconId, View.OnClickListener listener) {
        final ViewGroup root = activity.findViewById(android.R.id.content);
        final TextView toast = new TextView(activity);
        toast.setText(textId);
        toast.setCompoundDrawablesWithIntrinsicBounds(iconId, 0, 0, 0);
        toast.setBackgroundColor(0xCC000000);
        toast.setTextColor(0xFFFFFFFF);
        toast.setPadding(24, 16, 24, 16);
        // A tap removes the toast before calling the listener, so the listener must not be null.
        toast.setOnClickListener(v -> {
            root.removeView(toast);
            listener.onClick(v);
        });
        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        root.addView(toast, params);
        // The delayed removal still runs after a tap; removing a view that is no longer a child
        // does nothing.
        new Handler(Looper.getMainLooper()).postDelayed(() -> root.removeView(toast), ICON_TOAST_DURATION_MILLIS);
    }
}

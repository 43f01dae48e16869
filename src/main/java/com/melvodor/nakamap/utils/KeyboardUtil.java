/*
 * Shows and hides the soft keyboard through the activity's InputMethodManager.
 */
package com.melvodor.nakamap.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Shows and hides the soft keyboard for a view.
 */
public class KeyboardUtil {

    public static void showSoftKeyboard(Activity activity, View view) {
        // Focus comes first because showSoftInput acts on the view that holds input focus.
        view.requestFocus();
        getManager(activity).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void hideSoftKeyboard(Activity activity, View view) {
        // Hiding goes by window token, so any view attached to the window works; flags 0 means no
        // special hide conditions.
        getManager(activity).hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Hides the keyboard of the activity's window.
     */
    public static void hideSoftKeyboard(Activity activity) {
        // The decor view is the window's root, so its token is the window's own.
        hideSoftKeyboard(activity, activity.getWindow().getDecorView());
    }

    private static InputMethodManager getManager(Activity activity) {
        return (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
    }
}

/*
 * Reads display sizes, switches the system bars between hidden, translucent and shown, and reports
 * when the soft keyboard opens or closes by watching the window's visible frame. Each bar method
 * sets the decor view's flags as a whole, replacing any set before, so the last call wins.
 */
package com.melvodor.nakamap.utils.schemes;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

/**
 * Display sizes, system-bar visibility and a soft-keyboard visibility listener.
 */
public class LayoutUtils {

    public interface OnKeyboardVisibilityListener {
        void onVisibilityChanged(boolean visible);
    }

    /**
     * The size usable by the app, without the system bars.
     */
    public static Point getDisplaySize(Context context) {
        // Display metrics leave out the system bars, so this can be smaller than getRealSize.
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * The whole screen, system bars included.
     */
    public static Point getRealSize(Activity activity) {
        Point point = new Point();
        ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealSize(point);
        return point;
    }

    public static boolean isFullScreen(Activity activity) {
        // Checks the fullscreen flag only: it reads true after hideStatusBarAndNavigation and
        // false after either show method.
        return (activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0;
    }

    public static void hideStatusBarAndNavigation(Activity activity) {
        // The layout flags keep the content laid out under the bars; with immersive, touches stay
        // with the content and an edge swipe brings the bars back.
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE);
    }

    /**
     * Bars shown over the content, which keeps its full-screen layout.
     */
    public static void showTranslucentStatusBarAndNavigation(Activity activity) {
        // The same layout flags as the hide method without the hide flags, so the content does not
        // move when the bars come back.
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    public static void showStatusBarAndNavigation(Activity activity) {
        // Clears every flag, the layout flags too, so the content is laid out below the bars
        // again.
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }

    /**
     * Reports when the visible part of the window shrinks by more than a quarter of the screen
     * (the keyboard opened) or grows back.
     */
    public static void initializeKeyboardListener(Activity activity, final OnKeyboardVisibilityListener listener) {
        final View root = activity.getWindow().getDecorView();
        root.getViewTreeObserver().addOnGlobalLayoutListener(new android.view.ViewTreeObserver.OnGlobalLayoutListener() {
            // Starts false, so the first layout reports only if the keyboard is already open.
            private boolean mVisible;

            @Override
            public void onGlobalLayout() {
                Rect rect = new Rect();
                root.getWindowVisibleDisplayFrame(rect);
                int height = root.getRootView().getHeight();
                // E.g. a 2000 px root with a 1200 px visible frame gives 800 > 500, so open; with
                // a 1900 px frame it gives 100, so closed.
                boolean visible = height - rect.height() > height / 4;
                // Only changes are reported, not every layout pass.
                if (mVisible != visible) {
                    mVisible = visible;
                    listener.onVisibilityChanged(visible);
                }
            }
        });
    }
}

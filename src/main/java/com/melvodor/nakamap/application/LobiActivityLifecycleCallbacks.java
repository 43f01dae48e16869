/*
 * Keeps a running count of started minus stopped activities. The step from 0 to 1 and the step
 * back to 0 mark the app entering and leaving view, and every resume is forwarded as the front
 * activity.
 */
package com.melvodor.nakamap.application;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells its listeners when the app comes to the foreground (its first activity starts), goes to
 * the background (its last activity stops), and which activity is in front.
 */
public class LobiActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

    public interface OnMoveApplicationListener {
        void foregroundActivity(Activity activity);

        void onMoveForeground();

        void onMoveBackground();
    }

    /**
     * Copy-on-write lets a listener add or remove listeners from inside a callback without
     * breaking the loop that is calling it.
     */
    private final List<OnMoveApplicationListener> mListeners = new CopyOnWriteArrayList<>();
    private int mStartedCount;

    /**
     * Adding the same listener twice leaves one entry, so it hears each event once.
     */
    public void addOnMoveApplicationListener(OnMoveApplicationListener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeOnMoveApplicationListener(OnMoveApplicationListener listener) {
        mListeners.remove(listener);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        mStartedCount++;
        // Only the step from 0 to 1 fires. When screen A opens screen B, B starts (count 2) before
        // A stops (back to 1), so moving between activities never looks like leaving the app.
        if (mStartedCount == 1) {
            for (OnMoveApplicationListener listener : mListeners) {
                listener.onMoveForeground();
            }
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // This runs on every resume, not only when the app comes forward.
        for (OnMoveApplicationListener listener : mListeners) {
            listener.foregroundActivity(activity);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        mStartedCount--;
        if (mStartedCount == 0) {
            for (OnMoveApplicationListener listener : mListeners) {
                listener.onMoveBackground();
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}

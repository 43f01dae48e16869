/*
 * Provides fragments with two ways to post work to the host activity's UI thread that do nothing
 * when the fragment is detached. It also forwards confirm-dialog button and dismiss callbacks to
 * listeners that ConfirmDialogFragment resolves from the current host activity.
 */
package com.melvodor.nakamap.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.crashlytics.android.Crashlytics;
import com.melvodor.nakamap.components.ConfirmDialogFragment;
import com.melvodor.nakamap.utils.ActivityUtils;

public class BaseFragment extends Fragment implements
        ConfirmDialogFragment.OnClickListener, ConfirmDialogFragment.OnDismissListener {

    public interface ActivityRunnable {
        void run(Activity activity);
    }

    /**
     * A null runnable is reported to Crashlytics and dropped instead of thrown. When the fragment
     * is detached, getActivity returns null and the work is skipped without any report.
     */
    public void runOnUiThreadSafely(final Runnable runnable) {
        if (runnable == null) {
            Crashlytics.logException(new IllegalArgumentException("Runnable is null."));
            return;
        }

        Activity activity = getActivity();

        if (activity == null) {
            return;
        }

        activity.runOnUiThread(runnable);
    }


    /**
     * The wrapper fetches the activity again when it actually runs on the UI thread, because the
     * fragment may detach between posting and running. The callback runs only if
     * ActivityUtils.checkActivityRunning accepts that activity.
     */
    public void runOnUiThreadSafely(final ActivityRunnable runnable) {
        runOnUiThreadSafely(new Runnable() {
            @Override
            public void run() {
                final FragmentActivity activity = getActivity();

                if (ActivityUtils.checkActivityRunning(activity)) {
                    runnable.run(activity);
                }
            }
        });
    }

    /**
     * True only while the fragment is attached and its view exists, so callers can test this
     * before touching views from late callbacks.
     */
    public boolean hasView() {
        return (getActivity() != null && getView() != null);
    }

    @Override
    public void onPositiveClick(DialogInterface dialog, int which, Bundle args) {
        getActivityListener().onPositiveClick(dialog, which, args);
    }

    @Override
    public void onNegativeClick(DialogInterface dialog, int which, Bundle args) {
        getActivityListener().onNegativeClick(dialog, which, args);
    }

    @Override
    public void onNeutralClick(DialogInterface dialog, int which, Bundle args) {
        getActivityListener().onNeutralClick(dialog, which, args);
    }

    @Override
    public void onDismissConfirmDialog(DialogInterface dialog, int requestCode, Bundle args) {
        ConfirmDialogFragment.getContextDismissListener(getActivity())
                .onDismissConfirmDialog(dialog, requestCode, args);
    }

    /**
     * The listener is looked up from whichever activity the fragment is attached to at click time,
     * not cached.
     */
    private ConfirmDialogFragment.OnClickListener getActivityListener() {
        return ConfirmDialogFragment.getContextListener(getActivity());
    }
}

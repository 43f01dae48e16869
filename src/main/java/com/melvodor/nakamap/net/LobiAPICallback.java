package com.melvodor.nakamap.net;

import android.app.Activity;
import android.content.Context;

import com.melvodor.libnakamap.net.API;
import com.melvodor.nakamap.R;
import com.melvodor.nakamap.components.CustomProgressDialog;

/**
 * The app's API callback: the default error toasts and invalid-token broadcast, a progress dialog
 * while the request runs (when started from an Activity and asked for), and onPostError after an
 * error so that a screen can go on from there.
 */
public abstract class LobiAPICallback<T> extends API.DefaultAPICallback<T> {

    private final boolean mShowProgress;

    public LobiAPICallback(Context context) {
        this(context, false);
    }

    public LobiAPICallback(Context context, boolean showProgress) {
        super(context);
        mShowProgress = showProgress;
    }

    @Override
    public void onRequest() {
        super.onRequest();
        final Context context = getContext();
        if (!mShowProgress || !(context instanceof Activity)) {
            return;
        }
        postToHandler(() -> {
            Activity activity = (Activity) context;
            if (activity.isFinishing()) {
                return;
            }
            CustomProgressDialog progress = new CustomProgressDialog(activity);
            progress.setMessage(activity.getString(R.string.lobi_loading_loading));
            progress.setCancelable(false);
            progress.show();
            setProgress(progress);
        });
    }

    @Override
    public void onError(int statusCode, String responseBody) {
        super.onError(statusCode, responseBody);
        onPostError();
    }

    @Override
    public void onError(Throwable throwable) {
        super.onError(throwable);
        onPostError();
    }

    /**
     * Runs on the API's worker thread after the error was shown.
     */
    protected void onPostError() {
    }

    /**
     * What a response does by default (closes the progress dialog), for a posted runnable that
     * handles the response in its own way.
     */
    public class DefaultResponseRunnable implements Runnable {
        @Override
        public void run() {
            dismissProgress();
        }
    }
}

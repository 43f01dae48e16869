package com.melvodor.nakamap.contacts;

import android.content.Intent;

/**
 * A sign-in service (such as Facebook) that the app authenticates the user with.
 */
public interface SNSInterface {

    /**
     * A screen that can start the service's own sign-in screen (every Activity can).
     */
    interface StartActivityForResultInterface {
        void startActivityForResult(Intent intent, int requestCode);
    }

    /**
     * The outcome of the sign-in, reported to the screen that asked for it.
     */
    interface Callback<T> {
        void onSuccess(T result);

        void onError(int code, String message);
    }

    void startAuth(StartActivityForResultInterface starter);
}

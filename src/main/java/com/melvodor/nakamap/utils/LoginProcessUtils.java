package com.melvodor.nakamap.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.melvodor.nakamap.R;

/**
 * Keeps the screen a user wanted to reach before signing in (a link), and opens it once the root
 * screen is up after the sign-in.
 */
public class LoginProcessUtils {

    private static Intent sLoginCallbackIntent;

    public static void setLoginCallbackIntent(Intent intent) {
        sLoginCallbackIntent = intent;
    }

    public static void clearLoginCallback() {
        sLoginCallbackIntent = null;
    }

    public static void moveToPreviousScreen(Activity activity) {
        final Intent intent = sLoginCallbackIntent;
        if (intent == null) {
            return;
        }
        sLoginCallbackIntent = null;
        activity.startActivity(intent);
    }

    public static void showRequestLoginToast(Context context) {
        Toast.makeText(context, R.string.lobi_request_login, Toast.LENGTH_SHORT).show();
    }
}

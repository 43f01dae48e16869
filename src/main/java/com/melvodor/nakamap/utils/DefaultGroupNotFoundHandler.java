package com.melvodor.nakamap.utils;

import android.app.Activity;
import android.widget.Toast;

import com.melvodor.nakamap.R;

/**
 * A group screen whose group is gone (deleted, or the user was removed): the screen closes.
 */
public class DefaultGroupNotFoundHandler {

    public static void handleError(final Activity activity, int statusCode, String groupUid) {
        if (statusCode != 404) {
            return;
        }
        activity.runOnUiThread(() -> {
            Toast.makeText(activity, R.string.lobi_group_not_found, Toast.LENGTH_SHORT).show();
            activity.finish();
        });
    }
}

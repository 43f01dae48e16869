package com.melvodor.nakamap.utils;

import android.content.Context;
import android.content.Intent;

/**
 * Sharing a page with another app through the system's chooser.
 */
public class ShareUtils {

    public static void showShareSelectDialog(Context context, String title, String url) {
        final Intent intent = new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, title)
                .putExtra(Intent.EXTRA_TEXT, title == null ? url : title + " " + url);
        context.startActivity(Intent.createChooser(intent, title));
    }
}

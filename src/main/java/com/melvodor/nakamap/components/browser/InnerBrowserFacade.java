/*
 * Keeps one static Custom Tabs service connection, bound from an activity and released by unbind.
 * It opens URLs in a Custom Tab when a browser supports them, and otherwise in the app's browser
 * activity.
 */
package com.melvodor.nakamap.components.browser;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsServiceConnection;

import com.melvodor.nakamap.activity.chat.InnerBrowserActivity;

/**
 * Opens web pages inside the app: in a Custom Tab when a browser offers them (warmed up while the
 * root screen is bound to it), else in the app's own browser screen.
 */
public final class InnerBrowserFacade {

    private static CustomTabsServiceConnection sConnection;

    private InnerBrowserFacade() {
    }

    public static void bindCustomTabsService(Activity activity) {
        final String packageName = CustomTabsClient.getPackageName(activity, null);
        // Does nothing when no browser supports Custom Tabs or a connection already exists, so
        // repeated calls bind once.
        if (packageName == null || sConnection != null) {
            return;
        }
        sConnection = new CustomTabsServiceConnection() {
            @Override
            public void onCustomTabsServiceConnected(@NonNull ComponentName name, @NonNull CustomTabsClient client) {
                // Warms up the browser once connected so the first tab opens faster.
                client.warmup(0);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        if (!CustomTabsClient.bindCustomTabsService(activity, packageName, sConnection)) {
            // A failed bind clears the field, so a later call can try again and unbind does not
            // release a connection that was never made.
            sConnection = null;
        }
    }

    public static void unbindCustomTabsService(Activity activity) {
        if (sConnection != null) {
            activity.unbindService(sConnection);
            sConnection = null;
        }
    }

    public static void openInnerBrowser(Context context, String url) {
        // Checks again at open time, so pages open in a Custom Tab even when no connection was
        // bound.
        if (CustomTabsClient.getPackageName(context, null) != null) {
            new CustomTabsIntent.Builder().build().launchUrl(context, Uri.parse(url));
        } else {
            InnerBrowserActivity.startWebView(url);
        }
    }
}

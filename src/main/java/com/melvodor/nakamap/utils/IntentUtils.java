/*
 * Helpers that turn URLs and intents into activity launches. The scheme checks recognise the app's
 * own lobi and nakamap schemes, the intent scheme and the market scheme, and startAndroidIntent
 * rebuilds an intent-scheme URL into a browsable Intent. The startActivitySafely overloads and
 * startActivityForResultSafely catch ActivityNotFoundException and report false; the string
 * overload also refuses opaque URIs and Lobi URLs carrying a token. Store navigation goes through
 * PathRouter only after hasBeenStartedLoginActivity confirms a signed-in user.
 */
package com.melvodor.nakamap.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;

import com.crashlytics.android.Crashlytics;
import com.melvodor.libnakamap.datastore.AccountDatastore;
import com.melvodor.nakamap.activity.splash.LoginActivity;
import com.melvodor.nakamap.activity.stamp.StampStoreDetailActivity;
import com.melvodor.nakamap.components.PathRouter;
import com.melvodor.nakamap.utils.net.URLUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import timber.log.Timber;

public class IntentUtils {

    public static final String SCHEME_LOBI = "lobi";
    public static final String SCHEME_NAKAMAP = "nakamap";
    public static final String SCHEME_ANDROID = "intent";
    private static final String SCHEME_GOOGLE_PLAY = "market";

    private static final String INTENT_KEY_ACTION = "action";
    private static final String INTENT_KEY_CATEGORY = "category";
    private static final String INTENT_KEY_SCHEME = "scheme";


    public static boolean checkLobiScheme(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }

        return checkLobiScheme(Uri.parse(url));
    }

    /**
     * True when the scheme is lobi or nakamap; a URI with no scheme has a null scheme and so gives
     * false.
     */
    public static boolean checkLobiScheme(Uri uri) {
        if (uri == null) {
            return false;
        }
        final String scheme = uri.getScheme();
        return SCHEME_LOBI.equals(scheme) || SCHEME_NAKAMAP.equals(scheme);
    }

    public static boolean checkAndroidIntentsScheme(Uri uri) {

        if (uri == null) {
            return false;
        }
        final String scheme = uri.getScheme();
        return SCHEME_ANDROID.equals(scheme);

    }

    public static boolean startAndroidIntent(Context context, String url) {
        boolean result = false;

        if (context == null || TextUtils.isEmpty(url)) {
            return result;
        }


        int startIndex = url.indexOf("//");
        int finishIndex = url.indexOf("#");

        if (startIndex < 0 || finishIndex < 0) {
            return result;
        }


        // Data is the text between the first // and the first #. The whole URL, not just the
        // fragment, is then split on semicolons, and parts without = are ignored.
        String data = url.substring(startIndex + 2, finishIndex);

        String[] elements = url.split(";");

        String action = "";
        String category = "";
        String scheme = "";


        for (int i = 0; i < elements.length; i++) {
            Pattern p = Pattern.compile("=");
            Matcher m = p.matcher(elements[i]);
            if (m.find()) {
                // Limit -1 keeps a trailing empty value, so key= sets the value to empty; for a
                // value that contains another =, only the text before it is kept.
                String[] result2 = elements[i].split("=", -1);
                String secondElement = result2[1];
                String firstElement = result2[0];

                switch (firstElement) {
                    case INTENT_KEY_ACTION:
                        action = secondElement;
                        break;
                    case INTENT_KEY_CATEGORY:
                        category = secondElement;
                        break;
                    case INTENT_KEY_SCHEME:
                        scheme = secondElement;
                        break;
                    default:
                        break;
                }

            }
        }

        if (TextUtils.isEmpty(data)) {
            return result;
        }

        if (TextUtils.isEmpty(action)) {
            return result;
        }

        if (TextUtils.isEmpty(category)) {
            return result;
        }

        if (TextUtils.isEmpty(scheme)) {
            return result;
        }

        // NOTE: Android Intent Scheme の仕様にのっとったIntentを生成してください。
        scheme = scheme + "://" + data;

        final Intent intent = new Intent(action, Uri.parse(scheme));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addCategory(category);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        // With component and selector cleared, the receiving activity is chosen by the action,
        // data and categories alone.
        intent.setComponent(null);
        intent.setSelector(null);

        context.startActivity(intent);
        result = true;

        return result;

    }

    /**
     * Does nothing beyond the login prompt when no user is signed in. A stamp.id query parameter
     * routes to that stamp's store detail, and otherwise to the store top. When shouldSendToMain
     * is true, the router is reset to its root before the path is pushed.
     */
    public static void startStore(Context context, Uri data, boolean shouldSendToMain) {
        if (hasBeenStartedLoginActivity(context)) {
            return;
        }

        String stampId = data.getQueryParameter("stamp.id");
        Bundle bundle = new Bundle();

        if (!TextUtils.isEmpty(stampId)) {
            bundle.putString("path", "/store/detail");
            bundle.putString("EXTRA_STAMP_ID", stampId);
            StampStoreDetailActivity.sendTrackingEvent("other");
        } else {
            bundle.putString("path", "/store");
        }

        if (shouldSendToMain) {
            IntentUtils.intentUtilsStartActivity(bundle);
        } else {
            PathRouter.startPath(bundle);
        }

    }

    /**
     * Intentを使って、Schemeに一致したActivityを起動する。
     *
     * @param uriStr  起動するActivityのUri
     */
    public static boolean startActivitySafely(final Context context, String uriStr) {
        // An opaque URI such as mailto:x is not hierarchical, so getQueryParameter would throw
        // UnsupportedOperationException; it is rejected first.
        Uri uri = Uri.parse(uriStr);
        if (uri.isOpaque()) {
            Timber.e(new UnsupportedOperationException("invalid url :" + uriStr));
            return false;
        }

        String token = uri.getQueryParameter("token");
        boolean hasToken = !TextUtils.isEmpty(token);

        /*
         * トークンが付与されたLobiドメインのURLは外部に公開せず、Crashlyticsに記録して中断する。
         */
        if (URLUtils.isLobiUrl(uriStr) && hasToken) {
            Crashlytics.logException(new IllegalArgumentException("Don't publish the url to attached the token."));
            return false;
        }

        // Opens with ACTION_VIEW in a new task. The overload below adds that flag only for
        // non-Activity contexts, but here it is always set.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uriStr));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return IntentUtils.startActivitySafely(context, intent);
    }

    /**
     * @see ActivityNotFoundException
     */
    public static boolean startActivitySafely(final Context context, final Intent intent) {
        // Returns false without launching for null input or when no activity matches; in the
        // second case the exception is logged to Crashlytics and Timber.
        if (context == null || intent == null) {
            return false;
        }

        if (!(context instanceof Activity)) {
            // NOTE: Activity以外のContextから起動する場合、
            // FLAG_ACTIVITY_NEW_TASKが指定されていないと例外が発生する。
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            Crashlytics.logException(e);
            Timber.i(e, "Activity is not found to meet the conditions of Intent. Please check the Action or Data.");
        }

        return false;
    }

    /**
     * Same catch-and-return-false handling as startActivitySafely, but with no null checks and no
     * task flag; the result comes back to the activity's onActivityResult with requestCode.
     */
    public static boolean startActivityForResultSafely(Activity activity, Intent intent, int requestCode) {
        try {
            ActivityCompat.startActivityForResult(activity, intent, requestCode, null);
            return true;
        } catch (ActivityNotFoundException e) {
            Crashlytics.logException(e);
            Timber.d(e, "Activity is not found to meet the conditions of Intent. Please check the Action or Data.");
        }
        return false;
    }

    public static void showInMarket(Context context, String packageName) {
        if (context == null || TextUtils.isEmpty(packageName)) {
            return;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getGooglePlayUrl(packageName)));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        startActivitySafely(context, intent);
    }


    public static String getGooglePlayUrl(String packageName) {
        return SCHEME_GOOGLE_PLAY + "://details?id=" + packageName;
    }

    /**
     * Matches only the market scheme, so an https Play web URL returns false.
     */
    public static boolean isGooglePlayUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        String scheme = Uri.parse(url).getScheme();
        return SCHEME_GOOGLE_PLAY.equals(scheme);
    }

    /**
     * Returns true when no default user exists, after showing a toast and launching login; callers
     * treat true as a signal to stop.
     */
    public static boolean hasBeenStartedLoginActivity(Context context) {
        if (AccountDatastore.getDefaultUser() == null) {
            LoginProcessUtils.showRequestLoginToast(context);
            LoginActivity.startLoginActivity();
            return true;
        }
        return false;
    }

    /**
     * Order matters: paths above the root are dropped and the root is started before the requested
     * path, so the new screen sits directly on the root.
     */
    public static void intentUtilsStartActivity(Bundle bundle) {
        PathRouter.removePathsGreaterThan("/");
        PathRouter.startPath("/");
        PathRouter.startPath(bundle);
    }
}

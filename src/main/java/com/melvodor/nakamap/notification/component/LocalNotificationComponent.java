/*
 * Shows one-off local notifications for two scheduled types and routes their taps.
 * requestNotification packs a push value into an ADD intent and handles it at once through a new
 * StatusBar, which builds a notification whose click intent carries the type and, when present, a
 * url. On CLICK the type picks which tracking log to send, and the url decides where the app
 * opens: the group search, an intent scheme, a custom http scheme, or the root activity on the
 * search tab. No data key is given, so nothing persists between intents.
 */
package com.melvodor.nakamap.notification.component;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.StringDef;
import androidx.core.app.NotificationCompat;

import com.melvodor.libnakamap.datastore.AccountDatastore;
import com.melvodor.libnakamap.utils.DeviceUtil;
import com.melvodor.libnakamap.value.PushNotificationValue;
import com.melvodor.nakamap.R;
import com.melvodor.nakamap.activity.community.SearchGroupActivity;
import com.melvodor.nakamap.activity.group.RootActivity;
import com.melvodor.nakamap.components.PathRouter;
import com.melvodor.nakamap.notification.NotificationActionService;
import com.melvodor.nakamap.notification.NotificationChannelRegister;
import com.melvodor.nakamap.notification.StatusBar;
import com.melvodor.nakamap.service.hello.HelloNotificationJobService;
import com.melvodor.nakamap.utils.schemes.http.CustomHttpScheme;
import com.melvodor.nakamap.utils.schemes.http.CustomHttpSchemeFactory;
import com.melvodor.nakamap.utils.schemes.intent.IntentScheme;
import com.melvodor.nakamap.utils.schemes.intent.IntentSchemeFactory;

import java.io.Serializable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;

import timber.log.Timber;

public class LocalNotificationComponent extends StatusBar.NotificationComponent {

    /**
     * Type values of the two scheduled notifications; only these count as local and only these are
     * acted on when clicked.
     */
    public static final String TYPE_HELLO_NOTIFICATION_ONE_DAY_AFTER = "TYPE_HELLO_NOTIFICATION_ONE_DAY_AFTER";
    public static final String TYPE_HELLO_NOTIFICATION_THREE_DAY_AFTER = "TYPE_HELLO_NOTIFICATION_THREE_DAY_AFTER";
    public static final String EXTRA_URL = "EXTRA_URL";
    /**
     * Key for the type inside the click intent, separate from Extra.TYPE, which belongs to the ADD
     * intent.
     */
    private static final String EXTRAS_TYPE = "extra_type";
    @Retention(RetentionPolicy.SOURCE)
    @StringDef({TYPE_HELLO_NOTIFICATION_ONE_DAY_AFTER, TYPE_HELLO_NOTIFICATION_THREE_DAY_AFTER})
    public @interface LocalNotificationType {

    }

    /**
     * Notification id; each new local notification replaces the one shown before.
     */
    private static final int ID = 5000;
    private static final int PENDING_INTENT_CLICK = ID + 1;

    /**
     * Keys of the ADD bundle written by getNotificationExtras and read by setupNotificationCompat.
     */
    private interface Extra {
        String TYPE = "type";
        String MESSAGE = "message";
        String URL = "url";
    }


    public LocalNotificationComponent(StatusBar statusBar, Context context) {
        // A null data key makes loadData return a fresh empty list and saveData do nothing.
        super(context, statusBar, ID, StatusBar.Component.LOCAL, null);
    }

    @Override
    protected void onRequestNotificationImpl(PushNotificationValue value, ArrayList<Serializable> data) {
        // Local notifications are added through requestNotification().
    }

    @Override
    protected boolean handleIntentActionImpl(final Intent intent, final ArrayList<Serializable> data) {
        if (intent == null) {
            return false;
        }
        final Bundle bundle = intent.getExtras();
        // Only ADD and CLICK are handled; any other command returns false.
        final Command command = (Command) bundle.getSerializable(StatusBar.EXTRAS_COMMAND);
        if (command == null) {
            return false;
        }
        Timber.i("handle");
        switch (command) {
            case ADD:
                Timber.i("add");
                addNotification(bundle);
                break;
            case CLICK:
                Timber.i("click");
                handleClickNotification(bundle);
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * Matches only the two hello types; any other type, including null, gives false.
     */
    public static boolean isLocalNotification(@NonNull PushNotificationValue value) {
        if (TYPE_HELLO_NOTIFICATION_ONE_DAY_AFTER.equals(value.type)) {
            return true;
        } else if (TYPE_HELLO_NOTIFICATION_THREE_DAY_AFTER.equals(value.type)) {
            return true;
        }
        return false;
    }

    public static void requestNotification(@NonNull Context context, @NonNull PushNotificationValue value) {
        final Intent intent = new Intent(context, NotificationActionService.class);
        intent.setAction(StatusBar.ACTION);
        final Bundle bundle = getNotificationExtras(value);
        bundle.putSerializable(StatusBar.EXTRAS_COMPONENT, StatusBar.Component.LOCAL);
        bundle.putSerializable(StatusBar.EXTRAS_COMMAND, Command.ADD);
        intent.putExtras(bundle);

        // Handled directly here instead of being sent to NotificationActionService.
        final StatusBar statusBar = new StatusBar(context);
        // Builds all four components for this one call and processes the intent synchronously on
        // the caller's thread.
        statusBar.handleIntent(intent);
    }

    private static Bundle getNotificationExtras(PushNotificationValue value) {
        final Bundle bundle = new Bundle();
        bundle.putString(Extra.TYPE, value.type);
        // The message text is taken from chatMessage, not from message.
        bundle.putString(Extra.MESSAGE, value.chatMessage);
        bundle.putString(Extra.URL, value.url);
        return bundle;
    }

    private void addNotification(@NonNull Bundle bundle) {
        final NotificationCompat.Builder builder = setupNotificationCompat(bundle);
        executeNotification(builder);
    }

    private NotificationCompat.Builder setupNotificationCompat(Bundle bundle) {
        final String type = bundle.getString(Extra.TYPE);
        final String message = bundle.getString(Extra.MESSAGE);
        final String url = bundle.getString(Extra.URL);

        final NotificationChannelRegister.ChannelType channelType = NotificationChannelRegister.ChannelType.DEFAULT;
        NotificationCompat.Builder builder = channelType.createNotificationBuilder(mContext);

        // These extras travel in the click PendingIntent and come back to handleClickNotification
        // when the notification is tapped.
        final Bundle extras = new Bundle();
        extras.putString(EXTRAS_TYPE, type);
        if (!TextUtils.isEmpty(url)) {
            extras.putString(EXTRA_URL, url);
        }

        // FLAG_CANCEL_CURRENT drops any earlier click PendingIntent with this request code, so the
        // new type and url are the ones delivered.
        final PendingIntent clickPendingIntent = PendingIntent.getService(mContext,
                PENDING_INTENT_CLICK,
                createCommandIntent(mContext, Command.CLICK, extras),
                PendingIntent.FLAG_CANCEL_CURRENT);

        builder.setAutoCancel(true)
                .setContentIntent(clickPendingIntent)
                .setSmallIcon(R.drawable.lobi_icn_launcher_transparent)
                .setColor(mContext.getResources().getColor(R.color.lobi_orange));

        builder.setContentTitle(mContext.getString(R.string.lobi_notification));
        builder.setContentText(message);
        // BigTextStyle lets the full message show when the notification is expanded.
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));

        // From Oreo on, sound, vibration and lights come from the notification channel, so
        // defaults are applied only on older devices.
        int defaults = 0;
        // Before Oreo: sound, plus vibration and lights when isNotStartingApp().
        if (!DeviceUtil.hasOreo()) {
            defaults |= Notification.DEFAULT_SOUND;
            defaults |= NotificationActionService.isNotStartingApp() ? Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS : 0;
            builder.setDefaults(defaults);
        }
        builder.setWhen(System.currentTimeMillis());
        Timber.i("notify!");
        return builder;
    }

    private void handleClickNotification(@NonNull Bundle bundle) {
        final String type = bundle.getString(EXTRAS_TYPE);
        // The null check has to come before the switch, since switching on a null String throws
        // NullPointerException.
        if (type == null) {
            Timber.i("Type is Null");
            return;
        }
        final String url = bundle.getString(EXTRA_URL);

        // Both types take the same transition and differ only in the tracking log sent; an unknown
        // type does nothing.
        switch (type) {
            case TYPE_HELLO_NOTIFICATION_ONE_DAY_AFTER:
                startTransition(url);
                HelloNotificationJobService.sendOneDayAfterTrackingLog();
                break;
            case TYPE_HELLO_NOTIFICATION_THREE_DAY_AFTER:
                startTransition(url);
                HelloNotificationJobService.sendThreeDayAfterTrackingLog();
                break;
        }
    }

    private void startTransition(String url) {
        // Drops router paths deeper than the root before any target screen is opened.
        PathRouter.removePathsGreaterThan("/");
        RootActivity.startRootActivityIfNotStarted();
        if (TextUtils.isEmpty(url)) {
            SearchGroupActivity.startSearchGroup();
        } else {
            // Parsers are tried in order, intent scheme first and custom http second; the first
            // one that returns non-null performs its action and ends the method.
            IntentScheme intentScheme = IntentSchemeFactory.parseScheme(Uri.parse(url));
            if (intentScheme != null) {
                intentScheme.doAction(mContext, true);
                return;
            }
            CustomHttpScheme customHttpScheme = CustomHttpSchemeFactory.parseScheme(Uri.parse(url));
            if (customHttpScheme != null) {
                customHttpScheme.doAction(mContext);
                return;
            }
            // No scheme matched: the SEARCH tab position is stored under the account key before
            // RootActivity starts with NEW_TASK.
            AccountDatastore.setKKValue("ACCOUNT", "LAST_STARTED_TAB_POSITION", RootActivity.RootActivityTab.SEARCH.getPosition());
            Intent rootActivityIntent = new Intent(mContext, RootActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(rootActivityIntent);
        }
    }
}

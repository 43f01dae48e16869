/*
 * Keeps a single badge-count notification on its own channel, remembering only the user id of the
 * latest update. A push qualifies when it has no sound but has both a group uid and a uid; it is
 * turned into an ADD intent and handled in place. Clicking opens the app at the root path; CLICK,
 * READ and DELETE all empty the stored list, and READ also removes the notification. A count of
 * zero cancels the notification instead of showing one.
 */
package com.melvodor.nakamap.notification.component;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.melvodor.libnakamap.datastore.AccountDatastore;
import com.melvodor.libnakamap.value.PushNotificationValue;
import com.melvodor.libnakamap.value.UserValue;
import com.melvodor.nakamap.R;
import com.melvodor.nakamap.components.PathRouter;
import com.melvodor.nakamap.notification.NotificationActionService;
import com.melvodor.nakamap.notification.NotificationChannelRegister;
import com.melvodor.nakamap.notification.StatusBar;

import java.io.Serializable;
import java.util.ArrayList;

import timber.log.Timber;

public class BadgeNotificationComponent extends StatusBar.NotificationComponent {

    /**
     * Datastore key for the stored list, which holds exactly one BadgeNotificationData after any
     * add or update.
     */
    private static final String DATA_KEY = "BADGE_NOTIFICATIONS";
    /**
     * Notification id; the PendingIntent request codes below are derived from it.
     */
    private static final int ID = 6000;

    private static class BadgeNotificationData implements Serializable {
        private static final long serialVersionUID = 1L;
        String userId;
    }

    /**
     * Distinct request codes keep the click and delete PendingIntents apart, since intents that
     * differ only in extras would otherwise resolve to the same PendingIntent.
     */
    private static final int PENDING_INTENT_DELETE = ID + 1;
    private static final int PENDING_INTENT_CLICK = ID + 2;

    private interface Extra {
        String GROUP_ID = "group_id";
        String USER_ID = "user_id";
        String BADGE = "badge";
    }

    public BadgeNotificationComponent(StatusBar statusBar, Context context) {
        super(context, statusBar, ID, StatusBar.Component.BADGE, DATA_KEY);
    }

    /**
     * A badge push is silent (empty sound) and names both a group and a user; a null value is
     * rejected first.
     */
    public static boolean isBadgeNotification(PushNotificationValue value) {
        // not badge push notification
        if (value == null) {
            return false;
        }
        if (!TextUtils.isEmpty(value.sound)) {
            return false;
        }
        if (TextUtils.isEmpty(value.groupUid)) {
            return false;
        }
        return !TextUtils.isEmpty(value.uid);
    }

    /**
     * Sends a READ command to clear the stored badge and cancel its notification.
     */
    public static void resetBadge(@NonNull Context context) {
        // Goes through NotificationActionService rather than an instance, so only a Context is
        // needed.
        final Intent intent = new Intent(context, NotificationActionService.class);
        intent.setAction(StatusBar.ACTION);
        final Bundle bundle = new Bundle();
        bundle.putSerializable(StatusBar.EXTRAS_COMPONENT, StatusBar.Component.BADGE);
        bundle.putSerializable(StatusBar.EXTRAS_COMMAND, Command.READ);
        intent.putExtras(bundle);
        context.startService(intent);
    }

    @Override
    protected void onRequestNotificationImpl(PushNotificationValue value, ArrayList<Serializable> data) {
        if (!isBadgeNotification(value)) {
            return;
        }
        // The ADD intent is handled directly instead of being sent, so its change lands in the
        // list that onRequestNotification saves right after.
        this.handleIntentActionImpl(createCommandIntent(mContext, Command.ADD, getNotificationExtras(value)), data);
        Timber.i("add Badge notification count:" + value.badge);
    }

    @Override
    protected boolean handleIntentActionImpl(final Intent intent, final ArrayList<Serializable> data) {
        if (intent == null) {
            return false;
        }
        final Bundle extras = intent.getExtras();
        // Relies on extras being present; intents from createCommandIntent and resetBadge always
        // carry a bundle.
        final Command command = (Command) extras.getSerializable(StatusBar.EXTRAS_COMMAND);
        if (command == null) {
            return false;
        }
        Timber.i("handleIntentActionImpl.");
        switch (command) {
            case CLICK:
                Timber.i("handel clicked");
                Bundle bundle = new Bundle();
                bundle.putString("path", "/");
                // Uses the router when isNotStartingApp() is true, otherwise starts RootActivity
                // in a cleared task; either way the target path is "/".
                if (NotificationActionService.isNotStartingApp()) {
                    PathRouter.startPath(bundle);
                } else {
                    startRootActivity(bundle);
                }
                Timber.i("launching grouplist");
                data.clear();
                break;
            case READ:
                Timber.i("read !!");
                data.clear();
                cancelNotification();
                //no break, falls through to DELETE
            case DELETE:
                Timber.i("deleted!!");
                data.clear();
                break;

            // Replaces the stored entry and shows or cancels the notification according to the
            // count in the extras.
            case ADD:
                Timber.i("handle addNotification.");
                addNotification(extras, data);
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * Same load, update, save sequence as handleIntent, reached from StatusBar only with a
     * positive count.
     */
    public void updateBadgeNotification(@NonNull String userId, int badge) {
        final ArrayList<Serializable> data = loadData();
        updateNotification(badge, userId, data);
        saveData(data);
    }

    private void addNotification(@NonNull Bundle extras, @NonNull ArrayList<Serializable> data) {
        final BadgeNotificationData badgeNotificationData = new BadgeNotificationData();
        badgeNotificationData.userId = extras.getString(Extra.USER_ID);
        // Clearing first keeps the list to one entry, the most recent user id.
        data.clear();
        data.add(0, badgeNotificationData);

        int badge = extras.getInt(Extra.BADGE);
        final NotificationCompat.Builder notificationBuilder = setupNotificationCompat(badge);
        executeNotification(notificationBuilder);
    }

    private void updateNotification(int badge, @NonNull String userId, @NonNull ArrayList<Serializable> data) {
        final BadgeNotificationData badgeNotificationData = new BadgeNotificationData();
        badgeNotificationData.userId = userId;
        data.clear();
        data.add(0, badgeNotificationData);

        final NotificationCompat.Builder notificationBuilder = setupNotificationCompat(badge);
        executeNotification(notificationBuilder);
    }

    private Bundle getNotificationExtras(PushNotificationValue value) {
        final Bundle bundle = new Bundle();
        bundle.putString(Extra.GROUP_ID, value.groupUid);
        bundle.putString(Extra.USER_ID, value.uid);
        bundle.putInt(Extra.BADGE, value.badge);
        return bundle;
    }

    private NotificationCompat.Builder setupNotificationCompat(int badge) {
        // Zero means nothing is unread, so the current notification is removed and the null return
        // makes executeNotification do nothing.
        if (badge == 0) {
            Timber.i("cancel");
            cancelNotification();
            return null;
        }

        // With flags 0, an existing PendingIntent with the same request code and matching intent
        // is reused as it is.
        final PendingIntent clickPendingIntent = PendingIntent.getService(mContext, PENDING_INTENT_CLICK, createCommandIntent(mContext, Command.CLICK, null), 0);
        final PendingIntent deletePendingIntent = PendingIntent.getService(mContext, PENDING_INTENT_DELETE, createCommandIntent(mContext, Command.DELETE, null), 0);

        final NotificationChannelRegister.ChannelType channelType = NotificationChannelRegister.ChannelType.BADGE;
        final NotificationCompat.Builder notificationCompat = channelType.createNotificationBuilder(mContext);
        notificationCompat.setAutoCancel(true)
                .setDeleteIntent(deletePendingIntent)
                .setContentIntent(clickPendingIntent)
                .setSmallIcon(R.drawable.lobi_icn_launcher_transparent)
                .setColor(mContext.getResources().getColor(R.color.lobi_orange));

        // A count of 1 uses the singular string; any other count is formatted into the plural one,
        // so 5 puts 5 into the title.
        String title = badge == 1 ?
                mContext.getString(R.string.lobi_you_have_unread_messages_in_a) :
                mContext.getString(R.string.lobi_you_have_unread_messages_in__int_, badge);
        notificationCompat.setContentTitle(title);
        // Without a signed-in user the content text falls back to the lobi_lobi string and no icon
        // is loaded.
        UserValue userValue = AccountDatastore.getCurrentUser();
        if (userValue != null) {
            notificationCompat.setContentText(userValue.getName());
        } else {
            notificationCompat.setContentText(mContext.getString(R.string.lobi_lobi));
        }
        notificationCompat.setWhen(System.currentTimeMillis());
        // The load runs synchronously, so the large icon is set before the builder is returned.
        if (userValue != null) {
            startLoadingImage(userValue.getIcon(), notificationCompat);
        }

        Timber.i("notify!");
        return notificationCompat;
    }
}

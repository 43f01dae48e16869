/*
 * Groups every push that no other component claims (shouts, local, badge and live pushes are
 * excluded) into one status-bar notification with an inbox list of up to seven lines, newest
 * first. A push enters through onRequestNotificationImpl. That method turns the push into an ADD
 * command intent and passes it to handleIntentActionImpl. The same handler also takes the CLICK,
 * DELETE and READ commands that come back through NotificationActionService from the pending
 * intents and from delete(). The list passed in by the base class is the shared state that every
 * command edits. After each edit, setupNotificationCompat rebuilds the whole notification from
 * that list, or cancels it when the list is empty.
 */
package com.melvodor.nakamap.notification.component;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.melvodor.libnakamap.datastore.AccountDatastore;
import com.melvodor.libnakamap.utils.DeviceUtil;
import com.melvodor.libnakamap.value.PushNotificationValue;
import com.melvodor.libnakamap.value.UserValue;
import com.melvodor.nakamap.R;
import com.melvodor.nakamap.components.PathRouter;
import com.melvodor.nakamap.notification.NotificationActionService;
import com.melvodor.nakamap.notification.NotificationChannelRegister;
import com.melvodor.nakamap.notification.StatusBar;
import com.melvodor.nakamap.notification.live.LiveInfoNotificationHandler;
import com.melvodor.nakamap.utils.NotificationSoundUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

import timber.log.Timber;

// なかまっぷのpushのみ
public class MiscNotificationComponent extends StatusBar.NotificationComponent {
    /**
     * addNotification trims the list to this many entries, dropping the oldest first, so the inbox
     * never shows more than seven lines.
     */
    private static final int LINES_MAX = 7;
    private static final int ID = 4000;
    private static final String DATA_KEY = "MISC_NOTIFICATIONS";
    /**
     * Longer names are cut to seven characters plus an ellipsis, so a shown name is at most eight
     * characters.
     */
    private static final int NAME_LENGTH_MAX = 8;
    /**
     * The owner name is wrapped in bold HTML, and getMessage parses the result with Html.fromHtml.
     */
    private static final String MESSAGE_FORMAT = "<b>%s</b> %s";

    /**
     * Bundle keys shared by getNotificationExtras, which writes them, and the ADD path, which
     * reads them back.
     */
    private interface Extra {
        String MESSAGE = "message";
        String GROUP_ID = "group_id";
        String USER_ID = "user_id";
        String BADGE = "badge";
        String CHAT_OWNER_NAME = "chat_owner_name";
        String IS_SHOUT = "is_shout";
        String SETTING_SOUND_ID = "setting_sound_id";
    }

    /**
     * The click and delete intents differ only in extras, which do not count when Android matches
     * PendingIntents. The distinct request codes keep one from replacing the other.
     */
    private static final int PENDING_INTENT_DELETE = 4001;
    private static final int PENDING_INTENT_CLICK = 4002;

    private static final String EXTRAS_USER_ID = "extra_user_id";

    /**
     * One inbox line. count is a running total of adds since the list was last emptied, so it can
     * exceed the seven stored entries.
     */
    private static class MiscNotificationData implements Serializable {
        private static final long serialVersionUID = 1L;

        String message;
        String userId;
        String chatOwnerName;
        int count;
    }

    public MiscNotificationComponent(StatusBar statusBar, Context context) {
        super(context, statusBar, ID, StatusBar.Component.MISC, DATA_KEY);
    }

    @Override
    protected void onRequestNotificationImpl(PushNotificationValue notification, ArrayList<Serializable> dataList) {
        if (!isMiscNotification(notification))
            return;

        Intent intent = createCommandIntent(mContext, StatusBar.NotificationComponent.Command.ADD,
                getNotificationExtras(notification));
        handleIntentActionImpl(intent, dataList);
        Timber.i("add Misc " + notification.badge);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected boolean handleIntentActionImpl(Intent intent, ArrayList<Serializable> dataList) {
        if (null == intent)
            return false;

        Bundle extras = intent.getExtras();
        StatusBar.NotificationComponent.Command cmd =
                (StatusBar.NotificationComponent.Command) extras.getSerializable("command");
        if (null == cmd)
            return false;

        Timber.i("handle");
        switch (cmd) {
            case ADD:
                Timber.i("add");
                String userId = extras.getString(Extra.USER_ID);
                int badge = extras.getInt(Extra.BADGE);
                // getInt yields 0 for a missing badge, so an absent or zero badge leaves the badge
                // untouched.
                if (badge > 0) {
                    mStatusBar.updateBadgeNotification(userId, badge);
                }

                addNotification(extras, dataList);
                break;

            case CLICK:
                Timber.i("clicked!!");
                // 最新からさかのぼってすべて削除
                Bundle data = new Bundle();
                data.putString("path", "/");
                if (dataList.size() > 0) {
                    data.putBoolean("open_notification", true);
                }
                if (NotificationActionService.isNotStartingApp()) {
                    PathRouter.startPath(data);
                } else {
                    startRootActivity(data);
                }
                Timber.i("launching grouplist");
                dataList.clear();
                break;

            case READ:
                Timber.i("read!!");
                String targetUserId = extras.getString(EXTRAS_USER_ID);
                // Every entry from that user is removed. With an empty id nothing is removed, but
                // the notification is still reposted without alerting, and it is cancelled if the
                // list is now empty.
                if (!TextUtils.isEmpty(targetUserId)) {
                    Iterator<Serializable> itr = dataList.iterator();
                    while (itr.hasNext()) {
                        Serializable item = itr.next();
                        MiscNotificationData data2 = (MiscNotificationData) item;
                        if (data2.userId.equals(targetUserId)) {
                            itr.remove();
                        }
                    }
                }
                updateNotification(dataList);
                break;

            case DELETE:
                // Sent when the user dismisses the notification, which is already gone, so only
                // the stored entries are dropped.
                Timber.i("deleted!!");
                dataList.clear();
                break;

            default:
                return false;
        }
        return true;
    }

    /**
     * A catch-all: a push is "misc" exactly when none of the four other component checks accepts
     * it, so the order of the checks does not change the result.
     */
    public static boolean isMiscNotification(PushNotificationValue notification) {
        if (ShoutNotificationComponent.isRealShout(notification))
            return false;
        if (LocalNotificationComponent.isLocalNotification(notification))
            return false;
        if(BadgeNotificationComponent.isBadgeNotification(notification))
            return false;
        if(LiveInfoNotificationHandler.isLiveNotification(notification))
            return false;

        return true;
    }

    @SuppressWarnings("unchecked")
    private void addNotification(Bundle extas, ArrayList<Serializable> dataList) {
        MiscNotificationData data = new MiscNotificationData();
        data.userId = extas.getString(Extra.USER_ID);
        data.message = extas.getString(Extra.MESSAGE);
        data.chatOwnerName = extas.getString(Extra.CHAT_OWNER_NAME);
        Timber.i("[" + data.message + "] -> DATA(" + dataList.size() + ")");

        if (0 < dataList.size()) {
            MiscNotificationData latestData = (MiscNotificationData) dataList.get(0);
            data.count = latestData.count + 1;
        } else {
            data.count = 1;
        }

        dataList.add(0, data);
        while (LINES_MAX < dataList.size()) {
            dataList.remove(dataList.size() - 1);
        }
        // Only a new push alerts, with the push's sound id; updateNotification rebuilds with no
        // alert and no sound.
        NotificationCompat.Builder builder = setupNotificationCompat(true, extas.getString(Extra.SETTING_SOUND_ID), dataList);
        executeNotification(builder);
    }

    private void updateNotification(ArrayList<Serializable> dataList) {
        executeNotification(setupNotificationCompat(false, null, dataList));
    }

    private static Bundle getNotificationExtras(PushNotificationValue notification) {
        Bundle extras = new Bundle();

        // isMiscNotification has already rejected real shouts, so on the onRequestNotificationImpl
        // path a message is always stored. It is the plain message when the push has no sound, and
        // chatMessage otherwise.
        if (!ShoutNotificationComponent.isRealShout(notification)) {
            String message;
            if (TextUtils.isEmpty(notification.sound)) {
                message = notification.message;
            } else {
                message = notification.chatMessage;
            }
            extras.putString(Extra.MESSAGE, message);
        }

        extras.putString(Extra.GROUP_ID, notification.groupUid);
        extras.putString(Extra.USER_ID, notification.uid);
        extras.putInt(Extra.BADGE, notification.badge);
        extras.putString(Extra.CHAT_OWNER_NAME, notification.chatOwner);
        // These three types are flagged even when the push lacks an owner or a sound, which is
        // what made it miss the shout component.
        extras.putBoolean(Extra.IS_SHOUT, "cs".equals(notification.type) || "cvo".equals(notification.type) || "live_shout".equals(notification.type));
        extras.putString(Extra.SETTING_SOUND_ID, notification.sound);

        return extras;
    }

    /**
     * Asks NotificationActionService to run READ for this user's entries. Nothing is sent when the
     * context is null.
     */
    public static void delete(Context context, String userId) {
        if (null == context)
            return;

        Intent intent = new Intent(context, NotificationActionService.class);
        intent.setAction("com.melvodor.nakamap.ACTION_STATUS_BAR");
        Bundle extras = new Bundle();
        extras.putSerializable("component", StatusBar.Component.MISC);
        extras.putSerializable("command",
                StatusBar.NotificationComponent.Command.READ);
        extras.putString(EXTRAS_USER_ID, userId);
        intent.putExtras(extras);
        context.startService(intent);
    }

    private CharSequence getMessage(MiscNotificationData info) {
        String who = info.chatOwnerName;
        String msg = info.message;
        if (null == msg)
            msg = "";

        // Without an owner name, the name is taken from the text before the first colon. For
        // example, "Taro:hi:x" gives the name "Taro" and the message "hi:x".
        if (TextUtils.isEmpty(who)) {
            int len = msg.indexOf(":");
            if (-1 < len) {
                who = msg.substring(0, len);
                msg = msg.substring(len + 1);
            }
        }
        if (null == who)
            who = "";

        // Example: "Yamada Hanako" (13 chars) becomes "Yamada " plus "…".
        if (NAME_LENGTH_MAX < who.length()) {
            who = who.substring(0, NAME_LENGTH_MAX - 1);
            who += "\u2026";
        }
        // Markup in both parts is stripped before they go into the bold template.
        who = Html.fromHtml(who).toString();
        msg = Html.fromHtml(msg).toString();
        return Html.fromHtml(String.format(MESSAGE_FORMAT, who, msg));
    }

    /**
     * Returns null after cancelling when the list is empty. Otherwise it builds a notification for
     * the whole list, taking its header from the newest entry.
     */
    private NotificationCompat.Builder setupNotificationCompat(boolean needAlart, String soundId, ArrayList<Serializable> dataList) {
        NotificationCompat.Builder builder = null;
        if (0 == dataList.size()) {
            Timber.i("cancel");
            cancelNotification();
            return builder;
        }


        // 削除時のPending intentを作成
        PendingIntent pendingIntentClick = PendingIntent.getService(mContext, PENDING_INTENT_CLICK,
                createCommandIntent(mContext, StatusBar.NotificationComponent.Command.CLICK, null), 0);
        PendingIntent pendingIntentDelete = PendingIntent.getService(mContext, PENDING_INTENT_DELETE,
                createCommandIntent(mContext, StatusBar.NotificationComponent.Command.DELETE, null), 0);

        // ビルダーの作成
        builder = NotificationChannelRegister.ChannelType.DEFAULT.createNotificationBuilder(mContext);
        builder
                .setAutoCancel(true)
                .setDeleteIntent(pendingIntentDelete)
                .setContentIntent(pendingIntentClick)
                .setSmallIcon(R.drawable.lobi_icn_launcher_transparent)
                .setColor(mContext.getResources().getColor(R.color.lobi_orange));

        MiscNotificationData data = (0 < dataList.size()) ? (MiscNotificationData) dataList.get(0) : null;

        UserValue user = null;
        // ヘッダー
        if (null != data) {
            // The newest entry's user supplies the summary name and the large icon. When no user
            // is found, the app name is used and no icon is loaded.
            user = AccountDatastore.getUser(data.userId);
        } else {
            user = AccountDatastore.getCurrentUser();
        }
        String title = (String) mContext.getText(R.string.lobi_notification);
        builder.setContentTitle(title);

        // 本文
        if (null != data) {
            // アイテムリスト
            NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
            // Lines follow list order, newest first, so the expanded view reads from the latest
            // down.
            for (Serializable item : dataList) {
                MiscNotificationData localData = (MiscNotificationData) item;
                style.addLine(getMessage(localData));
                Timber.i("- " + localData.message);
            }
            String appName = mContext.getString(R.string.lobi_lobi);
            style.setSummaryText(user != null ? user.getName() : appName);
            builder.setStyle(style);

            // 最新のメッセージ
            builder.setContentText(getMessage(data));
        } else {
            if (null != user) {
                builder.setContentText(user.getName());
            } else {
                builder.setContentText(mContext.getString(R.string.lobi_lobi));
            }
        }

        setHeadsUpNotification(builder, needAlart, data, title);

        // On Oreo and later the notification channel governs lights, sound and vibration, so these
        // defaults are set only on older devices.
        if (!DeviceUtil.hasOreo()) {
            // フラグの設定
            int flags = 0;
            boolean notStartingApp = NotificationActionService.isNotStartingApp();
            // Lights are added only when NotificationActionService.isNotStartingApp() is true.
            boolean needFlag = notStartingApp && null != data;
            if (needFlag) flags |= Notification.DEFAULT_LIGHTS;

            // 音の設定
            boolean needSound = !TextUtils.isEmpty(soundId);
            if (needSound) {
                Uri soundUri = NotificationSoundUtil.getUri(mContext, soundId);
                if (null != soundUri) {
                    builder.setSound(soundUri);
                } else {
                    flags |= Notification.DEFAULT_SOUND;
                }
            }

            // バイブレーションの設定
            if (needSound && notStartingApp) {
                flags |= Notification.DEFAULT_VIBRATE;
            }

            builder.setDefaults(flags);
        }

        // 数
        if (null != data && 1 < data.count) {
            builder.setNumber(data.count);
        }
        // 時間
        builder.setWhen(System.currentTimeMillis());

        if (null != user) {
            startLoadingImage(user.getIcon(), builder);
        }

        Timber.i("notify!");
        return builder;
    }

    private void setHeadsUpNotification(NotificationCompat.Builder builder, boolean needSound, MiscNotificationData data, String title) {
        // Raising the priority gives a heads-up display only before Oreo; later versions take this
        // from the channel.
        if (needSound) {
            if (!DeviceUtil.hasOreo()) {
                builder.setPriority(Notification.PRIORITY_HIGH);
            }
        }
    }
}

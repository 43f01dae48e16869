/*
 * Shows chat shouts (pushes of type cs, cvo or live_shout that carry an owner and a sound) as one
 * notification that displays a single entry at a time. Entries are prepended to the list passed in
 * by the base class, and the list has no size cap. setupNotificationCompat stores the shown index
 * in TransactionDatastore under NOTIFICATION/SHOUT_SELECT_CURSOR. The previous and next actions
 * send DISPLAY with a direction, and CLICK reads that stored cursor back to decide which entry to
 * open. The cursor is saved on every build, so a command always acts on the entry shown by the
 * most recent build.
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

import com.crashlytics.android.Crashlytics;
import com.melvodor.libnakamap.datastore.AccountDatastore;
import com.melvodor.libnakamap.datastore.TransactionDatastore;
import com.melvodor.libnakamap.exception.NakamapException;
import com.melvodor.libnakamap.utils.DeviceUtil;
import com.melvodor.libnakamap.value.GroupDetailValue;
import com.melvodor.libnakamap.value.PushNotificationValue;
import com.melvodor.nakamap.R;
import com.melvodor.nakamap.activity.chat.ChatActivity;
import com.melvodor.nakamap.activity.group.RootActivity;
import com.melvodor.nakamap.components.ImageLoaderView;
import com.melvodor.nakamap.components.PathRouter;
import com.melvodor.nakamap.live.LiveThreadBaseActivity;
import com.melvodor.nakamap.notification.NotificationActionService;
import com.melvodor.nakamap.notification.NotificationChannelRegister;
import com.melvodor.nakamap.notification.StatusBar;
import com.melvodor.nakamap.utils.NotificationSoundUtil;
import com.melvodor.nakamap.voice.VoiceChatActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

import timber.log.Timber;

// なかまっぷのshout通知や本アプリのPush通知
public class ShoutNotificationComponent extends StatusBar.NotificationComponent {
    private static final int ID = 3000;
    private static final String DATA_KEY = "SHOUT_NOTIFICATIONS";
    /**
     * Example: group "Foo", owner "Ken", message "hi" gives "Foo-Ken:hi".
     */
    private static final String FORMAT_TICKER = "%s-%s:%s";
    private static final String MESSAGE_FORMAT = "<b>%s</b> %s";
    private static final int NAME_LENGTH_MAX = 8;

    /**
     * Bundle keys that getNotificationExtras writes and addNotification reads back.
     */
    private interface Extra {
        String MESSAGE = "message";
        String GROUP_ID = "group_id";
        String GROUP_NAME = "group_name";
        String USER_ID = "user_id";
        String CHAT_OWNER_NAME = "chat_owner_name";
        String IMAGE = "image";
        String BADGE = "badge";
        String SOUND_ID = "sound_id";
        String CHAT_ID = "chat_id";
        String IS_VOICE = "is_voice";
        String IS_LIVE = "is_live";
    }

    /**
     * One shout. when is the time it was added. isVoice is a boxed Boolean, so CLICK checks it for
     * null before unboxing.
     */
    private static class ShoutNotificationData implements Serializable {
        private static final long serialVersionUID = 1L;

        long when;
        String groupId;
        String userId;
        String message;
        String chatOwnerName;
        String groupName;
        String soundId;
        String chatId;
        Boolean isVoice;
        boolean isLive;
    }

    /**
     * Previous and next differ only in their direction extra, which Android ignores when matching
     * PendingIntents. With flags 0, an existing match is reused unchanged, so each action needs
     * its own request code.
     */
    private static final int PENDING_INTENT_DELETE = 3001;
    private static final int PENDING_INTENT_DISPLAY_NEXT = 3002;
    private static final int PENDING_INTENT_DISPLAY_PREV = 3003;
    private static final int PENDING_INTENT_CLICK = 3004;

    /**
     * +1 moves toward older entries (higher index) and -1 toward newer ones.
     */
    private static final String EXTRAS_DIRECTION = "extra_direction";

    private static final String EXTRA_GROUP_ID = "extra_group_id";

    public ShoutNotificationComponent(StatusBar statusBar, Context context) {
        super(context, statusBar, ID, StatusBar.Component.SHOUT, DATA_KEY);
    }

    @Override
    protected void onRequestNotificationImpl(PushNotificationValue notification, ArrayList<Serializable> dataList) {
        // Pushes of shout type that lack an owner or a sound are rejected here and handled as misc
        // pushes.
        if (!isRealShout(notification))
            return;

        Intent intent = createCommandIntent(mContext, StatusBar.NotificationComponent.Command.ADD,
                getNotificationExtras(notification));
        handleIntentActionImpl(intent, dataList);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected boolean handleIntentActionImpl(Intent intent, ArrayList<Serializable> dataList) {
        if (null == intent) {
            return false;
        }

        Bundle extras = intent.getExtras();
        StatusBar.NotificationComponent.Command cmd = (StatusBar.NotificationComponent.Command) extras.getSerializable("command");
        if (null == cmd) {
            return false;
        }
        switch (cmd) {
            case ADD:
                String userId = extras.getString(Extra.USER_ID);
                int badge = extras.getInt(Extra.BADGE);
                // A missing badge reads as 0 and is skipped.
                if (badge > 0) {
                    mStatusBar.updateBadgeNotification(userId, badge);
                }

                addNotification(extras, dataList);
                break;
            case CLICK:
                // The cursor saved by the last build selects the entry to open. The list is not
                // cleared and auto-cancel is off, so the notification stays after the tap.
                Integer cursor = TransactionDatastore.getKKValue("NOTIFICATION", "SHOUT_SELECT_CURSOR", 0);
                if (0 <= cursor && dataList.size() > cursor) {
                    ShoutNotificationData param = ((ShoutNotificationData) dataList.get(cursor));
                    String targetUserId = param.userId;
                    String groupId = param.groupId;
                    GroupDetailValue groupDetail = TransactionDatastore.getGroupDetail(groupId);
                    if (null != groupDetail) {
                        // With the isNotStartingApp flag set, the root path starts first.
                        // Otherwise the paths above root are removed, so the chat opens directly
                        // over the root.
                        if (NotificationActionService.isNotStartingApp()) {
                            PathRouter.startPath("/");
                        } else {
                            PathRouter.removePathsGreaterThan("/");
                        }
                        // The voice flag wins over the live flag, and any other entry opens the
                        // ordinary chat.
                        if (param.isVoice != null && param.isVoice) {
                            VoiceChatActivity.startActivity(mContext, groupId, param.chatId);
                        } else if (param.isLive) {
                            LiveThreadBaseActivity.startActivity(mContext, groupId, param.chatId);
                        } else {
                            ChatActivity.startChat(groupDetail);
                        }
                    } else {
                        // Without cached group details the chat cannot open. The entry is dropped,
                        // the user is sent home, and the rest is reshown from the newest entry, or
                        // cancelled if none is left.
                        Crashlytics.logException(new NakamapException.Error(
                                new StringBuilder("ShoutNotificationComponent#handleIntentActionImpl")
                                        .append(" Group not found.")
                                        .append(" groupId:").append(groupId)
                                        .append(" userId:").append(targetUserId)
                                        .append(" intent:").append(intent)
                                        .toString()));
                        launchHomeScreen();
                        dataList.remove(param);
                        updateNotification(dataList, 0);
                    }
                }
                else {
                    // A stale cursor, for example 2 with a list of 2, falls back to the home
                    // screen and the newest entry.
                    Crashlytics.logException(new NakamapException.Error(
                            new StringBuilder("ShoutNotificationComponent#handleIntentActionImpl")
                                    .append(" Cursor is out of bounds.")
                                    .append(" cursor:").append(cursor)
                                    .append(" list.size():").append(dataList.size())
                                    .append(" intent:").append(intent)
                                    .toString()));
                    launchHomeScreen();
                    updateNotification(dataList, 0);
                }
                break;


            case DELETE:
                dataList.clear();
                break;

            // Example: with 3 entries and cursor 0, "previous" gives 0 + 1 = 1 and shows the
            // next-older entry. A result of -1 or 3 is ignored, and both the notification and the
            // stored cursor stay as they are.
            case DISPLAY:
                int direction = extras.getInt(EXTRAS_DIRECTION);
                int index = (TransactionDatastore.getKKValue("NOTIFICATION",
                        "SHOUT_SELECT_CURSOR", 0)).intValue();
                index += direction;
                if (0 <= index && index < dataList.size()) {
                    updateNotification(dataList, index);
                }
                break;


            case READ:
                // Removes every shout from the given group, then reshows from the newest without
                // alerting, or cancels when none remain.
                String targetGroupId = extras.getString(EXTRA_GROUP_ID);
                Iterator<Serializable> itr = dataList.iterator();
                while (itr.hasNext()) {
                    Serializable item = itr.next();
                    ShoutNotificationData data2 = (ShoutNotificationData) item;
                    if (data2.groupId.equals(targetGroupId)) {
                        itr.remove();
                    }
                }
                updateNotification(dataList, 0);
                break;

            default:
                return false;
        }
        return true;
    }

    /**
     * The home tab's position is stored before the root activity starts, which it does here with
     * an empty bundle.
     */
    private void launchHomeScreen() {
        AccountDatastore.setKKValue(
                "ACCOUNT",
                "LAST_STARTED_TAB_POSITION",
                RootActivity.RootActivityTab.HOME.getPosition());
        startRootActivity(new Bundle());
    }

    /**
     * All three conditions must hold: a shout type, a non-empty owner and a non-empty sound id.
     */
    public static boolean isRealShout(PushNotificationValue notification) {
        return ("cs".equals(notification.type) || "cvo".equals(notification.type) || "live_shout".equals(notification.type)) &&
                !TextUtils.isEmpty(notification.chatOwner) && !TextUtils.isEmpty(notification.sound);
    }

    /**
     * Asks the service to run READ for one group's shouts. Unlike the misc version, this has no
     * null check on the context.
     */
    public static void delete(Context context, String groupId) {
        Intent intent = new Intent(context, NotificationActionService.class);
        intent.setAction("com.melvodor.nakamap.ACTION_STATUS_BAR");
        Bundle extras = new Bundle();
        extras.putSerializable("component", StatusBar.Component.SHOUT);
        extras.putSerializable("command",
                StatusBar.NotificationComponent.Command.READ);
        extras.putString(EXTRA_GROUP_ID, groupId);
        intent.putExtras(extras);
        context.startService(intent);
    }

    @SuppressWarnings("unchecked")
    protected void addNotification(Bundle extras, ArrayList<Serializable> dataList) {
        ShoutNotificationData data = new ShoutNotificationData();
        data.groupId = extras.getString(Extra.GROUP_ID);
        data.userId = extras.getString(Extra.USER_ID);
        data.message = extras.getString(Extra.MESSAGE);
        data.chatOwnerName = extras.getString(Extra.CHAT_OWNER_NAME);
        data.groupName = extras.getString(Extra.GROUP_NAME);
        data.when = System.currentTimeMillis();
        data.soundId = extras.getString(Extra.SOUND_ID);
        data.chatId = extras.getString(Extra.CHAT_ID);
        // getBoolean yields false for a missing key, so isVoice is never null for entries made
        // here.
        data.isVoice = extras.getBoolean(Extra.IS_VOICE);
        data.isLive = extras.getBoolean(Extra.IS_LIVE);

        dataList.add(0, data);
        NotificationCompat.Builder builder = setupNotificationCompat(true, dataList, 0);
        executeNotification(builder);
    }

    private void updateNotification(ArrayList<Serializable> dataList, int cursor) {
        NotificationCompat.Builder builder = setupNotificationCompat(false, dataList, cursor);
        executeNotification(builder);
    }

    private static Bundle getNotificationExtras(PushNotificationValue notification) {
        Bundle extras = new Bundle();

        extras.putString(Extra.MESSAGE, notification.chatMessage);
        extras.putString(Extra.GROUP_ID, notification.groupUid);
        extras.putString(Extra.USER_ID, notification.uid);
        extras.putString(Extra.CHAT_OWNER_NAME, notification.chatOwner);
        extras.putString(Extra.GROUP_NAME, notification.groupName);
        extras.putString(Extra.IMAGE, notification.image);
        extras.putString(Extra.SOUND_ID, notification.sound);
        extras.putInt(Extra.BADGE, notification.badge);
        extras.putString(Extra.CHAT_ID, notification.groupChatId);
        // cvo marks a voice chat and live_shout a live thread, and CLICK uses these flags to
        // choose the screen. A plain cs sets neither.
        extras.putBoolean(Extra.IS_VOICE, "cvo".equals(notification.type));
        extras.putBoolean(Extra.IS_LIVE, "live_shout".equals(notification.type));

        return extras;
    }

    /**
     * chatOwnerName is not null-checked. isRealShout guarantees a non-empty owner for pushes added
     * through onRequestNotificationImpl. Long names are cut as in the misc component.
     */
    private CharSequence getMessage(ShoutNotificationData info) {
        String who = info.chatOwnerName;
        String msg = info.message;

        if (NAME_LENGTH_MAX < who.length()) {
            who = who.substring(0, NAME_LENGTH_MAX - 1);
            who += "\u2026";
        }
        who = Html.fromHtml(who).toString();
        msg = Html.fromHtml(msg).toString();
        return Html.fromHtml(String.format(MESSAGE_FORMAT, who, msg));
    }

    /**
     * Cancels the notification and returns null when the list is empty. Otherwise cursor must be a
     * valid index: callers pass 0 on a non-empty list, or an index DISPLAY has range-checked.
     */
    private NotificationCompat.Builder setupNotificationCompat(boolean needAlart, ArrayList<Serializable> dataList, int cursor) {
        NotificationCompat.Builder builder = null;
        if (0 == dataList.size()) {
            cancelNotification();
            return builder;
        }
        ShoutNotificationData data = (ShoutNotificationData) dataList.get(cursor);

        if (null == data) {
            Timber.e(new NakamapException.Error("invalid cursor value"));
            return null;
        }
        // Saved before building so that a later CLICK or DISPLAY acts on the entry this build
        // shows.
        TransactionDatastore.setKKValue("NOTIFICATION", "SHOUT_SELECT_CURSOR", cursor);

        builder = NotificationChannelRegister.ChannelType.SHOUT.createNotificationBuilder(mContext);

        // タップ時のPending intent作成
        PendingIntent pendingIntentClick = createClickPendingIndent();

        // 削除時のPending intentを作成
        PendingIntent pendingIntentDelete = createDeletePendingIntent();

        // setOnlyAlertOnce(!needAlart) keeps paging and READ rebuilds from alerting again, while a
        // new shout still alerts.
        builder.setAutoCancel(false)
                .setDeleteIntent(pendingIntentDelete)
                .setContentIntent(pendingIntentClick)
                .setSmallIcon(R.drawable.ic_stat_notify_shout_transparent)
                .setColor(mContext.getResources().getColor(R.color.lobi_orange))
                .setContentTitle(data.groupName)
                .setContentText(getMessage(data))
                .setOnlyAlertOnce(!needAlart);

        setDefaultSetting(builder, needAlart, data.soundId);

        setHeadsUpNotification(builder, needAlart, String.format(FORMAT_TICKER, data.groupName, data.chatOwnerName, data.message));

        setLargeIcon(builder, data.groupId);
        // The timestamp always comes from the newest entry, so paging does not change the shown
        // time.
        builder.setWhen(((ShoutNotificationData) dataList.get(0)).when);

        // Paging actions and the counter appear only when there are at least two shouts.
        if (1 < dataList.size()) {
            setAction(builder, dataList, cursor);
        }

        return builder;
    }

    private PendingIntent createClickPendingIndent() {
        return PendingIntent.getService(mContext, PENDING_INTENT_CLICK,
                createCommandIntent(mContext, StatusBar.NotificationComponent.Command.CLICK, null), 0);
    }

    private PendingIntent createDeletePendingIntent() {
        return PendingIntent.getService(mContext, PENDING_INTENT_DELETE,
                createCommandIntent(mContext, StatusBar.NotificationComponent.Command.DELETE, null), 0);
    }

    /**
     * Applies only before Oreo. With an alert, a resolvable sound id plays its URI and anything
     * else falls back to the default sound. Vibration is added when there is an alert and the
     * isNotStartingApp flag is true, and lights whenever that flag is true.
     */
    private void setDefaultSetting(NotificationCompat.Builder builder, boolean needAlart, String soundId) {
        boolean hasOreo = DeviceUtil.hasOreo();
        if (hasOreo) return;

        // フラグの設定
        int flags = 0;
        boolean needFlag = NotificationActionService.isNotStartingApp();
        if (needFlag) flags |= Notification.DEFAULT_LIGHTS;

        // 音の設定
        if (needAlart) {
            Uri soundUri = NotificationSoundUtil.getUri(mContext, soundId);
            if (null != soundUri) {
                builder.setSound(soundUri);
            } else {
                flags |= Notification.DEFAULT_SOUND;
            }
        }
        // バイブレーションの設定
        if (needAlart && needFlag) {
            flags |= Notification.DEFAULT_VIBRATE;
        }
        builder.setDefaults(flags);
    }

    private void setHeadsUpNotification(NotificationCompat.Builder builder, boolean needSound, String title) {
        if (needSound) {
            boolean hasOreo = DeviceUtil.hasOreo();
            if (!hasOreo) {
                builder.setPriority(Notification.PRIORITY_HIGH);
            }
        }
    }

    /**
     * The large icon comes from cached group details at the large icon size. When the group is not
     * cached, no icon is loaded.
     */
    private void setLargeIcon(NotificationCompat.Builder builder, String groupId) {
        String icon = null;
        GroupDetailValue group = TransactionDatastore.getGroupDetail(groupId);
        if (null != group) {
            icon = ImageLoaderView.getImageUrl(group.getIcon(),
                    mContext.getResources().getInteger(R.integer.lobi_icon_load_size_large));
        }
        if (null != icon) {
            startLoadingImage(icon, builder);
        }
    }

    /**
     * Both actions are added even at the ends of the list, since DISPLAY ignores a move out of
     * range.
     */
    private void setAction(NotificationCompat.Builder builder, ArrayList<Serializable> dataList, int cursor) {
        // previous
        Bundle data = new Bundle();
        data.putInt(EXTRAS_DIRECTION, 1);
        PendingIntent prevPendingIntent = PendingIntent.getService(mContext, PENDING_INTENT_DISPLAY_PREV,
                createCommandIntent(mContext, StatusBar.NotificationComponent.Command.DISPLAY, data), 0);
        builder.addAction(R.drawable.ic_stat_notify_prev, mContext.getString(R.string.lobi_previous), prevPendingIntent);

        // next
        data = new Bundle();
        data.putInt(EXTRAS_DIRECTION, -1);
        PendingIntent nextPendingIntent = PendingIntent.getService(mContext, PENDING_INTENT_DISPLAY_NEXT,
                createCommandIntent(mContext, StatusBar.NotificationComponent.Command.DISPLAY, data), 0);
        builder.addAction(R.drawable.ic_stat_notify_next, mContext.getString(R.string.lobi_next), nextPendingIntent);

        // count
        int max = dataList.size();
        // Newest is numbered highest. Example: with 5 entries, cursor 0 shows "5/5" and cursor 4,
        // the oldest, shows "1/5".
        int num = max - cursor;
        builder.setContentInfo(num + "/" + max);
    }
}

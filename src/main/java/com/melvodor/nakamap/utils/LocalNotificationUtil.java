/*
 * Keeps the unread mention count in a static field and refreshes it from getNotificationsV3, at
 * most once per interval. It broadcasts ACTION_REFRESH_NOTIFICATION through
 * NakamapBroadcastManager so that badge screens redraw. Read marks are timestamps in
 * AccountDatastore under the category NOTIFICATION, with keys ending in the user's uid. The
 * refresh counts the notifications created after the mention mark. exceptInstalledAppNotification
 * filters a notification list in place.
 */
package com.melvodor.nakamap.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.melvodor.libnakamap.datastore.AccountDatastore;
import com.melvodor.libnakamap.net.API;
import com.melvodor.libnakamap.net.APIRes;
import com.melvodor.libnakamap.net.builder.GetNotificationsV3ParamsBuilder;
import com.melvodor.libnakamap.utils.NakamapBroadcastManager;
import com.melvodor.libnakamap.value.NotificationValue;
import com.melvodor.libnakamap.value.UserValue;
import com.melvodor.nakamap.model.ApiNoopCallback;

import java.util.Iterator;
import java.util.List;

/**
 * The count of unread mentions (the badge on the notification icon) and the read marks of the
 * mention and news lists, per user.
 */
public class LocalNotificationUtil {
    public static final String ACTION_REFRESH_NOTIFICATION = "com.melvodor.nakamap.activity.group.REFRESH_NOTIFICATION";
    private static final String CATEGORY = "NOTIFICATION";
    private static final String KEY_LAST_READ_MENTION = "LAST_READ_MENTION_";
    private static final String KEY_LAST_READ_NEWS = "LAST_READ_NEWS_";
    /**
     * At most 20 notifications are requested, so the counted number never goes above 20.
     */
    private static final int FETCH_COUNT = 20;

    /**
     * Static, so it is shared by all screens; it starts at zero and is not stored anywhere else.
     */
    private static int sNumUnreadMentionNotifications;
    /**
     * Zero means no fetch has started yet or the last one failed, so the next call goes ahead
     * unless minIntervalMillis exceeds the current time.
     */
    private static long sLastFetchedAt;

    public interface FetchNotificationCallback {
        void onNotElapsedTime();

        void onFetchFailure();
    }

    /**
     * Counts the mentions newer than the read mark, at most once per minIntervalMillis.
     */
    public static void updateNumUnreadMentionNotificationFromServer(final Context context, final UserValue user,
                                                                   long minIntervalMillis, final FetchNotificationCallback callback) {
        final long now = System.currentTimeMillis();
        // For example, with minIntervalMillis 60000 and the last fetch 30000 ms ago, 30000 <
        // 60000, so the callback hears onNotElapsedTime and no request is sent.
        if (now - sLastFetchedAt < minIntervalMillis) {
            if (callback != null) {
                callback.onNotElapsedTime();
            }
            return;
        }
        // Set before the request, so calls made while it is in flight are throttled too.
        sLastFetchedAt = now;
        // The mark is read when the request starts; a mark set while the request is in flight is
        // not used for this count.
        final long lastReadAt = getLastReadNotificationMentionTime(user);
        API.getNotificationsV3(GetNotificationsV3ParamsBuilder.of(user).count(FETCH_COUNT).build(),
                new ApiNoopCallback<APIRes.GetNotificationsV3>() {
                    @Override
                    public void onResponse(APIRes.GetNotificationsV3 response) {
                        int count = 0;
                        for (NotificationValue value : response.notificationValue) {
                            // Strictly newer than the mark, which is stored in device millis. For
                            // example, with a mark of 1000 and dates 900, 1000 and 1100, the count
                            // is 1.
                            if (value.getCreatedDate() > lastReadAt) {
                                count++;
                            }
                        }
                        // Every successful fetch broadcasts, even when the count is unchanged; the
                        // callback is only used for throttling and failure.
                        updateNumUnreadMentionNotifications(context, count);
                    }

                    @Override
                    public void onError(int statusCode, String responseBody) {
                        onFailure();
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        onFailure();
                    }

                    @Override
                    public void onInvalidTokenError(String responseBody) {
                        onFailure();
                    }

                    private void onFailure() {
                        // Reset so that the next call fetches without waiting out the interval.
                        sLastFetchedAt = 0;
                        if (callback != null) {
                            callback.onFetchFailure();
                        }
                    }
                });
    }

    public static int getNumUnreadMentionNotifications() {
        return sNumUnreadMentionNotifications;
    }

    /**
     * Tells the screens showing the badge to redraw it.
     */
    public static void updateNumUnreadMentionNotifications(Context context, int num) {
        // Stored before the broadcast, so receivers that call getNumUnreadMentionNotifications
        // read the new value.
        sNumUnreadMentionNotifications = num;
        NakamapBroadcastManager.getInstance(context).sendBroadcast(new Intent(ACTION_REFRESH_NOTIFICATION));
    }

    public static long getLastReadNotificationMentionTime(UserValue user) {
        // The default 0 means never read, so every fetched mention counts as unread.
        return AccountDatastore.getKKValue(CATEGORY, KEY_LAST_READ_MENTION + AccountUtils.getUserUid(user), 0L);
    }

    public static void updateLastReadNotificationMentionTime(UserValue user) {
        // The mark is the device clock's current time.
        AccountDatastore.setKKValue(CATEGORY, KEY_LAST_READ_MENTION + AccountUtils.getUserUid(user), System.currentTimeMillis());
    }

    public static long getLastReadNotificationNewsTime(UserValue user) {
        return AccountDatastore.getKKValue(CATEGORY, KEY_LAST_READ_NEWS + AccountUtils.getUserUid(user), 0L);
    }

    public static void updateLastReadNotificationNewsTime(UserValue user) {
        AccountDatastore.setKKValue(CATEGORY, KEY_LAST_READ_NEWS + AccountUtils.getUserUid(user), System.currentTimeMillis());
    }

    /**
     * Drops the notifications that invite the user to install an app that is already installed
     * (their link is the app's store page).
     */
    public static void exceptInstalledAppNotification(Activity activity, List<NotificationValue> notifications) {
        if (activity == null || notifications == null) {
            return;
        }
        final Iterator<NotificationValue> iterator = notifications.iterator();
        while (iterator.hasNext()) {
            final String link = iterator.next().getLink();
            // Notifications with no link are kept.
            if (TextUtils.isEmpty(link)) {
                continue;
            }
            final Uri uri = Uri.parse(link);
            final String packageName = uri.isHierarchical() ? uri.getQueryParameter("id") : null;
            // A link counts as a store link by either the market scheme or the play.google.com
            // host.
            final boolean isStoreLink = "market".equals(uri.getScheme()) || "play.google.com".equals(uri.getHost());
            if (isStoreLink && packageName != null && AppUtil.isInstalledApp(activity, packageName)) {
                // Removing through the iterator edits the caller's list in place without a
                // ConcurrentModificationException; the list must support remove.
                iterator.remove();
            }
        }
    }
}

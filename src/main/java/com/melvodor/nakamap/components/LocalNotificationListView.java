/*
 * List view that forwards each of its calls to its LocalNotificationListAdapter.
 * getNotificationAdapter finds that adapter even when header or footer views have wrapped it. The
 * adapter must be set before any of these calls.
 */
package com.melvodor.nakamap.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.melvodor.libnakamap.value.NotificationValue;
import com.melvodor.nakamap.localnotification.LocalNotificationListAdapter;

import java.util.List;

/**
 * The list of mentions or news: pages are appended, rows newer than the last read time are
 * marked as new.
 */
public class LocalNotificationListView extends ListView {

    public LocalNotificationListView(Context context) {
        super(context);
    }

    public LocalNotificationListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private LocalNotificationListAdapter getNotificationAdapter() {
        // With header or footer views, getAdapter returns a HeaderViewListAdapter around the
        // adapter given to setAdapter, so it is unwrapped before the cast. Any other adapter type
        // makes the cast throw ClassCastException.
        ListAdapter adapter = getAdapter();
        if (adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        return (LocalNotificationListAdapter) adapter;
    }

    public void putNotifications(List<NotificationValue> notifications) {
        // A null page is ignored.
        if (notifications != null) {
            getNotificationAdapter().addNotifications(notifications);
        }
    }

    public boolean hasItem() {
        // Counts only the adapter's own rows; headers and footers are not included.
        return getNotificationAdapter().getCount() > 0;
    }

    public void setLastNoticeAt(long lastNoticeAt) {
        getNotificationAdapter().setLastNoticeAt(lastNoticeAt);
    }

    public void redrawNotificationView() {
        getNotificationAdapter().notifyDataSetChanged();
    }

    public void clear() {
        getNotificationAdapter().clear();
    }
}

package com.melvodor.nakamap.localnotification;

import android.app.Activity;

import com.melvodor.libnakamap.value.UserValue;
import com.melvodor.nakamap.R;

/**
 * Rows of the news list: the same rows as mentions, with the news banner image in place of the
 * user icon.
 */
public class LocalNotificationNewsListAdapter extends LocalNotificationListAdapter {

    public LocalNotificationNewsListAdapter(Activity activity, UserValue user) {
        super(activity, user);
    }

    @Override
    protected int getItemLayout() {
        return R.layout.lobi_notification_news_list_item;
    }
}

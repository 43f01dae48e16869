/*
 * Feeds a ListView with notification rows. Pages come in through addNotifications, which skips ids
 * already held, and clear empties both the list and the id set. getView fills icon, title, message
 * and date, and picks the background by comparing the created time with mLastNoticeAt. It runs
 * display hooks the first time LocalNotificationManager reports an id as unseen. A tap runs click
 * hooks, then hands the link to the intent scheme, the custom http scheme or a generic launcher,
 * in that order. Subclasses change only the row layout through getItemLayout.
 */
package com.melvodor.nakamap.localnotification;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melvodor.libnakamap.net.APIUtil;
import com.melvodor.libnakamap.value.HookActionValue;
import com.melvodor.libnakamap.value.NotificationValue;
import com.melvodor.libnakamap.value.UserValue;
import com.melvodor.nakamap.R;
import com.melvodor.nakamap.components.ImageLoaderView;
import com.melvodor.nakamap.components.NotificationTitleTextView;
import com.melvodor.nakamap.utils.IntentUtils;
import com.melvodor.nakamap.utils.TimeUtil;
import com.melvodor.nakamap.utils.schemes.http.CustomHttpScheme;
import com.melvodor.nakamap.utils.schemes.http.CustomHttpSchemeFactory;
import com.melvodor.nakamap.utils.schemes.intent.IntentScheme;
import com.melvodor.nakamap.utils.schemes.intent.IntentSchemeFactory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Rows of the mention list: who, what, when; a row newer than the last read time is highlighted.
 * A tap runs the row's click hooks and opens its link.
 */
public class LocalNotificationListAdapter extends BaseAdapter {
    protected final Activity mActivity;
    protected final UserValue mUser;
    private final List<NotificationValue> mNotifications = new ArrayList<>();
    /**
     * Ids of the entries in mNotifications, kept in step by addNotifications and clear.
     */
    private final Set<String> mIds = new HashSet<>();
    /**
     * Compared against each row's created date, so it must be on the same scale. It is 0 until
     * set, so any row with a positive date is highlighted. Setting it does not redraw by itself.
     */
    private long mLastNoticeAt;

    public LocalNotificationListAdapter(Activity activity, UserValue user) {
        mActivity = activity;
        mUser = user;
    }

    /**
     * Overridden by the news adapter to swap the row layout while keeping the same bindings.
     */
    protected int getItemLayout() {
        return R.layout.lobi_notification_list_item;
    }

    /**
     * Appends a page; a notification already in the list is not shown twice.
     */
    public void addNotifications(List<NotificationValue> notifications) {
        for (NotificationValue value : notifications) {
            // A null id is always added, since it cannot be matched. Set.add returns false for a
            // known id, so pages [a, b] then [b, c] yield a, b, c.
            if (value.getId() == null || mIds.add(value.getId())) {
                mNotifications.add(value);
            }
        }
        notifyDataSetChanged();
    }

    public void clear() {
        mNotifications.clear();
        mIds.clear();
        notifyDataSetChanged();
    }

    public void setLastNoticeAt(long lastNoticeAt) {
        mLastNoticeAt = lastNoticeAt;
    }

    @Override
    public int getCount() {
        return mNotifications.size();
    }

    @Override
    public NotificationValue getItem(int position) {
        return mNotifications.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions stand in as ids, so an id names a different row after clear or reordering.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Recycled rows are refilled below in full, including the click listener, so nothing
        // carries over from the row's previous use.
        if (view == null) {
            view = LayoutInflater.from(mActivity).inflate(getItemLayout(), parent, false);
        }
        final NotificationValue value = getItem(position);
        ImageLoaderView icon = (ImageLoaderView) view.findViewById(R.id.lobi_notification_list_item_icon);
        NotificationTitleTextView title = (NotificationTitleTextView) view.findViewById(R.id.lobi_notification_list_item_title);
        TextView message = (TextView) view.findViewById(R.id.lobi_notification_list_item_message);
        TextView date = (TextView) view.findViewById(R.id.lobi_notification_list_item_date);

        icon.loadImage(value.getIcon());
        NotificationValue.Title titleValue = value.getTitle();
        // A missing title or an empty template hides the title view.
        if (titleValue == null || TextUtils.isEmpty(titleValue.getTemplate())) {
            title.setVisibility(View.GONE);
        } else {
            title.setVisibility(View.VISIBLE);
            title.setupNotificationTitle(mActivity, titleValue.getTemplate(), titleValue.getItems());
        }
        message.setText(value.getMessage());
        date.setText(TimeUtil.getLongTimeSpan(mActivity, value.getCreatedDate()));
        // Only strictly newer rows are yellow; a row created exactly at mLastNoticeAt stays white.
        view.setBackgroundResource(value.getCreatedDate() > mLastNoticeAt
                ? R.drawable.lobi_background_yellow_selector : R.drawable.lobi_background_white_selector);
        view.setOnClickListener(v -> onClickNotification(value));
        // A notification's display hooks run the first time it is shown after the app started.
        if (LocalNotificationManager.markDisplayed(value.getId())) {
            // A null id never runs display hooks, because markDisplayed returns false for it.
            runHooks(value.getDisplayHook());
        }
        return view;
    }

    private static void runHooks(List<HookActionValue> hooks) {
        if (hooks == null) {
            return;
        }
        for (HookActionValue hook : hooks) {
            // Only "api_request" hooks do anything: their URL is posted with no body or callback,
            // and any other hook type is ignored.
            if ("api_request".equals(hook.getType())) {
                APIUtil.post(((HookActionValue.APIRequestParams) hook.getParams()).getApiUrl(), null, null);
            }
        }
    }

    protected void onClickNotification(NotificationValue value) {
        runHooks(value.getClickHook());
        final String link = value.getLink();
        if (TextUtils.isEmpty(link)) {
            return;
        }
        final Uri uri = Uri.parse(link);
        // The app's intent scheme is tried first, then the custom http scheme; the first match
        // handles the link.
        final IntentScheme intentScheme = IntentSchemeFactory.parseScheme(uri);
        if (intentScheme != null) {
            intentScheme.doAction(mActivity, true);
            return;
        }
        final CustomHttpScheme httpScheme = CustomHttpSchemeFactory.parseScheme(uri);
        if (httpScheme != null) {
            httpScheme.doAction(mActivity);
            return;
        }
        // A link neither scheme recognises goes to a generic activity launch.
        IntentUtils.startActivitySafely(mActivity, link);
    }
}

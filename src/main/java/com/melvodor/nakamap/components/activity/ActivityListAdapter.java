/*
 * Holds a list of activity values and renders each as a row with the user's icon and name and a
 * relative time. Chat activities also get the group name and message. Items are appended or
 * cleared through the two mutators, and each mutator refreshes the list. getView reuses row views,
 * so every branch sets all fields and the click listener.
 */
package com.melvodor.nakamap.components.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melvodor.libnakamap.value.UserValue;
import com.melvodor.libnakamap.value.activity.ActivityUnitValue;
import com.melvodor.libnakamap.value.activity.ActivityValue;
import com.melvodor.libnakamap.value.activity.ChatActivityUnitValue;
import com.melvodor.nakamap.R;
import com.melvodor.nakamap.components.ImageLoaderView;
import com.melvodor.nakamap.components.PathRouter;
import com.melvodor.nakamap.utils.TimeUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the ACTIVITY tab: who did what, where and when. A chat post opens its group.
 */
public class ActivityListAdapter extends BaseAdapter {
    protected final Activity mActivity;
    private final List<ActivityValue> mItems = new ArrayList<>();

    public ActivityListAdapter(Activity activity) {
        mActivity = activity;
    }

    /**
     * Appends to the end and keeps earlier items, so loading a page adds to what is already shown.
     */
    public void addItems(List<ActivityValue> items) {
        mItems.addAll(items);
        notifyDataSetChanged();
    }

    public void clearItems() {
        mItems.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public ActivityValue getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the row position, so ids are not stable across clears.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Recycled rows keep their old contents, which is why every field below is set on each
        // call.
        if (view == null) {
            view = LayoutInflater.from(mActivity).inflate(R.layout.lobi_activity_list_item, parent, false);
        }
        final ActivityValue value = getItem(position);
        // A row may have no user; then the icon loads null and the name is empty.
        final UserValue user = value.getUser();
        ((ImageLoaderView) view.findViewById(R.id.lobi_activity_list_item_icon)).loadImage(user == null ? null : user.getIcon());
        ((TextView) view.findViewById(R.id.lobi_activity_list_item_name)).setText(user == null ? "" : user.getName());
        ((TextView) view.findViewById(R.id.lobi_activity_list_item_date)).setText(TimeUtil.getLongTimeSpan(mActivity, value.getCreatedDate()));
        final TextView group = view.findViewById(R.id.lobi_activity_list_item_group);
        final TextView message = view.findViewById(R.id.lobi_activity_list_item_message);
        final ActivityUnitValue unit = value.getUnit();
        // Only chat activities fill the group and message and open the chat on a tap.
        if (unit instanceof ChatActivityUnitValue) {
            final ChatActivityUnitValue chat = (ChatActivityUnitValue) unit;
            group.setText(chat.getGroupName());
            message.setText(chat.getMessage());
            view.setOnClickListener(v -> {
                Bundle bundle = new Bundle();
                // Routing is by path: the bundle names the chat screen and carries the group uid
                // it opens.
                bundle.putString("path", "/chat");
                bundle.putString("EXTRAS_GROUP_UID", chat.getGroupUid());
                PathRouter.startPath(bundle);
            });
        } else {
            // Other kinds clear what a recycled chat row left behind, including its click
            // listener.
            group.setText("");
            message.setText("");
            view.setOnClickListener(null);
        }
        return view;
    }
}

/*
 * Shows one push notification switch per notification type for the current user and keeps each
 * switch in step with the server. onCreate fills the adapter with one row per NotificationType in
 * enum order and attaches it, then fetches the server settings and sets each row's receive flag by
 * the enum's position index; a failed fetch closes the screen. Each bound row gets a listener that
 * posts changes for its item: success updates the item's flag and shows a toast if turning one off
 * left none enabled, and failure flips the switch back without a callback. Per-row state lives in
 * TargetNotificationListItemData objects shared by the adapter, the listeners and the fetch
 * handler.
 */
package com.melvodor.nakamap.activity.setting;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;

import com.melvodor.libnakamap.datastore.AccountDatastore;
import com.melvodor.libnakamap.net.API;
import com.melvodor.libnakamap.net.APIRes;
import com.melvodor.libnakamap.net.builder.DefaultRequestParamsBuilder;
import com.melvodor.libnakamap.net.builder.PostMeSettingsNotificationsParamsBuilder;
import com.melvodor.libnakamap.value.NotificationSettingsValue;
import com.melvodor.libnakamap.value.UserValue;
import com.melvodor.nakamap.R;
import com.melvodor.nakamap.activity.common.BaseActivity;
import com.melvodor.nakamap.components.LobiSwitchCompat;
import com.melvodor.nakamap.net.LobiAPICallback;

import java.util.ArrayList;
import java.util.List;

/**
 * 設定画面の詳細画面 パーツに割り込み情報を受け取る受け取らない設定画面
 */
public class PushNotificationTargetActionSettingsActivity extends BaseActivity {
    /**
     * getItem(position) on this adapter must return the row whose enum has that position, which
     * holds because rows are added in enum order.
     */
    private TargetNotificationListAdapter mNotificationListAdapter;

    public static void startActivity(@NonNull final Context context) {
        // Passing null options starts the screen with default launch settings.
        ContextCompat.startActivity(context,
                new Intent(context, PushNotificationTargetActionSettingsActivity.class),
                null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.push_notification_target_action_settings_activity);

        final UserValue currentUser = AccountDatastore.getCurrentUser();

        mNotificationListAdapter = new TargetNotificationListAdapter(this, currentUser);

        for (NotificationType type : NotificationType.values()) {
            // values() returns declaration order, and positions are declared 0 to 4 in that same
            // order, so the row at index N belongs to the type whose getPosition() is N.
            mNotificationListAdapter.addItem(new TargetNotificationListItemData(this, type));
        }

        /*
         * サーバーから通知の設定状態を取得している間アダプターにデータを設定できないためAdapterに追加してから非同期で通信する
         */
        final ListView listView = (ListView) findViewById(R.id.push_notification_target_action_settings_list);
        listView.setAdapter(mNotificationListAdapter);

        // サーバーから現在の通知のON/OFF設定状態を取得
        API.getMeSettingsNotifications(DefaultRequestParamsBuilder.of(currentUser).build(),
                new LobiAPICallback<APIRes.GetMeSettingsNotifications>(this, false) {
                    @Override
                    public void onResponse(APIRes.GetMeSettingsNotifications response) {
                        super.onResponse(response);
                        // Reads only the first entry of response.settings; keys that match no
                        // NotificationType are skipped.
                        List<NotificationSettingsValue.SettingValue> settingValueList = response.settings.get(0).getSettings();
                        for (NotificationSettingsValue.SettingValue settingValue : settingValueList) {
                            NotificationType type = NotificationType.getType(settingValue.getKey());
                            if (type != null) {
                                TargetNotificationListItemData itemData = (TargetNotificationListItemData) mNotificationListAdapter.getItem(type.getPosition());
                                // A push value of 1 means receive; any other value turns the row
                                // off.
                                itemData.setReceive((settingValue.getPush() == 1) ? true : false);
                            }
                        }

                        // UIスレッドに対して変更を通達
                        postToHandler(new Runnable() {
                            @Override
                            public void run() {
                                // The flags are changed before this refresh; getView then re-binds
                                // each switch with setCheckedWithoutCallback, so the refresh sends
                                // no posts.
                                mNotificationListAdapter.notifyDataSetChanged();
                            }
                        });
                    }

                    @Override
                    protected void onPostError() {
                        super.onPostError();
                        // Rows start with the receive flag false, so without closing they would
                        // show every type as off regardless of the server.
                        PushNotificationTargetActionSettingsActivity.this.finish();
                    }
                });
    }

    @Override
    protected void initActionBar() {
        super.initActionBar();

        final ActionBar actionBar = getSupportActionBar();
        // Without an action bar there is nothing to configure, so up navigation and the title are
        // skipped.
        if (actionBar == null) {
            return;
        }

        actionBar.setDisplayHomeAsUpEnabled(true);

        setActionBarTitle(R.string.lobi_receive_notification_target_action_settings);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Per-row state: label, optional sub label and API type come from the enum; the receive flag
     * starts false and changes only on the fetch response or a successful post.
     */
    private static class TargetNotificationListItemData {

        /** アクションボタンの表示文字列 */
        private String mLabelText;

        /** アクションボタンの説明文字列 */
        private String mSubLabelText;

        /** サーバーへの設定変更リクエスト時に送る種別 */
        private String mApiRequestType;

        private boolean mIsReceive;

        public String getApiRequestType() {
            return mApiRequestType;
        }

        public String getLabelText() {
            return mLabelText;
        }

        public String getSubLabelText() {
            return mSubLabelText;
        }

        public void setReceive(boolean isReceive) {
            mIsReceive = isReceive;
        }

        public boolean isReceive() {
            return mIsReceive;
        }

        TargetNotificationListItemData(Context context,
                                       NotificationType targetNotificationType) {
            mApiRequestType = targetNotificationType.getApiRequestType();
            mLabelText = context.getString(targetNotificationType.getLabelTextId());
            // The short enum constructor stores -1, which becomes a null sub label that getView
            // hides.
            mSubLabelText = (targetNotificationType.getSubLabelTextId() >= 0) ?
                    context.getString(targetNotificationType.getSubLabelTextId()) : null;
        }
    }

    /**
     * Bound to one item; a new instance is attached each time a row is bound in getView.
     */
    private class ReceiveNotificationButtonChangedListener implements LobiSwitchCompat.OnCheckedChangeListener {
        private Context mContext;
        private UserValue mCurrentUser;
        private TargetNotificationListItemData mItemData;

        public ReceiveNotificationButtonChangedListener(@NonNull final Context context,
                                                        @NonNull final UserValue currentUser,
                                                        @NonNull final TargetNotificationListItemData itemData) {
            mContext = context;
            mCurrentUser = currentUser;
            mItemData = itemData;
        }

        @Override
        public void onCheckedChanged(final LobiSwitchCompat compoundButton, final boolean isOn) {

            // Skips when the switch already matches the stored flag. Example: the item receives,
            // the switch reports on, and no request is sent.
            if (mItemData.isReceive() == isOn) {
                return;
            }

            API.postMeSettingsNotifications(PostMeSettingsNotificationsParamsBuilder.of(mCurrentUser,
                    mItemData.getApiRequestType(), isOn).build(),
                    new LobiAPICallback<APIRes.Success>(mContext, false) {
                        @Override
                        public void onResponse(APIRes.Success response) {
                            super.onResponse(response);

                            // The stored flag changes only after the server accepts, so the flag
                            // keeps the confirmed state while a request is pending.
                            mItemData.setReceive(isOn);

                            // 受信する通知が1つもなくなった場合だけ警告を表示する
                            if (isOn || isExistReceivedPush()) {
                                return;
                            }

                            // UIスレッドに対して変更を通達
                            postToHandler(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(PushNotificationTargetActionSettingsActivity.this, R.string.lobi_disable_receive_notification, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }

                        @Override
                        protected void onPostError() {
                            super.onPostError();
                            // Sets the switch back to !isOn without a callback, so no new post is
                            // sent; the item's flag was never changed and still matches.
                            postToHandler(new Runnable() {
                                @Override
                                public void run() {
                                    // 元に戻す
                                    compoundButton.setCheckedWithoutCallback(!isOn);
                                }
                            });
                        }
                    });

        }
    }

    /**
     * Holds the rows in a plain list; the activity adds every item before attaching, and the fetch
     * handler reads items back by position.
     */
    private class TargetNotificationListAdapter extends BaseAdapter {
        private final Context mContext;
        private final UserValue mCurrentUser;
        private final LayoutInflater mLayoutInflater;
        private List<TargetNotificationListItemData> mItemDataList = new ArrayList<>();

        TargetNotificationListAdapter(@NonNull Context context, @NonNull final UserValue currentUser) {
            mContext = context;
            mCurrentUser = currentUser;
            mLayoutInflater = LayoutInflater.from(context);
        }

        /**
         * Returns the live list, which isExistReceivedPush scans.
         */
        public List<TargetNotificationListItemData> getItemDataList() {
            return mItemDataList;
        }

        void addItem(@NonNull TargetNotificationListItemData item) {
            mItemDataList.add(item);
        }

        @Override
        public int getCount() {
            return mItemDataList.size();
        }

        @Override
        public Object getItem(int position) {
            return mItemDataList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Inflates a row and stores a ViewHolder as its tag when no view is recycled, then binds
         * the label, sub label and switch from the item at this position.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView;
            ViewHolder viewHolder;

            // 新規の場合
            if (convertView == null) {
                rowView = mLayoutInflater.inflate(R.layout.push_notification_target_action_settings_list_item, parent, false);
                viewHolder = new ViewHolder(rowView);
                rowView.setTag(viewHolder);
            }

            // 再利用の場合
            else {
                rowView = convertView;
            }

            TargetNotificationListItemData itemData = (TargetNotificationListItemData) getItem(position);

            // Every row this adapter creates gets a holder tag when inflated, so both new and
            // recycled views carry one.
            viewHolder = (ViewHolder) rowView.getTag();

            TextView label = viewHolder.getLabel();
            label.setText(itemData.getLabelText());

            TextView subLabel = viewHolder.getSubLabel();
            String subLabelText = itemData.getSubLabelText();
            // A null or empty sub label is hidden with GONE, which also clears a sub label left on
            // a recycled row.
            if (!TextUtils.isEmpty(subLabelText)) {
                subLabel.setText(subLabelText);
                subLabel.setVisibility(View.VISIBLE);
            } else {
                subLabel.setVisibility(View.GONE);
            }

            final LobiSwitchCompat switchButton = viewHolder.getSwitch();
            // The state is set without a callback before the new listener is attached, so binding
            // never posts; a recycled view still has the previous item's listener at this point.
            switchButton.setCheckedWithoutCallback(itemData.isReceive());
            switchButton.setOnCheckedChangeListener(new ReceiveNotificationButtonChangedListener(mContext, mCurrentUser, itemData));

            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The whole row acts as a tap target for the switch.
                    switchButton.toggle();
                }
            });

            return rowView;
        }

        private class ViewHolder {

            private TextView mLabel;
            private TextView mSubLabel;
            private LobiSwitchCompat mSwitch;

            public TextView getLabel() {
                return mLabel;
            }

            public TextView getSubLabel() {
                return mSubLabel;
            }

            public LobiSwitchCompat getSwitch() {
                return mSwitch;
            }

            ViewHolder(View rootView) {
                mLabel = (TextView) rootView.findViewById(R.id.push_notification_target_action_settings_list_item_label);
                mSubLabel = (TextView) rootView.findViewById(R.id.push_notification_target_action_section_list_item_sub_label);
                mSwitch = (LobiSwitchCompat) rootView.findViewById(R.id.push_notification_target_action_settings_list_item_switch);
            }
        }
    }

    /**
     * True as soon as any item has receive on; an empty list gives false.
     */
    private boolean isExistReceivedPush() {
        for (TargetNotificationListItemData itemData : mNotificationListAdapter.getItemDataList()) {
            if (itemData.isReceive()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Each constant holds the key matched against server settings, the type sent when posting a
     * change, its index in the adapter list, a label and an optional sub label.
     */
    private enum NotificationType {
        SHOUT("shout", "shout", 0, R.string.lobi_receive_notification_shout_label, R.string.lobi_receive_notification_shout_sub_label),
        CHAT_POKE("chat_poke", "chat_poke", 1, R.string.lobi_receive_notification_chat_poke_label),
        CHAT_BOOKMARK("chat_bookmark", "chat_bookmark", 2, R.string.lobi_receive_notification_bookmark_label),
        CHAT_REPLY("reply_received", "reply_received", 3, R.string.lobi_receive_notification_reply_label, R.string.lobi_receive_notification_reply_sub_label),
        GROUP_INVITATION("group_invitation", "group_invitation", 4, R.string.lobi_receive_notification_group_invitation_label),;

        private String mKey;
        private String mApiRequestType;
        private int mPosition;
        private int mLabelTextId;
        private int mSubLabelTextId;

        NotificationType(final String key, final String apiRequestType, final int position, final int labelTextId, final int subLabelTextId) {
            mKey = key;
            mApiRequestType = apiRequestType;
            mPosition = position;
            mLabelTextId = labelTextId;
            mSubLabelTextId = subLabelTextId;
        }

        NotificationType(final String key, final String apiRequestType, final int position, final int labelTextId) {
            // -1 marks a type without a sub label.
            this(key, apiRequestType, position, labelTextId, -1);
        }

        public String getKey() {
            return mKey;
        }

        public String getApiRequestType() {
            return mApiRequestType;
        }

        public int getPosition() {
            return mPosition;
        }

        public int getLabelTextId() {
            return mLabelTextId;
        }

        public int getSubLabelTextId() {
            return mSubLabelTextId;
        }

        /**
         * Linear search by server key; an unknown or null key returns null, which the fetch
         * handler skips.
         */
        public static NotificationType getType(final String key) {
            for (NotificationType type : NotificationType.values()) {
                if (TextUtils.equals(type.mKey, key)) {
                    return type;
                }
            }
            return null;
        }
    }
}

/*
 * Shows a settings screen that lists the current user's private and public groups, each with a
 * switch that turns push notifications for that group on or off. onCreate builds the adapter and
 * calls loadGroup. On a background executor, loadGroup reads each category's group list from
 * TransactionDatastore; when a cached list is empty, it pages through the server instead. Both
 * lists then go to the UI thread, where the adapter flattens them into one list of section-title
 * rows and group rows. Flipping a switch posts the new setting; success replaces the row and the
 * cached group, and an error sets the switch back.
 */
package com.melvodor.nakamap.activity.setting;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;

import com.melvodor.libnakamap.datastore.AccountDatastore;
import com.melvodor.libnakamap.datastore.TransactionDatastore;
import com.melvodor.libnakamap.net.API;
import com.melvodor.libnakamap.net.APIRes;
import com.melvodor.libnakamap.net.APISync;
import com.melvodor.libnakamap.net.builder.GetGroupsV3ParamsBuilder;
import com.melvodor.libnakamap.net.builder.GetPublicGroupsParamsBuilder;
import com.melvodor.libnakamap.net.builder.PostGroupPushParamsBuilder;
import com.melvodor.libnakamap.type.GroupCategoryType;
import com.melvodor.libnakamap.value.CategoryValue;
import com.melvodor.libnakamap.value.GroupDetailValue;
import com.melvodor.libnakamap.value.UserValue;
import com.melvodor.nakamap.R;
import com.melvodor.nakamap.activity.common.BaseActivity;
import com.melvodor.nakamap.activity.password.InvalidTokenAlertActivity;
import com.melvodor.nakamap.components.ImageLoaderView;
import com.melvodor.nakamap.components.LobiSwitchCompat;
import com.melvodor.nakamap.net.LobiAPICallback;
import com.melvodor.nakamap.utils.AppUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public class PushNotificationTargetGroupSettingsActivity extends BaseActivity {
    private TargetGroupListAdapter mAdapter;
    private UserValue mCurrentUser;
    private ListView mListView;
    /**
     * Icon load size read from an integer resource in onCreate. It stays 0 until then, and the
     * group view holders pass it to loadImage.
     */
    private int mGroupIconSize = 0;
    /**
     * Text view shown instead of the list when neither fetched group list has any groups.
     */
    private View mAnnounceNoJoinedGroupView;

    /**
     * Page size sent with every group request. getGroupsFromServer keeps asking for the next page
     * of this many until a page returns no groups.
     */
    private static final int REQUEST_GROUP_COUNT = 20;

    public static void startActivity(@NonNull Context context) {
        // Explicit intent for this screen, started with no options bundle.
        Intent intent = new Intent(context, PushNotificationTargetGroupSettingsActivity.class);
        ContextCompat.startActivity(context, intent, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.push_notification_target_group_settings_activity);

        // The same user value is used by the adapter, both background fetches and every switch
        // listener, so all requests carry one account.
        mCurrentUser = AccountDatastore.getCurrentUser();

        mGroupIconSize = getResources().getInteger(R.integer.lobi_icon_load_size_normal);

        mAdapter = new TargetGroupListAdapter(this, mCurrentUser);
        mListView = (ListView) findViewById(R.id.push_notification_target_group_settings_list);
        mListView.setAdapter(mAdapter);

        mAnnounceNoJoinedGroupView = findViewById(R.id.push_notification_target_group_settings_no_item_text);

        // Loading starts only after the adapter and both views exist, because the posted UI
        // callback touches all three. loadGroup appends rows without clearing them, and it is
        // called once here.
        loadGroup();
    }

    @Override
    protected void initActionBar() {
        super.initActionBar();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) {
            return;
        }

        // Up navigation is handled in onOptionsItemSelected by finishing the activity.
        actionBar.setDisplayHomeAsUpEnabled(true);
        setActionBarTitle(R.string.lobi_receive_notification_target_group_settings);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The home item is the up arrow enabled in initActionBar. Selecting it closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void loadGroup() {
        // Both fetches run one after the other on the API executor, private first, because
        // fetchGroups may block while paging through the server.
        API.getExecutorService().execute(() -> {
            final List<GroupDetailValue> privateGroupList = fetchGroups(mCurrentUser, false);
            final List<GroupDetailValue> publicGroupList = fetchGroups(mCurrentUser, true);

            // Adapter and view changes are posted to the UI thread. Sections are appended in a
            // fixed order, private then public. A title is added only when its list has at least
            // one group, so an empty category leaves no heading.
            runOnUiThread(() -> {
                if (!privateGroupList.isEmpty()) {
                    mAdapter.addSectionTitle(getString(R.string.lobi_private_groups));
                    mAdapter.addGroup(privateGroupList);
                }

                if (!publicGroupList.isEmpty()) {
                    mAdapter.addSectionTitle(getString(R.string.lobi_public_groups));
                    mAdapter.addGroup(publicGroupList);
                }

                mAdapter.notifyDataSetChanged();

                // isEmpty is true only when neither list added rows, e.g. 0 private and 0 public
                // groups. In that case the no-group text replaces the list.
                if (mAdapter.isEmpty()) {
                    mListView.setVisibility(View.GONE);
                    mAnnounceNoJoinedGroupView.setVisibility(View.VISIBLE);
                } else {
                    mListView.setVisibility(View.VISIBLE);
                    mAnnounceNoJoinedGroupView.setVisibility(View.GONE);
                }
            });
        });
    }

    /**
     * CategoryValue に含まれる GroupDetailValue のリストを返します。<br/>
     * CategoryValue に値が入っていない場合サーバーからアプリ内の値を最新化します。
     *
     * @param currentUser
     *         ユーザー情報
     * @param isPublic
     *         trueのとき公開グループ
     *
     * @return GroupDetailValue のリスト
     */
    private static List<GroupDetailValue> fetchGroups(
            @NonNull final UserValue currentUser,
            final boolean isPublic) {
        final CategoryValue privateCategoryValue = TransactionDatastore
                .getCategory(isPublic ? GroupCategoryType.PUBLIC : GroupCategoryType.PRIVATE);
        // Starts as an empty list, so a missing category falls through to the server fetch below.
        List<GroupDetailValue> ret = new ArrayList<>();
        if (privateCategoryValue != null) {
            ret = privateCategoryValue.getGroupDetails();
        }

        // データが無い場合はサーバーから最新化をかける
        if (CollectionUtils.isEmpty(ret)) {
            // CollectionUtils.isEmpty is true for both a null list and an empty one, so either
            // triggers a server refresh. The server result can itself be empty when the first
            // request fails.
            ret = getGroupsFromServer(currentUser, isPublic);
        }

        return ret;
    }

    /**
     * サーバーからグループ情報を最新化します。
     * CategoryValue に登録されていたら上書きします。
     *
     * @param currentUser
     *         ユーザー情報
     * @param isPublic
     *         公開グループかどうか
     *
     * @return 更新結果
     */
    private static List<GroupDetailValue> getGroupsFromServer(@NonNull final UserValue currentUser,
                                                              final boolean isPublic) {
        List<GroupDetailValue> groupList = new ArrayList<>();
        CategoryValue.CategoryValueBuilder builder = null;
        // Pages start at 1. The page number advances only after a page that added groups.
        int page = 1;
        try {
            // Archived-group setting read once for the paging loop.
            final boolean withArchived = AppUtil.getWithArchived();
            List<CategoryValue> categories = null;
            // The loop ends only when a page returns no groups or an APISyncException is thrown.
            // Example with 45 groups and a page size of 20: pages 1, 2 and 3 return 20, 20 and 5
            // groups, page 4 returns none, so four requests collect 45 groups.
            do {
                if (isPublic) {
                    categories = APISync.getPublicGroups(
                                                GetPublicGroupsParamsBuilder
                                                        .of(currentUser)
                                                        .withArchived(AppUtil.getWithArchived())
                                                        .count(REQUEST_GROUP_COUNT)
                                                        .page(page).build())
                            .categories;
                } else {
                    categories = APISync.getGroupsV3(
                                                GetGroupsV3ParamsBuilder.of(currentUser)
                                                        .withArchived(withArchived)
                                                        .count(REQUEST_GROUP_COUNT).page(page)
                                                        .build())
                            .categories;
                }
                // The first response's first category is the template for the category saved back;
                // its group details are replaced before saving.
                if (builder == null) {
                    builder = categories.get(0).toBuilder();
                }
                // Only the first category of each response is read.
                final List<GroupDetailValue> nextData = categories.get(0).getGroupDetails();
                if (nextData.size() > 0) {
                    groupList.addAll(nextData);
                    page++;
                } else {
                    // The cache is written only after the empty final page, with the whole
                    // accumulated list. If an exception stops paging earlier, nothing is saved,
                    // but the groups gathered so far are still returned.
                    builder.groupDetails(groupList);
                    TransactionDatastore.setCategory(builder.build());

                    break;
                }
            } while (true);
        } catch (APISync.APISyncException e) {
            e.printStackTrace();

            // A 401 status shows the invalid-token alert with the server's response body. Other
            // status codes are only logged.
            if (e.getStatusCode() == 401) {
                InvalidTokenAlertActivity.showInvalidTokenAlert(e.getResponseBody());
            }
        }

        // Empty when the first request fails.
        return groupList;
    }

    /**
     * Holds one flat list that mixes section titles and groups. ListView positions map directly to
     * indexes of mGroupList, and each switch listener keeps the index it was bound at.
     */
    private class TargetGroupListAdapter extends BaseAdapter {
        private final List<TargetGroupListItemData> mGroupList = new ArrayList<>();
        private final Context mContext;
        private final LayoutInflater mLayoutInflater;
        private final UserValue mCurrentUser;

        TargetGroupListAdapter(final Context context, final UserValue user) {
            mContext = context;
            mCurrentUser = user;
            mLayoutInflater = LayoutInflater.from(context);
        }

        void addSectionTitle(final String title) {
            mGroupList.add(new TargetGroupListItemData(title));
        }

        void addGroup(final List<GroupDetailValue> groupList) {
            for (GroupDetailValue groupDetailValue : groupList) {
                mGroupList.add(new TargetGroupListItemData(groupDetailValue));
            }
        }

        /**
         * Replaces the row in place, so the list length and section order stay the same. The
         * position must be a valid index, and the caller must call notifyDataSetChanged.
         */
        void updateGroup(final int position, final GroupDetailValue group) {
            mGroupList.remove(position);
            mGroupList.add(position, new TargetGroupListItemData(group));
        }

        @Override
        public int getCount() {
            return mGroupList.size();
        }

        @Override
        public Object getItem(int position) {
            return mGroupList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0. BaseAdapter does not declare stable ids, so the ListView
            // does not rely on them.
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            // One view type per ListItemType constant. getItemViewType returns the constant's
            // ordinal, which always falls in 0 to count-1. The ListView therefore recycles a
            // convertView only for a row of the same type, so the tag cast in getView matches the
            // holder kind.
            return TargetGroupListItemData.ListItemType.values().length;
        }

        @Override
        public int getItemViewType(int position) {
            final TargetGroupListItemData item = (TargetGroupListItemData) getItem(position);
            return item.getItemType().ordinal();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final TargetGroupListItemData itemData = (TargetGroupListItemData) getItem(position);
            switch (itemData.getItemType()) {
                case SECTION_TITLE:
                    ItemSectionTitleViewHolder sectionTitleViewHolder;
                    // A new view is inflated and its holder stored as the tag. A recycled view
                    // reuses the holder found in its tag.
                    if (convertView == null) {
                        convertView = mLayoutInflater.inflate(
                                            R.layout
                                                    .push_notification_target_group_settings_list_item_section_title,
                                            parent,
                                            false);
                        sectionTitleViewHolder = new ItemSectionTitleViewHolder(convertView);
                        convertView.setTag(sectionTitleViewHolder);
                    } else {
                        sectionTitleViewHolder = (ItemSectionTitleViewHolder) convertView.getTag();
                    }
                    sectionTitleViewHolder.bind(itemData.getSectionTitle());
                    break;
                case GROUP:
                    ItemGroupViewHolder groupViewHolder;
                    if (convertView == null) {
                        convertView = mLayoutInflater.inflate(
                                            R.layout
                                                    .push_notification_target_group_settings_list_item_group,
                                            parent,
                                            false);
                        groupViewHolder = new ItemGroupViewHolder(convertView);
                        convertView.setTag(groupViewHolder);
                    } else {
                        groupViewHolder = (ItemGroupViewHolder) convertView.getTag();
                    }
                    // The adapter position is passed on so the switch listener can later replace
                    // this exact row.
                    groupViewHolder.bind(position, itemData.getGroup());
                    break;
            }
            return convertView;
        }

        private class ItemSectionTitleViewHolder {
            private final TextView mSectionTitle;

            ItemSectionTitleViewHolder(View convertView) {
                mSectionTitle = (TextView) convertView
                                        .findViewById(R.
                    id
                    .push_notification_target_group_settings_list_item_section_title);
            }

            private void bind(String titleStr) {
                mSectionTitle.setText(titleStr);
            }
        }

        private class ItemGroupViewHolder {
            private final ImageLoaderView mGroupIcon;
            private final TextView mGroupName;
            private final LobiSwitchCompat mSwitch;
            private final View mAreaView;

            ItemGroupViewHolder(View convertView) {
                mAreaView = convertView;
                mGroupIcon = (ImageLoaderView) convertView.findViewById(R.
                                    id
                                    .push_notification_target_group_settings_list_item_group_icon);
                mGroupName = (TextView) convertView.findViewById(R.
                                    id
                                    .push_notification_target_group_settings_list_item_label);
                mSwitch = (LobiSwitchCompat) convertView.findViewById(R.
                                    id
                                    .push_notification_target_group_settings_list_item_switch);
            }

            private void bind(final int position, final GroupDetailValue group) {
                // Tapping anywhere in the row toggles the switch, not just the switch itself.
                mAreaView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mSwitch.toggle();
                    }
                });
                mGroupIcon.loadImage(group.getIcon(), mGroupIconSize);
                mGroupName.setText(group.getName());
                // The switch shows the group's stored push setting. A fresh listener is then
                // attached for this position and group, replacing the one from any earlier row
                // this view showed.
                mSwitch.setCheckedWithoutCallback(group.isPushEnabled());
                mSwitch.setOnCheckedChangeListener(
                                    new ReceiveNotificationButtonChangedListener(
                                            mContext,
                                            mCurrentUser,
                                            position,
                                            group));
            }
        }

    }

    /**
     * 通知のON/OFF時の処理
     */
    private class ReceiveNotificationButtonChangedListener
            implements LobiSwitchCompat.OnCheckedChangeListener {
        private Context mContext;
        private UserValue mCurrentUser;
        private int mPosition;
        /**
         * Group whose push flag is compared with each new switch state. After a successful request
         * it is replaced with an updated copy.
         */
        private GroupDetailValue mGroup;

        public ReceiveNotificationButtonChangedListener(
                final Context context,
                final UserValue user,
                final int position,
                final GroupDetailValue group) {
            mContext = context;
            mCurrentUser = user;
            mPosition = position;
            mGroup = group;
        }

        @Override
        public void onCheckedChanged(@NonNull final LobiSwitchCompat compoundButton,
                                     final boolean isChecked) {
            // No request is sent when the switch already matches the stored setting, for example
            // when the state is restored after an error.
            if (mGroup.isPushEnabled() == isChecked) {
                return;
            }
            // The request carries the group's uid and the requested state. The callback is created
            // with false as its second argument.
            API.postGroupPush(
                    PostGroupPushParamsBuilder.of(mCurrentUser, mGroup.getUid(), isChecked).build(),
                    new LobiAPICallback<APIRes.PostGroupPush>(mContext, false) {
                        @Override
                        public void onResponse(final APIRes.PostGroupPush postGroupPush) {
                            super.onResponse(postGroupPush);
                            PushNotificationTargetGroupSettingsActivity.this.runOnUiThread(() -> {
                                // The group is rebuilt through its builder with the new flag, not
                                // changed in place. The rebuilt value replaces the adapter row at
                                // the bound position and is written to the cache, so a later
                                // fetchGroups read sees the new state.
                                mGroup = mGroup.toBuilder().pushEnabled(isChecked).build();
                                mAdapter.updateGroup(mPosition, mGroup);
                                mAdapter.notifyDataSetChanged();
                                // キャッシュに通知設定を反映
                                TransactionDatastore.setGroupDetail(mGroup);
                            });
                        }

                        @Override
                        protected void onPostError() {
                            // On failure the switch is posted back to the opposite of the
                            // requested state, and mGroup stays unchanged.
                            super.onPostError();
                            // スイッチを元の状態に戻す
                            postToHandler(() -> compoundButton.setCheckedWithoutCallback(!isChecked));
                        }
                    });
        }
    }

    /**
     * Row model that is either a section title or a group, chosen by the constructor used; the
     * field for the other kind stays null.
     */
    private static class TargetGroupListItemData {
        private ListItemType mItemType;
        private GroupDetailValue mGroup;
        private String mSectionTitle;

        /**
         * The order of the constants sets the view-type numbers used by the adapter: 0 for
         * SECTION_TITLE and 1 for GROUP.
         */
        private enum ListItemType {
            SECTION_TITLE,
            GROUP,
        }

        public ListItemType getItemType() {
            return mItemType;
        }

        public GroupDetailValue getGroup() {
            return mGroup;
        }

        public String getSectionTitle() {
            return mSectionTitle;
        }

        TargetGroupListItemData(final GroupDetailValue group) {
            mItemType = ListItemType.GROUP;
            mGroup = group;
        }

        TargetGroupListItemData(final String sectionTitle) {
            mItemType = ListItemType.SECTION_TITLE;
            mSectionTitle = sectionTitle;
        }
    }
}

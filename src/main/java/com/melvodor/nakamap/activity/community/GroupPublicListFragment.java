package com.melvodor.nakamap.activity.community;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProviders;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.melvodor.libnakamap.datastore.AccountDatastore;
import com.melvodor.libnakamap.datastore.TransactionDatastore;
import com.melvodor.libnakamap.net.API;
import com.melvodor.libnakamap.net.APISync;
import com.melvodor.libnakamap.net.builder.GetPublicGroupsParamsBuilder;
import com.melvodor.libnakamap.type.GroupCategoryType;
import com.melvodor.libnakamap.utils.NakamapBroadcastManager;
import com.melvodor.libnakamap.value.CategoryValue;
import com.melvodor.libnakamap.value.GameValue;
import com.melvodor.libnakamap.value.GroupDetailValue;
import com.melvodor.libnakamap.value.PublicCategoryMinimalValue;
import com.melvodor.libnakamap.value.UserValue;
import com.melvodor.nakamap.R;
import com.melvodor.nakamap.activity.game.GameTopActivity;
import com.melvodor.nakamap.activity.group.GenericGroupListViewModel;
import com.melvodor.nakamap.activity.group.GenericGroupListViewModel.GroupData;
import com.melvodor.nakamap.activity.group.HomeFabDialogFragment;
import com.melvodor.nakamap.activity.group.RootActivity;
import com.melvodor.nakamap.components.CustomLargeButton;
import com.melvodor.nakamap.components.DialogManager;
import com.melvodor.nakamap.components.EmptyStateView;
import com.melvodor.nakamap.components.ImageLoaderView;
import com.melvodor.nakamap.components.LobiListView;
import com.melvodor.nakamap.components.SearchBox;
import com.melvodor.nakamap.components.group.CategoryNameView;
import com.melvodor.nakamap.components.group.GroupInfoView;
import com.melvodor.nakamap.components.group.TagContainer;
import com.melvodor.nakamap.components.purchase.AppStateFacade;
import com.melvodor.nakamap.fragments.GenericGroupListFragment;
import com.melvodor.nakamap.groupcreate.GroupCreateActivity;
import com.melvodor.nakamap.search.KeywordChatSearchActivity;
import com.melvodor.nakamap.utils.AppUtil;
import com.melvodor.nakamap.utils.EmoticonUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

import timber.log.Timber;

public class GroupPublicListFragment extends GenericGroupListFragment {

    public static final String EXTRAS_SHOULD_VISIBLE_SEARCH_BOX = "should_visible_search_box";

    public static final String FRAGMENT_TAG = GroupPublicListFragment.class.getName();

    private LinearLayout mListFullLayout;

    private GenericGroupListViewModel mViewModel;

    private SearchBox mSearchBox;
    public PublicGroupItemAdapter mPublicGroupItemAdapter;
    private FloatingActionButton mFab;
    private final DialogManager mDialogManager = new DialogManager();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        NakamapBroadcastManager.registerLocalReceiver(context, mBroadcastReceiver, RootActivity.GROUP_LIST_REFRESHED);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        NakamapBroadcastManager.unregisterLocalReceiver(getActivity(), mBroadcastReceiver);
    }

    @Override
    public void onDestroyView() {
        mDialogManager.onDestroy();
        super.onDestroyView();
    }

    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if (RootActivity.GROUP_LIST_REFRESHED.equals(action)) {
                loadGroupsFromDisk();
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(
            @NonNull final LayoutInflater inflater,
            @Nullable final ViewGroup container,
            @Nullable final Bundle savedInstanceState) {
        if (getActivity() == null) {
            return null;
        }

        final Bundle args = getArguments();

        mViewModel = ViewModelProviders.of(getActivity()).get(GenericGroupListViewModel.class);

        mContext = getActivity();

        final View view = inflater.inflate(R.layout.lobi_group_list_fragment, container, false);
        mSwipyListView = (LobiListView) view.findViewById(R.id.lobi_group_list);
        mSwipyListView.setOnTopRefreshListener(() -> {
            onPullDownRefresh();
        });

        mListView = (ListView) inflater.inflate(R.layout.swipy_list_view_without_top_margin, null);
        mSwipyListView.setListView(mListView);

        mListFullLayout = (LinearLayout) view.findViewById(R.id.lobi_list_full);

        EmptyStateView mEmptyStateView = (EmptyStateView) view.findViewById(R.id.empty_state_view);
        TextView emptyStateText = (TextView) mEmptyStateView.findViewById(R.id.empty_state_text);
        emptyStateText.setText(getString(R.string.lobi_no_public_group));
        emptyStateText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.lobi_icn_open_none, 0, 0);

        CustomLargeButton mEmptyStateButton = (CustomLargeButton) mEmptyStateView.findViewById(R.id.empty_state_button);
        mEmptyStateButton.setText(getString(R.string.lobi_create_group));
        mEmptyStateView.setButtonClickListener(v -> {
            GroupCreateActivity.start(v.getContext(), "Home");
        });

        mFab = (FloatingActionButton) view.findViewById(R.id.lobi_group_list_home_fab);
        mFab.setOnClickListener(v -> HomeFabDialogFragment.showDialog(getActivity()));

        if (args != null && args.getBoolean(EXTRAS_SHOULD_VISIBLE_SEARCH_BOX, false)
                && AppStateFacade.isShowSearchBox()) {
            View v = inflater.inflate(R.layout.lobi_group_list_search_window, null);
            mSearchBox = (SearchBox) v.findViewById(R.id.lobi_search_box);
            mSearchBox.getEditText().setFocusable(false);
            mSearchBox.setHintText(R.string.lobi_keyword_search_chat_in_joined_group);
            mSearchBox.getEditText().setOnClickListener(
                    textView -> KeywordChatSearchActivity.startKeywordSearchPublicGroupsChat());

            mListView.addHeaderView(v);
        }

        mPublicGroupItemAdapter = new PublicGroupItemAdapter(mContext, mViewModel.getGroupPinAB());

        mPublicGroupItemAdapter.setOnPinnedListener(new PublicGroupItemAdapter.OnPinnedListener() {
            @Override
            public void onAdd(GenericGroupListViewModel.GroupData groupData) {
                mViewModel.addGroup(groupData.getGroupDetail().getUid());
            }

            @Override
            public void onRemove(GenericGroupListViewModel.GroupData groupData) {
                mViewModel.removeGroup(groupData.getGroupDetail().getUid());
            }
        });
        mListView.setAdapter(mPublicGroupItemAdapter);
        mListView.setOnItemClickListener((parent, view1, position, id) -> {
            Timber.v("onItemClick: " + position);
            position -= mListView.getHeaderViewsCount();
            if (position < 0) {
                return;
            }

            GroupDetailValue groupDetailValue = mPublicGroupItemAdapter.getItem(position).getGroupDetail();

            if (groupDetailValue != null) {
                screenRoutingOnItemClickEvent(groupDetailValue);
            }
        });

        refreshGroupList();

        subscribeUi();

        return view;
    }

    @Override
    public void loadGroupsFromServer() {
        Timber.d("loadGroup: load from server");

        final UserValue selfUser = AccountDatastore.getCurrentUser();
        API.getExecutorService().submit(() -> {
            try {
                // Shows the cached data first
                loadFromDiskSync();

                CategoryValue.CategoryValueBuilder categoryValueBuilder = null;

                int page = 1;
                Timber.v("startPage: " + page);
                List<GroupDetailValue> itemGroups = new ArrayList<>();
                // Fetches pages until an empty one is returned
                while (true) {
                    List<CategoryValue> categories = APISync.getPublicGroups(GetPublicGroupsParamsBuilder
                            .of(selfUser)
                            .count(20)
                            .page(page)
                            .withArchived(AppUtil.getWithArchived())
                            .build()).categories;
                    CategoryValue category = categories.get(0);
                    if (categoryValueBuilder == null) {
                        categoryValueBuilder = category.toBuilder();
                    }
                    List<GroupDetailValue> groupDetailList = category.getGroupDetails();
                    if (CollectionUtils.isNotEmpty(groupDetailList)) {
                        itemGroups.addAll(groupDetailList);
                        page++;
                    } else {
                        break;
                    }
                }
                categoryValueBuilder.groupDetails(itemGroups);

                TransactionDatastore.deleteCategory(GroupCategoryType.PUBLIC);
                TransactionDatastore.setCategory(categoryValueBuilder.build());

                final List<GroupData> groupList = mViewModel.convertToJoinedGroupData(itemGroups);
                runOnUiThreadSafely(() -> updateList(groupList));
            } catch (APISync.APISyncException e) {
                e.printStackTrace();
                loadGroupsFromDisk();
            }
        });
    }

    @Override
    protected void loadGroupsFromDisk() {
        API.getExecutorService().submit(this::loadFromDiskSync);
    }

    private void loadFromDiskSync() {
        final CategoryValue joinedGroupCategoryValue = TransactionDatastore.getCategory(GroupCategoryType.PUBLIC);
        final List<GroupData> list = joinedGroupCategoryValue != null ?
                mViewModel.convertToJoinedGroupData(joinedGroupCategoryValue.getGroupDetails()) :
                null;

        if (null != list) {
            runOnUiThreadSafely(() -> updateList(list));
        }
    }

    private static class PublicGroupItemAdapter extends BaseAdapter {

        private final Context mContext;

        private final LayoutInflater mLayoutInflater;

        private boolean mPinGroupAB;

        private final List<String> mPinnedGroupList = new ArrayList<>();

        private OnPinnedListener mOnPinnedListener = null;

        interface OnPinnedListener {
            void onAdd(GenericGroupListViewModel.GroupData groupData);

            void onRemove(GenericGroupListViewModel.GroupData groupData);
        }

        public void setOnPinnedListener(OnPinnedListener onPinnedListener) {
            mOnPinnedListener = onPinnedListener;
        }

        PublicGroupItemAdapter(Context context, boolean pinGroupAB) {
            mContext = context;
            mLayoutInflater = LayoutInflater.from(context);
            mPinGroupAB = pinGroupAB;
        }

        private final List<GroupData> mGroupDataList = new ArrayList<>();

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            if (null == convertView) {
                convertView = mLayoutInflater.inflate(R.layout.lobi_group_public_list_item, null);
                convertView.setTag(new ItemHolder(convertView));
            }

            final GroupData groupData = getItem(position);
            final GroupDetailValue groupDetail = groupData.getGroupDetail();

            final ItemHolder holder = (ItemHolder) convertView.getTag();

            // Sets a thumbnail icon
            holder.thumb.loadImage(groupDetail.getIcon(), mContext.getResources().getInteger(R.integer.lobi_icon_load_size_normal));

            holder.archivedIcon.setVisibility(groupDetail.isArchived() ? View.VISIBLE : View.GONE);

            // Sets a group name
            holder.title.setText(EmoticonUtil.getEmoticonSpannedText(mContext, groupDetail.getName()));

            // Sets the group info
            holder.info.show(groupDetail);

            // Sets the alert icon
            if (groupDetail.getLastChatAt() > groupData.getLastOpenedAt()) {
                holder.alertIcon.setVisibility(View.VISIBLE);
                holder.alertIcon.setImageResource(R.drawable.lobi_icn_notice);
            } else {
                holder.alertIcon.setVisibility(View.INVISIBLE);
            }

            int visibility = groupData.getGroupDetail().isOfficial() || groupData.getGroupDetail().isAuthorized() ? View.VISIBLE : View.GONE;
            holder.isOfficial.setVisibility(visibility);

            // タグとゲーム名
            holder.categoryNameView.show(groupDetail, null, null);
            holder.categoryNameView.setOnClickNameListener(new CategoryNameView.OnClickNameListener() {
                @Override
                public void onClickGame(GameValue game) {
                    GameTopActivity.startGameTop(game);
                }

                @Override
                public void onClickCategory(PublicCategoryMinimalValue category) {
                    SearchGroupActivity.startSearchGroup(category.getId());
                }
            });

            if (mPinGroupAB) {
                if (mPinnedGroupList.contains(groupData.getGroupDetail().getUid())) {
                    holder.base.setBackgroundResource(R.drawable.lobi_base_list_invite);
                    holder.pinIcon.setVisibility(View.VISIBLE);
                    holder.pinIcon.setColorFilter(ContextCompat.getColor(mContext, R.color.lobi_yellow_dark));
                    holder.pinIcon.setOnClickListener(v -> {
                        mOnPinnedListener.onRemove(groupData);
                    });
                    holder.thumb.setOnClickListener(v -> {
                        mOnPinnedListener.onRemove(groupData);
                    });
                } else {
                    holder.base.setBackgroundResource(R.drawable.lobi_base_list_selector);
                    holder.pinIcon.setVisibility(View.INVISIBLE);
                    holder.pinIcon.setOnClickListener(v -> {
                        mOnPinnedListener.onAdd(groupData);
                    });
                    holder.thumb.setOnClickListener(v -> {
                        mOnPinnedListener.onAdd(groupData);
                    });
                }
            }

            return convertView;
        }

        void putPinnedGroupList(@NonNull final List<String> pinnedGroupList) {
            mPinnedGroupList.clear();
            mPinnedGroupList.addAll(pinnedGroupList);
            putGroups(mGroupDataList);
        }

        void putGroups(@NonNull final Collection<GroupData> inList) {

            List<GroupData> pinnedGroupDataList = new ArrayList<>();
            for (String pinnedGroupUid : mPinnedGroupList) {
                for (GroupData groupData : inList) {
                    if (TextUtils.equals(pinnedGroupUid, groupData.getGroupDetail().getUid())) {
                        pinnedGroupDataList.add(groupData);
                        break;
                    }
                }
            }

            List<GroupData> notPinnedGroupDataList = new ArrayList<>();
            for (GroupData groupData : inList) {
                if (!mPinnedGroupList.contains(groupData.getGroupDetail().getUid())) {
                    notPinnedGroupDataList.add(groupData);
                }
            }

            mGroupDataList.clear();

            mGroupDataList.addAll(notPinnedGroupDataList);
            Collections.sort(mGroupDataList, (lhs, rhs) -> {
                return Long.compare(
                        rhs.getGroupDetail().getLastChatAt(),
                        lhs.getGroupDetail().getLastChatAt());
            });
            mGroupDataList.addAll(0, pinnedGroupDataList);

            Timber.v("putGroups: " + mGroupDataList.size());
            notifyDataSetChanged();
        }

        public List<GroupData> getData() {
            return mGroupDataList;
        }

        @Override
        public int getCount() {
            return mGroupDataList.size();
        }

        @Override
        public GroupData getItem(final int position) {
            if (position < 0) {
                return null;
            } else {
                return mGroupDataList.get(position);
            }
        }

        @Override
        public long getItemId(final int position) {
            return position;
        }

        private class ItemHolder {
            final View base;
            final ImageLoaderView thumb;
            final ImageView archivedIcon;
            public final TextView title;
            final GroupInfoView info;
            final ImageView alertIcon;
            final ImageView pinIcon;
            final ImageView isOfficial;
            final CategoryNameView categoryNameView;
            final TagContainer tagContainer;

            ItemHolder(final View view) {
                base = view.findViewById(R.id.lobi_group_list_base);
                thumb = (ImageLoaderView) view.findViewById(R.id.lobi_group_list_icon);
                archivedIcon = (ImageView) view.findViewById(R.id.lobi_group_list_icon_archived);
                title = (TextView) view.findViewById(R.id.lobi_group_title);
                info = (GroupInfoView) view.findViewById(R.id.groupInfo);
                alertIcon = (ImageView) view.findViewById(R.id.lobi_group_alert);
                pinIcon = (ImageView) view.findViewById(R.id.pinIcon);
                isOfficial = (ImageView) view.findViewById(R.id.lobi_group_item_is_official);
                categoryNameView = (CategoryNameView) view.findViewById(R.id.categoryNameView);
                tagContainer = (TagContainer) view.findViewById(R.id.frame_layout_tag_container);
            }
        }
    }

    private void subscribeUi() {

        mViewModel.getPinnedGroup()
                .observe(getViewLifecycleOwner(), pinnedGroups -> {
                    if (mListView == null) {
                        return;
                    }
                    if (pinnedGroups == null || pinnedGroups.isEmpty()) {
                        return;
                    }
                    if (mViewModel.getGroupPinAB()) {
                        mPublicGroupItemAdapter.putPinnedGroupList(pinnedGroups.first().getGroupUidList());
                    }
                });
    }

    private void checkUnreadGroups() {
        final List<GroupData> list = mPublicGroupItemAdapter.getData();
        final int size = list.size();
        if (0 < size) {
            int unreadCount = 0;
            final Iterator<GroupData> it = list.iterator();
            while (it.hasNext()) {
                final GroupData groupData = it.next();
                final GroupDetailValue groupDetail = groupData.getGroupDetail();
                if (groupDetail.getLastChatAt() > groupData.getLastOpenedAt()) {
                    unreadCount++;
                }
            }
            final int count = unreadCount;
            API.getExecutorService().execute(() -> {
                saveUnreadCountToDisk(count);
            });
        }
    }

    private void saveUnreadCountToDisk(final int count) {
        final UserValue selfUser = AccountDatastore.getCurrentUser();
        if (null == selfUser) {
            return;
        }
        TransactionDatastore.setKKValue("UNREAD_PUBLIC_CHATS", selfUser.getUid(), count);
    }

    @Override
    protected void updateList(final List<GroupData> list) {
        if (getView() == null) {
            return;
        }

        final boolean hasItems = list.size() != 0;

        mPublicGroupItemAdapter.putGroups(list);

        if (mSearchBox != null) {
            mSearchBox.setVisibility(hasItems ? View.VISIBLE : View.GONE);
        }

        mListFullLayout.setVisibility(hasItems ? View.VISIBLE : View.GONE);

        checkUnreadGroups();
    }
}

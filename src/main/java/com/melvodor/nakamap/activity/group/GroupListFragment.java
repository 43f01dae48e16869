package com.melvodor.nakamap.activity.group;

import android.content.Context;
import android.content.DialogInterface;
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
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.melvodor.libnakamap.datastore.AccountDatastore;
import com.melvodor.libnakamap.datastore.TransactionDatastore;
import com.melvodor.libnakamap.entity.PinnedGroupEntity;
import com.melvodor.libnakamap.exception.NakamapException;
import com.melvodor.libnakamap.net.API;
import com.melvodor.libnakamap.net.APIRes;
import com.melvodor.libnakamap.net.APISync;
import com.melvodor.libnakamap.net.APIUtil;
import com.melvodor.libnakamap.net.builder.GetGroupsV3ParamsBuilder;
import com.melvodor.libnakamap.type.GroupCategoryType;
import com.melvodor.libnakamap.utils.NakamapBroadcastManager;
import com.melvodor.libnakamap.value.CategoryValue;
import com.melvodor.libnakamap.value.GroupDetailValue;
import com.melvodor.libnakamap.value.InvitedGroupsValue;
import com.melvodor.libnakamap.value.UserValue;
import com.melvodor.nakamap.R;
import com.melvodor.nakamap.activity.common.BaseWebViewActivity;
import com.melvodor.nakamap.components.ConfirmDialogFragment;
import com.melvodor.nakamap.components.CustomLargeButton;
import com.melvodor.nakamap.components.EmptyStateView;
import com.melvodor.nakamap.components.ImageLoaderView;
import com.melvodor.nakamap.components.LobiListView;
import com.melvodor.nakamap.components.SearchBox;
import com.melvodor.nakamap.components.group.GroupInfoView;
import com.melvodor.nakamap.components.group.TagContainer;
import com.melvodor.nakamap.components.purchase.AppStateFacade;
import com.melvodor.nakamap.fragments.GenericGroupListFragment;
import com.melvodor.nakamap.groupcreate.GroupCreateActivity;
import com.melvodor.nakamap.invitation.InviteGroupJoinActivity;
import com.melvodor.nakamap.net.LobiAPICallback;
import com.melvodor.nakamap.search.KeywordChatSearchActivity;
import com.melvodor.nakamap.utils.AppUtil;
import com.melvodor.nakamap.utils.EmoticonUtil;

import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.collections4.CollectionUtils;

import timber.log.Timber;

public class GroupListFragment extends GenericGroupListFragment {

    public static final String FRAGMENT_TAG = GroupListFragment.class.getName();
    public static final String EXTRAS_SHOULD_VISIBLE_SEARCH_BOX = "should_visible_search_box";
    private static final String ARG_LIST_INDEX = "ARG_LIST_INDEX";
    private static final String ARG_GROUP_UID = "ARG_GROUP_UID";

    private PrivateGroupItemAdapter mGroupListAdapter;

    private SearchBox mSearchBox;
    private LinearLayout mListFullLayout;

    private FloatingActionButton mFab;

    private GenericGroupListViewModel mViewModel;

    @Override
    public void loadGroupsFromServer() {
        if (mContext == null || mGroupListAdapter == null) {
            return;
        }
        final UserValue user = AccountDatastore.getCurrentUser();

        getInvitedGroups(user);

        API.getExecutorService().submit(() -> {
            try {
                loadFromDiskOnCurrentThread();
                final List<GroupDetailValue> allGroups = new ArrayList<>();
                CategoryValue.CategoryValueBuilder builder = null;
                int page = 1;
                do {
                    final CategoryValue current = APISync.getGroupsV3(GetGroupsV3ParamsBuilder.of(user).count(20).page(page).withArchived(AppUtil.getWithArchived()).build()).categories.get(0);
                    if (builder == null) {
                        builder = current.toBuilder();
                    }
                    final List<GroupDetailValue> groups = current.getGroupDetails();
                    if (CollectionUtils.isNotEmpty(groups)) {
                        allGroups.addAll(groups);
                        page++;
                    } else {
                        break;
                    }
                } while (true);

                builder.groupDetails(allGroups);

                TransactionDatastore.deleteCategory(GroupCategoryType.PRIVATE);
                TransactionDatastore.setCategory(builder.build());
                List<GenericGroupListViewModel.GroupData> groupData = mViewModel.convertToJoinedGroupData(allGroups);
                runOnUiThreadSafely(() -> updateList(groupData));
            } catch (APISync.APISyncException e) {
                e.printStackTrace();
                loadFromDiskOnCurrentThread();
            }
        });
    }

    private void getInvitedGroups(@NonNull UserValue user) {
        Map<String, String> params = new HashMap<>();
        APIUtil.setUserToken(params, user);

        API.getGroupsInvited(params, new LobiAPICallback<APIRes.GetGroupsInvited>(mContext, false) {
            @Override
            public void onResponse(APIRes.GetGroupsInvited invited) {
                postToHandler(() -> {
                    List<InvitedGroupsValue.Item> list = new ArrayList<>();
                    for (InvitedGroupsValue value : invited.invited) {
                        list.addAll(value.getItems());
                    }
                    List<GenericGroupListViewModel.GroupData> groupData = mViewModel.convertToInvitedGroupData(list);
                    mGroupListAdapter.putInvitedGroups(groupData);

                    updateListVisibility();
                });
            }
        });
    }

    @Override
    protected void updateList(List<GenericGroupListViewModel.GroupData> groupDetails) {
        if (getView() == null) {
            return;
        }
        final boolean hasData = groupDetails.size() != 0;
        mGroupListAdapter.putUserGroups(groupDetails);

        if (mSearchBox != null) {
            mSearchBox.setVisibility(hasData ? View.VISIBLE : View.GONE);
        }

        updateListVisibility();

        checkUnreadGroups();
    }

    private void updateListVisibility() {
        final int visibility = mGroupListAdapter.getCount() > 0 ? View.VISIBLE : View.GONE;
        mListFullLayout.setVisibility(visibility);
    }

    @Override
    protected void loadGroupsFromDisk() {
        getInvitedGroups(AccountDatastore.getCurrentUser());
        API.getExecutorService().submit(this::loadFromDiskOnCurrentThread);
    }

    private void loadFromDiskOnCurrentThread() {
        List<GenericGroupListViewModel.GroupData> groupData = null;
        final CategoryValue myCategory = TransactionDatastore.getCategory(GroupCategoryType.PRIVATE);
        if (myCategory != null) {
            groupData = mViewModel.convertToJoinedGroupData(myCategory.getGroupDetails());
        }

        if (groupData != null) {
            final List<GenericGroupListViewModel.GroupData> list = groupData;
            runOnUiThreadSafely(() -> {
                updateList(list);
            });
        }
    }

    private void checkUnreadGroups() {
        int badgeCount = 0;
        for (GenericGroupListViewModel.GroupData group : mGroupListAdapter.getData()) {
            if  (group.getGroupDetail().getLastChatAt() > group.getLastOpenedAt()) badgeCount++;
        }
        TransactionDatastore.setKKValue("NOTIFICATION", "BADGE_VALUE", badgeCount);
        NakamapBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("com.melvodor.nakamap.activity.group.ACTION_REFRESH_MYGROUP_BADGE"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return null;
        }
        Bundle args = getArguments();

        mViewModel = ViewModelProviders.of(activity).get(GenericGroupListViewModel.class);

        mContext = getActivity();
        final View ret = inflater.inflate(R.layout.lobi_group_list_fragment, container, false);
        mSwipyListView = ret.findViewById(R.id.lobi_group_list);
        mSwipyListView.setOnTopRefreshListener(() -> onPullDownRefresh());

        mListView = (ListView) View.inflate(mContext, R.layout.swipy_list_view_without_top_margin, null);

        mSwipyListView.setListView(mListView);
        mListFullLayout = ret.findViewById(R.id.lobi_list_full);

        mFab = ret.findViewById(R.id.lobi_group_list_home_fab);
        mFab.setOnClickListener(v -> HomeFabDialogFragment.showDialog(getActivity()));

        final UserValue currentUser = AccountDatastore.getCurrentUser();

        // Empty State View
        EmptyStateView emptyStateView = ret.findViewById(R.id.empty_state_view);
        final TextView emptyStateTextView = emptyStateView.findViewById(R.id.empty_state_text);
        emptyStateTextView.setText(getString(R.string.lobi_no_private_group));
        emptyStateTextView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.lobi_icn_private_none, 0, 0);
        final CustomLargeButton emptyStateButton = emptyStateView.findViewById(R.id.empty_state_button);
        emptyStateButton.setText(getString(R.string.lobi_create_group));
        emptyStateView.setButtonClickListener(v -> GroupCreateActivity.start(v.getContext(), "Home"));

        if (args != null && args.getBoolean(EXTRAS_SHOULD_VISIBLE_SEARCH_BOX, false) && AppStateFacade.isShowSearchBox()) {
            final View searchWindow = View.inflate(mContext, R.layout.lobi_group_list_search_window, null);
            mSearchBox = searchWindow.findViewById(R.id.lobi_search_box);
            mSearchBox.setSearchIcon(R.drawable.icn_premium_badge_gold);
            mSearchBox.getEditText().setFocusable(false);
            mSearchBox.setHintText(R.string.lobi_keyword_search_chat_in_joined_group);
            mSearchBox.getEditText().setOnClickListener(v -> {
                if (AppStateFacade.isAllowPrivateSearch()) {
                    KeywordChatSearchActivity.startKeywordSearchFromPrivateGroup();
                } else {
                    BaseWebViewActivity.startPremiumWebView(v.getContext(), "search_chat_home_private");
                }
            });
            mListView.addHeaderView(searchWindow);
        }

        mGroupListAdapter = new PrivateGroupItemAdapter(mContext, mViewModel.getGroupPinAB());
        mGroupListAdapter.setOnPinnedListener(new PrivateGroupItemAdapter.OnPinnedListener() {
            @Override
            public void onAdd(@NonNull GenericGroupListViewModel.GroupData item) {
                mViewModel.addGroup(item.getGroupDetail().getUid());
            }

            @Override
            public void onRemove(@NonNull GenericGroupListViewModel.GroupData item) {
                mViewModel.removeGroup(item.getGroupDetail().getUid());
            }
        });
        mListView.setAdapter(mGroupListAdapter);

        mListView.setOnItemClickListener((parent, view, position, id) -> {
            int headerCount = mListView.getHeaderViewsCount();

            final int index = position - headerCount;
            if (index < 0) {
                return;
            }

            final GenericGroupListViewModel.GroupData selectedGroup = mGroupListAdapter.getItem(index);
            GroupDetailValue groupDetail = selectedGroup.getGroupDetail();
            if (mGroupListAdapter.getItem(index) instanceof GenericGroupListViewModel.GroupData.JoinedGroup) {
                screenRoutingOnItemClickEvent(groupDetail);
            } else {
                showInvitationDialog(((GenericGroupListViewModel.GroupData.InvitedGroup) mGroupListAdapter.getData().get(index)).getInvitedGroup().getInvitedBy().getName(), groupDetail, index);
            }
        });

        if (currentUser != null) {
            refreshGroupList();
        }

        subscribeUi();

        return ret;
    }

    private void subscribeUi() {
        mViewModel.getPinnedGroup().observe(getViewLifecycleOwner(), new Observer<RealmResults<PinnedGroupEntity>>() {
            @Override
            public void onChanged(RealmResults<PinnedGroupEntity> results) {
                if (mListView == null) {
                    return;
                }

                if (results != null && !results.isEmpty() && mViewModel.getGroupPinAB()) {
                    mGroupListAdapter.putPinnedGroupList(results.first().getGroupUidList());
                }
            }
        });
    }

    private void showInvitationDialog(String name, GroupDetailValue detailValue, int index) {
        Bundle bundle = new Bundle();
        bundle.putInt(ARG_LIST_INDEX, index);
        bundle.putString(ARG_GROUP_UID, detailValue.getUid());
        String message;
        if (detailValue.isApproval()) {
            message = getString(R.string.lobi_received_an_invitation_to_private_apprival_group, name, detailValue.getName());
        } else {
            message = getString(R.string.lobi_received_an_invitationfrom__single_account, name, detailValue.getName());
        }
        ConfirmDialogFragment
                .build(this)
                .setId(ConfirmDialogFragment.DIALOG_ID_CONFIRM_GROUP_INVITATION)
                .setMessage(message)
                .setPositive(R.string.lobi_join_short)
                .setNegative(R.string.lobi_refuse_group_invitation)
                .setNeutral(R.string.lobi_close)
                .setBundle(bundle).show();
    }

    @Override
    public void onPositiveClick(DialogInterface dialog, int id, Bundle bundle) {
        super.onPositiveClick(dialog, id, bundle);
        if (id == ConfirmDialogFragment.DIALOG_ID_CONFIRM_GROUP_INVITATION) {
            final GenericGroupListViewModel.GroupData item = findInvitedGroup(bundle.getString(ARG_GROUP_UID));

            if (!(item instanceof GenericGroupListViewModel.GroupData.InvitedGroup)) {
                Timber.e(new NakamapException.Error("groupData must be set."));
                return;
            }

            InviteGroupJoinActivity.startInviteGroupJoinActivityByUid(
                    Objects.requireNonNull(getActivity()),
                    ((GenericGroupListViewModel.GroupData.InvitedGroup) item).getInvitedGroup().getInvitation().getCode());
        }
    }

    @Override
    public void onNegativeClick(DialogInterface dialog, int id, Bundle bundle) {
        super.onNegativeClick(dialog, id, bundle);

        if (id != ConfirmDialogFragment.DIALOG_ID_CONFIRM_GROUP_INVITATION) {
            return;
        }
        final GenericGroupListViewModel.GroupData itemSelected = findInvitedGroup(bundle.getString(ARG_GROUP_UID));

        if (itemSelected == null) {
            Timber.e(new NakamapException.Error("groupData must be set."));
            return;
        }
        Map<String, String> params = new HashMap<>();
        APIUtil.setUserToken(params, AccountDatastore.getCurrentUser());
        params.put("uid", itemSelected.getGroupDetail().getUid());

        API.postGroupRefuseInvitation(params, new LobiAPICallback<APIRes.PostGroupRefuseInvitation>(mContext, false) {
            @Override
            public void onResponse(APIRes.PostGroupRefuseInvitation invitation) {
                super.onResponse(invitation);
                if (invitation.success) {
                    postToHandler(() -> {
                        mGroupListAdapter.removeInvitedGroup(itemSelected);
                        updateListVisibility();
                    });
                }
            }
        });
    }

    @Nullable
    private GenericGroupListViewModel.GroupData findInvitedGroup(@Nullable String uid) {
        for (GenericGroupListViewModel.GroupData data : mGroupListAdapter.getData()) {
            if (data instanceof GenericGroupListViewModel.GroupData.InvitedGroup
                    && TextUtils.equals(uid, data.getGroupDetail().getUid())) {
                return data;
            }
        }
        return null;
    }

    private static class PrivateGroupItemAdapter extends BaseAdapter {

        @NonNull
        private final Context mContext;
        @NonNull
        private final List<GenericGroupListViewModel.GroupData> mData = new ArrayList<>();
        @NonNull
        private final List<GenericGroupListViewModel.GroupData> mUserGroups = new ArrayList<>();
        @NonNull
        private final List<GenericGroupListViewModel.GroupData> mInvitedGroups = new ArrayList<>();
        private final List<String> mPinnedGroupList = new ArrayList<>();
        private final Comparator<GenericGroupListViewModel.GroupData> mComparator = (lhs, rhs) -> Long.compare(rhs.getGroupDetail().getLastChatAt(), lhs.getGroupDetail().getLastChatAt());
        @Nullable
        private OnPinnedListener mOnPinnedListener = null;

        private boolean mPinGroupAB = false;

        PrivateGroupItemAdapter(@NonNull Context context, boolean pinnedAB) {
            mContext = context;
            mPinGroupAB = pinnedAB;
        }

        public void setOnPinnedListener(@Nullable OnPinnedListener listener) {
            mOnPinnedListener = listener;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final View view;
            if (convertView == null) {
                view = View.inflate(mContext, R.layout.lobi_group_list_item, null);
                view.setTag(new GroupItemHolder(view));
            } else {
                view = convertView;
            }

            final GenericGroupListViewModel.GroupData item = getItem(position);
            GroupDetailValue group = item.getGroupDetail();

            GroupItemHolder holder = (GroupItemHolder) view.getTag();
            holder.thumb.loadImage(group.getIcon(), mContext.getResources().getInteger(R.integer.lobi_icon_load_size_normal));
            holder.title.setText(EmoticonUtil.getEmoticonSpannedText(mContext, group.getName()));
            holder.info.show(group);

            if (item instanceof GenericGroupListViewModel.GroupData.JoinedGroup) {
                holder.invitedIcon.setVisibility(View.GONE);
                if (group.getLastChatAt() > item.getLastOpenedAt()) {
                    holder.alertIcon.setVisibility(View.VISIBLE);
                    holder.alertIcon.setImageResource(R.drawable.lobi_icn_notice);
                } else {
                    holder.alertIcon.setVisibility(View.INVISIBLE);
                }
                if (mPinGroupAB) {
                    if (mPinnedGroupList.contains(item.getGroupDetail().getUid())) {
                        holder.base.setBackgroundResource(R.drawable.lobi_base_list_invite);
                        holder.pinIcon.setVisibility(View.VISIBLE);
                        holder.pinIcon.setColorFilter(ContextCompat.getColor(mContext, R.color.lobi_yellow_dark));
                        holder.pinIcon.setOnClickListener(v -> mOnPinnedListener.onRemove(item));
                        holder.thumb.setOnClickListener(v -> mOnPinnedListener.onRemove(item));
                    } else {
                        holder.base.setBackgroundResource(R.drawable.lobi_base_list_selector);
                        holder.pinIcon.setVisibility(View.INVISIBLE);
                        holder.pinIcon.setOnClickListener(v -> mOnPinnedListener.onAdd(item));
                        holder.thumb.setOnClickListener(v -> mOnPinnedListener.onAdd(item));
                    }
                } else {
                    holder.base.setBackgroundResource(R.drawable.lobi_base_list_selector);
                }
            } else {
                holder.invitedIcon.setVisibility(View.VISIBLE);
                holder.alertIcon.setVisibility(View.GONE);
                holder.invitedIcon.setImageResource(R.drawable.lobi_icn_invite);
                holder.base.setBackgroundResource(R.drawable.lobi_base_list_invite);
                if (mPinGroupAB) {
                    holder.pinIcon.setVisibility(View.INVISIBLE);
                    holder.pinIcon.setOnClickListener(null);
                    holder.thumb.setOnClickListener(null);
                }
            }
            return view;
        }

        private void putInvitedGroups(Collection<GenericGroupListViewModel.GroupData> value) {
            mInvitedGroups.clear();
            mInvitedGroups.addAll(value);
            putGroups();
        }

        private void removeInvitedGroup(GenericGroupListViewModel.GroupData value) {
            if (mInvitedGroups.contains(value)) {
                mInvitedGroups.remove(value);
                putGroups();
            }
        }

        void putPinnedGroupList(List<String> pinnedGroupList) {
            mPinnedGroupList.clear();
            mPinnedGroupList.addAll(pinnedGroupList);
            putUserGroups(mUserGroups);
        }

        void putUserGroups(@NonNull Collection<GenericGroupListViewModel.GroupData> groupData) {
            final List<GenericGroupListViewModel.GroupData> tempPinnedList = new ArrayList<>();

            for (final String groupId : mPinnedGroupList) {
                for (final GenericGroupListViewModel.GroupData group : groupData) {
                    if (TextUtils.equals(groupId, group.getGroupDetail().getUid())) {
                        tempPinnedList.add(group);
                        break;
                    }
                }
            }

            final List<GenericGroupListViewModel.GroupData> tempList = new ArrayList<>();

            for (final GenericGroupListViewModel.GroupData detail : groupData) {
                if (!mPinnedGroupList.contains(detail.getGroupDetail().getUid())) {
                    tempList.add(detail);
                }
            }

            mUserGroups.clear();
            mUserGroups.addAll(tempList);
            Collections.sort(mUserGroups, mComparator);

            mUserGroups.addAll(0, tempPinnedList);

            putGroups();
        }

        void putGroups() {
            mData.clear();
            if (mInvitedGroups.size() > 0) {
                mData.addAll(mInvitedGroups);
            }
            if (mUserGroups.size() > 0) {
                mData.addAll(mUserGroups);
            }
            notifyDataSetChanged();
        }

        @NonNull
        public List<GenericGroupListViewModel.GroupData> getData() {
            return mData;
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public GenericGroupListViewModel.GroupData getItem(int position) {
            if (position < 0) {
                return null;
            }
            return mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        private class GroupItemHolder {
            final ImageLoaderView thumb;
            public final TextView title;
            final GroupInfoView info;
            final ImageView alertIcon;
            final ImageView invitedIcon;
            final TagContainer tagContainer;
            final ImageView pinIcon;
            public final LinearLayout base;

            GroupItemHolder(@NonNull View view) {
                thumb = view.findViewById(R.id.lobi_group_list_icon);
                title = view.findViewById(R.id.lobi_group_title);
                info = view.findViewById(R.id.groupInfo);
                alertIcon = view.findViewById(R.id.lobi_group_alert);
                invitedIcon = view.findViewById(R.id.lobi_group_invited_alert);
                tagContainer = view.findViewById(R.id.group_list_item_tag_container);
                pinIcon = view.findViewById(R.id.pinIcon);
                base = view.findViewById(R.id.lobi_group_list_base);
            }
        }

        interface OnPinnedListener {
            void onAdd(@NonNull GenericGroupListViewModel.GroupData item);

            void onRemove(@NonNull GenericGroupListViewModel.GroupData item);
        }
    }

}

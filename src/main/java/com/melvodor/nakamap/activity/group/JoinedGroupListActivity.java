/*
 * Lists the groups a user has joined, either the current user's own list or another user's. The
 * own list gets a per-group switch for changing visibility. The activity is reached through
 * PathRouter with a route path and an optional target user, and it hands that user to
 * JoinedGroupFragment. The fragment decides whether the list is its own, then picks a cursor-paged
 * loader. Each loaded page flows through onResponseGroupList into JoinedGroupListAdapter, which
 * appends the items and toggles the empty-state view. Toggling a switch calls
 * updateGroupVisibility. That method posts the change, then either stores the new level in the
 * adapter or redraws the row from the unchanged stored value.
 */
package com.melvodor.nakamap.activity.group;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.StringDef;
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentTransaction;

import com.melvodor.libnakamap.datastore.AccountDatastore;
import com.melvodor.libnakamap.datastore.TransactionDatastore;
import com.melvodor.libnakamap.net.API;
import com.melvodor.libnakamap.net.APIRes;
import com.melvodor.libnakamap.net.APIUtil;
import com.melvodor.libnakamap.net.builder.GetGroupParamsBuilder;
import com.melvodor.libnakamap.value.GameValue;
import com.melvodor.libnakamap.value.GroupDetailValue;
import com.melvodor.libnakamap.value.PublicCategoryMinimalValue;
import com.melvodor.libnakamap.value.UserValue;
import com.melvodor.nakamap.PathRoutedActivity;
import com.melvodor.nakamap.R;
import com.melvodor.nakamap.activity.chat.ChatActivity;
import com.melvodor.nakamap.activity.community.SearchGroupActivity;
import com.melvodor.nakamap.activity.game.GameTopActivity;
import com.melvodor.nakamap.components.ImageLoaderView;
import com.melvodor.nakamap.components.LobiSwitchCompat;
import com.melvodor.nakamap.components.PathRouter;
import com.melvodor.nakamap.components.VerticalLoadableListView;
import com.melvodor.nakamap.components.group.CategoryNameView;
import com.melvodor.nakamap.components.group.GroupInfoView;
import com.melvodor.nakamap.fragments.BaseFragment;
import com.melvodor.nakamap.net.LobiAPICallback;
import com.melvodor.nakamap.net.PagerLoader;
import com.melvodor.nakamap.utils.AccountUtils;
import com.melvodor.nakamap.utils.AppUtil;
import com.melvodor.nakamap.utils.EmoticonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;

public class JoinedGroupListActivity extends PathRoutedActivity {
    public static final String PATH_JOINED_GROUP_LIST = "/joined_group_list";
    public static final String EXTRAS_TARGET_USER = "EXTRAS_TARGET_USER";

    /**
     * Levels sent as the "level" parameter and compared with the second element of each list pair.
     * A checked switch maps to the public value and an unchecked one to the private value.
     */
    private static final String GROUP_VISIBILITY_PUBLIC = "2";
    private static final String GROUP_VISIBILITY_PRIVATE = "0";

    /**
     * Lint annotation that limits updateItemVisibility's level argument to the two constants
     * above.
     */
    @StringDef({GROUP_VISIBILITY_PUBLIC, GROUP_VISIBILITY_PRIVATE})
    private @interface GroupVisibility {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.lobi_joined_group_list_activity);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // The target user may be null, and the fragment treats null as the current user's own
        // list.
        UserValue targetUserValue = (UserValue) getIntent().getSerializableExtra(EXTRAS_TARGET_USER);
        JoinedGroupFragment joinedGroupFragment = JoinedGroupFragment.newInstance(targetUserValue);
        transaction.replace(R.id.fragment_container, joinedGroupFragment, JoinedGroupFragment.FRAGMENT_TAG);
        // Commits even if the activity state has already been saved, instead of throwing.
        transaction.commitAllowingStateLoss();
    }

    @Override
    protected void initActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.lobi_joined_public_group);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Up navigation just finishes this activity rather than building a parent task.
            case android.R.id.home:
                finish();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * The user is packed under EXTRAS_TARGET_USER, the same key onCreate reads back from the
     * intent extras, and "path" carries PATH_JOINED_GROUP_LIST for the router.
     */
    public static void startJoinedGroupListActivity(UserValue userValue) {
        Bundle bundle = new Bundle();
        bundle.putString("path", PATH_JOINED_GROUP_LIST);
        bundle.putSerializable(EXTRAS_TARGET_USER, userValue);
        PathRouter.startPath(bundle);
    }

    public static class JoinedGroupFragment extends BaseFragment {

        private static final String EXTRA_TARGET_USER = "targetUser";
        private static final String FRAGMENT_TAG = JoinedGroupFragment.class.getSimpleName();

        /**
         * Decides the header, switch editability, loader choice and the empty-state icon and text.
         */
        private boolean mIsMyList;
        private JoinedGroupListAdapter mAdapter;
        private VerticalLoadableListView mListView;
        private UserValue mTargetUserValue;
        private UserValue mCurrentUserValue;
        private TextView mNoItemView;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            mCurrentUserValue = AccountDatastore.getCurrentUser();
            Bundle bundle = getArguments();
            mTargetUserValue = (UserValue) bundle.getSerializable(EXTRA_TARGET_USER);
            // True when no target was given or the target equals the current user. For example,
            // opening your own profile's list gives true, and another user's gives false.
            mIsMyList = mTargetUserValue == null || AccountUtils.equalsUser(mCurrentUserValue, mTargetUserValue);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View fragmentView = inflater.inflate(R.layout.lobi_joined_group_list_fragment, container, false);

            mListView = fragmentView.findViewById(R.id.lobi_joined_group_listview);

            // Rows are editable, meaning they show the visibility switch, only on the user's own
            // list.
            mAdapter = new JoinedGroupListAdapter(this, mCurrentUserValue, mIsMyList);

            if (mIsMyList) {
                View headerView = inflater.inflate(R.layout.lobi_joined_group_list_header, null, false);

                // The header is added before setAdapter, which older ListView versions require. It
                // is also marked non-selectable.
                mListView.addHeaderView(headerView, null, false);
            }
            mListView.setAdapter(mAdapter);

            // The own list uses the profile endpoint without a uid. Any other list needs
            // mTargetUserValue, which cannot be null here because a null target forces mIsMyList.
            mListView.setPagerLoader(mIsMyList ? new MyGroupListPagerLoader(this) : new UserGroupListPagerLoader(this, mTargetUserValue));

            mNoItemView = fragmentView.findViewById(R.id.lobi_joined_group_no_item);
            mNoItemView.setCompoundDrawablesWithIntrinsicBounds(0, mIsMyList ? R.drawable.lobi_icn_open_none : R.drawable.lobi_icn_lock_group, 0, 0);
            mNoItemView.setText(mIsMyList ? R.string.lobi_joined_group_list_zero : R.string.lobi_joined_public_group_list_no_item);

            return fragmentView;
        }

        /**
         * Receives each loaded page, or null on a load error, and applies it inside
         * runOnUiThreadSafely. On error a toast is shown and the items already loaded stay. The
         * empty view is shown only when the adapter holds zero items in total, so an error on a
         * later page keeps the list visible.
         */
        public void onResponseGroupList(final List<Pair<GroupDetailValue, String>> list) {
            runOnUiThreadSafely(new Runnable() {
                @Override
                public void run() {
                    mListView.updateFooterViewState();

                    if (list != null) {
                        mAdapter.addItems(list);
                        mAdapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(getActivity(), R.string.nakamapapi_something_wrong, Toast.LENGTH_SHORT).show();
                    }

                    if (mAdapter.getCount() == 0) {
                        mNoItemView.setVisibility(View.VISIBLE);
                        mListView.setVisibility(View.GONE);

                    } else {
                        mNoItemView.setVisibility(View.GONE);
                        mListView.setVisibility(View.VISIBLE);
                    }
                }
            });
        }


        public static JoinedGroupFragment newInstance(UserValue targetUser) {
            JoinedGroupFragment joinedGroupFragment = new JoinedGroupFragment();
            Bundle bundle = new Bundle();
            bundle.putSerializable(EXTRA_TARGET_USER, targetUser);
            joinedGroupFragment.setArguments(bundle);
            return joinedGroupFragment;
        }

        /**
         * Gives the loader classes access to the user whose token signs their requests.
         */
        private UserValue getCurrentUserValue() {
            return mCurrentUserValue;
        }

        /**
         * position is the adapter position captured when the row was bound. On success the stored
         * pair is replaced, so later rebinds keep the new level. On a false success flag or either
         * error, notifyDataSetChanged rebinds the rows, and the switch is re-derived from the
         * unchanged stored level. For example, a private group switched on and rejected by the
         * server redraws unchecked.
         */
        private void updateGroupVisibility(final int position, GroupDetailValue groupDetail, final String newVisibility) {
            Map<String, String> param = new HashMap<>();
            APIUtil.setUserToken(param, mCurrentUserValue);
            param.put("uid", groupDetail.getUid());
            param.put("level", newVisibility);

            API.postGroupVisibility(param, new API.DefaultAPICallback<APIRes.PostGroupVisibility>(getActivity()) {
                @Override
                public void onResponse(APIRes.PostGroupVisibility result) {
                    if (result.success) {
                        JoinedGroupFragment.this.runOnUiThreadSafely(new Runnable() {
                            @Override
                            public void run() {
                                mAdapter.updateItemVisibility(position, newVisibility);
                            }
                        });
                    } else {
                        JoinedGroupFragment.this.runOnUiThreadSafely(new Runnable() {
                            @Override
                            public void run() {
                                mAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                }

                @Override
                public void onError(Throwable e) {
                    super.onError(e);
                    JoinedGroupFragment.this.runOnUiThreadSafely(new Runnable() {
                        @Override
                        public void run() {
                            mAdapter.notifyDataSetChanged();
                        }
                    });
                }

                @Override
                public void onError(int code, String message) {
                    super.onError(code, message);
                    JoinedGroupFragment.this.runOnUiThreadSafely(new Runnable() {
                        @Override
                        public void run() {
                            mAdapter.notifyDataSetChanged();
                        }
                    });
                }
            });
        }

    }


    /**
     * Shared paging logic for both lists. It reads the next cursor from each response and stops
     * requesting pages once a response signals the end.
     */
    private static abstract class AbstractGroupListPagerLoader<T extends APIRes.VisibleGroups> extends PagerLoader<T> {

        protected final JoinedGroupFragment mFragment;
        /**
         * Starts true so the first page is always requested.
         */
        protected boolean mShouldLoadNext = true;

        AbstractGroupListPagerLoader(JoinedGroupFragment fragment) {
            mFragment = fragment;
        }

        @Override
        protected String getNextCursor(T t) {
            return t.nextCursor;
        }

        @Override
        protected boolean shouldLoadNext() {
            return mShouldLoadNext;
        }

        @Override
        protected void onResponse(T t) {
            // Guarded by mLock, the lock the subclasses also hold while reading mNextCursor in
            // load(). For example, a page of 20 items with a cursor other than "0" keeps paging
            // on. An empty page, or a next cursor of "0", stops it.
            synchronized (mLock) {
                mShouldLoadNext = t.getListSize() > 0 && !"0".equals(t.nextCursor);
            }
            super.onResponse(t);
        }

        @Override
        protected void onError() {
            // Passing null tells the fragment the load failed, which triggers the toast and the
            // empty-state check.
            mFragment.onResponseGroupList(null);
            super.onError();
        }

    }


    /**
     * Holds pairs of group detail and visibility level, appended page by page and rebound into
     * recycled rows.
     */
    private static class JoinedGroupListAdapter extends BaseAdapter {

        /**
         * Caches a row's child views and is stored as the row's tag, so lookups happen once per
         * inflated row.
         */
        private static class ItemHolder {
            final ImageLoaderView thumb;
            final ImageView archivedIcon;
            final TextView title;
            final GroupInfoView info;
            final LobiSwitchCompat exposeSettingSwitch;
            final ImageView isOfficial;
            final CategoryNameView categoryNameView;

            ItemHolder(View view) {
                thumb = view.findViewById(R.id.lobi_group_list_icon);
                archivedIcon = view.findViewById(R.id.lobi_group_list_icon_archived);
                title = view.findViewById(R.id.lobi_group_title);
                info = view.findViewById(R.id.groupInfo);
                exposeSettingSwitch = view.findViewById(R.id.group_public_list_item_expose_setting_switch);
                isOfficial = view.findViewById(R.id.lobi_group_item_is_official);
                categoryNameView = view.findViewById(R.id.categoryNameView);
            }
        }

        private final ArrayList<Pair<GroupDetailValue, String>> mList = new ArrayList<>();
        private final Context mContext;
        private final LayoutInflater mLayoutInflater;
        private final boolean mIsEditable;
        protected final JoinedGroupFragment mFragment;
        private final UserValue mCurrentUser;
        /**
         * Attached only on lists that are not editable. A game name opens that game's top screen,
         * and a category name opens a group search by category id.
         */
        private final CategoryNameView.OnClickNameListener mOnClickNameListener = new CategoryNameView.OnClickNameListener() {
            @Override
            public void onClickGame(GameValue gameValue) {
                GameTopActivity.startGameTop(gameValue);
            }

            @Override
            public void onClickCategory(PublicCategoryMinimalValue publicCategoryMinimalValue) {
                SearchGroupActivity.startSearchGroup(publicCategoryMinimalValue.getId());
            }
        };

        public JoinedGroupListAdapter(JoinedGroupFragment fragment, UserValue currentUser, boolean editable) {
            // The adapter is built in onCreateView, when the fragment is attached, so
            // getActivity() supplies the context here.
            mContext = fragment.getActivity();
            mFragment = fragment;
            mCurrentUser = currentUser;
            mLayoutInflater = LayoutInflater.from(mContext);
            mIsEditable = editable;
        }

        /**
         * Appends without removing duplicates, so repeated pages would show twice.
         */
        public void addItems(List<Pair<GroupDetailValue, String>> list) {
            mList.addAll(list);
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Pair<GroupDetailValue, String> getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A row is inflated and given its holder only when there is no view to recycle.
            // Otherwise the tag from the earlier inflation is reused.
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.lobi_group_public_list_item, null);
                convertView.setTag(new ItemHolder(convertView));
            }
            final Pair<GroupDetailValue, String> pair = getItem(position);
            final GroupDetailValue groupDetail = pair.getLeft();

            // Rebuilt on every bind because it captures this position's pair. The full group is
            // fetched and stored in TransactionDatastore, its detail is read back by uid, and the
            // chat is then opened through postToHandler.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LobiAPICallback<APIRes.GetGroup> apiCallback = new LobiAPICallback<APIRes.GetGroup>(mContext, true) {
                        @Override
                        public void onResponse(APIRes.GetGroup result) {
                            super.onResponse(result);
                            TransactionDatastore.setGroup(result.group);
                            final GroupDetailValue group = TransactionDatastore.getGroupDetail(result.group.getUid());
                            postToHandler(new Runnable() {
                                @Override
                                public void run() {
                                    ChatActivity.startChat(group, true);
                                }
                            });
                        }
                    };
                    API.getGroup(
                            GetGroupParamsBuilder.
                                    of(pair.getLeft().getUid(), mCurrentUser).build(),
                            apiCallback);
                }
            });

            ItemHolder itemHolder = (ItemHolder) convertView.getTag();
            itemHolder.thumb.loadImage(groupDetail.getIcon(), mContext.getResources().getInteger(R.integer.lobi_icon_load_size_normal));
            itemHolder.archivedIcon.setVisibility(groupDetail.isArchived() ? View.VISIBLE : View.GONE);
            itemHolder.title.setText(EmoticonUtil.getEmoticonSpannedText(mContext, groupDetail.getName()));
            itemHolder.info.show(groupDetail);

            if (mIsEditable) {
                itemHolder.exposeSettingSwitch.setVisibility(View.VISIBLE);
                // A stored level of "2" checks the switch, and any other value leaves it
                // unchecked. The listener is reassigned on each bind so it acts on this row's
                // position and group rather than a recycled row's.
                itemHolder.exposeSettingSwitch.setCheckedWithoutCallback(GROUP_VISIBILITY_PUBLIC.equals(pair.getRight()));
                itemHolder.exposeSettingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        String newVisibility = isChecked ? GROUP_VISIBILITY_PUBLIC : GROUP_VISIBILITY_PRIVATE;
                        mFragment.updateGroupVisibility(position, groupDetail, newVisibility);
                    }
                });
            } else {
                itemHolder.exposeSettingSwitch.setVisibility(View.GONE);
            }
            // The badge shows when the group is either official or authorized.
            itemHolder.isOfficial.setVisibility((groupDetail.isOfficial() || groupDetail.isAuthorized()) ? View.VISIBLE : View.GONE);

            itemHolder.categoryNameView.show(groupDetail, null, null);

            // On the editable own list, category and game names do nothing when tapped.
            if (mIsEditable) {
                itemHolder.categoryNameView.setOnClickNameListener(null);
            } else {
                itemHolder.categoryNameView.setOnClickNameListener(mOnClickNameListener);
            }
            return convertView;
        }

        /**
         * The commons-lang3 Pair is immutable, so a new pair is built keeping the same group. The
         * redraw then re-derives the switch from the new level.
         */
        private void updateItemVisibility(int position, @GroupVisibility String newVisibility) {
            Pair<GroupDetailValue, String> pair = getItem(position);
            mList.set(position, Pair.of(pair.getLeft(), newVisibility));
            notifyDataSetChanged();
        }
    }

    /**
     * Loads the current user's own groups, identified only by the user token.
     */
    private static class MyGroupListPagerLoader extends AbstractGroupListPagerLoader<APIRes.GetMeProfileVisibleGroups> {

        public MyGroupListPagerLoader(JoinedGroupFragment fragment) {
            super(fragment);
        }

        @Override
        protected void load() {
            Map<String, String> param = new HashMap<>();

            APIUtil.setUserToken(param, mFragment.getCurrentUserValue());
            param.put("with_archived", AppUtil.getWithArchivedInt());

            synchronized (mLock) {
                // The cursor is sent only when it is non-null and not "0", so the first request
                // carries none.
                if (mNextCursor != null && !"0".equals(mNextCursor)) {
                    param.put("cursor", mNextCursor);
                }
            }
            API.getMeProfileVisibleGroups(param,
                    getApiCallback());
        }

        @Override
        protected void onResponse(APIRes.GetMeProfileVisibleGroups apiRes) {
            // The page is handed to the fragment before the shared onResponse updates
            // mShouldLoadNext.
            mFragment.onResponseGroupList(apiRes.groupDetails);
            super.onResponse(apiRes);
        }
    }

    /**
     * Loads the groups visible on another user's profile, identified by that user's uid.
     */
    private static class UserGroupListPagerLoader extends AbstractGroupListPagerLoader<APIRes.GetUserVisibleGroups> {

        private final UserValue mTargetUserValue;

        public UserGroupListPagerLoader(JoinedGroupFragment fragment, UserValue targetUserValue) {
            super(fragment);
            mTargetUserValue = targetUserValue;
        }

        @Override
        protected void load() {
            Map<String, String> param = new HashMap<>();

            APIUtil.setUserToken(param, mFragment.getCurrentUserValue());
            param.put("uid", mTargetUserValue.getUid());
            param.put("with_archived", AppUtil.getWithArchivedInt());

            synchronized (mLock) {
                // Same cursor rule as the own-list loader: the request has no cursor until a page
                // has returned a usable one.
                if (mNextCursor != null && !"0".equals(mNextCursor)) {
                    param.put("cursor", mNextCursor);
                }
            }
            API.getUserVisibleGroups(param,
                    getApiCallback());
        }

        @Override
        protected void onResponse(APIRes.GetUserVisibleGroups apiRes) {
            mFragment.onResponseGroupList(apiRes.groupDetails);
            super.onResponse(apiRes);
        }
    }
}

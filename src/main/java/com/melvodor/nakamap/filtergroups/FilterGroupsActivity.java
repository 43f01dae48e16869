/*
 * Shows a paged list of public groups for one filter, opened through the path router with a
 * serialized FilterValue and an optional category id. onCreate builds the presenter, picks one of
 * three pager loaders from the filter uid and category id, and adds a create-group row and a label
 * as list headers. Each loader asks the presenter for a page, and the presenter answers through
 * showGroups or showNoGroups, which toggle between the list and the not-found view. Taps on rows,
 * game names and category names go through mItemListener back to the presenter.
 */
package com.melvodor.nakamap.filtergroups;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.emoji.widget.EmojiAppCompatTextView;

import com.melvodor.libnakamap.net.API;
import com.melvodor.libnakamap.net.APIRes;
import com.melvodor.libnakamap.value.FilterGroupValue;
import com.melvodor.libnakamap.value.FilterValue;
import com.melvodor.libnakamap.value.GameValue;
import com.melvodor.libnakamap.value.PublicCategoryMinimalValue;
import com.melvodor.nakamap.PathRoutedActivity;
import com.melvodor.nakamap.R;
import com.melvodor.nakamap.components.ImageLoaderView;
import com.melvodor.nakamap.components.PathRouter;
import com.melvodor.nakamap.components.VerticalLoadableListView;
import com.melvodor.nakamap.components.group.CategoryNameView;
import com.melvodor.nakamap.components.group.GroupInfoView;
import com.melvodor.nakamap.components.group.TagContainer;
import com.melvodor.nakamap.components.searchtop.FilterRepository;

import java.util.ArrayList;
import java.util.List;

public class FilterGroupsActivity extends PathRoutedActivity implements FilterGroupsContract.View {

    public static final String PATH_FILTER_GROUPS = "/filter_groups";
    private static final String EXTRA_KEY_FILTER_VALUE = "EXTRA_KEY_FILTER_VALUE";
    private static final String EXTRA_KEY_CATEGORY_VALUE = "EXTRA_KEY_CATEGORY_VALUE";

    private static final int FILTER_GROUP_ICON_SIZE = 128;

    private VerticalLoadableListView mListView;
    private FilterGroupsAdapter mListAdapter;

    private View mNoFoundView;
    private FilterGroupsContract.Presenter mPresenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();
        // Both start methods put a FilterValue here only when it is non-null; the category id is
        // present only when started through startFilterGroupsWithCategory, otherwise it is null.
        final FilterValue filterValue = (FilterValue) intent.getSerializableExtra(EXTRA_KEY_FILTER_VALUE);
        final String filterId = intent.getStringExtra(EXTRA_KEY_CATEGORY_VALUE);

        setActionBarTitle(filterValue.getName());

        // The presenter is built before any view exists; the click lambdas and loaders below read
        // mPresenter only when they fire, so it is set by then.
        mPresenter = new FilterGroupsPresenter(this, FilterRepository.getInstance(), filterValue.getFilterUid(), filterId);

        setContentView(R.layout.lobi_filter_groups_loadable_list_activity);
        mNoFoundView = findViewById(R.id.lobi_game_top_groups_not_found_view);
        // The not-found view has its own create button, so group creation stays reachable when
        // showNoGroups hides the list and its header.
        mNoFoundView.findViewById(R.id.lobi_game_top_groups_not_found_button).setOnClickListener(
                view -> mPresenter.startCreateNewGroupActivity(filterValue));

        mListView = (VerticalLoadableListView) findViewById(R.id.lobi_loadable_list_view);
        // mItemListener is a field initializer, so it is already set when the adapter is built
        // here in onCreate.
        mListAdapter = new FilterGroupsAdapter(mItemListener);
        mListView.setAdapter(mListAdapter);

        // Three loaders: uid "all" with no category id pages through loadHotGroupsForAll, uid
        // "all" with a category id pages through loadCategoryGroupsForAll, and any other uid pages
        // through loadHotGroups. For example, filter uid "all" with category id "5" takes the
        // second branch.
        if (TextUtils.equals(filterValue.getFilterUid(), "all")) {
            if (TextUtils.isEmpty(filterId)) {
                mListView.setPagerLoader(new AllFilterGroupsPagerLoader() {
                    @Override
                    public void callAPI(API.APICallback<APIRes.GetPublicGroupsTree> callback, String nextUrl) {
                        mPresenter.loadHotGroupsForAll(callback, nextUrl);
                    }

                    @Override
                    public boolean isReachedGroupsLimit() {
                        // Reports the limit as reached once the adapter holds 100 rows, the same
                        // cap loadHotGroupsForAll applies to its cached list.
                        return mListAdapter.getCount() >= 100;
                    }
                });
            } else {
                mListView.setPagerLoader(new AllFilterGroupsPagerLoader() {
                    @Override
                    public void callAPI(API.APICallback<APIRes.GetPublicGroupsTree> callback, String nextUrl) {
                        mPresenter.loadCategoryGroupsForAll(callback, nextUrl);
                    }

                    @Override
                    public boolean isReachedGroupsLimit() {
                        // The category loader uses the same 100-row check against the adapter
                        // count.
                        return mListAdapter.getCount() >= 100;
                    }
                });
            }
        } else {
            // This loader overrides only callAPI, so the "all" row limit above is not applied to
            // other filters here.
            mListView.setPagerLoader(new HotGroupsPagerLoader() {
                @Override
                public void callAPI(API.APICallback<APIRes.GetFilterHots> callback, String nextUrl) {
                    mPresenter.loadHotGroups(callback, nextUrl);
                }
            });
        }


        // Inflated without a parent; the create-group row is added as the first header, so it sits
        // above the label.
        View view = View.inflate(this, R.layout.lobi_game_group_list_create_group_item, null);
        view.findViewById(R.id.lobi_create_group_button).setOnClickListener(
                v -> mPresenter.startCreateNewGroupActivity(filterValue));

        mListView.addHeaderView(view);

        // The label header is added second, so it appears between the create-group row and the
        // groups.
        View v = View.inflate(this, R.layout.lobi_filter_groups_label, null);
        EmojiAppCompatTextView emojiView = (EmojiAppCompatTextView) v.findViewById(R.id.lobi_filter_groups_label_emoji);
        TextView titleView = (TextView) v.findViewById(R.id.lobi_filter_groups_label_title);
        // The label follows the same choice as the loader: a filter other than "all" or an empty
        // category id gets the hot label, otherwise the new arrivals label.
        if (!TextUtils.equals(filterValue.getFilterUid(), "all") || TextUtils.isEmpty(filterId)) {
            emojiView.setText("🚀");
            titleView.setText(getString(R.string.lobi_hot_groups_list));
        } else {
            emojiView.setText("🐣");
            titleView.setText(getString(R.string.lobi_new_arrival_groups));
        }

        mListView.addHeaderView(v);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        // The up arrow enabled in initActionBar arrives as android.R.id.home and just finishes
        // this activity.
        if (id == android.R.id.home) {
            this.finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void initActionBar() {
        super.initActionBar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * A null filter returns without navigating, since onCreate reads the filter's name and uid
     * unconditionally.
     */
    public static void startFilterGroups(FilterValue filterValue) {
        if (filterValue == null) {
            return;
        }

        Bundle bundle = new Bundle();
        // The "path" entry carries PATH_FILTER_GROUPS, which PathRouter.startPath receives with
        // the rest of the bundle.
        bundle.putString("path", PATH_FILTER_GROUPS);
        bundle.putSerializable(EXTRA_KEY_FILTER_VALUE, filterValue);

        PathRouter.startPath(bundle);
    }

    /**
     * Same as startFilterGroups plus a category id; with filter uid "all" a non-empty id selects
     * the category loader and the new arrivals label, while a null or empty id behaves like
     * startFilterGroups.
     */
    public static void startFilterGroupsWithCategory(FilterValue filterValue, String filterId) {
        if (filterValue == null) {
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putString("path", PATH_FILTER_GROUPS);
        bundle.putSerializable(EXTRA_KEY_FILTER_VALUE, filterValue);
        bundle.putString(EXTRA_KEY_CATEGORY_VALUE, filterId);

        PathRouter.startPath(bundle);
    }


    @Override
    public void showGroups(List<FilterGroupValue> filterGroupValues, String gameUid) {
        // The adapter keeps the presenter's list object itself rather than a copy, so for the
        // "all" hot case it shows the presenter's cached list.
        mListAdapter.replaceData(filterGroupValues, gameUid);
        mListView.setVisibility(View.VISIBLE);
        mNoFoundView.setVisibility(View.GONE);
    }

    @Override
    public void showNoGroups() {
        // Hiding the list view also hides both header views, leaving only the not-found view.
        mListView.setVisibility(View.GONE);
        mNoFoundView.setVisibility(View.VISIBLE);
    }

    @Override
    public Context getViewContext() {
        return this;
    }

    /**
     * Routes every row interaction to the presenter: row taps open chat, game names open the game
     * top, and category names open the group search.
     */
    final GroupItemListener mItemListener = new GroupItemListener() {
        @Override
        public void onItemClick(FilterGroupValue filterGroupValue) {
            mPresenter.startChat(filterGroupValue);
        }

        @Override
        public void onClickGame(GameValue gameValue) {
            mPresenter.startGameTopActivity(gameValue);
        }

        @Override
        public void onClickCategory(PublicCategoryMinimalValue publicCategoryMinimalValue) {
            mPresenter.startSearchGroupActivity(publicCategoryMinimalValue);
        }
    };

    /**
     * Adds a row click callback to CategoryNameView's name listener, which supplies onClickGame
     * and onClickCategory.
     */
    interface GroupItemListener extends CategoryNameView.OnClickNameListener {
        void onItemClick(FilterGroupValue filterGroupValue);
    }

    public static class FilterGroupsAdapter extends BaseAdapter {

        /**
         * Starts empty so getCount is 0 before the first showGroups; replaceData swaps this
         * reference instead of copying into it.
         */
        List<FilterGroupValue> mFilterGroupValueList = new ArrayList<>();
        String mGameUid;

        @Override
        public int getCount() {
            return mFilterGroupValueList.size();
        }

        @Override
        public FilterGroupValue getItem(int position) {
            return mFilterGroupValueList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position is used as the id, so ids change whenever the list is replaced.
            return position;
        }

        final GroupItemListener mListener;


        FilterGroupsAdapter(GroupItemListener listener) {
            mListener = listener;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View view = convertView;
            // Inflates and caches child views only for new rows; recycled rows reuse the
            // ViewHolder stored in the tag.
            if (view == null) {
                Context context = parent.getContext();
                LayoutInflater inflater = LayoutInflater.from(context);
                view = inflater.inflate(R.layout.lobi_group_public_list_item, null);
                holder = new ViewHolder();
                holder.iconView = (ImageLoaderView) view.findViewById(R.id.lobi_group_list_icon);
                holder.isOfficial = (ImageView) view.findViewById(R.id.lobi_group_item_is_official);
                holder.name = (TextView) view.findViewById(R.id.lobi_group_title);
                holder.info = (GroupInfoView) view.findViewById(R.id.groupInfo);
                holder.categoryNameView = (CategoryNameView) view.findViewById(R.id.categoryNameView);
                holder.tagContainer = (TagContainer) view.findViewById(R.id.frame_layout_tag_container);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            final FilterGroupValue filterGroupValue = getItem(position);

            holder.iconView.loadImage(filterGroupValue.getIcon(), FILTER_GROUP_ICON_SIZE);
            // The badge shows when the group is official or authorized, and is set to GONE
            // otherwise so a recycled row does not keep an old badge.
            final int officialVisibility = (filterGroupValue.isOfficial() || filterGroupValue.isAuthorized()) ? View.VISIBLE : View.GONE;
            holder.isOfficial.setVisibility(officialVisibility);

            holder.name.setText(filterGroupValue.getName());

            holder.info.show(filterGroupValue);

            // mGameUid comes from the last replaceData call and is passed with each group to the
            // category name view.
            holder.categoryNameView.show(filterGroupValue, mGameUid);
            holder.categoryNameView.setOnClickNameListener(mListener);

            holder.tagContainer.setTags(filterGroupValue.getTags());

            // A fresh listener is set on every bind and captures this position's group, so a
            // recycled row never opens the group it showed before.
            view.setOnClickListener(view1 -> mListener.onItemClick(filterGroupValue));
            return view;
        }

        void replaceData(List<FilterGroupValue> filterGroupValueList, String gameUid) {
            mFilterGroupValueList = filterGroupValueList;
            mGameUid = gameUid;
            // Any later change the presenter makes to this same list shows up only after another
            // notifyDataSetChanged.
            notifyDataSetChanged();
        }

        public void clearItems() {
            // Clears the shared list in place without notifying, so when it holds the presenter's
            // cached list that list is emptied too.
            mFilterGroupValueList.clear();
        }

        public static class ViewHolder {

            ImageLoaderView iconView;
            ImageView isOfficial;
            TextView name;
            GroupInfoView info;
            CategoryNameView categoryNameView;
            TagContainer tagContainer;
        }
    }
}

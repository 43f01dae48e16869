/*
 * Shows one mixed list where each entry is a pair whose right value decides the row; the left
 * string is never read. A right value that is a GroupDetailValue gets the group layout, and any
 * other value is cast to PublicCategoryValue and shown as a single text row. updateAll empties the
 * list and hands off to addAll, which records the category id, appends the items, refreshes the
 * list and then calls the update listener. Every group row passes the shared category id and
 * name-click listener on to its CategoryNameView.
 */
package com.melvodor.nakamap.activity.community;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melvodor.libnakamap.value.GroupDetailValue;
import com.melvodor.libnakamap.value.GroupInterface;
import com.melvodor.libnakamap.value.PublicCategoryValue;
import com.melvodor.nakamap.R;
import com.melvodor.nakamap.components.ImageLoaderView;
import com.melvodor.nakamap.components.group.CategoryNameView;
import com.melvodor.nakamap.components.group.GroupInfoView;

import org.apache.commons.lang3.tuple.Pair;

import java.util.ArrayList;
import java.util.List;

/**
 * The items of a public category: sub-categories (by name) and groups (icon, name, members, last
 * chat, and their game or category unless it is the one shown). Taps go to the list's listener.
 */
public class PublicGroupAdapter extends BaseAdapter {

    public interface OnUpdateDataListener {
        void onUpdateData();
    }

    /**
     * Both view types must stay below the 2 returned by getViewTypeCount, because the list matches
     * recycled views to rows by this number.
     */
    private static final int TYPE_CATEGORY = 0;
    private static final int TYPE_GROUP = 1;
    private static final int GROUP_ICON_SIZE = 128;

    private final LayoutInflater mInflater;
    /**
     * getItemViewType and getView read only the right value of each pair.
     */
    private final List<Pair<String, GroupInterface>> mItems = new ArrayList<>();
    /**
     * One id serves every row, and addAll overwrites it, so rows added in earlier pages use the
     * newest id when they are next bound.
     */
    private String mCategoryId;
    private OnUpdateDataListener mOnUpdateDataListener;
    private CategoryNameView.OnClickNameListener mOnClickCategoryNameListener;

    public PublicGroupAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
    }

    public void setOnUpdateDataListener(OnUpdateDataListener listener) {
        mOnUpdateDataListener = listener;
    }

    public void setOnClickCategoryNameListener(CategoryNameView.OnClickNameListener listener) {
        mOnClickCategoryNameListener = listener;
    }

    /** Shows these items in place of the current ones. */
    public void updateAll(List<Pair<String, GroupInterface>> items, String categoryId) {
        mItems.clear();
        // Going through addAll means one clear gives one notify and one listener call. Clearing
        // alone would leave the list showing stale rows.
        addAll(items, categoryId);
    }

    /** Appends a page of items. */
    public void addAll(List<Pair<String, GroupInterface>> items, String categoryId) {
        // The id is set before notifyDataSetChanged, so the rebinds that notify causes already see
        // it.
        mCategoryId = categoryId;
        mItems.addAll(items);
        notifyDataSetChanged();
        if (mOnUpdateDataListener != null) {
            // This runs after the list has been notified, so the listener sees getCount with the
            // new items counted.
            mOnUpdateDataListener.onUpdateData();
        }
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Pair<String, GroupInterface> getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is the id, so ids are not stable across updateAll or across the items
        // shifting.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Any right value that is not a GroupDetailValue, including null, counts as a category
        // row.
        return getItem(position).getRight() instanceof GroupDetailValue ? TYPE_GROUP : TYPE_CATEGORY;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GroupInterface item = getItem(position).getRight();
        if (!(item instanceof GroupDetailValue)) {
            // Casting convertView to TextView works because the list only recycles into this row a
            // view made for the same view type.
            TextView view = (TextView) (convertView != null ? convertView
                    : mInflater.inflate(android.R.layout.simple_list_item_1, parent, false));
            view.setText(((PublicCategoryValue) item).getName());
            return view;
        }
        GroupDetailValue group = (GroupDetailValue) item;
        View view = convertView != null ? convertView : mInflater.inflate(R.layout.lobi_group_public_list_item, parent, false);
        ((ImageLoaderView) view.findViewById(R.id.lobi_group_list_icon)).loadImage(group.getIcon(), GROUP_ICON_SIZE);
        ((TextView) view.findViewById(R.id.lobi_group_title)).setText(group.getName());
        // The badge shows when either flag is set, for example an authorized group that is not
        // official.
        view.findViewById(R.id.lobi_group_item_is_official).setVisibility(
                group.isOfficial() || group.isAuthorized() ? View.VISIBLE : View.GONE);
        ((GroupInfoView) view.findViewById(R.id.groupInfo)).show(group);
        CategoryNameView categoryNameView = view.findViewById(R.id.categoryNameView);
        // The category id goes to the view on every bind, so a recycled row shows the id from the
        // latest addAll.
        categoryNameView.show(group, null, mCategoryId);
        // The listener is set again on each bind so that a recycled row picks up the current
        // listener, even if that listener is null.
        categoryNameView.setOnClickNameListener(mOnClickCategoryNameListener);
        return view;
    }
}

/*
 * Backs a list of stamp-store rows and marks stamps published later than a stored time as new.
 * addItems writes the newest publish time of each batch to TransactionDatastore at once, but
 * isUnseen compares against a copy read in the constructor or in reloadUnseen. So a loaded stamp
 * keeps its new mark on screen until reloadUnseen; after that, only later stamps count as new.
 * Subclasses draw each row's label through bindLabel.
 */
package com.melvodor.nakamap.components;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melvodor.libnakamap.datastore.TransactionDatastore;
import com.melvodor.libnakamap.value.StampStoreValue;
import com.melvodor.nakamap.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the stamp store: icon, name and publisher. Stamps published after the store was last
 * looked at are marked new until the next {@link #reloadUnseen()}.
 */
public abstract class StoreAdapter extends BaseAdapter {

    private static final String KEY_CATEGORY = "STAMP_STORE";
    private static final String KEY_LAST_SEEN = "LAST_SEEN_PUBLISHED_AT";

    protected final Activity mActivity;
    private final List<StampStoreValue> mItems = new ArrayList<>();
    /**
     * Cut-off used by isUnseen; only the constructor and reloadUnseen change it.
     */
    private long mLastSeenPublishedAt;

    protected StoreAdapter(Activity activity) {
        mActivity = activity;
        mLastSeenPublishedAt = TransactionDatastore.getKKValue(KEY_CATEGORY, KEY_LAST_SEEN, 0L);
    }

    public void setStore(List<StampStoreValue> items) {
        mItems.clear();
        // Clearing first makes this a replace; addItems then notifies.
        addItems(items);
    }

    public void addItems(List<StampStoreValue> items) {
        if (items != null) {
            mItems.addAll(items);
            // Starting from the stored value means it never moves back: stored 100 and a batch at
            // 80 and 120 stores 120, while a batch at 50 keeps 100.
            long newest = TransactionDatastore.getKKValue(KEY_CATEGORY, KEY_LAST_SEEN, 0L);
            for (StampStoreValue item : items) {
                newest = Math.max(newest, item.getPublishedAt());
            }
            TransactionDatastore.setKKValue(KEY_CATEGORY, KEY_LAST_SEEN, newest);
        }
        // Notifies even when items is null.
        notifyDataSetChanged();
    }

    /** Takes the stamps seen so far as seen: only later ones stay marked new. */
    public void reloadUnseen() {
        // Picks up what addItems stored; after storing 120, a stamp published at 120 is no longer
        // new.
        mLastSeenPublishedAt = TransactionDatastore.getKKValue(KEY_CATEGORY, KEY_LAST_SEEN, 0L);
        notifyDataSetChanged();
    }

    /** Replaces the row of the same stamp. */
    public void updateItem(StampStoreValue value) {
        for (int i = 0; i < mItems.size(); i++) {
            // Every row with the same uid is replaced, not only the first; rows without a uid
            // never match.
            if (mItems.get(i).getUid() != null && mItems.get(i).getUid().equals(value.getUid())) {
                mItems.set(i, value);
            }
        }
        notifyDataSetChanged();
    }

    protected boolean isUnseen(StampStoreValue item) {
        // Strictly greater: a stamp published exactly at the cut-off counts as seen.
        return item.getPublishedAt() > mLastSeenPublishedAt;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    /** null past the stamps (the footer row). */
    @Override
    public StampStoreValue getItem(int position) {
        // Out-of-range positions give null instead of throwing.
        return position >= 0 && position < mItems.size() ? mItems.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The position is the id, so ids change when rows move.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as is; every field in it is rebound below.
        final View view = convertView != null ? convertView
                : LayoutInflater.from(mActivity).inflate(R.layout.lobi_stamp_store_item, parent, false);
        final StampStoreValue item = getItem(position);
        ((ImageLoaderView) view.findViewById(R.id.lobi_stamp_store_item_icon)).loadImage(item.getThumb());
        ((TextView) view.findViewById(R.id.lobi_stamp_store_item_name)).setText(item.getName());
        ((TextView) view.findViewById(R.id.lobi_stamp_store_item_publisher)).setText(item.getPublisher());
        bindLabel((TextView) view.findViewById(R.id.lobi_stamp_store_item_label), position, item);
        return view;
    }

    /** The row's label: its rank, or its new mark. */
    protected abstract void bindLabel(TextView label, int position, StampStoreValue item);
}

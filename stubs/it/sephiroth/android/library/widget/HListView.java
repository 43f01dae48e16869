// Stand-in for HListView (not served): a horizontal list that shows every item of its adapter,
// then its footer views, and shows them again when the adapter's data changes.
package it.sephiroth.android.library.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

public class HListView extends AbsHListView {

    private final List<View> footers = new ArrayList<>();
    private ListAdapter adapter;
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            layoutItems();
        }

        @Override
        public void onInvalidated() {
            layoutItems();
        }
    };

    public HListView(Context context) {
        this(context, null);
    }

    public HListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setAdapter(ListAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        layoutItems();
    }

    /**
     * Gives back the adapter as it was set, even when footers exist; the library, like ListView,
     * then returns the HeaderViewListAdapter that wraps it.
     */
    public ListAdapter getAdapter() {
        return adapter;
    }

    public void addFooterView(View footer) {
        footers.add(footer);
        layoutItems();
    }

    public boolean removeFooterView(View footer) {
        boolean removed = footers.remove(footer);
        layoutItems();
        return removed;
    }

    private void layoutItems() {
        items.removeAllViews();
        int count = adapter == null ? 0 : adapter.getCount();
        for (int i = 0; i < count; i++) {
            // Each item view is built anew with no view to recycle, while the library's list
            // passes scrapped views back as convertView.
            items.addView(adapter.getView(i, null, items));
        }
        for (View footer : footers) {
            items.addView(footer);
        }
        reportScroll();
    }
}

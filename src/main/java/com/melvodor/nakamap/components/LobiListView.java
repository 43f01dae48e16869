package com.melvodor.nakamap.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * Pull-down refresh around a list view (its own one, or the one given by {@link #setListView}).
 * The spinner stops by itself once the listener has been told: the lists show their own loading.
 */
public class LobiListView extends SwipeRefreshLayout {

    public interface OnTopRefreshListener {
        void onTopRefresh();
    }

    private ListView mListView;

    public LobiListView(Context context) {
        this(context, null);
    }

    public LobiListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setListView(new ListView(context));
    }

    public void setOnTopRefreshListener(final OnTopRefreshListener listener) {
        setOnRefreshListener(() -> {
            setRefreshing(false);
            if (listener != null) {
                listener.onTopRefresh();
            }
        });
    }

    public void setListView(ListView listView) {
        if (mListView != null) {
            removeView(mListView);
        }
        mListView = listView;
        addView(listView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public ListView getListView() {
        return mListView;
    }
}

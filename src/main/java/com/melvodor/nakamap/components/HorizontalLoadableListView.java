/*
 * Horizontal list that loads more data by itself as it scrolls. The constructor appends a centred
 * progress footer and installs a scroll wrapper. Any listener set later is wrapped too: each time
 * a scroll reaches the last item, the wrapper calls loadNextPage on the loader given to
 * setPagerLoader, then passes the event on. The footer stays visible, and counts in
 * totalItemCount, until dismissFooterLoaderView hides it.
 */
package com.melvodor.nakamap.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.melvodor.nakamap.net.PagerLoader;

import it.sephiroth.android.library.widget.AbsHListView;
import it.sephiroth.android.library.widget.HListView;

/**
 * Horizontal list that pages through a {@link PagerLoader}: when its end comes into sight it asks
 * the loader for the next page. Its loading footer shows until it is dismissed.
 */
public class HorizontalLoadableListView extends HListView {

    private final FrameLayout mFooterLoaderView;
    private PagerLoader<?> mPagerLoader;

    public HorizontalLoadableListView(Context context) {
        this(context, null);
    }

    public HorizontalLoadableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mFooterLoaderView = new FrameLayout(context);
        mFooterLoaderView.addView(new ProgressBar(context), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        addFooterView(mFooterLoaderView);
        // Passing null still goes through the override below, so the paging wrapper is installed
        // even if a caller never sets a listener.
        setOnScrollListener(null);
    }

    @Override
    public void setOnScrollListener(final AbsHListView.OnScrollListener listener) {
        // Each call replaces the earlier wrapper, so only the latest listener gets events.
        super.setOnScrollListener(new AbsHListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsHListView view, int scrollState) {
                if (listener != null) {
                    listener.onScrollStateChanged(view, scrollState);
                }
            }

            @Override
            public void onScroll(AbsHListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // This fires on every scroll callback while the end is in view, not once per page.
                // The footer counts as an item: 10 rows plus the footer give totalItemCount 11,
                // and first 5 plus 6 visible reaches 11. Requiring visibleItemCount > 0 skips
                // callbacks where nothing is laid out yet.
                if (visibleItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount && mPagerLoader != null) {
                    mPagerLoader.loadNextPage();
                }
                if (listener != null) {
                    listener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                }
            }
        });
    }

    public void setPagerLoader(PagerLoader<?> pagerLoader) {
        mPagerLoader = pagerLoader;
    }

    public PagerLoader<?> getPagerLoader() {
        return mPagerLoader;
    }

    public void dismissFooterLoaderView() {
        mFooterLoaderView.setVisibility(GONE);
    }
}

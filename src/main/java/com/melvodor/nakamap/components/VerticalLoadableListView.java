package com.melvodor.nakamap.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.melvodor.nakamap.net.PagerLoader;

/**
 * List view that pages through a {@link PagerLoader}: when its end comes into sight it asks the
 * loader for the next page, and shows a loading footer while that page loads.
 */
public class VerticalLoadableListView extends ListView {

    private final View mFooterLoaderView;
    private PagerLoader<?> mPagerLoader;

    public VerticalLoadableListView(Context context) {
        this(context, null);
    }

    public VerticalLoadableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        final FrameLayout footer = new FrameLayout(context);
        mFooterLoaderView = new ProgressBar(context);
        footer.addView(mFooterLoaderView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        addFooterView(footer, null, false);
        mFooterLoaderView.setVisibility(GONE);
        super.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (firstVisibleItem + visibleItemCount >= totalItemCount) {
                    loadNextPage();
                }
            }
        });
    }

    public void setPagerLoader(PagerLoader<?> pagerLoader) {
        mPagerLoader = pagerLoader;
        requestLayout();
    }

    public PagerLoader<?> getPagerLoader() {
        return mPagerLoader;
    }

    private void loadNextPage() {
        if (mPagerLoader != null && mPagerLoader.loadNextPage()) {
            mFooterLoaderView.setVisibility(VISIBLE);
        }
    }

    /** After a page: the footer stays only while the loader is still loading. */
    public void updateFooterViewState() {
        mFooterLoaderView.setVisibility(mPagerLoader != null && mPagerLoader.isLoading() ? VISIBLE : GONE);
    }

    public void dismissFooterLoaderView() {
        mFooterLoaderView.setVisibility(GONE);
    }
}

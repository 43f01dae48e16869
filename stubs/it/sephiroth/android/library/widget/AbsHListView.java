// Stand-in for HListView's base (not served): a horizontal scroller that reports its scroll state
// and visible items to an OnScrollListener.
package it.sephiroth.android.library.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

public abstract class AbsHListView extends HorizontalScrollView {

    public interface OnScrollListener {
        int SCROLL_STATE_IDLE = 0;
        int SCROLL_STATE_TOUCH_SCROLL = 1;
        int SCROLL_STATE_FLING = 2;

        void onScrollStateChanged(AbsHListView view, int scrollState);

        void onScroll(AbsHListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);
    }

    final LinearLayout items;
    private OnScrollListener scrollListener;
    private int scrollState = OnScrollListener.SCROLL_STATE_IDLE;

    public AbsHListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setHorizontalScrollBarEnabled(false);
        items = new LinearLayout(context);
        items.setOrientation(LinearLayout.HORIZONTAL);
        addView(items, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    public void setOnScrollListener(OnScrollListener listener) {
        scrollListener = listener;
        reportScroll();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_MOVE) {
            setScrollState(OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // When the finger lifts, this stub goes straight back to SCROLL_STATE_IDLE and never
            // reports SCROLL_STATE_FLING. The library's AbsHListView, like Android's AbsListView,
            // reports SCROLL_STATE_FLING while the list keeps moving after release.
            setScrollState(OnScrollListener.SCROLL_STATE_IDLE);
        }
        return super.onTouchEvent(ev);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        reportScroll();
    }

    private void setScrollState(int state) {
        if (state != scrollState) {
            scrollState = state;
            if (scrollListener != null) {
                scrollListener.onScrollStateChanged(this, state);
            }
        }
    }

    void reportScroll() {
        if (scrollListener == null) {
            return;
        }
        int total = items.getChildCount();
        int first = -1;
        int visible = 0;
        int left = getScrollX();
        int right = left + getWidth();
        for (int i = 0; i < total; i++) {
            android.view.View child = items.getChildAt(i);
            if (child.getRight() > left && child.getLeft() < right) {
                if (first < 0) {
                    first = i;
                }
                visible++;
            }
        }
        scrollListener.onScroll(this, Math.max(first, 0), visible, total);
    }
}

/*
 * Shows one notification feed, either mentions or news as chosen by the fragment argument, in a
 * paged list that loads older pages as the user scrolls. onCreate fixes the type and picks a
 * matching pager loader, and onCreateView builds the list, its loading footer and a matching
 * adapter. refreshPage clears the list and fetches the first page again; the scroll listener asks
 * for the next page when the last row comes into view. Each API response is posted through
 * postToHandler into onFetchNotifications, which appends the rows, fires the first-page callback
 * once, and toggles the empty view. refreshPage only runs once onStart has run; an earlier call is
 * replayed from onStart.
 */
package com.melvodor.nakamap.fragments.notifications;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.IntDef;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.melvodor.libnakamap.datastore.AccountDatastore;
import com.melvodor.libnakamap.net.API;
import com.melvodor.libnakamap.net.APIRes;
import com.melvodor.libnakamap.net.builder.GetNotificationsNewsParamsBuilder;
import com.melvodor.libnakamap.net.builder.GetNotificationsV3ParamsBuilder;
import com.melvodor.libnakamap.utils.DebugAssert;
import com.melvodor.libnakamap.value.NotificationValue;
import com.melvodor.libnakamap.value.UserValue;
import com.melvodor.nakamap.R;
import com.melvodor.nakamap.activity.community.SearchGroupActivity;
import com.melvodor.nakamap.components.LocalNotificationListView;
import com.melvodor.nakamap.fragments.BaseFragment;
import com.melvodor.nakamap.localnotification.LocalNotificationListAdapter;
import com.melvodor.nakamap.localnotification.LocalNotificationNewsListAdapter;
import com.melvodor.nakamap.net.LobiAPICallback;
import com.melvodor.nakamap.net.PagerLoader;
import com.melvodor.nakamap.notification.component.MiscNotificationComponent;
import com.melvodor.nakamap.utils.AccountUtils;
import com.melvodor.nakamap.utils.LocalNotificationUtil;
import com.melvodor.nakamap.utils.proxy.BundleProxy;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

import timber.log.Timber;

public class LocalNotificationFragment extends BaseFragment {

    protected UserValue mCurrentUser;
    private LocalNotificationListView mListView;
    private View mLoadingFooterView;
    /**
     * Holds the footer's real height, so that it can be restored after the scroll listener has
     * collapsed the footer to 1 pixel.
     */
    private int mFooterHeight;
    private NotificationPagerLoader mOlderNotificationLoader;
    private Callback mLocalNotificationCallbackListener;
    private LinearLayout mNoNotificationContainer;
    /**
     * Stops the scroll listener from paging until the first page has arrived, and makes
     * onFirstPageLoaded fire once per page cycle; clearPage sets it back to false.
     */
    private boolean mIsFirstPageLoaded = false;
    public static final int NOTIFICATION_TYPE_UNDEFINED = -1;
    public static final int NOTIFICATION_TYPE_MENTION = 0;
    public static final int NOTIFICATION_TYPE_NEWS = 1;
    public static final String EXTRA_NOTIFICATION_TYPE = "EXTRA_NOTIFICATION_TYPE";
    /**
     * Set when refreshPage is called before onStart, so that onStart can run the refresh later.
     */
    private boolean mRequestRefreshPageOnStart = false;
    private boolean mIsStarted = false;
    /**
     * Chosen in onCreate and not changed afterwards. It selects the loader, the adapter, the
     * empty-view text and which stored read time is used.
     */
    private int mNotificationType;

    @IntDef({NOTIFICATION_TYPE_UNDEFINED, NOTIFICATION_TYPE_MENTION, NOTIFICATION_TYPE_NEWS})
    @interface NotificationType {
    }

    public void setLocalNotificationCallbackListener(Callback callbackListener) {
        mLocalNotificationCallbackListener = callbackListener;
    }

    /**
     * The type is passed through the arguments Bundle, so it is still there when the fragment is
     * recreated. NOTIFICATION_TYPE_UNDEFINED is turned into mention in onCreate.
     */
    public static LocalNotificationFragment newInstance(@NotificationType int notificationType) {
        final Bundle args = new Bundle();
        args.putInt(EXTRA_NOTIFICATION_TYPE, notificationType);

        final LocalNotificationFragment f = new LocalNotificationFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads back as NOTIFICATION_TYPE_UNDEFINED when the arguments or the key are missing.
        mNotificationType = BundleProxy.getInt(getArguments(), EXTRA_NOTIFICATION_TYPE, NOTIFICATION_TYPE_UNDEFINED);

        if (mNotificationType == NOTIFICATION_TYPE_UNDEFINED) {
            DebugAssert.failOrLog("Notification type must be specified.");

            // エラーになるが、落ちないようにメンションを入れておく。
            mNotificationType = NOTIFICATION_TYPE_MENTION;
        }

        // Only these two loader classes exist. News is used for any type other than mention.
        mOlderNotificationLoader = mNotificationType == NOTIFICATION_TYPE_MENTION ?
                new NotificationMentionPagerLoader() : new NotificationNewsPagerLoader();
        // Taken once. It supplies both the API request parameters and the key for the stored
        // last-read times.
        mCurrentUser = AccountDatastore.getCurrentUser();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        @SuppressLint("InflateParams")
        View v = inflater.inflate(R.layout.lobi_notification_fragment, container, false);

        // Its height is later read and changed through AbsListView.LayoutParams in the scroll
        // listener, to show or collapse it.
        mLoadingFooterView = inflater.inflate(R.layout.lobi_loading_footer, null);

        mNoNotificationContainer = (LinearLayout) v.findViewById(R.id.lobi_notification_none_container);
        TextView noNotificationMessage = (TextView) mNoNotificationContainer.findViewById(R.id.notification_fragment_no_notification_message);
        View findGroupButton = mNoNotificationContainer.findViewById(R.id.lobi_notification_find_group_button);
        if (mNotificationType == NOTIFICATION_TYPE_MENTION) {
            noNotificationMessage.setText(R.string.lobi_no_notification);
            // Only the mention feed gives the empty view a way out, to group search. The news feed
            // hides the button.
            findGroupButton.setOnClickListener(view -> SearchGroupActivity.startSearchGroup());
        } else {
            noNotificationMessage.setText(R.string.lobi_no_news);
            findGroupButton.setVisibility(View.GONE);
        }

        FrameLayout frame = (FrameLayout) v.findViewById(R.id.notification_fragment_list_frame);
        // Overridable, so a subclass can supply its own LocalNotificationListView.
        mListView = createListView(inflater, container);
        frame.addView(mListView);
        // The footer is added before setAdapter, which older ListView versions require.
        mListView.addFooterView(mLoadingFooterView);

        FragmentActivity activity = getActivity();
        // The news adapter is assigned to a LocalNotificationListAdapter variable, so it is a
        // subtype of it.
        LocalNotificationListAdapter adapter = mNotificationType == NOTIFICATION_TYPE_MENTION ?
                new LocalNotificationListAdapter(activity, mCurrentUser) :
                new LocalNotificationNewsListAdapter(activity, mCurrentUser);
        mListView.setAdapter(adapter);
        mListView.setOnScrollListener(mOnScrollListener);

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();

        mIsStarted = true;
        if(mRequestRefreshPageOnStart) {
            // Replays a refresh that was requested before the fragment started. The flag is
            // cleared afterwards, so the refresh runs once.
            refreshPage();
            mRequestRefreshPageOnStart = false;
        }
    }

    protected LocalNotificationListView createListView(LayoutInflater inflater, ViewGroup container) {
        return (LocalNotificationListView) inflater.inflate(R.layout.notification_fragment_list_list, container, false);
    }

    /**
     * Runs for every page, empty ones included. The fetched list goes through
     * LocalNotificationUtil before it is handed to the list view.
     */
    private void onFetchNotifications(List<NotificationValue> notificationValues) {
        LocalNotificationUtil.exceptInstalledAppNotification(this.getActivity(), notificationValues);
        mListView.putNotifications(notificationValues);

        if (mIsFirstPageLoaded == false) {
            mIsFirstPageLoaded = true;
            onFirstPageLoaded();
        }

        try {
            // An IllegalStateException here is logged and skipped, so the rest of the page
            // handling still runs.
            miscNotificationDelete(getContext(), AccountUtils.getUserUid(mCurrentUser));
        } catch (IllegalStateException e) {
            Timber.e(e);
        }

        // An empty page means there is nothing older to load, so the spinner footer is hidden.
        if (CollectionUtils.isEmpty(notificationValues)) {
            dismissLoadingFooterView();
        }

        // Decided from everything in the list, not from this page alone. A later empty page does
        // not bring back the empty view while rows remain.
        if (mListView.hasItem()) {
            mNoNotificationContainer.setVisibility(View.GONE);
        } else {
            mNoNotificationContainer.setVisibility(View.VISIBLE);
        }
    }

    private void dismissLoadingFooterView() {
        runOnUiThreadSafely(() -> {
            mLoadingFooterView.setVisibility(View.GONE);
        });
    }

    /**
     * Order matters here. The stored read time is handed to the list first, then the list and
     * cursor are cleared, and only then is the first page loaded.
     */
    public void refreshPage() {
        //Fragment::onStartよりも先に呼ばれるケースがあり、その場合はonStart後にrefreshPageをするようにする
        if(mIsStarted == false){
            mRequestRefreshPageOnStart = true;
            return;
        }
        updateLastReadNotificationTime();
        mLoadingFooterView.setVisibility(View.VISIBLE);
        clearPage();
        mOlderNotificationLoader.resetPagerLoader();
        mOlderNotificationLoader.loadNextPage();
    }

    protected void updateLastReadNotificationTime() {
        // Returns early before onCreateView has run. The value 0 stays only if neither stored time
        // is read.
        if (mListView == null) return;

        long lastReadAt = 0;
        if (mNotificationType == NOTIFICATION_TYPE_MENTION) {
            lastReadAt = LocalNotificationUtil.getLastReadNotificationMentionTime(mCurrentUser);
        } else {
            lastReadAt = LocalNotificationUtil.getLastReadNotificationNewsTime(mCurrentUser);
        }
        mListView.setLastNoticeAt(lastReadAt);
    }

    public void clearPage() {
        // Resetting the flag makes the next fetched page count as the first one again.
        mListView.clear();
        mIsFirstPageLoaded = false;
    }

    protected void onFirstPageLoaded() {
        if (mLocalNotificationCallbackListener != null) {
            mLocalNotificationCallbackListener.onFirstPageLoaded();
        }
    }

    /**
     * The list is given the stored time before the redraw, and only afterwards is the stored time
     * updated. So this redraw uses the previous read time, and the next redraw uses the new one.
     */
    protected void redrawNotificationView() {
        if (mListView != null) {
            updateLastReadNotificationTime();
            mListView.redrawNotificationView();
            updateAppLastReadNotificationTime();
        }
    }

    public void updateAppLastReadNotificationTime() {
        if (mNotificationType == NOTIFICATION_TYPE_MENTION) {
            LocalNotificationUtil.updateLastReadNotificationMentionTime(mCurrentUser);
        } else {
            LocalNotificationUtil.updateLastReadNotificationNewsTime(mCurrentUser);
        }
    }

    /**
     * Does nothing when the context is null or the uid is empty.
     */
    public static void miscNotificationDelete(final Context context, final String uid) {
        if (context != null && !TextUtils.isEmpty(uid)) {
            MiscNotificationComponent.delete(context, uid);
        }
    }

    private final AbsListView.OnScrollListener mOnScrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Paging is ignored until the views exist and the first page has loaded.
            if (mListView == null || mLoadingFooterView == null || mIsFirstPageLoaded == false) {
                return;
            }

            // totalItemCount includes the footer. For example, with firstVisibleItem 20,
            // visibleItemCount 10 and totalItemCount 30, 20 + 10 == 30, so the last row is on
            // screen.
            boolean loadMore = firstVisibleItem + visibleItemCount == totalItemCount;
            if (loadMore) {
                AbsListView.LayoutParams params = (AbsListView.LayoutParams) mLoadingFooterView.getLayoutParams();
                // A height of 1 marks a footer collapsed below, so its saved height is put back.
                // Otherwise the current height is recorded for later.
                if (params.height == 1) {
                    params.height = mFooterHeight;
                    mLoadingFooterView.setLayoutParams(params);
                } else {
                    mFooterHeight = params.height;
                }

                int count = mListView.getCount();
                boolean loaderIdle = mOlderNotificationLoader.isIdle();
                // Asks only when the loader is idle, so repeated scroll events do not start a
                // second request.
                if (count > 0 && loaderIdle) {
                    // 次ページを読み込む場合はローダーを表示、読み込まない場合はローダーを隠す
                    if (mOlderNotificationLoader.loadNextPage()) {
                        mLoadingFooterView.setVisibility(View.VISIBLE);
                    } else {
                        mLoadingFooterView.setVisibility(View.GONE);
                        params.height = 1;
                        mLoadingFooterView.setLayoutParams(params);
                    }
                }
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }
    };

    private class NotificationNewsPagerLoader extends NotificationPagerLoader<APIRes.GetNotificationsNews> {

        private NotificationNewsPagerLoader() {
            super(new LobiAPICallback<APIRes.GetNotificationsNews>(LocalNotificationFragment.this.getContext()) {
                @Override
                public void onResponse(APIRes.GetNotificationsNews response) {
                    super.onResponse(response);
                    // The response is handed on through postToHandler rather than processed inside
                    // the callback.
                    postToHandler(() -> {
                        onFetchNotifications(response.notificationValue);
                    });
                }

                @Override
                protected void onPostError() {
                    super.onPostError();
                    // On an error only the footer is hidden. The list and the loader state are
                    // left as they were.
                    postToHandler(() -> {
                        dismissLoadingFooterView();
                    });
                }
            });
        }

        @Override
        protected void callGetNotification(int count, String cursor) {
            // The page size and cursor come from load(); a reset cursor asks for the newest page.
            API.getNotificationsNews(GetNotificationsNewsParamsBuilder.of(mCurrentUser).count(count).lastCursor(cursor).build(), getApiCallback());
        }
    }

    private class NotificationMentionPagerLoader extends NotificationPagerLoader<APIRes.GetNotificationsV3> {

        private NotificationMentionPagerLoader() {
            super(new LobiAPICallback<APIRes.GetNotificationsV3>(LocalNotificationFragment.this.getContext()) {
                @Override
                public void onResponse(APIRes.GetNotificationsV3 response) {
                    super.onResponse(response);
                    postToHandler(() -> {
                        onFetchNotifications(response.notificationValue);
                    });
                }

                @Override
                protected void onPostError() {
                    super.onPostError();
                    postToHandler(() -> {
                        dismissLoadingFooterView();
                    });
                }
            });
        }

        @Override
        protected void callGetNotification(int count, String cursor) {
            API.getNotificationsV3(GetNotificationsV3ParamsBuilder.of(mCurrentUser).count(count).lastCursor(cursor).build(), getApiCallback());
        }
    }

    /**
     * The subclasses differ only in which endpoint they call and which response type they parse.
     * mShouldLoadNext is read and written under the inherited mLock.
     */
    private abstract class NotificationPagerLoader<T extends APIRes.GetNotifications> extends PagerLoader<T> {

        private boolean mShouldLoadNext = true;

        private NotificationPagerLoader(API.APICallback<T> callback) {
            super(callback);
        }

        public void resetPagerLoader() {
            // Reset together with the cursor, so that loading starts again from the first page
            // after a refresh.
            resetCursor();
            mShouldLoadNext = true;
        }

        @Override
        protected boolean shouldLoadNext() {
            synchronized (mLock) {
                return mShouldLoadNext;
            }
        }

        @Override
        protected void load() {
            synchronized (mLock) {
                // Pages are fixed at 30 items, and the request continues from the cursor the
                // loader has stored.
                callGetNotification(30, mNextCursor);
            }
        }

        protected abstract void callGetNotification(int count, String cursor);

        @Override
        protected String getNextCursor(T response) {
            String nextCursor = null;
            // A null response, an empty lastCursor or the literal "0" all mean there are no more
            // pages. For example, lastCursor "0" gives null here.
            if (response != null && !TextUtils.isEmpty(response.lastCursor) && !TextUtils.equals(response.lastCursor, "0")) {
                nextCursor = response.lastCursor;
            }
            return nextCursor;
        }

        @Override
        protected void onResponse(T result) {
            synchronized (mLock) {
                // Set before PagerLoader's onResponse runs. Once a response has no next cursor,
                // shouldLoadNext stays false until resetPagerLoader.
                mShouldLoadNext = TextUtils.isEmpty(getNextCursor(result)) == false;
            }
            super.onResponse(result);
        }
    }

    /**
     * Implemented by the host; called when the first page of each refresh cycle has been shown.
     */
    public interface Callback {
        void onFirstPageLoaded();
    }
}

/*
 * Shows a paged list of announcements for the current user. Each onResume clears the list and
 * loads the first page through AnnouncementPagerLoader, and scrolling to the end loads older
 * pages. The loader's callback appends each page to the Adapter and records the fetch time per
 * user. Rows created after the previously stored time, and not yet clicked, get a yellow
 * background. Tapping a row fires its click hooks and routes its link by authority.
 * Group-invitation links open a ConfirmDialogFragment whose buttons come back to onPositiveClick
 * and onNegativeClick.
 */
package com.melvodor.nakamap.activity.announcement;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.melvodor.libnakamap.datastore.AccountDatastore;
import com.melvodor.libnakamap.datastore.TransactionDatastore;
import com.melvodor.libnakamap.datastore.TransactionDatastoreAsync;
import com.melvodor.libnakamap.net.API;
import com.melvodor.libnakamap.net.APIRes;
import com.melvodor.libnakamap.net.APIUtil;
import com.melvodor.libnakamap.net.builder.GetGroupParamsBuilder;
import com.melvodor.libnakamap.net.builder.PostGroupJoinWithGroupUidV2ParamsBuilder;
import com.melvodor.libnakamap.net.tracking.TrackingApiHelperKt;
import com.melvodor.libnakamap.utils.DebugAssert;
import com.melvodor.libnakamap.utils.GroupProxy;
import com.melvodor.libnakamap.value.GroupValue;
import com.melvodor.libnakamap.value.HookActionValue;
import com.melvodor.libnakamap.value.NotificationTitleReplaceItemValue;
import com.melvodor.libnakamap.value.NotificationValue;
import com.melvodor.libnakamap.value.UserValue;
import com.melvodor.nakamap.R;
import com.melvodor.nakamap.activity.common.BaseActivity;
import com.melvodor.nakamap.activity.profile.ProfileTopActivity;
import com.melvodor.nakamap.components.ConfirmDialogFragment;
import com.melvodor.nakamap.components.CustomProgressDialog;
import com.melvodor.nakamap.components.NotificationTitleTextView;
import com.melvodor.nakamap.components.OtherMenuAdapter;
import com.melvodor.nakamap.components.PathRouter;
import com.melvodor.nakamap.net.LobiAPICallback;
import com.melvodor.nakamap.net.PagerLoader;
import com.melvodor.nakamap.utils.AccountUtils;
import com.melvodor.nakamap.utils.AdUtil;
import com.melvodor.nakamap.utils.AnalyticsUtil;
import com.melvodor.nakamap.utils.EmoticonUtil;
import com.melvodor.nakamap.utils.IntentUtils;
import com.melvodor.nakamap.utils.TimeUtil;
import com.melvodor.nakamap.utils.schemes.http.CustomHttpScheme;
import com.melvodor.nakamap.utils.schemes.http.CustomHttpSchemeFactory;
import com.melvodor.nakamap.utils.schemes.intent.GroupIntentScheme;
import com.melvodor.nakamap.utils.schemes.intent.IntentScheme;
import com.melvodor.nakamap.utils.schemes.intent.IntentSchemeFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

public class AnnouncementActivity extends BaseActivity implements ConfirmDialogFragment.OnClickListener {
    public static final String TAG = AnnouncementActivity.class.getName();
    /**
     * Created in onCreate and read by the scroll listener, onFetchAnnounces and onRefreshPage,
     * which all check it for null first.
     */
    private Adapter mAdapter;
    /**
     * Shared pager: onRefreshPage resets it to the first page, and the scroll listener asks it for
     * the following pages.
     */
    private AnnouncementPagerLoader mOlderAnnouncementsLoader;
    /**
     * Footer row that shows loading progress; when no further page can be loaded it is hidden and
     * its height is set to 1 as a collapsed marker.
     */
    private View mLoadingFooterView;
    /**
     * Real footer height, saved so the footer can be restored after being collapsed to 1.
     */
    private int mFooterHeight;

    private static final String ARG_GROUP_UID = "ARG_GROUP_UID";
    private static final int DIALOG_ID_REFUSE_INVITATION = 19;
    /**
     * Page size, sent as the string "count" parameter on every announcements request.
     */
    public static final String LOAD_COUNT = "30";
    /**
     * Drives paging: reaching the end of the list triggers the next page load instead of an
     * explicit button.
     */
    private final AbsListView.OnScrollListener mOnScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(final AbsListView view, final int scrollState) {
            // Nop
        }

        @Override
        public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount,
                             final int totalItemCount) {

            if (mAdapter == null || mLoadingFooterView == null) {
                return;
            }
            // True when the last visible row is the last row, footer included; for example
            // firstVisibleItem 5 + visibleItemCount 10 == totalItemCount 15.
            if (firstVisibleItem + visibleItemCount == totalItemCount) {
                AbsListView.LayoutParams layoutParams = (AbsListView.LayoutParams) mLoadingFooterView.getLayoutParams();
                // A height of 1 means an earlier pass collapsed the footer, so the saved height is
                // restored; otherwise the current height is saved for a later restore.
                if (layoutParams.height == 1) {
                    layoutParams.height = mFooterHeight;
                    mLoadingFooterView.setLayoutParams(layoutParams);
                } else {
                    mFooterHeight = layoutParams.height;
                }
                int dataNum = mAdapter.getCount();
                boolean isIdle = mOlderAnnouncementsLoader.isIdle();

                // Needs at least one row because the first page is started by onRefreshPage, not
                // here. The idle check keeps a second request from starting while one is in
                // flight.
                if (dataNum > 0 && isIdle) {
                    // A false return means no load was started, so the footer is hidden and
                    // collapsed and stops taking space at the end of the list.
                    if (mOlderAnnouncementsLoader.loadNextPage()) {
                        mLoadingFooterView.setVisibility(View.VISIBLE);
                    } else {
                        mLoadingFooterView.setVisibility(View.GONE);
                        layoutParams.height = 1;
                        mLoadingFooterView.setLayoutParams(layoutParams);
                    }
                }
            }
        }
    };

    /**
     * Starts this screen without a transition animation.
     */
    public static void startAnnouncementActivity(Context context) {
        Intent start = new Intent(context, AnnouncementActivity.class);
        start.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        context.startActivity(start);
    }

    /**
     * 通知一覧Adapter内のアイテムデータ
     */
    private static class NotificationData {
        /**
         * Pairs a fetched notification with a per-row click flag, so a clicked row stays white
         * when its view is recycled and bound again.
         */
        public final NotificationValue value;
        private boolean isClicked;

        private NotificationData(NotificationValue notificationValue) {
            value = notificationValue;
            isClicked = false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Each page's response is posted through postToHandler before onFetchAnnounces changes the
        // adapter. It then stores the current time under LAST_ANNOUNCEMENT_CALL_AT for the user's
        // uid and clears the "new" state of the announcement menu entry. Because onRefreshPage
        // read that value before loading, highlighting compares against the previous visit.
        mOlderAnnouncementsLoader = new AnnouncementPagerLoader(new LobiAPICallback<APIRes.GetAnnouncements>(this) {
            @Override
            public void onResponse(final APIRes.GetAnnouncements response) {
                postToHandler(new Runnable() {
                    @Override
                    public void run() {
                        onFetchAnnounces(response.notificationValue);

                        UserValue currentUser = AccountDatastore.getCurrentUser();

                        if (currentUser != null) {
                            TransactionDatastoreAsync.setKKValue("LAST_ANNOUNCEMENT_CALL_AT", currentUser.getUid(), System.currentTimeMillis(), null);
                            OtherMenuAdapter.OtherMenuContentType.ANNOUNCEMENT.resetIsContentNew();
                        }
                    }
                });
            }

            @Override
            public void onError(int responseCode, String message) {
                super.onError(responseCode, message);
            }

            // Throwable failures are only logged at info level; this override does not call the
            // superclass.
            @Override
            public void onError(Throwable error) {
                Timber.tag(AnnouncementActivity.class.getSimpleName()).i(error, "OnGetAnnouncements");
            }
        });

        setContentView(R.layout.lobi_announcement_activity);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mLoadingFooterView = inflater.inflate(R.layout.lobi_loading_footer, null);

        ListView listView = (ListView) findViewById(R.id.lobi_announcement_list);
        mAdapter = new Adapter(this);
        // The footer is added before setAdapter, which ListView requires on older platform
        // versions for the footer to show.
        listView.addFooterView(mLoadingFooterView);
        listView.setAdapter(mAdapter);
        listView.setOnScrollListener(mOnScrollListener);

        // setup analytics
        AnalyticsUtil.sendScreen("LobiAnnouncement");
        AnalyticsUtil.sendEvent(AnalyticsUtil.GAAction.GLANCE);
    }

    @Override
    protected void initActionBar() {
        super.initActionBar();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.lobi_other_announcement);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Refreshes on every resume, so returning from a linked screen reloads the list from the first
     * page.
     */
    @Override
    public void onResume() {
        super.onResume();

        onRefreshPage();
    }

    /**
     * Clears the display hooks of any notification whose id was already recorded in sAdIdList, so
     * getView does not post its api_request again. The page is then appended. If the adapter is
     * still empty afterwards, as with an empty first page, the footer is hidden.
     */
    private void onFetchAnnounces(List<NotificationValue> notificationValues) {
        for (NotificationValue value : notificationValues) {
            if (sAdIdList != null && sAdIdList.contains(value.getId())) {
                value.getDisplayHook().clear();
            }
        }
        if (mAdapter != null) {
            mAdapter.putNotifications(notificationValues);
        }
        if (mAdapter != null && mAdapter.getCount() <= 0) {
            mLoadingFooterView.setVisibility(View.GONE);
        }
    }

    /**
     * Static, so it outlives each activity instance and keeps ids across refreshes until
     * clearAdList is called; getView adds to it.
     */
    private static final ArrayList<String> sAdIdList = new ArrayList<>();

    public static void clearAdList() {
        if (sAdIdList != null) {
            sAdIdList.clear();
        }
    }

    /**
     * Order matters here. The last-notice time is read before the new load overwrites it, then the
     * rows are cleared and the list redrawn. The cursor is reset so loadNextPage fetches the first
     * page again, and the footer is shown while it loads.
     */
    public void onRefreshPage() {
        if (mOlderAnnouncementsLoader == null || mAdapter == null) {
            return;
        }

        UserValue currentUser = AccountDatastore.getCurrentUser();
        if (currentUser != null) {
            // Defaults to 0 when nothing is stored, so on a first visit every row whose created
            // date is above 0 and unclicked is highlighted.
            long lastNoticeAt = TransactionDatastore.getKKValue(
                    "LAST_ANNOUNCEMENT_CALL_AT",
                    AccountUtils.getUserUid(currentUser),
                    0L);
            mAdapter.setLastNoticeAt(lastNoticeAt);
        } else {
            DebugAssert.failOrLog(TAG + ": current user is null.");
        }

        mAdapter.clearNotification();
        mAdapter.notifyDataSetChanged();

        mOlderAnnouncementsLoader.resetPagerLoader();
        mOlderAnnouncementsLoader.loadNextPage();
        mLoadingFooterView.setVisibility(View.VISIBLE);
    }

    /**
     * Join button of the invitation dialog. Posts a join for the group uid put in the dialog
     * bundle by groupInvitation; the callback then opens the group chat.
     */
    @Override
    public void onPositiveClick(DialogInterface dialog, int id, Bundle args) {
        switch(id) {
            case DIALOG_ID_REFUSE_INVITATION:
                String groupUid = args.getString(ARG_GROUP_UID);
                if (groupUid == null) {
                    DebugAssert.fail("groupUid must be set.");
                    return;
                }
                UserValue currentUser = AccountDatastore.getCurrentUser();
                API.postGroupJoinWithGroupUidV2(
                        PostGroupJoinWithGroupUidV2ParamsBuilder.of(currentUser, groupUid).build(),
                        new PostGroupJoinWithGroupUidCallback(this, currentUser));
                break;
            default:
                break;
        }
    }

    /**
     * Refuse button of the same dialog; the group uid comes from the same bundle key as for
     * joining.
     */
    @Override
    public void onNegativeClick(DialogInterface dialog, int id, Bundle args) {
        switch(id) {
            case DIALOG_ID_REFUSE_INVITATION:
                String groupUid = args.getString(ARG_GROUP_UID);
                if (groupUid == null) {
                    DebugAssert.fail("groupUid must be set.");
                    return;
                }
                postRefuseInvitation(getApplicationContext(), groupUid, AccountDatastore.getCurrentUser());
                break;
            default:
                break;
        }
    }

    @Override
    public void onNeutralClick(DialogInterface dialog, int id, Bundle args) {
    }

    /**
     * Sends the user's token and the group uid as "token" and "uid"; the response is only passed
     * to the default callback handling.
     */
    private static void postRefuseInvitation(final Context context, String groupUid, UserValue currentUser) {
        final Map<String, String> params = new HashMap<>();
        params.put("token", currentUser.getToken());
        params.put("uid", groupUid);
        API.postGroupRefuseInvitation(params, new API.DefaultAPICallback<APIRes.PostGroupRefuseInvitation>(context) {
            @Override
            public void onResponse(APIRes.PostGroupRefuseInvitation response) {
                super.onResponse(response);
            }
        });

    }

    /**
     * After a join, caches the fetched group and opens its chat. Paths deeper than "/" are removed
     * first so "/chat" starts from the root.
     */
    private static class GetGroupCallback extends LobiAPICallback<APIRes.GetGroup> {
        private GetGroupCallback(final Activity activity) {
            super(activity, true);
        }

        @Override
        public void onResponse(APIRes.GetGroup response) {
            super.onResponse(response);

            GroupValue groupValue = response.group;
            TransactionDatastore.setGroup(groupValue);

            Bundle bundle = new Bundle();
            bundle.putString("path", "/chat");
            bundle.putString("EXTRAS_GROUP_UID", groupValue.getUid());

            PathRouter.removePathsGreaterThan("/");
            PathRouter.startPath(bundle);
        }
    }

    /**
     * Holds the activity and user so the follow-up group fetch can be made after the join
     * response. A null group in the response does nothing.
     */
    private static class PostGroupJoinWithGroupUidCallback extends LobiAPICallback<APIRes.PostGroupJoinWithGroupUid> {
        private final Activity mActivity;
        private final UserValue mCurrentUser;

        private PostGroupJoinWithGroupUidCallback(Activity activity, UserValue currentUser) {
            super(activity, true);
            mActivity = activity;
            mCurrentUser = currentUser;
        }

        @Override
        public void onResponse(APIRes.PostGroupJoinWithGroupUid response) {
            super.onResponse(response);
            GroupValue groupValue = response.group;
            if (groupValue != null) {
                // The join is recorded for analytics as a public group or a private chat,
                // depending on the group.
                if (GroupProxy.isPublic(groupValue)) {
                    AnalyticsUtil.sendEvent(AnalyticsUtil.GAAction.JOIN, AnalyticsUtil.GALabel.PUBLICGROUP);
                } else {
                    AnalyticsUtil.sendEvent(AnalyticsUtil.GAAction.JOIN, AnalyticsUtil.GALabel.PRIVATECHAT);
                }
                API.getGroup(GetGroupParamsBuilder.of(groupValue.getUid(), mCurrentUser).build(), new GetGroupCallback(mActivity));
                TrackingApiHelperKt.tryPostJoinedTrackingAdId(groupValue);
            }
        }
    }

    /**
     * View holder stored in each row's tag so getView binds without repeating findViewById.
     */
    static final class ItemHolder {
        final NotificationTitleTextView title;
        final TextView message;
        final TextView date;
        final ImageView arrow;
        final LinearLayout container;

        ItemHolder(View view) {
            title = (NotificationTitleTextView) view.findViewById(R.id.lobi_announcement_list_item_title);
            message = (TextView) view.findViewById(R.id.lobi_announcement_list_item_message);
            date = (TextView) view.findViewById(R.id.lobi_announcement_list_item_date);
            arrow = (ImageView) view.findViewById(R.id.lobi_announcement_list_item_arrow);
            container = (LinearLayout) view.findViewById(R.id.lobi_announcement_list_item_container);
        }

        /**
         * Binds one row. The title is hidden when its template is empty. The arrow is made
         * INVISIBLE rather than GONE, so rows without a link keep the same layout. Example: with
         * lastNoticeAt 1000, an unclicked row created at 1500 is yellow; the same row is white
         * once clicked or if created at 900.
         */
        private void setNotificationData(Context context, NotificationData notificationData, long lastNoticeAt) {
            NotificationValue value = notificationData.value;
            ArrayList<NotificationTitleReplaceItemValue> replaceItemValues = value.getTitle().getItems();
            String messageTemplate = value.getTitle().getTemplate();
            if (TextUtils.isEmpty(messageTemplate)) {
                this.title.setVisibility(View.GONE);
            } else {
                this.title.setVisibility(View.VISIBLE);
                this.title.setupNotificationTitle(context, messageTemplate, replaceItemValues);
            }
            this.message.setText(EmoticonUtil.getEmoticonSpannedText(context, value.getMessage()));
            this.date.setText(TimeUtil.getLongTimeSpan(context, value.getCreatedDate()));

            if (TextUtils.isEmpty(value.getLink())) {
                this.arrow.setVisibility(View.INVISIBLE);
            } else {
                this.arrow.setVisibility(View.VISIBLE);
            }

            if (!notificationData.isClicked
                    && value.getCreatedDate() > lastNoticeAt) {
                this.container.setBackgroundResource(R.drawable.lobi_background_yellow_selector);
            } else {
                this.container.setBackgroundResource(R.drawable.lobi_background_white_selector);
            }
        }
    }

    /**
     * 通知一覧Adapter
     */
    private static class Adapter extends BaseAdapter {
        /**
         * Rows in fetch order; each page is appended after the previous one.
         */
        private final List<NotificationData> mData = new ArrayList<>();
        private final LayoutInflater mLayoutInflater;
        private final Context mContext;
        /**
         * Set by onRefreshPage before each reload and passed to every row bind for the highlight
         * test.
         */
        private Long mLastNoticeAt;

        private Adapter(Context context) {
            super();
            mContext = context;
            mLayoutInflater = LayoutInflater.from(context);
        }

        /**
         * Inflates a row only when no recycled view is given. The click listener is rebuilt on
         * every bind so it refers to the item now at this position, not one the view showed
         * before.
         */
        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            if (view == null) {
                view = mLayoutInflater.inflate(R.layout.lobi_announcement_list_item, null);
                view.setTag(new ItemHolder(view));
            }

            final NotificationData notificationData = getItem(position);
            final NotificationValue data = notificationData.value;

            final ItemHolder holder = (ItemHolder) view.getTag();
            holder.setNotificationData(mContext, notificationData, mLastNoticeAt);

            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Marking the data, not just the view, keeps the row white after it scrolls
                    // away and is bound again.
                    notificationData.isClicked = true;
                    v.setBackgroundResource(R.drawable.lobi_background_white_selector);

                    doAction(data);
                }
            });

            // Display hooks run when a row is first bound. Each api_request hook posts its URL
            // without waiting for a result, and every hook is removed whatever its type, so later
            // binds of this row post nothing. The row's id goes into sAdIdList so that a refreshed
            // copy from the server has its hooks cleared in onFetchAnnounces.
            ArrayList<HookActionValue> hookArray = data.getDisplayHook();

            if (hookArray.size() > 0) {
                for (Iterator<HookActionValue> i = hookArray.iterator(); i.hasNext(); ) {
                    HookActionValue value = i.next();
                    HookActionValue.Params params = value.getParams();
                    String type = value.getType();

                    if ("api_request".equals(type)) {
                        HookActionValue.APIRequestParams requestParams = (HookActionValue.APIRequestParams) params;
                        APIUtil.post(requestParams.getApiUrl(), null, null);
                    }

                    i.remove();
                }

                if (sAdIdList != null) {
                    sAdIdList.add(data.getId());
                }
            }

            return view;
        }

        /**
         * 通知の追加 Listtop/bottomに関わらず追加する
         */
        private void putNotifications(List<NotificationValue> notifications) {
            for (NotificationValue value : notifications) {
                mData.add(new NotificationData(value));
            }
            notifyDataSetChanged();
        }

        /**
         * 通知の削除
         */
        private void clearNotification() {
            mData.clear();
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public NotificationData getItem(int position) {
            // A negative position gives null instead of an index error; positions past the end
            // still reach mData.get.
            if (position < 0) {
                return null;
            }
            return mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are just positions, so they are not stable across a refresh.
            return position;
        }

        /**
         * Click hooks are posted on every click, unlike display hooks, because this list is not
         * emptied. Then the link decides the action: no link ends here after the hooks. Otherwise
         * "user" opens a profile, "app" opens an app or its store page, "invited" shows the
         * invitation dialog, and "store" opens the store. Other links go to intent schemes, then
         * custom http schemes, then a plain activity start.
         */
        private void doAction(NotificationValue data) {
            ArrayList<HookActionValue> hookArray = data.getClickHook();

            for (HookActionValue value : hookArray) {
                String type = value.getType();
                HookActionValue.Params params = value.getParams();

                if ("api_request".equals(type)) {
                    HookActionValue.APIRequestParams requestParams = (HookActionValue.APIRequestParams) params;
                    APIUtil.post(requestParams.getApiUrl(), null, null);
                }
            }

            final UserValue currentUser = AccountDatastore.getCurrentUser();
            String url = data.getLink();

            if (TextUtils.isEmpty(url)) {
                return;
            }

            Uri uri = Uri.parse(url);
            // For user links the last path segment is sent as the user uid.
            String id = uri.getLastPathSegment();

            if ("user".equals(uri.getAuthority())) {
                Map<String, String> params = new HashMap<>();
                params.put("token", currentUser.getToken());
                params.put("uid", id);

                // The progress dialog is given to the callback before the request so that the
                // callback can close it when the response arrives.
                CustomProgressDialog progress = createCustomProgress();

                API.DefaultAPICallback<APIRes.GetUser> callback = new API.DefaultAPICallback<APIRes.GetUser>(mContext) {
                    @Override
                    public void onResponse(final APIRes.GetUser response) {
                        super.onResponse(response);
                        ProfileTopActivity.startProfile(currentUser, response.user);
                    }
                };
                callback.setProgress(progress);
                progress.show();
                API.getUser(params, callback);
            } else if ("app".equals(uri.getAuthority())) {
                // The first path segment is the app uid; a link with no path segments does
                // nothing.
                List<String> pathSegments = uri.getPathSegments();

                if (pathSegments.size() >= 1) {
                    String uid = pathSegments.get(0);
                    getAppAndCheck(uid, pathSegments);
                }

            } else if ("invited".equals(uri.getAuthority())) {
                // Always true here, since an empty link already returned above.
                if (!TextUtils.isEmpty(url)) {
                    groupInvitation(url);
                }
            } else if ("store".equals(uri.getAuthority())) {
                IntentUtils.startStore(mContext, uri, false);
            } else {

                // Group schemes use their reply-checking action; any other intent scheme is run
                // directly with the context.
                IntentScheme intentScheme = IntentSchemeFactory.parseScheme(uri);
                if (intentScheme != null) {
                    if (intentScheme instanceof GroupIntentScheme) {
                        ((GroupIntentScheme) intentScheme).doActionWithCheckReplyScheme(mContext);
                    } else {
                        intentScheme.doAction(mContext, true);
                    }
                } else {
                    CustomHttpScheme customHttpScheme = CustomHttpSchemeFactory.parseScheme(uri);

                    if (customHttpScheme != null) {
                        customHttpScheme.doAction(mContext);
                    } else {
                        IntentUtils.startActivitySafely(mContext, url);
                    }
                }
            }
        }

        private CustomProgressDialog createCustomProgress() {
            CustomProgressDialog progress = new CustomProgressDialog(mContext);
            progress.setMessage(mContext.getString(R.string.lobi_loading_loading));
            return progress;
        }

        /**
         * Reads the inviter and group from query parameters and asks the user to join, refuse or
         * cancel. The dialog is shown only when the host is "invited" and user.uid is present. For
         * example, a query with user.uid=u1, group.uid=g1, user.name=A and group.name=B shows the
         * message with A and B and stores g1 in the bundle. The group uid may still be null, which
         * the click handlers reject through DebugAssert.
         */
        private void groupInvitation(String url) {
            String userUid, groupUid;
            String userName, groupName;

            Uri uri = Uri.parse(url);

            userUid = uri.getQueryParameter("user.uid");
            groupUid = uri.getQueryParameter("group.uid");

            userName = uri.getQueryParameter("user.name");
            groupName = uri.getQueryParameter("group.name");

            if ("invited".equals(uri.getHost()) && userUid != null) {
                Bundle args = new Bundle();
                args.putString(ARG_GROUP_UID, groupUid);
                ConfirmDialogFragment.build(mContext)
                                     .setId(DIALOG_ID_REFUSE_INVITATION)
                                     .setMessage(mContext.getString(R.string.lobi_received_an_invitationfrom__single_account,
                                                                    userName, groupName))
                                     .setPositive(R.string.lobi_join_short)
                                     .setNegative(R.string.lobi_refuse_group_invitation)
                                     .setNeutral(R.string.lobi_cancel)
                                     .setBundle(args)
                                     .show();
            }
        }

        /**
         * Fetches the app to get its client id. If some installed app handles the
         * nakamapapp-<clientId>:// scheme, that URL is opened; otherwise the app's Play Store URI
         * is opened. Example: segments [a1, app, x9] give nakamapapp-<clientId>://app/x9, while
         * [a1] gives the bare scheme URL.
         */
        private void getAppAndCheck(String id, final List<String> pathSegments) {
            final UserValue currentUser = AccountDatastore.getCurrentUser();

            Map<String, String> params = new HashMap<>();
            params.put("token", currentUser.getToken());
            params.put("uid", id);

            API.getApp(params, new LobiAPICallback<APIRes.GetApp>(mContext) {
                @Override
                public void onResponse(APIRes.GetApp response) {
                    String clientId = response.app.getClientId();

                    if (AdUtil.canRespondToImplicitIntent(mContext, String.format("nakamapapp-%s://", clientId))) {
                        String appUid = null;
                        if (pathSegments.size() > 2 && "app".equals(pathSegments.get(1))) {
                            appUid = pathSegments.get(2);
                        }

                        String url = String.format("nakamapapp-%s://", clientId);

                        if (!TextUtils.isEmpty(appUid)) {
                            url += "app/" + appUid;
                        }
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        // CLEAR_TOP makes the target activity's task drop activities above an
                        // existing instance instead of stacking a new one.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                        IntentUtils.startActivitySafely(mContext, intent);
                    } else {
                        IntentUtils.startActivitySafely(mContext, response.app.getPlaystoreUri());
                    }
                }
            });
        }

        private void setLastNoticeAt(Long lastNoticeAt) {
            mLastNoticeAt = lastNoticeAt;
        }
    }

    /**
     * Inner class of the activity that adds a stop flag to PagerLoader. The flag turns false once
     * a page comes back empty and goes back to true on resetPagerLoader.
     */
    private class AnnouncementPagerLoader extends PagerLoader<APIRes.GetAnnouncements> {
        private boolean mShouldLoadNext = true;

        private AnnouncementPagerLoader(API.APICallback<APIRes.GetAnnouncements> callback) {
            super(callback);
        }

        public void resetPagerLoader() {
            resetCursor();
            mShouldLoadNext = true;
        }

        @Override
        protected boolean shouldLoadNext() {
            // Guarded by mLock from PagerLoader, the same lock onResponse uses to write the flag.
            synchronized (mLock) {
                return mShouldLoadNext;
            }
        }

        @Override
        protected void load() {
            Map<String, String> params = new HashMap<>();
            APIUtil.setUserToken(params, AccountDatastore.getCurrentUser());
            params.put("count", LOAD_COUNT);

            // The first page after a reset sends no last_cursor; later pages send the cursor taken
            // from the previous response.
            if (mNextCursor != null) {
                synchronized (mLock) {
                    params.put("last_cursor", mNextCursor);
                }
            }
            API.getAnnouncements(params, getApiCallback());

        }

        @Override
        protected String getNextCursor(APIRes.GetAnnouncements response) {
            if (response == null) {
                return null;
            }

            // The server's lastCursor is turned into a string so it can be sent back as
            // last_cursor.
            return String.valueOf(response.lastCursor);
        }

        @Override
        protected void onResponse(APIRes.GetAnnouncements response) {
            // A null response is dropped without reaching the superclass, so no page is delivered.
            // An empty page turns off further loads until the next reset.
            if (response == null) {
                return;
            }
            synchronized (mLock) {
                mShouldLoadNext = response.notificationValue.size() > 0;
            }
            super.onResponse(response);
        }

    }

}

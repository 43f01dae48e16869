/*
 * Runs the chat screen for one group. The static startChat overloads cache the group detail in
 * TransactionDatastore and route by path, and onCreate reads that detail back by uid, so the
 * detail must be stored before this activity starts. renderView builds the header, adapter, list
 * and loading footer, then fetches the group together with its first page of chats. After that the
 * list is kept current by a group event stream and by two page loaders: one for chats newer than
 * the top row and one for chats older than the bottom row. Chat pages are fetched on an executor
 * thread, so their callbacks hand view work back through postToHandler or runOnUiThread. A view
 * model drives the join mask, the join dialog, the title labels, the megamenu and the applicant
 * hint.
 */
package com.melvodor.nakamap.activity.chat;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModelProviders;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.melvodor.libnakamap.SignalingHandler;
import com.melvodor.libnakamap.datastore.AccountDatastore;
import com.melvodor.libnakamap.datastore.AccountRepository;
import com.melvodor.libnakamap.datastore.TransactionDatastore;
import com.melvodor.libnakamap.entity.GroupEntity;
import com.melvodor.libnakamap.exception.NakamapException;
import com.melvodor.libnakamap.net.API;
import com.melvodor.libnakamap.net.APIRes;
import com.melvodor.libnakamap.net.APISync;
import com.melvodor.libnakamap.net.APIUtil;
import com.melvodor.libnakamap.net.builder.GetGroupParamsBuilder;
import com.melvodor.libnakamap.net.builder.GetGroupV2ParamsBuilder;
import com.melvodor.libnakamap.net.tracking.TrackingApiHelperKt;
import com.melvodor.libnakamap.type.ChatType;
import com.melvodor.libnakamap.utils.DebugAssert;
import com.melvodor.libnakamap.utils.DeviceUtil;
import com.melvodor.libnakamap.utils.GroupValueUtils;
import com.melvodor.libnakamap.utils.ViewUtils;
import com.melvodor.libnakamap.value.ChatValue;
import com.melvodor.libnakamap.value.GameValue;
import com.melvodor.libnakamap.value.GroupDetailValue;
import com.melvodor.libnakamap.value.GroupStreamValue;
import com.melvodor.libnakamap.value.GroupValue;
import com.melvodor.libnakamap.value.RecommendAdValue;
import com.melvodor.libnakamap.value.StampValue;
import com.melvodor.libnakamap.value.UserValue;
import com.melvodor.nakamap.PathRoutedActivity;
import com.melvodor.nakamap.R;
import com.melvodor.nakamap.activity.common.BaseWebViewActivity;
import com.melvodor.nakamap.activity.game.GameTopActivity;
import com.melvodor.nakamap.activity.group.ContactListActivity;
import com.melvodor.nakamap.activity.group.GroupBookmarkChatListActivity;
import com.melvodor.nakamap.activity.groupinvitation.manage.GroupInvitationManageActivity;
import com.melvodor.nakamap.activity.stamp.StampActivity;
import com.melvodor.nakamap.activity.stamp.StampStoreDetailActivity;
import com.melvodor.nakamap.application.NakamapApplication;
import com.melvodor.nakamap.chat.OnDeleteChatActionListener;
import com.melvodor.nakamap.chat.OnLikeActionListener;
import com.melvodor.nakamap.chat.OnMeBookmarkActionListener;
import com.melvodor.nakamap.chat.PublicGroupInterface;
import com.melvodor.nakamap.chat.viewholder.ChatListItemData;
import com.melvodor.nakamap.components.ChatMegamenuView;
import com.melvodor.nakamap.components.ChatNewApplicantHintView;
import com.melvodor.nakamap.components.ChatNewPopup;
import com.melvodor.nakamap.components.ChatOptionPopupWindow;
import com.melvodor.nakamap.components.ConfirmDialogFragment;
import com.melvodor.nakamap.components.DialogManager;
import com.melvodor.nakamap.components.EditStampButton;
import com.melvodor.nakamap.components.ImageLoaderView;
import com.melvodor.nakamap.components.InputAreaMaskView;
import com.melvodor.nakamap.components.LobiListView;
import com.melvodor.nakamap.components.NotifyInAppPopup;
import com.melvodor.nakamap.components.PathRouter;
import com.melvodor.nakamap.components.ShareUrlCopyUnitView;
import com.melvodor.nakamap.components.StampAffiliateUtil;
import com.melvodor.nakamap.components.StampRewardAttentionView;
import com.melvodor.nakamap.components.chat.FloatingOpenGameView;
import com.melvodor.nakamap.components.chat.MegamenuViewModel;
import com.melvodor.nakamap.components.purchase.AppStateFacade;
import com.melvodor.nakamap.components.review.SuggestReviewManager;
import com.melvodor.nakamap.config.AgoraConfig;
import com.melvodor.nakamap.groupjoin.GroupJoinDialogFragment;
import com.melvodor.nakamap.invitation.PublishGroupInvitationDialogFragment;
import com.melvodor.nakamap.live.LiveChatPostActivity;
import com.melvodor.nakamap.live.LiveStreamService;
import com.melvodor.nakamap.live.LiveThreadBaseActivity;
import com.melvodor.nakamap.model.ApiStatus;
import com.melvodor.nakamap.model.firebase.firestore.Firestore;
import com.melvodor.nakamap.model.firebase.remoteconfig.RemoteConfig;
import com.melvodor.nakamap.net.LobiAPICallback;
import com.melvodor.nakamap.net.groupevent.GroupEventListener;
import com.melvodor.nakamap.net.groupevent.GroupEventManager;
import com.melvodor.nakamap.notification.component.BadgeNotificationComponent;
import com.melvodor.nakamap.notification.component.ShoutNotificationComponent;
import com.melvodor.nakamap.pref.GeneralPrefManager;
import com.melvodor.nakamap.pref.VoiceChatPrefManager;
import com.melvodor.nakamap.search.KeywordChatSearchActivity;
import com.melvodor.nakamap.tracking.answers.NotificationAnswersManager;
import com.melvodor.nakamap.utils.AccountUtils;
import com.melvodor.nakamap.utils.ActivityUtils;
import com.melvodor.nakamap.utils.AnalyticsUtil;
import com.melvodor.nakamap.utils.BookmarkCountManager;
import com.melvodor.nakamap.utils.ChatListUtil;
import com.melvodor.nakamap.utils.ChatReadMarkUtils;
import com.melvodor.nakamap.utils.DefaultGroupNotFoundHandler;
import com.melvodor.nakamap.utils.DeviceUUID;
import com.melvodor.nakamap.utils.GalleryUtil;
import com.melvodor.nakamap.utils.GroupUtil;
import com.melvodor.nakamap.utils.InlineAdManager;
import com.melvodor.nakamap.utils.InlineAds;
import com.melvodor.nakamap.utils.LiveHelper;
import com.melvodor.nakamap.utils.PermissionUtil;
import com.melvodor.nakamap.utils.SignalingSdkUtil;
import com.melvodor.nakamap.utils.StorageUtil;
import com.melvodor.nakamap.utils.TextUtil;
import com.melvodor.nakamap.utils.proxy.BundleProxy;
import com.melvodor.nakamap.voice.VoiceChatActivity;
import com.melvodor.nakamap.voice.VoiceChatHandler;
import com.melvodor.nakamap.voice.VoiceChatPostActivity;
import com.melvodor.nakamap.voice.VoiceChatService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import timber.log.Timber;

public class ChatActivity extends PathRoutedActivity implements PathRoutedActivity.OptionMenuNotificationListener,
        PublicGroupInterface, ChatListReplyButton.OnClickListener, OnLikeActionListener,
        OnMeBookmarkActionListener, GroupJoinDialogFragment.GroupJoinDialogFragmentListener,
        ShareUrlCopyUnitView.CallbackInterface, VoiceChatHandler {
    /**
     * Intent key for the chat to open around. When startChat sets it, it also turns streaming off,
     * and OnGetGroupChat later starts a newer-chats load from this id.
     */
    public static final String BUNDLE_CHAT_ID = "bundle_chat_id";
    /**
     * getExtras reads this with a default of true, so streaming is off only for launches that set
     * a chat id.
     */
    public static final String BUNDLE_STREAMING_ENABLED = "bundle_stream_enabled";
    /**
     * Delay in milliseconds that finish() passes through destroy(false) before the list views are
     * cleared; onDestroy uses destroy(true), which posts with no delay.
     */
    private static final int CALL_ON_DESTROY_DELAYED = 2000;
    public static final String EXTRAS_GROUP_UID = "EXTRAS_GROUP_UID";
    /**
     * Written into the bundle only when non-null; it is read again in onCreate and handed to the
     * view model factory.
     */
    private static final String EXTRAS_INVITATION_CODE = "EXTRAS_INVITATION_CODE";
    public static final String EXTRAS_MESSAGE = "EXTRA_MESSAGE";
    /**
     * onFetchedGroup acts on this flag only for the first fetch, and only when GroupValueUtils
     * says the public group can be joined.
     */
    public static final String EXTRAS_SHOULD_SHOW_JOIN_DIALOG = "EXTRAS_SHOULD_SHOW_JOIN_DIALOG";
    /**
     * Page size. It is sent as the chat count on the first fetch, is the target number of
     * extracted chats in loadChatsSync, and is the threshold below which NewerChatsLoader treats a
     * page as the end and starts the stream.
     */
    private static final int LOAD_CHAT_NUM = 30;
    /**
     * One chat line's height in dp. insertChatUnreadMark multiplies it by display density to get
     * pixels and uses that as the top offset, which leaves that much room above the unread row.
     */
    private static final float ONE_LINE_CHAT_HEIGHT = 108f;
    /**
     * Route of this screen. startChat also uses it to build the back path and as the cut-off when
     * pruning chat sub-screens from the router stack.
     */
    public static final String PATH_CHAT = "/chat";
    /**
     * Request codes matched in onActivityResult. The first two re-enter displayCreateLiveThreadUi
     * once overlay or audio permission is granted; the third returns a picked picture for the
     * editor.
     */
    private static final int REQUEST_CODE_GRANT_FLOATING_PERMISSION = 1;
    private static final int REQUEST_CODE_GRANT_RECORD_AUDIO = 2;
    private static final int REQUEST_CODE_OPEN_DOCUMENT = 3;
    /**
     * Each callback is passed to getGroup with its matching GetGroupType. Only the first one loads
     * chats; the other two refresh group data without chats.
     */
    private final OnGetGroupChat mOnGetGroupChat = new OnGetGroupChat(this);
    private final OnUpdateGroupChat mOnUpdateGroupChat = new OnUpdateGroupChat(this);
    private final OnUpdateGroupGameChat mOnUpdateGroupGameChat = new OnUpdateGroupGameChat(this);
    private final DialogManager mDialogManager = new DialogManager();
    /**
     * Path of the wallpaper last loaded. updateBackground skips loading when the same non-empty
     * path comes again.
     */
    private String mLastBackgroundImagePath = null;
    private ListView mListView;
    private ChatListAdapter mChatListAdapter;
    private InlineAds mInlineAds;
    private ChatListHeaderComponent mHeaderComponent;
    private View mLoadingFooterView;
    private ChatNavigator mChatNavigator;
    /**
     * Both loaders are created in renderView. The newer loader pages above the newest chat shown,
     * and the older loader pages below the oldest chat shown.
     */
    private ChatsLoader mNewerChatsLoader;
    private ChatsLoader mOlderChatsLoader;
    private String mGid;
    /**
     * Sent as currentChatId on the first group fetch; once that fetch succeeds it is the base id
     * for a newer-chats load.
     */
    private String mCurrentChatId;
    private String mInvitationCode;
    /**
     * When false, the stream starts only after a NewerChatsLoader page returns fewer than
     * LOAD_CHAT_NUM chats, including an empty page.
     */
    private boolean mStreamingEnabled;
    private GroupDetailValue mGroupDetailValue;
    private ChatNewPopup mChatNewPopup;
    private EditStampButton mEditStampButton;
    /**
     * Number of the user's stamps, taken from the cache or the server. It decides whether the
     * stamp button is enabled and is passed to the chat editor.
     */
    private int mStampCount;
    /**
     * Chats whose popup could not show right away, either because the screen was paused or because
     * an earlier chat was already queued. onResume shows each one and empties the queue;
     * hideNewChatPopup empties it too.
     */
    private final ArrayList<ChatValue> mNewChatStack = new ArrayList<>();
    /**
     * Set once an unread mark is placed and never reset here, so insertChatUnreadMark places at
     * most one mark per activity instance.
     */
    private boolean mIsMarkedUnread = false;
    private UserValue mUserValue;
    /**
     * Stream chats held back while the list is scrolled away from the top. onScroll flushes them
     * on reaching the top. They are cleared before a first fetch or a newer-chats load, because
     * those loads return the same range.
     */
    private final List<ChatValue> mPendingChat = new ArrayList<>();
    private InputAreaMaskView mJoinFrame;
    private StampRewardAttentionView mAttentionView;
    FloatingOpenGameView mFloatingOpenGameView;
    /**
     * Set by the first group fetch. It lets leaders and sub-leaders of public groups start a live
     * with the primary camera.
     */
    private boolean mIsLeaderOrSubLeader = false;
    /**
     * Created in onResume for private groups only, at most once while it is non-null, and
     * unregistered and cleared in onDestroy.
     */
    private BroadcastReceiver mAgoraSignalingReceiver;
    private SignalingHandler mSignal;
    private ChatMegamenuView mMegamenuView;
    /**
     * Registered with GroupEventManager by startGroupStreaming and unregistered in onDestroy. It
     * applies each stream event to the adapter and does nothing once destroy has nulled the list
     * or the adapter.
     */
    private final GroupEventListener mGroupEventListener = new GroupEventListener() {
        @Override
        public void onMessage(final GroupStreamValue groupStreamValue) {
            if (mListView == null || mChatListAdapter == null) {
                return;
            }
            // Chat, voice and live events carry a full chat value; deletions and live status
            // events carry only an id.
            switch (GroupStreamValue.EventType.find(groupStreamValue.getEvent())) {
                case CHAT:
                case VOICE:
                case LIVE:
                    final ChatValue chatValue = groupStreamValue.getChat();
                    // The saved last-chat time for this group is advanced for every incoming chat
                    // event, even one that addChat drops for lacking a user.
                    ChatReadMarkUtils.saveLastChatAt(mGid);
                    addChat(chatValue);
                    final String chatType = chatValue.getType();
                    // Changes to the name, memo, icon or wallpaper trigger a group refetch without
                    // chats, which redraws the header, background and title. A NOT_SET type ends
                    // the handling before any popup logic runs.
                    switch (ChatType.find(chatType)) {
                        case SYSTEM_NAME_UPDATE:
                        case SYSTEM_MEMO_UPDATE:
                        case SYSTEM_ICON_UPDATE:
                        case SYSTEM_WALLPAPER_UPDATE:
                        case SYSTEM_WALLPAPER_REMOVED:
                            updateGroupChat();
                            break;
                        case NOT_SET:
                            return;
                        default:
                            break;
                    }
                    // The popup is shown only for another user's top-level, non-system chat, and
                    // only when the list is not at its top. At the top, addChat has already
                    // inserted the chat and scrolled to it.
                    if (chatValue.getUser() != null && !AccountUtils.equalsUser(mUserValue, chatValue.getUser())
                            && TextUtils.isEmpty(chatValue.getReplyTo()) && !chatType.startsWith("system.")) {
                        if (!isListTop()) {
                            showNewChatPopup(chatValue);
                        }
                    }
                    break;
                case CHAT_DELETED:
                    // The first visible position and its pixel offset are captured before removal,
                    // so the rows being read can be held in place afterwards.
                    int firstVisiblePosition = mListView.getFirstVisiblePosition();
                    final int firstItemTopOffset;
                    View firstVisibleView = mListView.getChildAt(0);
                    if (firstVisibleView == null) {
                        firstItemTopOffset = 0;
                    } else {
                        firstItemTopOffset = firstVisibleView.getTop();
                    }

                    // Only a non-negative result from removeChat counts as a removal. If the
                    // removed row was above the first visible one, every visible row moves up one
                    // index, so the selection steps back by one at the old offset. Example: first
                    // visible 10 and removed index 3 give setSelectionFromTop(9, offset).
                    int i = mChatListAdapter.removeChat(groupStreamValue.getId());
                    if (i >= 0 && i < firstVisiblePosition) {
                        mListView.setSelectionFromTop(firstVisiblePosition - 1, firstItemTopOffset);
                    }
                    break;
                case LIVE_STARTED:
                    // Live status is changed in place by chat id and then redrawn; no rows are
                    // added or removed.
                    mChatListAdapter.updateLiveStatus(groupStreamValue.getId(), "ON_AIR");
                    mChatListAdapter.notifyDataSetChanged();
                    break;
                case LIVE_STOPPED:
                    mChatListAdapter.updateLiveStatus(groupStreamValue.getId(), "STOPPED");
                    mChatListAdapter.notifyDataSetChanged();
                    break;
                default:
                    break;
            }
        }

        // When the header is visible it takes one position, so both position 0 and position 1
        // count as the top. Example: header visible and first visible position 1 gives 0, which
        // returns true; header hidden and position 1 returns false.
        private boolean isListTop() {
            int visibleIndex = mListView.getFirstVisiblePosition();
            if (mHeaderComponent != null && mHeaderComponent.isVisible()) {
                visibleIndex -= 1; // Header is not included as item.
            }
            return visibleIndex <= 0;
        }

        private void addChat(final ChatValue chatValue) {
            // A chat without a user is dropped here, but onMessage still runs its type and popup
            // checks on it.
            if (chatValue.getUser() == null) {
                return;
            }
            // At the top, the chat is inserted and the list scrolls to it. Anywhere else it waits
            // in mPendingChat until onScroll reports the top.
            if (isListTop()) {
                mChatListAdapter.addChatOrReply(chatValue);
                mChatListAdapter.notifyDataSetChanged();
                scrollToTop();
            } else {
                mPendingChat.add(chatValue);
            }
        }
    };
    private final AbsListView.OnScrollListener mOnScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(final AbsListView view, final int scrollState) {
        }

        @Override
        public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount,
                             final int totalItemCount) {
            if (mChatListAdapter == null) {
                return;
            }
            // True when the last rows, including the footer, are on screen. Example: 40 items, 8
            // visible and first visible 32 means the bottom.
            final boolean isBottom = (firstVisibleItem == totalItemCount - visibleItemCount);
            final boolean isTop = (firstVisibleItem == 0);
            // Reaching the top hides the popup, which also empties the popup queue, and adds the
            // held stream chats to the adapter in the order they arrived.
            if (isTop) {
                hideNewChatPopup();
                if (mPendingChat.size() > 0) {
                    for (final ChatValue chatValue : mPendingChat) {
                        mChatListAdapter.addChatOrReply(chatValue);
                    }
                    mChatListAdapter.notifyDataSetChanged();
                    mPendingChat.clear();
                }
            }
            if (isBottom) {
                // An older page is requested only when none is in flight; OlderChatsLoader also
                // refuses to repeat the same base id.
                if (!mOlderChatsLoader.isLoading()) {
                    final int count = mChatListAdapter.getCount();
                    // With no rows there is no base chat to page from.
                    if (count == 0) {
                        return;
                    }
                    Timber.v(String.format(
                            "Is loading chats. newer:%s, older:%s", mNewerChatsLoader.isLoading(),
                            mOlderChatsLoader.isLoading()));
                    ChatValue chatValue = null;
                    // Scans from the end for the oldest real chat row, skipping ads and other
                    // non-chat rows, and uses its id as the older_than base.
                    for (int i = count - 1; i >= 0; i--) {
                        final ChatListItemData chatListItemData = mChatListAdapter.getItem(i);
                        if (ChatListUtil.isValidChatType(chatListItemData.getType())) {
                            chatValue = (ChatValue) chatListItemData.getData();
                            break;
                        }
                    }
                    if (chatValue != null) {
                        // loadChats returns false when the base id repeats, so the footer spinner
                        // stays hidden in that case.
                        setFooterProgressVisibility(mOlderChatsLoader.loadChats(chatValue.getId()));
                    }
                }
            }
            if (mChatNavigator != null) {
                mChatNavigator.updateOnScroll();
            }
        }
    };

    /**
     * Built in onCreate from the group uid and the invitation code. It holds the join mask, the
     * chat permission, join dialog navigation, group labels, megamenu state and the applicant
     * hint.
     */
    private ChatViewModel mViewModel;

    /**
     * 必須項目
     */
    public static void startChat(@NonNull final GroupDetailValue groupDetailValue) {
        startChat(groupDetailValue, false);
    }

    /**
     * 必須項目
     * shouldShowJoinDialog trueにするとjoinダイアログが出ます、公開グループの場合のみ
     */
    public static void startChat(@NonNull final GroupDetailValue groupDetailValue, final boolean shouldShowJoinDialog) {
        startChat(groupDetailValue, shouldShowJoinDialog, null);
    }

    /**
     * 必須項目
     * shouldShowJoinDialog trueにするとjoinダイアログが出ます、公開グループの場合のみ
     * invitationCode 招待リンクで表示されるグループに入る場合に必要なコードです。
     */
    public static void startChat(@NonNull final GroupDetailValue groupDetailValue, final boolean shouldShowJoinDialog, final String invitationCode) {
        startChat(groupDetailValue, null, false, shouldShowJoinDialog, invitationCode);
    }

    private static void startChat(@NonNull final GroupDetailValue groupDetailValue, @Nullable final ChatValue chatValue, final boolean isClearTop,
                                  final boolean shouldShowJoinDialog) {
        startChat(groupDetailValue, chatValue, isClearTop, shouldShowJoinDialog, /* invitationCode = */ null);
    }

    private static void startChat(@NonNull final GroupDetailValue groupDetailValue,
                                  @Nullable final ChatValue chatValue,
                                  final boolean isClearTop,
                                  final boolean shouldShowJoinDialog,
                                  @Nullable String invitationCode) {
        // A detail lacking a uid or a stream host is dropped silently, and no screen opens.
        if (groupDetailValue == null || TextUtils.isEmpty(groupDetailValue.getUid()) || TextUtils.isEmpty(groupDetailValue.getStreamHost())) {
            return;
        }
        final Bundle bundle = new Bundle();

        // Set back navigation path.
        String emptyAppBarBackPath;
        // The back path comes from the router's last path. Arriving from members, replies or info
        // first prunes the chat sub-paths; a last path ending in /chat gives that path plus /chat;
        // anything else gives /chat. Examples: /chat gives /chat/chat, /chat/info/members gives
        // /chat, /home gives /chat.
        final String lastPath = PathRouter.getLastPath();
        if (lastPath != null && !lastPath.isEmpty()) {
            boolean isFromMembers = lastPath.equals("/chat/info/members");
            boolean isFromReplies = lastPath.equals("/chat/reply");
            boolean isFromInfo = lastPath.equals("/chat/info");

            // Drop chat sub-screens from the path stack.
            if (isFromMembers || isFromReplies || isFromInfo) {
                PathRouter.removePathsGreaterThanOrEqualTo(PATH_CHAT);
            }

            if (lastPath.endsWith(PATH_CHAT)) {
                emptyAppBarBackPath = lastPath + PATH_CHAT;
            } else {
                emptyAppBarBackPath = PATH_CHAT;
            }
        } else {
            emptyAppBarBackPath = PATH_CHAT;
        }
        bundle.putString("path", emptyAppBarBackPath);

        bundle.putString(EXTRAS_GROUP_UID, groupDetailValue.getUid());
        // The detail is cached before routing because onCreate looks it up by uid and closes the
        // screen when it is missing.
        TransactionDatastore.setGroupDetail(groupDetailValue);
        int startFlag = 0;
        if (chatValue != null) {
            bundle.putString(BUNDLE_CHAT_ID, chatValue.getId());
            // Opening at a given chat switches streaming off; NewerChatsLoader starts the stream
            // once it reaches the latest chats.
            bundle.putBoolean(BUNDLE_STREAMING_ENABLED, false);
        }
        bundle.putBoolean(EXTRAS_SHOULD_SHOW_JOIN_DIALOG, shouldShowJoinDialog);
        if (invitationCode != null) bundle.putString(EXTRAS_INVITATION_CODE, invitationCode);
        if (isClearTop) {
            startFlag = Intent.FLAG_ACTIVITY_CLEAR_TOP;
        }
        PathRouter.startPath(bundle, startFlag);
    }

    /**
     * 必須項目
     * shouldShowJoinDialog trueにするとjoinダイアログが出ます、公開グループの場合のみ
     */
    public static void startChat(final Context context, @NonNull final UserValue userValue,
                                 @NonNull final String groupUid, final boolean shouldShowJoinDialog) {
        startChat(context, userValue, groupUid, null, false, shouldShowJoinDialog);
    }

    /**
     * 必須項目
     */
    public static void startChat(Context context, @NonNull UserValue userValue, @NonNull ChatValue chatValue, boolean isClearTop) {
        startChat(context, userValue, chatValue.getGroupUid(), chatValue, isClearTop, false);
    }

    public static void startChat(final Context context, @NonNull final UserValue userValue,
                                 @NonNull final String groupUid, @Nullable final ChatValue chatValue, final boolean isClearTop,
                                 final boolean shouldShowJoinDialog) {
        // Uses the cached detail when there is one. Otherwise it fetches the group without
        // members, caches it and calls startChat again with the detail read back from the cache.
        // This method opens nothing on an error response.
        final GroupDetailValue groupDetailValue = TransactionDatastore.getGroupDetail(groupUid);
        if (groupDetailValue != null) {
            startChat(groupDetailValue, chatValue, isClearTop, shouldShowJoinDialog);
            return;
        }

        final Map<String, String> params = GetGroupParamsBuilder.of(groupUid, userValue).excludeMember().build();
        API.getGroup(params, new LobiAPICallback<APIRes.GetGroup>(context) {
            @Override
            public void onResponse(final APIRes.GetGroup response) {
                super.onResponse(response);
                TransactionDatastore.setGroup(response.group);
                // If the cache returns no detail for this uid, the guard in the five-argument
                // startChat returns and no screen opens.
                startChat(TransactionDatastore.getGroupDetail(response.group.getUid()), chatValue, isClearTop, shouldShowJoinDialog);
            }
        });
    }

    /**
     * 必須項目
     * Don't use it unless it's from initial tutorial.
     */
    public static void startChatFromFromInitialTutorial(final GroupDetailValue groupDetailValue) {
        // Always asks for the join dialog; onFetchedGroup still shows it only when the public
        // group can be joined.
        startChat(groupDetailValue, (ChatValue) null, false, true);
    }

    public static void startChatWithLoadFromServer(final Context context, @NonNull final String groupUid, final boolean shouldShowJoinDialog) {
        startChatWithLoadFromServer(context, groupUid, shouldShowJoinDialog, /* invitationCode = */ null);
    }

    public static void startChatWithLoadFromServer(final Context context, @NonNull final String groupUid, final boolean shouldShowJoinDialog,
                                                   @Nullable String invitationCode) {
        // Always fetches from the server, ignoring any cached detail, and uses the current account
        // instead of a passed user.
        final Map<String, String> params =
                GetGroupParamsBuilder.of(groupUid, AccountDatastore.getCurrentUser()).excludeMember().build();
        API.getGroup(params, new LobiAPICallback<APIRes.GetGroup>(context) {
            @Override
            public void onResponse(final APIRes.GetGroup response) {
                super.onResponse(response);
                TransactionDatastore.setGroup(response.group);
                startChat(TransactionDatastore.getGroupDetail(response.group.getUid()), shouldShowJoinDialog, invitationCode);
            }
        });
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lobi_chat_chat_activity);

        Toolbar toolBar = findViewById(R.id.activity_chat_toolbar);
        setSupportActionBar(toolBar);

        getSupportActionBarWithAssertNotNull().setDisplayHomeAsUpEnabled(true);
        mUserValue = AccountDatastore.getCurrentUser();

        // getExtras resolves the group from the intent or the saved state; when neither works, the
        // screen closes before any view is wired.
        if (!getExtras(savedInstanceState)) {
            finish();
            return;
        }

        // Reset on every creation; onConfigurationChanged sets this value to true when the
        // configuration changes.
        TransactionDatastore.setValue("CHAT_ACTIVITY_CONFIG_CHANGED", false);

        // Clears this group's shout notification and resets the badge as the chat opens; an
        // IllegalStateException there is only logged.
        clearNotifications(this, mGid);

        mMegamenuView = findViewById(R.id.lobi_chat_megamenu_view);
        mMegamenuView.setOnClickListener(view -> mViewModel.getMegamenu().close());

        // getExtras has already found the detail, but it is looked up again here, so it must still
        // be in the cache.
        mGroupDetailValue = TransactionDatastore.getGroupDetail(mGid);
        if (mGroupDetailValue == null) {
            Timber.e(new NakamapException.Error("GroupDetailValue is null. Finish the ChatActivity."));
            finish();
            return;
        }
        mInvitationCode = getIntent().getStringExtra(EXTRAS_INVITATION_CODE);

        final ChatViewModel.ChatViewModelFactory viewModelFactory = new ChatViewModel.ChatViewModelFactory(
                mGid,
                mInvitationCode);
        // The provider returns the view model it already holds for this activity if there is one;
        // otherwise the factory builds one for this uid and invitation code.
        mViewModel = ViewModelProviders.of(this, viewModelFactory).get(ChatViewModel.class);

        mChatNewPopup = (ChatNewPopup) findViewById(R.id.lobi_chat_new);
        mChatNewPopup.setOnClickListener(view -> {
            scrollToTop();
            Analytics.logClickPopup(mGroupDetailValue.isPublic());
        });

        // Called with reload true, so this builds the list, header, adapter and loaders and starts
        // the first group fetch. Later callers pass false, which only refreshes the header and
        // background.
        displayUIWithGroupDetailValue(true);

        final View editStartLiveButton = findViewById(R.id.lobi_chat_edit_start_live);
        if (DeviceUtil.isAgoraSupported()) {
            editStartLiveButton.setOnClickListener(view -> {
                displayCreateLiveThreadUi();
            });
        } else {
            editStartLiveButton.setVisibility(View.GONE);
        }
        // The voice button shows only on supported devices, in private groups, and when the
        // member's permission allows voice chat posts.
        if (DeviceUtil.isAgoraSupported() && !mGroupDetailValue.isPublic() && mGroupDetailValue.getPermission().canPostChatVoice) {
            final View editStartVoiceButton = findViewById(R.id.lobi_chat_edit_start_voice);
            editStartVoiceButton.setVisibility(View.VISIBLE);
            editStartVoiceButton.setOnClickListener(view -> {
                VoiceChatPostActivity.startVoiceChatPostActivity(this, mGroupDetailValue.getUid());
            });
        } else {
            final View editStartVoiceButton = findViewById(R.id.lobi_chat_edit_start_voice);
            editStartVoiceButton.setVisibility(View.GONE);
        }
        mEditStampButton = (EditStampButton) findViewById(R.id.lobi_chat_edit_start_stamp);
        loadStamps();
        mAttentionView = findViewById(R.id.lobi_chat_stamp_reward_attention_view);

        if (mGroupDetailValue.isArchived()) {
            ChatListUtil.showArchivedAlertDialog(this);
        }

        if (mGroupDetailValue.isPublic()) {
            AnalyticsUtil.sendScreen("PublicGroup");
            AnalyticsUtil.sendEvent(AnalyticsUtil.GAAction.GLANCE);
        } else {
            AnalyticsUtil.sendScreen("PrivateChat");
            AnalyticsUtil.sendEvent(AnalyticsUtil.GAAction.GLANCE);
        }

        TrackingApiHelperKt.tryPostChatOpenedTrackingAdId(mGroupDetailValue);

        // 告知枠を表示(Firestoreからデータを取得)
        GameValue gameValue = mGroupDetailValue.getGameValue();
        // For games named in the remote config list, a customized game record is fetched and shown
        // in the in-app popup. The loop stops at the first match, so there is at most one fetch.
        if (gameValue != null) {
            for (String gameUid : RemoteConfig.getGameUidListForNotifyInApp()) {
                if (TextUtils.equals(gameValue.getUid(), gameUid)) {
                    // FireStoreにアクセスしてデータを取得する
                    Firestore.fetchCustomizedGame(gameValue.getUid(), this, customizedGame -> {
                        NotifyInAppPopup notifyInAppPopup = (NotifyInAppPopup) findViewById(R.id.lobi_chat_notify_wp_live_popup);
                        if (notifyInAppPopup != null) notifyInAppPopup.show(customizedGame);
                    });
                    break;
                }
            }
        }

        mJoinFrame = findViewById(R.id.lobi_chat_public_join_frame);
        // Clicks are ignored until renderView has built the adapter, and again after destroy has
        // nulled it.
        mJoinFrame.setOnJoinButtonClickListener(view -> {
            if (mChatListAdapter == null) {
                return;
            }
            showJoinDialog(null);
            AnalyticsUtil.sendEvent(AnalyticsUtil.GAAction.JOIN, AnalyticsUtil.GALabel.GROUP);
        });
        mViewModel.getInputAreaMask().observe(
                this,
                inputAreaMaskModel -> mJoinFrame.setMask(inputAreaMaskModel)
        );
        // canChat switches between the edit bar and the join frame; a null value leaves both views
        // unchanged.
        mViewModel.getCanChat().observe(this, canChat -> {
            if (canChat == null) return;
            View editFrame = findViewById(R.id.lobi_chat_edit_frame);
            if (mJoinFrame != null && editFrame != null) {
                editFrame.setVisibility(canChat ? View.VISIBLE : View.GONE);
                mJoinFrame.setVisibility(canChat ? View.GONE : View.VISIBLE);
            }
        });

        // A Join value shows the join dialog once with its uid, callback and invitation code; any
        // other value shows the archived alert instead.
        mViewModel.getNavigateToJoinDialog().observe(this, navigate -> {
            if (navigate instanceof ChatViewModel.NavigateToJoinDialog.Join) {
                ChatViewModel.NavigateToJoinDialog.Join navigateJoin = (ChatViewModel.NavigateToJoinDialog.Join) navigate;
                GroupJoinDialogFragment.showOnce(
                        ChatActivity.this,
                        navigateJoin.getGroupUid(),
                        navigateJoin.getCallback(),
                        navigateJoin.getInvitationCode()
                );
            } else {
                ChatListUtil.showArchivedAlertDialog(ChatActivity.this);
            }
        });

        // Refreshes the toolbar labels from the first group in the result, and skips once destroy
        // has nulled the list.
        mViewModel.getGroup().observe(this, result -> {
            if (result == null) return;
            GroupEntity group = result.first(null);
            if (group == null) return;
            if (mListView == null) return;

            TextView nameLabel = (TextView) findViewById(R.id.titleLabel);
            nameLabel.setText(group.getName());

            TextView isPublicLabelView = (TextView) findViewById(R.id.isPublicLabel);
            isPublicLabelView.setText(group.isPublic() ?
                    R.string.lobi_public_group_short :
                    R.string.lobi_private_group_short);

            View isApprovalLabelView = findViewById(R.id.isApprovalLabel);
            isApprovalLabelView.setVisibility(group.isApproval() ? View.VISIBLE : View.GONE);

            TextView membersCount = (TextView) findViewById(R.id.memberCountLabel);
            membersCount.setText(String.valueOf(group.getMemberCount()));
        });

        mMegamenuView.subscribeUi(this, mViewModel.getMegamenu());
        // Each megamenu action maps to one screen or message; settings is opened through the
        // router with the group uid in the bundle.
        mViewModel.getMegamenu().getMenuAction().observe(this, action -> {
            if (action instanceof MegamenuViewModel.MenuAction.NavigateToGroupInfo) {
                ChatGroupInfoActivity.startActivity(action.getGroupUid());
            } else if (action instanceof MegamenuViewModel.MenuAction.NavigateToBookmark) {
                GroupBookmarkChatListActivity.startGroupBookmarkActivity(action.getGroupUid());
            } else if (action instanceof MegamenuViewModel.MenuAction.NavigateToGameTop) {
                GameTopActivity.startGameTop(((MegamenuViewModel.MenuAction.NavigateToGameTop) action).getGameValue());
            } else if (action instanceof MegamenuViewModel.MenuAction.NavigateToGroupSetting) {
                Bundle bundle = new Bundle();
                bundle.putString("path", "/chat/settings");
                bundle.putString(EXTRAS_GROUP_UID, action.getGroupUid());
                PathRouter.startPath(bundle);
            } else if (action instanceof MegamenuViewModel.MenuAction.PromptToJoin) {
                Toast.makeText(
                        this,
                        getResources().getString(R.string.lobi_need_to_join),
                        Toast.LENGTH_SHORT
                ).show();
            } else if (action instanceof MegamenuViewModel.MenuAction.Share) {
                onClickShareButton();
            }
        });
        mViewModel.getMegamenu().getApiStatus().observe(this, status -> {
            if (status instanceof ApiStatus.Error) {
                ActivityUtils.handleApiError(this, (ApiStatus.Error) status);
            }
        });

        ChatNewApplicantHintView applicantHint = findViewById(R.id.newApplicantHint);
        applicantHint.subscribeUi(this, mViewModel.getApplicantHint());
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (mMegamenuView != null) {
            mMegamenuView.setHideAnimationEnabled(false);
        }
        // The hide animation is turned off before closing, so the megamenu is shut without an
        // animation when the screen comes back.
        mViewModel.getMegamenu().close();
    }

    @Override
    protected void onResume() {
        super.onResume();
        NakamapApplication app = (NakamapApplication) getApplicationContext();
        try {
            // The signaling library may lack native code or classes. In that case mSignal keeps
            // its previous value, which is null on the first resume, and the signaling steps below
            // are skipped.
            mSignal = SignalingHandler.getInstance(app, AgoraConfig.getAgoraAppId());
        } catch (UnsatisfiedLinkError | NoClassDefFoundError e) {
            Timber.w(e);
        }
        // Only private groups get the receiver. A Login event joins this group's signaling
        // channel, and Join or Leave events add or remove the participant info in the adapter.
        if (mAgoraSignalingReceiver == null && ! mGroupDetailValue.isPublic()) {
            mAgoraSignalingReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    switch (SignalingHandler.getControlType(intent)) {
                        case Login:
                            mSignal.groupJoin(mGroupDetailValue.getUid());
                            break;
                        case Join:
                            JSONObject participantInfo = SignalingHandler.getParticipantInfoForIntent(intent);
                            if (participantInfo != null && mChatListAdapter != null) {
                                mChatListAdapter.addParticipantInfo(participantInfo);
                            }
                            break;
                        case Leave:
                            JSONObject participantInfo2 = SignalingHandler.getParticipantInfoForIntent(intent);
                            if (participantInfo2 != null && mChatListAdapter != null) {
                                mChatListAdapter.removeParticipantInfo(participantInfo2);
                            }
                            break;
                        default:
                            break;
                    }
                }
            };
            SignalingHandler.applyReceiver(this, mAgoraSignalingReceiver);
        }
        // If already logged in, this joins the group's signaling channel unless the voice chat
        // service is running or the group is public. If not logged in, it fetches a token and logs
        // in; for private groups the receiver's Login case then joins.
        if (mSignal != null) {
            if (mSignal.isLogin()) {
                if (!VoiceChatService.isRunning(this) && ! mGroupDetailValue.isPublic()) {
                    mSignal.groupJoin(mGroupDetailValue.getUid());
                }
            } else {
                SignalingSdkUtil.getSignalingToken(this, mUserValue, signalingToken -> {
                    mSignal.login(signalingToken);
                    return null;
                }, () -> null);
            }
        }

        // Every resume refreshes the blocked user ids, the header and background, the join area,
        // the game button data and the adapter's group detail.
        if (mChatListAdapter != null) {
            mChatListAdapter.updateBlockUserIds();
            mChatListAdapter.notifyDataSetChanged();
        }
        displayUIWithGroupDetailValue(false);

        GroupValue groupValue = TransactionDatastore.getGroup(mGid);
        if (groupValue != null) {
            renderJoinArea(groupValue);
        }
        updateGroupForGameOpenButton();
        if (mChatListAdapter != null) {
            mChatListAdapter.refreshGroupDetailValue();
        }

        // Popups queued while the screen was paused are shown in order, then the queue is emptied.
        for (ChatValue chatValue : mNewChatStack) {
            mChatNewPopup.show(chatValue);
        }
        mNewChatStack.clear();

        // Update EditStampButton's badge.
        mEditStampButton.setVisibleBadge(GeneralPrefManager.isUpdatedstamp(this));
        // Loads chats posted since the newest chat shown, which covers what arrived while the
        // screen was away.
        loadNewerChats();

        mAttentionView.showAttentionIfNeeded(mUserValue);
    }


    @Override
    protected void onDestroy() {
        // destroy(true) only posts the view cleanup, so the adapter is destroyed right here first;
        // the stream, dialogs and signaling receiver are released before super.
        destroy(true);
        if (mChatListAdapter != null) {
            mChatListAdapter.destroy();
            mChatListAdapter = null;
        }
        stopGroupStreaming();
        mDialogManager.onDestroy();
        if (mAgoraSignalingReceiver != null) {
            SignalingHandler.unregisterReceiver(this, mAgoraSignalingReceiver);
            mAgoraSignalingReceiver = null;
        }
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // 画面の向きが切り替わった時に表示するメンバー数を更新する
        TransactionDatastore.setValue("CHAT_ACTIVITY_CONFIG_CHANGED", true);
        if (mHeaderComponent != null) {
            mHeaderComponent.renderMembers();
        }
    }

    @Override
    public void onBackPressed() {
        // An open megamenu takes the back press; close returns true in that case, and the activity
        // stays.
        if (mViewModel.getMegamenu().close()) {
            return;
        }

        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.chat, menu);

        MenuItem megamenuItem = menu.findItem(R.id.show_megamenu);
        if (mMegamenuView != null) {
            mMegamenuView.setMenuItem(megamenuItem);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                closeLocalNotificationDrawerOrFinish();
                break;
            case R.id.notification: {
                new NotificationAnswersManager.Builder()
                        .place("chat")
                        .build()
                        .sendEvent();

                if (mMegamenuView != null) {
                    mViewModel.getMegamenu().close();
                }
                break;
            }
            case R.id.show_megamenu:
                // A drawer open at the end edge is closed before the megamenu is toggled.
                if (mDrawerLayout != null
                        && mDrawerLayout.isDrawerVisible(Gravity.END)) {
                    mDrawerLayout.closeDrawer(Gravity.END);
                }
                // Show megamenu.
                if (mMegamenuView != null) {
                    mViewModel.getMegamenu().toggle();
                }
                break;
            case R.id.menu_search:
                // Searching a private group needs private search to be allowed; otherwise a
                // premium web page opens instead of search.
                if (!mGroupDetailValue.isPublic() && !AppStateFacade.isAllowPrivateSearch()) {
                    BaseWebViewActivity.startPremiumWebView(this, "search_chat_group_private");
                } else {
                    KeywordChatSearchActivity.startKeywordSearchGroupChat(mGroupDetailValue);
                }
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Tells a leader or sub-leader how many join requests are waiting, but never for bookmark
     * groups and only when the count has grown enough since the last toast.
     */
    private void showRequestMembersNumToast(APIRes.GetGroupV2 response) {
        if (response.group == null) return;
        if (TextUtils.isEmpty(response.group.getUid()) || TextUtils.isEmpty(AccountUtils.getUserUid(mUserValue))) {
            return;
        }
        boolean isLeader = response.group.getOwner().equals(mUserValue);
        boolean isSubLeader = response.group.getSubLeaders().contains(mUserValue);
        if (!(isLeader || isSubLeader)) {
            return;
        }
        // BookmarkGroupの場合はTOAST表示を行わない
        if (response.hasGroupBookmark) {
            return;
        }

        // The toast shows only when the count exceeds the stored count by more than four; a
        // missing entry counts as 0. Example: stored 3 and count 7 gives 4+3 >= 7, so no toast;
        // count 8 shows the toast and stores 8.
        int previousShowToastCount = AccountDatastore.getKKValue(
                "SHOW_TOAST", response.group.getUid() + AccountUtils.getUserUid(mUserValue), 0);
        if (4 + previousShowToastCount >= response.requestCount) {
            return;
        }

        // Posted to the UI thread because this runs inside an API callback.
        runOnUiThread(() -> Toast.makeText(
                getApplicationContext(),
                getString(R.string.lobi_bookmark_chat_requested_num, String.valueOf(response.requestCount)),
                Toast.LENGTH_LONG
        ).show());

        AccountDatastore.setKKValue("SHOW_TOAST", mGroupDetailValue.getUid() + AccountUtils.getUserUid(mUserValue), response.requestCount);
    }

    /**
     * 既読チャットの既読マーク処理
     *
     * @param scroll このメソッドでリストスクロールするかどうか
     */
    private void insertChatUnreadMark(final ChatListAdapter chatListAdapter, final String groupId, boolean scroll) {
        if (chatListAdapter == null || mIsMarkedUnread) {
            return;
        }
        // Scans from the oldest row upward for the oldest chat created after the saved read mark.
        // The mark goes on the row just below it, which is the newest chat already read. Example:
        // rows 0 to 4 with rows 0 to 2 unread; the scan stops at i = 2 and marks row 3.
        final long lastChatTimeStamp = ChatReadMarkUtils.getChatReadMark(groupId);
        int unreadIndex = -1;
        final int adapterCount = chatListAdapter.getCount() - 1;
        for (int i = adapterCount; i >= 0; i--) {
            final ChatListItemData chatListItemData = chatListAdapter.getItem(i);
            if ("TYPE_CHAT".equals(chatListItemData.getType()) && lastChatTimeStamp < ((ChatValue) chatListItemData.getData()).getCreatedDate()) {
                unreadIndex = i + 1;
                break;
            }
        }
        // An index past the last row means even the oldest loaded chat is unread, so nothing is
        // marked yet; a later older page may place the mark.
        if (unreadIndex != -1 && unreadIndex <= adapterCount) {
            final ChatListItemData chatListItemData = chatListAdapter.getItem(unreadIndex);
            chatListItemData.setUnreadMark(true);
            mIsMarkedUnread = true;
            if (scroll && mListView != null) {
                Timber.i("Insert unread mark. Target index: %s.", unreadIndex);
                // ListView positions include the header views, so their count is added. The scroll
                // is posted, so it runs after the notifyDataSetChanged below.
                final int index = unreadIndex + mListView.getHeaderViewsCount();
                final float oneLineHeight = getResources().getDisplayMetrics().density * ONE_LINE_CHAT_HEIGHT;
                mListView.post(() -> {
                    if (mListView != null) {
                        mListView.setSelectionFromTop(index, (int) oneLineHeight);
                    }
                });
            }
        }
        // The adapter is refreshed even when no mark was placed.
        chatListAdapter.notifyDataSetChanged();
    }

    public void showNewChatPopup(ChatValue chatValue) {
        // A chat is shown directly only while the screen is resumed and nothing is queued;
        // otherwise it is queued so that onResume shows chats in arrival order.
        if (!isPaused() && mNewChatStack.size() <= 0) {
            mChatNewPopup.show(chatValue);
        } else {
            Timber.i("stack " + chatValue.getMessage());
            mNewChatStack.add(chatValue);
        }
    }

    public void hideNewChatPopup() {
        mNewChatStack.clear();
        mChatNewPopup.hide();
    }

    /**
     * 最新チャットへスクロールする
     */
    private void scrollToTop() {
        if (mListView == null) {
            return;
        }
        // Position 0 in the ListView is the header row, so this scrolls past the newest chat to
        // the very top.
        mListView.smoothScrollToPosition(0);
    }

    /**
     * フッターのプログレスバーを表示/非表示する
     * ※ 内部で、runOnUiThreadで呼ぶ為、UIスレッドとして扱わなくて良い
     */
    private void setFooterProgressVisibility(boolean visible) {
        setProgressVisibility(mLoadingFooterView, visible);
    }

    /**
     * プログレスバーを表示/非表示する
     * ※ 内部で、runOnUiThreadで呼ぶ為、UIスレッドとして扱わなくて良い
     */
    private void setProgressVisibility(final View view, final boolean visible) {
        runOnUiThread(() -> ChatListUtil.setProgressVisibility(view, visible));
    }

    /**
     * 参加エリアのレンダリング
     * ※ このメソッドは、UIスレッドで呼び出す必要はなく、内部でrunOnUiThreadで実行しているので、
     * 　このメソッドを呼ぶ場合、UIスレッドであることは意識しなくて良い
     */
    private void renderJoinArea(final GroupValue group) {
        runOnUiThread(() -> {
            // アーカイブの場合は警告を表示する
            final View archiveAlertView = findViewById(R.id.lobi_chat_archive_alert_on_edit_text);
            if (archiveAlertView != null) {
                archiveAlertView.setVisibility(group.isArchived() ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * グループ情報の取得が成功したら呼ばれる
     * ※ 内部で、runOnUiThreadで呼ぶ為、UIスレッドとして扱わなくて良い
     */
    private void onFetchedGroup(final GroupValue group, final boolean loadFirstChat) {
        // The group is cached first, and only its type is copied into the detail; the adapter gets
        // the whole group before any UI work is posted.
        TransactionDatastore.setGroup(group);
        mGroupDetailValue = mGroupDetailValue.toBuilder().type(group.getType()).build();
        if (mChatListAdapter != null) {
            mChatListAdapter.setGroupValue(group);
        }
        renderJoinArea(group);
        // With streaming on, the stream starts as soon as the group arrives; otherwise
        // NewerChatsLoader starts it later.
        if (mStreamingEnabled) {
            startGroupStreaming();
        }
        setFooterProgressVisibility(false);
        runOnUiThread(() -> {
            // Skipped when destroy has already nulled the header or the adapter.
            if (mHeaderComponent != null && mChatListAdapter != null) {
                mHeaderComponent.setGroup(group);
                updateBackground(group.getWallpaper());

                if (loadFirstChat) {
                    onFirstReceiveChats(group.getChats());
                }

                setActionBarTitle(group.getName());

                // このフラグがtrueなら自動的にJoinダイアログを表示する。公開グループの場合だけ。
                if (loadFirstChat && getIntent().getBooleanExtra(EXTRAS_SHOULD_SHOW_JOIN_DIALOG, false)
                        && GroupValueUtils.canJoinPublicGroup(group)) {
                    showJoinDialog(null);
                }
            }
        });
    }

    /**
     * グループ情報の取得に失敗した場合のエラーハンドリング
     */
    private void onFetchGroupFailed(final int statusCode) {
        // Called from every status-code error of a ChatApiCallback, chat page loads included; with
        // no group uid it does nothing.
        if (TextUtils.isEmpty(mGid)) return;

        DefaultGroupNotFoundHandler.handleError(this, statusCode, mGid);
    }

    /**
     * 最初のチャットが取得できたら呼ばれる
     */
    protected void onFirstReceiveChats(final List<ChatValue> chats) {
        Timber.v("onFirstReceiveChats");
        if (mChatListAdapter == null) {
            return;
        }
        // With inline ads enabled, the extracted chats are converted, ads are inserted and the
        // rows are added. Otherwise setChats takes the raw list and may return a base id, which
        // starts an older page load.
        List<ChatValue> stockChats = ChatListUtil.createExtractChats(chats);
        List<ChatListItemData> chatListItemData = mChatListAdapter.convertToChatListItemData(stockChats);
        mChatListAdapter.clear();

        // The initial count comes from the raw list, before extraction filters it.
        mInlineAds.setInitialChatCount(chats.size());

        if (mInlineAds.isEnabled()) {
            mInlineAds.insertAds(chatListItemData, mUserValue, mGid);

            mChatListAdapter.addChatListItemData(chatListItemData);

        } else {
            final String nextBaseChatId = mChatListAdapter.setChats(chats);
            if (!TextUtils.isEmpty(nextBaseChatId)) {
                mOlderChatsLoader.loadChats(nextBaseChatId);
            }
        }
        insertChatUnreadMark(mChatListAdapter, mGid, true);
    }

    private void setShowReviewDialogFlagOn() {
        if (mGroupDetailValue != null && !mGroupDetailValue.isPublic()) {
            SuggestReviewManager.getInstance(getApplicationContext()).setDonePositiveAction(true);
        }
    }

    /**
     * The intent's uid wins, and the saved uid is used only when the intent has none. Either way
     * the detail must be in TransactionDatastore; otherwise the intent and extras are logged and
     * false is returned.
     */
    private boolean getExtras(final Bundle savedInstanceState) {
        // intent拡張情報の取得
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        DebugAssert.assertNotNull(extras);
        GroupDetailValue groupDetailValue = null;
        if (intent.hasExtra(EXTRAS_GROUP_UID)) {
            groupDetailValue = getGroupDetailValue(intent.getStringExtra(EXTRAS_GROUP_UID));
        } else {
            // 復元時
            if (savedInstanceState != null) {
                groupDetailValue = getGroupDetailValue(savedInstanceState.getString(EXTRAS_GROUP_UID));
            }
        }

        // intentにgroup情報が無く、復元できなかった場合エラー終了(画面を強制的に閉じる)
        if (groupDetailValue == null) {
            Crashlytics.logException(new NakamapException.Error(String.format(
                    "GroupDetailValue is null. Finish the ChatActivity. intent=%s extras=%s",
                    intent.toString(),
                    BundleProxy.bundleToSting(extras))));
            return false;
        }
        mGid = groupDetailValue.getUid();

        mCurrentChatId = intent.getStringExtra(BUNDLE_CHAT_ID);
        // A missing flag means streaming on, so only launches that request otherwise skip the
        // stream at fetch time.
        mStreamingEnabled = intent.getBooleanExtra(BUNDLE_STREAMING_ENABLED, true);
        return true;
    }


    private void setupHeaderComponent(@NonNull final GroupDetailValue groupDetailValue) {
        if (mHeaderComponent != null) {
            // An empty description falls back to a placeholder string.
            String groupDescription = TextUtil.length(groupDetailValue.getDescription()) <= 0 ? getString(R.string.lobi_key_grp_description)
                    : groupDetailValue.getDescription();
            mHeaderComponent.setDescrription(groupDescription);
        }
    }

    private void onLoadChatAds(RecommendAdValue recommendAdValue) {
        // Ads are enabled only when the response allows inline ads and the adapter still exists;
        // they are then inserted into the rows already loaded.
        if (mChatListAdapter != null && recommendAdValue.isInlineEnabled()) {
            mInlineAds.setEnabled(recommendAdValue.isInlineEnabled());
            setupInlineAds(recommendAdValue, mChatListAdapter);
        }
    }

    private void setupInlineAds(
            @NonNull RecommendAdValue recommendAdValue,
            @NonNull ChatListAdapter chatListAdapter) {
        mInlineAds.initAds(this, recommendAdValue);
        mInlineAds.insertAds(chatListAdapter.getData(), mUserValue, mGid);
        chatListAdapter.notifyDataSetChanged();
    }


    private void displayUIWithGroupDetailValue(final boolean reload) {
        if (mGid == null || mGroupDetailValue == null) {
            return;
        }
        setupHeaderComponent(mGroupDetailValue);

        GroupValue groupValue = TransactionDatastore.getGroup(mGid);
        if (groupValue != null) {
            updateBackground(groupValue.getWallpaper());
        }
        if (reload) {
            renderView(mGroupDetailValue);
        }
        if (reload) {
            // A new InlineAds object is made on every reload; ads are requested only for public
            // groups that display ads, and onLoadChatAds is where they get enabled.
            mInlineAds = new InlineAds();
            if (mGroupDetailValue.isDisplayAd() && mGroupDetailValue.isPublic()) {
                InlineAdManager.getInstance().getInlineAds(this, new InlineAdManager.GetInlineAdsCallback() {
                    @Override
                    public void onGetInlineAds(final RecommendAdValue recommendAdValue) {
                        runOnUiThread(() -> onLoadChatAds(recommendAdValue));
                    }

                    @Override
                    public void onError() { }
                });
            }
        }
    }

    /**
     * Wires the edit buttons, header, adapter, list, footer and navigator, then starts the first
     * group fetch. The older loader is assigned only after initGroupChat.
     */
    private void renderView(@NonNull final GroupDetailValue groupDetailValue) {
        final String groupUid = groupDetailValue.getUid();
        findViewById(R.id.lobi_chat_edit_picture).setOnClickListener(view -> {
            // Without scoped storage the editor opens directly. With it, a gallery or document
            // picker opens first, and its result comes back under REQUEST_CODE_OPEN_DOCUMENT.
            if (!StorageUtil.isScopedStorageEnabled()) {
                startChatEditActivity(groupUid);
                return;
            }
            GalleryUtil.startAlbumOrDocumentApp(ChatActivity.this, REQUEST_CODE_OPEN_DOCUMENT);
        });
        findViewById(R.id.lobi_chat_edit_start_textview).setOnClickListener(view -> {
            startChatEditActivity(groupUid);
        });
        mHeaderComponent = new ChatListHeaderComponent(this);
        mHeaderComponent.hide();
        mHeaderComponent.setOnClickListener(view -> {
            ChatGroupInfoActivity.startActivity(groupUid);
        });

        mChatListAdapter = new ChatListAdapter(this, groupDetailValue);
        mChatListAdapter.setOnChatListReplyButtonClickListener(this);
        mChatListAdapter.setOnLikeActionListener(this);
        mChatListAdapter.setOnMeBookmarkActionListener(this);
        mChatListAdapter.setOnStampClickListener((v, position, listItemData) -> onStampClick(listItemData));

        LobiListView lobiListView = (LobiListView) findViewById(R.id.lobi_chat_list);
        mListView = lobiListView.getListView();
        // The header and footer are added before setAdapter, which older platform versions require
        // for ListView.
        mListView.addHeaderView(mHeaderComponent);
        lobiListView.setOnTopRefreshListener(() -> {
            mHeaderComponent.getHideView().setVisibility(View.VISIBLE);
            loadNewerChats();
        });

        mNewerChatsLoader = new NewerChatsLoader(mUserValue, groupUid);

        mLoadingFooterView = View.inflate(this, R.layout.lobi_chat_loading_footer, null);
        mListView.addFooterView(mLoadingFooterView);
        mListView.setAdapter(mChatListAdapter);
        mListView.setOnScrollListener(mOnScrollListener);
        ViewUtils.hideOverscrollEdge(mListView);

        mChatNavigator = new ChatNavigator(findViewById(R.id.lobi_chat_root),
                mListView,
                mChatListAdapter);
        mChatNavigator.setOnNavigateListener((position, chatListItemData) -> {
            mListView.smoothScrollToPosition(position);
        });
        initGroupChat();

        mOlderChatsLoader = new OlderChatsLoader(mUserValue, groupUid);
    }

    private String getDisplayedMembersCount() {
        final Resources resources = getResources();
        final DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        // Uses the longer screen side, so the member count requested is the same in portrait and
        // landscape.
        return String.valueOf(ChatListHeaderComponent.calculateMembersCount(resources, Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels)));
    }

    private void initGroupChat() {
        getGroup(mOnGetGroupChat, GetGroupType.FIRST);
    }

    /**
     * Chooses the request parameters in getGroup. FIRST includes chats, game link and bookmark
     * info; UPDATE leaves out chats; UPDATE_GAME_OPEN_BUTTON leaves out chats and adds game info.
     */
    private enum GetGroupType {
        FIRST,
        UPDATE,
        UPDATE_GAME_OPEN_BUTTON
    }

    private void updateGroupChat() {
        getGroup(mOnUpdateGroupChat, GetGroupType.UPDATE);
    }

    private void updateGroupForGameOpenButton() {
        getGroup(mOnUpdateGroupGameChat, GetGroupType.UPDATE_GAME_OPEN_BUTTON);
    }

    private void getGroup(final API.APICallback<APIRes.GetGroupV2> callback, final GetGroupType getGroupType) {
        // Chats held back by the stream are dropped before a fetch that reloads the chats.
        if (getGroupType == GetGroupType.FIRST) {
            mPendingChat.clear();
        }
        // The install id is resolved first, so the request is built and sent from inside the UUID
        // callback.
        DeviceUUID.getUUID(this, (uuid) -> {
            Map<String, String> params = new HashMap<>();
            switch (getGroupType) {
                case FIRST:
                    params = GetGroupV2ParamsBuilder.of(mGid, mUserValue)
                            .membersCount(getDisplayedMembersCount())
                            .chatCount(String.valueOf(LOAD_CHAT_NUM))
                            .currentChatId(mCurrentChatId)
                            .installId(uuid)
                            .includeSubLeader()
                            .includeDisplayGameLink()
                            .includeGroupBookmarkInfo()
                            .includeRestrictionsForMember()
                            .includeJoinApplicationsCount()
                            .build();
                    break;
                case UPDATE:
                    params = GetGroupV2ParamsBuilder
                            .of(mGid, mUserValue)
                            .membersCount(getDisplayedMembersCount())
                            .installId(uuid)
                            .includeSubLeader()
                            .excludeChat()
                            .includeRestrictionsForMember()
                            .includeJoinApplicationsCount()
                            .build();
                    break;
                case UPDATE_GAME_OPEN_BUTTON:
                    params = GetGroupV2ParamsBuilder
                            .of(mGid, mUserValue)
                            .membersCount(getDisplayedMembersCount())
                            .installId(uuid)
                            .includeSubLeader()
                            .includeDisplayGameLink()
                            .includeGameInfo()
                            .excludeChat()
                            .includeRestrictionsForMember()
                            .build();
                    break;
                default:
                    break;
            }

            API.getGroupV2(params, callback);
        });
    }

    /**
     * Passes the cached group, any preset message from the intent, and the current stamp count.
     */
    private void startChatEditActivity(String groupUid) {
        ChatEditActivity.startChatEditActivity(
                TransactionDatastore.getGroup(groupUid),
                getIntent().getStringExtra(EXTRAS_MESSAGE),
                mStampCount);
    }

    private void loadNewerChats() {
        if (mChatListAdapter == null) {
            return;
        }
        // Scans from index 0 for the newest real chat row; if there is none, nothing is loaded.
        String newestChatId = null;
        final int count = mChatListAdapter.getCount();
        for (int i = 0; i < count; i++) {
            final ChatListItemData chatListItemData = mChatListAdapter.getItem(i);
            if (ChatListUtil.isValidChatType(chatListItemData.getType())) {
                newestChatId = ((ChatValue) chatListItemData.getData()).getId();
                break;
            }
        }
        if (newestChatId != null) {
            // Held stream chats are dropped, because the newer page will return them.
            mPendingChat.clear();
            mNewerChatsLoader.loadChats(newestChatId);
        }
    }

    @Override
    public void showJoinDialog(GroupJoinDialogFragment.OnGroupJoinCallback callback) {
        mViewModel.showJoinDialog(callback);
    }

    /**
     * グループのストリームを開始
     */
    private void startGroupStreaming() {
        if (mGroupDetailValue == null) {
            return;
        }
        final GroupEventManager groupEventManager = GroupEventManager.getInstance();
        groupEventManager.register(mGroupDetailValue, mGroupEventListener);
    }

    /**
     * グループのストリームを停止
     */
    private void stopGroupStreaming() {
        final GroupEventManager groupEventManager = GroupEventManager.getInstance();
        groupEventManager.unregister(mGroupEventListener);
    }

    /**
     * The Handler is created on the calling thread. After the delay it unbinds the list, cleans
     * every view below the root and nulls the view fields, which the async callbacks check before
     * touching the list.
     */
    private void destroy(final boolean immediate) {
        final int delay = immediate ? 0 : CALL_ON_DESTROY_DELAYED;
        final Handler handler = new Handler();
        handler.postDelayed(() -> {
            runOnUiThread(() -> {
                if (mListView != null) {
                    mListView.setAdapter(null);
                    mListView.setOnScrollListener(null);
                    mListView.setRecyclerListener(null);
                    ViewUtils.cleanAllDescendantViews((ViewGroup) mListView.getRootView());
                }
                mListView = null;
                mChatListAdapter = null;
                mHeaderComponent = null;
                mLoadingFooterView = null;
                mChatNavigator = null;
            });
        }, delay);
    }

    @Override
    protected void exitAction() {
        // When the top row is a chat, its id is stored under the user uid plus group uid; the
        // last-chat time and read mark are saved on every exit.
        super.exitAction();
        if (mChatListAdapter != null && mUserValue != null) {
            if (mChatListAdapter.getCount() > 0
                    && "TYPE_CHAT".equals(mChatListAdapter.getItem(0).getType())) {
                TransactionDatastore.setKKValue(
                        "LATEST_CHAT_ID",
                        AccountUtils.getUserUid(mUserValue) + ":" + mGid,
                        mChatListAdapter.getItem(0).getId()
                );
            }
        }
        ChatReadMarkUtils.saveLastChatAt(mGid);
        ChatReadMarkUtils.saveChatReadMark(mGid);
    }

    @Override
    public void finish() {
        super.finish();

        // Clears the list views CALL_ON_DESTROY_DELAYED milliseconds after finishing, rather than
        // at once.
        destroy(false);
    }

    private void updateBackground(final String wallpaper) {
        ImageLoaderView imageLoaderView = (ImageLoaderView) findViewById(R.id.lobi_chat_background);
        if (imageLoaderView == null) {
            return;
        }
        // An empty wallpaper clears the image; a new path loads it and is remembered.
        if (TextUtils.isEmpty(wallpaper)) {
            imageLoaderView.setImageBitmap(null);
        } else if (!wallpaper.equals(mLastBackgroundImagePath)) {
            mLastBackgroundImagePath = wallpaper;
            imageLoaderView.loadImage(wallpaper);
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////
    // ローダー
    private abstract class ChatsLoader extends ChatApiCallback<APIRes.GetGroupChatV2> {
        /**
         * The base for paged chat fetches: an in-flight flag guarded by mLock, a request run on
         * the API executor, and a loop that keeps fetching until enough displayable chats are
         * collected.
         */
        protected final UserValue mUserValue;
        protected final String mGid;
        /**
         * Guards mIsLoading and the older loader's duplicate check, since loads start on the UI
         * thread and finish on the executor.
         */
        protected final Object mLock = new Object();
        private boolean mIsLoading = false;

        ChatsLoader(final UserValue user, final String gid) {
            super(ChatActivity.this.getApplicationContext());
            mUserValue = user;
            mGid = gid;
        }

        boolean isLoading() {
            synchronized (mLock) {
                return mIsLoading;
            }
        }

        /**
         * @return trueだったらローディング中. falseだったらローディング対象外
         */
        abstract boolean loadChats(final String baseChatId);

        @Override
        public void onResponse(final APIRes.GetGroupChatV2 response) {
            Timber.d("load chats: " + response.chats.size());
            setIsLoading(false);
            super.onResponse(response);
        }

        @Override
        public void onError(final int statusCode, @Nullable final String body) {
            Timber.i("onError: " + statusCode + " " + body);
            setIsLoading(false);
            super.onError(statusCode, body);
        }

        @Override
        public void onError(final Throwable e) {
            e.printStackTrace();
            setIsLoading(false);
            super.onError(e);
        }

        /**
         * Request params のまま APIリクエストを行う
         * このメソッド内では、Handler / runOnUiThread などしない
         * 同期処理が済んだら onResponse(APIRes.GetGroupChatV2 response) を呼ぶ
         */
        void loadChatsAsync(final Map<String, String> requestParams) {
            API.getExecutorService().execute(() -> {
                loadChatsSync(requestParams);
            });
        }

        /**
         * Keeps requesting while fewer than LOAD_CHAT_NUM chats have been kept and the last raw
         * page was full. Each round moves the cursor to the last chat of the previous page for
         * older_than, or the first for newer_than. Example: 30 raw with 22 kept loops again; a
         * second 30 with 10 kept makes 32 and stops.
         */
        private void loadChatsSync(final Map<String, String> params) {
            final List<ChatValue> list = new ArrayList<>();
            final String groupUid = params.get("uid");

            final boolean isOlderThan = params.containsKey("older_than");

            // 抽出後のチャット数が LOAD_CHAT_NUM に足りない間は、追加取得を行う
            APIRes.GetGroupChatV2 response = null;
            List<ChatValue> chats;
            try {
                do {
                    // 繰り返しAPIリクエストするので、uid を上書きする
                    params.put("uid", groupUid);
                    if (response != null) {
                        chats = response.chats;

                        // older_than と newer_than 両方に対応
                        if (isOlderThan) {
                            // 古いチャットを取り込むので、リストの最後から取得する
                            int lastIndex = chats.size() - 1;
                            params.put("older_than", chats.get(lastIndex).getId());
                        } else {
                            // Index 0 of the previous page is used as the next newer_than base.
                            params.put("newer_than", chats.get(0).getId());
                        }
                    }

                    response = APISync.getGroupChatV2(params);
                    chats = response.chats;
                    list.addAll(ChatListUtil.createExtractChats(chats));
                } while (list.size() < LOAD_CHAT_NUM && chats.size() >= LOAD_CHAT_NUM);

                // The merged list is delivered as one response, still on the executor thread.
                onResponse(new APIRes.GetGroupChatV2(list));
            } catch (APISync.APISyncException e) {
                int statusCode = e.getStatusCode();
                // A 401 goes to showInvalidTokenError; other 4xx go to the status-code onError,
                // and everything else goes to the throwable onError.
                if (statusCode == 401) {
                    ChatActivity.this.showInvalidTokenError(e.getResponseBody());
                } else if (400 <= statusCode && statusCode < 500) {
                    onError(statusCode, e.getResponseBody());
                } else {
                    onError(e);
                }
            }
        }

        public void setIsLoading(boolean isLoading) {
            synchronized (mLock) {
                mIsLoading = isLoading;
            }
        }
    }

    /**
     * 直前のチャットから最大件数を指定して、降順にチャットを取得するローダー
     */
    private class OlderChatsLoader extends ChatsLoader {
        /**
         * Last base id requested. The same id is never requested twice in a row, so reaching the
         * bottom again at the same oldest chat issues no new request.
         */
        private String mPrevId;

        OlderChatsLoader(final UserValue user, final String gid) {
            super(user, gid);
        }

        @Override
        boolean loadChats(final String baseChatId) {
            // The check and the set are done under the lock, so two scroll events with the same
            // base cannot both start a load.
            synchronized (mLock) {
                if (TextUtils.equals(mPrevId, baseChatId)) {
                    return false;
                }
                mPrevId = baseChatId;
                setIsLoading(true);
            }
            Map<String, String> params = new HashMap<>();
            APIUtil.setUserToken(params, mUserValue);
            params.put("uid", mGid);
            params.put("older_than", baseChatId);
            params.put("members_count", "1");
            loadChatsAsync(params);
            return true;
        }

        @Override
        public void onResponse(final APIRes.GetGroupChatV2 response) {
            super.onResponse(response);
            postToHandler(() -> {
                if (mChatListAdapter != null) {
                    // With ads on, the page is converted and appended, then ads are inserted
                    // across all the data. Without ads, addChats takes the raw chats.
                    if (mInlineAds.isEnabled()) {
                        List<ChatValue> stockChats = ChatListUtil.createExtractChats(response.chats);
                        List<ChatListItemData> chatListItemData = mChatListAdapter.convertToChatListItemData(stockChats);
                        if (chatListItemData != null) {
                            mChatListAdapter.addChatListItemData(chatListItemData);
                            mInlineAds.insertAds(mChatListAdapter.getData(), mUserValue, mGid);
                            mChatListAdapter.notifyDataSetChanged();
                        }
                    } else {
                        mChatListAdapter.addChats(response.chats);
                    }
                    // Passes false, so a mark placed after an older page does not move the list.
                    insertChatUnreadMark(mChatListAdapter, mGid, false);
                }
            });
        }
    }

    /**
     * 直前のチャットより新しいチャットを取得するローダー
     */
    private class NewerChatsLoader extends ChatsLoader {
        NewerChatsLoader(final UserValue user, final String gid) {
            super(user, gid);
        }

        @Override
        boolean loadChats(final String baseChatId) {
            // There is no duplicate guard here; every call issues a request.
            setIsLoading(true);

            Map<String, String> params = new HashMap<>();
            APIUtil.setUserToken(params, mUserValue);
            params.put("uid", mGid);
            params.put("newer_than", baseChatId);
            params.put("members_count", "1");

            loadChatsAsync(params);
            return true;
        }

        @Override
        public void onResponse(final APIRes.GetGroupChatV2 response) {
            super.onResponse(response);
            // A short or empty page means the list has reached the latest chat, so the stream
            // starts. Example: with streaming off, a page of 12 starts it, while a page of 30
            // leaves it off until a later load returns fewer.
            if (!isCalledFinish() && mStreamingEnabled) {
                startGroupStreaming();
            }
            if (isCalledFinish()) {
                return;
            }
            final int responseSize = response.chats.size();
            if (responseSize == 0) {
                startGroupStreaming();
                return;
            } else if (responseSize < LOAD_CHAT_NUM) {
                startGroupStreaming();
            }

            postToHandler(() -> {
                if (isCalledFinish()) {
                    return;
                }
                if (mChatListAdapter != null && mListView != null) {
                    // The first visible position and its offset are captured before insertion; the
                    // offset is reduced by the lobi_margin_high dimension.
                    final int firstVisiblePosition = mListView.getFirstVisiblePosition();
                    final int firstItemTopOffset;
                    if (mListView.getChildCount() == 0) {
                        firstItemTopOffset = 0;
                    } else {
                        firstItemTopOffset = mListView.getChildAt(0).getTop() - getResources()
                                .getDimensionPixelSize(R.dimen.lobi_margin_high);
                    }
                    mChatListAdapter.addChats(response.chats);
                    insertChatUnreadMark(mChatListAdapter, mGid, false);
                    restorePosition(firstVisiblePosition, responseSize, firstItemTopOffset);
                }
            });
        }

        /**
         * New chats are inserted above, so the same row now sits responseSize positions lower; a
         * position inside the header is first clamped to the first row. Example: first visible 0,
         * one header and 5 new chats select position 6.
         */
        private void restorePosition(final int firstVisiblePosition, final int responseSize, final int firstItemTopOffset) {
            int nextIndex = firstVisiblePosition;
            final int headerViewCount = mListView.getHeaderViewsCount();
            // first visible position could be smaller than header view count if list scrolled down
            if (nextIndex < headerViewCount) {
                nextIndex = headerViewCount;
            }
            mListView.setSelectionFromTop(nextIndex + responseSize, firstItemTopOffset);
        }
    }

    /**
     * Shared handling for chat callbacks: no toast, the footer spinner hidden after every outcome,
     * the last-chat time saved on success, and group-not-found handling on status errors.
     */
    private abstract class ChatApiCallback<T> extends LobiAPICallback<T> {
        ChatApiCallback(final Context context) {
            super(context, /* showToast= */false);
        }

        @Override
        public void onResponse(final T response) {
            super.onResponse(response);
            setFooterProgressVisibility(false);
            ChatReadMarkUtils.saveLastChatAt(mGid);
        }

        @Override
        public void onError(final int statusCode, @Nullable final String body) {
            super.onError(statusCode, body);
            onFetchGroupFailed(statusCode);
            setFooterProgressVisibility(false);
        }

        @Override
        public void onError(final Throwable e) {
            super.onError(e);
            setFooterProgressVisibility(false);
        }

        boolean isCalledFinish() {
            return isFinishing();
        }
    }

    /**
     * Handles the first fetch: it records the leader role, closes the screen for chat-sdk groups,
     * fills the list, and loads from mCurrentChatId when one is set.
     */
    private class OnGetGroupChat extends ChatApiCallback<APIRes.GetGroupV2> {
        OnGetGroupChat(final Context context) {
            super(context);
        }

        @Override
        public void onResponse(final APIRes.GetGroupV2 response) {
            super.onResponse(response);
            if (isCalledFinish()) {
                return;
            }

            // Recorded before the chat-sdk check, so it is set even when the screen then closes.
            mIsLeaderOrSubLeader = response.group.isLeaderOrSubLeader(mUserValue);

            // chat-sdk のグループの場合は画面を閉じる
            if (GroupValueUtils.isChatSdkGroup(response.group)) {
                postToHandler(() -> {
                    Toast.makeText(ChatActivity.this, R.string.lobi_group_info_fetch_failed, Toast.LENGTH_SHORT).show();
                    finish();
                });
                return;
            }

            postToHandler(() -> mViewModel.getApplicantHint().onGroupFetch(response.group));
            onFetchedGroup(response.group, true);
            BookmarkCountManager.getInstance().setBookmarkCount(response.bookmarkCount);
            showRequestMembersNumToast(response);
            // A chat id from the intent seeds a newer-chats load, which shows the chats after it
            // and eventually starts the stream.
            if (mCurrentChatId != null) {
                mNewerChatsLoader.loadChats(mCurrentChatId);
            }
        }

        @Override
        public void onError(final int statusCode, @Nullable final String body) {
            // A 4xx or 503 stops the voice chat service and clears its connection info on the
            // handler before the shared error handling runs.
            if (statusCode / 100 == 4 || statusCode == 503) {
                postToHandler(() -> {
                    // stop Voice Chat Service
                    VoiceChatService.stopVoiceChatService(ChatActivity.this);
                    VoiceChatPrefManager.clearVoiceChatConnectionInfo(ChatActivity.this);
                    super.onError(statusCode, body);
                });
            } else {
                super.onError(statusCode, body);
            }
        }
    }

    /**
     * Refreshes the group data and the applicant hint without reloading chats; used after system
     * updates and after a join without a returned detail.
     */
    private class OnUpdateGroupChat extends ChatApiCallback<APIRes.GetGroupV2> {
        OnUpdateGroupChat(final Context context) {
            super(context);
        }

        @Override
        public void onResponse(final APIRes.GetGroupV2 response) {
            super.onResponse(response);
            if (isCalledFinish()) {
                return;
            }
            postToHandler(() -> mViewModel.getApplicantHint().onGroupFetch(response.group));
            onFetchedGroup(response.group, false);
        }
    }

    /**
     * Uses the game info fetched on each resume to update the floating game button, and may show
     * the game notification dialog.
     */
    private class OnUpdateGroupGameChat extends ChatApiCallback<APIRes.GetGroupV2> {
        OnUpdateGroupGameChat(final Context context) {
            super(context);
        }

        @Override
        public void onResponse(final APIRes.GetGroupV2 response) {
            super.onResponse(response);
            if (isCalledFinish()) {
                return;
            }
            runOnUiThread(() -> {
                setFloatingGameOpenView(response.group);

                // 必要ならゲームの通知設定ダイアログを表示する
                StampAffiliateUtil.showNotificationSetGameDialogIfNeeded(getContext(), response.group);
            });
        }
    }

    @Override
    public void onClick(ChatListItemData chatListItemData, ChatValue chatValue) {
        if (chatListItemData != null && chatValue != null) {
            // Both values must be present before the reply screen opens with clear-top.
            ChatListUtil.goToReplyChat(this, chatListItemData, chatValue, /* chatPopUpMenu */ null, /* clearTop */ true);
        }
    }

    @Override
    public void onCompletedLikeAction(ChatValue likedChat, boolean addLike) {
        // Adding a like, and bookmarking below, set the review flag, but only in private groups.
        if (addLike) {
            setShowReviewDialogFlagOn();
        }
    }

    @Override
    public void onCompletedBookmarkAction(ChatValue bookmarkedChat, boolean bookmarked) {
        if (bookmarked) {
            setShowReviewDialogFlagOn();
        }
    }

    /**
     * Chats without a stamp uid are ignored.
     */
    private void onStampClick(@NonNull final ChatListItemData listItemData) {
        final ChatValue chatValue = (ChatValue) listItemData.getData();
        final String stampUid = chatValue.getStampUid();
        if (stampUid != null) {
            StampStoreDetailActivity.startStampStoreDetailActivityFromChat(stampUid);
        }
    }

    /**
     * With a returned detail the cache and UI are refreshed in place; without one, updateGroupChat
     * fetches the group again.
     */
    @Override
    public void onJoinSuccess(@Nullable GroupDetailValue groupDetailValue) {
        // groupDetailValue == nullの場合はグループ情報を再取得する
        if (groupDetailValue != null) {
            mGroupDetailValue = groupDetailValue;
            TransactionDatastore.setGroupDetail(mGroupDetailValue);

            displayUIWithGroupDetailValue(false);
            if (mChatListAdapter != null) {
                mChatListAdapter.refreshGroupDetailValue();
            }
        } else {
            updateGroupChat();
        }
    }

    @Override
    public void onClickBackButton(Dialog dialog) {
        finish();
    }

    @Override
    public void onCheckChatButton(Dialog dialog) {
        dialog.dismiss();
    }

    @Override
    public void onPositiveClick(final DialogInterface dialog, final int requestCode, final Bundle bundle) {
        super.onPositiveClick(dialog, requestCode, bundle);
        switch (requestCode) {
            case ConfirmDialogFragment.DIALOG_ID_CONFIRM_BLOCK:
                // This request code blocks the user named in the bundle; without that key nothing is
                // sent.
                if (!BundleProxy.containsKey(bundle, "ARGS_KEY_TARGET_USER_ID")) {
                    return;
                }
                final UserValue currentUser = AccountDatastore.getCurrentUser();
                final String targetUserUid = bundle.getString("ARGS_KEY_TARGET_USER_ID");
                final Map<String, String> params = new HashMap<>();
                APIUtil.setUserToken(params, currentUser);
                params.put("users", targetUserUid);
                // On success the block is stored locally and the adapter reloads its blocked ids
                // on the handler.
                API.postMeBlockingUsers(params, new LobiAPICallback<APIRes.PostMeBlockingUsers>(this, true) {
                    @Override
                    public void onResponse(APIRes.PostMeBlockingUsers response) {
                        super.onResponse(response);
                        postToHandler(() -> {
                            AccountRepository.putBlockingUser(currentUser.getUid(), targetUserUid);
                            mChatListAdapter.updateBlockUserIds();
                            mChatListAdapter.notifyDataSetChanged();
                        });
                    }
                });
                break;
            default:
                break;
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the uid is saved; getExtras uses it when the intent lacks one, provided the detail
        // is still cached.
        outState.putString(EXTRAS_GROUP_UID, mGroupDetailValue.getUid());
    }

    private void onClickShareButton() {
        mViewModel.getMegamenu().close();

        if (!mGroupDetailValue.isJoined()) {
            GroupUtil.showRequireJoinGroupDialog(this);
            return;
        }

        // The list is built conditionally, so a click is matched by its label text rather than by
        // index.
        final String inviteUrlText = getString(R.string.lobi_invitation_with_invite_url);
        final String followListText = getString(R.string.lobi_invitation_from_follow_list);
        final String manageInviteUrlText = getString(R.string.lobi_manage_invite_url);

        List<String> items = new ArrayList<>();
        items.add(inviteUrlText);
        if (GroupValueUtils.canInviteFromFollowList(mGroupDetailValue)) {
            items.add(followListText);
        }
        items.add(manageInviteUrlText);

        new AlertDialog.Builder(ChatActivity.this)
                .setItems(items.toArray(new String[] {}), (dialog, which) -> {
                    final String item = items.get(which);
                    if (TextUtils.equals(item, inviteUrlText)) {
                        PublishGroupInvitationDialogFragment.showDialog(this, mGroupDetailValue);
                    } else if (TextUtils.equals(item, followListText)) {
                        ContactListActivity.sendGroupInvitationFromContactList(mGroupDetailValue.getUid());
                    } else if (TextUtils.equals(item, manageInviteUrlText)) {
                        GroupInvitationManageActivity.startGroupInvitationManageActivity(this, mGroupDetailValue);
                    }
                }).show();
    }

    /**
     * Any IllegalStateException from clearing notifications is logged and opening continues.
     */
    private static void clearNotifications(Context context, String groupUid) {
        try {
            // delete shout notification & badge notification
            ShoutNotificationComponent.delete(context, groupUid);
            BadgeNotificationComponent.resetBadge(context);
        } catch (IllegalStateException e) {
            Timber.e(e);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The overlay result is judged by the current permission state rather than by resultCode;
        // the audio and document results need RESULT_OK.
        switch (requestCode) {
            case REQUEST_CODE_GRANT_FLOATING_PERMISSION:
                if (PermissionUtil.isGrantedDrawOverlays(ChatActivity.this)) {
                    displayCreateLiveThreadUi();
                }
                break;
            case REQUEST_CODE_GRANT_RECORD_AUDIO:
                if (resultCode == RESULT_OK) {
                    displayCreateLiveThreadUi();
                }
                break;
            case REQUEST_CODE_OPEN_DOCUMENT:
                if (resultCode == RESULT_OK) {
                    if (GalleryUtil.setSelectionWithActivityResult(intent)) {
                        startChatEditActivity(mGid);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * The checks run in order. Each missing permission starts a request and returns, and
     * onActivityResult calls this method again so that the next check runs.
     */
    private void displayCreateLiveThreadUi() {
        if (LiveStreamService.isRunning(ChatActivity.this)) {
            Toast.makeText(ChatActivity.this, R.string.lobi_alert_use_live_with_streaming, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!LiveHelper.isAvailableLive()) {
            Toast.makeText(ChatActivity.this, R.string.lobi_alert_use_live_with_version, Toast.LENGTH_LONG).show();
            return;
        }
        if (!PermissionUtil.isGrantedDrawOverlays(ChatActivity.this)) {
            PermissionUtil.startRequestDrawOverlays(ChatActivity.this, REQUEST_CODE_GRANT_FLOATING_PERMISSION);
            return;
        }
        if (!LiveHelper.isGrantRecordAudio(ChatActivity.this)) {
            LiveHelper.startRequestRecordAudio(ChatActivity.this, REQUEST_CODE_GRANT_RECORD_AUDIO);
            return;
        }
        // Private groups always get the primary camera; public groups get it only for leaders or
        // sub-leaders.
        boolean canPrimaryCamera = !mGroupDetailValue.isPublic() || mIsLeaderOrSubLeader;
        LiveChatPostActivity.startLiveChatPostActivity(ChatActivity.this, mGroupDetailValue.getUid(), canPrimaryCamera);
    }

    @Override
    public void handleVoiceChat(@NonNull ChatValue value) {
        VoiceChatActivity.startActivity(this, mGroupDetailValue.getUid(), value.getId());
    }

    /**
     * Deletions from the popup send a kick signal for the deleted chat when signaling is
     * available, then redraw the list.
     */
    @Override
    public void openVoiceOptionMenu(@NonNull View voiceOptionMenuView, @NonNull ChatValue value) {
        ChatOptionPopupWindow chatOptionPopupWindow = ChatOptionPopupWindow.createThreadOptionPopupWindow(
                this,
                mUserValue,
                value,
                mChatListAdapter.getGroupValue(),
                new OnDeleteChatActionListener() {
                    @Override
                    public void onCompletedDeleteAction(ChatValue deletedChat) {
                        runOnUiThread(() -> {
                            if (mSignal != null) {
                                mSignal.sendMessageForKick(deletedChat.getId(), mGroupDetailValue.getUid());
                            }
                            mChatListAdapter.notifyDataSetChanged();
                        });
                    }

                    @Override
                    public void onCompleteDeleteByLeaderAction(ChatValue deletedChat) {
                        runOnUiThread(() -> {
                            // A leader's delete runs the member delete path, so it also sends the
                            // kick signal.
                            this.onCompletedDeleteAction(deletedChat);
                            mChatListAdapter.notifyDataSetChanged();
                        });
                    }
        });
        chatOptionPopupWindow.show(this, voiceOptionMenuView);
    }

    /**
     * A member who has not joined is shown the join dialog, and this method runs again only after
     * a successful join.
     */
    public void openLiveChat(@NonNull ChatValue value) {
        if (!mGroupDetailValue.isJoined()) {
            showJoinDialog(postGroupJoin -> {
                if (postGroupJoin) {
                    openLiveChat(value);
                }
            });
            return;
        }
        LiveThreadBaseActivity.startActivity(this, mGroupDetailValue.getUid(), value.getId(), value.getUser().getUid());
    }

    @Override
    public void onClickShareInviteUrl() {
        if (!mGroupDetailValue.isJoined()) {
            GroupUtil.showRequireJoinGroupDialog(this);
            return;
        }
        PublishGroupInvitationDialogFragment.showDialog(this, mGroupDetailValue);
    }

    @Override
    public void onClickInviteFromFollowList() {
        if (!mGroupDetailValue.isJoined()) {
            GroupUtil.showRequireJoinGroupDialog(this);
            return;
        }

        ContactListActivity.sendGroupInvitationFromContactList(mGroupDetailValue.getUid());
    }

    /**
     * The server list replaces the cached stamp list, and the button is enabled only when it holds
     * at least one stamp.
     */
    protected void loadStampsFromServer() {
        final Map<String, String> params = new HashMap<>();
        APIUtil.setUserToken(params, mUserValue);
        API.getStamps(params, new LobiAPICallback<APIRes.GetStamps>(this, false) {
            @Override
            public void onResponse(APIRes.GetStamps response) {
                super.onResponse(response);
                final List<StampValue> stampList = response.items;
                mStampCount = stampList.size();
                TransactionDatastore.setStampList(stampList);
                postToHandler(() -> setStampButton(mStampCount > 0));
            }
        });
    }

    protected void setStampButton(final boolean enabled) {
        if (mEditStampButton != null) {
            mEditStampButton.setOnClickEditStampButtonListener(
                    () -> StampActivity.startStamp(mGroupDetailValue), enabled);
        }
    }

    /**
     * スタンプボタンにスタンプ情報を表示する
     */
    protected void loadStamps() {
        // A non-empty cached list enables the button at once; an empty cache falls back to the
        // server.
        mStampCount = TransactionDatastore.getStampList().size();
        if (mStampCount > 0) {
            runOnUiThread(() -> setStampButton(true));
        } else {
            loadStampsFromServer();
        }
    }

    /**
     * The first call looks up the view and sets the data with a public or private label; later
     * calls only update the data. When the layout has no such view, nothing shows and the lookup
     * repeats on the next call.
     */
    private void setFloatingGameOpenView(GroupValue groupValue) {
        if (mFloatingOpenGameView == null) {
            mFloatingOpenGameView = findViewById(R.id.lobi_chat_floating_open_game_view);
            if (mFloatingOpenGameView == null) {
                return;
            }
            String type = mGroupDetailValue.isPublic() ? "public group" : "private group";
            mFloatingOpenGameView.setData(groupValue, type);
        } else {
            mFloatingOpenGameView.updateData(groupValue);
        }
        mFloatingOpenGameView.showIfNeeded();
    }

    private GroupDetailValue getGroupDetailValue(final String groupUid) {
        if (TextUtils.isEmpty(groupUid)) {
            return null;
        }
        return TransactionDatastore.getGroupDetail(groupUid);
    }

    /**
     * Logs a click on the new-chat popup as a custom event, with an attribute that says whether
     * the group is public or private.
     */
    private static class Analytics {
        private static final String EVENT =  "click ChatActivity popup";
        private static final String ATTRIBUTE = "isPublicGroup";
        private static final String ATTRIBUTE_PUBLIC = "public";
        private static final String ATTRIBUTE_PRIVATE = "private";

        private static void send(final CustomEvent params) {
            Timber.d(params.toString());
            Answers.getInstance().logCustom(params);
        }

        static void logClickPopup(boolean isPublic) {
            final CustomEvent event = new CustomEvent(EVENT);
            event.putCustomAttribute(ATTRIBUTE, isPublic ? ATTRIBUTE_PUBLIC : ATTRIBUTE_PRIVATE);
            send(event);
        }
    }

    @Override
    public int getDrawerLayoutResourceId() {
        return R.id.lobi_chat_root;
    }
}

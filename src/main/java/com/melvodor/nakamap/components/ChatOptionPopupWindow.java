/*
 * Builds and shows a popup menu of actions for one chat message: share, report, block, follow,
 * delete, leader delete, reactions list, group bookmark, edit and filter. A factory method runs
 * the private constructor, which works out shared flags: whether the chat is the current user's,
 * whether it is not deleted, whether the user leads the group, and which label kind applies. The
 * factory then calls a chosen set of setMenu methods. Each one finds its row in the inflated
 * layout and either hides it or shows it with a click listener that first dismisses the popup.
 * show() measures the content and shifts the dropdown so it fits on the display.
 */
package com.melvodor.nakamap.components;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.melvodor.libnakamap.datastore.AccountDatastore;
import com.melvodor.libnakamap.exception.NakamapException;
import com.melvodor.libnakamap.net.API;
import com.melvodor.libnakamap.net.APIRes;
import com.melvodor.libnakamap.net.APIUtil;
import com.melvodor.libnakamap.type.ChatType;
import com.melvodor.libnakamap.type.GroupAuthorityType;
import com.melvodor.libnakamap.type.PremiumRank;
import com.melvodor.libnakamap.utils.DebugAssert;
import com.melvodor.libnakamap.utils.GroupProxy;
import com.melvodor.libnakamap.value.BookmarkChatValue;
import com.melvodor.libnakamap.value.ChatValue;
import com.melvodor.libnakamap.value.GroupValue;
import com.melvodor.libnakamap.value.UserValue;
import com.melvodor.nakamap.R;
import com.melvodor.nakamap.activity.accusations.AccusationActivity;
import com.melvodor.nakamap.activity.chat.ChatEditActivity;
import com.melvodor.nakamap.activity.chat.ChatMemberRemarkActivity;
import com.melvodor.nakamap.activity.chat.ChatPokesActivity;
import com.melvodor.nakamap.activity.common.BaseWebViewActivity;
import com.melvodor.nakamap.activity.group.GroupBookmarkChatListActivity;
import com.melvodor.nakamap.chat.OnDeleteChatActionListener;
import com.melvodor.nakamap.chat.OnGroupBookmarkActionListener;
import com.melvodor.nakamap.components.purchase.AppStateFacade;
import com.melvodor.nakamap.net.LobiAPICallback;
import com.melvodor.nakamap.utils.AccountUtils;
import com.melvodor.nakamap.utils.AddFriendUtil;
import com.melvodor.nakamap.utils.ChatListUtil;
import com.melvodor.nakamap.utils.LiveCommentUtil;
import com.melvodor.nakamap.utils.ShareTracking;
import com.melvodor.nakamap.utils.ShareUtils;

import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;

/**
 * Instances come only from the static factories because the constructor is private; the factory
 * decides which rows are configured.
 */
public class ChatOptionPopupWindow extends PopupWindow {

    /**
     * Bundle key for the uid of the user being blocked, attached to the block confirmation dialog
     * by showDialogBlockTargetUser.
     */
    public static final String ARGS_KEY_TARGET_USER_ID = "ARGS_KEY_TARGET_USER_ID";

    private final Context mContext;
    private final ChatValue mChat;
    private final String mChatUserUid;
    private final UserValue mCurrentUser;
    private final View mContentView;
    /**
     * TextUtils.equals also returns true when both uids are null, so a chat with no author uid and
     * a current user with no uid counts as "my chat".
     */
    private final boolean mIsMyChat;
    /**
     * Only the package-private factory can pass a bookmark; every other path passes null, so this
     * stays true there.
     */
    private final boolean mIsNotDeletedChat;
    /**
     * Stays false when no group is given, which hides the leader delete and bookmark rows.
     */
    private boolean mIsLeaderOrSubLeader = false;
    /**
     * Chooses the wording of the share, report and delete labels, and sends COMMENT deletions
     * through a confirmation dialog instead of ChatListUtil.
     */
    private LabelType mLabelType;

    private ChatOptionPopupWindow(Context context, UserValue currentUser, ChatValue chat,
            GroupValue group, BookmarkChatValue bookmarkChat, LabelType label) {
        // No attribute set and a default style of 0 are passed, so the window's look comes from
        // the inflated layout and the background set below.
        super(context, null, 0);
        mContext = context;
        mCurrentUser = currentUser;
        mChat = chat;
        mChatUserUid = AccountUtils.getUserUid(mChat.getUser());

        LayoutInflater inflater = LayoutInflater.from(context);
        mContentView = inflater.inflate(R.layout.lobi_chat_options_popup_menu, null);
        // Tapping the popup background outside any row closes the menu; rows set their own click
        // listeners and dismiss as well.
        mContentView.setOnClickListener(v -> this.dismiss());

        String currentUserUid = AccountUtils.getUserUid(currentUser);
        mIsMyChat = TextUtils.equals(AccountUtils.getUserUid(mChat.getUser()), currentUserUid);
        // Example: a bookmark marked as deleted makes this false, which hides share, report,
        // delete, leader delete, add bookmark and edit, while block is still offered.
        mIsNotDeletedChat = bookmarkChat == null || !bookmarkChat.isChatDeleted();

        if (group != null) {
            // Any authority other than MEMBER counts as leader or sub-leader here.
            GroupAuthorityType type = GroupAuthorityType.find(group, mCurrentUser);
            mIsLeaderOrSubLeader = !GroupAuthorityType.MEMBER.isMatch(type);
        }

        mLabelType = label;

        // Focusable plus outside-touchable lets a touch outside the popup close it; input-method
        // mode keeps the keyboard from being raised.
        setFocusable(true);
        setTouchable(true);
        setOutsideTouchable(true);
        setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
        // The layout root's own background is reused as the window background so that both look
        // the same.
        setBackgroundDrawable(mContentView.getBackground());
        setContentView(mContentView);
    }

    /**
     * チャットメニューの作成
     */
    public static ChatOptionPopupWindow createChatOptionPopupWindow(Context context,
            UserValue currentUser,
            ChatValue chat,
            GroupValue group,
            OnDeleteChatActionListener onDeleteChatActionListener,
            OnGroupBookmarkActionListener bookmarkActionListener) {
        // Passes a null bookmark, so the chat is always treated as not deleted on this path.
        return createChatOptionPopupWindow(context, currentUser, chat, group, null,
                onDeleteChatActionListener, bookmarkActionListener);
    }

    /**
     * スレッドメニューの作成
     */
    public static ChatOptionPopupWindow createThreadOptionPopupWindow(Context context,
            UserValue currentUser,
            ChatValue chat,
            GroupValue group,
            OnDeleteChatActionListener onDeleteChatActionListener) {
        String groupUid = null;
        if (group != null) {
            groupUid = group.getUid();
        }

        // A chat with no replyTo is the thread root; replies get the CHAT label and never get a
        // share row from this factory.
        boolean isThread = chat.getReplyTo() == null;
        LabelType label = isThread ? LabelType.THREAD : LabelType.CHAT;
        ChatOptionPopupWindow window = new ChatOptionPopupWindow(context, currentUser, chat, group, null, label);
        if (isThread && groupUid != null) {
            window.setMenuShareChat(chat, group, groupUid);
        }
        window.setMenuReportChat();
        window.setMenuUserBlock();
        window.setMenuDeleteChat(groupUid, onDeleteChatActionListener);
        // Leader delete checks for a null group itself, so it is safe to call without a group.
        window.setMenuDeleteChatByLeader(group, onDeleteChatActionListener);

        // チャットフィルター項目は非表示とする
        View filterChatView = window.mContentView.findViewById(R.id.lobi_chat_options_popup_filter_chat);
        // setMenuFilterChat is never called on this path, so the row gets no listener and is
        // simply hidden.
        filterChatView.setVisibility(View.GONE);

        return window;
    }

    /**
     * ライブスレッドメニューの作成
     */
    public static ChatOptionPopupWindow createLiveThreadOptionPopupWindow(Context context,
            UserValue currentUser,
            ChatValue chat,
            GroupValue group,
            OnDeleteChatActionListener onDeleteChatActionListener,
            boolean isFollowing) {

        // In a live thread, a reply is labelled COMMENT, so both delete rows go through
        // showDialogAskRemoveComment instead of ChatListUtil.
        boolean isThread = chat.getReplyTo() == null;
        LabelType label = isThread ? LabelType.THREAD : LabelType.COMMENT;
        ChatOptionPopupWindow window = new ChatOptionPopupWindow(context, currentUser, chat, group, null, label);

        String groupUid = group != null ? group.getUid() : null;
        if (isThread && groupUid != null) {
            window.setMenuShareChat(chat, group, groupUid);
        }
        window.setMenuReportChat();
        window.setMenuUserBlock();
        window.setMenuDeleteChat(groupUid, onDeleteChatActionListener);
        window.setMenuDeleteChatByLeader(group, onDeleteChatActionListener);
        // The follow row is configured only by this factory.
        window.setMenuUserFollow(isFollowing);

        // チャットフィルター項目は非表示とする
        View filterChatView = window.mContentView.findViewById(R.id.lobi_chat_options_popup_filter_chat);
        filterChatView.setVisibility(View.GONE);

        return window;
    }

    /**
     * The full chat menu, also used with a bookmark value so that deleted bookmarked chats hide
     * their actions. Share is called even without a group; setMenuShareChat then hides the row
     * itself.
     */
    static ChatOptionPopupWindow createChatOptionPopupWindow(Context context,
            UserValue currentUser,
            ChatValue chat,
            GroupValue group,
            BookmarkChatValue bookmarkChat,
            OnDeleteChatActionListener onDeleteChatActionListener,
            OnGroupBookmarkActionListener bookmarkActionListener) {
        String groupUid = null;
        if (group != null) {
            groupUid = group.getUid();
        }
        ChatOptionPopupWindow window = new ChatOptionPopupWindow(context, currentUser, chat, group, bookmarkChat, LabelType.CHAT);
        window.setMenuShareChat(chat, group, groupUid);
        window.setMenuReportChat();
        window.setMenuUserBlock();
        window.setMenuDeleteChat(groupUid, onDeleteChatActionListener);
        window.setMenuDeleteChatByLeader(group, onDeleteChatActionListener);
        window.setMenuLikeAndDisLikeUser(groupUid);
        window.setMenuBookmark(group, bookmarkActionListener);
        // Edit and filter read group.getUid() only inside their click handlers, not while the menu
        // is built.
        window.setMenuEditChat(context, group, chat);
        // Filter sets only a click listener, so whether the row shows depends on the layout's
        // default visibility.
        window.setMenuFilterChat(context, group, chat);
        return window;
    }

    /**
     * Only an Activity can supply the window manager used for sizing; any other context fails a
     * debug assertion and nothing is shown.
     */
    public void show(Context context, View anchor) {
        if (context instanceof Activity) {
            show((Activity) context, anchor);
        } else {
            DebugAssert.fail("Context must be activity.");
        }
    }

    public void show(Activity activity, View anchor) {
        // Measuring with no size limits gives the content's natural width and height, which the
        // offsets below rely on.
        mContentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        Point displaySize = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(displaySize);

        int[] location = new int[2];
        // Anchor position is taken in window coordinates, and its left and bottom edges drive the
        // offsets.
        anchor.getLocationInWindow(location);
        int anchorLeft = location[0];
        int anchorRight = anchorLeft + anchor.getWidth();
        int anchorTop = location[1];
        int anchorBottom = anchorTop + anchor.getHeight();
        int popupHeight = mContentView.getMeasuredHeight();
        int popupWidth = mContentView.getMeasuredWidth();

        // A negative offset moves the dropdown up or left by the overflow. Example: display height
        // 1920, anchorBottom 1700, popupHeight 400 gives 1920 - 2100 = -220, so the popup moves up
        // 220px; if it fits, min returns 0 and it stays below the anchor.
        int offsetY = Math.min(0, displaySize.y - (anchorBottom + popupHeight));
        int offsetX = Math.min(0, displaySize.x - (anchorLeft + popupWidth));
        showAsDropDown(anchor, offsetX, offsetY);

        // Resizes the shown window to the measured size, since showAsDropDown alone does not set
        // it.
        update(mContentView.getMeasuredWidth(), mContentView.getMeasuredHeight());
        // These estimated bounds are used only for the debug log and the warnings below; they do
        // not move the window.
        int left = anchorLeft + offsetX;
        int top = anchorTop + offsetY;
        int right = left + popupWidth;
        int bottom = top + popupHeight;
        Timber.d(" display width: " + displaySize.x + ", display height: " + displaySize.y
                + ", anchorLeft: " + anchorLeft + ", anchorTop: " + anchorTop + ", anchorRight: " + anchorRight + ", anchorBottom: " + anchorBottom
                + ", left: " + left + ", top: " + top + ", right: " + right + ", bottom: " + bottom
                + ", popupWidth: " + popupWidth + ", popupHeight: " + popupHeight + ", offsetX: " + offsetX + ", offsetY: " + offsetY);

        // Only logs a warning when either dimension is under 10px; the popup stays shown.
        if (popupWidth < 10 || popupHeight < 10) {
            NakamapException exp = new NakamapException.Error("Window size is too small. popupWidth: " + popupWidth + ", popupHeight: " + popupHeight);
            Timber.w(exp);
        }

        // Also only a warning: the popup stays shown when the estimated bounds cross any display
        // edge.
        if (left < 0 || top < 0 || displaySize.x < right || displaySize.y < bottom) {
            NakamapException exp = new NakamapException.Error("Window is off the screen. display width: " + displaySize.x + ", display height: " + displaySize.y + ", left: " + left + ", top: " + top + ", right: " + right + ", bottom: " + bottom);
            Timber.w(exp);
        }
    }

    /**
     * Hidden, with a Crashlytics breadcrumb, when the chat or group is missing; stamps and deleted
     * chats are hidden without one.
     */
    private void setMenuShareChat(final ChatValue chat, final GroupValue group, final String groupUid) {
        View shareContainer = mContentView.findViewById(R.id.lobi_chat_options_popup_share_container);
        if (chat == null) {
            shareContainer.setVisibility(View.GONE);
            Crashlytics.log("ChatValue is not set.");
            return;
        }
        if (group == null) {
            shareContainer.setVisibility(View.GONE);
            Crashlytics.log("GroupValue is not set.");
            return;
        }

        boolean isStamp = ChatListUtil.isStamp(chat);

        boolean isShowShare = !isStamp && mIsNotDeletedChat;
        if (!isShowShare) {
            shareContainer.setVisibility(View.GONE);
            return;
        }

        final boolean isPublicGroup = GroupProxy.isPublic(group);

        shareContainer.setVisibility(View.VISIBLE);
        showShareMenuLabel();
        // Type checks use mChat while the URL uses the chat argument; the factories pass the same
        // chat as both.
        boolean isVoiceChat = ChatType.VOICE.isMatch(mChat.getVoiceType());
        boolean isLiveChat = ChatType.LIVE.isMatch(mChat.getLiveType());
        // URL kind is chosen in order voice, then live, then plain chat, so a chat matching both
        // voice and live gets the voice URL.
        final String shareUrl = isVoiceChat ? ShareUtils.getVoiceChatShareUrl(groupUid, chat.getId())
                : isLiveChat ? ShareUtils.getLiveShareUrl(groupUid, chat.getId())
                : ShareUtils.getChatShareUrl(groupUid, chat.getId());

        // The public or private format is picked now; the group name is filled in by String.format
        // only when the row is tapped.
        final String shareMessageFormat = isPublicGroup ? mContext.getString(R.string.lobi_chat_share_message_for_public) : mContext.getString(R.string.lobi_chat_share_message_for_private);
        // Tracking marks the share as coming from a chat and records whether the group is public.
        final ShareTracking tracking = new ShareTracking();
        tracking.setGroupType(isPublicGroup);
        tracking.setPlaceType(ShareTracking.PlaceType.CHAT);
        shareContainer.setOnClickListener((View v) -> {
            this.dismiss();
            ShareUtils.showShareSelectDialog(mContext, String.format(shareMessageFormat, group.getName()), shareUrl, tracking);
        });
    }

    private void setMenuReportChat() {
        // Report needs someone else's chat that is not deleted and a known author uid; your own
        // chat never shows it.
        boolean isShowReport = !mIsMyChat && mIsNotDeletedChat && !TextUtils.isEmpty(mChatUserUid);
        View reportContainer = mContentView.findViewById(R.id.lobi_chat_options_popup_report_container);
        if (!isShowReport) {
            reportContainer.setVisibility(View.GONE);
            return;
        }

        showAccuseMenuLabel();
        reportContainer.setVisibility(View.VISIBLE);
        // Resolved the same way as mChatUserUid and captured for the click handler.
        final String accuseMemberUid = AccountUtils.getUserUid(mChat.getUser());
        reportContainer.setOnClickListener((View v) -> {
            this.dismiss();
            if (mContext instanceof Activity) {
                AccusationActivity.startAccusationActivity((Activity) mContext, AccusationActivity.TYPE_CHAT, accuseMemberUid);
            } else {
                DebugAssert.fail("AccusationDialog must be called from Activity.");
            }
        });
    }

    private void setMenuUserBlock() {
        // ブックマーク一覧からの呼び出しの場合はブラックリストメニュー非表示
        boolean isBookmarkList = mContext instanceof GroupBookmarkChatListActivity;
        // Unlike report, block does not check whether the chat is deleted.
        boolean isShowBlock = !mIsMyChat && !TextUtils.isEmpty(mChatUserUid) && !isBookmarkList;
        View accuseContainer = mContentView.findViewById(R.id.lobi_chat_options_popup_user_block);
        if (!isShowBlock) {
            accuseContainer.setVisibility(View.GONE);
            return;
        }
        accuseContainer.setVisibility(View.VISIBLE);

        accuseContainer.setOnClickListener((View v) -> {
            this.dismiss();
            if (mContext instanceof Activity) {
                // showDialogBlockTargetUser repeats the Activity check and returns quietly if it
                // fails.
                showDialogBlockTargetUser();
            } else {
                DebugAssert.fail("AccusationDialog must be called from Activity.");
            }
        });
    }

    private void setMenuUserFollow(boolean isFollowing) {
        View followContainer = mContentView.findViewById(R.id.lobi_chat_options_popup_user_follow);
        // Hidden when already following or when the author uid is empty; a tap sends a follow
        // request with true for the author.
        if (isFollowing || TextUtils.isEmpty(mChatUserUid)) {
            followContainer.setVisibility(View.GONE);
            return;
        }
        followContainer.setVisibility(View.VISIBLE);

        followContainer.setOnClickListener((View v) -> {
            this.dismiss();
            AddFriendUtil.postUpdateFollowState(true, mContext, mChatUserUid, null, null, false);
        });
    }

    private void setMenuDeleteChat(String groupUid, OnDeleteChatActionListener onDeleteChatActionListener) {
        View deleteContainer = mContentView.findViewById(R.id.lobi_chat_options_popup_delete_container);
        // Plain delete needs your own, not-deleted chat, a non-empty group uid and a delete
        // listener; without a listener the row never shows.
        boolean isShow = isShowDeleteMenu(!TextUtils.isEmpty(groupUid), onDeleteChatActionListener != null);
        if (!isShow) {
            deleteContainer.setVisibility(View.GONE);
            return;
        }
        showDeleteMenuLabel();
        deleteContainer.setVisibility(View.VISIBLE);
        deleteContainer.setOnClickListener((View v) -> {
            this.dismiss();
            // COMMENT items ask for confirmation and use the live comment API; chats and threads
            // go straight to ChatListUtil.deleteChat.
            if (mLabelType == LabelType.COMMENT) {
                showDialogAskRemoveComment(mContext, groupUid, mChat, onDeleteChatActionListener);
            } else {
                ChatListUtil.deleteChat(mContext, groupUid, mChat, onDeleteChatActionListener);
            }
        });
    }

    private boolean isShowDeleteMenu(boolean isExistGroupUid, boolean isExistListener) {
        // All three conditions must hold; example: your own live chat shown without a group uid is
        // not deletable here.
        return isMeChatAlive() && isExistGroupUid && isExistListener;
    }

    private boolean isMeChatAlive() {
        return mIsMyChat && mIsNotDeletedChat;
    }

    private void setMenuDeleteChatByLeader(GroupValue group, OnDeleteChatActionListener onDeleteChatActionListener) {
        View adminDeleteContainer = mContentView.findViewById(R.id.lobi_chat_options_popup_delete_chat_by_leader_container);
        // Only for other users' chats, so a leader sees the plain delete row on their own chat and
        // this row on everyone else's.
        boolean isShow = group != null && mIsLeaderOrSubLeader && !mIsMyChat && mIsNotDeletedChat;
        if (!isShow) {
            adminDeleteContainer.setVisibility(View.GONE);
            return;
        }
        showLeaderDeleteMenuLabel();
        adminDeleteContainer.setVisibility(View.VISIBLE);
        adminDeleteContainer.setOnClickListener((View v) -> {
            this.dismiss();
            if (mLabelType == LabelType.COMMENT) {
                showDialogAskRemoveComment(mContext, group.getUid(), mChat, onDeleteChatActionListener);
            } else {
                ChatListUtil.deleteChatByLeader(mContext, mCurrentUser, mChat, group, onDeleteChatActionListener);
            }
        });
    }

    private void setMenuLikeAndDisLikeUser(String groupUid) {
        // Shown when either count is positive and a group uid exists. Example: 0 likes and 2 boos
        // still shows the row; 0 and 0 hides it.
        boolean isShow = mChat.getLikesCount() > 0 || mChat.getBoosCount() > 0;
        isShow = isShow && !TextUtils.isEmpty(groupUid);
        View likeDislikeContainer = mContentView.findViewById(R.id.lobi_chat_options_popup_like_dislike_container);
        if (!isShow) {
            likeDislikeContainer.setVisibility(View.GONE);
            return;
        }
        likeDislikeContainer.setVisibility(View.VISIBLE);
        likeDislikeContainer.setOnClickListener((View v) -> {
            this.dismiss();
            ChatPokesActivity.startPokes(groupUid, mChat.getId());
        });
    }

    /**
     * Both the add and remove variants share this row and its text view, so exactly one of them
     * sets the label and listener.
     */
    private void setMenuBookmark(GroupValue group, OnGroupBookmarkActionListener bookmarkActionListener) {
        String groupUid = group != null ? group.getUid() : null;
        if (groupUid == null || groupUid.isEmpty() || bookmarkActionListener == null) {
            mContentView.findViewById(R.id.lobi_chat_options_popup_group_bookmark_container).setVisibility(View.GONE);
            return;
        }
        View view = mContentView.findViewById(R.id.lobi_chat_options_popup_group_bookmark_container);
        // The chat's current bookmark flag decides whether the row adds or removes.
        if (mChat.isGroupBookmarked()) {
            setMenuRemoveGroupBookmark(groupUid, bookmarkActionListener, view);
        } else {
            setMenuAddGroupBookmark(groupUid, bookmarkActionListener, view);
        }
    }

    private void setMenuAddGroupBookmark(String groupUid, OnGroupBookmarkActionListener bookmarkActionListener, View view) {
        // Adding needs leader rights, a non-stamp, not-deleted chat; the group uid check repeats
        // the caller's guard.
        boolean isShow = !TextUtils.isEmpty(groupUid) && mIsLeaderOrSubLeader &&
                !ChatListUtil.isStamp(mChat) && mIsNotDeletedChat;
        if (!isShow) {
            view.setVisibility(View.GONE);
            return;
        }
        view.setVisibility(View.VISIBLE);
        TextView textView = (TextView) mContentView.findViewById(R.id.lobi_chat_options_popup_group_bookmark_text);
        textView.setText(R.string.lobi_chat_menu_add_group_bookmark);
        view.setOnClickListener((v) -> {
            this.dismiss();
            ChatListUtil.addGroupBookmarks(mContext, groupUid, mChat, bookmarkActionListener);
        });
    }

    private void setMenuRemoveGroupBookmark(String groupUid, OnGroupBookmarkActionListener bookmarkActionListener, View view) {
        // Removing does not check deletion, so a leader can still unbookmark a deleted chat.
        boolean isShow = mIsLeaderOrSubLeader && !ChatListUtil.isStamp(mChat);
        if (!isShow) {
            view.setVisibility(View.GONE);
            return;
        }
        view.setVisibility(View.VISIBLE);
        TextView textView = (TextView) mContentView.findViewById(R.id.lobi_chat_options_popup_group_bookmark_text);
        textView.setText(R.string.lobi_chat_menu_remove_group_bookmark);
        view.setOnClickListener((v) -> {
            this.dismiss();
            ChatListUtil.removeGroupBookmark(mContext, groupUid, mChat, bookmarkActionListener);
        });
    }

    private void setMenuEditChat(Context context, GroupValue group, final ChatValue chat) {
        // Only a positive edit limit allows the row; 0 or negative hides it. The server check on
        // tap decides whether editing is still allowed.
        long maxLimit = chat.getMaxEditLimitDate();
        boolean isShow = mIsMyChat && 0 < maxLimit && mIsNotDeletedChat;
        View view = mContentView.findViewById(R.id.lobi_chat_options_popup_edit_chat_container);
        if (!isShow) {
            view.setVisibility(View.GONE);
            return;
        }

        // One callback is built per popup and shared by every tap; a success opens the editor for
        // this group and chat.
        API.APICallback callback = new LobiAPICallback<APIRes.Success>(context) {
            @Override
            public void onError(int statusCode, String errorMessage) {
                // Errors other than 403 and 404 get the callback's default handling; 403 and 404
                // show the server's message in a dialog.
                if (statusCode != 403 && statusCode != 404) {
                    super.onError(statusCode, errorMessage);
                    return;
                }

                postToHandler(new LobiAPICallback<APIRes.Success>.DefaultResponseRunnable() {
                    @Override
                    public void run() {
                        // The default response handling runs before the dialog is built.
                        super.run();
                        ConfirmDialogFragment.Builder dialog = ConfirmDialogFragment.build(context)
                                .setId(ConfirmDialogFragment.DIALOG_ID_CONFIRM_LIMIT_EDIT_CHAT)
                                .setTitle(R.string.lobi_disable_edit_chat_dialog_title)
                                .setMessage(errorMessage)
                                .setNegative(R.string.lobi_close);

                        if (statusCode == 404 || PremiumRank.isPremium(mCurrentUser)) {
                            // 404の場合、またはすでにプレミアムレベルの場合はボタンを表示しないようにする
                        } else {
                            // Only a 403 for a non-premium user gets the button that leads to the
                            // premium offer.
                            dialog.setPositive(R.string.lobi_lead_premium_dialog_positive_label);
                        }
                        dialog.show();
                    }
                });
                return;
            }

            @Override
            public void onResponse(APIRes.Success response) {
                super.onResponse(response);
                ChatEditActivity.startChatEditActivity(group, chat);
            }
        };

        view.setVisibility(View.VISIBLE);
        view.setOnClickListener((View v) -> {
            this.dismiss();
            Map<String, String> params = new HashMap<>();
            // Parameters are built fresh on each tap; the token comes from the stored current
            // account, not from mCurrentUser.
            APIUtil.setUserToken(params, AccountDatastore.getCurrentUser());
            params.put("group_uid", group.getUid());
            params.put("id", chat.getId());
            API.getGroupChatEditable(params, callback);
        });
    }

    private void setMenuFilterChat(Context context, GroupValue group, ChatValue chat) {
        View view = mContentView.findViewById(R.id.lobi_chat_options_popup_filter_chat);
        // Own chats, or cases where the app state allows filtering others' chats, open the member
        // remark screen; otherwise the premium web view opens with the "filter_chat" key.
        view.setOnClickListener((View v) -> {
            this.dismiss();

            if (mIsMyChat || AppStateFacade.isAllowFilterOthersChat()) {
                ChatMemberRemarkActivity.startChatMemberRemarkActivity(mCurrentUser, chat.getUser(), group.getUid());
            } else {
                // プレミアムレベルが必要な機能のため、プレミアムアップ画面へ遷移
                BaseWebViewActivity.startPremiumWebView(context, "filter_chat");
            }
        });
    }

    /**
     * ユーザーのブロック
     */
    private void showDialogBlockTargetUser() {
        // Without an Activity the tap does nothing.
        if (!(mContext instanceof Activity)) {
            return;
        }
        Bundle bundle = new Bundle();
        // Reads the uid straight from the chat's user, unlike the AccountUtils lookup used
        // elsewhere in this class.
        bundle.putString(ARGS_KEY_TARGET_USER_ID, mChat.getUser().getUid());
        // This method only shows the confirmation dialog under the block dialog id; no block
        // request is sent here.
        ConfirmDialogFragment.build(mContext)
                .setId(ConfirmDialogFragment.DIALOG_ID_CONFIRM_BLOCK)
                .setMessage(R.string.lobi_are_you_sure_you)
                .setNegative(android.R.string.cancel)
                .setPositive(android.R.string.ok)
                .setBundle(bundle)
                .show();
    }

    private void showShareMenuLabel() {
        TextView label = (TextView) mContentView.findViewById(R.id.lobi_chat_menu_share_label);
        // There is no COMMENT case, so comments fall through to the chat share wording.
        switch (mLabelType) {
            case CHAT:
                label.setText(R.string.lobi_chat_menu_share);
                break;
            case THREAD:
                label.setText(R.string.lobi_thread_menu_share);
                break;
            default:
                label.setText(R.string.lobi_chat_menu_share);
                break;
        }
    }

    private void showAccuseMenuLabel() {
        TextView label = (TextView) mContentView.findViewById(R.id.lobi_chat_menu_accuse_label);
        // Each label kind has its own report wording; default covers any later enum value.
        switch (mLabelType) {
            case CHAT:
                label.setText(R.string.lobi_chat_menu_accuse);
                break;
            case THREAD:
                label.setText(R.string.lobi_thread_menu_accuse);
                break;
            case COMMENT:
                label.setText(R.string.lobi_comment_menu_accuse);
                break;
            default:
                label.setText(R.string.lobi_chat_menu_accuse);
                break;
        }
    }

    private void showDeleteMenuLabel() {
        TextView label = (TextView) mContentView.findViewById(R.id.lobi_chat_menu_delete_label);
        // Wording for the plain delete row; the leader delete row below uses the same strings.
        switch (mLabelType) {
            case CHAT:
                label.setText(R.string.lobi_chat_menu_delete);
                break;
            case THREAD:
                label.setText(R.string.lobi_thread_menu_delete);
                break;
            case COMMENT:
                label.setText(R.string.lobi_comment_menu_delete);
                break;
            default:
                label.setText(R.string.lobi_chat_menu_delete);
                break;
        }
    }

    private void showLeaderDeleteMenuLabel() {
        TextView label = (TextView) mContentView.findViewById(R.id.lobi_chat_menu_leader_delete_label);
        // Same strings as the plain delete label, applied to the leader row's own text view.
        switch (mLabelType) {
            case CHAT:
                label.setText(R.string.lobi_chat_menu_delete);
                break;
            case THREAD:
                label.setText(R.string.lobi_thread_menu_delete);
                break;
            case COMMENT:
                label.setText(R.string.lobi_comment_menu_delete);
                break;
            default:
                label.setText(R.string.lobi_chat_menu_delete);
                break;
        }
    }

    private void showDialogAskRemoveComment(final Context context, final String groupUid, final ChatValue chat, final OnDeleteChatActionListener listener) {
        // Returns quietly without a dialog if anything needed for the call is missing. Example: a
        // chat with an empty replyTo (a thread root) is never removed this way, since the thread
        // id is its replyTo.
        if (context == null || TextUtils.isEmpty(groupUid) || chat == null || TextUtils.isEmpty(chat.getReplyTo()) || TextUtils.isEmpty(chat.getId())) {
            return;
        }

        ConfirmDialogFragment.build(context)
                .setId(ConfirmDialogFragment.DIALOG_ID_CONFIRM_DELETE_COMMENT)
                .setMessage(R.string.lobi_delete_this_comment)
                .setPositive(R.string.lobi_delete)
                .setNegative(R.string.lobi_cancel)
                .setListener(new ConfirmDialogFragment.OnClickListener() {
                    @Override
                    public void onPositiveClick(DialogInterface dialog, int which, Bundle args) {
                        // Removes the comment by group uid, thread id (replyTo) and comment id;
                        // the listener is told only after a successful response.
                        LiveCommentUtil.removeComment(groupUid, chat.getReplyTo(), chat.getId(), new LobiAPICallback<APIRes.PostLiveCommentRemove>(context, false) {
                            @Override
                            public void onResponse(APIRes.PostLiveCommentRemove res) {
                                super.onResponse(res);
                                listener.onCompletedDeleteAction(chat);
                            }
                        });
                    }

                    // Cancelling does nothing; the comment is left as it is.
                    @Override
                    public void onNegativeClick(DialogInterface dialog, int which, Bundle args) {

                    }

                    @Override
                    public void onNeutralClick(DialogInterface dialog, int which, Bundle args) {

                    }
                }).showOnce();
    }

    /**
     * CHAT is used for ordinary chats and replies outside live threads, THREAD for thread roots,
     * and COMMENT for live-thread replies.
     */
    private enum LabelType {
        CHAT, THREAD, COMMENT
    }

}

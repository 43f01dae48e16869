/*
 * Wraps an already inflated LinearLayout that holds four chat option buttons and binds them to one
 * chat message. setChatGroupParams has to be called first: each setup method logs and returns
 * without changes if the chat value is missing, or for the Goo and Boo buttons also the group UID,
 * and relayoutChatOptionButton reads the chat value directly. Each setup method sets its button's
 * count and active state through ChatListUtil and attaches a click listener, and
 * relayoutChatOptionButton then chooses between a compact arrangement and an evenly spread one.
 */
package com.melvodor.nakamap.components;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.melvodor.libnakamap.type.ChatType;
import com.melvodor.libnakamap.value.ChatValue;
import com.melvodor.libnakamap.value.UserValue;
import com.melvodor.nakamap.R;
import com.melvodor.nakamap.chat.BooButtonOnClickListener;
import com.melvodor.nakamap.chat.LikeButtonOnClickListener;
import com.melvodor.nakamap.chat.MeBookmarkButtonOnClickListener;
import com.melvodor.nakamap.chat.OnBooActionListener;
import com.melvodor.nakamap.chat.OnLikeActionListener;
import com.melvodor.nakamap.chat.OnMeBookmarkActionListener;
import com.melvodor.nakamap.utils.AccountUtils;
import com.melvodor.nakamap.utils.ChatListUtil;

import timber.log.Timber;

/**
 * Not a View itself; it only holds references into the row view passed to the constructor.
 */
public class ChatListItemFooterLayout {
    private final LinearLayout mLayout;
    private final ChatOptionButton mGooButton;
    private final ChatOptionButton mBooButton;
    private final ChatOptionButton mBookmarkButton;
    private final ChatOptionButton mReplyButton;

    private ChatValue mChatValue;
    private String mGroupUid;
    private String mGroupType;

    /**
     * The root has to be a LinearLayout containing the four button IDs, since it is cast directly
     * and the buttons are looked up from it.
     */
    public ChatListItemFooterLayout(final View root) {
        mLayout = (LinearLayout) root;

        mGooButton = (ChatOptionButton) root.findViewById(R.id.lobi_bookmark_chat_list_item_like_button);
        mBooButton = (ChatOptionButton) root.findViewById(R.id.lobi_bookmark_chat_list_item_dislike_button);
        mBookmarkButton = (ChatOptionButton) root.findViewById(R.id.lobi_bookmark_chat_list_item_bookmark_button);
        mReplyButton = (ChatOptionButton) root.findViewById(R.id.lobi_bookmark_chat_list_item_replay_button);

        // Only the Goo and Bookmark buttons get the fixed lobi_chat_option_height; the Boo and
        // Reply buttons keep their inflated height.
        updateAnimateViewSize(mGooButton);
        updateAnimateViewSize(mBookmarkButton);
    }

    private void updateAnimateViewSize(final View button) {
        ViewGroup.LayoutParams layoutParams = button.getLayoutParams();
        layoutParams.height = button.getResources().getDimensionPixelSize(R.dimen.lobi_chat_option_height);
        button.setLayoutParams(layoutParams);
    }

    /**
     * relayoutChatOptionButton sets the reply button to VISIBLE or GONE, so a visibility set here
     * is overwritten if relayout runs afterwards.
     */
    public void setReplyButtonVisibility(int visibility) {
        mReplyButton.setVisibility(visibility);
    }

    public boolean isReplyButtonVisible() {
        return mReplyButton.getVisibility() == View.VISIBLE;
    }

    /**
     * Stores the chat and group data that the setup methods need; it does not update any button by
     * itself.
     */
    public void setChatGroupParams(@NonNull final ChatValue chat, @NonNull String groupUid, @Nullable String groupType) {
        mChatValue = chat;
        mGroupUid = groupUid;
        mGroupType = groupType;
    }

    /**
     * Shows the like count, marks the button when the chat is liked, and hands the chat, group
     * UID, group type and listener to LikeButtonOnClickListener.
     */
    public void setupGooButton(final OnLikeActionListener listener) {
        if (mChatValue == null || mGroupUid == null) {
            Timber.i("chat or group params not set.");
            return;
        }

        // 表示をセットアップ
        ChatListUtil.setupChatOptionButton(mGooButton, mChatValue.getLikesCount(), mChatValue.isLiked());

        // クリック時のアクションをセットアップ
        final LikeButtonOnClickListener onClickListener = new LikeButtonOnClickListener(mChatValue, mGroupUid, mGroupType, listener);
        mGooButton.setOnClickListener(onClickListener);
    }

    public void setupBooButton(final OnBooActionListener listener) {
        if (mChatValue == null || mGroupUid == null) {
            Timber.i("chat or group params not set.");
            return;
        }

        // 表示をセットアップ
        ChatListUtil.setupChatOptionButton(mBooButton, mChatValue.getBoosCount(), mChatValue.isBooed());

        // クリック時のアクションをセットアップ
        final BooButtonOnClickListener onClickListener = new BooButtonOnClickListener(mChatValue, mGroupUid, mGroupType, listener);
        mBooButton.setOnClickListener(onClickListener);
    }

    /**
     * Needs only the chat value, because the bookmark listener takes the group type but not the
     * group UID.
     */
    public void setupBookmarkButton(final OnMeBookmarkActionListener listener) {
        if (mChatValue == null) {
            Timber.i("chat value is not set.");
            return;
        }

        // 表示をセットアップ
        ChatListUtil.setupChatOptionButton(mBookmarkButton, mChatValue.getBookmarksCount(), mChatValue.isMeBookmarked());

        // クリック時のアクションをセットアップ
        MeBookmarkButtonOnClickListener onClickListener = new MeBookmarkButtonOnClickListener(mChatValue, mGroupType, listener);
        mBookmarkButton.setOnClickListener(onClickListener);
    }

    public void setupReplyButton(final UserValue user, final View.OnClickListener listener) {
        if (mChatValue == null) {
            Timber.i("chat value is not set.");
            return;
        }

        int replyCount = mChatValue.getReplies().getCount();
        // The active state comes from ChatListUtil.isReplySelf for the given user's UID; unlike
        // the other buttons, the click listener here is supplied by the caller.
        boolean replySelf = ChatListUtil.isReplySelf(mChatValue, AccountUtils.getUserUid(user));
        ChatListUtil.setupChatOptionButton(mReplyButton, replyCount, replySelf);

        mReplyButton.setOnClickListener(listener);
    }

    /**
     * Exposes the Goo and Bookmark buttons, the two whose height the constructor adjusts.
     */
    public ChatOptionButton getGooButton() {
        return mGooButton;
    }

    public ChatOptionButton getBookmarkButton() {
        return mBookmarkButton;
    }

    public void relayoutChatOptionButton() {
        // Voice or live chats get the compact layout: buttons aligned right, Goo and Bookmark
        // wrapping their content, and Boo and Reply removed.
        boolean showSimpleButton = ChatType.VOICE.isMatch(mChatValue.getVoiceType()) || ChatType.LIVE.isMatch(mChatValue.getLiveType());
        if (showSimpleButton) {
            mLayout.setGravity(Gravity.RIGHT);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
            params.weight = 0;

            mGooButton.setLayoutParams(params);
            mBookmarkButton.setLayoutParams(params);

            mBooButton.setVisibility(View.GONE);
            mReplyButton.setVisibility(View.GONE);
        } else {
            // Otherwise Goo and Bookmark get zero width and weight 1, so they split the row's
            // spare width equally, and Boo and Reply are shown again.
            mLayout.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.MATCH_PARENT);
            params.weight = 1;

            mGooButton.setLayoutParams(params);
            mBookmarkButton.setLayoutParams(params);

            mBooButton.setVisibility(View.VISIBLE);
            mReplyButton.setVisibility(View.VISIBLE);
        }
    }
}

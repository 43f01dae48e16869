/*
 * Keeps two lists: mItems holds every bookmark added, and mVisibleItems is the filtered copy the
 * list shows. Any change to mItems or to the blocked ids re-runs refreshVisibleItems, which
 * rebuilds mVisibleItems from mItems. getCount, getItem and getItemId index mVisibleItems, not
 * mItems. Changes from the option popup's delete callbacks and the footer buttons are posted
 * through a main-looper Handler. This way the list edits and notifyDataSetChanged run on the main
 * thread.
 */
package com.melvodor.nakamap.components;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melvodor.libnakamap.datastore.AccountRepository;
import com.melvodor.libnakamap.datastore.TransactionDatastore;
import com.melvodor.libnakamap.value.BookmarkChatValue;
import com.melvodor.libnakamap.value.ChatValue;
import com.melvodor.libnakamap.value.UserValue;
import com.melvodor.nakamap.R;
import com.melvodor.nakamap.activity.chat.ChatActivity;
import com.melvodor.nakamap.activity.chat.ChatReplyActivity;
import com.melvodor.nakamap.chat.OnDeleteChatActionListener;
import com.melvodor.nakamap.chat.OnLikeActionListener;
import com.melvodor.nakamap.chat.OnMeBookmarkActionListener;
import com.melvodor.nakamap.utils.ChatListUtil;
import com.melvodor.nakamap.utils.EmoticonUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * My bookmarked chats, each under the name of its group. Chats of blocked users are left out. A
 * row opens its chat in the group; its buttons like, boo, bookmark and reply as in the chat.
 */
public class BookmarkChatListAdapter extends BaseAdapter implements BlockUserIdsHolder {

    private final Activity mActivity;
    private final UserValue mCurrentUser;
    private final OnLikeActionListener mOnLikeActionListener;
    private final OnMeBookmarkActionListener mOnMeBookmarkActionListener;
    /**
     * Every bookmark added, blocked or not; the source that refreshVisibleItems filters.
     */
    private final List<BookmarkChatValue> mItems = new ArrayList<>();
    /**
     * What the list shows; only ever rebuilt from mItems by refreshVisibleItems.
     */
    private final List<BookmarkChatValue> mVisibleItems = new ArrayList<>();
    /**
     * Uids checked by refreshVisibleItems; updateBlockUserIds replaces the whole list instead of
     * editing it.
     */
    private List<String> mBlockedUserIds = new ArrayList<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public BookmarkChatListAdapter(Activity activity, UserValue currentUser,
                                   OnLikeActionListener onLikeActionListener,
                                   OnMeBookmarkActionListener onMeBookmarkActionListener) {
        mActivity = activity;
        mCurrentUser = currentUser;
        mOnLikeActionListener = onLikeActionListener;
        mOnMeBookmarkActionListener = onMeBookmarkActionListener;
        // Loads the blocked ids before any item is added, so the first addItems call already
        // filters.
        updateBlockUserIds();
    }

    public void addItems(List<BookmarkChatValue> items) {
        mItems.addAll(items);
        // Filters again, so new bookmarks of blocked users stay hidden.
        refreshVisibleItems();
        notifyDataSetChanged();
    }

    public void clearItems() {
        mItems.clear();
        refreshVisibleItems();
        notifyDataSetChanged();
    }

    /**
     * Re-reads the blocked users; the caller notifies.
     */
    @Override
    public void updateBlockUserIds() {
        // The whole list is replaced, so an unblocked user's bookmarks come back on this refresh.
        mBlockedUserIds = AccountRepository.getBlockingUserIds();
        refreshVisibleItems();
    }

    /**
     * Rebuilds mVisibleItems in mItems order. A bookmark is kept only if it has a chat, the chat
     * has a user, and that user's uid is not blocked. For example, with chats by uids a, b, a and
     * b blocked, two rows remain. getView relies on this check when it reads chat.getUser()
     * without a null test.
     */
    private void refreshVisibleItems() {
        mVisibleItems.clear();
        for (BookmarkChatValue item : mItems) {
            final ChatValue chat = item.getChat();
            if (chat != null && chat.getUser() != null && !mBlockedUserIds.contains(chat.getUser().getUid())) {
                mVisibleItems.add(item);
            }
        }
    }

    @Override
    public int getCount() {
        return mVisibleItems.size();
    }

    @Override
    public BookmarkChatValue getItem(int position) {
        return mVisibleItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position itself, so an id changes whenever rows above it are added or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused, and every text, image and listener below is set again, so
        // nothing from its earlier bookmark is kept.
        final View view = convertView != null ? convertView
                : LayoutInflater.from(mActivity).inflate(R.layout.lobi_bookmark_chat_list_item, parent, false);
        final BookmarkChatValue item = getItem(position);
        final ChatValue chat = item.getChat();
        final String groupUid = item.getGroupUid();

        ((ImageLoaderView) view.findViewById(R.id.lobi_bookmark_chat_list_item_group_icon)).loadImage(item.getGroupIcon());
        ((TextView) view.findViewById(R.id.lobi_bookmark_chat_list_item_group_name))
                .setText(EmoticonUtil.getEmoticonSpannedText(mActivity, item.getGroupName()));
        ((ImageLoaderView) view.findViewById(R.id.lobi_bookmark_chat_list_item_user_icon)).loadImage(chat.getUser().getIcon());
        ((TextView) view.findViewById(R.id.lobi_bookmark_chat_list_item_user_name))
                .setText(EmoticonUtil.getEmoticonSpannedText(mActivity, chat.getUser().getName()));
        final LobiTextView message = view.findViewById(R.id.lobi_bookmark_chat_list_item_message);
        // A deleted chat shows a fixed text in place of its message; the header and footer are
        // still filled from the chat.
        if (item.isChatDeleted()) {
            message.setText(R.string.lobi_bookmark_chat_deleted);
        } else {
            ChatListUtil.setChatMessage(mActivity, message, chat, false);
        }
        // Tapping the row opens the group chat at this chat.
        view.setOnClickListener(v -> ChatActivity.startChat(mActivity, mCurrentUser, groupUid, chat, false, false));
        view.findViewById(R.id.lobi_bookmark_chat_list_item_option).setOnClickListener(v ->
                ChatOptionPopupWindow.createChatOptionPopupWindow(mActivity, mCurrentUser, chat,
                        TransactionDatastore.getGroup(groupUid), item, new OnDeleteChatActionListener() {
                            @Override
                            public void onCompletedDeleteAction(ChatValue chatValue) {
                                // Both delete paths remove every bookmark of this chat id, on the
                                // main thread.
                                mHandler.post(() -> removeChat(chatValue.getId()));
                            }

                            @Override
                            public void onCompleteDeleteByLeaderAction(ChatValue chatValue) {
                                mHandler.post(() -> removeChat(chatValue.getId()));
                            }
                        }, null).show(mActivity, v));

        // A new footer wrapper is made on each getView call and bound to this row's chat and
        // group.
        final ChatListItemFooterLayout footer = new ChatListItemFooterLayout(view.findViewById(R.id.lobi_bookmark_chat_list_item_footer));
        footer.setChatGroupParams(chat, groupUid, null);
        // Each footer button first swaps the returned chat into the row. Only goo and bookmark
        // also tell the outer listeners, and each listener may be null.
        footer.setupGooButton((chatValue, liked) -> {
            replaceChat(item, chatValue);
            if (mOnLikeActionListener != null) {
                mOnLikeActionListener.onCompletedLikeAction(chatValue, liked);
            }
        });
        footer.setupBooButton((chatValue, booed) -> replaceChat(item, chatValue));
        footer.setupBookmarkButton((chatValue, bookmarked) -> {
            replaceChat(item, chatValue);
            if (mOnMeBookmarkActionListener != null) {
                mOnMeBookmarkActionListener.onCompletedBookmarkAction(chatValue, bookmarked);
            }
        });
        // Opens the reply screen for this chat, using the group uid captured for this row.
        footer.setupReplyButton(mCurrentUser, v ->
                ChatReplyActivity.startReplyActivityNotViaChat(mActivity, groupUid, chat.getId(), null, false));
        footer.relayoutChatOptionButton();
        return view;
    }

    private void removeChat(String chatId) {
        // Walks backwards so that removing an item does not skip the next one, and removes every
        // match, not just the first.
        for (int i = mItems.size() - 1; i >= 0; i--) {
            if (mItems.get(i).getChat() != null && chatId.equals(mItems.get(i).getChat().getId())) {
                mItems.remove(i);
            }
        }
        refreshVisibleItems();
        notifyDataSetChanged();
    }

    /**
     * Puts the chat a button returned into its row, on the main thread.
     */
    private void replaceChat(BookmarkChatValue item, ChatValue chat) {
        mHandler.post(() -> {
            // indexOf compares with equals. If no equal bookmark is left in mItems, for example
            // after removeChat, the index is -1 and nothing changes.
            final int index = mItems.indexOf(item);
            if (index >= 0) {
                // The bookmark is rebuilt with the new chat through its builder rather than
                // changed in place.
                mItems.set(index, item.toBuilder().chat(chat).build());
                refreshVisibleItems();
                notifyDataSetChanged();
            }
        });
    }
}

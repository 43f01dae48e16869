/*
 * Lists chats found by a search, leaving out chats whose author is blocked. The full list lives in
 * the base adapter; visibleItems filters it against the blocked ids from AccountRepository each
 * time getCount or getItem is called, so positions count only shown chats. Each row shows the
 * author, with the group name when the adapter is set to show it, and the message; a tap tells the
 * search listener, then opens the chat.
 */
package com.melvodor.nakamap.search;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvodor.libnakamap.datastore.AccountRepository;
import com.melvodor.libnakamap.value.ChatValue;
import com.melvodor.libnakamap.value.UserValue;
import com.melvodor.nakamap.R;
import com.melvodor.nakamap.activity.chat.ChatActivity;
import com.melvodor.nakamap.components.BlockUserIdsHolder;
import com.melvodor.nakamap.utils.EmoticonUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Chats found by a search: who wrote it (and in which group) and what; chats of blocked users are
 * hidden. A tap opens the chat in its group.
 */
public class SearchChatListAdapter extends SearchListAdapter<ChatValue> implements BlockUserIdsHolder {

    /** The list kind handed to OnSearchItemSelectedListener. */
    public static final int SEARCH_ITEM_ID = 3;

    /**
     * Used to inflate rows, to build the emoticon text and to open the chat.
     */
    private final Context mContext;
    private final UserValue mCurrentUser;
    /**
     * When true, rows add " / " and the group name to the author when the chat has one.
     */
    private final boolean mIsShowGroupName;
    private List<String> mBlockUserIds = new ArrayList<>();

    public SearchChatListAdapter(Context context, UserValue currentUser, boolean isShowGroupName) {
        mContext = context;
        mCurrentUser = currentUser;
        mIsShowGroupName = isShowGroupName;
        // Loaded at construction so the first draw already leaves out blocked users.
        updateBlockUserIds();
    }

    @Override
    public void updateBlockUserIds() {
        // Replaces the blocked id list; the counts and rows reflect it from the next getCount and
        // getItem.
        mBlockUserIds = AccountRepository.getBlockingUserIds();
    }

    private List<ChatValue> visibleItems() {
        List<ChatValue> visible = new ArrayList<>();
        for (ChatValue chat : getItems()) {
            // A chat with no user is always shown; otherwise it is dropped when its author's uid
            // is blocked.
            if (chat.getUser() == null || !mBlockUserIds.contains(chat.getUser().getUid())) {
                visible.add(chat);
            }
        }
        return visible;
    }

    @Override
    public int getCount() {
        // Counts only the shown chats: with items by u1, by a blocked u2, and by u3, the count is
        // 2.
        return visibleItems().size();
    }

    @Override
    public ChatValue getItem(int position) {
        // Position indexes the filtered list, so in that case position 1 is the chat by u3, not
        // the one by u2.
        return visibleItems().get(position);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.lobi_keyword_chat_search_item, parent, false);
        }
        final ChatValue chat = getItem(position);
        // A chat without a user gets an empty author.
        String author = chat.getUser() == null ? "" : chat.getUser().getName();
        if (mIsShowGroupName && chat.getGroupName() != null) {
            // For author "Ann" in group "Cats" the line reads "Ann / Cats".
            author = author + " / " + chat.getGroupName();
        }
        ((TextView) view.findViewById(R.id.lobi_keyword_chat_search_item_user)).setText(
                EmoticonUtil.getEmoticonSpannedText(mContext, author));
        ((TextView) view.findViewById(R.id.lobi_keyword_chat_search_item_message)).setText(
                EmoticonUtil.getEmoticonSpannedText(mContext, chat.getMessage()));
        // position and chat are fixed when the row is bound; the listener is read at tap time.
        view.setOnClickListener(v -> {
            OnSearchItemSelectedListener listener = getOnSearchItemSelectedListener();
            if (listener != null) {
                listener.onSearchItemSelected(v, position, SEARCH_ITEM_ID, chat);
            }
            // The chat is opened whether or not a listener was set.
            ChatActivity.startChat(mContext, mCurrentUser, chat, false);
        });
        return view;
    }
}

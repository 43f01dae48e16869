package com.melvodor.nakamap.utils;

import com.melvodor.libnakamap.datastore.AccountDatastore;
import com.melvodor.libnakamap.datastore.TransactionDatastore;

/**
 * When the current user last saw a group's chats: LAST_CHAT_AT (the group lists count unread
 * groups from it) follows every chat seen, and the read mark (the chat screen marks the first
 * unread chat from it) is set when the user leaves the chat.
 */
public class ChatReadMarkUtils {
    private static final String CATEGORY_LAST_CHAT_AT = "LAST_CHAT_AT";
    private static final String CATEGORY_READ_MARK = "CHAT_READ_MARK";

    public static void saveLastChatAt(String groupUid) {
        TransactionDatastore.setKKValue(CATEGORY_LAST_CHAT_AT, key(groupUid), System.currentTimeMillis());
    }

    public static void saveChatReadMark(String groupUid) {
        TransactionDatastore.setKKValue(CATEGORY_READ_MARK, key(groupUid), System.currentTimeMillis());
    }

    /**
     * A group never opened counts as read up to the sign-in.
     */
    public static long getChatReadMark(String groupUid) {
        final long lastSignupAt = TransactionDatastore.getKKValue("SIGNUP", "LAST_SIGNUP", 0L);
        return TransactionDatastore.getKKValue(CATEGORY_READ_MARK, key(groupUid), lastSignupAt);
    }

    private static String key(String groupUid) {
        return AccountDatastore.getCurrentUserUid() + ":" + groupUid;
    }
}

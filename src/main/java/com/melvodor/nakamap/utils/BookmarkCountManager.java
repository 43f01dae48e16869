package com.melvodor.nakamap.utils;

import com.melvodor.libnakamap.datastore.TransactionDatastore;
import com.melvodor.libnakamap.value.UserValue;

/**
 * Unread badge of a group's bookmarks: the chat screen sets the group's bookmark count from the
 * server, and it counts as new while it is above the count the user last saw in that group.
 */
public final class BookmarkCountManager {

    private static final String KEY = "BOOKMARK_COUNT_SEEN";
    private static final BookmarkCountManager INSTANCE = new BookmarkCountManager();

    private int mBookmarkCount;

    private BookmarkCountManager() {
    }

    public static BookmarkCountManager getInstance() {
        return INSTANCE;
    }

    public void setBookmarkCount(int bookmarkCount) {
        mBookmarkCount = bookmarkCount;
    }

    public boolean hasNewBookmark(UserValue user, String groupUid) {
        return mBookmarkCount > TransactionDatastore.getKKValue(KEY, key(user, groupUid), 0);
    }

    public void saveBookmarkCount(UserValue user, String groupUid) {
        TransactionDatastore.setKKValue(KEY, key(user, groupUid), mBookmarkCount);
    }

    private static String key(UserValue user, String groupUid) {
        return (user == null ? "" : user.getUid()) + ":" + groupUid;
    }
}

package com.melvodor.nakamap.utils;

import com.melvodor.libnakamap.datastore.TransactionDatastore;
import com.melvodor.libnakamap.value.UserValue;

/**
 * Whether a group got bookmarks since the user last opened its bookmark list: the count of the
 * group last fetched against the count seen then.
 */
public class BookmarkCountManager {
    private static final String CATEGORY = "BOOKMARK_COUNT";
    private static final BookmarkCountManager sInstance = new BookmarkCountManager();

    private int mBookmarkCount;

    public static BookmarkCountManager getInstance() {
        return sInstance;
    }

    /**
     * The bookmark count of the group just fetched.
     */
    public void setBookmarkCount(int count) {
        mBookmarkCount = count;
    }

    public boolean hasNewBookmark(UserValue user, String groupUid) {
        return mBookmarkCount > TransactionDatastore.getKKValue(CATEGORY, key(user, groupUid), 0);
    }

    public void saveBookmarkCount(UserValue user, String groupUid) {
        TransactionDatastore.setKKValue(CATEGORY, key(user, groupUid), mBookmarkCount);
    }

    private static String key(UserValue user, String groupUid) {
        return AccountUtils.getUserUid(user) + ":" + groupUid;
    }
}

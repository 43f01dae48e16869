package com.melvodor.nakamap.components;

/** An adapter that hides the chats of blocked users; it reloads their ids on demand. */
public interface BlockUserIdsHolder {
    void updateBlockUserIds();
}

/*
 * Holds one chat list row: its ids, row kind and payload, the group and user it belongs to, and
 * layout values fixed at creation. Only the new, muted and unread-mark flags can be reassigned
 * after construction, so a view holder can update them in place while every other field stays as
 * built.
 */
package com.melvodor.nakamap.chat.viewholder;

import androidx.annotation.Nullable;

import com.melvodor.libnakamap.value.ChatValue;
import com.melvodor.libnakamap.value.GroupDetailValue;

/**
 * One row of a chat list. type is "TYPE_CHAT" (data is a ChatValue) or another row kind such as
 * "TYPE_AD" (data is that row's value).
 */
public class ChatListItemData {
    private final String mChatId;
    private final String mId;
    private final String mType;
    /**
     * The payload is untyped, so callers check the type or use getChatValue before casting.
     */
    private final Object mData;
    private final GroupDetailValue mGroupDetailValue;
    private final String mUserUid;
    private final String mGroupUid;
    private boolean mIsNew;
    private final boolean mIsPublic;
    private final int mChatMessageMaxWidth;
    private final boolean mIsDispensable;
    /**
     * Muted and unread mark are not constructor arguments, so both start as false until a setter
     * runs.
     */
    private boolean mIsMuted;
    private boolean mUnreadMark;

    public ChatListItemData(String chatId, String id, String type, Object data,
                            GroupDetailValue groupDetailValue, String userUid, String groupUid,
                            boolean isNew, boolean isPublic, int chatMessageMaxWidth, boolean isDispensable) {
        mChatId = chatId;
        mId = id;
        mType = type;
        mData = data;
        mGroupDetailValue = groupDetailValue;
        mUserUid = userUid;
        mGroupUid = groupUid;
        // isNew is the one changeable flag whose starting value comes from the caller.
        mIsNew = isNew;
        mIsPublic = isPublic;
        mChatMessageMaxWidth = chatMessageMaxWidth;
        mIsDispensable = isDispensable;
    }

    public String getChatId() {
        return mChatId;
    }

    public String getId() {
        return mId;
    }

    public String getType() {
        return mType;
    }

    public Object getData() {
        return mData;
    }

    /**
     * The row's chat, or null when the row is not a chat.
     */
    @Nullable
    public ChatValue getChatValue() {
        // The instanceof check also turns a null payload into null and avoids a failed cast on
        // other row kinds.
        return mData instanceof ChatValue ? (ChatValue) mData : null;
    }

    public GroupDetailValue getGroupDetailValue() {
        return mGroupDetailValue;
    }

    public String getUserUid() {
        return mUserUid;
    }

    public String getGroupUid() {
        return mGroupUid;
    }

    public boolean getIsNew() {
        return mIsNew;
    }

    public void setIsNew(boolean isNew) {
        // Lets a row drop or regain its new state without being rebuilt.
        mIsNew = isNew;
    }

    public boolean getIsPublic() {
        return mIsPublic;
    }

    public int getChatMessageMaxWidth() {
        return mChatMessageMaxWidth;
    }

    public boolean getIsDispensable() {
        return mIsDispensable;
    }

    public boolean isMuted() {
        return mIsMuted;
    }

    public void setIsMuted(boolean isMuted) {
        mIsMuted = isMuted;
    }

    public boolean isUnreadMark() {
        return mUnreadMark;
    }

    public void setUnreadMark(boolean unreadMark) {
        mUnreadMark = unreadMark;
    }
}

/*
 * Models one chat message as read from the server: text, author, media, reaction counts and flags,
 * the owning group, and live or voice state. The JSON constructor fills each field from snake_case
 * keys. It parses nested objects through UserValue, AssetValue, VoiceChatData and the inner
 * Replies class. Replies in turn builds ChatValue instances, so reply chats are full ChatValue
 * objects. Builders for ChatValue and Replies set fields on an empty instance or on a shallow
 * clone, and build returns that instance itself.
 */
package com.melvodor.libnakamap.value;

import com.melvodor.libnakamap.utils.JSONUtil;

import org.json.JSONObject;

import java.io.Serializable;
import java.util.List;

import static com.melvodor.libnakamap.value.ValueLists.list;

/**
 * One chat of a group, or a reply to one (replyTo holds the id of the chat replied to).
 */
public class ChatValue implements Serializable, Cloneable {
    private String id;
    private String type;
    private String message;
    /**
     * Read with optLong and a default of 0, so 0 stands for a missing or unparsable created_date;
     * maxEditLimitDate follows the same rule.
     */
    private long createdDate;
    private UserValue user;
    private String image;
    private String imageType;
    private String stampUid;
    private List<AssetValue> assets;
    /**
     * replies describes the chats that answer this one, while replyTo holds the id in the other
     * direction. A chat can therefore carry either, both or neither.
     */
    private Replies replies;
    private String replyTo;
    /**
     * The three counters use optInt with a default of 0. A numeric string such as "3" gives 3,
     * while a missing key or non-numeric text gives 0.
     */
    private int likesCount;
    private int boosCount;
    private int bookmarksCount;
    private boolean liked;
    private boolean booed;
    /**
     * The is-prefixed fields read the keys me_bookmarked and group_bookmarked, and the two active
     * flags read live_chat_active and voice_chat_active. Each is false when absent.
     */
    private boolean isMeBookmarked;
    private boolean isGroupBookmarked;
    private String groupUid;
    private String groupName;
    private boolean groupIsArchived;
    private String liveType;
    private String voiceType;
    /**
     * Parsed by VoiceChatData's JSON constructor only when the voice key holds an object;
     * otherwise it stays null.
     */
    private VoiceChatData voice;
    private long maxEditLimitDate;
    private boolean isLiveChatActive;
    private boolean isVoiceChatActive;

    public ChatValue() {}

    public ChatValue(JSONObject json) {
        // A null object leaves everything at Java defaults: null references, 0 for numbers and
        // false for flags.
        if (json == null) return;
        id = JSONUtil.getString(json, "id", null);
        type = JSONUtil.getString(json, "type", null);
        message = JSONUtil.getString(json, "message", null);
        createdDate = json.optLong("created_date", 0L);
        // Nested objects are parsed only when optJSONObject finds an object under the key.
        // Otherwise the field stays null rather than holding an empty value, so callers must check
        // user, replies and voice for null.
        user = (json.optJSONObject("user") == null ? null : new UserValue(json.optJSONObject("user")));
        image = JSONUtil.getString(json, "image", null);
        imageType = JSONUtil.getString(json, "image_type", null);
        stampUid = JSONUtil.getString(json, "stamp_uid", null);
        // AssetValue::new is the per-element factory handed to ValueLists.list for the assets
        // array.
        assets = list(json.optJSONArray("assets"), AssetValue::new);
        // Replies parses its own chats with ChatValue's constructor. The recursion stops at any
        // chat whose JSON has no replies object.
        replies = (json.optJSONObject("replies") == null ? null : new Replies(json.optJSONObject("replies")));
        replyTo = JSONUtil.getString(json, "reply_to", null);
        likesCount = json.optInt("likes_count", 0);
        boosCount = json.optInt("boos_count", 0);
        bookmarksCount = json.optInt("bookmarks_count", 0);
        liked = json.optBoolean("liked", false);
        booed = json.optBoolean("booed", false);
        isMeBookmarked = json.optBoolean("me_bookmarked", false);
        isGroupBookmarked = json.optBoolean("group_bookmarked", false);
        groupUid = JSONUtil.getString(json, "group_uid", null);
        groupName = JSONUtil.getString(json, "group_name", null);
        groupIsArchived = json.optBoolean("group_is_archived", false);
        liveType = JSONUtil.getString(json, "live_type", null);
        voiceType = JSONUtil.getString(json, "voice_type", null);
        voice = (json.optJSONObject("voice") == null ? null : new VoiceChatData(json.optJSONObject("voice")));
        maxEditLimitDate = json.optLong("max_edit_limit_date", 0L);
        isLiveChatActive = json.optBoolean("live_chat_active", false);
        isVoiceChatActive = json.optBoolean("voice_chat_active", false);
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getMessage() {
        return message;
    }

    public long getCreatedDate() {
        return createdDate;
    }

    public UserValue getUser() {
        return user;
    }

    public String getImage() {
        return image;
    }

    public String getImageType() {
        return imageType;
    }

    public String getStampUid() {
        return stampUid;
    }

    public List<AssetValue> getAssets() {
        return assets;
    }

    public Replies getReplies() {
        return replies;
    }

    public String getReplyTo() {
        return replyTo;
    }

    public int getLikesCount() {
        return likesCount;
    }

    public int getBoosCount() {
        return boosCount;
    }

    public int getBookmarksCount() {
        return bookmarksCount;
    }

    public boolean isLiked() {
        return liked;
    }

    public boolean isBooed() {
        return booed;
    }

    public boolean isMeBookmarked() {
        return isMeBookmarked;
    }

    public boolean isGroupBookmarked() {
        return isGroupBookmarked;
    }

    public String getGroupUid() {
        return groupUid;
    }

    public String getGroupName() {
        return groupName;
    }

    public boolean isGroupIsArchived() {
        return groupIsArchived;
    }

    public String getLiveType() {
        return liveType;
    }

    public String getVoiceType() {
        return voiceType;
    }

    /**
     * The voice room of a voice chat thread; null for other chats.
     */
    public VoiceChatData getVoice() {
        return voice;
    }

    public long getMaxEditLimitDate() {
        return maxEditLimitDate;
    }

    public boolean isLiveChatActive() {
        return isLiveChatActive;
    }

    public boolean isVoiceChatActive() {
        return isVoiceChatActive;
    }

    public static ChatValueBuilder builder() {
        return new ChatValueBuilder(new ChatValue());
    }

    /**
     * Object.clone copies fields one by one. user, assets, replies and voice are shared with the
     * receiver, so changing them in place affects both. Setting a new reference through the
     * builder changes only the copy.
     */
    public ChatValueBuilder toBuilder() {
        try {
            return new ChatValueBuilder((ChatValue) clone());
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Writes straight into the wrapped chat's private fields; each setter returns this so calls
     * can chain.
     */
    public static class ChatValueBuilder {
        private final ChatValue value;

        private ChatValueBuilder(ChatValue value) {
            this.value = value;
        }

        public ChatValueBuilder id(String id) {
            value.id = id;
            return this;
        }

        public ChatValueBuilder type(String type) {
            value.type = type;
            return this;
        }

        public ChatValueBuilder message(String message) {
            value.message = message;
            return this;
        }

        public ChatValueBuilder createdDate(long createdDate) {
            value.createdDate = createdDate;
            return this;
        }

        public ChatValueBuilder user(UserValue user) {
            value.user = user;
            return this;
        }

        public ChatValueBuilder image(String image) {
            value.image = image;
            return this;
        }

        public ChatValueBuilder imageType(String imageType) {
            value.imageType = imageType;
            return this;
        }

        public ChatValueBuilder stampUid(String stampUid) {
            value.stampUid = stampUid;
            return this;
        }

        public ChatValueBuilder assets(List<AssetValue> assets) {
            value.assets = assets;
            return this;
        }

        public ChatValueBuilder replies(Replies replies) {
            value.replies = replies;
            return this;
        }

        public ChatValueBuilder replyTo(String replyTo) {
            value.replyTo = replyTo;
            return this;
        }

        public ChatValueBuilder likesCount(int likesCount) {
            value.likesCount = likesCount;
            return this;
        }

        public ChatValueBuilder boosCount(int boosCount) {
            value.boosCount = boosCount;
            return this;
        }

        public ChatValueBuilder bookmarksCount(int bookmarksCount) {
            value.bookmarksCount = bookmarksCount;
            return this;
        }

        public ChatValueBuilder liked(boolean liked) {
            value.liked = liked;
            return this;
        }

        public ChatValueBuilder booed(boolean booed) {
            value.booed = booed;
            return this;
        }

        public ChatValueBuilder isMeBookmarked(boolean isMeBookmarked) {
            value.isMeBookmarked = isMeBookmarked;
            return this;
        }

        public ChatValueBuilder isGroupBookmarked(boolean isGroupBookmarked) {
            value.isGroupBookmarked = isGroupBookmarked;
            return this;
        }

        public ChatValueBuilder groupUid(String groupUid) {
            value.groupUid = groupUid;
            return this;
        }

        public ChatValueBuilder groupName(String groupName) {
            value.groupName = groupName;
            return this;
        }

        public ChatValueBuilder groupIsArchived(boolean groupIsArchived) {
            value.groupIsArchived = groupIsArchived;
            return this;
        }

        public ChatValueBuilder liveType(String liveType) {
            value.liveType = liveType;
            return this;
        }

        public ChatValueBuilder voiceType(String voiceType) {
            value.voiceType = voiceType;
            return this;
        }

        public ChatValueBuilder maxEditLimitDate(long maxEditLimitDate) {
            value.maxEditLimitDate = maxEditLimitDate;
            return this;
        }

        public ChatValueBuilder isLiveChatActive(boolean isLiveChatActive) {
            value.isLiveChatActive = isLiveChatActive;
            return this;
        }

        public ChatValueBuilder isVoiceChatActive(boolean isVoiceChatActive) {
            value.isVoiceChatActive = isVoiceChatActive;
            return this;
        }

        /**
         * Returns the wrapped instance itself, so setters called on the builder after build still
         * change the chat already handed out.
         */
        public ChatValue build() {
            return value;
        }
    }

    /**
     * The replies of a chat: their count and the latest of them.
     */
    public static class Replies implements Serializable, Cloneable {
        private int count;
        private List<ChatValue> chats;

        public Replies() {}

        /**
         * count comes from its own key and defaults to 0. The chats array is read separately, so
         * nothing here ties count to the size of the list.
         */
        public Replies(JSONObject json) {
            if (json == null) return;
            count = json.optInt("count", 0);
            chats = list(json.optJSONArray("chats"), ChatValue::new);
        }

        public int getCount() {
            return count;
        }

        public List<ChatValue> getChats() {
            return chats;
        }

        public static RepliesBuilder builder() {
            return new RepliesBuilder(new Replies());
        }

        /**
         * The clone shares the chats list with the receiver. Only a list passed to the builder's
         * chats setter separates them.
         */
        public RepliesBuilder toBuilder() {
            try {
                return new RepliesBuilder((Replies) clone());
            } catch (CloneNotSupportedException e) {
                throw new IllegalStateException(e);
            }
        }

        public static class RepliesBuilder {
            private final Replies value;

            private RepliesBuilder(Replies value) {
                this.value = value;
            }

            public RepliesBuilder count(int count) {
                value.count = count;
                return this;
            }

            public RepliesBuilder chats(List<ChatValue> chats) {
                value.chats = chats;
                return this;
            }

            /**
             * Returns the wrapped Replies itself rather than a copy.
             */
            public Replies build() {
                return value;
            }
        }
    }
}

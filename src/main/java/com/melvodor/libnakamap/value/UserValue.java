/*
 * Holds a user or signed-in account parsed from a JSON object, and is Serializable so it can be
 * stored or passed whole. The JSON constructor reads strings through JSONUtil.getString with a
 * null fallback, and leaves missing flags false and missing numbers 0. Apart from setMainUid,
 * fields change only through UserValueBuilder, which writes into a fresh value from builder or
 * into a shallow clone from toBuilder. setMainUid rewrites isDefault across a server list in
 * place, and equality and hashing follow uid alone.
 */
package com.melvodor.libnakamap.value;

import com.melvodor.libnakamap.utils.JSONUtil;
import com.melvodor.libnakamap.utils.UserValueUtil;

import org.json.JSONObject;

import java.io.Serializable;
import java.util.List;

import static com.melvodor.libnakamap.value.ValueLists.list;

/**
 * A user or signed-in account as the API returns it; the token is set for the accounts of this device only.
 */
public class UserValue implements Serializable, Cloneable {
    private String uid;
    private String token;
    private String name;
    private String icon;
    private String cover;
    private String description;
    /**
     * Read from the JSON key "default", and rewritten for a whole list by setMainUid.
     */
    private boolean isDefault;
    private int premiumRank;
    private int followingCount;
    private long followingDate;
    private boolean askRewardAttentionAfterGetStamp;
    private boolean localPush1DayAfterTester;
    private boolean localPush3DayAfterTester;
    private String app;

    public UserValue() {}

    public UserValue(JSONObject json) {
        // A null object leaves every field at its default: null strings, false flags and zero
        // numbers.
        if (json == null) return;
        uid = JSONUtil.getString(json, "uid", null);
        token = JSONUtil.getString(json, "token", null);
        name = JSONUtil.getString(json, "name", null);
        icon = JSONUtil.getString(json, "icon", null);
        cover = JSONUtil.getString(json, "cover", null);
        description = JSONUtil.getString(json, "description", null);
        isDefault = json.optBoolean("default", false);
        premiumRank = json.optInt("premium_rank", 0);
        followingCount = json.optInt("following_count", 0);
        // A missing or non-numeric following_date gives 0.
        followingDate = json.optLong("following_date", 0L);
        askRewardAttentionAfterGetStamp = json.optBoolean("ask_reward_attention_after_get_stamp", false);
        localPush1DayAfterTester = json.optBoolean("local_push_1day_after_tester", false);
        localPush3DayAfterTester = json.optBoolean("local_push_3day_after_tester", false);
        app = JSONUtil.getString(json, "app", null);
    }

    public String getUid() {
        return uid;
    }

    public String getToken() {
        return token;
    }

    public String getName() {
        return name;
    }

    public String getIcon() {
        return icon;
    }

    public String getCover() {
        return cover;
    }

    public String getDescription() {
        return description;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public int getPremiumRank() {
        return premiumRank;
    }

    public int getFollowingCount() {
        return followingCount;
    }

    public long getFollowingDate() {
        return followingDate;
    }

    public boolean isAskRewardAttentionAfterGetStamp() {
        return askRewardAttentionAfterGetStamp;
    }

    public boolean isLocalPush1DayAfterTester() {
        return localPush1DayAfterTester;
    }

    public boolean isLocalPush3DayAfterTester() {
        return localPush3DayAfterTester;
    }

    public String getApp() {
        return app;
    }

    public String getTripCode() {
        // Passes the whole value, unlike UserContactValue, which passes a value holding only its
        // uid.
        return UserValueUtil.createTripCode(this);
    }

    /**
     * The first user of the list the server gives (GET /2/me/users) is the device's main account;
     * it becomes the default one and every other user is not.
     */
    public static void setMainUid(List<UserValue> users) {
        // A null or empty list is left as it is.
        if (users == null || users.isEmpty()) return;
        // For uids [a, b, a] the flags become true, false, true; if the first uid is null, every
        // user gets false.
        String mainUid = users.get(0).getUid();
        for (UserValue user : users) {
            // The first user goes through the same comparison, so it too is set true only when its
            // uid is non-null.
            user.isDefault = mainUid != null && mainUid.equals(user.getUid());
        }
    }

    @Override
    public boolean equals(Object o) {
        // A null uid makes the value unequal to every value, itself included; hashCode gives such
        // values 0.
        return o instanceof UserValue && uid != null && uid.equals(((UserValue) o).uid);
    }

    @Override
    public int hashCode() {
        return uid == null ? 0 : uid.hashCode();
    }

    public static UserValueBuilder builder() {
        // Starts from a value with every field at its default.
        return new UserValueBuilder(new UserValue());
    }

    public UserValueBuilder toBuilder() {
        try {
            // Object.clone copies the fields shallowly, so the builder's setters change the copy
            // and leave this value as it was; the catch only turns the checked exception into an
            // unchecked one.
            return new UserValueBuilder((UserValue) clone());
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public static class UserValueBuilder {
        /**
         * Setters write straight into this instance and return the builder for chaining; build
         * hands back the same object, so calls made after build still change it.
         */
        private final UserValue value;

        private UserValueBuilder(UserValue value) {
            this.value = value;
        }

        public UserValueBuilder uid(String uid) {
            value.uid = uid;
            return this;
        }

        public UserValueBuilder token(String token) {
            value.token = token;
            return this;
        }

        public UserValueBuilder name(String name) {
            value.name = name;
            return this;
        }

        public UserValueBuilder icon(String icon) {
            value.icon = icon;
            return this;
        }

        public UserValueBuilder cover(String cover) {
            value.cover = cover;
            return this;
        }

        public UserValueBuilder description(String description) {
            value.description = description;
            return this;
        }

        public UserValueBuilder isDefault(boolean isDefault) {
            value.isDefault = isDefault;
            return this;
        }

        public UserValueBuilder premiumRank(int premiumRank) {
            value.premiumRank = premiumRank;
            return this;
        }

        public UserValueBuilder followingCount(int followingCount) {
            value.followingCount = followingCount;
            return this;
        }

        public UserValueBuilder followingDate(long followingDate) {
            value.followingDate = followingDate;
            return this;
        }

        public UserValueBuilder askRewardAttentionAfterGetStamp(boolean askRewardAttentionAfterGetStamp) {
            value.askRewardAttentionAfterGetStamp = askRewardAttentionAfterGetStamp;
            return this;
        }

        public UserValueBuilder localPush1DayAfterTester(boolean localPush1DayAfterTester) {
            value.localPush1DayAfterTester = localPush1DayAfterTester;
            return this;
        }

        public UserValueBuilder localPush3DayAfterTester(boolean localPush3DayAfterTester) {
            value.localPush3DayAfterTester = localPush3DayAfterTester;
            return this;
        }

        public UserValueBuilder app(String app) {
            value.app = app;
            return this;
        }

        public UserValue build() {
            return value;
        }
    }
}

/*
 * Holds one contact-list user read from a JSON object, and can be written to and rebuilt from a
 * Parcel. The JSON constructor turns an absent or JSON-null string key into null and a missing
 * following_date into 0. writeToParcel writes the five fields, and CREATOR reads them back in the
 * same order through Builder. Equality and hashing follow uid alone, so two values sharing a uid
 * are equal whatever their other fields hold, and a value with a null uid equals no value.
 */
package com.melvodor.libnakamap.value;

import android.os.Parcel;
import android.os.Parcelable;

import com.melvodor.libnakamap.utils.UserValueUtil;

import org.json.JSONObject;

/**
 * A user of a contact list (following, followers, group members to pick).
 */
public class UserContactValue implements Parcelable {
    private String uid;
    private String name;
    private String icon;
    private String description;
    private long followingDate;

    private UserContactValue() {}

    public UserContactValue(JSONObject json) {
        // A null object leaves every string null and followingDate 0.
        if (json == null) return;
        // isNull is checked first because optString returns the text "null" for a JSON null; this
        // way both an absent key and a JSON null give null.
        uid = json.isNull("uid") ? null : json.optString("uid", null);
        name = json.isNull("name") ? null : json.optString("name", null);
        icon = json.isNull("icon") ? null : json.optString("icon", null);
        description = json.isNull("description") ? null : json.optString("description", null);
        followingDate = json.optLong("following_date", 0L);
    }

    public String getUid() {
        return uid;
    }

    public String getName() {
        return name;
    }

    public String getIcon() {
        return icon;
    }

    public String getDescription() {
        return description;
    }

    public long getFollowingDate() {
        return followingDate;
    }

    public String getTripCode() {
        // Builds a UserValue carrying only the uid, so the trip code can depend on nothing else.
        return UserValueUtil.createTripCode(UserValue.builder().uid(uid).build());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof UserContactValue && uid != null && uid.equals(((UserContactValue) o).uid);
    }

    @Override
    public int hashCode() {
        return uid == null ? 0 : uid.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in createFromParcel, as a Parcel holds no
        // field names.
        dest.writeString(uid);
        dest.writeString(name);
        dest.writeString(icon);
        dest.writeString(description);
        dest.writeLong(followingDate);
    }

    public static final Creator<UserContactValue> CREATOR = new Creator<UserContactValue>() {
        @Override
        public UserContactValue createFromParcel(Parcel in) {
            Builder b = new Builder();
            b.setUid(in.readString());
            b.setName(in.readString());
            b.setIcon(in.readString());
            b.setDescription(in.readString());
            b.setFollowingDate(in.readLong());
            return b.build();
        }

        @Override
        public UserContactValue[] newArray(int size) {
            return new UserContactValue[size];
        }
    };

    public static class Builder {
        /**
         * build returns this same instance, so setters called after build still change the built
         * value.
         */
        private final UserContactValue value = new UserContactValue();

        public void setUid(String uid) {
            value.uid = uid;
        }

        public void setName(String name) {
            value.name = name;
        }

        public void setIcon(String icon) {
            value.icon = icon;
        }

        public void setDescription(String description) {
            value.description = description;
        }

        public void setFollowingDate(long followingDate) {
            value.followingDate = followingDate;
        }

        public UserContactValue build() {
            return value;
        }
    }
}

package com.melvodor.nakamap.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.melvodor.libnakamap.datastore.AccountDatastore;
import com.melvodor.libnakamap.value.ChatValue;
import com.melvodor.libnakamap.value.UserValue;
import com.melvodor.nakamap.activity.profile.ProfileTopActivity;

/** A user's icon; a tap opens the user's profile. */
public class UserIconView extends ImageLoaderCircleView {

    private View.OnClickListener mOnClickListener;

    public UserIconView(Context context) {
        this(context, null);
    }

    public UserIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setUserIcon(UserValue user) {
        setUserIcon(user, true);
    }

    /** @param openProfile whether a tap opens the profile */
    public void setUserIcon(final UserValue user, boolean openProfile) {
        if (user == null) {
            return;
        }
        loadImage(user.getIcon());
        mOnClickListener = openProfile ? v -> ProfileTopActivity.startProfile(AccountDatastore.getCurrentUser(), user) : null;
        setOnClickListener(mOnClickListener);
        setClickable(openProfile);
    }

    /** The icon of a chat's author, in the chat's group. */
    public void setUserIcon(ChatValue chat, String groupUid) {
        setUserIcon(chat.getUser(), true);
    }

    public View.OnClickListener getOnClickListener() {
        return mOnClickListener;
    }
}

/*
 * Sends a follow or unfollow request for one user with the current account's token. Once the
 * server answers with success, the callback updates the button, shows a toast and tells the
 * listener, all inside postToHandler. Both requests use the same params and callback; only the API
 * endpoint differs.
 */
package com.melvodor.nakamap.utils;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.melvodor.libnakamap.datastore.AccountDatastore;
import com.melvodor.libnakamap.net.API;
import com.melvodor.libnakamap.net.APIRes;
import com.melvodor.libnakamap.net.APIUtil;
import com.melvodor.nakamap.R;
import com.melvodor.nakamap.net.LobiAPICallback;

import java.util.HashMap;
import java.util.Map;

/**
 * Follows or unfollows a user (adds them to or removes them from my contacts).
 */
public class AddFriendUtil {

    /**
     * The flag passed in is the state that was requested, which the server has just accepted.
     */
    public interface OnUpdateFollowStateListener {
        void onUpdateFollowState(boolean isFollowing);
    }

    /**
     * followButton (may be null) shows the new state as selected; listener (may be null) hears it
     * once the server has it.
     */
    public static void postUpdateFollowState(final boolean follow, final Context context, String uid,
                                             final View followButton, final OnUpdateFollowStateListener listener,
                                             boolean showProgress) {
        Map<String, String> params = new HashMap<>();
        APIUtil.setUserToken(params, AccountDatastore.getCurrentUser());
        // "users" holds the one uid passed in.
        params.put("users", uid);
        // Only onResponse is overridden, so on a failed request the button, the toast and the
        // listener are all left untouched and LobiAPICallback's own handling applies.
        LobiAPICallback<APIRes.Success> callback = new LobiAPICallback<APIRes.Success>(context, showProgress) {
            @Override
            public void onResponse(APIRes.Success response) {
                super.onResponse(response);
                // The selected state, the toast and the listener all run in one posted task, in
                // that order.
                postToHandler(() -> {
                    if (followButton != null) {
                        followButton.setSelected(follow);
                    }
                    // The toast text follows the requested action: followed or unfollowed.
                    Toast.makeText(context, follow ? R.string.lobi_followed : R.string.lobi_unfollowed,
                            Toast.LENGTH_SHORT).show();
                    if (listener != null) {
                        listener.onUpdateFollowState(follow);
                    }
                });
            }
        };
        // Following adds the user to my contacts; unfollowing calls the remove endpoint with the
        // same params.
        if (follow) {
            API.postMeContacts(params, callback);
        } else {
            API.postMeContactsRemove(params, callback);
        }
    }
}

/*
 * Finishes a join by group uid. The returned group is written to TransactionDatastore, a toast
 * confirms the join, and the chat opens. It opens from the stored detail, or loads the group from
 * the server when no detail is stored. The callback keeps the activity it was built with and does
 * its UI work on that activity's thread.
 */
package com.melvodor.nakamap.components.helper;

import android.app.Activity;
import android.widget.Toast;

import com.melvodor.libnakamap.datastore.TransactionDatastore;
import com.melvodor.libnakamap.net.APIRes;
import com.melvodor.libnakamap.value.GroupDetailValue;
import com.melvodor.nakamap.R;
import com.melvodor.nakamap.activity.chat.ChatActivity;
import com.melvodor.nakamap.net.LobiAPICallback;

/**
 * What follows a join from outside the join dialog (the group invitation dialog): the group is
 * stored, the user is told, and its chat opens.
 */
public final class GroupJoinHelper {

    private GroupJoinHelper() {
    }

    public static class PostGroupJoinCallback extends LobiAPICallback<APIRes.PostGroupJoinWithGroupUid> {

        private final Activity mActivity;

        public PostGroupJoinCallback(Activity activity) {
            super(activity);
            mActivity = activity;
        }

        @Override
        public void onResponse(APIRes.PostGroupJoinWithGroupUid response) {
            super.onResponse(response);
            TransactionDatastore.setGroup(response.group);
            // Read back right after setGroup, so the chat opens from the datastore's own detail;
            // null makes the chat fetch the group by uid instead.
            final GroupDetailValue group = TransactionDatastore.getGroupDetail(response.group.getUid());
            // The toast and the chat start must run on the UI thread; runOnUiThread runs them at
            // once when already there, or posts them there otherwise.
            mActivity.runOnUiThread(() -> {
                Toast.makeText(mActivity, R.string.lobi_joined_bang, Toast.LENGTH_SHORT).show();
                if (group != null) {
                    ChatActivity.startChat(group);
                } else {
                    ChatActivity.startChatWithLoadFromServer(mActivity, response.group.getUid(), false);
                }
            });
        }
    }
}

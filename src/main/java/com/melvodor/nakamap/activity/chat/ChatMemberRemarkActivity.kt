/*
 * Lists the chats that one member posted in a group. onCreate reads the group uid and both users
 * from the intent and builds a ChatListAdapter from the locally stored group detail. It then asks
 * the server for the target user's chats in that group, using the current user's token, and adds
 * them to the adapter once the reply arrives. The companion's starter puts the same three extras
 * and the path "/chat_member_remark" into a bundle for PathRouter, so its keys must match the ones
 * onCreate reads.
 */
package com.melvodor.nakamap.activity.chat

import android.os.Bundle
import android.widget.ListView
import com.melvodor.libnakamap.datastore.TransactionDatastore
import com.melvodor.libnakamap.net.API
import com.melvodor.libnakamap.net.APIRes
import com.melvodor.libnakamap.net.APIUtil
import com.melvodor.libnakamap.value.UserValue
import com.melvodor.nakamap.PathRoutedActivity
import com.melvodor.nakamap.R
import com.melvodor.nakamap.components.PathRouter
import com.melvodor.nakamap.net.LobiAPICallback

/**
 * One member's chats in a group (the chat menu's filter by member).
 */
class ChatMemberRemarkActivity : PathRoutedActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.lobi_chat_simple_list_activity)
        // Without a group uid the screen closes at once; `return finish()` leaves onCreate with
        // the Unit that finish returns.
        val groupUid = intent.getStringExtra(EXTRA_GROUP_UID) ?: return finish()
        // Both users arrive as Serializable extras and are cast back, so a missing extra makes the
        // cast throw instead of closing the screen.
        val currentUser = intent.getSerializableExtra(EXTRA_CURRENT_USER) as UserValue
        val target = intent.getSerializableExtra(EXTRA_TARGET_USER) as UserValue
        setActionBarTitle(getString(R.string.lobi_chat_member_remark_title, target.name))
        // The group detail is read from the local store, not fetched; if none is stored the screen
        // closes before any request.
        val group = TransactionDatastore.getGroupDetail(groupUid) ?: return finish()
        val adapter = ChatListAdapter(this, group)
        // The adapter's groupValue is set from the store apart from the detail given to its
        // constructor.
        adapter.groupValue = TransactionDatastore.getGroup(groupUid)
        findViewById<ListView>(R.id.lobi_chat_simple_list).adapter = adapter

        val params = HashMap<String, String>()
        APIUtil.setUserToken(params, currentUser)
        params["group_uid"] = groupUid
        params["user_uid"] = target.uid
        API.getGroupMemberChats(params, object : LobiAPICallback<APIRes.GetGroupMemberChats>(this) {
            override fun onResponse(response: APIRes.GetGroupMemberChats) {
                super.onResponse(response)
                // New rows are added through postToHandler, not straight from the callback.
                postToHandler { adapter.addChats(response.chats) }
            }
        })
    }

    companion object {
        private const val EXTRA_GROUP_UID = "EXTRA_GROUP_UID"
        private const val EXTRA_CURRENT_USER = "EXTRA_CURRENT_USER"
        private const val EXTRA_TARGET_USER = "EXTRA_TARGET_USER"

        @JvmStatic
        fun startChatMemberRemarkActivity(currentUser: UserValue, targetUser: UserValue, groupUid: String) {
            PathRouter.startPath(Bundle().apply {
                putString("path", "/chat_member_remark")
                putSerializable(EXTRA_CURRENT_USER, currentUser)
                putSerializable(EXTRA_TARGET_USER, targetUser)
                putString(EXTRA_GROUP_UID, groupUid)
            })
        }
    }
}

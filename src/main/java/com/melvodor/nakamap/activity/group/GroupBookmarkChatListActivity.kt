package com.melvodor.nakamap.activity.group

import android.os.Bundle
import android.widget.ListView
import com.melvodor.libnakamap.datastore.AccountDatastore
import com.melvodor.libnakamap.datastore.TransactionDatastore
import com.melvodor.libnakamap.net.API
import com.melvodor.libnakamap.net.APIRes
import com.melvodor.libnakamap.net.APIUtil
import com.melvodor.nakamap.PathRoutedActivity
import com.melvodor.nakamap.R
import com.melvodor.nakamap.activity.chat.ChatListAdapter
import com.melvodor.nakamap.components.PathRouter
import com.melvodor.nakamap.net.LobiAPICallback

/**
 * The chats a group has bookmarked.
 */
class GroupBookmarkChatListActivity : PathRoutedActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.lobi_chat_simple_list_activity)
        val groupUid = intent.getStringExtra(EXTRA_GROUP_UID) ?: return finish()
        val group = TransactionDatastore.getGroupDetail(groupUid) ?: return finish()
        val adapter = ChatListAdapter(this, group)
        adapter.groupValue = TransactionDatastore.getGroup(groupUid)
        findViewById<ListView>(R.id.lobi_chat_simple_list).adapter = adapter

        val params = HashMap<String, String>()
        APIUtil.setUserToken(params, AccountDatastore.getCurrentUser())
        params["uid"] = groupUid
        API.getGroupBookmarks(params, object : LobiAPICallback<APIRes.GetGroupBookmarks>(this) {
            override fun onResponse(response: APIRes.GetGroupBookmarks) {
                super.onResponse(response)
                postToHandler { adapter.addChats(response.chats) }
            }
        })
    }

    override fun initActionBar() {
        super.initActionBar()
        setActionBarTitle(R.string.lobi_group_bookmark)
    }

    companion object {
        private const val EXTRA_GROUP_UID = "EXTRA_GROUP_UID"

        @JvmStatic
        fun startGroupBookmarkActivity(groupUid: String) {
            PathRouter.startPath(Bundle().apply {
                putString("path", "/group_bookmark_chat_list")
                putString(EXTRA_GROUP_UID, groupUid)
            })
        }
    }
}

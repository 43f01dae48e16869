/*
 * Lists, in two sections, the users who liked and the users who booed one group chat. onCreate
 * builds the request from the current account's token, the group uid and the chat id taken from
 * the intent. When the reply arrives, the server's like and boo lists are put under their
 * headings. The starter puts the path "/pokes" and both ids into a bundle for PathRouter.
 */
package com.melvodor.nakamap.activity.chat

import android.os.Bundle
import android.widget.ListView
import com.melvodor.libnakamap.datastore.AccountDatastore
import com.melvodor.libnakamap.net.API
import com.melvodor.libnakamap.net.APIRes
import com.melvodor.libnakamap.net.APIUtil
import com.melvodor.nakamap.PathRoutedActivity
import com.melvodor.nakamap.R
import com.melvodor.nakamap.activity.group.UserListAdapter
import com.melvodor.nakamap.components.PathRouter
import com.melvodor.nakamap.net.LobiAPICallback

/**
 * Who liked and who booed one chat.
 */
class ChatPokesActivity : PathRoutedActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.lobi_user_list_activity)
        val adapter = UserListAdapter(this)
        findViewById<ListView>(R.id.lobi_user_list).adapter = adapter
        val params = HashMap<String, String>()
        APIUtil.setUserToken(params, AccountDatastore.getCurrentUser())
        // The group goes to the API under "uid"; a missing group uid or chat id closes the screen
        // before any request is sent.
        params["uid"] = intent.getStringExtra(EXTRA_GROUP_UID) ?: return finish()
        params["id"] = intent.getStringExtra(EXTRA_CHAT_ID) ?: return finish()
        API.getGroupChatPokes(params, object : LobiAPICallback<APIRes.GetGroupChatPokes>(this) {
            override fun onResponse(response: APIRes.GetGroupChatPokes) {
                super.onResponse(response)
                postToHandler {
                    // Likes come first, then boos, each list paired with its heading string.
                    adapter.setSections(listOf(
                        getString(R.string.lobi_chat_pokes_like) to response.likes,
                        getString(R.string.lobi_chat_pokes_boo) to response.boos))
                }
            }
        })
    }

    override fun initActionBar() {
        super.initActionBar()
        // The title is set here, along with the rest of the action bar setup, rather than in
        // onCreate.
        setActionBarTitle(R.string.lobi_chat_pokes_title)
    }

    companion object {
        private const val EXTRA_GROUP_UID = "EXTRA_GROUP_UID"
        private const val EXTRA_CHAT_ID = "EXTRA_CHAT_ID"

        @JvmStatic
        fun startPokes(groupUid: String, chatId: String) {
            PathRouter.startPath(Bundle().apply {
                putString("path", "/pokes")
                putString(EXTRA_GROUP_UID, groupUid)
                putString(EXTRA_CHAT_ID, chatId)
            })
        }
    }
}

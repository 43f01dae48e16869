/*
 * Shows a group's members in a list, fetching one page per request with the cursor the previous
 * response returned. onCreate starts the first fetch, and the scroll listener asks for another
 * whenever the last row comes into view. The loading flag and nextCursor decide whether a request
 * is actually sent.
 */
package com.melvodor.nakamap.activity.chat

import android.os.Bundle
import android.widget.AbsListView
import android.widget.ListView
import com.melvodor.libnakamap.datastore.AccountDatastore
import com.melvodor.libnakamap.net.API
import com.melvodor.libnakamap.net.APIRes
import com.melvodor.libnakamap.net.APIUtil
import com.melvodor.nakamap.PathRoutedActivity
import com.melvodor.nakamap.R
import com.melvodor.nakamap.activity.group.UserListAdapter
import com.melvodor.nakamap.net.LobiAPICallback

/**
 * The members of a group, page by page as the list reaches its end.
 */
class ChatMemberActivity : PathRoutedActivity() {

    private lateinit var groupUid: String
    private lateinit var adapter: UserListAdapter
    private var nextCursor: String? = "0"
    private var loading = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.lobi_user_list_activity)
        // Without a group uid the screen finishes and onCreate returns before the list is set up.
        groupUid = intent.getStringExtra(ChatGroupInfoActivity.EXTRA_GROUP_UID) ?: return finish()
        adapter = UserListAdapter(this)
        val listView = findViewById<ListView>(R.id.lobi_user_list)
        listView.adapter = adapter
        listView.setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScrollStateChanged(view: AbsListView, scrollState: Int) = Unit
            override fun onScroll(view: AbsListView, first: Int, visible: Int, total: Int) {
                // Fires on every scroll callback at the end of the list; repeated calls are
                // ignored while loading is set.
                if (total > 0 && first + visible >= total) loadNextPage()
            }
        })
        loadNextPage()
    }

    override fun initActionBar() {
        super.initActionBar()
        setActionBarTitle(R.string.lobi_chat_members_title)
    }

    /**
     * A cursor of "-1" (or none) means the last page has come.
     */
    private fun loadNextPage() {
        val cursor = nextCursor
        if (loading || cursor == null || cursor == "-1") return
        loading = true
        val params = HashMap<String, String>()
        APIUtil.setUserToken(params, AccountDatastore.getCurrentUser())
        params["uid"] = groupUid
        // The initial "0" is never sent; only cursors from earlier responses go into the request.
        if (cursor != "0") params["cursor"] = cursor
        API.getGroupMembers(params, object : LobiAPICallback<APIRes.GetGroupMembers>(this) {
            override fun onResponse(response: APIRes.GetGroupMembers) {
                super.onResponse(response)
                // Rows, cursor and the loading flag change together on the handler, so no new
                // request starts until this page is added.
                postToHandler {
                    adapter.addUsers(response.members)
                    nextCursor = response.nextCursor
                    loading = false
                }
            }

            override fun onPostError() {
                super.onPostError()
                // Clearing loading lets the next scroll to the end retry the same cursor.
                loading = false
            }
        })
    }
}

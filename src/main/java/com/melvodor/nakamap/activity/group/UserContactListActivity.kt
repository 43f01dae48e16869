package com.melvodor.nakamap.activity.group

import android.os.Bundle
import android.widget.AbsListView
import android.widget.ListView
import com.melvodor.libnakamap.datastore.AccountDatastore
import com.melvodor.libnakamap.net.API
import com.melvodor.libnakamap.net.APIRes
import com.melvodor.libnakamap.net.APIUtil
import com.melvodor.libnakamap.value.UserValue
import com.melvodor.nakamap.PathRoutedActivity
import com.melvodor.nakamap.R
import com.melvodor.nakamap.components.PathRouter
import com.melvodor.nakamap.net.LobiAPICallback

/**
 * Whom a user follows, paged as the list reaches its end; a tap opens the profile.
 */
open class UserContactListActivity : PathRoutedActivity() {

    private lateinit var adapter: UserListAdapter
    protected lateinit var targetUid: String
    private var nextCursor: String? = null
    private var isLoading = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.lobi_user_list_activity)
        targetUid = intent.getStringExtra(EXTRA_TARGET_USER_UID) ?: return finish()
        adapter = UserListAdapter(this)
        val listView = findViewById<ListView>(R.id.lobi_user_list)
        listView.adapter = adapter
        listView.setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {}

            override fun onScroll(view: AbsListView, first: Int, visible: Int, total: Int) {
                if (total > 0 && first + visible >= total) loadNext()
            }
        })
        loadNext()
    }

    override fun initActionBar() {
        super.initActionBar()
        supportActionBarWithAssertNotNull.setDisplayHomeAsUpEnabled(true)
        setActionBarTitle(title())
    }

    protected open fun title() = R.string.lobi_profile_following

    /** Asks for one page of the list at the cursor (none: the first). */
    protected open fun load(params: Map<String, String>, callback: API.APICallback<List<UserValue>>) {
        API.getUserContacts(params, object : Relay<APIRes.GetUserContacts>(callback) {
            override fun onResponse(response: APIRes.GetUserContacts) = relay(response.users, response.nextCursor)
        })
    }

    private fun loadNext() {
        if (isLoading || nextCursor == "-1") return
        isLoading = true
        val params = HashMap<String, String>()
        APIUtil.setUserToken(params, AccountDatastore.getCurrentUser())
        params["uid"] = targetUid
        nextCursor?.let { params["cursor"] = it }
        load(params, object : LobiAPICallback<List<UserValue>>(this, nextCursor == null) {
            override fun onResponse(response: List<UserValue>) {
                super.onResponse(response)
                postToHandler {
                    adapter.addUsers(response)
                    isLoading = false
                }
            }

            override fun onPostError() {
                postToHandler { isLoading = false }
            }
        })
    }

    /** Hands a page's users on, after keeping the page's next cursor. */
    protected abstract inner class Relay<T>(private val callback: API.APICallback<List<UserValue>>) :
        API.APICallback<T> by callback as API.APICallback<T> {
        fun relay(users: List<UserValue>, cursor: String?) {
            nextCursor = cursor ?: "-1"
            callback.onResponse(users)
        }
    }

    companion object {
        const val EXTRA_TARGET_USER_UID = "EXTRA_TARGET_USER_UID"

        @JvmStatic
        fun startUserContactList(uid: String) = start("/user_contacts", uid)

        internal fun start(path: String, uid: String) {
            val bundle = Bundle()
            bundle.putString("path", path)
            bundle.putString(EXTRA_TARGET_USER_UID, uid)
            PathRouter.startPath(bundle)
        }
    }
}

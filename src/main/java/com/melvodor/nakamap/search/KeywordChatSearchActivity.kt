/*
 * Searches chats by keyword in one of three scopes chosen by the EXTRA_MODE the screen was started
 * with: a single group, the user's private groups, or public groups. search builds the request
 * params, calls the API for that mode, and hands the chats to show, which fills ResultAdapter and
 * the empty-state view on the UI thread. Tapping a result opens its chat. The static start methods
 * put the mode, and for a group the group uid, into the path bundle that onCreate's intent
 * carries.
 */
package com.melvodor.nakamap.search

import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.melvodor.libnakamap.datastore.AccountDatastore
import com.melvodor.libnakamap.net.API
import com.melvodor.libnakamap.net.APIRes
import com.melvodor.libnakamap.net.APIUtil
import com.melvodor.libnakamap.value.ChatValue
import com.melvodor.libnakamap.value.GroupDetailValue
import com.melvodor.nakamap.PathRoutedActivity
import com.melvodor.nakamap.R
import com.melvodor.nakamap.activity.chat.ChatActivity
import com.melvodor.nakamap.components.PathRouter
import com.melvodor.nakamap.net.LobiAPICallback
import com.melvodor.nakamap.utils.EmoticonUtil
import com.melvodor.nakamap.utils.KeyboardUtil

/**
 * Finds chats by keyword: in one group, in my private groups, or in my public groups. A result
 * opens its group's chat at that chat.
 */
class KeywordChatSearchActivity : PathRoutedActivity() {

    /**
     * Set in onCreate before the list or the search box can use it.
     */
    private lateinit var adapter: ArrayAdapter<ChatValue>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.lobi_keyword_chat_search_activity)
        adapter = ResultAdapter()
        val listView = findViewById<ListView>(R.id.lobi_keyword_chat_search_list)
        listView.adapter = adapter
        // Opens the tapped chat as the current user.
        listView.setOnItemClickListener { _, _, position, _ ->
            ChatActivity.startChat(this, AccountDatastore.getCurrentUser(), adapter.getItem(position)!!, false)
        }
        val editText = findViewById<EditText>(R.id.lobi_keyword_chat_search_edit_text)
        // Both the keyboard's search action and a hardware Enter submit; any other action returns
        // false and is left to the default handling.
        editText.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH || event?.keyCode == KeyEvent.KEYCODE_ENTER) {
                KeyboardUtil.hideSoftKeyboard(this, v)
                // The text goes through as typed; search only drops a blank keyword.
                search(v.text.toString())
                true
            } else {
                false
            }
        }
    }

    override fun initActionBar() {
        super.initActionBar()
        setActionBarTitle(R.string.lobi_keyword_search_chat)
    }

    /**
     * An empty keyword sends nothing.
     */
    private fun search(keyword: String) {
        // A blank keyword such as "   " returns before any request, leaving the current results
        // shown.
        if (keyword.isBlank()) return
        val params = HashMap<String, String>()
        // The current user's token goes into the params along with the keyword.
        APIUtil.setUserToken(params, AccountDatastore.getCurrentUser())
        params["q"] = keyword
        // Shared by all three modes, so each response updates the list the same way.
        val show: (List<ChatValue>) -> Unit = { chats ->
            runOnUiThread {
                // Run with runOnUiThread, so the adapter and the empty view change on the UI
                // thread whichever thread the response arrives on.
                adapter.clear()
                adapter.addAll(chats)
                // Shows the empty view when the search found no chats and hides it when there are
                // results.
                findViewById<View>(R.id.lobi_keyword_chat_search_empty).visibility =
                    if (chats.isEmpty()) View.VISIBLE else View.GONE
            }
        }
        // MODE_PUBLIC, an unknown mode or no mode at all falls to the else branch and searches
        // public groups.
        when (intent.getStringExtra(EXTRA_MODE)) {
            MODE_GROUP -> {
                // Group mode needs EXTRA_GROUP_UID; startKeywordSearchGroupChat always sets it,
                // and a null here throws.
                params["group_uid"] = intent.getStringExtra(EXTRA_GROUP_UID)!!
                API.getGroupChatsSearch(params, object : LobiAPICallback<APIRes.GetGroupChatsSearch>(this) {
                    override fun onResponse(response: APIRes.GetGroupChatsSearch) {
                        super.onResponse(response)
                        show(response.chats)
                    }
                })
            }
            MODE_PRIVATE -> API.getMyGroupsChatsSearch(params, object : LobiAPICallback<APIRes.GetMyGroupsChatsSearch>(this) {
                override fun onResponse(response: APIRes.GetMyGroupsChatsSearch) {
                    super.onResponse(response)
                    show(response.chats)
                }
            })
            else -> API.getPublicGroupsChatsSearch(params, object : LobiAPICallback<APIRes.GetPublicGroupsChatsSearch>(this) {
                override fun onResponse(response: APIRes.GetPublicGroupsChatsSearch) {
                    super.onResponse(response)
                    // The public search response holds its chats in chatValueList rather than in
                    // chats.
                    show(response.chatValueList)
                }
            })
        }
    }

    /**
     * Resource id 0 is never inflated, because getView below builds each row itself.
     */
    private inner class ResultAdapter : ArrayAdapter<ChatValue>(this, 0) {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Reuses a recycled row when there is one; otherwise it inflates a row attached to
            // nothing.
            val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.lobi_keyword_chat_search_item, parent, false)
            val chat = getItem(position)!!
            // The author's name and the message both go through EmoticonUtil before they are
            // shown.
            view.findViewById<TextView>(R.id.lobi_keyword_chat_search_item_user).text =
                EmoticonUtil.getEmoticonSpannedText(context, chat.user.name)
            view.findViewById<TextView>(R.id.lobi_keyword_chat_search_item_message).text =
                EmoticonUtil.getEmoticonSpannedText(context, chat.message)
            return view
        }
    }

    companion object {
        private const val EXTRA_MODE = "EXTRA_MODE"
        private const val EXTRA_GROUP_UID = "EXTRA_GROUP_UID"
        private const val MODE_GROUP = "group"
        private const val MODE_PRIVATE = "private"
        private const val MODE_PUBLIC = "public"

        /**
         * The path is fixed; EXTRA_GROUP_UID is null for the modes that search across groups.
         */
        private fun start(mode: String, groupUid: String?) {
            PathRouter.startPath(Bundle().apply {
                putString("path", "/keyword_group_search")
                putString(EXTRA_MODE, mode)
                putString(EXTRA_GROUP_UID, groupUid)
            })
        }

        /**
         * Searches only inside the given group, by its uid.
         */
        @JvmStatic
        fun startKeywordSearchGroupChat(group: GroupDetailValue) = start(MODE_GROUP, group.uid)

        @JvmStatic
        fun startKeywordSearchFromPrivateGroup() = start(MODE_PRIVATE, null)

        @JvmStatic
        fun startKeywordSearchPublicGroupsChat() = start(MODE_PUBLIC, null)
    }
}

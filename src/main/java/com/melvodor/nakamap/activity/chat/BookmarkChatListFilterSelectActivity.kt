/*
 * Lists the groups returned by API.getMeBookmarksGroups below a first row whose item is null. Each
 * row draws the star icon and the all-groups label for null, or the group's icon and name
 * otherwise. A tap finishes with RESULT_OK, and a real group also sends its info and game value
 * under the two extras keys declared in the companion.
 */
package com.melvodor.nakamap.activity.chat

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import com.melvodor.libnakamap.datastore.AccountDatastore
import com.melvodor.libnakamap.net.API
import com.melvodor.libnakamap.net.APIRes
import com.melvodor.libnakamap.net.APIUtil
import com.melvodor.libnakamap.value.GroupValue
import com.melvodor.nakamap.PathRoutedActivity
import com.melvodor.nakamap.R
import com.melvodor.nakamap.components.ImageLoaderView
import com.melvodor.nakamap.net.LobiAPICallback

/**
 * Picks the group whose bookmarked chats the bookmark list shows. The first row, all groups,
 * returns no data, which clears the filter.
 */
class BookmarkChatListFilterSelectActivity : PathRoutedActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.lobi_bookmark_filter_select_activity)
        val adapter = object : ArrayAdapter<GroupValue?>(this, 0) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                // Reuses a recycled row view when the list offers one, and inflates a new one only
                // otherwise.
                val view = convertView ?: layoutInflater.inflate(R.layout.lobi_joined_group_list_item, parent, false)
                val group = getItem(position)
                val icon = view.findViewById<ImageLoaderView>(R.id.lobi_joined_group_list_item_icon)
                val name = view.findViewById<TextView>(R.id.lobi_joined_group_list_item_name)
                if (group == null) {
                    icon.setImageResource(R.drawable.lobi_img_bookmark_star)
                    name.setText(R.string.lobi_bookmark_all_groups)
                } else {
                    icon.loadImage(group.icon)
                    name.text = group.name
                }
                return view
            }
        }
        // Added before the request, so the all-groups row stays at position 0 and the fetched
        // groups follow it.
        adapter.add(null)
        val listView = findViewById<ListView>(R.id.lobi_bookmark_filter_select_list)
        listView.adapter = adapter
        // position maps straight to the adapter, so 0 is always the null row.
        listView.setOnItemClickListener { _, _, position, _ ->
            val group = adapter.getItem(position)
            if (group == null) {
                // No Intent is set, so the caller receives null data for this row.
                setResult(Activity.RESULT_OK)
            } else {
                // The caller reads the choice back through these two keys.
                setResult(Activity.RESULT_OK, Intent()
                    .putExtra(EXTRAS_SELECTED_GROUP_INFO_VALUE, group.info)
                    .putExtra(EXTRAS_SELECTED_GROUP_GAME_VALUE, group.gameValue))
            }
            finish()
        }

        val params = HashMap<String, String>()
        // The request carries the current user's token.
        APIUtil.setUserToken(params, AccountDatastore.getCurrentUser())
        API.getMeBookmarksGroups(params, object : LobiAPICallback<APIRes.GetMeBookmarksGroups>(this) {
            override fun onResponse(response: APIRes.GetMeBookmarksGroups) {
                super.onResponse(response)
                // Groups are appended after the null row inside postToHandler, not directly in the
                // callback.
                postToHandler { adapter.addAll(response.groups) }
            }
        })
    }

    override fun initActionBar() {
        super.initActionBar()
        setActionBarTitle(R.string.lobi_bookmark_select_group)
    }

    companion object {
        const val EXTRAS_SELECTED_GROUP_INFO_VALUE = "EXTRAS_SELECTED_GROUP_INFO_VALUE"
        const val EXTRAS_SELECTED_GROUP_GAME_VALUE = "EXTRAS_SELECTED_GROUP_GAME_VALUE"
    }
}

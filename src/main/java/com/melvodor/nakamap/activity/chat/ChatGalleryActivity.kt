/*
 * Loads a group's chats in pages of PAGE_SIZE through API.getGroupChatV2 and adds the assets of
 * image chats to a grid. Each request after the first sends the id of the previous page's last
 * chat as older_than. Reaching the grid's end calls loadOlder again. The loading flag keeps a
 * single request in flight, and finished stops paging after an empty page. A tap opens the photo
 * preview with every loaded asset and the tapped position.
 */
package com.melvodor.nakamap.activity.chat

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.ArrayAdapter
import android.widget.GridView
import com.melvodor.libnakamap.datastore.AccountDatastore
import com.melvodor.libnakamap.net.API
import com.melvodor.libnakamap.net.APIRes
import com.melvodor.libnakamap.net.APIUtil
import com.melvodor.libnakamap.type.AssetType
import com.melvodor.libnakamap.value.AssetValue
import com.melvodor.nakamap.PathRoutedActivity
import com.melvodor.nakamap.R
import com.melvodor.nakamap.components.ImageLoaderView
import com.melvodor.nakamap.components.PathRouter
import com.melvodor.nakamap.net.LobiAPICallback

/**
 * The pictures posted in a group, newest first, read from its chats page by page. A picture opens
 * the full-screen preview.
 */
class ChatGalleryActivity : PathRoutedActivity() {

    private lateinit var groupUid: String
    private lateinit var adapter: ArrayAdapter<AssetValue>
    /**
     * Null until a page arrives, so the first request has no older_than.
     */
    private var oldestChatId: String? = null
    private var loading = false
    private var finished = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.lobi_chat_gallery_activity)
        // Without a group uid the screen closes before any view or request is set up.
        groupUid = intent.getStringExtra(ChatGroupInfoActivity.EXTRA_GROUP_UID) ?: return finish()
        adapter = object : ArrayAdapter<AssetValue>(this, 0) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view = (convertView ?: layoutInflater.inflate(R.layout.lobi_chat_gallery_item, parent, false)) as ImageLoaderView
                view.loadImage(getItem(position)!!.url)
                return view
            }
        }
        val grid = findViewById<GridView>(R.id.lobi_chat_gallery_grid)
        grid.adapter = adapter
        grid.setOnItemClickListener { _, _, position, _ ->
            PathRouter.startPath(Bundle().apply {
                putString("path", ChatPickPhotoPreviewActivity.PATH_PICK_PHOTO_PREVIEW_FROM_GALLERY)
                // Copies every loaded asset into an ArrayList, so the preview gets the whole set
                // and position indexes into it.
                putSerializable(ChatPickPhotoPreviewActivity.EXTRAS_ASSETS, ArrayList((0 until adapter.count).map { adapter.getItem(it)!! }))
                putInt("current_selected_item_id", position)
            })
        }
        grid.setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScrollStateChanged(view: AbsListView, scrollState: Int) = Unit
            override fun onScroll(view: AbsListView, first: Int, visible: Int, total: Int) {
                // With 60 items, first 50 and 10 visible, 50 + 10 >= 60 triggers a load; onScroll
                // fires often, and loadOlder drops calls while a request runs.
                if (total > 0 && first + visible >= total) loadOlder()
            }
        })
        loadOlder()
    }

    override fun initActionBar() {
        super.initActionBar()
        setActionBarTitle(R.string.lobi_chat_gallery_title)
    }

    private fun loadOlder() {
        if (loading || finished) return
        loading = true
        val params = HashMap<String, String>()
        APIUtil.setUserToken(params, AccountDatastore.getCurrentUser())
        params["uid"] = groupUid
        params["count"] = PAGE_SIZE.toString()
        oldestChatId?.let { params["older_than"] = it }
        API.getGroupChatV2(params, object : LobiAPICallback<APIRes.GetGroupChatV2>(this) {
            override fun onResponse(response: APIRes.GetGroupChatV2) {
                super.onResponse(response)
                postToHandler {
                    val chats = response.chats
                    // Only an empty page ends paging; a short non-empty page still lets another
                    // request follow.
                    finished = chats.isEmpty()
                    chats.lastOrNull()?.let { oldestChatId = it.id }
                    // Non-image chats add nothing, so a page can move the cursor yet add no
                    // pictures.
                    chats.filter { AssetType.find(it) === AssetType.IMAGE }
                        .forEach { chat -> adapter.addAll(chat.assets) }
                    loading = false
                }
            }

            override fun onPostError() {
                super.onPostError()
                // Clearing the flag on error lets the next scroll retry with the same cursor.
                loading = false
            }
        })
    }

    companion object {
        private const val PAGE_SIZE = 30
    }
}

/*
 * Scroll listener that loads the next page of live comments when the list reaches its last item.
 * Loading stays off until turnAdditionalLoadAvailable stores the group, chat, page size and
 * cursor. Each trigger turns loading off again, and a response turns it back on with the returned
 * cursor unless that cursor is "-1". Each loaded page is passed to the Callback.
 */
package com.melvodor.nakamap.live

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.melvodor.libnakamap.net.APIRes
import com.melvodor.nakamap.net.LobiAPICallback
import com.melvodor.nakamap.utils.LiveCommentUtil

class LiveCommentScrollListener(val context: Context,
                                recyclerView: RecyclerView,
                                private val callback: Callback
): RecyclerView.OnScrollListener() {
    private var shouldAdditionalLoad = false
    private val linearLayoutManager: LinearLayoutManager
    init {
        // Construction fails if the RecyclerView has no LinearLayoutManager.
        linearLayoutManager = recyclerView.layoutManager as? LinearLayoutManager ?: throw IllegalStateException("only LinearLayoutManager is supported.")
    }

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)
        if (!shouldAdditionalLoad) {
            return
        }

        // Example: with 20 items, a load starts once position 19 is visible.
        if (linearLayoutManager.findLastVisibleItemPosition() >= linearLayoutManager.itemCount - 1) {
            // Cleared before the request so that further scroll events do not send duplicate
            // requests while one is in flight.
            shouldAdditionalLoad = false
            // The !! relies on turnAdditionalLoadAvailable, the only code that arms loading,
            // having set these fields.
            LiveCommentUtil.loadComments(groupUid!!, chatId!!, count, olderThan, object: LobiAPICallback<APIRes.GetLiveComments>(context, false) {
                override fun onResponse(res: APIRes.GetLiveComments) {
                    super.onResponse(res)
                    callback.onScrollBottom(res)
                    if (res.lastCursor != "-1") {
                        turnAdditionalLoadAvailable(groupUid!!, chatId!!, count, res.lastCursor)
                    }
                }
            })
        }
    }

    private var groupUid: String? = null
    private var chatId: String? = null
    private var count = 0
    private var olderThan: String? = null

    fun turnAdditionalLoadAvailable(groupUid: String, chatId: String, count: Int, lastCursor: String) {
        this.groupUid = groupUid
        this.chatId = chatId
        this.count = count
        this.olderThan = lastCursor
        shouldAdditionalLoad = true
    }

    interface Callback {
        fun onScrollBottom(response: APIRes.GetLiveComments)
    }
}

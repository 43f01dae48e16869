/*
 * Once the group lookup succeeds, stores the group in TransactionDatastore, then routes to the
 * voice chat screen through PathRouter with the chat and group IDs.
 */
package com.melvodor.nakamap.voice

import android.content.Context
import android.os.Bundle

import com.melvodor.libnakamap.datastore.TransactionDatastore
import com.melvodor.libnakamap.net.APIRes
import com.melvodor.nakamap.components.PathRouter
import com.melvodor.nakamap.net.LobiAPICallback

internal class StartActivityCallback(private val chatId: String, private val groupUid: String, context: Context) :
        LobiAPICallback<APIRes.GetGroupV2>(context) {

    override fun onResponse(response: APIRes.GetGroupV2) {
        super.onResponse(response)

        // The group is stored before startPath, so it is already set when the route begins.
        TransactionDatastore.setGroup(response.group)

        val bundle = Bundle()
        bundle.putString("path", "/voice_chat_activity")
        bundle.putString("chatId", chatId)
        bundle.putString("groupUid", groupUid)

        PathRouter.startPath(bundle)
    }




}

/*
 * Stores the fetched group in TransactionDatastore on the callback thread. It then posts
 * onUpdateGroupDetail, so the join cover and group streaming are checked again on the handler.
 */
package com.melvodor.nakamap.live

import android.content.Context
import com.melvodor.libnakamap.datastore.TransactionDatastore
import com.melvodor.libnakamap.net.APIRes
import com.melvodor.nakamap.net.LobiAPICallback

class GroupDetailCallback(private val activity: LiveThreadBaseActivity, context: Context, showLoading: Boolean) : LobiAPICallback<APIRes.GetGroupV2>(context, showLoading) {

    override fun onResponse(response: APIRes.GetGroupV2) {
        super.onResponse(response)
        TransactionDatastore.setGroup(response.group)
        postToHandler {
            activity.onUpdateGroupDetail()
        }
    }
}

/*
 * Gives a group's detail to a callback. If both the group and its detail are already stored
 * locally, the callback runs at once with that detail. Otherwise the group is fetched from the
 * API, stored, and its detail is read back from the store. So the callback runs either
 * synchronously or later from the network response.
 */
package com.melvodor.nakamap.model.chat

import android.content.Context
import com.melvodor.libnakamap.datastore.AccountDatastore
import com.melvodor.libnakamap.datastore.TransactionDatastore
import com.melvodor.libnakamap.net.API
import com.melvodor.libnakamap.net.APIRes
import com.melvodor.libnakamap.net.builder.GetGroupV2ParamsBuilder
import com.melvodor.libnakamap.value.GroupDetailValue
import com.melvodor.nakamap.net.LobiAPICallback
import kotlin.jvm.JvmStatic

object ChatReplyRepository {
  @JvmStatic
  fun getGroup(context: Context?, groupUid: String?, onGetGroup: (groupDetail: GroupDetailValue) -> Unit) {
    // With a null context or a null or empty group uid, nothing is fetched and the callback never
    // runs.
    if (context == null || groupUid.isNullOrEmpty()) return
    val groupDetail = TransactionDatastore.getGroupDetail(groupUid)
    if (groupDetail == null || TransactionDatastore.getGroup(groupUid) == null) {
      API.getGroupV2(GetGroupV2ParamsBuilder.of(groupUid, AccountDatastore.getCurrentUser())
          .includeSubLeader().excludeMember().excludeChat().build(),
          object : LobiAPICallback<APIRes.GetGroupV2>(context) {
            override fun onResponse(response: APIRes.GetGroupV2) {
              super.onResponse(response)
              TransactionDatastore.setGroup(response.group)
              val group = response.group
              // The detail is read again from the store after setGroup, not built from the
              // response itself.
              val detail = TransactionDatastore.getGroupDetail(group.uid)
              onGetGroup(detail)
            }
          })
    } else {
      onGetGroup(groupDetail)
    }
  }
}

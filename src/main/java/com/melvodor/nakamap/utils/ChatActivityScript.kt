/*
 * Fills a chat screen's action bar from group details: the group name becomes the title, and the
 * subtitle combines a public or private label with the formatted member count.
 */
package com.melvodor.nakamap.utils

import android.content.Context
import androidx.appcompat.app.ActionBar

import com.melvodor.libnakamap.value.GroupDetailValue
import com.melvodor.nakamap.R

object ChatActivityScript {
    @JvmStatic
    fun setChatActivityActionBarTitle(context: Context, actionBar: ActionBar, group: GroupDetailValue) {
        actionBar.title = group.name
        var privateStr = if (group.isPublic) context.getString(R.string.lobi_public_groups) else context.getString(R.string.lobi_prave_group)
        // totalUsers is passed as the format argument of the member-count string resource.
        val countStr = context.getString(R.string.lobi_num_join_member, group.totalUsers)
        actionBar.subtitle = privateStr + " / " + countStr
    }
}

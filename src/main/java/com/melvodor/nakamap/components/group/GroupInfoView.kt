/*
 * Fills a vertically centered horizontal row with a group's member count, a time span for its last
 * chat and an approval label. Both public overloads take the same three fields from either value
 * type and pass them to the private show, which sets the inflated child views.
 */
package com.melvodor.nakamap.components.group

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.melvodor.libnakamap.value.FilterGroupValue
import com.melvodor.libnakamap.value.GroupDetailValue
import com.melvodor.nakamap.R
import com.melvodor.nakamap.utils.TimeUtil

class GroupInfoView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    init {
        gravity = Gravity.CENTER_VERTICAL
        orientation = HORIZONTAL
        inflate(context, R.layout.lobi_group_info, this)
    }

    fun show(filterGroupValue: FilterGroupValue) {
        show(
            filterGroupValue.totalUsers, filterGroupValue.lastChatAt,
            filterGroupValue.isApproval
        )
    }

    fun show(groupDetailValue: GroupDetailValue) {
        show(
            groupDetailValue.totalUsers, groupDetailValue.lastChatAt,
            groupDetailValue.isApproval
        )
    }

    private fun show(memberCount: Int, lastChatAt: Long, isApproval: Boolean) {
        // Each call looks the children up again with findViewById instead of caching them.
        findViewById<TextView>(R.id.memberCounter).text = memberCount.toString()
        // The text comes from TimeUtil.getTimeSpan applied to lastChatAt with this view's context.
        findViewById<TextView>(R.id.lastChatAtLabel).text =
            TimeUtil.getTimeSpan(context, lastChatAt)
        // GONE rather than INVISIBLE, so a group without approval leaves no gap in the row.
        findViewById<LinearLayout>(R.id.isApprovalLabel).visibility =
            if (isApproval) View.VISIBLE else View.GONE
    }
}

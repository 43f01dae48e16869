package com.melvodor.nakamap.activity.groupinvitation.manage

import android.content.Context

import com.melvodor.nakamap.R
import com.melvodor.nakamap.utils.ShareUtils

internal fun shareUrl(context: Context, url: String) {
    ShareUtils.shareToOther(
            context,
            "${context.getString(R.string.lobi_share_invite_url)} $url",
            url
    )
}

fun getPeriodTimeLeftLabel(context: Context, leftSecond: Long): String {
    // Seconds round up to whole minutes, e.g. 61 s gives 2 and 0 s gives 1.
    val min = (leftSecond - 1) / 60 + 1
    return if (min <= 10) {
        context.getString(R.string.lobi_invite_period_left_minute, min)
    } else if (min <= 50) {
        // 11 to 50 minutes round up to the next ten, e.g. 23 gives 30.
        context.getString(R.string.lobi_invite_period_left_minute, (min - 1) / 10 * 10 + 10)
    } else {
        // Hours round up, e.g. 61 minutes gives 2.
        context.getString(R.string.lobi_invite_period_left_hour, (min - 1) / 60 + 1)
    }
}

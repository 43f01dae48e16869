/*
 * Shows a single-OK confirm dialog titled with the join-group-required message, displayed through
 * showOnce.
 */
@file:JvmName("GroupUtil")

package com.melvodor.nakamap.utils

import androidx.fragment.app.FragmentActivity
import com.melvodor.nakamap.R
import com.melvodor.nakamap.components.ConfirmDialogFragment

fun showRequireJoinGroupDialog(activity: FragmentActivity) {
    ConfirmDialogFragment.build(activity)
            .setTitle(R.string.lobi_require_join_group_function)
            .setPositive(R.string.lobi_ok)
            .showOnce()
}

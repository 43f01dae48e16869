/*
 * Shows the live_detail_setting layout as a plain dialog through the inherited dialog fragment. It
 * has no arguments, callbacks or state of its own.
 */
package com.melvodor.nakamap.live.incamera

import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.FragmentActivity

import com.melvodor.nakamap.R
import com.melvodor.nakamap.components.BaseDialogFragment

class LiveDetailSettingDialogFragment : BaseDialogFragment() {
    companion object {
        @JvmStatic
        fun show(activity: FragmentActivity, tag: String) {
            LiveDetailSettingDialogFragment().show(activity.supportFragmentManager, tag)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // The layout goes onto the dialog that super created, so the base fragment still builds
        // the dialog itself.
        dialog.setContentView(R.layout.live_detail_setting)
        return dialog
    }
}

/*
 * Offers a bottom sheet with two choices for a live stream: front camera or screen. The host
 * activity gets the choice through CallbackListener, and each button dismisses the sheet after
 * reporting it.
 */
package com.melvodor.nakamap.live.incamera

import android.app.Dialog
import android.os.Bundle
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import androidx.fragment.app.FragmentActivity
import android.view.View

import com.melvodor.nakamap.R

class LiveSelectBottomSheet : BottomSheetDialogFragment() {
    companion object {
        @JvmStatic
        fun show(activity: FragmentActivity, tag: String) {
            val bottomSheet = LiveSelectBottomSheet()
            // An empty Bundle is attached so the fragment has non-null arguments, though nothing
            // here reads them.
            bottomSheet.arguments = Bundle()
            bottomSheet.show(activity.supportFragmentManager, tag)
        }
    }

    interface CallbackListener {
        fun onSelectLiveFrontCamera()
        fun onSelectLiveScreen()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.setContentView(R.layout.live_select)

        dialog.findViewById<View>(R.id.live_select_front_camera_button).setOnClickListener {
            (activity as? CallbackListener)?.onSelectLiveFrontCamera()
            dialog.dismiss()
        }

        dialog.findViewById<View>(R.id.live_select_screen_button).setOnClickListener {
            (activity as? CallbackListener)?.onSelectLiveScreen()
            dialog.dismiss()
        }

        return dialog
    }
}

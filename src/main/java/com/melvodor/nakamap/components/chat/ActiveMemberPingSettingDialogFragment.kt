/*
 * Shows a bottom sheet with a switch that chooses whether presence pings are sent anonymously,
 * plus a preview of the icon that will be sent. The switch reads its state from
 * ActiveMemberPingPrefManager and writes changes back to it. Each toggle refreshes the preview
 * through ActiveMemberPing.getUserIcon. It also logs two analytics events: one for the toggle
 * action and one for the resulting mode.
 */
package com.melvodor.nakamap.components.chat

import android.graphics.Color
import android.os.Bundle
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.appcompat.widget.SwitchCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.CustomEvent
import com.melvodor.nakamap.R
import com.melvodor.nakamap.components.ImageLoaderRoundCornerView
import com.melvodor.nakamap.pref.ActiveMemberPingPrefManager

import kotlin.jvm.JvmStatic

import timber.log.Timber

class ActiveMemberPingSettingDialogFragment : BottomSheetDialogFragment() {

    /**
     * Read from preferences on every access; context!! throws if the fragment is not attached.
     */
    private val isAnonymous: Boolean
        get() = ActiveMemberPingPrefManager.isAnonymous(context!!)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.lobi_active_member_ping_setting_dialog_fragment, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // design_bottom_sheet is the Material container around the inflated layout. Clearing its
        // background lets the layout's own shape show, and STATE_EXPANDED opens the sheet fully
        // instead of peeking.
        val sheetView = dialog!!.findViewById<View>(R.id.design_bottom_sheet)
        sheetView.setBackgroundColor(Color.TRANSPARENT)
        val behavior = BottomSheetBehavior.from(sheetView)
        behavior.state = BottomSheetBehavior.STATE_EXPANDED

        // The stored state is set before the listener is attached, so restoring it neither writes
        // preferences nor logs events.
        view!!.findViewById<SwitchCompat>(R.id.anonymousSwitch).isChecked = isAnonymous
        view!!.findViewById<SwitchCompat>(R.id.anonymousSwitch).setOnCheckedChangeListener { _, isChecked ->
            ActiveMemberPingPrefManager.setIsAnonymous(context!!, isChecked)
            // The preference is written first, so the icon lookup already sees the new anonymous
            // flag.
            updateUserIcon()

            Analytics.logToggle(isChecked)
            // Logs the resulting mode as well as the toggle, as two separate Answers events.
            ActiveMemberPing.Analytics.log(isChecked)
        }
        // Initial preview matching the stored setting.
        updateUserIcon()
    }

    private fun updateUserIcon() {
        val userIcon = view!!.findViewById<ImageLoaderRoundCornerView>(R.id.userIcon)
        userIcon.loadImage(ActiveMemberPing.getUserIcon(context!!))
    }

    companion object {
        private val TAG = ActiveMemberPingSettingDialogFragment::class.java.simpleName

        @JvmStatic
        fun showDialog(activity: FragmentActivity) {
            // A fragment already registered under the class-name tag blocks a second sheet, for
            // example on a double tap.
            if (activity.supportFragmentManager.findFragmentByTag(TAG) != null) return
            ActiveMemberPingSettingDialogFragment()
                    .show(activity.supportFragmentManager, TAG)
        }
    }

    /**
     * Records the switch action itself, separate from the mode event sent by
     * ActiveMemberPing.Analytics.
     */
    private object Analytics {
        const val ACTIVE_MEMBER_PING_TOGGLE_ANONYMOUS_ON = "ActiveMemberPing Toggle Anonymous On"
        const val ACTIVE_MEMBER_PING_TOGGLE_ANONYMOUS_OFF = "ActiveMemberPing Toggle Anonymous Off"

        private fun send(customEvent: CustomEvent) {
            Timber.d(customEvent.toString())
            Answers.getInstance().logCustom(customEvent)
        }

        fun logToggle(isAnonymous: Boolean) {
            send(
                    CustomEvent(if (isAnonymous) ACTIVE_MEMBER_PING_TOGGLE_ANONYMOUS_ON else ACTIVE_MEMBER_PING_TOGGLE_ANONYMOUS_OFF)
            )
        }
    }
}

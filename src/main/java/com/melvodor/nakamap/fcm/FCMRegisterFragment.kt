package com.melvodor.nakamap.fcm

import androidx.fragment.app.Fragment

/**
 * A fragment without a view, added by FCMHelper to the root screen, that registers the device's
 * push token with the server each time the screen comes back.
 */
class FCMRegisterFragment : Fragment() {

    override fun onResume() {
        super.onResume()
        FCMHelper.checkAndUpdateRegistrationId(requireContext().applicationContext)
    }

    companion object {
        const val TAG = "FCMRegisterFragment"

        @JvmStatic
        fun newInstance(): FCMRegisterFragment = FCMRegisterFragment()
    }
}

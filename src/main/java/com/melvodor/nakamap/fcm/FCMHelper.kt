/*
 * Keeps the server's copy of this device's Firebase Cloud Messaging token in step with the local
 * one. checkAndUpdateRegistrationId asks Firebase for the current token and, when it differs from
 * the value saved in FCMPrefManager, calls updateRegistrationId. That method posts the token on a
 * background thread, saves it locally only on success, and clears the saved value on failure so
 * the next check retries. The add and remove helpers manage one view-less FCMRegisterFragment on
 * an activity, found by its tag.
 */
package com.melvodor.nakamap.fcm

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import com.melvodor.libnakamap.datastore.AccountDatastore
import com.melvodor.libnakamap.net.APISync
import com.melvodor.nakamap.pref.FCMPrefManager
import kotlin.concurrent.thread

object FCMHelper {
    /**
     * add FCMRegisterFragment if it is not added yet.
     */
    @JvmStatic
    fun addFCMRegisterFragment(activity: FragmentActivity) {
        val manager: FragmentManager = activity.supportFragmentManager

        val fragment: Fragment? = manager.findFragmentByTag(FCMRegisterFragment.TAG)
        if (fragment != null) {
            // already exists.
            return
        }

        val newFragment: FCMRegisterFragment = FCMRegisterFragment.newInstance()
        // The fragment is added without a container, so it has no view; commit() needs the
        // activity's state not yet saved, while removal uses commitAllowingStateLoss instead.
        manager.beginTransaction()
                .add(newFragment, FCMRegisterFragment.TAG)
                .commit()
    }

    /**
     * remove FCMRegisterFragment.
     */
    @JvmStatic
    fun removeFCMRegisterFragment(activity: FragmentActivity) {
        val manager: FragmentManager = activity.supportFragmentManager

        val fragment: Fragment? = manager.findFragmentByTag(FCMRegisterFragment.TAG)

        if (fragment != null) {
            manager.beginTransaction()
                    .remove(fragment)
                    .commitAllowingStateLoss()
        }
    }

    /**
     * update registration id.
     */
    @JvmStatic
    fun updateRegistrationId(context: Context, registrationId: String) {
        // A separate thread keeps the blocking server call off the caller's thread.
        thread {
            if (sendRegistrationIdToServer(registrationId)) {
                // register success
                FCMPrefManager.setRegistrationId(context, registrationId)
            } else {
                // register failed.
                resetRegistrationId(context)
            }
        }
    }

    /**
     * check registration id and update.
     */
    @JvmStatic
    fun checkAndUpdateRegistrationId(context: Context) {
        FirebaseInstanceId.getInstance().instanceId.addOnSuccessListener { instanceIdResult: InstanceIdResult? ->
            if (instanceIdResult != null) {
                val localSavedRegistrationId: String? = FCMPrefManager.getRegistrationId(context)
                val fcmToken: String = instanceIdResult.token
                // A null saved value also differs from the token, so a device with nothing saved
                // registers.
                if (localSavedRegistrationId != fcmToken) {
                    // need to register.
                    updateRegistrationId(context, fcmToken)
                }
            }
        }
    }

    /**
     * send the registration id and token to the server.
     *
     * @param registrationId token of the FirebaseInstanceId
     * @return is success to save the registration id
     */
    @JvmStatic
    private fun sendRegistrationIdToServer(registrationId: String): Boolean {
        // An empty token, a missing or empty user token, a response with success false, or an
        // APISyncException all yield false.
        if (registrationId.isEmpty()) {
            return false
        }

        val token: String? = AccountDatastore.getDefaultUserToken()

        if (token == null || token.isEmpty()) {
            // not logged-in
            return false
        }

        // The request pairs the logged-in user's token with the FCM token.
        val params: Map<String, String> = mapOf("token" to token, "registration_id" to registrationId)

        try {
            val res = APISync.postMeFcmRegistrationId(params)
            if (!res.success) {
                return false
            }
        } catch (e: APISync.APISyncException) {
            return false
        }

        return true
    }

    /**
     * remove local cached registration id.
     */
    @JvmStatic
    fun resetRegistrationId(context: Context) {
        // Storing null makes the next checkAndUpdateRegistrationId see a mismatch and register
        // again.
        FCMPrefManager.setRegistrationId(context, null)
    }
}

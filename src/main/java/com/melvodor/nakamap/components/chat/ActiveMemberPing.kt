/*
 * Sends a presence ping for one group on the main thread at a Remote Config interval. Each ping
 * carries either the user's own icon or an anonymous placeholder. start() posts the repeating task
 * and registers this object as the preference listener. Each run sends a ping and then reschedules
 * itself on the same handler. A change to the anonymous flag restarts the loop, so the next ping
 * goes out at once with the new icon. release() clears the queue, drops the handler and
 * unregisters the listener.
 */
package com.melvodor.nakamap.components.chat

import android.content.Context
import android.os.Handler
import android.os.Looper

import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.CustomEvent
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.melvodor.libnakamap.SignalingHandler
import com.melvodor.libnakamap.datastore.AccountDatastore
import com.melvodor.libnakamap.net.API
import com.melvodor.nakamap.pref.ActiveMemberPingPrefManager

import kotlin.jvm.JvmStatic

import timber.log.Timber

class ActiveMemberPing(
        val groupId: String,
        val context: Context,
        val signalingHandler: SignalingHandler
) : ActiveMemberPingPrefManager.Listener {

    companion object {
        /** Remote Configでpingの送信間隔を取得するキー */
        const val REMOTE_CONFIG_KEY_INTERVAL_SEC = "indicativeInterval"
        /** pingの送信間隔デフォルト値 */
        const val INTERVAL_SEC_DEFAULT = 30L

        fun getUserIcon(context: Context): String {
            // Anonymous users get a fixed image URL built from the API endpoint's scheme and web
            // authority; everyone else gets the current account's icon.
            return if (ActiveMemberPingPrefManager.isAnonymous(context)) {
                val endpoint = API.getEndpoint()
                endpoint.scheme + "://" + endpoint.webAuthority + "/img/icon/anonymous_user_72.png"

            } else {
                val user = AccountDatastore.getCurrentUser()
                user.icon
            }
        }
    }

    /** pingを定期的に送信するハンドラ */
    private var handler: Handler? = Handler(Looper.getMainLooper())

    /** pingの送信間隔を取得 */
    private val intervalSec: Long = FirebaseRemoteConfig.getInstance().getLong(REMOTE_CONFIG_KEY_INTERVAL_SEC).let {
        // Read once at construction; zero or below falls back to 30 seconds.
        if (it <= 0) INTERVAL_SEC_DEFAULT else it
    }

    /** pingの送信タスク */
    private val pingTask: Runnable = object : Runnable {
        override fun run() {
            signalingHandler.sendMessageForPresence(groupId, getUserIcon(context))
            // Rescheduling goes through the nullable handler, so the loop stops once release()
            // clears it; a 30 s interval posts the next run 30000 ms later.
            handler?.postDelayed(this, intervalSec * 1000)
        }
    }

    /** アクティブメンバーの配信をはじめる */
    fun start() {
        // 既にstart済みの場合は中断する
        handler?.removeCallbacksAndMessages(null)
        // Posting without delay sends the first ping right away rather than after one interval.
        handler?.post(pingTask)

        ActiveMemberPingPrefManager.setIsSentPing(context)
        ActiveMemberPingPrefManager.setListener(context, this)
    }

    /** アクティブメンバーの配信を終了する */
    fun release() {
        handler?.removeCallbacksAndMessages(null)
        // With the handler gone, a later start() or onIsAnonymousChange() posts nothing, so a
        // released instance does not ping again.
        handler = null

        ActiveMemberPingPrefManager.setListener(context, null)
    }

    override fun onIsAnonymousChange() {
        // Clearing first leaves only one ping pending before the immediate one is posted.
        handler?.removeCallbacksAndMessages(null)
        handler?.post(pingTask)
    }

    object Analytics {
        private const val ACTIVE_MEMBER_PING_ANONYMOUS_ON = "ActiveMemberPing Anonymous On"
        private const val ACTIVE_MEMBER_PING_ANONYMOUS_OFF = "ActiveMemberPing Anonymous Off"

        private fun send(customEvent: CustomEvent) {
            Timber.d(customEvent.toString())
            Answers.getInstance().logCustom(customEvent)
        }

        @JvmStatic
        fun log(isAnonymous: Boolean) {
            send(
                    CustomEvent(if (isAnonymous) ACTIVE_MEMBER_PING_ANONYMOUS_ON else ACTIVE_MEMBER_PING_ANONYMOUS_OFF)
            )
        }
    }
}

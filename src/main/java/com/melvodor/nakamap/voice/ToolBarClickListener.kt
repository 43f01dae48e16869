/*
 * Handles taps on the voice chat connect button by reading LiveStreamService and VoiceChatService
 * state and acting through the activity's hangup, startConnect and showDisconnectButton. The
 * button is locked for one second per tap, and switching away from another room's call chains a
 * hangup and a delayed reconnect behind a confirmation dialog.
 */
package com.melvodor.nakamap.voice

import android.app.AlertDialog
import android.os.Handler
import android.view.View
import android.widget.Toast

import com.melvodor.nakamap.R
import com.melvodor.nakamap.live.LiveStreamService

/**
 * 音声チャットのButtonクリック時の処理を条件別に設定するListener。ツールバーのボタン用。
 */
internal class ToolBarClickListener (private val activity: VoiceChatActivity): View.OnClickListener {

    /**
     * ボタンクリック時に呼び出されるメソッド
     * 生放送を行っている時：ToastでNGの旨を表示
     * 通話を行っていない時：通話を開始(startConnect)
     * この画面の通話を行っている時：通話を終了(hangup)
     * 他の通話を行っている時：確認アラートを出す
     * @param v タップされたView
     */
    override fun onClick(v: View) {
        // The re-enable is posted on the click thread's Looper 1000 ms later, so taps within a
        // second are ignored whichever branch runs.
        activity.connectButton.isEnabled = false
        Handler().postDelayed({ -> activity.connectButton.isEnabled = true },1000)
        if (LiveStreamService.isRunning(activity)) {
            Toast.makeText(activity, R.string.lobi_cannot_voice_chat_while_live_streaming, Toast.LENGTH_SHORT).show()
        } else if (VoiceChatService.isRunning(activity)) {
            if(activity.channelId == VoiceChatService.connectingChannel(activity)){
                // hangup(0) posts the service stop with no delay and switches the controls to
                // connect at once; the channel is then reported to npsChecker as a finished call.
                activity.hangup(0)
                activity.npsChecker.onFinishVoiceChatSuccessfully(activity.channelId)
            }else {
                AlertDialog.Builder(activity)
                        .setMessage(R.string.lobi_voice_chat_connect_other_room_anotation)
                        .setPositiveButton(R.string.lobi_ok) { dialog, which ->
                            activity.hangup(0)
                            // hangup(0) posted its stop first, so the stop runs before this 1000
                            // ms callback and the new connection starts after the old service has
                            // been told to stop.
                            Handler().postDelayed({ ->
                                activity.startConnect()
                                activity.showDisconnectButton(activity.connectButton)
                            }, 1000)
                        }
                        .setNegativeButton(R.string.lobi_cancel) { dialog, which -> }
                        .create()
                        .show()
            }
        } else {
            activity.startConnect()
        }
    }
}

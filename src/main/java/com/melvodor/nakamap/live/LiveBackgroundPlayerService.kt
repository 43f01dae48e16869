/*
 * Runs a foreground service that shows a notification while live playback continues in the
 * background. The companion's chatId is the playing flag. start records the id and starts the
 * service only if nothing is playing, and stop clears the id and stops the service only if
 * something is playing. When onStartCommand receives the stop action, the service stops itself.
 * Otherwise it posts the notification on the live background player channel.
 */
package com.melvodor.nakamap.live

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.melvodor.nakamap.R
import com.melvodor.nakamap.notification.NotificationChannelRegister

class LiveBackgroundPlayerService : Service() {

    companion object {
        /**
         * This static value lives for the whole process. Non-null means playing, and this code
         * uses it only as that flag.
         */
        private var chatId: String? = null

        fun start(context: Context, chatId: String) {
            if (!isPlaying()) {
                this.chatId = chatId
                ContextCompat.startForegroundService(context, Intent(context, LiveBackgroundPlayerService::class.java))
            }
        }

        fun stop(context: Context) {
            if (isPlaying()) {
                this.chatId = null
                val intent = Intent(context, LiveBackgroundPlayerService::class.java)
                intent.putExtra(EXTRA_ACTION, ACTION_STOP)
                context.stopService(intent)
            }
        }

        fun isPlaying(): Boolean {
            return chatId != null
        }
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        // An intent carrying ACTION_STOP ends the service without posting a notification.
        intent?.getStringExtra(EXTRA_ACTION)?.let {
            if (it == ACTION_STOP) {
                stopSelf()
                return START_NOT_STICKY
            }
        }

        val notification = NotificationCompat.Builder(this, NotificationChannelRegister.ChannelType.LIVE_BACKGROUND_PLAYER.id).
                setSmallIcon(R.drawable.lobi_icn_launcher_transparent).
                setContentText(getString(R.string.lobi_live_background_player_started)).
                build()

        // After startForegroundService, the service must call startForeground promptly, or the
        // system treats it as a failure.
        startForeground(7000001, notification)

        return START_NOT_STICKY
    }
}

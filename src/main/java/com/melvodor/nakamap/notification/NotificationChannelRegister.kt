/*
 * Registers one notification channel for each ChannelType and copies the app's notification sound
 * into the shared Notifications folder. Only the file's existence tells whether the sound is
 * registered.
 */
package com.melvodor.nakamap.notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.os.Environment
import androidx.core.app.NotificationCompat
import com.melvodor.nakamap.R
import timber.log.Timber
import java.io.File
import java.io.IOException

/**
 * The app's notification channels (Android 8 and later), and its notification sound, which the
 * user can add to the system's notification sounds.
 */
object NotificationChannelRegister {
    private const val NOTIFICATION_SOUND_FILE = "Nakamap.wav"

    /**
     * id is both the channel's id and the builder's channel, so a notification built from a type
     * goes into the channel made for that same type.
     */
    enum class ChannelType(val id: String, private val nameId: Int, private val importance: Int) {
        DEFAULT("default", R.string.lobi_notification_channel_default, NotificationManager.IMPORTANCE_DEFAULT),
        SHOUT("shout", R.string.lobi_notification_channel_shout, NotificationManager.IMPORTANCE_HIGH),
        BADGE("badge", R.string.lobi_notification_channel_badge, NotificationManager.IMPORTANCE_MIN),
        VOICECHAT("voicechat", R.string.lobi_notification_channel_voicechat, NotificationManager.IMPORTANCE_LOW),
        LIVE_NOW("live", R.string.lobi_notification_channel_live, NotificationManager.IMPORTANCE_LOW),
        LIVE_BACKGROUND_PLAYER("live_background_player", R.string.lobi_notification_channel_live_background_player, NotificationManager.IMPORTANCE_LOW);

        /**
         * On systems before Android 8 the builder ignores the channel id.
         */
        fun createNotificationBuilder(context: Context): NotificationCompat.Builder =
            NotificationCompat.Builder(context, id)

        internal fun createChannel(context: Context): NotificationChannel =
            NotificationChannel(id, context.getString(nameId), importance)
    }

    @JvmStatic
    fun createNecessaryChannels(context: Context) {
        // NotificationChannel exists only from Android 8 on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return
        }
        val manager = context.getSystemService(NotificationManager::class.java)!!
        // Creating a channel whose id already exists is allowed, so calling this again does no
        // harm.
        ChannelType.values().forEach { manager.createNotificationChannel(it.createChannel(context)) }
    }

    /**
     * The same path is used for the check and for the copy.
     */
    private fun notificationSoundFile(): File =
        File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), NOTIFICATION_SOUND_FILE)

    @JvmStatic
    fun isRegisteredNotificationSound(): Boolean = notificationSoundFile().exists()

    /**
     * Copies the app's sound to the shared notification sounds. False when it can't be written.
     */
    @JvmStatic
    fun registerNotificationSound(context: Context): Boolean {
        val file = notificationSoundFile()
        return try {
            // A failed mkdirs shows up as an IOException when the file is opened for writing.
            file.parentFile?.mkdirs()
            // An existing file is overwritten.
            context.resources.openRawResource(R.raw.lobi_notification_sound).use { input ->
                file.outputStream().use { input.copyTo(it) }
            }
            true
        } catch (e: IOException) {
            Timber.w(e)
            false
        }
    }
}

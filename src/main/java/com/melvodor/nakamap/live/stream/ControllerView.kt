/*
 * Floats a bubble over other apps that lists recent notifications. Each notification shown through
 * display() is appended to the notifications list, which is capped at three. The rows are redrawn
 * from that list, and the notification's own removal is scheduled on the main-thread handler five
 * seconds later. A voice stamp whose code is already on screen updates its count in place instead
 * of adding a row. onHideControllerView and onDetachedFromWindow both cancel every pending removal
 * through the shared handler, and the latter also shuts the speech engine down.
 */
package com.melvodor.nakamap.live.stream

import android.content.Context
import android.graphics.PixelFormat
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import com.melvodor.libnakamap.model.entity.VoiceStamp
import com.melvodor.nakamap.R
import com.melvodor.nakamap.pref.LivePrefManager

/**
 * The host's floating bubble while a live runs, laid over other apps. It adds itself to the window.
 * It shows the latest notifications (joins, comments, voice stamps grouped as "text × n") for a few
 * seconds each and reads comments aloud when text-to-speech is on. A tap calls the click listener.
 */
class ControllerView(context: Context) : FrameLayout(context) {

    /**
     * Every removal callback goes through this one handler, so removeCallbacksAndMessages(null)
     * cancels all pending removals at once.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val notificationList: LinearLayout
    /**
     * Oldest first. showNotifications draws rows in this order, and display() keeps it at
     * MAX_NOTIFICATIONS entries or fewer.
     */
    private val notifications = mutableListOf<Notification>()
    /**
     * Stays false until the engine's init callback reports SUCCESS; comments arriving before then
     * are shown but never spoken.
     */
    private var isSpeechReady = false
    private val textToSpeech = TextToSpeech(context.applicationContext) { status ->
        isSpeechReady = status == TextToSpeech.SUCCESS
        // Applies the speed preference once the engine is up; the same method runs again when the
        // preference changes.
        changeTextToSpeechSpeed()
    }

    init {
        LayoutInflater.from(context).inflate(R.layout.live_controller_view, this)
        notificationList = findViewById(R.id.live_controller_notifications)
        // TYPE_PHONE is deprecated; it is used only below Android O, where
        // TYPE_APPLICATION_OVERLAY does not exist.
        @Suppress("DEPRECATION")
        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                   else WindowManager.LayoutParams.TYPE_PHONE
        // FLAG_NOT_FOCUSABLE keeps key focus with whatever window lies underneath; TRANSLUCENT
        // lets the layout's transparent parts show through.
        val params = WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                type, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT)
        // Anchored at the top-left corner of the screen.
        params.gravity = Gravity.TOP or Gravity.START
        (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).addView(this, params)
    }

    fun setOnClick(listener: () -> Unit) {
        findViewById<View>(R.id.live_controller_icon).setOnClickListener { listener() }
    }

    /**
     * Drops every row, cancels all scheduled removals, and stops current and queued speech before
     * redrawing the empty list.
     */
    fun onHideControllerView() {
        notifications.clear()
        handler.removeCallbacksAndMessages(null)
        textToSpeech.stop()
        showNotifications()
    }

    fun displayCommentNotification(message: String?) {
        message?.let { display(Notification.Comment(it)) }
    }

    fun displaySystemNotification(message: String?) {
        message?.let { display(Notification.System(it)) }
    }

    fun displayVoiceStampNotification(voiceStamp: VoiceStamp, numVoiceStamps: Int) {
        // A stamp already shown is updated, not re-added: for example, a row for a stamp with
        // count 2 becomes 3. Its five-second timer is not restarted, and nothing is spoken again.
        val shown = notifications.filterIsInstance<Notification.VoiceStamp>().find { it.equalsVoiceStampCode(voiceStamp) }
        if (shown == null) {
            display(Notification.VoiceStamp(voiceStamp, numVoiceStamps))
        } else {
            shown.numVoiceStamps = numVoiceStamps
            showNotifications()
        }
    }

    fun changeTextToSpeechUse() {
        // Turning speech off silences the engine at once; turning it on takes effect from the next
        // notification.
        if (!LivePrefManager.getTextToSpeechUse(context)) textToSpeech.stop()
    }

    fun changeTextToSpeechSpeed() {
        textToSpeech.setSpeechRate(LivePrefManager.getTextToSpeechSpeed(context))
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Cancelling first keeps removal callbacks from redrawing a view that has left the window;
        // shutdown then releases the speech engine.
        handler.removeCallbacksAndMessages(null)
        textToSpeech.shutdown()
    }

    private fun display(notification: Notification) {
        notifications.add(notification)
        // For example, a fourth notification drops the oldest one. That entry's timer later finds
        // nothing to remove and only redraws.
        if (notifications.size > MAX_NOTIFICATIONS) notifications.removeAt(0)
        showNotifications()
        handler.postDelayed({
            notifications.remove(notification)
            showNotifications()
        }, DISPLAY_MILLIS)
        // Speech needs all three: the notification allows it, the engine is ready, and the
        // preference is on.
        if (notification.isSpeechEnabled && isSpeechReady && LivePrefManager.getTextToSpeechUse(context)) {
            val params = Bundle().apply { putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, LivePrefManager.getTextToSpeechVolume(context)) }
            // QUEUE_ADD lets a burst of comments be read one after another rather than cutting
            // each other off.
            textToSpeech.speak(notification.message, TextToSpeech.QUEUE_ADD, params, null)
        }
    }

    private fun showNotifications() {
        // Rows are rebuilt from scratch on each change, which is enough for at most three entries.
        notificationList.removeAllViews()
        notifications.forEach {
            notificationList.addView(TextView(context).apply {
                text = it.message
                setTextColor(it.textColor)
            })
        }
    }

    private companion object {
        const val MAX_NOTIFICATIONS = 3
        const val DISPLAY_MILLIS = 5000L
    }
}

/*
 * Builds the overlay panel from its layout, fills the toolbar with one button per voice stamp
 * kind, and shows short messages that hide themselves. The owner adds the panel to a WindowManager
 * with addToWindow and registers callbacks for stamp taps, toolbar toggling and the back button.
 * postMessage and postVoiceStamp feed text in. The toolbar shows only while it is both opened and
 * stamp-enabled, and the two setters reapply that rule whenever either flag changes.
 */
package com.melvodor.nakamap.voice

import android.content.Context
import android.graphics.PixelFormat
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import com.melvodor.libnakamap.model.entity.VoiceChatVoiceStamp
import com.melvodor.libnakamap.model.entity.VoiceStamp
import com.melvodor.libnakamap.value.ChatValue
import com.melvodor.nakamap.R

/**
 * The panel laid over other apps during a voice chat: the group's new chats and received voice
 * stamps for a few seconds each, a toolbar of voice stamps to send, and a button back to the app.
 */
class VoiceChatFloatingView(context: Context) : FrameLayout(context) {

    /**
     * Bound to the main looper, so the delayed hide runs on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val messageText: TextView
    private val toolbarToggle: TextView
    private val toolbar: LinearLayout
    private var isToolbarOpened = false
    private var isVoiceStampEnabled = false
    private var onToolbarOpenStatusChanged: ((Boolean) -> Unit)? = null
    /**
     * Kept in fields so the owner can set the callbacks after the buttons are built. Each button
     * reads the field at click time.
     */
    private var onVoiceStampItemClick: ((Int, View?, VoiceChatVoiceStamp.Kind) -> Unit)? = null
    private val clearMessage = Runnable { messageText.visibility = View.GONE }

    init {
        LayoutInflater.from(context).inflate(R.layout.voice_chat_floating_view, this)
        messageText = findViewById(R.id.voice_chat_floating_message)
        toolbarToggle = findViewById(R.id.voice_chat_floating_toolbar_toggle)
        toolbar = findViewById(R.id.voice_chat_floating_toolbar)
        // The position passed to the click callback is the kind's index in
        // VoiceChatVoiceStamps.kinds, which is also its place in the toolbar.
        VoiceChatVoiceStamps.kinds.forEachIndexed { position, kind ->
            TextView(context).apply {
                text = kind.text
                setTextColor(0xFFFFFFFF.toInt())
                setPadding(16, 8, 16, 8)
                setOnClickListener { onVoiceStampItemClick?.invoke(position, it, kind) }
            }.let { toolbar.addView(it) }
        }
        toolbarToggle.setOnClickListener {
            // The callback receives the new state after the toolbar's visibility has already been
            // updated.
            setToolbarOpened(!isToolbarOpened)
            onToolbarOpenStatusChanged?.invoke(isToolbarOpened)
        }
        // Stamps start out disabled, so the toggle and the toolbar stay hidden until the owner
        // enables them.
        setVoiceStampEnabled(false)
    }

    fun addToWindow(windowManager: WindowManager) {
        @Suppress("DEPRECATION")
        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                   else WindowManager.LayoutParams.TYPE_PHONE
        val params = WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                type, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT)
        params.gravity = Gravity.TOP or Gravity.START
        windowManager.addView(this, params)
    }

    fun setToolbarOpened(isOpened: Boolean) {
        isToolbarOpened = isOpened
        // Opening while stamps are disabled only records the state. Enabling stamps later shows
        // the toolbar.
        toolbar.visibility = if (isOpened && isVoiceStampEnabled) View.VISIBLE else View.GONE
    }

    fun setVoiceStampEnabled(enabled: Boolean) {
        isVoiceStampEnabled = enabled
        toolbarToggle.visibility = if (enabled) View.VISIBLE else View.GONE
        setToolbarOpened(isToolbarOpened)
    }

    fun setOnBackToLobiClickListener(listener: () -> Unit) {
        findViewById<View>(R.id.voice_chat_floating_back).setOnClickListener { listener() }
    }

    fun setOnVoiceStampItemClickListener(listener: (Int, View?, VoiceChatVoiceStamp.Kind) -> Unit) {
        onVoiceStampItemClick = listener
    }

    fun setOnToolbarOpenStatusChangedListener(listener: (Boolean) -> Unit) {
        onToolbarOpenStatusChanged = listener
    }

    fun postVoiceStamp(userName: String, voiceStamp: VoiceStamp) {
        showMessage("$userName: ${voiceStamp.text}")
    }

    fun postMessage(chatValue: ChatValue) {
        showMessage("${chatValue.user?.name ?: ""}: ${chatValue.message ?: ""}")
    }

    private fun showMessage(message: String) {
        messageText.text = message
        messageText.visibility = View.VISIBLE
        // Removing the pending hide first restarts the 5000 ms timer: a message at 0 s followed by
        // another at 3 s stays visible until 8 s.
        handler.removeCallbacks(clearMessage)
        handler.postDelayed(clearMessage, 5000)
    }
}

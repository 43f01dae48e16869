/*
 * Shows voice-change settings: a toggle that turns pitch shifting on or off, and a panel with a
 * pitch seek bar and a reset button. Each change is first written through VoiceChatPrefManager.
 * The audioMonitor view from the inflated layout is then given the stored pitch, and
 * VoiceChatBroadcaster announces the change. The panel fades in or out with the toggle, and the
 * callback set with setOnDisableVoiceChangeUse runs once the fade-out finishes. Call release when
 * the view is no longer used, so audioMonitor is released.
 */
package com.melvodor.nakamap.voice

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.SeekBar

import com.melvodor.libnakamap.voice.VoiceChatBroadcaster
import com.melvodor.nakamap.R
import com.melvodor.nakamap.pref.VoiceChatPrefManager

import kotlinx.android.synthetic.main.voice_change_monitor_view.view.*

class VoiceChangeMonitorView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr) {
    private val voiceChatBroadcaster = VoiceChatBroadcaster(context)
    private var onDisableVoiceChangeUseListener: (() -> Unit)? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.voice_change_monitor_view, this, true)
        val isVoicePitchUse = VoiceChatPrefManager.getVoicePitchUse(context)
        // The saved flag is applied before the listener is attached, so restoring the state
        // neither writes prefs nor broadcasts.
        voiceChangeUseToggle.isChecked = isVoicePitchUse
        voiceChangeDetailSetting.visibility = if (isVoicePitchUse) View.VISIBLE else View.GONE
        voiceChangeUseToggle.setOnCheckedChangeListener { _, isChecked ->
            VoiceChatPrefManager.setVoicePitchUse(context, isChecked)
            if (isChecked) {
                // The toggle stays disabled until the 200 ms fade-in ends, so it cannot be flipped
                // back mid-animation.
                voiceChangeUseToggle.isEnabled = false
                voiceChangeDetailSetting.visibility = VISIBLE
                voiceChangeDetailSetting
                        .animate()
                        .setDuration(200)
                        .alpha(1F)
                        .withEndAction { voiceChangeUseToggle.isEnabled = true }
                        .start()
            } else {
                voiceChangeDetailSetting
                        .animate()
                        .setDuration(300)
                        .alpha(0F)
                        .withEndAction {
                            onDisableVoiceChangeUseListener?.invoke()
                            // This second animation changes no property; it waits 20 ms, then
                            // hides the panel only if the toggle is still off, so turning it back
                            // on during the fade-out keeps the panel shown.
                            voiceChangeDetailSetting.animate()
                                    .setStartDelay(20)
                                    .withEndAction { if (!voiceChangeUseToggle.isChecked) voiceChangeDetailSetting.visibility = View.GONE }
                                    .start()
                        }.start()
            }
            // The flag was saved above, and setPlaybackParam reads the pitch back from
            // VoiceChatPrefManager rather than from the widgets.
            voiceChatBroadcaster.broadcastToggleVoicePitch()
            setPlaybackParam()
        }
        voicePitchIndicator.progress = convertToSeekBarProgress(VoiceChatPrefManager.getVoicePitchValue(context))
        voicePitchIndicator.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                // Pitch is stored, applied and broadcast only when the drag ends, not on each
                // progress step.
                VoiceChatPrefManager.setVoicePitchValue(context, convertToPitch(seekBar.progress))
                setPlaybackParam()
                voiceChatBroadcaster.broadcastVoicePitchChange()
            }
        })
        resetVoicePitch.setOnClickListener {
            voicePitchIndicator.progress = convertToSeekBarProgress(1f)
            VoiceChatPrefManager.setVoicePitchValue(context, 1f)
            setPlaybackParam()
            voiceChatBroadcaster.broadcastVoicePitchChange()
        }
        setPlaybackParam()
    }

    fun release() {
        audioMonitor.release()
    }

    fun setOnDisableVoiceChangeUse(listener: () -> Unit) {
        onDisableVoiceChangeUseListener = listener
    }

    private fun setPlaybackParam() {
        audioMonitor.setPlaybackParam(VoiceChatPrefManager.getVoicePitchValue(context))
    }

    // Seek bar progress 0 corresponds to pitch 0.5, each step adds 0.01
    private fun convertToPitch(progress: Int): Float = (progress * 0.01 + 0.5).toFloat()

    // Inverse of convertToPitch: pitch 1.0 gives 1.0 * 100 - 50 = 50, and progress 50 maps back to
    // 50 * 0.01 + 0.5 = 1.0.
    private fun convertToSeekBarProgress(pitch: Float): Int = (pitch * 100 - 50).toInt()
}

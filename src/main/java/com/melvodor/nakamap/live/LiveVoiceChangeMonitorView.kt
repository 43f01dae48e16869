/*
 * Binds a toggle and a seek bar to the stored voice-change settings, and keeps audioMonitor's
 * playback pitch in sync with them. Each user change is written to LivePrefManager first; then a
 * local broadcast is sent and setPlaybackParam re-reads the pitch from preferences. This is why
 * the save must come before setPlaybackParam. Callers must call release when the view is done, to
 * free audioMonitor.
 */
package com.melvodor.nakamap.live

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.SeekBar

import androidx.core.content.ContextCompat

import com.melvodor.nakamap.R
import com.melvodor.nakamap.pref.LivePrefManager

import kotlinx.android.synthetic.main.voice_change_monitor_view.view.*

/**
 * ボイス加工の ON/OFF とピッチを設定し、加工後の音声をモニターする View.
 */
class LiveVoiceChangeMonitorView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr) {

    init {
        LayoutInflater.from(context).inflate(R.layout.voice_change_monitor_view, this, true)

        // Restores the saved on/off state before the listener is attached, so this assignment does
        // not save or broadcast anything.
        voiceChangeUseToggle.isChecked = LivePrefManager.getVoiceChangeUse(context)
        // The label is dark when voice change is on and greyed when it is off; the listener below
        // repeats this rule on every change.
        voiceChangeUseLabel.setTextColor(ContextCompat.getColor(context, if (voiceChangeUseToggle.isChecked) R.color.lobi_black_transparent_100 else R.color.lobi_gray_transparent_50))
        voiceChangeUseToggle.setOnCheckedChangeListener { _, isChecked ->
            voiceChangeUseLabel.setTextColor(ContextCompat.getColor(context, if (isChecked) R.color.lobi_black_transparent_100 else R.color.lobi_gray_transparent_50))
            LivePrefManager.setVoiceChangeUse(context, isChecked)

            LiveLocalBroadcaster.broadcastVoiceChangeUse(context)
            setPlaybackParam()
        }

        voicePitchIndicator.progress = convertToSeekBarProgress(LivePrefManager.getVoicePitchValue(context))
        voicePitchIndicator.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }

            // The pitch is saved only when the drag ends, so intermediate positions are never
            // written or broadcast.
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                LivePrefManager.setVoicePitchValue(context, convertToPitch(seekBar.progress))
                setPlaybackParam()

                LiveLocalBroadcaster.broadcastVoicePitchValue(context)
            }
        })
        resetVoicePitch.setOnClickListener {
            // A pitch of 1f maps to progress 50 (1 × 100 − 50).
            voicePitchIndicator.progress = convertToSeekBarProgress(1f)
            LivePrefManager.setVoicePitchValue(context, 1f)
            setPlaybackParam()

            LiveLocalBroadcaster.broadcastVoicePitchValue(context)
        }

        // Initial sync, so the monitor starts at the stored pitch even if the user touches
        // nothing.
        setPlaybackParam()
    }

    fun release() {
        audioMonitor.release()
    }

    private fun setPlaybackParam() {
        // Reads the pitch from preferences rather than from the seek bar, so callers must save the
        // value before calling this.
        audioMonitor.setPlaybackParam(LivePrefManager.getVoicePitchValue(context))
    }

    // Linear map of 0.01 pitch per step, offset by 0.5: progress 0 gives 0.5, 50 gives 1.0 and 100
    // gives 1.5.
    private fun convertToPitch(progress: Int): Float {
        return (progress * 0.01 + 0.5).toFloat()
    }

    private fun convertToSeekBarProgress(pitch: Float): Int {
        // Inverse of convertToPitch; toInt truncates, so a pitch of 0.567 gives 6.7, which becomes
        // progress 6.
        return (pitch * 100 - 50).toInt()
    }
}

/*
 * Shows a voice-chat sound settings screen where two sliders and a switch are loaded from
 * VoiceChatPrefManager, and each user change is saved back and then announced through a
 * VoiceChatBroadcaster. onCreate inflates the layout before creating the broadcaster and wiring
 * the views, so the findViewById lookups resolve and the listeners can reach the broadcaster
 * field. Slider values are saved and broadcast only when a drag ends, not on every step. The
 * voice-change monitor view is released in onDestroy.
 */
package com.melvodor.nakamap.voice

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.WindowManager
import android.widget.ScrollView
import android.widget.SeekBar

import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import com.melvodor.libnakamap.voice.VoiceChatBroadcaster
import com.melvodor.nakamap.R
import com.melvodor.nakamap.activity.common.BaseActivity
import com.melvodor.nakamap.application.NakamapApplication
import com.melvodor.nakamap.pref.VoiceChatPrefManager

class VoiceChatControlPanelActivity : BaseActivity() {
    /**
     * Assigned in onCreate before setupViews registers the listeners that use it, so every
     * listener callback finds it set.
     */
    private lateinit var voiceChatBroadcaster: VoiceChatBroadcaster

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.lobi_voice_chat_control_panel_activity)
        voiceChatBroadcaster = VoiceChatBroadcaster(application as NakamapApplication)
        setupStatusBar()
        setupViews()
    }

    override fun onDestroy() {
        super.onDestroy()
        findViewById<VoiceChangeMonitorView>(R.id.voiceChangeMonitor).release()
    }

    private fun setupStatusBar() {
        with(window) {
            clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            // statusBarColor only takes effect when FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is set and
            // FLAG_TRANSLUCENT_STATUS is cleared, which is why those two calls come first.
            statusBarColor = ContextCompat.getColor(this@VoiceChatControlPanelActivity, R.color.lobi_background_dark)
        }
    }

    private fun setupViews() {
        initToolBar(findViewById<Toolbar>(R.id.voiceChatControlPanelToolbar))
        setActionBarTitle(getString(R.string.lobi_voice_chat_sound_setting))

        // The saved value is applied before the listener is attached, and onStopTrackingTouch
        // fires only after a touch drag, so restoring it is neither re-saved nor broadcast.
        findViewById<SeekBar>(R.id.micSensitivityIndicator).progress = VoiceChatPrefManager.getVoiceChatMicVolume(this)
        findViewById<SeekBar>(R.id.micSensitivityIndicator).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {}
            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            // Runs once per drag with the final position: dragging from 30 to 70 writes and
            // broadcasts 70 once, not each value in between.
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                VoiceChatPrefManager.setVoiceChatMicVolume(this@VoiceChatControlPanelActivity, seekBar.progress)
                voiceChatBroadcaster.broadcastChangeOwnMicSensitivity(seekBar.progress)
            }
        })

        findViewById<SeekBar>(R.id.playBackVolumeIndicator).progress = VoiceChatPrefManager.getVoiceChatSpeakerVolume(this)
        findViewById<SeekBar>(R.id.playBackVolumeIndicator).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {}
            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                VoiceChatPrefManager.setVoiceChatSpeakerVolume(this@VoiceChatControlPanelActivity, seekBar.progress)
                voiceChatBroadcaster.broadcastChangeOwnSpeakerVolume(seekBar.progress)
            }
        })

        // The saved state is restored before the listener is attached, so it does not trigger a
        // save or broadcast.
        findViewById<SwitchCompat>(R.id.floatingViewVisibilityToggle).isChecked = VoiceChatPrefManager.isFloatingViewVisibility(this)
        findViewById<SwitchCompat>(R.id.floatingViewVisibilityToggle).setOnCheckedChangeListener { _, isChecked ->
            VoiceChatPrefManager.setFloatingViewVisibility(this, isChecked)
            // The broadcast carries no value, and the preference is written first so the stored
            // state is already updated when it goes out.
            voiceChatBroadcaster.broadcastToggleFloatingViewVisibility()
        }

        // Scroll back to the top when voice change gets disabled
        findViewById<VoiceChangeMonitorView>(R.id.voiceChangeMonitor).setOnDisableVoiceChangeUse {
            findViewById<ScrollView>(R.id.controlPanelScrollView).smoothScrollTo(0, 0)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The toolbar's up arrow arrives as android.R.id.home, and finishing returns to the
            // previous screen.
            android.R.id.home -> {
                finish()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    companion object {
        @JvmStatic
        fun startActivity(context: Context) {
            val intent = Intent(context, VoiceChatControlPanelActivity::class.java)
            // Needed when the context is not an Activity, such as the application or a service,
            // where starting an activity without this flag throws.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(intent)
        }
    }
}

/*
 * Screen where the live host adjusts audio settings: microphone volume, text-to-speech on/off with
 * its volume and speed, and voice stamp options. setupViews loads each control from
 * LivePrefManager, and each listener writes the new value back to the same preference. Some
 * changes are also pushed to the running live session, either as a LiveLocalBroadcaster message or
 * through SignalingConnection. onCreate must set the layout before setupViews, because every
 * lookup there goes through findViewById on that layout.
 */
package com.melvodor.nakamap.live

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import com.melvodor.libnakamap.utils.ViewUtils
import com.melvodor.nakamap.R
import com.melvodor.nakamap.activity.common.BaseActivity
import com.melvodor.nakamap.live.stream.SignalingConnection
import com.melvodor.nakamap.model.firebase.remoteconfig.RemoteConfig
import com.melvodor.nakamap.pref.LivePrefManager
import com.melvodor.nakamap.utils.LiveHelper

class LiveControlPanelActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.lobi_live_control_panel_activity)
        setupStatusBar()
        setupViews()
    }

    /**
     * The translucent flag has to be cleared and FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS added,
     * otherwise the window ignores statusBarColor.
     */
    private fun setupStatusBar() {
        val window = window
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = ContextCompat.getColor(this, R.color.lobi_background_dark)
    }

    private fun setupViews() {
        initToolBar(findViewById<Toolbar>(R.id.lobi_live_toolbar))
        setActionBarTitle(getString(R.string.lobi_voice_chat_sound_setting))

        val indicator = findViewById<SeekBar>(R.id.lobi_live_manual_setting_indicator)
        val context: Context = this
        // Mic volume is stored as the raw SeekBar progress, so the preference and the bar share
        // one integer range.
        indicator.progress = LivePrefManager.getLiveMicVolume(context)
        indicator.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {

            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {

            }

            // Saving and broadcasting happen only when the drag ends, so a drag from 20 to 80
            // writes once with 80 instead of once per step.
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                val progress = seekBar.progress
                LivePrefManager.setLiveMicVolume(this@LiveControlPanelActivity, progress)
                LiveLocalBroadcaster.broadcastMicInput(this@LiveControlPanelActivity, progress)
            }
        })

        // テキスト読み上げ
        findViewById<SwitchCompat>(R.id.textToSpeechUseButton).isChecked = LivePrefManager.getTextToSpeechUse(context)
        // The label is dimmed while the switch is off; initial states are set before any listener
        // is attached, so loading them neither saves nor broadcasts.
        findViewById<TextView>(R.id.textToSpeechUseLabel)
                .setTextColor(ContextCompat.getColor(context, if (findViewById<SwitchCompat>(R.id.textToSpeechUseButton).isChecked) R.color.lobi_black_transparent_100 else R.color.lobi_gray_transparent_50))
        findViewById<LinearLayout>(R.id.textToSpeechDetailSetting).visibility = if (LivePrefManager.getTextToSpeechUse(context)) View.VISIBLE else View.GONE
        // The preference is saved before the broadcast at the end, because the TEXT_TO_SPEECH_USE
        // intent carries no on/off value of its own.
        findViewById<SwitchCompat>(R.id.textToSpeechUseButton).setOnCheckedChangeListener { buttonView, isChecked ->
            findViewById<TextView>(R.id.textToSpeechUseLabel)
                    .setTextColor(ContextCompat.getColor(context, if (findViewById<SwitchCompat>(R.id.textToSpeechUseButton).isChecked) R.color.lobi_black_transparent_100 else R.color.lobi_gray_transparent_50))
            LivePrefManager.setTextToSpeechUse(this@LiveControlPanelActivity, isChecked)
            if (isChecked) {
                // The switch stays disabled for the 200 ms fade-in and is re-enabled in the end
                // action, so it cannot be turned off while the panel is still appearing.
                findViewById<SwitchCompat>(R.id.textToSpeechUseButton).isEnabled = false
                // The panel must be VISIBLE before animating, since a GONE view shows nothing;
                // after an earlier fade-out it starts from alpha 0.
                findViewById<LinearLayout>(R.id.textToSpeechDetailSetting).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.textToSpeechDetailSetting).animate().setDuration(200).alpha(1f).withEndAction { findViewById<SwitchCompat>(R.id.textToSpeechUseButton).isEnabled = true }.start()
            } else {
                // The panel fades over 300 ms and only then becomes GONE, so the layout collapses
                // after the fade rather than at its start.
                findViewById<LinearLayout>(R.id.textToSpeechDetailSetting).animate().setDuration(300).alpha(0f).withEndAction { findViewById<LinearLayout>(R.id.textToSpeechDetailSetting).visibility = View.GONE }.start()
            }
            LiveLocalBroadcaster.broadcastTextToSpeechUse(this@LiveControlPanelActivity)
        }
        // Volume is a float scaled by 100 for the bar: a stored 0.75 shows as 75, a stored 0.755
        // truncates to 75, and releasing at 40 stores 0.4.
        findViewById<SeekBar>(R.id.textToSpeechVolumeIndicator).progress = (LivePrefManager.getTextToSpeechVolume(context) * 100).toInt()
        findViewById<SeekBar>(R.id.textToSpeechVolumeIndicator).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {}
            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                seekBar?.let {
                    LivePrefManager.setTextToSpeechVolume(context, it.progress.toFloat() / 100)
                } ?: throw NullPointerException()
            }
        })
        // Speed uses a factor of 10 instead: a stored 1.5 shows as progress 15, and releasing at
        // 15 stores 1.5 again before the speed broadcast.
        findViewById<SeekBar>(R.id.textToSpeechSpeedIndicator).progress = (LivePrefManager.getTextToSpeechSpeed(context) * 10).toInt()
        findViewById<SeekBar>(R.id.textToSpeechSpeedIndicator).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {}
            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                seekBar?.let {
                    LivePrefManager.setTextToSpeechSpeed(context, it.progress.toFloat() / 10)
                    LiveLocalBroadcaster.broadcastTextToSpeechSpeed(this@LiveControlPanelActivity)
                } ?: throw NullPointerException()
            }
        })

        // ボイススタンプ
        val isVoiceStampEnabled = ViewUtils.visibleOrGone(RemoteConfig.isLiveVoiceStampEnabled())
        // The remote config flag yields one visibility value shared by the label and the settings
        // block, so both are shown or both are GONE.
        findViewById<TextView>(R.id.voiceStampSettingsLabel).visibility = isVoiceStampEnabled
        findViewById<LinearLayout>(R.id.voiceStampSettings).visibility = isVoiceStampEnabled
        findViewById<SwitchCompat>(R.id.allowVoiceStampSwitch).isChecked = LivePrefManager.isVoiceStampAllowed(context)
        // The new setting is saved first and then sent to the live session; if SignalingConnection
        // has no instance, nothing is sent and only the preference changes.
        findViewById<SwitchCompat>(R.id.allowVoiceStampSwitch).setOnCheckedChangeListener { buttonView, isChecked ->
            LivePrefManager.setVoiceStampAllowed(this@LiveControlPanelActivity, isChecked)
            // The sound option is enabled only while stamps are allowed; the same rule is applied
            // at load time right after this listener is set.
            findViewById<LinearLayout>(R.id.enableVoiceStampSound).isEnabled = isChecked
            // 設定変更を配信に送信
            SignalingConnection.instance?.sendLiveInformation()
        }
        findViewById<LinearLayout>(R.id.enableVoiceStampSound).isEnabled = findViewById<SwitchCompat>(R.id.allowVoiceStampSwitch).isChecked
        findViewById<SwitchCompat>(R.id.enableVoiceStampSoundSwitch).isChecked = LivePrefManager.isVoiceStampSoundEnabled(context)
        findViewById<SwitchCompat>(R.id.enableVoiceStampSoundSwitch).setOnCheckedChangeListener { buttonView, isChecked -> LivePrefManager.setVoiceStampSoundEnabled(this@LiveControlPanelActivity, isChecked) }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The voice change monitor view is released only when LiveHelper.isAvailableLive() reports
        // true.
        if (LiveHelper.isAvailableLive()) {
            findViewById<LiveVoiceChangeMonitorView>(R.id.voiceChangeMonitor).release()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        // The toolbar's up button closes this screen; other items go to BaseActivity.
        if (id == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }


    companion object {
        /**
         * JvmStatic lets Java callers write LiveControlPanelActivity.startActivity(context)
         * without the Companion reference.
         */
        @JvmStatic
		fun startActivity(context: Context) {
            val intent = Intent(context, LiveControlPanelActivity::class.java)
            context.startActivity(intent)
        }
    }
}

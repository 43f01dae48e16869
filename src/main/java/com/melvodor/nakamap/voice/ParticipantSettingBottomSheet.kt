/*
 * Shows a bottom sheet with voice settings for one participant. show packs the participant's id,
 * uid, name, icon and the caller's current mute state into arguments, and onCreateDialog reads
 * them back and binds the views. The mute switch and the volume bar each save the choice in
 * VoiceChatPrefManager, keyed by uid, and broadcast it through VoiceChatBroadcaster, keyed by
 * participantId. The starting mute state comes from the arguments, while the starting volume is
 * read from prefs. Volume is saved only when a drag ends.
 */
package com.melvodor.nakamap.voice

import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.melvodor.libnakamap.SignalingHandler
import com.melvodor.libnakamap.value.VoiceChatParticipantValue
import com.melvodor.libnakamap.voice.VoiceChatBroadcaster
import com.melvodor.nakamap.R
import com.melvodor.nakamap.activity.profile.ProfileTopActivity
import com.melvodor.nakamap.application.NakamapApplication
import com.melvodor.nakamap.components.ImageLoaderCircleView
import com.melvodor.nakamap.config.AgoraConfig
import com.melvodor.nakamap.pref.VoiceChatPrefManager

class ParticipantSettingBottomSheet : BottomSheetDialogFragment() {

    /**
     * Bundle keys written by show and read in onCreateDialog; both sides must use the same keys.
     */
    private val PARTICIPANT_ID_TAG = "participantId"
    private val PARTICIPANT_UID_TAG = "uid"
    private val PARTICIPANT_ICON_TAG = "icon"
    private val PARTICIPANT_NAME_TAG = "name"
    private val PARTICIPANT_MUTE_TAG = "mute"

    /**
     * Created in onCreateDialog; the listeners that use it are attached only after that.
     */
    private lateinit var voiceChatBroadcaster: VoiceChatBroadcaster
    private var signalingHandler: SignalingHandler? = null

    companion object {
        @JvmStatic
        fun show(activity: FragmentActivity, participant: VoiceChatParticipantValue, mute: Boolean) {
            ParticipantSettingBottomSheet().apply {
                arguments = Bundle().apply {
                    putInt(PARTICIPANT_ID_TAG, participant.participantId)
                    putString(PARTICIPANT_UID_TAG, participant.uid)
                    putString(PARTICIPANT_NAME_TAG, participant.name)
                    putString(PARTICIPANT_ICON_TAG, participant.icon)
                    putBoolean(PARTICIPANT_MUTE_TAG, mute)
                }
            }.show(activity.supportFragmentManager, "PARTICIPANT_SETTING_TAG")
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The content view must be set before the findViewById lookups below, which search this
        // layout.
        val dialog = super.onCreateDialog(savedInstanceState).apply {
            setContentView(R.layout.lobi_voice_chat_participant_setting_bottom_sheet)
        }

        // Dependencies
        val app = dialog.context.applicationContext as NakamapApplication
        voiceChatBroadcaster = VoiceChatBroadcaster(app)
        signalingHandler = SignalingHandler.getInstance(app, AgoraConfig.agoraAppId)

        // Args
        val args = arguments!!
        // getInt returns 0 if the key is absent.
        val participantId = args.getInt(PARTICIPANT_ID_TAG)
        val uid = args.getString(PARTICIPANT_UID_TAG)
        val icon = args.getString(PARTICIPANT_ICON_TAG)
        val name = args.getString(PARTICIPANT_NAME_TAG)
        val mute = args.getBoolean(PARTICIPANT_MUTE_TAG)

        // Icon
        val iconView = dialog.findViewById<ImageLoaderCircleView>(R.id.lobi_voice_chat_participant_icon)
        // A null icon leaves the view's default image in place.
        if (icon != null) {
            iconView.loadImage(icon)
        }

        // Name
        val nameView = dialog.findViewById<TextView>(R.id.lobi_voice_chat_participant_name)
        nameView.text = name

        // Link to profile
        dialog.findViewById<View>(R.id.lobi_voice_chat_participant_item).setOnClickListener {
            ProfileTopActivity.startProfile(dialog.context, uid)
        }

        // Mute
        val muteSwitch = dialog.findViewById<Switch>(R.id.lobi_voice_chat_participant_mute)
        muteSwitch.isChecked = mute
        // The listener is attached after isChecked is set, so the initial value is not saved or
        // broadcast.
        muteSwitch.setOnCheckedChangeListener { _, isChecked ->
            VoiceChatPrefManager.setVoiceParticipantMute(dialog.context, uid, isChecked)
            voiceChatBroadcaster.broadcastToggleParticipantMute(participantId, isChecked)
        }

        // Volume
        val bar = dialog.findViewById<SeekBar>(R.id.lobi_voice_chat_participant_volume)
        val volume = VoiceChatPrefManager.getVoiceParticipantVolume(dialog.context, uid)
        // For example, a saved volume of 40 starts the bar at 40; dragging to 75 and releasing
        // saves 75 and broadcasts 75.
        bar.progress = volume
        bar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                VoiceChatPrefManager.setVoiceParticipantVolume(dialog.context, uid, seekBar.progress)
                voiceChatBroadcaster.broadcastChangeParticipantGainVolume(participantId, seekBar.progress)
            }

            // Values during a drag are ignored; only the final one in onStopTrackingTouch is used.
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {

            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {

            }
        })

        return dialog
    }
}

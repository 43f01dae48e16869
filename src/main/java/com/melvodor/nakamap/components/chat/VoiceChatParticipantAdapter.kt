/*
 * Backs a ListView of voice chat participants by pairing the participant list with per-participant
 * settings keyed by participantId. getView lazily builds each participant's setting through
 * createParticipantSetting, then draws the mic, speaker, mute and talk-indicator state from it.
 * The update methods change a setting and call notifyDataSetChanged so the list redraws from it. A
 * talk indicator is an AlphaAnimation held in the setting. It is started on each bind and dropped
 * when mic or sound turns off, when mute turns on, or when the animation ends.
 */
package com.melvodor.nakamap.components.chat

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView

import com.melvodor.libnakamap.datastore.AccountDatastore
import com.melvodor.libnakamap.value.VoiceChatParticipantSettingValue
import com.melvodor.libnakamap.value.VoiceChatParticipantValue
import com.melvodor.nakamap.R
import com.melvodor.nakamap.components.ImageLoaderCircleView
import com.melvodor.nakamap.pref.VoiceChatPrefManager
import com.melvodor.nakamap.search.LobiBaseListAdapter
import com.melvodor.nakamap.voice.VoiceChatService

class VoiceChatParticipantAdapter : LobiBaseListAdapter<VoiceChatParticipantValue>() {

    /**
     * Participants in display order; getItems hands out this same list, so changes made through it
     * show on the next redraw.
     */
    private val voiceChatParticipantValues = arrayListOf<VoiceChatParticipantValue>()

    private var showControl = true
    /**
     * Settings by participantId, created on first bind; clearItems leaves them in place, and the
     * shown code never removes an entry.
     */
    private val participantSettings = linkedMapOf<Int, VoiceChatParticipantSettingValue>()

    /**
     * Rows are recycled: a new row gets a view holder stored in its tag, and a reused row reads
     * the holder back.
     */
    override fun getView(position: Int, view: View?, parent: ViewGroup): View {
        var convertView = view
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.context).inflate(R.layout.lobi_voice_chat_participant_list_item, null)
            val viewHolder = VoiceChatParticipantItemViewHolder(convertView)
            convertView.tag = viewHolder
        }

        val participantId = voiceChatParticipantValues[position].participantId
        // Runs before any setting is read, so that every lookup below finds an entry for this
        // participant.
        val participantSetting = createParticipantSetting(convertView.context, participantId)
        val holder = convertView.tag as VoiceChatParticipantItemViewHolder
        // The holder sets mic and speaker visibility from the participant's own flags; the two
        // checks below then overwrite them with the setting, which holds later update calls.
        holder.setVoiceChatParticipant(voiceChatParticipantValues[position], showControl)
        // The row's own click listener consumes the click, so it is forwarded to the ListView to
        // keep its item click listener firing, with id 0.
        convertView!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                (parent as ListView).performItemClick(v, position, 0)
            }
        })

        // The stored animation restarts on every bind, so a redraw before it ends replays the fade
        // from its starting alpha.
        if (participantSetting.talkIndicator != null) {
            holder.talkIndicator.setAlpha(1f)
            holder.talkIndicator.startAnimation(participantSetting.talkIndicator!!)
        }

        val isMicEnabled = participantSetting.micEnabled
        holder.micDisableSetting.setVisibility(if (isMicEnabled) View.GONE else View.VISIBLE)

        val isSoundEnabled = participantSetting.soundEnabled
        holder.speakerDisableSetting.setVisibility(if (isSoundEnabled) View.GONE else View.VISIBLE)

        val isForceMute = participantSetting.forceMute
        val isMe = AccountDatastore.getCurrentUser().uid == voiceChatParticipantValues[position].uid
        val isChatServiceRunning = VoiceChatService.isRunning(convertView.context)
        // The mute frame appears only for a forced-muted participant other than the current user,
        // and only while the voice chat service is running.
        holder.mute.visibility = if (isForceMute && !isMe && isChatServiceRunning) View.VISIBLE else View.GONE
        return convertView
    }

    /**
     * Does nothing for a participant not yet bound, since only getView creates settings; turning
     * the mic off also drops any running talk indicator.
     */
    fun updateMicSetting(participant: Int, on: Boolean) {
        if (participantSettings[participant] == null)
            return

        if (!on) {
            participantSettings[participant]?.talkIndicator = null
        }

        participantSettings.get(participant)!!.micEnabled = on
        notifyDataSetChanged()
    }

    /**
     * Same rules as updateMicSetting, applied to the speaker flag.
     */
    fun updateSoundSetting(participant: Int, on: Boolean) {
        if (participantSettings[participant] == null)
            return

        if (!on) {
            participantSettings.get(participant)?.talkIndicator = null
        }
        participantSettings.get(participant)!!.soundEnabled = on
        notifyDataSetChanged()
    }

    /**
     * Muting clears the talk indicator; unmuting leaves it as it is.
     */
    fun updateMuteSetting(participant: Int, on: Boolean) {
        if (participantSettings[participant] == null)
            return

        if (on) {
            participantSettings.get(participant)?.talkIndicator = null
        }
        participantSettings.get(participant)!!.forceMute = on
        notifyDataSetChanged()
    }

    /**
     * Only resets the flags; the list redraws on the next notifyDataSetChanged.
     */
    fun cleanMuteSetting() {
        for (setting in participantSettings.entries) {
            setting.value.forceMute = false
        }
    }

    /**
     * A disabled mic, disabled sound or a forced mute clears the indicator and redraws instead of
     * animating.
     */
    fun updateTalkIndicator(participant: Int, indicationValue: Float) {

        if (participantSettings[participant] == null)
            return

        if (!participantSettings[participant]!!.micEnabled) {
            participantSettings.get(participant)?.talkIndicator = null
            notifyDataSetChanged()
            return
        }

        if (!participantSettings[participant]!!.soundEnabled) {
            participantSettings.get(participant)?.talkIndicator = null
            notifyDataSetChanged()
            return
        }

        if (participantSettings[participant]!!.forceMute) {
            participantSettings.get(participant)?.talkIndicator = null
            notifyDataSetChanged()
            return
        }

        // A zero level leaves any current animation running untouched.
        if (indicationValue == 0f) {
            return
        }

        // Fades from the reported level to transparent, taking two seconds at full level: 0.5
        // starts at alpha 0.5 and lasts 1000 ms.
        val animation = AlphaAnimation(indicationValue, 0f)
        animation.duration = (2000 * indicationValue).toLong()
        animation.fillAfter = true
        animation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {

            }

            // Clearing on end keeps later binds from replaying a finished fade.
            override fun onAnimationEnd(animation: Animation) {
                participantSettings.get(participant)?.talkIndicator = null
                notifyDataSetChanged()
            }

            override fun onAnimationRepeat(animation: Animation) {

            }
        })
        participantSettings.get(participant)?.talkIndicator = animation
        notifyDataSetChanged()
    }

    /**
     * A participant that has never been bound counts as not muted.
     */
    fun getMuteStatus(position: Int): Boolean? {
        val participantId = voiceChatParticipantValues[position].participantId
        if (participantSettings[participantId] == null) {
            return false
        }
        return participantSettings[participantId]!!.forceMute
    }

    /**
     * The position doubles as the row id.
     */
    override fun getItemId(i: Int): Long {
        return i.toLong()
    }

    override fun getItems(): MutableList<VoiceChatParticipantValue> {
        return voiceChatParticipantValues
    }

    override fun getItem(position: Int): VoiceChatParticipantValue {
        return voiceChatParticipantValues[position]
    }

    override fun getCount(): Int {
        return voiceChatParticipantValues.size
    }

    override fun clearItems() {
        voiceChatParticipantValues.clear()
        notifyDataSetChanged()
    }

    override fun addItems(list: List<VoiceChatParticipantValue>) {
        voiceChatParticipantValues.addAll(list)
        notifyDataSetChanged()
    }

    fun hideController() {
        this.showControl = false
    }

    fun showController() {
        this.showControl = true
    }

    /**
     * Moves the current user to the top of the list and does not redraw by itself; it does nothing
     * if the current user is not in the list.
     */
    fun ordered() {
        val user = AccountDatastore.getCurrentUser()
        val callingUser = voiceChatParticipantValues.firstOrNull { v -> user.uid == v.uid }
        callingUser?.let {
            voiceChatParticipantValues.remove(it)
            voiceChatParticipantValues.add(0, it)
        }
    }

    /**
     * Seeds a new setting from the participant's mic and speaker flags and from the mute saved for
     * their uid. The participantId must match someone in the list, otherwise no entry is made and
     * the final lookup throws.
     */
    fun createParticipantSetting(context: Context, participantId: Int): VoiceChatParticipantSettingValue {
        if (participantSettings[participantId] == null) {
            val voiceChatParticipant = voiceChatParticipantValues.firstOrNull() { v -> v.participantId == participantId }

            voiceChatParticipant?.let {
                participantSettings[participantId] = VoiceChatParticipantSettingValue()
                participantSettings[participantId]!!.micEnabled = it.mic
                participantSettings[participantId]!!.soundEnabled = it.speaker
                participantSettings[participantId]!!.forceMute = VoiceChatPrefManager.getVoiceParticipantMute(context, it.uid)
            }
        }
        return participantSettings[participantId]!!
    }

    /**
     * Caches the row's child views once per inflated row so binding skips repeated findViewById
     * calls.
     */
    private class VoiceChatParticipantItemViewHolder(view: View) {

        val userName: TextView
        val userIcon: ImageLoaderCircleView
        val talkIndicator: ImageView
        val micDisableSetting: View
        val speakerDisableSetting: View
        val mute: View
        val miscSetting: View

        init {
            userName = view.findViewById(R.id.lobi_voice_chat_participant_name) as TextView
            userIcon = view.findViewById(R.id.lobi_voice_chat_participant_icon) as ImageLoaderCircleView
            talkIndicator = view.findViewById(R.id.voice_chat_talk_indicator) as ImageView
            micDisableSetting = view.findViewById(R.id.voice_chat_mic_setting)
            speakerDisableSetting = view.findViewById(R.id.voice_chat_speaker_setting)
            miscSetting = view.findViewById(R.id.voice_chat_misc_setting)
            mute = view.findViewById(R.id.voice_chat_mute_frame)
        }

        fun setVoiceChatParticipant(voiceChatParticipant: VoiceChatParticipantValue, showControl: Boolean) {
            userIcon.loadImage(voiceChatParticipant.icon)
            userName.text = voiceChatParticipant.name

            // controls are hidden for the current user or when disabled
            val callingUser = AccountDatastore.getCurrentUser()
            if (!showControl || TextUtils.equals(voiceChatParticipant.uid, callingUser.uid)) {
                miscSetting.visibility = View.GONE
            } else {

                // These values only hold until getView overwrites them with the participant's
                // setting.
                micDisableSetting.visibility = if (voiceChatParticipant.mic) View.GONE else View.VISIBLE
                speakerDisableSetting.visibility = if (voiceChatParticipant.speaker) View.GONE else View.VISIBLE

                miscSetting.visibility = View.VISIBLE
            }
        }
    }
}

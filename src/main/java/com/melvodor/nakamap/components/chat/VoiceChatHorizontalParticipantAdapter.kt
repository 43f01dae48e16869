/*
 * Backs a horizontal list of voice-chat participants: getView inflates or reuses a row, binds the
 * participant's icon and starts any pending talk animation on the row's indicator. Per-participant
 * settings (mic, sound, forced mute and the current talk animation) live in a map keyed by
 * participant id. An entry is created the first time that participant's row is drawn, so the
 * update methods ignore participants whose rows have not yet been drawn. Each update method
 * changes the map and calls notifyDataSetChanged, and the redraw picks up the new state.
 */
package com.melvodor.nakamap.components.chat

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.ImageView
import com.melvodor.libnakamap.datastore.AccountDatastore
import com.melvodor.libnakamap.value.VoiceChatParticipantSettingValue
import com.melvodor.libnakamap.value.VoiceChatParticipantValue
import com.melvodor.nakamap.R
import com.melvodor.nakamap.components.ImageLoaderCircleView
import com.melvodor.nakamap.pref.VoiceChatPrefManager
import com.melvodor.nakamap.search.LobiBaseListAdapter

class VoiceChatHorizontalParticipantAdapter: LobiBaseListAdapter<VoiceChatParticipantValue>() {
    /**
     * Backing list for every list method. getItems returns this same list, so a caller's edits
     * change what is shown without a notify.
     */
    private val voiceChatParticipantValues = mutableListOf<VoiceChatParticipantValue>()
    /**
     * Entries are never removed, and clearItems leaves them in place, so a participant id that
     * appears again reuses its earlier settings.
     */
    private val participantSettings = mutableMapOf<Int, VoiceChatParticipantSettingValue>()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
        var view = convertView

        if (view == null) {
            view = LayoutInflater.from(parent.context).inflate(R.layout.lobi_voice_chat_participant_item, null)
            // The holder is kept in the tag so that recycled rows reuse the looked-up child views.
            view.tag = VoiceChatParticipantItemViewHolder(view)
        }

        val participantId = voiceChatParticipantValues[position].participantId
        // The id comes from the list entry at this position, so the lookup finds a participant and
        // a setting is created if none exists.
        val participantSetting = getParticipantSetting(view.context, participantId)
        val holder = view.tag as VoiceChatParticipantItemViewHolder
        holder.setVoiceChatParticipant(voiceChatParticipantValues[position])
        val talkIndicator = participantSetting.talkIndicator
        if (talkIndicator != null) {
            holder.talkIndicator.alpha = 1.0F
            // Starts the fade again on every redraw while the animation is stored, so any notify
            // during a fade restarts it.
            holder.talkIndicator.startAnimation(talkIndicator)
        }
        return view
    }

    override fun getItems(): MutableList<VoiceChatParticipantValue> {
        return voiceChatParticipantValues
    }

    override fun getItem(position: Int): VoiceChatParticipantValue {
        return voiceChatParticipantValues[position]
    }

    override fun addItems(list: List<VoiceChatParticipantValue>) {
        voiceChatParticipantValues.addAll(list)
        notifyDataSetChanged()
    }

    override fun getItemId(position: Int): Long {
        // Ids follow position, so they change when ordered() moves entries.
        return position.toLong()
    }

    override fun getCount(): Int {
        return voiceChatParticipantValues.size
    }

    override fun clearItems() {
        voiceChatParticipantValues.clear()
        notifyDataSetChanged()
    }

    fun ordered(){
        // move myuser to position 0
        val currentUser = AccountDatastore.getCurrentUser()

        // Matches the current user by uid, removes that entry and reinserts it at index 0. Nothing
        // changes if the user is absent, and no notify is sent, so the caller must refresh the
        // view.
        voiceChatParticipantValues.firstOrNull { currentUser.uid == it.uid }?.let{ myUser ->
            voiceChatParticipantValues.remove(myUser)
            voiceChatParticipantValues.add(0, myUser)
        }
    }

    // creates the setting of a participant on first use from its participant value
    private fun getParticipantSetting(context: Context, participantId: Int): VoiceChatParticipantSettingValue {
        // Precondition: participantId must be in the list, or no entry is created and the final
        // non-null assertion fails.
        if (participantSettings[participantId] == null) {
            val settingValues = voiceChatParticipantValues.firstOrNull { it.participantId == participantId }
            settingValues?.let {
                participantSettings[participantId] = VoiceChatParticipantSettingValue()
                participantSettings[participantId]!!.micEnabled = settingValues.mic
                participantSettings[participantId]!!.soundEnabled = settingValues.speaker
                participantSettings[participantId]!!.forceMute = VoiceChatPrefManager.getVoiceParticipantMute(context, settingValues.uid)
            }
        }
        return participantSettings[participantId]!!
    }

    fun updateMicSetting(participant: Int, on: Boolean) {
        // Participants without a setting (no row drawn yet) are ignored.
        participantSettings[participant] ?: return
        // Turning the mic off drops the stored animation, so the next redraw starts none.
        if(!on) {
            participantSettings[participant]?.talkIndicator = null
        }
        participantSettings[participant]!!.micEnabled = on
        notifyDataSetChanged()
    }

    fun updateSoundSetting(participant: Int, on: Boolean) {
        participantSettings[participant] ?: return
        if (!on) {
            participantSettings[participant]?.talkIndicator = null
        }
        participantSettings[participant]!!.soundEnabled = on
        notifyDataSetChanged()
    }

    /**
     * Checks run in order: mic, then sound, then forced mute. Each of these clears the indicator
     * and redraws. A value of 0 returns without touching an animation that is already running.
     */
    fun updateTalkIndicator(participant: Int, indicationValue: Float) {
        participantSettings[participant] ?: return
        if (!participantSettings[participant]!!.micEnabled) {
            participantSettings[participant]?.talkIndicator = null
            notifyDataSetChanged()
            return
        }
        if (!participantSettings[participant]!!.soundEnabled) {
            participantSettings[participant]?.talkIndicator = null
            notifyDataSetChanged()
            return
        }
        if (participantSettings[participant]!!.forceMute) {
            participantSettings[participant]?.talkIndicator = null
            notifyDataSetChanged()
            return
        }
        if (indicationValue == 0F) {
            return
        }
        // Fades from the level down to 0. For example, 0.5 gives a 1000 ms fade starting at half
        // opacity, and 1.0 gives 2000 ms.
        val indicator = AlphaAnimation(indicationValue, 0F)
        indicator.duration = (2000 * indicationValue).toLong()
        // Keeps the row at alpha 0 after the fade instead of snapping back to visible.
        indicator.fillAfter = true
        indicator.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {
            }

            override fun onAnimationEnd(animation: Animation?) {
                // Clearing before the redraw stops getView from starting the finished animation
                // again.
                participantSettings[participant]?.talkIndicator = null
                notifyDataSetChanged()
            }

            override fun onAnimationRepeat(animation: Animation?) {
            }
        })
        // Replaces any earlier animation. The notify makes getView start this one on the
        // participant's row.
        participantSettings[participant]?.talkIndicator = indicator
        notifyDataSetChanged()
    }

    private class VoiceChatParticipantItemViewHolder(container: View) {
        val userIcon: ImageLoaderCircleView = container.findViewById(R.id.lobi_voice_chat_participant_icon)
        val talkIndicator: ImageView = container.findViewById(R.id.voice_chat_talk_indicator)

        /**
         * Records which participant this row was last bound to.
         */
        var participantId: Int = 0

        fun setVoiceChatParticipant(voiceChatParticipant: VoiceChatParticipantValue) {
            userIcon.loadImage(voiceChatParticipant.icon)
            participantId = voiceChatParticipant.participantId
        }
    }
}

/*
 * Keeps voice chat settings in preferences: the group, chat and channel of the current connection,
 * mic and speaker volume, the pitch effect, per-participant mute and volume, and flags for the
 * floating view, the toolbar and the NPS question. Every static method goes through getAccessor,
 * which builds one shared VoiceChatPrefManager on first use and reuses its accessor after that.
 * Each getter gives a default when nothing has been saved under its key.
 */
package com.melvodor.nakamap.pref

import android.content.Context
import com.melvodor.libnakamap.pref.BasePrefManager
import com.melvodor.libnakamap.pref.PrefAccessor

/**
 * ボイスチャットの設定と、接続中のボイスチャット
 */
class VoiceChatPrefManager private constructor(context: Context) : BasePrefManager(context) {
    companion object {
        /**
         * This key and the two after it are always written together by setVoiceChatConnectionInfo.
         */
        private const val KEY_CONNECTION_GROUP_UID = "KEY_CONNECTION_GROUP_UID"
        private const val KEY_CONNECTION_CHAT_ID = "KEY_CONNECTION_CHAT_ID"
        private const val KEY_CONNECTION_CHANNEL_ID = "KEY_CONNECTION_CHANNEL_ID"
        private const val KEY_MIC_VOLUME = "KEY_MIC_VOLUME"
        private const val KEY_SPEAKER_VOLUME = "KEY_SPEAKER_VOLUME"
        private const val KEY_PITCH_USE = "KEY_PITCH_USE"
        private const val KEY_PITCH_VALUE = "KEY_PITCH_VALUE"
        /**
         * A prefix: the participant's uid is appended, so uid "abc" is stored under
         * "KEY_PARTICIPANT_MUTE_abc", one entry per participant.
         */
        private const val KEY_PARTICIPANT_MUTE = "KEY_PARTICIPANT_MUTE_"
        /**
         * A prefix, like KEY_PARTICIPANT_MUTE: "KEY_PARTICIPANT_VOLUME_" + uid, one volume per
         * participant.
         */
        private const val KEY_PARTICIPANT_VOLUME = "KEY_PARTICIPANT_VOLUME_"
        private const val KEY_FLOATING_VIEW_VISIBILITY = "KEY_FLOATING_VIEW_VISIBILITY"
        private const val KEY_TOOLBAR_OPENED = "KEY_TOOLBAR_OPENED"
        private const val KEY_NPS_ASKED = "KEY_NPS_ASKED"

        /**
         * The RTC engine's own volume.
         */
        private const val DEFAULT_VOLUME = 100

        /**
         * Made by the first call of any method; later calls reuse it and ignore their own context.
         */
        private var sMe: VoiceChatPrefManager? = null

        private fun getAccessor(context: Context): PrefAccessor {
            if (sMe == null) {
                sMe = VoiceChatPrefManager(context)
            }
            return sMe!!.mAccessor
        }

        /**
         * Kept while connected, so the screens can come back to the voice chat.
         */
        @JvmStatic
        fun setVoiceChatConnectionInfo(context: Context, groupUid: String?, chatId: String?, channelId: String?) {
            // One accessor is fetched once and used for all three writes.
            val accessor = getAccessor(context)
            accessor.putString(KEY_CONNECTION_GROUP_UID, groupUid)
            accessor.putString(KEY_CONNECTION_CHAT_ID, chatId)
            accessor.putString(KEY_CONNECTION_CHANNEL_ID, channelId)
        }

        /**
         * Passes null for all three values, so the stored group, chat and channel are cleared
         * together.
         */
        @JvmStatic
        fun clearVoiceChatConnectionInfo(context: Context) = setVoiceChatConnectionInfo(context, null, null, null)

        /**
         * Gives "" when no group uid is stored; the chat id and channel id getters below have the
         * same "" default.
         */
        @JvmStatic
        fun getVoiceChatConnectionGroupUid(context: Context): String = getAccessor(context).getString(KEY_CONNECTION_GROUP_UID, "")

        @JvmStatic
        fun getVoiceChatConnectionChatId(context: Context): String = getAccessor(context).getString(KEY_CONNECTION_CHAT_ID, "")

        @JvmStatic
        fun getVoiceChatConnectionChannelId(context: Context): String = getAccessor(context).getString(KEY_CONNECTION_CHANNEL_ID, "")

        /**
         * Mic, speaker and each participant's volume all start at DEFAULT_VOLUME, 100, until a
         * volume is saved.
         */
        @JvmStatic
        fun getVoiceChatMicVolume(context: Context): Int = getAccessor(context).getInt(KEY_MIC_VOLUME, DEFAULT_VOLUME)

        @JvmStatic
        fun setVoiceChatMicVolume(context: Context, volume: Int) = getAccessor(context).putInt(KEY_MIC_VOLUME, volume)

        @JvmStatic
        fun getVoiceChatSpeakerVolume(context: Context): Int = getAccessor(context).getInt(KEY_SPEAKER_VOLUME, DEFAULT_VOLUME)

        @JvmStatic
        fun setVoiceChatSpeakerVolume(context: Context, volume: Int) = getAccessor(context).putInt(KEY_SPEAKER_VOLUME, volume)

        /**
         * Off until turned on; the pitch value is kept separately, so turning the effect off
         * leaves the saved value in place.
         */
        @JvmStatic
        fun getVoicePitchUse(context: Context): Boolean = getAccessor(context).getBoolean(KEY_PITCH_USE, false)

        @JvmStatic
        fun setVoicePitchUse(context: Context, use: Boolean) = getAccessor(context).putBoolean(KEY_PITCH_USE, use)

        /**
         * 1.0 leaves the voice as it is.
         */
        @JvmStatic
        fun getVoicePitchValue(context: Context): Float = getAccessor(context).getFloat(KEY_PITCH_VALUE, 1f)

        @JvmStatic
        fun setVoicePitchValue(context: Context, pitch: Float) = getAccessor(context).putFloat(KEY_PITCH_VALUE, pitch)

        /**
         * Keyed per uid, so a participant nobody has muted reads false.
         */
        @JvmStatic
        fun getVoiceParticipantMute(context: Context, uid: String): Boolean =
            getAccessor(context).getBoolean(KEY_PARTICIPANT_MUTE + uid, false)

        @JvmStatic
        fun setVoiceParticipantMute(context: Context, uid: String, mute: Boolean) =
            getAccessor(context).putBoolean(KEY_PARTICIPANT_MUTE + uid, mute)

        /**
         * Keyed per uid; a participant with no saved volume reads 100.
         */
        @JvmStatic
        fun getVoiceParticipantVolume(context: Context, uid: String): Int =
            getAccessor(context).getInt(KEY_PARTICIPANT_VOLUME + uid, DEFAULT_VOLUME)

        @JvmStatic
        fun setVoiceParticipantVolume(context: Context, uid: String, volume: Int) =
            getAccessor(context).putInt(KEY_PARTICIPANT_VOLUME + uid, volume)

        /**
         * Shown by default: true until false is saved.
         */
        @JvmStatic
        fun isFloatingViewVisibility(context: Context): Boolean = getAccessor(context).getBoolean(KEY_FLOATING_VIEW_VISIBILITY, true)

        @JvmStatic
        fun setFloatingViewVisibility(context: Context, visible: Boolean) =
            getAccessor(context).putBoolean(KEY_FLOATING_VIEW_VISIBILITY, visible)

        /**
         * Open by default: true until false is saved.
         */
        @JvmStatic
        fun isToolbarOpened(context: Context): Boolean = getAccessor(context).getBoolean(KEY_TOOLBAR_OPENED, true)

        @JvmStatic
        fun setToolbarOpened(context: Context, opened: Boolean) = getAccessor(context).putBoolean(KEY_TOOLBAR_OPENED, opened)

        /**
         * False until setVoiceNpsAsked(true) is saved, and it stays as saved from then on.
         */
        @JvmStatic
        fun getVoiceNpsAsked(context: Context): Boolean = getAccessor(context).getBoolean(KEY_NPS_ASKED, false)

        @JvmStatic
        fun setVoiceNpsAsked(context: Context, asked: Boolean) = getAccessor(context).putBoolean(KEY_NPS_ASKED, asked)
    }
}

package com.melvodor.nakamap.pref

import android.content.Context
import com.melvodor.libnakamap.pref.BasePrefManager
import com.melvodor.libnakamap.pref.PrefAccessor

/**
 * 生放送の配信設定 (マイク、ボイスチェンジ、読み上げ、ボイススタンプ)
 */
class LivePrefManager private constructor(context: Context) : BasePrefManager(context) {
    companion object {
        private const val KEY_MIC_VOLUME = "KEY_MIC_VOLUME"
        private const val KEY_VOICE_CHANGE_USE = "KEY_VOICE_CHANGE_USE"
        private const val KEY_VOICE_PITCH_VALUE = "KEY_VOICE_PITCH_VALUE"
        private const val KEY_TEXT_TO_SPEECH_USE = "KEY_TEXT_TO_SPEECH_USE"
        private const val KEY_TEXT_TO_SPEECH_VOLUME = "KEY_TEXT_TO_SPEECH_VOLUME"
        private const val KEY_TEXT_TO_SPEECH_SPEED = "KEY_TEXT_TO_SPEECH_SPEED"
        private const val KEY_VOICE_STAMP_ALLOWED = "KEY_VOICE_STAMP_ALLOWED"
        private const val KEY_VOICE_STAMP_SOUND_ENABLED = "KEY_VOICE_STAMP_SOUND_ENABLED"
        private const val KEY_VOICE_STAMP_LIST_OPENED = "KEY_VOICE_STAMP_LIST_OPENED"

        private var sMe: LivePrefManager? = null

        private fun getAccessor(context: Context): PrefAccessor {
            if (sMe == null) {
                sMe = LivePrefManager(context)
            }
            return sMe!!.mAccessor
        }

        /**
         * The engine's recording level, 0 to 400; 100 leaves it unchanged.
         */
        @JvmStatic
        fun getLiveMicVolume(context: Context): Int = getAccessor(context).getInt(KEY_MIC_VOLUME, 100)

        @JvmStatic
        fun setLiveMicVolume(context: Context, volume: Int) = getAccessor(context).putInt(KEY_MIC_VOLUME, volume)

        @JvmStatic
        fun getVoiceChangeUse(context: Context): Boolean = getAccessor(context).getBoolean(KEY_VOICE_CHANGE_USE, false)

        @JvmStatic
        fun setVoiceChangeUse(context: Context, use: Boolean) = getAccessor(context).putBoolean(KEY_VOICE_CHANGE_USE, use)

        @JvmStatic
        fun getVoicePitchValue(context: Context): Float = getAccessor(context).getFloat(KEY_VOICE_PITCH_VALUE, 1f)

        @JvmStatic
        fun setVoicePitchValue(context: Context, pitch: Float) = getAccessor(context).putFloat(KEY_VOICE_PITCH_VALUE, pitch)

        @JvmStatic
        fun getTextToSpeechUse(context: Context): Boolean = getAccessor(context).getBoolean(KEY_TEXT_TO_SPEECH_USE, false)

        @JvmStatic
        fun setTextToSpeechUse(context: Context, use: Boolean) = getAccessor(context).putBoolean(KEY_TEXT_TO_SPEECH_USE, use)

        /**
         * 0 to 1.
         */
        @JvmStatic
        fun getTextToSpeechVolume(context: Context): Float = getAccessor(context).getFloat(KEY_TEXT_TO_SPEECH_VOLUME, 1f)

        @JvmStatic
        fun setTextToSpeechVolume(context: Context, volume: Float) = getAccessor(context).putFloat(KEY_TEXT_TO_SPEECH_VOLUME, volume)

        /**
         * The speech rate; 1.0 is normal.
         */
        @JvmStatic
        fun getTextToSpeechSpeed(context: Context): Float = getAccessor(context).getFloat(KEY_TEXT_TO_SPEECH_SPEED, 1f)

        @JvmStatic
        fun setTextToSpeechSpeed(context: Context, speed: Float) = getAccessor(context).putFloat(KEY_TEXT_TO_SPEECH_SPEED, speed)

        @JvmStatic
        fun isVoiceStampAllowed(context: Context): Boolean = getAccessor(context).getBoolean(KEY_VOICE_STAMP_ALLOWED, true)

        @JvmStatic
        fun setVoiceStampAllowed(context: Context, allowed: Boolean) = getAccessor(context).putBoolean(KEY_VOICE_STAMP_ALLOWED, allowed)

        @JvmStatic
        fun isVoiceStampSoundEnabled(context: Context): Boolean = getAccessor(context).getBoolean(KEY_VOICE_STAMP_SOUND_ENABLED, true)

        @JvmStatic
        fun setVoiceStampSoundEnabled(context: Context, enabled: Boolean) = getAccessor(context).putBoolean(KEY_VOICE_STAMP_SOUND_ENABLED, enabled)

        @JvmStatic
        fun isVoiceStampListOpened(context: Context): Boolean = getAccessor(context).getBoolean(KEY_VOICE_STAMP_LIST_OPENED, false)

        @JvmStatic
        fun setVoiceStampListOpened(context: Context, opened: Boolean) = getAccessor(context).putBoolean(KEY_VOICE_STAMP_LIST_OPENED, opened)
    }
}

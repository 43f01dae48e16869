/*
 * Reads and writes the live-broadcast settings through one PrefAccessor, created on first use.
 * Each getter supplies its own default, so a value never written reads as that default. Setters
 * store values as given.
 */
package com.melvodor.nakamap.pref

import android.content.Context
import com.melvodor.libnakamap.pref.BasePrefManager
import com.melvodor.libnakamap.pref.PrefAccessor

/**
 * ライブ配信の設定 (マイク音量、読み上げ、ボイスチェンジ、ボイススタンプ)
 */
class LivePrefManager private constructor(context: Context) : BasePrefManager(context) {
    companion object {
        /**
         * These strings are the stored key names; renaming one loses the saved value.
         */
        private const val KEY_LIVE_MIC_VOLUME = "KEY_LIVE_MIC_VOLUME"
        private const val KEY_TEXT_TO_SPEECH_USE = "KEY_TEXT_TO_SPEECH_USE"
        private const val KEY_TEXT_TO_SPEECH_SPEED = "KEY_TEXT_TO_SPEECH_SPEED"
        private const val KEY_TEXT_TO_SPEECH_VOLUME = "KEY_TEXT_TO_SPEECH_VOLUME"
        private const val KEY_VOICE_CHANGE_USE = "KEY_VOICE_CHANGE_USE"
        private const val KEY_VOICE_PITCH_VALUE = "KEY_VOICE_PITCH_VALUE"
        private const val KEY_VOICE_STAMP_ALLOWED = "KEY_VOICE_STAMP_ALLOWED"
        private const val KEY_VOICE_STAMP_SOUND_ENABLED = "KEY_VOICE_STAMP_SOUND_ENABLED"
        private const val KEY_VOICE_STAMP_LIST_OPENED = "KEY_VOICE_STAMP_LIST_OPENED"

        /**
         * The RTC engine's own recording volume.
         */
        private const val DEFAULT_VOLUME = 100

        /**
         * Made by the first call of getAccessor; contexts passed later are not used.
         */
        private var sMe: LivePrefManager? = null

        /**
         * Only the first caller's context builds the manager.
         */
        private fun getAccessor(context: Context): PrefAccessor {
            if (sMe == null) {
                sMe = LivePrefManager(context)
            }
            return sMe!!.mAccessor
        }

        /**
         * Reads DEFAULT_VOLUME (100) until a volume is saved.
         */
        @JvmStatic
        fun getLiveMicVolume(context: Context): Int = getAccessor(context).getInt(KEY_LIVE_MIC_VOLUME, DEFAULT_VOLUME)

        /**
         * No range check; the value is stored as given.
         */
        @JvmStatic
        fun setLiveMicVolume(context: Context, volume: Int) = getAccessor(context).putInt(KEY_LIVE_MIC_VOLUME, volume)

        /**
         * Off until turned on.
         */
        @JvmStatic
        fun getTextToSpeechUse(context: Context): Boolean = getAccessor(context).getBoolean(KEY_TEXT_TO_SPEECH_USE, false)

        /**
         * Only the switch is stored; speed and volume keep their own values.
         */
        @JvmStatic
        fun setTextToSpeechUse(context: Context, use: Boolean) = getAccessor(context).putBoolean(KEY_TEXT_TO_SPEECH_USE, use)

        /**
         * 1.0 is the normal speed.
         */
        @JvmStatic
        fun getTextToSpeechSpeed(context: Context): Float = getAccessor(context).getFloat(KEY_TEXT_TO_SPEECH_SPEED, 1f)

        /**
         * Saved as given; getTextToSpeechSpeed reads 1.0 until then.
         */
        @JvmStatic
        fun setTextToSpeechSpeed(context: Context, speed: Float) = getAccessor(context).putFloat(KEY_TEXT_TO_SPEECH_SPEED, speed)

        /**
         * 0.0 to 1.0.
         */
        @JvmStatic
        fun getTextToSpeechVolume(context: Context): Float = getAccessor(context).getFloat(KEY_TEXT_TO_SPEECH_VOLUME, 1f)

        /**
         * Not clamped here, so keeping it within 0.0 to 1.0 is up to the caller.
         */
        @JvmStatic
        fun setTextToSpeechVolume(context: Context, volume: Float) = getAccessor(context).putFloat(KEY_TEXT_TO_SPEECH_VOLUME, volume)

        /**
         * Off until turned on.
         */
        @JvmStatic
        fun getVoiceChangeUse(context: Context): Boolean = getAccessor(context).getBoolean(KEY_VOICE_CHANGE_USE, false)

        /**
         * The pitch stays saved while this is off.
         */
        @JvmStatic
        fun setVoiceChangeUse(context: Context, use: Boolean) = getAccessor(context).putBoolean(KEY_VOICE_CHANGE_USE, use)

        /**
         * 1.0 leaves the voice as it is.
         */
        @JvmStatic
        fun getVoicePitchValue(context: Context): Float = getAccessor(context).getFloat(KEY_VOICE_PITCH_VALUE, 1f)

        /**
         * Saved as given; with nothing saved the pitch reads 1.0.
         */
        @JvmStatic
        fun setVoicePitchValue(context: Context, pitch: Float) = getAccessor(context).putFloat(KEY_VOICE_PITCH_VALUE, pitch)

        /**
         * Defaults to true, so voice stamps are allowed until this is turned off.
         */
        @JvmStatic
        fun isVoiceStampAllowed(context: Context): Boolean = getAccessor(context).getBoolean(KEY_VOICE_STAMP_ALLOWED, true)

        /**
         * Stored apart from the sound setting below; each one is read on its own.
         */
        @JvmStatic
        fun setVoiceStampAllowed(context: Context, allowed: Boolean) = getAccessor(context).putBoolean(KEY_VOICE_STAMP_ALLOWED, allowed)

        /**
         * Defaults to true until turned off.
         */
        @JvmStatic
        fun isVoiceStampSoundEnabled(context: Context): Boolean = getAccessor(context).getBoolean(KEY_VOICE_STAMP_SOUND_ENABLED, true)

        /**
         * Changes only the sound setting; whether stamps are allowed is stored under another key.
         */
        @JvmStatic
        fun setVoiceStampSoundEnabled(context: Context, enabled: Boolean) =
            getAccessor(context).putBoolean(KEY_VOICE_STAMP_SOUND_ENABLED, enabled)

        /**
         * False until the list is marked as opened.
         */
        @JvmStatic
        fun isVoiceStampListOpened(context: Context): Boolean = getAccessor(context).getBoolean(KEY_VOICE_STAMP_LIST_OPENED, false)

        /**
         * Stored as given; false makes isVoiceStampListOpened read false again.
         */
        @JvmStatic
        fun setVoiceStampListOpened(context: Context, opened: Boolean) =
            getAccessor(context).putBoolean(KEY_VOICE_STAMP_LIST_OPENED, opened)
    }
}

/*
 * Defines the fixed catalogue of voice stamp kinds. Each kind has a code, a display label, three
 * sounds read from assets under voice_stamp/, and a selector drawable. kinds is built when the
 * object initializes, and the list ends with the separately exposed w kind. maxSounds totals the
 * sound count over all kinds, and loadTo loads every one of those sounds into a given SoundPool.
 */
package com.melvodor.nakamap.live

import android.content.Context
import android.media.SoundPool

import com.melvodor.libnakamap.model.entity.LiveVoiceStamp
import com.melvodor.libnakamap.model.entity.Sound
import com.melvodor.nakamap.R

/**
 * Ends in a slash because createSounds joins it directly to each file name, giving for example
 * voice_stamp/voice_warota_1.mp3.
 */
private const val VOICE_STAMP_DIR = "voice_stamp/"

object LiveVoiceStamps {

    /**
     * Kept as its own property so other code can compare against its code; VoiceStampFrame does
     * this to give w stamps a larger text size. The same instance is also the last entry of kinds.
     */
    val w = LiveVoiceStamp.Kind("w",
                                "w",
                                createSounds("voice_warawara_1.mp3",
                                             "voice_warawara_2.mp3",
                                             "voice_warawara_3.mp3"),
                                R.drawable.voice_stamp_w_selector)

    /**
     * Object properties initialize in declaration order. This must stay below w, because
     * createVoiceStamps reads w, and w would still be null if it were declared after kinds.
     */
    val kinds = createVoiceStamps()

    /**
     * Each of the 11 kinds has three sounds, so this is currently 33. It is recomputed from kinds,
     * so adding a kind or a sound updates it.
     */
    val maxSounds = kinds.map { it -> it.sounds.size }.sum()

    /**
     * Flattens the sounds of all kinds into one sequence and loads them in catalogue order. Each
     * Sound decides through its own load call how it is put into the pool.
     */
    fun loadTo(context: Context, soundPool: SoundPool) {
        kinds.map { kind -> kind.sounds }.flatten().forEach { sound -> sound.load(context, soundPool) }
    }

    /**
     * The order of this list is the order of kinds. The w kind is appended last as the shared
     * instance rather than as a new Kind, so code comparisons against LiveVoiceStamps.w match.
     */
    private fun createVoiceStamps(): List<LiveVoiceStamp.Kind> {
        return listOf(LiveVoiceStamp.Kind("warota",
                                          "ワロタ",
                                          createSounds("voice_warota_1.mp3",
                                                       "voice_warota_2.mp3",
                                                       "voice_warota_3.mp3"),
                                          R.drawable.voice_stamp_warota_selector),
                      LiveVoiceStamp.Kind("suko",
                                          "すこ",
                                          createSounds("voice_suko_1.mp3",
                                                       "voice_suko_2.mp3",
                                                       "voice_suko_3.mp3"),
                                          R.drawable.voice_stamp_suko_selector),
                      LiveVoiceStamp.Kind("pachi",
                                          "パチパチ",
                                          createSounds("voice_pachi_1.mp3",
                                                       "voice_pachi_2.mp3",
                                                       "voice_pachi_3.mp3"),
                                          R.drawable.voice_stamp_pachi_selector),
                      LiveVoiceStamp.Kind("otsu",
                                          "乙",
                                          createSounds("voice_otsu_1.mp3",
                                                       "voice_otsu_2.mp3",
                                                       "voice_otsu_3.mp3"),
                                          R.drawable.voice_stamp_otsu_selector),

                      LiveVoiceStamp.Kind("nice",
                                          "ナイス",
                                          createSounds("voice_nice_1.mp3",
                                                       "voice_nice_2.mp3",
                                                       "voice_nice_3.mp3"),
                                          R.drawable.voice_stamp_nice_selector),
                      LiveVoiceStamp.Kind("kita",
                                          "キター",
                                          createSounds("voice_kita_1.mp3",
                                                       "voice_kita_2.mp3",
                                                       "voice_kita_3.mp3"),
                                          R.drawable.voice_stamp_kita_selector),
                      LiveVoiceStamp.Kind("hayo",
                                          "はよ",
                                          createSounds("voice_hayo_1.mp3",
                                                       "voice_hayo_2.mp3",
                                                       "voice_hayo_3.mp3"),
                                          R.drawable.voice_stamp_hayo_selector),
                      LiveVoiceStamp.Kind("owata",
                                          "オワタ",
                                          createSounds("voice_owata_1.mp3",
                                                       "voice_owata_2.mp3",
                                                       "voice_owata_3.mp3"),
                                          R.drawable.voice_stamp_owata_selector),

                      LiveVoiceStamp.Kind("sorena",
                                          "それな",
                                          createSounds("voice_sorena_1.mp3",
                                                       "voice_sorena_2.mp3",
                                                       "voice_sorena_3.mp3"),
                                          R.drawable.voice_stamp_sorena_selector),
                      LiveVoiceStamp.Kind("wakaru",
                                          "わかる",
                                          createSounds("voice_wakaru_1.mp3",
                                                       "voice_wakaru_2.mp3",
                                                       "voice_wakaru_3.mp3"),
                                          R.drawable.voice_stamp_wakaru_selector),
                      w)
    }

    /**
     * Keeps the argument order and prefixes each name with VOICE_STAMP_DIR to build an
     * asset-backed Sound.
     */
    private fun createSounds(vararg sounds: String): List<Sound> {
        return sounds.map { sound -> Sound.AssetSource(VOICE_STAMP_DIR + sound) }
    }
}

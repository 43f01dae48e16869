/*
 * Builds a fixed list of voice stamp kinds once, when the object is first used. Each kind holds
 * two strings and its sound clips. createSounds turns bare file names into asset sources under the
 * voice stamp folder. The w kind has nine clips; every other kind has three.
 */
package com.melvodor.nakamap.voice

import com.melvodor.libnakamap.model.entity.Sound
import com.melvodor.libnakamap.model.entity.VoiceChatVoiceStamp.Kind

object VoiceChatVoiceStamps {
    /**
     * Joined to file names by plain concatenation, so the trailing slash is needed and names must
     * not start with one.
     */
    private const val VOICE_STAMP_DIR = "voice_stamp/"
    /**
     * Eleven kinds, kept in the order they are listed below.
     */
    val kinds = createVoiceStamps()

    /**
     * The w kind merges three groups of three clips into a single list of nine.
     */
    private fun createVoiceStamps(): List<Kind> {
        return listOf(
            Kind(
                "iine",
                "いいね!",
                createSounds(
                    "voice_iine_1.mp3",
                    "voice_iine_2.mp3",
                    "voice_iine_3.mp3"
                )
            ),
            Kind(
                "nice",
                "ナイス",
                createSounds("voice_nice_1.mp3", "voice_nice_2.mp3", "voice_nice_3.mp3")
            ),
            Kind(
                "gogo",
                "GOGO",
                createSounds("voice_gogo_1.mp3", "voice_gogo_2.mp3", "voice_gogo_3.mp3")
            ),
            Kind(
                "hayo",
                "はよ",
                createSounds("voice_hayo_1.mp3", "voice_hayo_2.mp3", "voice_hayo_3.mp3")
            ),
            Kind(
                "w", "w",
                createSounds(
                    "voice_kusa_1.mp3", "voice_kusa_2.mp3", "voice_kusa_3.mp3",
                    "voice_warawara_1.mp3", "voice_warawara_2.mp3", "voice_warawara_3.mp3",
                    "voice_warota_1.mp3", "voice_warota_2.mp3", "voice_warota_3.mp3"
                )
            ),
            Kind(
                "ok",
                "OK",
                createSounds("voice_ok_1.mp3", "voice_ok_2.mp3", "voice_ok_3.mp3")
            ),
            Kind(
                "iiyo",
                "いいよ",
                createSounds("voice_iiyo_1.mp3", "voice_iiyo_2.mp3", "voice_iiyo_3.mp3")
            ),
            Kind(
                "ryoukai",
                "了解",
                createSounds(
                    "voice_ryoukai_1.mp3",
                    "voice_ryoukai_2.mp3",
                    "voice_ryoukai_3.mp3"
                )
            ),
            Kind(
                "dame",
                "だめ",
                createSounds("voice_dame_1.mp3", "voice_dame_2.mp3", "voice_dame_3.mp3")
            ),
            Kind(
                "otsu",
                "乙",
                createSounds("voice_otsu_1.mp3", "voice_otsu_2.mp3", "voice_otsu_3.mp3")
            ),
            Kind(
                "nae",
                "萎え",
                createSounds("voice_nae_1.mp3", "voice_nae_2.mp3", "voice_nae_3.mp3")
            )
        )
    }


    /**
     * Each name becomes an AssetSource path, so voice_ok_1.mp3 gives voice_stamp/voice_ok_1.mp3.
     * Argument order is kept, and passing no names gives an empty list.
     */
    private fun createSounds(vararg sounds: String): List<Sound> {
        // The list is sized to the argument count up front.
        var result: MutableList<Sound> = ArrayList(sounds.size)
        for (sound in sounds) {
            result.add(Sound.AssetSource(VOICE_STAMP_DIR + sound))
        }
        return result
    }
}

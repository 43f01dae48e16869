package com.melvodor.libnakamap.value

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VoiceChatParticipantValueTest {

    @Test
    fun parsesWithFallbacksAndComparesByUid() {
        val full = VoiceChatParticipantValue(JSONObject("""{"id":7,"uid":"u1","name":"Ann","icon":"i","mic":false,"speaker":false}"""))
        assertEquals(VoiceChatParticipantValue(7, "u1", "Ann", "i", false, false).toString(), full.toString())

        val bare = VoiceChatParticipantValue(JSONObject("""{"uid":"u1"}"""))
        assertEquals(0, bare.participantId)
        assertEquals("", bare.name)
        assertTrue(bare.mic && bare.speaker)
        assertEquals(full, bare)
    }

    @Test(expected = NullPointerException::class)
    fun uidHasNoFallback() {
        VoiceChatParticipantValue(JSONObject("""{"id":1}"""))
    }
}

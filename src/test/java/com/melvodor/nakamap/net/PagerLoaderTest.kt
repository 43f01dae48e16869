/*
 * Drives a PagerLoader by answering its requests by hand. Each load records its cursor, so the
 * asserts show one request at a time, a retry with the same cursor after an error, and no further
 * load once the cursor is empty.
 */
package com.melvodor.nakamap.net

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PagerLoaderTest {

    /** Pages of numbers; the answer is the next cursor, "" at the end. */
    private class Loader : PagerLoader<String>() {
        val asked = mutableListOf<String?>()
        var more = true
        override fun load() {
            asked.add(mNextCursor)
            apiCallback.onRequest()
        }
        override fun shouldLoadNext() = more
        override fun getNextCursor(response: String) = response
        override fun onResponse(response: String) {
            more = response.isNotEmpty()
        }
        fun answer(next: String) = apiCallback.onResponse(next)
    }

    @Test
    fun onePageAtATimeUntilTheLast() {
        val loader = Loader()
        assertTrue(loader.loadNextPage())
        assertFalse(loader.loadNextPage())
        assertTrue(loader.isLoading)

        loader.answer("2")
        assertTrue(loader.isIdle && loader.loadNextPage())
        loader.apiCallback.onError(500, "down")
        assertTrue(loader.loadNextPage())
        loader.answer("")
        assertFalse(loader.loadNextPage())
        // The first load has no cursor. The retry after the 500 error asks for "2" again, so the
        // list ends with two "2" entries.
        assertEquals(listOf(null, "2", "2"), loader.asked)
    }
}

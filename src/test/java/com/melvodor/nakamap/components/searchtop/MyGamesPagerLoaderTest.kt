/*
 * Checks the loader's cursor paging by replacing callAPI with a stub that records each offset and
 * keeps the last callback. Each request therefore stays pending until the test answers it.
 */
package com.melvodor.nakamap.components.searchtop

import com.melvodor.libnakamap.net.API
import com.melvodor.libnakamap.net.APIRes
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class MyGamesPagerLoaderTest {

    @Test
    fun pagesByCursorUntilAPageHasNoneAndRestartsWhenAsked() {
        val offsets = mutableListOf<String?>()
        var pending: API.APICallback<APIRes.GetFinderMyGame>? = null
        val loader = object : MyGamesPagerLoader() {
            override fun callAPI(callback: API.APICallback<APIRes.GetFinderMyGame>, offset: String?) {
                offsets.add(offset)
                pending = callback
            }
        }
        // Maps "{}" for a page with no cursor, or {"cursor": c} otherwise, and hands the result to
        // the pending callback as the server's answer.
        fun answer(cursor: String?) = pending!!.onResponse(
            APIRes.GetFinderMyGameMapper.getInstance().map(JSONObject(if (cursor == null) "{}" else """{"cursor":"$cursor"}""")))

        loader.loadNextPage()
        // A second call while the first answer is pending returns false and starts no request, so
        // offsets gains nothing.
        assertFalse(loader.loadNextPage())
        answer("c2")
        loader.loadNextPage()
        answer(null)
        assertFalse(loader.loadNextPage())
        loader.setShouldLoadNext(true)
        loader.resetCursor()
        loader.loadNextPage()
        assertEquals(listOf(null, "c2", null), offsets)
    }
}

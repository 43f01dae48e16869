/*
 * Integration tests of the singleton `FilterRepository` against a stub server, with a newly
 * signed-up user signed in for each test. Subclassed pager loaders fetch through the repository.
 * Each wrapped callback counts down a latch after the loader has handled the page, so the test can
 * wait for every page before it checks the repository's lists and selection.
 */
package com.melvodor.nakamap.components.searchtop

import com.melvodor.libnakamap.net.API
import com.melvodor.libnakamap.net.APIRes
import com.melvodor.libnakamap.value.UserValue
import com.melvodor.nakamap.voice.VoiceLiveTestHelper.call
import com.melvodor.nakamap.voice.VoiceLiveTestHelper.params
import com.melvodor.nakamap.voice.VoiceLiveTestHelper.signIn
import com.melvodor.nakamap.voice.VoiceLiveTestHelper.signUp
import com.melvodor.nakamap.voice.VoiceLiveTestHelper.startServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import com.melvodor.nakamap.filtergroups.HotGroupsPagerLoader
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubserver.StubServer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * The search tab's data: my games page in by the server's cursor and keep one selected filter;
 * a filter's hot groups are its game's groups, latest chat first.
 */
@RunWith(RobolectricTestRunner::class)
class FilterRepositoryTest {
    private lateinit var server: StubServer
    private lateinit var user: UserValue
    /**
     * `getInstance` returns one shared repository, so `setUp` clears its games and hot groups
     * before each test.
     */
    private val repository = FilterRepository.getInstance()

    @Before
    fun setUp() {
        server = startServer()
        user = signUp("finder")
        signIn(user)
        repository.clearMyGames()
        repository.clearFilterHotGroups()
    }

    @After
    fun tearDown() = server.stop()

    private fun addMyGame(gameUid: String) {
        // Turns on the filter "game-<uid>" for the user. `call` waits for an `APIRes.Success`.
        call<APIRes.Success> { API.postMyGameFilter(params(user, "filter_uid" to "game-$gameUid", "enabled" to "1"), it) }
    }

    /** A loader of two filters a page that fetches through the repository and waits for each page. */
    private inner class Loader : MyGamesPagerLoader() {
        /**
         * The latch is replaced on every page, so each `page` call waits only for its own
         * response.
         */
        var done = CountDownLatch(1)
        override fun callAPI(callback: API.APICallback<APIRes.GetFinderMyGame>, offset: String?) {
            // Delegation with `by` forwards every other callback to the loader. Only `onResponse`
            // is wrapped, and the latch is counted down after the loader has taken the page. Pages
            // hold 2 filters.
            repository.fetchMyGames(object : API.APICallback<APIRes.GetFinderMyGame> by callback {
                override fun onResponse(response: APIRes.GetFinderMyGame) {
                    callback.onResponse(response)
                    done.countDown()
                }
            }, offset, 2)
        }

        fun page(): Boolean {
            done = CountDownLatch(1)
            // `loadNextPage` returns false when there is no next page. `page` then returns without
            // waiting.
            if (!loadNextPage()) return false
            assertTrue(done.await(10, TimeUnit.SECONDS))
            return true
        }
    }

    @Test
    fun myGamesPageInAndKeepTheSelectedFilter() {
        listOf("game1", "game2", "game3").forEach { addMyGame(it) }
        val loader = Loader()
        assertTrue(loader.page())
        // The first page puts the "all" filter ahead of game1. The second page adds game2 and
        // game3, and the third call finds no page, which gives 4 filters.
        assertEquals(listOf("all", "game-game1"), repository.myGames.map { it.filter.filterUid })
        assertTrue(loader.page())
        // the cursor "-1" ends the paging
        assertFalse(loader.page())
        assertEquals(4, repository.myGames.size)
        assertNull(repository.selectedFilterValue)

        // Position 2 selects "game-game2", and the selected game uid is "game2". Exactly one entry
        // is flagged as selected.
        repository.changeSelectedFilter(2)
        val selected = repository.selectedFilterValue
        assertEquals("game-game2", selected.filterUid)
        assertEquals("game2", repository.selectedGameUid)
        assertEquals(listOf(false, false, true, false), repository.myGames.map { it.isSelected })
        // the strip highlights the selected chip and reports a tapped one's position
        var tapped = -1
        // The adapter's callback gets the position of the tapped chip.
        val adapter = MyGamesListAdapter { tapped = it }
        adapter.replaceData(repository.myGames)
        val strip = android.widget.FrameLayout(RuntimeEnvironment.getApplication())
        val chips = (0 until adapter.count).map { adapter.getView(it, null, strip) }
        assertEquals(listOf(false, false, true, false), chips.map { it.isSelected })
        chips[3].performClick()
        assertEquals(3, tapped)

        // a refresh starts over: nothing selected until the screen selects the former filter again
        repository.clearMyGames()
        loader.resetCursor()
        // Two pages reload all four filters. `getFilterPosition` still finds the former filter at
        // 2, although nothing is selected.
        assertTrue(loader.page())
        assertTrue(loader.page())
        assertNull(repository.selectedFilterValue)
        assertEquals(2, repository.getFilterPosition(selected))

        // a game turned off elsewhere leaves the strip, and the first filter takes the selection
        repository.changeSelectedFilter(2)
        // Removing the selected filter moves the selection to "all", and the removed filter's
        // position is then reported as 0.
        repository.removeFilterFromMyGames(selected)
        assertEquals("all", repository.selectedFilterValue.filterUid)
        assertEquals(0, repository.getFilterPosition(selected))
    }

    @Test
    fun hotGroupsOfAFilterAreItsGamesGroupsLatestChatFirst() {
        // Creates a public group for the given game and returns its uid.
        fun publicGroup(name: String, game: String) = call<APIRes.PostPublicGroups> {
            API.postPublicGroups(params(user, "name" to name, "game_uid" to game), it)
        }.uid
        val quiet = publicGroup("Quiet", "game1")
        val busy = publicGroup("Busy", "game1")
        publicGroup("Other game", "game2")
        // The wait makes the chat in "Quiet" at least a second later than the groups' creation.
        // "Quiet" then comes first although it was created before "Busy".
        Thread.sleep(1100)
        call<APIRes.PostGroupChat> { API.postGroupChat(params(user, "uid" to quiet, "message" to "hi"), it) }

        // The two requests run side by side, so one latch counts both answers.
        val answered = CountDownLatch(2)
        var counts: APIRes.GetFinderFilter? = null
        repository.fetchFilterHots(object : ApiNoop<APIRes.GetFilterHots>() {
            override fun onResponse(response: APIRes.GetFilterHots) = answered.countDown()
        }, "game-game1", 8)
        repository.fetchFinderFilter(object : ApiNoop<APIRes.GetFinderFilter>() {
            override fun onResponse(response: APIRes.GetFinderFilter) {
                counts = response
                answered.countDown()
            }
        }, "game-game1")
        assertTrue(answered.await(10, TimeUnit.SECONDS))

        // Only game1's two groups come back, with the latest chat first. The filter reports a
        // group count of 2 and has a user key.
        assertEquals(listOf(quiet, busy), repository.hotGroups.map { it.uid })
        assertEquals("game1", repository.hotGroups[0].gameValue.uid)
        assertEquals(2, counts!!.groupsCount)
        assertTrue(counts!!.hasUserKey())

        // the filter groups screen pages them one by one until the server's next page is "-1"
        repository.clearFilterHotGroups()
        // The latch is a `var` captured by the loader's callback and replaced before each page.
        var page = CountDownLatch(1)
        val loader = object : HotGroupsPagerLoader() {
            override fun callAPI(callback: API.APICallback<APIRes.GetFilterHots>, nextUrl: String?) =
                repository.fetchFilterHots(object : API.APICallback<APIRes.GetFilterHots> by callback {
                    override fun onResponse(response: APIRes.GetFilterHots) {
                        callback.onResponse(response)
                        page.countDown()
                    }
                }, "game-game1", 1, nextUrl)
        }
        repeat(2) {
            page = CountDownLatch(1)
            assertTrue(loader.loadNextPage())
            assertTrue(page.await(10, TimeUnit.SECONDS))
        }
        // After two one-group pages there is no next page. The hot groups then hold both groups in
        // the same order.
        assertFalse(loader.loadNextPage())
        assertEquals(listOf(quiet, busy), repository.hotGroups.map { it.uid })
    }

    /**
     * Base callback that ignores `onRequest` and throws `AssertionError` on every error callback,
     * so subclasses only write `onResponse`.
     */
    private abstract class ApiNoop<T> : API.APICallback<T> {
        override fun onRequest() {}
        override fun onError(statusCode: Int, responseBody: String?) = throw AssertionError("$statusCode $responseBody")
        override fun onError(t: Throwable?) = throw AssertionError(t)
        override fun onInvalidTokenError(responseBody: String?) = throw AssertionError(responseBody)
    }
}

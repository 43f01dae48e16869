/*
 * Opens the my-game settings screen against the stub server with a newly signed-in user and an
 * empty local my-games list. It filters the list by query, taps a game, and checks that the local
 * list, the row's mark and the server's my games all agree. The names helper lays out the
 * RecyclerView so that its row views exist before they are read.
 */
package com.melvodor.nakamap.mygame

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.melvodor.libnakamap.net.API
import com.melvodor.libnakamap.net.APIRes
import com.melvodor.nakamap.R
import com.melvodor.nakamap.components.searchtop.FilterRepository
import com.melvodor.nakamap.voice.VoiceLiveTestHelper.awaitMain
import com.melvodor.nakamap.voice.VoiceLiveTestHelper.call
import com.melvodor.nakamap.voice.VoiceLiveTestHelper.params
import com.melvodor.nakamap.voice.VoiceLiveTestHelper.signIn
import com.melvodor.nakamap.voice.VoiceLiveTestHelper.signUp
import com.melvodor.nakamap.voice.VoiceLiveTestHelper.startServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer

/**
 * My-game settings: the game list (or the games matching the query), and a tap turns a game on
 * on the server and adds it to the search tab's my games.
 */
@RunWith(RobolectricTestRunner::class)
class MyGameSettingActivityTest {
    private lateinit var server: StubServer

    @Before
    fun setUp() {
        server = startServer()
        signIn(signUp("gamer"))
        // Starts from an empty list, so the wait for myGames ends only after the tap.
        FilterRepository.getInstance().clearMyGames()
    }

    @After
    fun tearDown() = server.stop()

    private fun RecyclerView.names(): List<String> {
        // Measures and lays out the list at 480 by 2000 px so it creates child views for its rows,
        // since without a layout childCount can be zero.
        measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 480, 2000)
        // Reads the name of each laid-out row, top to bottom.
        return (0 until childCount).map { getChildAt(it).findViewById<TextView>(R.id.name).text.toString() }
    }

    @Test
    fun searchAndTurnOnAGame() {
        val activity = Robolectric.setupActivity(MyGameSettingActivity::class.java)
        val list = activity.findViewById<RecyclerView>(R.id.listView)
        // The unfiltered list holds the stub server's 3 games.
        awaitMain { list.adapter!!.itemCount == 3 }

        // Setting the text filters the list, and "puzzle" matches only "Puzzle Tower".
        activity.findViewById<TextView>(R.id.searchEditText).text = "puzzle"
        awaitMain { list.adapter!!.itemCount == 1 }
        assertEquals(listOf("Puzzle Tower"), list.names())
        // The clear button shows while the query is not empty.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.clearButton).visibility)

        val row = list.getChildAt(0)
        row.performClick()
        awaitMain { FilterRepository.getInstance().myGames.isNotEmpty() }
        // The filter uid is "game-" followed by the game's id.
        assertEquals("game-game2", FilterRepository.getInstance().myGames[0].filter.filterUid)
        // The row is looked up again after the change, since it may have been rebound.
        val mark = list.getChildAt(0).findViewById<ImageView>(R.id.mark)
        assertEquals(R.drawable.lobi_icn_mygame_added, shadowOf(mark.drawable).createdFromResId)

        // the server keeps it: the search tab's my games list it after "all"
        val user = com.melvodor.libnakamap.datastore.AccountDatastore.getCurrentUser()
        val mine = call<APIRes.GetFinderMyGame> { API.getFinderMyGame(params(user), it) }
        // The server lists "all" first, then the game just turned on.
        assertEquals(listOf("all", "game-game2"), mine.filters.map { it.filterUid })

        activity.findViewById<TextView>(R.id.searchEditText).text = "zzz"
        // A query that matches nothing shows the empty view.
        awaitMain { activity.findViewById<View>(R.id.emptyView).visibility == View.VISIBLE }
    }
}

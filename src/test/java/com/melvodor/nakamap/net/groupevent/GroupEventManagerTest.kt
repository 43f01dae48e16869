/*
 * Checks that GroupEventManager streams one group at a time. A listener registered for the first
 * group receives that group's chat events, and registering the second group unregisters the first
 * listener with CONNECT_ANOTHER_STREAM. GroupChatStub supplies the server, users and groups, and
 * it is stopped after each test.
 */
package com.melvodor.nakamap.net.groupevent

import com.melvodor.libnakamap.datastore.TransactionDatastore
import com.melvodor.libnakamap.value.GroupStreamValue
import com.melvodor.nakamap.GroupChatStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GroupEventManagerTest {

    /**
     * Each test instance gets a fresh stub, and tearDown stops it so its server does not outlive
     * the test.
     */
    private val stub = GroupChatStub()

    @After
    fun tearDown() = stub.stop()

    @Test
    fun streamBringsTheGroupsChatsUntilAnotherGroupIsStreamed() {
        val owner = stub.signUp("owner")
        val first = stub.newPublicGroup(owner)
        val second = stub.newPublicGroup(owner)
        stub.open(owner, first)
        stub.open(owner, second)

        val events = mutableListOf<String>()
        val reasons = mutableListOf<DisconnectReason>()
        val listener = object : GroupEventWithUnregisterListener() {
            override fun onMessage(groupStreamValue: GroupStreamValue) {
                // Stores the event and message joined by a colon, as "chat:hello"; a null chat
                // gives "...:null".
                events.add(groupStreamValue.event + ":" + groupStreamValue.chat?.message)
            }

            override fun onUnregistered(reason: DisconnectReason) {
                reasons.add(reason)
            }
        }
        GroupEventManager.getInstance().register(TransactionDatastore.getGroupDetail(first)!!, listener)
        // The post goes out once the stream is open, so it is read from the stream.
        stub.waitUntil {
            // Posts again on each check while no event has arrived, so events.first() is the
            // earliest one received.
            if (events.isEmpty()) stub.post(owner, first, "hello")
            events.isNotEmpty()
        }
        assertEquals("chat:hello", events.first())

        // This second registration, with a plain listener, is what unregisters the first one.
        GroupEventManager.getInstance().register(TransactionDatastore.getGroupDetail(second)!!, object : GroupEventListener {
            override fun onMessage(groupStreamValue: GroupStreamValue) = Unit
        })
        stub.waitUntil { reasons.isNotEmpty() }
        assertEquals(listOf(DisconnectReason.CONNECT_ANOTHER_STREAM), reasons)
    }
}

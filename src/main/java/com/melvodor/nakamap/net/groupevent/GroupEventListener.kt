package com.melvodor.nakamap.net.groupevent

import com.melvodor.libnakamap.value.GroupStreamValue

/**
 * Told each event of the group stream it is registered for, on the main thread.
 */
interface GroupEventListener {
    fun onMessage(groupStreamValue: GroupStreamValue)
}

/**
 * Also told when its stream is closed because another group's stream was opened.
 */
abstract class GroupEventWithUnregisterListener : GroupEventListener {
    abstract fun onUnregistered(reason: DisconnectReason)
}

enum class DisconnectReason {
    CONNECT_ANOTHER_STREAM
}

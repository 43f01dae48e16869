package com.melvodor.libnakamap.live.rtc.ss

/**
 * The sending end of a frame pipe: passes the format and each frame on to the connected sinks.
 */
class SrcConnector<T> {
    private val sinks = mutableListOf<SinkConnector<T>>()

    @Synchronized
    fun connect(sink: SinkConnector<T>) {
        sinks.add(sink)
    }

    @Synchronized
    fun disconnect() {
        sinks.clear()
    }

    @Synchronized
    fun onFormatChanged(format: Any) = sinks.forEach { it.onFormatChanged(format) }

    @Synchronized
    fun onFrameAvailable(frame: T) = sinks.forEach { it.onFrameAvailable(frame) }
}

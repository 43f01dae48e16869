package com.melvodor.libnakamap.live.rtc.ss

/**
 * The receiving end of a frame pipe: a SrcConnector hands it the format and every frame.
 */
abstract class SinkConnector<T> {
    abstract fun onFormatChanged(obj: Any)

    abstract fun onFrameAvailable(frame: T)
}

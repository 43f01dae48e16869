package com.melvodor.libnakamap.net.tracking

import com.melvodor.libnakamap.net.endpoint.Endpoint

/**
 * The tracking server that events go to; while it is null, events are dropped.
 */
object TrackingApiManager {
    @JvmStatic
    var endpoint: Endpoint? = null
}

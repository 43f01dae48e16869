/*
 * Maps a numeric server selector to a tracking host and serves it over HTTPS with gzip accepted.
 * Values 0 to 7 each pick one host, and any other value throws IllegalArgumentException in the
 * constructor.
 */
package com.melvodor.libnakamap.net.tracking

import com.melvodor.libnakamap.net.endpoint.Endpoint

internal class TrackingApiEndpoint constructor(server: Int) : Endpoint {
    private val authority = when (server) {
        0 -> "track.service.example"
        1 -> "track-staging.service.example"
        2 -> "track-test.service.example"
        3 -> "track.dev01.dev.service.example"
        4 -> "track.dev02.dev.service.example"
        5 -> "track.dev03.dev.service.example"
        6 -> "track.dev04.dev.service.example"
        7 -> "track.dev05.dev.service.example"
        else -> throw IllegalArgumentException("unexpected value: $server")
    }

    override fun getScheme(): String = "https"

    override fun getAuthority(): String = authority

    override fun getAcceptEncoding(): String? = "gzip"

    /**
     * There is no web authority; the Nothing? return type lets this return only null.
     */
    override fun getWebAuthority(): Nothing? = null
}

/*
 * Shared constants for the live package: a broadcaster uid and a test channel name.
 */
package com.melvodor.libnakamap.live

const val LIVE_UID_BROADCASTER: Int = 0

const val LIVE_TEST_CHANNEL_NAME: String = "test_channel_name"

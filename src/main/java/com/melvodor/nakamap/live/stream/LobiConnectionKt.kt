/*
 * Backoff settings: base delay in seconds, step limit, and doubling factor.
 */
@file:JvmName("LobiConnectionKt")

package com.melvodor.nakamap.live.stream

const val PING_RETRY_INTERVAL = 5

const val PING_RETRY_MAX = 5

const val PING_RETRY_EXTENSION = 2

/*
 * Intent extra key and value that tell the background player service to stop.
 */
package com.melvodor.nakamap.live

internal const val EXTRA_ACTION = "EXTRA_ACTION"
internal const val ACTION_STOP = "ACTION_STOP"

/*
 * Extra keys shared by the open-live intent and its receiver.
 */
package com.melvodor.nakamap.live

internal const val EXTRA_USER_ID = "EXTRA_USER_ID"
internal const val EXTRA_GROUP_ID = "EXTRA_GROUP_ID"
internal const val EXTRA_CHAT_ID = "EXTRA_CHAT_ID"

/*
 * Extension readers on JSONObject that return null, instead of throwing, when a key is missing or
 * holds JSON null.
 */
package com.melvodor.libnakamap.utils

import org.json.JSONObject

fun JSONObject.getIntOrNull(key: String): Int? {
    if (!has(key) || isNull(key)) return null
    val value = get(key)
    // Values that are not Int are parsed from their string form, so "12" gives 12 and 1.5 gives
    // null.
    return if (value is Int) value else value.toString().toIntOrNull()
}

fun JSONObject.getLongOrNull(key: String): Long? {
    if (!has(key) || isNull(key)) return null
    val value = get(key)
    return if (value is Long) value else value.toString().toLongOrNull()
}

fun JSONObject.getStringOrNull(key: String): String? {
    if (!has(key) || isNull(key)) return null
    return get(key).toString()
}

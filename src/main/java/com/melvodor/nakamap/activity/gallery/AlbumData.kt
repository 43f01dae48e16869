/*
 * Immutable holder for one album's name, path, cover, count and backetId.
 */
package com.melvodor.nakamap.activity.gallery

class AlbumData(
    val name: String,
    val path: String,
    val cover: String,
    val count: Int,
    val backetId: String
)

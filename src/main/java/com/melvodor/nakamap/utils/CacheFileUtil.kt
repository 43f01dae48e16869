/*
 * Clears the app's internal and external cache directories when one's total size exceeds 5 MB;
 * each directory is measured and deleted on its own.
 */
@file:JvmName("CacheFileUtil")

package com.melvodor.nakamap.utils

import android.content.Context
import java.io.File

private const val MAX_FILE_SIZE: Int = 1024 * 1024 * 5 // 5MB

fun deleteCacheIfOverflowed(context: Context) {
    val appInternalCache = context.cacheDir
    if (getFileSize(appInternalCache) > MAX_FILE_SIZE) {
        appInternalCache.deleteRecursively()
    }

    // externalCacheDir is null when external storage is unavailable
    context.externalCacheDir?.let {
        if (getFileSize(it) > MAX_FILE_SIZE) {
            it.deleteRecursively()
        }
    }
}

private fun getFileSize(file: File): Long {
    return when {
        // A directory's size is the recursive sum of its files' lengths; a plain file reports its
        // own length.
        file.isDirectory -> file.listFiles().map { getFileSize(it) }.sum()
        else -> file.length()
    }
}

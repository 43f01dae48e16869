/*
 * Wraps one sound source that can be loaded into an Android SoundPool and played from it. The
 * three variants are a raw resource id, an asset path and a file path. load stores the id that the
 * variant's loadInner returns, and play uses that stored id, so load must run first. When
 * SoundPool refuses to play, the sound is unloaded and loaded again. Only asset sources can also
 * be mixed into an RtcEngine.
 */
package com.melvodor.libnakamap.model.entity

import android.content.Context
import android.media.SoundPool

import com.melvodor.libnakamap.exception.NakamapException

import io.agora.rtc.RtcEngine

import java.io.File

import timber.log.Timber

sealed class Sound {

    protected abstract fun loadInner(context: Context, soundPool: SoundPool): Int

    /**
     * Stays -1 until load runs, and -1 is passed to SoundPool unchanged.
     */
    private var soundId: Int = -1

    fun load(context: Context, soundPool: SoundPool) {
        soundId = loadInner(context, soundPool)
    }

    fun play(
        context: Context,
        soundPool: SoundPool,
        leftVolume: Float = 1.0f,
        rightVolume: Float = 1.0f,
        priority: Int = FIXED_PRIORITY_FOR_LOAD,
        loop: Int = 0,
        rate: Float = 1.0f
    ): Int {
        val playId = soundPool.play(
            soundId,
            leftVolume,
            rightVolume,
            priority,
            loop,
            rate
        )
        // SoundPool returns 0 when playback could not start
        if (playId == 0) {
            // The failed play still returns 0, so reloading can only help later calls.
            Timber.w(NakamapException.Error("Failed to play the sound. Tries to reload. soundId: $soundId"))
            // Skips unload when nothing was ever loaded.
            if (soundId != -1) soundPool.unload(soundId)
            load(context, soundPool)
        }
        return playId
    }

    open fun play(
        rtcEngine: RtcEngine,
        isNotLoopback: Boolean = true,
        replace: Boolean = false,
        cycle: Int = 1
    ): Int {
        // Variants without RtcEngine support log an error and return -1 instead of throwing.
        Timber.e(UnsupportedOperationException("${this::class.java.simpleName} does not support playback on RtcEngine."))
        return -1
    }

    data class RawResource(val sound: Int) : Sound() {

        override fun loadInner(context: Context, soundPool: SoundPool): Int =
            soundPool.load(context, sound, FIXED_PRIORITY_FOR_LOAD)
    }

    data class AssetSource(val filePathInAssets: String) : Sound() {

        override fun loadInner(context: Context, soundPool: SoundPool): Int =
            context.assets.openFd(filePathInAssets).use { soundPool.load(it, FIXED_PRIORITY_FOR_LOAD) }

        /**
         * Prefixes the asset path with "/assets/" and returns whatever startAudioMixing returns.
         */
        override fun play(
            rtcEngine: RtcEngine,
            isNotLoopback: Boolean,
            replace: Boolean,
            cycle: Int
        ): Int =
            rtcEngine.startAudioMixing("/assets/$filePathInAssets", isNotLoopback, replace, cycle)
    }

    data class FileSource(val file: File) : Sound() {

        override fun loadInner(context: Context, soundPool: SoundPool): Int =
            soundPool.load(file.path, FIXED_PRIORITY_FOR_LOAD)
    }
}

/**
 * The same constant is used as the load priority and as the default play priority.
 */
private const val FIXED_PRIORITY_FOR_LOAD: Int = 1

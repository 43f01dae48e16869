/*
 * Owns one HandlerThread and runs every EGL call on it. init stores the size at once and queues
 * the display, config, context and pbuffer setup, and quit queues the matching teardown before
 * stopping the thread. Because the handler runs posts in order, work queued after init finds the
 * context current. If setup fails, eglContext and the other handles stay null.
 */
package com.melvodor.libnakamap.live.rtc.ss

import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLSurface
import android.os.Handler
import android.os.HandlerThread

import timber.log.Timber

/**
 * An off-screen GL thread: one EGL context, current on a 1x1 pbuffer, that the capture draws into
 * and the RTC engine shares (eglContext) to read the frames' textures.
 */
class GLRender {
    /**
     * Started at construction, so posts work even before init is called.
     */
    private val thread = HandlerThread("GLRender").apply { start() }
    private val handler = Handler(thread.looper)
    private var eglDisplay: EGLDisplay? = null
    private var eglSurface: EGLSurface? = null

    var eglContext: EGLContext? = null
        private set
    var width = 0
        private set
    var height = 0
        private set

    fun init(width: Int, height: Int) {
        // Stored on the caller's thread before the setup is queued, so readers see the size at
        // once.
        this.width = width
        this.height = height
        queueEvent {
            val display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
            val version = IntArray(2)
            // version receives the major number at index 0 and the minor number at index 1.
            if (display == null || !EGL14.eglInitialize(display, version, 0, version, 1)) {
                Timber.w("GLRender: no EGL display")
                return@queueEvent
            }
            val configs = arrayOfNulls<EGLConfig>(1)
            val numConfigs = IntArray(1)
            // Requests at most one RGBA 8888 config that is usable for ES 2.0 and for pbuffer
            // surfaces.
            EGL14.eglChooseConfig(display, intArrayOf(
                    EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
                    EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
                    EGL14.EGL_NONE), 0, configs, 0, 1, numConfigs, 0)
            val context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
                    intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE), 0)
            // The 1x1 pbuffer only gives the context a surface to be current on.
            val surface = EGL14.eglCreatePbufferSurface(display, configs[0],
                    intArrayOf(EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE), 0)
            EGL14.eglMakeCurrent(display, surface, surface, context)
            eglDisplay = display
            eglSurface = surface
            eglContext = context
        }
    }

    /**
     * Runs the task on the GL thread, after init's setup.
     */
    fun queueEvent(task: () -> Unit) {
        handler.post(task)
    }

    fun quit() {
        queueEvent {
            eglDisplay?.let {
                // Unbinds the context from this thread before destroying the context and its
                // surface.
                EGL14.eglMakeCurrent(it, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
                EGL14.eglDestroySurface(it, eglSurface)
                EGL14.eglDestroyContext(it, eglContext)
                EGL14.eglTerminate(it)
            }
            eglDisplay = null
            eglSurface = null
            eglContext = null
        }
        // quitSafely still runs the teardown queued above; anything posted after this call is
        // dropped.
        thread.quitSafely()
    }
}

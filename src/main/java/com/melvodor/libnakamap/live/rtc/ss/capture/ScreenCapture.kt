/*
 * Links three threads. start() runs on the caller, the consent answer reaches the main thread
 * through the static current field, and the texture, SurfaceTexture and virtual display are built
 * and fed on the GLRender thread. mediaProjection and surfaceTexture act as tokens that queued GL
 * work checks, so work queued before release() does nothing once release() has run. Listener calls
 * always arrive on the main thread.
 */
package com.melvodor.libnakamap.live.rtc.ss.capture

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.SurfaceTexture
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Surface

import com.melvodor.libnakamap.live.rtc.ss.GLRender
import com.melvodor.libnakamap.live.rtc.ss.ImgTexFormat
import com.melvodor.libnakamap.live.rtc.ss.ImgTexFrame
import com.melvodor.libnakamap.live.rtc.ss.SrcConnector

/**
 * Captures the screen through MediaProjection into an OES texture on the GLRender's thread and
 * hands each frame to mImgTexSrcConnector. start() asks the user's consent through
 * ScreenCaptureAssistantActivity; the listener hears onStarted, or onError(-2) when consent is
 * refused and onError(-1) when the system gives no projection.
 */
class ScreenCapture(private val context: Context, private val glRender: GLRender?, private val densityDpi: Int) {

    interface OnScreenCaptureListener {
        fun onStarted()
        fun onError(err: Int)
    }

    val mImgTexSrcConnector = SrcConnector<ImgTexFrame>()
    private var listener: OnScreenCaptureListener? = null
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Volatile because release() clears it on its caller's thread while startOnGLThread reads it
     * on the GL thread.
     */
    @Volatile
    private var mediaProjection: MediaProjection? = null
    private var virtualDisplay: VirtualDisplay? = null
    private var surfaceTexture: SurfaceTexture? = null
    private var surface: Surface? = null
    /**
     * Stays 0 until a texture is generated; release() skips the delete while it is 0.
     */
    private var textureId = 0

    fun setOnScreenCaptureListener(listener: OnScreenCaptureListener) {
        this.listener = listener
    }

    fun start() {
        // Set before the activity launches, so the consent answer can find this capture; a later
        // start() on another capture takes over.
        current = this
        // NEW_TASK is required when context is not an Activity.
        context.startActivity(Intent(context, ScreenCaptureAssistantActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    fun release() {
        // Clears current only if it still points here, so releasing an older capture leaves a
        // newer one attached.
        if (current === this) current = null
        mImgTexSrcConnector.disconnect()
        virtualDisplay?.release()
        virtualDisplay = null
        mediaProjection?.stop()
        mediaProjection = null
        val texture = surfaceTexture
        val capturedSurface = surface
        surfaceTexture = null
        surface = null
        // Freed on the GL thread, where the texture's context is current; textureId is read when
        // this task runs.
        glRender?.queueEvent {
            capturedSurface?.release()
            texture?.release()
            if (textureId != 0) GLES20.glDeleteTextures(1, intArrayOf(textureId), 0)
        }
    }

    private fun onConsentResult(resultCode: Int, data: Intent?) {
        if (resultCode != Activity.RESULT_OK || data == null) {
            listener?.onError(-2)
            return
        }
        val manager = context.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        val projection = manager.getMediaProjection(resultCode, data)
        if (projection == null || glRender == null) {
            listener?.onError(-1)
            return
        }
        mediaProjection = projection
        // The capture size is the GLRender's width and height, read on the GL thread.
        glRender.queueEvent { startOnGLThread(projection, glRender.width, glRender.height) }
    }

    private fun startOnGLThread(projection: MediaProjection, width: Int, height: Int) {
        // Returns if release() or a newer consent replaced the projection after this task was
        // queued.
        if (mediaProjection !== projection) return
        val textures = IntArray(1)
        GLES20.glGenTextures(1, textures, 0)
        textureId = textures[0]
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId)
        // Makes the virtual display's frames arrive at width by height.
        val texture = SurfaceTexture(textureId).apply { setDefaultBufferSize(width, height) }
        val format = ImgTexFormat(width, height)
        mImgTexSrcConnector.onFormatChanged(format)
        texture.setOnFrameAvailableListener {
            // updateTexImage must run where the texture's context is current, so the frame is
            // handled on the GL thread.
            glRender?.queueEvent {
                if (surfaceTexture !== texture) return@queueEvent
                texture.updateTexImage()
                // A new matrix for each frame, because each ImgTexFrame keeps a reference to its
                // own array.
                val matrix = FloatArray(16)
                texture.getTransformMatrix(matrix)
                // The timestamp goes from ns to ms, e.g. 2500000000 becomes 2500.
                mImgTexSrcConnector.onFrameAvailable(ImgTexFrame(format, textureId, matrix, texture.timestamp / 1000000))
            }
        }
        // Set within this GL task, so the guard above already sees it when the first posted frame
        // runs.
        surfaceTexture = texture
        surface = Surface(texture)
        virtualDisplay = projection.createVirtualDisplay("ScreenCapture", width, height, densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC, surface, null, null)
        mainHandler.post { listener?.onStarted() }
    }

    /**
     * Shows the system's screen-capture consent and hands its answer to the capture that started it.
     */
    class ScreenCaptureAssistantActivity : Activity() {
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            val manager = getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
            startActivityForResult(manager.createScreenCaptureIntent(), REQUEST_CODE_SCREEN_CAPTURE)
        }

        override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
            if (requestCode == REQUEST_CODE_SCREEN_CAPTURE) {
                // After release(), current is null and the answer is dropped; the activity
                // finishes either way.
                current?.onConsentResult(resultCode, data)
                finish()
            }
        }
    }

    companion object {
        private const val REQUEST_CODE_SCREEN_CAPTURE = 1
        private var current: ScreenCapture? = null
    }
}

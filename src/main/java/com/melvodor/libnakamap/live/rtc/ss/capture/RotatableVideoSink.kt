/*
 * Adapts the IVideoSink callbacks onto a BaseVideoRenderer that draws into the given TextureView.
 * The EGL context, and optionally config attributes and a drawer, are stored by init and only
 * passed to the renderer when onInitialize runs, so init must be called first. onStart, onStop and
 * onDispose forward to the renderer's start, stop and release. Texture and ByteBuffer frames pass
 * through unchanged. Byte-array frames get a rotation taken from the current orientation and
 * display rotation, and each one notifies the listener before it is rendered.
 */
package com.melvodor.libnakamap.live.rtc.ss.capture

import android.content.Context
import android.content.res.Configuration
import android.view.TextureView
import android.view.WindowManager
import io.agora.rtc.gl.EglBase
import io.agora.rtc.gl.RendererCommon
import io.agora.rtc.mediaio.BaseVideoRenderer
import io.agora.rtc.mediaio.IVideoSink
import io.agora.rtc.mediaio.MediaIO
import java.nio.ByteBuffer
import timber.log.Timber

class RotatableVideoSink(
    private val textureView: TextureView,
    private val listener: OnConsumeFrameListener
) : IVideoSink {

    /**
     * Stays null if init is never called, in which case onInitialize passes null to the renderer.
     */
    private var eglContext: EglBase.Context? = null
    private var configAttributes: IntArray? = null
    private var drawer: RendererCommon.GlDrawer? = null

    private val tag = RotatableVideoSink::class.java.simpleName
    /**
     * The name carries the view's hash code, matching the log lines, so each view's renderer can
     * be told apart.
     */
    private val render = BaseVideoRenderer("$tag${textureView.hashCode()}")

    interface OnConsumeFrameListener {
        fun onConsumeFrame()
    }

    init {
        Timber.tag(tag).i("init ${textureView.hashCode()}")
        // The view is bound at construction, before any init or onInitialize call.
        render.setRenderView(textureView, null)
    }

    /**
     * Leaves any earlier configAttributes and drawer in place, so they are still used if set by
     * the other overload before.
     */
    fun init(sharedContext: EglBase.Context?) {
        eglContext = sharedContext
    }

    fun init(sharedContext: EglBase.Context, configAttributes: IntArray, drawer: RendererCommon.GlDrawer) {
        eglContext = sharedContext
        this.configAttributes = configAttributes
        this.drawer = drawer
    }

    fun setBufferType(bufferType: MediaIO.BufferType) {
        render.setBufferType(bufferType)
    }

    fun setPixelFormat(pixelFormat: MediaIO.PixelFormat) {
        render.setPixelFormat(pixelFormat)
    }

    fun setMirror(mirror: Boolean) {
        render.eglRender.setMirror(mirror)
    }

    override fun onInitialize(): Boolean {
        Timber.tag(tag).i("onInitialize ${textureView.hashCode()}")
        // Copied to locals so the null checks smart-cast these mutable properties.
        val configAttr = configAttributes
        val d = drawer
        if (configAttr != null && d != null) {
            render.init(eglContext, configAttr, d)
        } else {
            render.init(eglContext)
        }
        // Returns true whatever the renderer's init does.
        return true
    }

    override fun onStart(): Boolean {
        Timber.tag(tag).i("onStart ${textureView.hashCode()}")
        return render.start()
    }

    override fun onStop() {
        Timber.tag(tag).i("onStop ${textureView.hashCode()}")
        render.stop()
    }

    override fun onDispose() {
        Timber.tag(tag).i("onDispose ${textureView.hashCode()}")
        render.release()
    }

    override fun getEGLContextHandle(): Long {
        return render.eglContextHandle
    }

    override fun getPixelFormat(): Int {
        val pixelFormat = render.pixelFormat
        // -1 means unset, and require throws IllegalArgumentException, so setPixelFormat must be
        // called before the SDK asks for it.
        require(pixelFormat != -1) { "Pixel format is not set" }
        return pixelFormat
    }

    override fun getBufferType(): Int {
        val bufferType = render.bufferType
        // Same rule as the pixel format: setBufferType must come first.
        require(bufferType != -1) { "Buffer type is not set" }
        return bufferType
    }

    override fun consumeTextureFrame(
        textureId: Int,
        format: Int,
        width: Int,
        height: Int,
        rotation: Int,
        timestamp: Long,
        matrix: FloatArray
    ) {
        render.consume(textureId, format, width, height, rotation, timestamp, matrix)
    }

    override fun consumeByteBufferFrame(
        buffer: ByteBuffer,
        format: Int,
        width: Int,
        height: Int,
        rotation: Int,
        timestamp: Long
    ) {
        render.consume(buffer, format, width, height, rotation, timestamp)
    }

    override fun consumeByteArrayFrame(
        data: ByteArray,
        format: Int,
        width: Int,
        height: Int,
        rotation: Int,
        timestamp: Long
    ) {
        // In landscape the frame rotation is derived from the display rotation; otherwise it is not rotated.
        val newRotation =
            if (textureView.context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                val display =
                    (textureView.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
                // The incoming rotation is ignored here; for example, landscape with display
                // rotation 1 gives 270, rotation 3 gives 90, and portrait always gives 0.
                when (display.rotation) {
                    0 -> 270
                    1 -> 270
                    2 -> 90
                    3 -> 90
                    else -> 0
                }
            } else {
                0
            }
        // Fires on every byte-array frame, on the calling thread, before the frame is drawn.
        listener.onConsumeFrame()
        render.consume(data, format, width, height, newRotation, timestamp)
    }
}

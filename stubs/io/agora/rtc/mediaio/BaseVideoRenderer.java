// Stand-in for the Agora RTC SDK's video renderer (not served): keeps its view and formats; the
// stand-in engine sends no frames, so nothing is drawn.
package io.agora.rtc.mediaio;

import android.view.TextureView;

import java.nio.ByteBuffer;

import io.agora.rtc.gl.EglBase;
import io.agora.rtc.gl.EglRenderer;
import io.agora.rtc.gl.RendererCommon;

public class BaseVideoRenderer {

    private final EglRenderer eglRender = new EglRenderer();
    private TextureView view;
    private int bufferType = -1;
    private int pixelFormat = -1;

    public BaseVideoRenderer(String name) {
    }

    public EglRenderer getEglRender() {
        return eglRender;
    }

    public void setRenderView(TextureView view, TextureView.SurfaceTextureListener listener) {
        this.view = view;
    }

    public void setBufferType(MediaIO.BufferType type) {
        bufferType = type.intValue();
    }

    public void setPixelFormat(MediaIO.PixelFormat format) {
        pixelFormat = format.intValue();
    }

    public int getBufferType() {
        return bufferType;
    }

    public int getPixelFormat() {
        return pixelFormat;
    }

    /**
     * Always 0 in this stub, whereas Agora's renderer gives the handle of the EGL context it
     * renders with.
     */
    public long getEglContextHandle() {
        return 0;
    }

    /**
     * Does nothing in this stub; Agora's renderer sets up its EGL renderer here with the shared
     * context.
     */
    public void init(EglBase.Context sharedContext) {
    }

    public void init(EglBase.Context sharedContext, int[] configAttributes, RendererCommon.GlDrawer drawer) {
    }

    public boolean start() {
        return view != null;
    }

    public void stop() {
    }

    public void release() {
        view = null;
    }

    public void consume(int textureId, int format, int width, int height, int rotation, long timestamp, float[] matrix) {
    }

    public void consume(ByteBuffer buffer, int format, int width, int height, int rotation, long timestamp) {
    }

    public void consume(byte[] data, int format, int width, int height, int rotation, long timestamp) {
    }
}

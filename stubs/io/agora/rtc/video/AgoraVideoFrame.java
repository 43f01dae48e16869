// Stand-in for the Agora RTC SDK's external video frame (not served).
package io.agora.rtc.video;

import android.opengl.EGLContext;

public class AgoraVideoFrame {

    public int format;
    public long timeStamp;
    public int stride;
    public int height;
    public int textureID;
    public boolean syncMode;
    public float[] transform;
    public EGLContext eglContext14;
}

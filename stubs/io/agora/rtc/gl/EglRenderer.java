// Stand-in for the Agora RTC SDK's EGL renderer (not served): holds the mirror setting.
package io.agora.rtc.gl;

public class EglRenderer {

    private boolean mirror;

    public void setMirror(boolean mirror) {
        this.mirror = mirror;
    }
}

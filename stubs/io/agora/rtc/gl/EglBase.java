// Stand-in for the Agora RTC SDK's EGL wrapper (not served): only its context type.
package io.agora.rtc.gl;

public abstract class EglBase {

    public interface Context {
    }
}

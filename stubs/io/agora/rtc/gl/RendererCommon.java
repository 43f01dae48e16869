// Stand-in for the Agora RTC SDK's renderer helpers (not served): only the drawer type.
package io.agora.rtc.gl;

public class RendererCommon {

    public interface GlDrawer {
    }
}

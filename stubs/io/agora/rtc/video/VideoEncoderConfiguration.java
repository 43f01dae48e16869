// Stand-in for the Agora RTC SDK's video encoder settings (not served).
package io.agora.rtc.video;

public class VideoEncoderConfiguration {

    public static final VideoDimensions VD_640x360 = new VideoDimensions(640, 360);
    public static final int STANDARD_BITRATE = 0;

    /**
     * Only the 30 fps rate and the fixed portrait mode exist here; Agora's enums also list lower
     * and higher frame rates and the adaptive and fixed landscape modes.
     */
    public enum FRAME_RATE {
        FRAME_RATE_FPS_30
    }

    public enum ORIENTATION_MODE {
        ORIENTATION_MODE_FIXED_PORTRAIT
    }

    public static class VideoDimensions {
        public final int width;
        public final int height;

        public VideoDimensions(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    public final VideoDimensions dimensions;
    public final FRAME_RATE frameRate;
    public final int bitrate;
    public final ORIENTATION_MODE orientationMode;

    public VideoEncoderConfiguration(VideoDimensions dimensions, FRAME_RATE frameRate, int bitrate,
                                     ORIENTATION_MODE orientationMode) {
        this.dimensions = dimensions;
        this.frameRate = frameRate;
        this.bitrate = bitrate;
        this.orientationMode = orientationMode;
    }
}

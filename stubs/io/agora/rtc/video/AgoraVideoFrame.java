// Stand-in for the Agora RTC engine (3.x): one frame of external video pushed to the engine.
package io.agora.rtc.video;

public class AgoraVideoFrame {
    public static final int FORMAT_RGBA = 4;

    public int format;
    public byte[] buf;
    public int stride;
    public int height;
    public long timeStamp;
}

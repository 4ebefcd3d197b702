package com.weldefen.connectline.b;

/**
 * The streamer's settings, one flag per bit of FrameCodec.dispenserSettings (bit number in each
 * comment). FrameCodec fills them from the streamer and writes them back; the settings screens
 * read and set them.
 */
public final class AppSettings
{
    /** Bit 0: clear while the streamer holds its default settings. */
    public boolean bit0;
    /** Bits 1, 2, 3, 8, 11 and 19: the phone group. */
    public boolean phoneOption1;
    public boolean phoneOption2;
    public boolean phoneOption3;
    public boolean phoneOption4;
    public boolean phoneOption5;
    public boolean phoneOption6;
    /** Bits 4 and 5: the streamer group. */
    public boolean streamerOption1;
    public boolean streamerOption2;
    /** Bits 6 and 7: whether the mute button shows while idle and while streaming. */
    public boolean showMuteIdle;
    public boolean showMuteStreaming;
    /** Bits 9, 10, 12, 13, 16 and 17: the other group. */
    public boolean otherOption1;
    public boolean otherOption2;
    public boolean otherOption3;
    public boolean otherOption4;
    public boolean otherOption5;
    public boolean otherOption6;
    /** Bits 14 and 15: the alternate ring tones of the cell phone and the landline. */
    public boolean alternateCellRingTone;
    public boolean alternateLandlineRingTone;
    /** Bit 18: read from the streamer, never written by the app. */
    public boolean bit18;
}

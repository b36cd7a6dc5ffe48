package com.buihha.audiorecorder;

import de.sciss.jump3r.lowlevel.LameEncoder;

import javax.sound.sampled.AudioFormat;

/**
 * Stand-in for the recorder library's LAME wrapper (com.buihha.audiorecorder.SimpleLame), which is
 * not served. One process-wide encoder, as the native wrapper keeps; the encoding is handed on to
 * the served Java LAME port de.sciss:jump3r. Input is 16-bit little-endian mono PCM.
 */
public class SimpleLame {
    private static LameEncoder encoder;

    public static void init(int inSamplerate, int outChannel, int outSamplerate, int outBitrate, int quality) {
        AudioFormat source = new AudioFormat(inSamplerate, 16, 1, true, false);
        int mode = outChannel == 1 ? LameEncoder.CHANNEL_MODE_MONO : LameEncoder.CHANNEL_MODE_JOINT_STEREO;
        encoder = new LameEncoder(source, outBitrate, mode, quality, false);
    }

    /** Encodes length bytes of PCM; returns the count of MP3 bytes put in mp3buf. */
    public static int encode(byte[] pcm, int length, byte[] mp3buf) {
        return encoder.encodeBuffer(pcm, 0, length, mp3buf);
    }

    /** Writes the last frames to mp3buf and releases the encoder; returns their byte count. */
    public static int flush(byte[] mp3buf) {
        int count = encoder.encodeFinish(mp3buf);
        encoder.close();
        return count;
    }
}

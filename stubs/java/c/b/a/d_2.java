package c.b.a;

import android.media.AudioFormat;

/**
 * Stand-in for the MP3 recorder library's PCM format helpers (c.b.a.d_2), which are not served.
 * A format code is 0 for 16-bit PCM and 1 for 8-bit PCM.
 */
public class d_2 {
    public static final int PCM_16BIT = 0;
    public static final int PCM_8BIT = 1;

    /** The AudioFormat encoding of a format code. */
    public static int d(int format) {
        return format == PCM_8BIT ? AudioFormat.ENCODING_PCM_8BIT : AudioFormat.ENCODING_PCM_16BIT;
    }

    /** The bytes per sample of a format code. */
    public static int e(int format) {
        return format == PCM_8BIT ? 1 : 2;
    }
}

package c.b.a;

import android.media.AudioFormat;
import android.media.AudioRecord;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

/**
 * Stand-in for the MP3 recorder library's recorder (obfuscated name c.b.a.c_2), which is not
 * served. The caller sets it up and starts the threads; these are its fields: b the microphone,
 * c the read size in bytes, d/g the MP3 file and its stream, e the ring buffer, f the read buffer,
 * h the encoder thread, i/j/k sample rate, channel mask and d_2 format code, l recording,
 * m stopped and written, n/o start and stop time.
 */
public class c_2 {
    public static final String a = "MP3Recorder";
    public AudioRecord b = null;
    public int c = 0;
    public File d = null;
    public e e = null;
    public byte[] f = null;
    public FileOutputStream g = null;
    public a_2 h = null;
    public int i = 16000;
    public int j = AudioFormat.CHANNEL_IN_MONO;
    public int k = d_2.PCM_16BIT;
    public volatile boolean l = false;
    public volatile boolean m = false;
    public Date n = null;
    public Date o = null;
}

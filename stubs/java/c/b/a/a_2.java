package c.b.a;

import android.media.AudioRecord;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.buihha.audiorecorder.SimpleLame;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;

/**
 * Stand-in for the MP3 recorder library's encoder thread (c.b.a.a_2), which is not served. It runs
 * a Looper; c_4 is its Handler, ready once i counts down. Each position notification or DRAIN
 * message encodes what the ring buffer holds (SimpleLame) into the file; FINISH writes the last
 * frames, closes the file and ends the thread.
 */
public class a_2 extends Thread implements AudioRecord.OnRecordPositionUpdateListener {
    public static final String b = "MP3EncoderThread";
    public static final int DRAIN = 1;
    public static final int FINISH = 2;
    public final e ring;
    public final FileOutputStream stream;
    public final byte[] pcm;
    public final byte[] mp3;
    public Handler c_4 = null;
    public final CountDownLatch i = new CountDownLatch(1);

    public a_2(e ring, FileOutputStream stream, int bufferSize) {
        this.ring = ring;
        this.stream = stream;
        this.pcm = new byte[bufferSize];
        this.mp3 = new byte[7200 + bufferSize * 2];
    }

    @Override
    public void run() {
        Looper.prepare();
        c_4 = new Handler(Looper.myLooper(), msg -> {
            drain();
            if (msg.what == FINISH) {
                finish();
                Looper.myLooper().quit();
            }
            return true;
        });
        i.countDown();
        Looper.loop();
    }

    @Override
    public void onPeriodicNotification(AudioRecord recorder) {
        drain();
    }

    @Override
    public void onMarkerReached(AudioRecord recorder) {
    }

    public void drain() {
        try {
            int count;
            while ((count = ring.take(pcm, pcm.length)) > 0) {
                int encoded = SimpleLame.encode(pcm, count, mp3);
                if (encoded > 0) stream.write(mp3, 0, encoded);
            }
        } catch (IOException ex) {
            Log.e(b, "Error when writing the MP3 file", ex);
        }
    }

    public void finish() {
        try {
            int encoded = SimpleLame.flush(mp3);
            if (encoded > 0) stream.write(mp3, 0, encoded);
            stream.close();
        } catch (IOException ex) {
            Log.e(b, "Error when closing the MP3 file", ex);
        }
    }
}

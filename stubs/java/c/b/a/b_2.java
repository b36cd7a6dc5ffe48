package c.b.a;

/**
 * Stand-in for the MP3 recorder library's recording thread (c.b.a.b_2), which is not served. It
 * marks the recorder as recording when made, reads the microphone into the ring buffer and wakes
 * the encoder until l is cleared, then releases the microphone, lets the encoder finish the file
 * and marks the recorder stopped (m).
 */
public class b_2 extends Thread {
    public final c_2 recorder;

    public b_2(c_2 recorder) {
        this.recorder = recorder;
        recorder.l = true;
        recorder.n = new java.util.Date();
    }

    @Override
    public void run() {
        c_2 r = recorder;
        while (r.l) {
            int read = r.b.read(r.f, 0, r.c);
            if (read > 0) {
                r.e.put(r.f, read);
                r.h.c_4.sendEmptyMessage(a_2.DRAIN);
            }
        }
        r.b.stop();
        r.b.release();
        r.b = null;
        r.o = new java.util.Date();
        r.h.c_4.sendEmptyMessage(a_2.FINISH);
        try {
            r.h.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        r.h = null;
        r.m = true;
    }
}

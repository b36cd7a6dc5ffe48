package c.b.a;

/**
 * Stand-in for the MP3 recorder library's ring buffer (obfuscated name c.b.a.e), which is not
 * served: the recording thread puts PCM bytes in, the encoder thread takes them out. What does not
 * fit while the buffer is full is dropped.
 */
public class e {
    private final byte[] buffer;
    private int start = 0;
    private int size = 0;

    public e(int capacity) {
        buffer = new byte[capacity];
    }

    public synchronized int put(byte[] data, int length) {
        int count = Math.min(length, buffer.length - size);
        for (int n = 0; n < count; n++) {
            buffer[(start + size + n) % buffer.length] = data[n];
        }
        size += count;
        return count;
    }

    public synchronized int take(byte[] data, int max) {
        int count = Math.min(max, size);
        for (int n = 0; n < count; n++) {
            data[n] = buffer[(start + n) % buffer.length];
        }
        start = (start + count) % buffer.length;
        size -= count;
        return count;
    }
}

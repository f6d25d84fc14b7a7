/*
 * Fixed 5 KiB first-in first-out byte queue. Every method is synchronized on the instance, so
 * calls from different threads don't interleave. buffer_start marks the next byte to read and
 * buffer_end the next free slot; both wrap to 0 at BUFFER_SIZE, and count tells full from empty
 * when the two meet. Failures come as RingBufferException with a code indexing its message table.
 */
package ru.dalbefen.reidmobile;

public class RingBuffer {
    public static final int BUFFER_SIZE = 5*1024;      // 5 Kb
    private byte[] buffer;
    private int count;
    private int buffer_start;
    private int buffer_end;

    RingBuffer() {
        buffer = new byte[BUFFER_SIZE];
        count = 0;
        buffer_start = 0;
        buffer_end = 0;
    }

    public synchronized int getCount() { return count; }

    public synchronized int getFree() { return BUFFER_SIZE - count; }

    public synchronized void put(int b) throws RingBufferException {
        // When full it throws an overflow instead of overwriting the oldest data.
        if(count >= BUFFER_SIZE) throw new RingBufferException(RingBufferException.MSG_RING_BUFFER_OVERFLOW);
        buffer[buffer_end++] = (byte)b;
        if(buffer_end >= BUFFER_SIZE) buffer_end = 0;
        count++;
    }

    public synchronized int get() throws RingBufferException {
        if(count == 0) throw new RingBufferException(RingBufferException.MSG_RING_BUFFER_EMPTY);
        // Reads the signed byte and adds 256 if it is negative so callers get 0..255, e.g. a
        // stored 0xFF is returned as 255.
        int ret = buffer[buffer_start++];
        if(buffer_start >= BUFFER_SIZE) buffer_start = 0;
        count--;
        if(ret < 0) ret += 256;
        return ret;
    }

    public synchronized int get(byte[] x) throws RingBufferException {
        if(x == null) throw new RingBufferException(RingBufferException.MSG_RING_BUFFER_OTHER);
        if(count == 0) throw new RingBufferException(RingBufferException.MSG_RING_BUFFER_EMPTY);

        // Copies min(x.length, count) bytes, e.g. a 4-byte array with 10 queued copies 4 and
        // leaves 6; unlike get(), bytes stay signed here.
        int cnt = x.length > count ? count : x.length;

        for (int i = 0; i < cnt; i++)
        {
            x[i] = buffer[buffer_start++];
            if(buffer_start >= BUFFER_SIZE) buffer_start = 0;
            count--;
        }
        return cnt;
    }

    /**
     * Resets the indices without zeroing storage, so old contents are simply overwritten later.
     */
    public synchronized void clear() {
        count = 0;
        buffer_start = 0;
        buffer_end = 0;
    }

    /**
     * getMessage indexes MSGS by code, so codes 0..2 must match the array order.
     */
    public class RingBufferException extends Throwable {
        static final int MSG_RING_BUFFER_OVERFLOW = 0;
        static final int MSG_RING_BUFFER_OTHER = 1;
        static final int MSG_RING_BUFFER_EMPTY = 2;
        private static final long serialVersionUID = -3103104490265711788L;
        private final String[] MSGS =
                {
                        "Overflow",
                        "Other",
                        "Buffer empty"
                };
        private int e;

        public RingBufferException(int e) { this.e = e; }

        public String getMessage() {
            return MSGS[e];
        }
    }

}

/* Stand-in for media3's ParsableByteArray: a growable byte buffer with a fill limit. */
package androidx.media3.common.util;

import java.util.Arrays;

public final class ParsableByteArray {
    public byte[] data;
    public int limit;

    public ParsableByteArray(byte[] data, int limit) {
        this.data = data;
        this.limit = limit;
    }

    /** Empties the buffer down to {@code limit} bytes, keeping its storage. */
    public void reset(int limit) {
        this.limit = limit;
    }

    public void ensureCapacity(int requiredCapacity) {
        if (requiredCapacity > data.length) data = Arrays.copyOf(data, requiredCapacity);
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }
}

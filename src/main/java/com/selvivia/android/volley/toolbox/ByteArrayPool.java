/*
 * Keeps two views of the same buffers: bySize, sorted by length, to find the smallest buffer that
 * fits, and byLastUse, in order of return, to choose what to evict. currentSize counts only pooled
 * bytes; buffers handed out are not counted.
 */
package com.selvivia.android.volley.toolbox;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Keeps byte buffers for reuse, so reading many responses does not keep allocating. Holds at most
 * the given number of bytes; the buffers used least recently go first.
 */
public class ByteArrayPool {
    private final List<byte[]> byLastUse = new LinkedList<byte[]>();
    private final List<byte[]> bySize = new ArrayList<byte[]>();
    private final int sizeLimit;
    private int currentSize;

    public ByteArrayPool(int sizeLimit) {
        this.sizeLimit = sizeLimit;
    }

    /** Returns a pooled buffer at least len bytes long, or a new one. */
    public synchronized byte[] getBuf(int len) {
        for (int i = 0; i < bySize.size(); i++) {
            byte[] buf = bySize.get(i);
            // Example: holding 512, 2048 and 4096, getBuf(1024) returns the 2048 one.
            if (buf.length >= len) {
                currentSize -= buf.length;
                bySize.remove(i);
                byLastUse.remove(buf);
                return buf;
            }
        }
        return new byte[len];
    }

    /** Gives a buffer back to the pool. */
    public synchronized void returnBuf(byte[] buf) {
        // A buffer larger than the limit would push out everything else, so it is simply dropped.
        if (buf == null || buf.length > sizeLimit) {
            return;
        }
        byLastUse.add(buf);
        int pos = 0;
        while (pos < bySize.size() && bySize.get(pos).length < buf.length) {
            pos++;
        }
        bySize.add(pos, buf);
        currentSize += buf.length;
        // Example: with limit 4096, holding 2048 and 1024, returning another 2048 makes 5120. The
        // 2048 returned first then goes, leaving 3072.
        while (currentSize > sizeLimit) {
            byte[] oldest = byLastUse.remove(0);
            bySize.remove(oldest);
            currentSize -= oldest.length;
        }
    }
}

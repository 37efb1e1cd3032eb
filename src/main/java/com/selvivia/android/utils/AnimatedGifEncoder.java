/*
 * Writes GIF blocks straight to the stream given to start. The first addFrame writes the logical
 * screen and looping extension, sized to that frame. Every addFrame then samples pixels into
 * buildPalette, maps them to indices with mapToPalette, and writes a graphic control block, an
 * image descriptor, a 256-entry local table and LZW data; finish writes the trailer. The LZW and
 * sub-block fields are shared by all frames and reset at the start of writeLzw, and any
 * IOException becomes a false return.
 */
package com.selvivia.android.utils;

import android.graphics.Bitmap;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Writes an endlessly looping animated GIF (GIF89a) to a stream, one bitmap per frame. Each frame
 * gets its own palette of up to 256 colours, chosen by median cut from a sample of its pixels, and
 * is LZW-compressed. Use: start, addFrame for each frame, finish.
 */
public class AnimatedGifEncoder {

    /**
     * The local colour table is always written with this many entries, matching the size field in
     * the image descriptor.
     */
    private static final int MAX_COLORS = 256;
    /**
     * 12-bit codes allow 4096 table entries; reaching that many forces a clear code.
     */
    private static final int MAX_CODE = 4096;

    private OutputStream mOut;
    /**
     * False before start, after finish or after a failed header write; addFrame and finish then do
     * nothing.
     */
    private boolean mStarted;
    private boolean mFirstFrame = true;
    /** Frame delay in hundredths of a second. */
    private int mDelay = 10;
    /** Every how many pixels one is sampled for the palette; 1 samples all. */
    private int mSampleStep = 10;

    /**
     * Sets the frames per second; takes effect for the frames added after it.
     */
    public void setFrameRate(float fps) {
        if (fps > 0) {
            // Rounds to hundredths: 15 fps gives 7 and 100 fps gives 1, while above 200 fps the
            // delay rounds to 0. Zero or negative rates leave the delay as it was.
            mDelay = Math.round(100f / fps);
        }
    }

    /**
     * Sets the palette sampling: 1 looks at every pixel (best colours, slowest), higher values at
     * fewer.
     */
    public void setQuality(int quality) {
        mSampleStep = Math.max(1, quality);
    }

    public boolean start(OutputStream out) {
        mOut = out;
        mFirstFrame = true;
        try {
            writeString("GIF89a");
            mStarted = true;
        } catch (IOException e) {
            mStarted = false;
        }
        return mStarted;
    }

    /**
     * Adds a frame; the first frame's size is the size of the whole image.
     */
    public boolean addFrame(Bitmap frame) {
        if (!mStarted || frame == null) {
            return false;
        }
        int width = frame.getWidth();
        int height = frame.getHeight();
        int[] pixels = new int[width * height];
        frame.getPixels(pixels, 0, width, 0, 0, width, height);
        try {
            if (mFirstFrame) {
                // Frames of another size are still written at 0,0 with their own size, inside the
                // screen this first frame sets.
                writeScreenAndLoop(width, height);
                mFirstFrame = false;
            }
            int[] palette = buildPalette(pixels);
            byte[] indexed = mapToPalette(pixels, palette);
            writeGraphicControl();
            writeImageDescriptor(width, height);
            for (int i = 0; i < MAX_COLORS; i++) {
                // Palettes with fewer than 256 entries are padded with black, so the table length
                // always matches the descriptor.
                int color = i < palette.length ? palette[i] : 0;
                mOut.write((color >> 16) & 0xFF);
                mOut.write((color >> 8) & 0xFF);
                mOut.write(color & 0xFF);
            }
            writeLzw(indexed);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Ends the image; the stream is flushed, not closed.
     */
    public boolean finish() {
        if (!mStarted) {
            return false;
        }
        mStarted = false;
        try {
            mOut.write(0x3B);
            mOut.flush();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private void writeScreenAndLoop(int width, int height) throws IOException {
        writeShort(width);
        writeShort(height);
        mOut.write(0x70); // no global colour table, 8 bits per primary
        mOut.write(0);    // background colour index
        mOut.write(0);    // no pixel aspect ratio
        // Netscape application extension: loop forever.
        mOut.write(0x21);
        mOut.write(0xFF);
        // Block of 11 bytes naming the extension, then a 3-byte sub-block: 1, a little-endian loop
        // count of 0 meaning forever, and the 0 terminator.
        mOut.write(11);
        writeString("NETSCAPE2.0");
        mOut.write(3);
        mOut.write(1);
        writeShort(0);
        mOut.write(0);
    }

    private void writeGraphicControl() throws IOException {
        mOut.write(0x21);
        mOut.write(0xF9);
        mOut.write(4);
        mOut.write(0x04); // leave the frame in place, no transparency
        writeShort(mDelay);
        mOut.write(0);
        mOut.write(0);
    }

    private void writeImageDescriptor(int width, int height) throws IOException {
        mOut.write(0x2C);
        writeShort(0);
        writeShort(0);
        writeShort(width);
        writeShort(height);
        mOut.write(0x87); // local colour table of 256 entries, not interlaced
    }

    /**
     * Median cut: the sampled colours are split, box by box, across the widest colour channel of
     * the box with the widest spread, until there are 256 boxes; each box gives its average.
     */
    private int[] buildPalette(int[] pixels) {
        // Ceiling division: 1000 pixels at step 10 give 100 samples, indices 0 to 990, and 1001
        // pixels give 101, adding index 1000. Alpha is masked away.
        int count = (pixels.length + mSampleStep - 1) / mSampleStep;
        int[] samples = new int[count];
        for (int i = 0, s = 0; s < count; i += mSampleStep, s++) {
            samples[s] = pixels[i] & 0xFFFFFF;
        }
        int[] starts = new int[MAX_COLORS];
        int[] ends = new int[MAX_COLORS];
        int boxes = 1;
        starts[0] = 0;
        ends[0] = count;
        // Boxes with under two samples cannot split, and a box only wins with a range above 0. An
        // image of one colour therefore ends with a single box and a one-entry palette.
        while (boxes < MAX_COLORS) {
            int best = -1, bestChannel = 0, bestRange = 0;
            for (int b = 0; b < boxes; b++) {
                if (ends[b] - starts[b] < 2) {
                    continue;
                }
                for (int channel = 0; channel < 3; channel++) {
                    int range = channelRange(samples, starts[b], ends[b], channel);
                    if (range > bestRange) {
                        best = b;
                        bestChannel = channel;
                        bestRange = range;
                    }
                }
            }
            if (best < 0) {
                break;
            }
            sortByChannel(samples, starts[best], ends[best], bestChannel);
            // The sorted box is halved by count: box [0,100) keeps [0,50), and the new box,
            // appended at index boxes, takes [50,100).
            int middle = (starts[best] + ends[best]) / 2;
            starts[boxes] = middle;
            ends[boxes] = ends[best];
            ends[best] = middle;
            boxes++;
        }
        int[] palette = new int[boxes];
        for (int b = 0; b < boxes; b++) {
            long r = 0, g = 0, bl = 0;
            int n = Math.max(1, ends[b] - starts[b]);
            for (int i = starts[b]; i < ends[b]; i++) {
                r += (samples[i] >> 16) & 0xFF;
                g += (samples[i] >> 8) & 0xFF;
                bl += samples[i] & 0xFF;
            }
            palette[b] = (int) ((r / n) << 16 | (g / n) << 8 | (bl / n));
        }
        return palette;
    }

    private static int channelRange(int[] samples, int start, int end, int channel) {
        int shift = 16 - channel * 8;
        int min = 255, max = 0;
        for (int i = start; i < end; i++) {
            int value = (samples[i] >> shift) & 0xFF;
            min = Math.min(min, value);
            max = Math.max(max, value);
        }
        return max - min;
    }

    private static void sortByChannel(int[] samples, int start, int end, int channel) {
        int shift = 16 - channel * 8;
        long[] keys = new long[end - start];
        for (int i = start; i < end; i++) {
            // The channel value sits in bits 24 to 31, above the 24-bit colour, so the sort orders
            // by that channel and then by the whole colour.
            keys[i - start] = ((long) ((samples[i] >> shift) & 0xFF) << 24) | samples[i];
        }
        Arrays.sort(keys);
        for (int i = start; i < end; i++) {
            samples[i] = (int) (keys[i - start] & 0xFFFFFF);
        }
    }

    /**
     * The nearest palette entry for each pixel. Colours are looked up once per 15-bit bucket.
     */
    private static byte[] mapToPalette(int[] pixels, int[] palette) {
        // 32768 entries, one per bucket of 5 bits per channel; -1 means not yet looked up.
        int[] cache = new int[1 << 15];
        Arrays.fill(cache, -1);
        byte[] indexed = new byte[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            int color = pixels[i];
            int r = (color >> 16) & 0xFF, g = (color >> 8) & 0xFF, b = color & 0xFF;
            // Top five bits of each channel: r 200, g 100, b 50 give 25<<10 | 12<<5 | 6 = 25990.
            // Every later pixel in that bucket gets the index found for the first one.
            int bucket = ((r >> 3) << 10) | ((g >> 3) << 5) | (b >> 3);
            int index = cache[bucket];
            if (index < 0) {
                int bestDistance = Integer.MAX_VALUE;
                for (int p = 0; p < palette.length; p++) {
                    int dr = r - ((palette[p] >> 16) & 0xFF);
                    int dg = g - ((palette[p] >> 8) & 0xFF);
                    int db = b - (palette[p] & 0xFF);
                    int distance = dr * dr + dg * dg + db * db;
                    if (distance < bestDistance) {
                        bestDistance = distance;
                        index = p;
                    }
                }
                cache[bucket] = index;
            }
            // Indices above 127 turn negative as bytes; writeLzw reads them back with & 0xFF.
            indexed[i] = (byte) index;
        }
        return indexed;
    }

    // LZW state for one frame.
    private static final int HASH_SIZE = 5003;
    private final int[] mHashKeys = new int[HASH_SIZE];
    private final int[] mHashCodes = new int[HASH_SIZE];
    private int mCodeSize;
    private int mNextCode;
    private int mBitBuffer;
    private int mBitCount;
    private final byte[] mBlock = new byte[255];
    private int mBlockLength;

    /**
     * GIF LZW with 8-bit symbols: codes start at 9 bits and grow to 12; a full table is answered
     * with a clear code.
     */
    private void writeLzw(byte[] indexed) throws IOException {
        // With 8-bit symbols the clear code is 256 and the end code is 257, so 258 is the first
        // free code.
        final int clearCode = 1 << 8;
        final int endCode = clearCode + 1;
        mOut.write(8);
        mBitBuffer = 0;
        mBitCount = 0;
        mBlockLength = 0;
        resetTable(clearCode);
        writeCode(clearCode);
        int prefix = indexed.length > 0 ? indexed[0] & 0xFF : 0;
        for (int i = 1; i < indexed.length; i++) {
            int symbol = indexed[i] & 0xFF;
            // A prefix code of up to 12 bits shifted over an 8-bit symbol needs at most 20 bits,
            // so a key is never the -1 that marks an empty slot.
            int key = (prefix << 8) | symbol;
            int slot = findSlot(key);
            if (mHashKeys[slot] == key) {
                prefix = mHashCodes[slot];
                continue;
            }
            // The longest known string ends here. Its code goes out at the current width, before
            // the width may grow and before the new entry is added.
            writeCode(prefix);
            growCodeSize();
            if (mNextCode < MAX_CODE) {
                mHashKeys[slot] = key;
                mHashCodes[slot] = mNextCode++;
            } else {
                // When the table is full, the clear code goes out at 12 bits, and the table
                // restarts at 9 bits with code 258.
                writeCode(clearCode);
                resetTable(clearCode);
            }
            prefix = symbol;
        }
        // The pending string is flushed, and the end code follows it.
        writeCode(prefix);
        growCodeSize();
        writeCode(endCode);
        if (mBitCount > 0) {
            // Leftover bits fill the low end of one last byte; its unused high bits are 0.
            addByte(mBitBuffer & 0xFF);
        }
        flushBlock();
        mOut.write(0);
    }

    private void resetTable(int clearCode) {
        Arrays.fill(mHashKeys, -1);
        mCodeSize = 9;
        mNextCode = clearCode + 2;
    }

    /** The decoder widens once its next code no longer fits; the encoder follows it. */
    private void growCodeSize() {
        // With 9-bit codes, once mNextCode reaches 512, the codes written after it use 10 bits; 12
        // is the ceiling.
        if (mNextCode >= (1 << mCodeSize) && mCodeSize < 12) {
            mCodeSize++;
        }
    }

    /** The slot holding the key, or the empty slot where it would go (linear probing). */
    private int findSlot(int key) {
        // At most 4096 - 258 = 3838 entries live in 5003 slots, so probing always reaches an empty
        // slot.
        int slot = (key * 31 + (key >>> 12)) % HASH_SIZE;
        if (slot < 0) {
            slot += HASH_SIZE;
        }
        while (mHashKeys[slot] != -1 && mHashKeys[slot] != key) {
            slot = (slot + 1) % HASH_SIZE;
        }
        return slot;
    }

    private void writeCode(int code) throws IOException {
        // Codes pack least significant bit first: writing 256 at 9 bits into an empty buffer emits
        // byte 0 and keeps one bit. At most 7 leftover bits plus 12 new ones are held.
        mBitBuffer |= code << mBitCount;
        mBitCount += mCodeSize;
        while (mBitCount >= 8) {
            addByte(mBitBuffer & 0xFF);
            mBitBuffer >>>= 8;
            mBitCount -= 8;
        }
    }

    private void addByte(int b) throws IOException {
        mBlock[mBlockLength++] = (byte) b;
        // GIF data sub-blocks hold at most 255 bytes, each preceded by its length.
        if (mBlockLength == mBlock.length) {
            flushBlock();
        }
    }

    private void flushBlock() throws IOException {
        if (mBlockLength > 0) {
            mOut.write(mBlockLength);
            mOut.write(mBlock, 0, mBlockLength);
            mBlockLength = 0;
        }
    }

    private void writeShort(int value) throws IOException {
        // Little-endian: 300 is written as 44, then 1.
        mOut.write(value & 0xFF);
        mOut.write((value >> 8) & 0xFF);
    }

    private void writeString(String s) throws IOException {
        for (int i = 0; i < s.length(); i++) {
            mOut.write((byte) s.charAt(i));
        }
    }
}

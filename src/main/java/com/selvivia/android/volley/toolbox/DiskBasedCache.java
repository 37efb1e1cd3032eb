/*
 * Keeps entries as files named after a hash of the key, plus an in-memory index from key to file
 * size kept in access order. initialize builds the index from the files found. get reads a file
 * back and drops it if it does not parse, and put prunes first and then writes one. Every public
 * method is synchronized, so the index and totalSize stay in step with the files. get misses for
 * any key not in the index, so initialize must run before entries from earlier runs can be found.
 */
package com.selvivia.android.volley.toolbox;

import com.selvivia.android.volley.Cache;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * A cache that keeps one file per entry in a directory, and drops the entries used least
 * recently once the files together pass the size limit.
 */
public class DiskBasedCache implements Cache {

    /**
     * Example: with this default of 5242880 bytes, pruning stops once stored plus incoming data is
     * below 4718592 bytes.
     */
    private static final int DEFAULT_DISK_USAGE_BYTES = 5 * 1024 * 1024;
    /** After pruning, the files take at most this share of the limit. */
    private static final float HYSTERESIS_FACTOR = 0.9f;
    /**
     * Written first in every file; a file that does not start with it is treated as unreadable.
     */
    private static final int MAGIC = 0x53564331;
    /**
     * Caps a stored string length, so a damaged length field cannot make readString allocate a
     * huge array.
     */
    private static final int MAX_STRING_BYTES = 1024 * 1024;

    /** Key to file size, in order of last use. */
    private final LinkedHashMap<String, Long> entries = new LinkedHashMap<String, Long>(16, .75f, true);
    private final File rootDirectory;
    private final int maxCacheSizeInBytes;
    /**
     * The sum of the indexed files' lengths as measured on disk, header part included.
     */
    private long totalSize;
    private boolean initialized;

    public DiskBasedCache(File rootDirectory, int maxCacheSizeInBytes) {
        this.rootDirectory = rootDirectory;
        this.maxCacheSizeInBytes = maxCacheSizeInBytes;
    }

    public DiskBasedCache(File rootDirectory) {
        this(rootDirectory, DEFAULT_DISK_USAGE_BYTES);
    }

    /** Creates the directory if needed and indexes the entries already in it. */
    @Override
    public synchronized void initialize() {
        if (initialized) {
            return;
        }
        // Set before the scan, so a failed mkdirs or listing still counts as initialized and is
        // not tried again.
        initialized = true;
        if (!rootDirectory.exists() && !rootDirectory.mkdirs()) {
            return;
        }
        File[] files = rootDirectory.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            try {
                String key = readKey(file);
                if (!entries.containsKey(key)) {
                    entries.put(key, file.length());
                    totalSize += file.length();
                }
            } catch (IOException e) {
                // A file whose header cannot be read is deleted rather than left taking space.
                file.delete();
            }
        }
    }

    @Override
    public synchronized Entry get(String key) {
        // entries.get also counts as a use, moving the key to the most recent end.
        if (entries.get(key) == null) {
            return null;
        }
        File file = getFileForKey(key);
        DataInputStream in = null;
        try {
            in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
            // A file holding a different key, or not starting with MAGIC, is rejected.
            if (in.readInt() != MAGIC || !key.equals(readString(in))) {
                throw new IOException("Not the entry for " + key);
            }
            Entry entry = new Entry();
            entry.etag = in.readBoolean() ? readString(in) : null;
            entry.serverDate = in.readLong();
            entry.lastModified = in.readLong();
            entry.ttl = in.readLong();
            entry.softTtl = in.readLong();
            int headerCount = in.readInt();
            Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
            for (int i = 0; i < headerCount; i++) {
                headers.put(readString(in), readString(in));
            }
            entry.responseHeaders = headers;
            int length = in.readInt();
            // Rejects a length larger than the whole file before allocating, so a damaged field
            // cannot ask for a huge array.
            if (length < 0 || length > file.length()) {
                throw new IOException("Bad data length " + length);
            }
            entry.data = new byte[length];
            in.readFully(entry.data);
            return entry;
        } catch (IOException e) {
            // Any read failure removes both the file and its index entry, so the next get for the
            // key misses at once.
            remove(key);
            return null;
        } finally {
            closeQuietly(in);
        }
    }

    @Override
    public synchronized void put(String key, Entry entry) {
        // Lets put work even when it is called before the cache thread has run initialize.
        initialize();
        // Only the body length counts as needed space; the header part is added to totalSize after
        // the write.
        pruneIfNeeded(entry.data == null ? 0 : entry.data.length);
        File file = getFileForKey(key);
        DataOutputStream out = null;
        try {
            out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
            out.writeInt(MAGIC);
            writeString(out, key);
            out.writeBoolean(entry.etag != null);
            if (entry.etag != null) {
                writeString(out, entry.etag);
            }
            out.writeLong(entry.serverDate);
            out.writeLong(entry.lastModified);
            out.writeLong(entry.ttl);
            out.writeLong(entry.softTtl);
            Map<String, String> headers = entry.responseHeaders;
            out.writeInt(headers == null ? 0 : headers.size());
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    writeString(out, header.getKey());
                    writeString(out, header.getValue());
                }
            }
            byte[] data = entry.data == null ? new byte[0] : entry.data;
            out.writeInt(data.length);
            out.write(data);
            // Closed before measuring, so file.length() includes the flushed bytes.
            out.close();
            out = null;
            Long previous = entries.put(key, file.length());
            // Example: replacing a 3000-byte file with a 4000-byte one adds 1000 to totalSize.
            totalSize += file.length() - (previous == null ? 0 : previous);
        } catch (IOException e) {
            closeQuietly(out);
            // A partial file is deleted and the key dropped, so the index never points at a
            // half-written entry.
            file.delete();
            Long previous = entries.remove(key);
            totalSize -= previous == null ? 0 : previous;
        }
    }

    @Override
    public synchronized void invalidate(String key, boolean fullExpire) {
        Entry entry = get(key);
        if (entry != null) {
            entry.softTtl = 0;
            if (fullExpire) {
                entry.ttl = 0;
            }
            // Writing the changed entry back also counts as a use of the key.
            put(key, entry);
        }
    }

    @Override
    public synchronized void remove(String key) {
        // The file is deleted even for a key the index does not hold.
        getFileForKey(key).delete();
        Long size = entries.remove(key);
        if (size != null) {
            totalSize -= size;
        }
    }

    @Override
    public synchronized void clear() {
        // Deletes every file in the directory, not only the indexed ones.
        File[] files = rootDirectory.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
        entries.clear();
        totalSize = 0;
    }

    /** Removes the entries used least recently until the new data fits under the limit. */
    private void pruneIfNeeded(int neededSpace) {
        // Example: with limit 5242880, 5000000 stored and 300000 needed make 5300000, so pruning
        // starts. It removes the oldest files until stored plus needed is below 4718592, which
        // means stored under 4418592.
        if (totalSize + neededSpace < maxCacheSizeInBytes) {
            return;
        }
        // Iteration follows access order, so the first entries are the least recently used.
        Iterator<Map.Entry<String, Long>> it = entries.entrySet().iterator();
        while (it.hasNext() && totalSize + neededSpace >= maxCacheSizeInBytes * HYSTERESIS_FACTOR) {
            Map.Entry<String, Long> oldest = it.next();
            getFileForKey(oldest.getKey()).delete();
            totalSize -= oldest.getValue();
            it.remove();
        }
    }

    /** The file name is the SHA-1 of the key, so any URL makes a valid and distinct name. */
    private File getFileForKey(String key) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(key.getBytes(StandardCharsets.UTF_8));
            StringBuilder name = new StringBuilder();
            for (byte b : digest) {
                // Two hex digits per byte.
                name.append(String.format("%02x", b));
            }
            return new File(rootDirectory, name.toString());
        } catch (NoSuchAlgorithmException e) {
            // With the hashCode name, distinct keys can map to one file; get rejects a file whose
            // stored key differs from the one asked for.
            return new File(rootDirectory, String.valueOf(key.hashCode()));
        }
    }

    private static String readKey(File file) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
        try {
            if (in.readInt() != MAGIC) {
                throw new IOException("Not a cache file: " + file);
            }
            // Reads only the magic and the key, enough to index the file without loading its body.
            return readString(in);
        } finally {
            closeQuietly(in);
        }
    }

    private static void writeString(DataOutputStream out, String value) throws IOException {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        // Strings are stored as a 4-byte length followed by UTF-8 bytes, and readString reads them
        // back the same way.
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    private static String readString(DataInputStream in) throws IOException {
        int length = in.readInt();
        if (length < 0 || length > MAX_STRING_BYTES) {
            throw new EOFException("Bad string length " + length);
        }
        byte[] bytes = new byte[length];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }
}

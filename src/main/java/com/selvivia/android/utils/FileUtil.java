/*
 * Two independent static helpers. One is a blocking HTTP download that streams the body to disk
 * through an 8 KB buffer; the other is a recursive walk that sums file lengths.
 */
package com.selvivia.android.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * File helpers: downloading a URL to a file, and the size of a folder.
 */
public class FileUtil {

    /**
     * Applies separately to connecting and to each read, so a slow but steady download is not cut
     * off.
     */
    private static final int TIMEOUT_MILLIS = 30000;

    /**
     * Downloads the URL into the file, replacing what it held. Throws when the server does not
     * answer 2xx or the transfer fails.
     */
    public static void downloadFile(String url, File destination) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        try {
            // The status is checked before the file is opened, so a non-2xx answer leaves the
            // destination untouched.
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("Download of " + url + " answered " + code);
            }
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(destination);
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                // Closed in finally, so both streams are released when a read or write fails. The
                // outer finally then drops the connection.
                out.close();
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The bytes held by the files in the folder and its subfolders (0 for a missing folder). It
     * counts file lengths, not the disk blocks they take, so it is an estimate.
     */
    public static long getEstimatedDirectorySize(File directory) {
        long size = 0;
        // listFiles gives null for a path that is not a directory or cannot be read, so a plain
        // file or an unreadable folder counts as 0.
        File[] files = directory == null ? null : directory.listFiles();
        if (files != null) {
            for (File file : files) {
                size += file.isDirectory() ? getEstimatedDirectorySize(file) : file.length();
            }
        }
        return size;
    }
}

/*
 * Creates image files for screenshots in the public Pictures folder and asks the media scanner to
 * index them, so gallery apps can list them.
 */
package com.selvivia.android.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

public class ScreenshotManager {


    public static File createFileForShot(Context c, String identifier, int index) throws IOException {

        // The name joins the identifier and index: identifier "p1" with index 2 gives
        // selvivia_p1_in=2.jpeg; an existing file is returned as it is, not emptied.
        File theFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/SelviviaSCREENS" + File.separator + "selvivia_" + identifier + "_in=" + index + ".jpeg");

        if (!theFile.exists()) {
            theFile.getParentFile().mkdirs();
            theFile.createNewFile();
        }

        // Scans even a freshly created empty file, before the caller has written to it.
        scanMedia(theFile, c);
        return theFile;
    }

    public static Uri scanMedia(File file, Context c) {

        Uri uri = Uri.fromFile(file);
        Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
        c.sendBroadcast(scanFileIntent);
        return uri;

    }
}

/*
 * Builds the File paths where the app keeps its media. Shareable videos, GIFs, images and
 * screenshots go under public Movies or Pictures folders, while drafts, filter images, audio and
 * strip caches go under the private files directory. Most methods check that external storage is
 * mounted and create the folder if needed; on failure they return null or the oldStripFile
 * fallback, and they log folder failures to Crashlytics. Methods for public files also send a
 * media-scan broadcast. Instance methods use the constructor's Context, while the static ones take
 * one per call.
 */
package com.selvivia.android.utils;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.crashlytics.android.Crashlytics;

import java.io.File;

public class CameraFilePathHelper {
	
	public static final int MEDIA_TYPE_IMAGE = 1;
    public static final int MEDIA_TYPE_VIDEO = 2;
    public static final int MEDIA_TYPE_WEBP = 3;

	/**
	 * These prefixes keep the lookup, high- and low-resolution watermark and thumbnail files for
	 * one id apart. Lookup id "abc" maps to IMG_filter_lookup__abc.png in the files directory.
	 */
	private static final String FILTER_LOOKUP_PREFIX = "filter_lookup__";
	private static final String FILTER_WATERMARK_PREFIX_HI = "filter_watermark_hi__";
	private static final String FILTER_WATERMARK_PREFIX_LO = "filter_watermark_lo__";
	private static final String FILTER_THUMBNAIL_PREFIX = "filter_thumbnail__";
    // use this reference if we need any context-specfic lookups
    private Context mContext;

    public CameraFilePathHelper(Context context) {
        mContext = context;
    }


    /**
     * Returns Movies/Selvivia/selvivia_<photoID>.mp4, or null when storage is unmounted or the
     * folder can't be made. The same photoID always maps to the same file.
     */
    public File getVideoMediaFile(String photoID) {
        File mediaFile = null;
        if (!Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
            Crashlytics.logException(new RuntimeException("External storage unmounted - trying to save a video"));
            return null;
        } else {
            File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)
                    + "/Selvivia");
            // This location works best if you want the created images to be shared
            // between applications and persist after your app has been uninstalled.

            // Create the storage directory if it does not exist
            if (! mediaStorageDir.exists()){
                if (! mediaStorageDir.mkdirs()){
                    Crashlytics.logException(new RuntimeException("Make dirs failed - trying to save a video: "+mediaStorageDir.getAbsolutePath()));
                    return null;
                }
            }

            // Create a media file name
            mediaFile = new File(mediaStorageDir.getPath() + File.separator
                    + "selvivia_" + photoID + ".mp4");

            // An existing file is left as it is. A failure to create an empty one is ignored, so
            // the returned File may not exist yet.
            if (!mediaFile.exists()) {
                try {
                    mediaFile.createNewFile();
                } catch (Exception ignore) {}
            }

            scanMedia(mediaFile);
        }

        return mediaFile;
    }

	/**
	 * Skips the mount check and never creates the file; it only names selvivia_<photoID>.jpeg in
	 * the private files directory. If that folder can't be made, it falls back to a new
	 * timestamped public path.
	 */
	public File getVideoMediaFileDraft(String photoID) {
        File mediaStorageDir = new ContextWrapper(mContext).getFilesDir();
        File mediaFile;

        // Create the storage directory if it does not exist
        if (! mediaStorageDir.exists()){
            if (! mediaStorageDir.mkdirs()){
                Crashlytics.logException(new RuntimeException("failed to create image strip directory: "+mediaStorageDir.getAbsolutePath()));
                return oldStripFile();
            }
        }

        // Create a media file name
        mediaFile = new File(mediaStorageDir.getPath() + File.separator
                + "selvivia_" + photoID + ".jpeg");

		return mediaFile;
	}

	public Uri scanMedia(File file) {
        Uri contentUri = Uri.fromFile(file);

        Intent mediaScanIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", contentUri);
        mContext.sendBroadcast(mediaScanIntent);

        return contentUri;
    }

	public static Uri scanMedia(File file, Context c) {
		Uri contentUri = Uri.fromFile(file);

		Intent mediaScanIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", contentUri);
		c.sendBroadcast(mediaScanIntent);

		return contentUri;
	}

	/**
	 * Picks IMG_<photoID>_stable.gif or IMG_<photoID>.gif in Pictures/Selvivia, so both variants
	 * of one photo can coexist.
	 */
	public File getAnimatedGifFile(String photoID, boolean stabilize) {
		return (stabilize ?
				getLocalImageFile(photoID, "_stable.gif"):
				getLocalImageFile(photoID, ".gif"));
	}

	/**
	 * ext is appended as given, so it must carry its own dot. The file itself is not created, and
	 * the scan broadcast goes out right away, before the caller writes anything.
	 */
	public File getLocalImageFile(String photoID, String ext) {
    	File mediaFile = null;
    	if (! Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
    		return null;
    	}

    	File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
    			"/Selvivia");
            // This location works best if you want the created images to be shared
            // between applications and persist after your app has been uninstalled.
 
            // Create the storage directory if it does not exist
            if (! mediaStorageDir.exists()){
                if (! mediaStorageDir.mkdirs()){
                    Crashlytics.logException(new RuntimeException("Make dirs failed - getLocalImageFile: "+mediaStorageDir.getAbsolutePath()));
                    return null;
                }
            }
 
            // Create a media file name
            mediaFile = new File(mediaStorageDir.getPath() + File.separator
            		+ "IMG_" + photoID + ext);

			scanMedia(mediaFile);

		return mediaFile;
	}

	public File getFilerLookupFile(Context c, String lookupId) {
		String id = FILTER_LOOKUP_PREFIX + lookupId;
		return getFilterImageFile(c, id, ".png");
	}
	
	public File getFilerWatermarkLookupFile(Context c, String lookupId, boolean useHiRes) {
		String id = useHiRes ? FILTER_WATERMARK_PREFIX_HI + lookupId : FILTER_WATERMARK_PREFIX_LO + lookupId;
		return getFilterImageFile(c, id, ".png");
	}

	public File getFilerThumbnailFile(Context c, String lookupId) {
		String id = FILTER_THUMBNAIL_PREFIX + lookupId;
		return getFilterImageFile(c, id, ".png");
	}

	/**
	 * Returns null when external storage is unmounted, even though the file it names sits in the
	 * private files directory.
	 */
	private File getFilterImageFile(Context c, String id, String ext) {
		File mediaFile = null;

		// To be safe, you should check that the SDCard is mounted
		if (! Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
			return null;
		}

		File mediaStorageDir = new ContextWrapper(c).getFilesDir();

		// Create the storage directory if it does not exist
		if (! mediaStorageDir.exists()){
			if (! mediaStorageDir.mkdirs()){
				Crashlytics.logException(new RuntimeException("failed to create image strip directory: "+mediaStorageDir.getAbsolutePath()));
				return null;
			}
		}

		// Create a media file name
		mediaFile = new File(mediaStorageDir.getPath() + File.separator
				+ "IMG_" + id + ext);

		return mediaFile;
	}

    /**
     * Joins id and extension with no prefix: id "rec1" and extension ".m4a" give rec1.m4a in the
     * private files directory.
     */
    public static File getAudioRecordingFile(Context c, String id, String extension) {
        File mediaFile = null;
        // To be safe, you should check that the SDCard is mounted
        if (! Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
            return null;
        }

        File mediaStorageDir = new ContextWrapper(c).getFilesDir();

        // Create the storage directory if it does not exist
        if (! mediaStorageDir.exists()){
            if (! mediaStorageDir.mkdirs()){
                Crashlytics.logException(new RuntimeException("failed to create image strip directory: "+mediaStorageDir.getAbsolutePath()));
                return null;
            }
        }

        // Create a media file name
        mediaFile = new File(mediaStorageDir.getPath() + File.separator
                + id + extension);

        return mediaFile;
    }
	
	/**
	 * Names a new file on each call from the current time in milliseconds, so two calls in the
	 * same millisecond get the same path. Falls back to oldStripFile when storage is unmounted or
	 * the folder can't be made.
	 */
	public static File getBitmapStripFile(Context c) {
		File mediaFile;

        if (!Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
            return oldStripFile();
        }

        File mediaStorageDir = new ContextWrapper(c).getFilesDir();

        // Create the storage directory if it does not exist
        if (! mediaStorageDir.exists()){
            if (! mediaStorageDir.mkdirs()){
                Crashlytics.logException(new RuntimeException("failed to create image strip directory: "+mediaStorageDir.getAbsolutePath()));
                return oldStripFile();
            }
        }

        // Create a media file name
        mediaFile = new File(mediaStorageDir.getPath() + File.separator
                + "selvivia_" + System.currentTimeMillis() + ".jpeg");
		return mediaFile;
	}
	
	/**
	 * Unlike getBitmapStripFile, the name depends only on draftID, so the same draft always reads
	 * and overwrites one cache file. No folder or mount checks are made.
	 */
	public static File getStripCacheFile(Context c, String draftID) {
		File mediaStorageDir = new ContextWrapper(c).getFilesDir();

		// Create a media file name
		return new File(mediaStorageDir.getPath() + File.separator
				+ "selvivia_rawstrips_" + draftID + ".jpeg");
	}

    /**
     * Returns a new File for the private files directory itself.
     */
    public static File getStripCacheFileDirectory(Context c) {
        File mediaStorageDir = new ContextWrapper(c).getFilesDir();

        return new File(mediaStorageDir.getPath());
    }

    /**
     * Builds a timestamped path under Pictures/Selvivia. It neither checks storage state nor
     * creates the folder, so a caller writing to it may fail.
     */
    public static File oldStripFile() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) +
                "/Selvivia" + File.separator
                + "selvivia_" + System.currentTimeMillis()
                + ".jpeg");
    }

    /**
     * Works like getVideoMediaFile but for Pictures/Selvivia_Screenshots, with a timestamped .jpeg
     * name. Here a failure to create the empty file is logged rather than ignored.
     */
    public File getSingleFrameFile() {
        File mediaFile = null;
        if (!Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
            Crashlytics.logException(new RuntimeException("External storage unmounted - trying to save a video"));
            return null;
        } else {
            File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                    + "/Selvivia_Screenshots");
            // This location works best if you want the created images to be shared
            // between applications and persist after your app has been uninstalled.

            // Create the storage directory if it does not exist
            if (! mediaStorageDir.exists()){
                if (! mediaStorageDir.mkdirs()){
                    Crashlytics.logException(new RuntimeException("Make dirs failed - trying to save a video: "+mediaStorageDir.getAbsolutePath()));
                    return null;
                }
            }

            // Create a media file name
            mediaFile = new File(mediaStorageDir.getPath() + File.separator
                    + "selvivia_" + System.currentTimeMillis()
                    + ".jpeg");


            if (!mediaFile.exists()) {
                try {
                    mediaFile.createNewFile();
                } catch (Exception e) {
                    Crashlytics.logException(new RuntimeException(e));
                }
            }

            scanMedia(mediaFile);
        }

        return mediaFile;
    }
}

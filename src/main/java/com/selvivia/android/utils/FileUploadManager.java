/*
 * Pairs the two events that describe one new post and starts the upload service once both have
 * arrived. init creates a single instance and registers it on the default EventBus. Each handler
 * removes its sticky event, then looks for its partner under the same photo id in the other map.
 * It then either stores itself to wait or builds a PendingUploadRecordA and starts PhotoUploadSvc.
 * Retries skip the pairing and call startService directly.
 */
package com.selvivia.android.utils;

import android.content.Context;
import android.content.Intent;

import com.selvivia.android.model.PendingUploadRecordA;
import com.selvivia.android.service.PhotoUploadSvc;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands a finished strip over to the upload service. A new post arrives as two sticky events
 * with the same photo id, in either order: the share screen's {@link UploadFileRequestP} and the
 * written file's {@link FileCompleteEvent}. Once both are in, the upload starts. Listening starts
 * with {@link #init(Context)}.
 */
public class FileUploadManager {

    /**
     * What the share screen chose for a post: caption, shares, filter, privacy and counters.
     */
    public static class UploadFileRequestP {
        /**
         * The key that pairs this request with the FileCompleteEvent whose photoId is equal.
         */
        public String photoID;
        public String caption;
        public boolean shareToFacebook;
        public boolean shareToTwitter;
        public boolean shareToTumblr;
        public boolean shareToInstagram;
        public String filterSelection;
        public String filterName;
        public int sourceType;
        public boolean hasText;
        public int numberOfDrafts;
        public int privacy;
    }

    /**
     * The strip of a new post has been written to filePath, with its recorded audio or null.
     */
    public static class FileCompleteEvent {
        public final String filePath;
        public final String photoId;
        public final String audioFile;

        public FileCompleteEvent(String filePath, String photoId, String audioFile) {
            this.filePath = filePath;
            this.photoId = photoId;
            this.audioFile = audioFile;
        }
    }

    /**
     * Set once by init and never cleared.
     */
    private static FileUploadManager sInstance;

    /**
     * An application context, so holding it for the life of the process keeps no activity alive.
     */
    private final Context mAppContext;
    /**
     * These maps hold files waiting for their request and requests waiting for their file, keyed
     * by photo id. A second arrival under the same id replaces the one waiting. Only the
     * main-thread handlers touch them, so they need no locking.
     */
    private final Map<String, FileCompleteEvent> mFiles = new HashMap<>();
    private final Map<String, UploadFileRequestP> mRequests = new HashMap<>();

    private FileUploadManager(Context appContext) {
        mAppContext = appContext;
    }

    /**
     * Starts listening for new posts, including ones posted before this call; later calls do
     * nothing.
     */
    public static synchronized void init(Context context) {
        if (sInstance == null) {
            sInstance = new FileUploadManager(context.getApplicationContext());
            // registerSticky also delivers sticky events already posted, so a post made before
            // init is still picked up.
            EventBus.getDefault().registerSticky(sInstance);
        }
    }

    public void onEventMainThread(UploadFileRequestP request) {
        // Removed before handling, so that a later sticky registration does not receive this post
        // again.
        EventBus.getDefault().removeStickyEvent(request);
        // remove both finds the partner and clears it, so each pair starts exactly one upload.
        FileCompleteEvent file = mFiles.remove(request.photoID);
        if (file == null) {
            mRequests.put(request.photoID, request);
        } else {
            startNewUpload(file, request);
        }
    }

    public void onEventMainThread(FileCompleteEvent file) {
        EventBus.getDefault().removeStickyEvent(file);
        UploadFileRequestP request = mRequests.remove(file.photoId);
        if (request == null) {
            mFiles.put(file.photoId, file);
        } else {
            startNewUpload(file, request);
        }
    }

    private void startNewUpload(FileCompleteEvent file, UploadFileRequestP request) {
        // The record gathers the file path, the request and the audio file, and buildIntent then
        // reads its fields.
        PendingUploadRecordA record = PendingUploadRecordA.create(file.filePath, request, false, null, null,
                file.audioFile);
        Intent intent = buildIntent(mAppContext, record, false);
        // The photo id and filter name are added only here; intents from startService carry
        // neither.
        intent.putExtra(PhotoUploadSvc.EXTRA_PHOTO_ID, request.photoID);
        intent.putExtra(PhotoUploadSvc.EXTRA_FILTER_NAME, request.filterName);
        mAppContext.startService(intent);
    }

    /**
     * Starts PhotoUploadSvc for the record: the whole upload, or only the shares when the record
     * is already uploaded. A retry reuses the record stored in the database.
     */
    public static void startService(Context context, PendingUploadRecordA record, boolean retry) {
        context.startService(buildIntent(context, record, retry));
    }

    /**
     * Shared by both start paths, so a fresh post and a retry send the service the same set of
     * extras.
     */
    private static Intent buildIntent(Context context, PendingUploadRecordA record, boolean retry) {
        Intent intent = new Intent(context, PhotoUploadSvc.class);
        intent.putExtra(PhotoUploadSvc.EXTRA_FILE_PATH, record.filePath);
        intent.putExtra(PhotoUploadSvc.EXTRA_CAPTION, record.caption);
        intent.putExtra(PhotoUploadSvc.EXTRA_SHARE_FACEBOOK, record.shareToFacebook);
        intent.putExtra(PhotoUploadSvc.EXTRA_SHARE_TWITTER, record.shareToTwitter);
        intent.putExtra(PhotoUploadSvc.EXTRA_SHARE_TUMBLR, record.shareToTumblr);
        intent.putExtra(PhotoUploadSvc.EXTRA_SHARE_INSTAGRAM, record.shareToInstagram);
        intent.putExtra(PhotoUploadSvc.EXTRA_FILTER, record.filterSelection);
        intent.putExtra(PhotoUploadSvc.EXTRA_HAS_TEXT, record.hasText);
        intent.putExtra(PhotoUploadSvc.EXTRA_NUMBER_OF_DRAFTS, record.numberOfDrafts);
        intent.putExtra(PhotoUploadSvc.EXTRA_AUDIO_FILE, record.audioFile);
        intent.putExtra(PhotoUploadSvc.EXTRA_SOURCE_TYPE, record.sourceType);
        intent.putExtra(PhotoUploadSvc.EXTRA_PRIVACY, record.privacy);
        intent.putExtra(PhotoUploadSvc.EXTRA_RETRY, retry);
        intent.putExtra(PhotoUploadSvc.EXTRA_UPLOAD_COMPLETE, record.isUploaded);
        intent.putExtra(PhotoUploadSvc.EXTRA_WEBP_URL, record.webpUrl);
        intent.putExtra(PhotoUploadSvc.EXTRA_PHOTO_SLUG, record.slug);
        return intent;
    }
}

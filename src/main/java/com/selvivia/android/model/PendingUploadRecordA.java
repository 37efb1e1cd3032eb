package com.selvivia.android.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.selvivia.android.utils.FileUploadManager;

/**
 * One row per local file awaiting or finished upload; rows survive restarts, so an upload can be
 * retried with the same caption, shares, filter, privacy and audio.
 */
@DatabaseTable(tableName = "PendingUploadRecordA")
public class PendingUploadRecordA {

    /**
     * The file path is the primary key, so recording the same file again targets the same row.
     */
    @DatabaseField(id = true)
    public String filePath;

    @DatabaseField
    public String caption;

    @DatabaseField
    public boolean shareToFacebook;

    @DatabaseField
    public boolean shareToTwitter;

    @DatabaseField
    public boolean shareToTumblr;

    @DatabaseField
    public boolean shareToInstagram;

    @DatabaseField
    public String filterSelection;

    @DatabaseField
    public int sourceType;

    @DatabaseField
    public boolean hasText;

    @DatabaseField
    public int numberOfDrafts;

    /**
     * 1 for a private post, 0 for a public one.
     */
    @DatabaseField
    public int privacy;

    /**
     * Path of the audio recorded with the post, or null.
     */
    @DatabaseField
    public String audioFile;

    @DatabaseField
    public boolean isUploaded;

    @DatabaseField
    public String webpUrl;

    @DatabaseField
    public String slug;

    /**
     * Copies the request's caption, shares, filter, privacy and counters so the upload can be
     * resumed later without the request.
     */
    public static PendingUploadRecordA create(String filePath,
                                              FileUploadManager.UploadFileRequestP uploadFileRequest,
                                              boolean isUploadComplete, String webpUrl, String slug,
                                              String audioFile) {

        PendingUploadRecordA newUpload = new PendingUploadRecordA();
        newUpload.filePath = filePath;
        newUpload.caption = uploadFileRequest.caption;
        newUpload.shareToFacebook = uploadFileRequest.shareToFacebook;
        newUpload.shareToTwitter = uploadFileRequest.shareToTwitter;
        newUpload.shareToTumblr = uploadFileRequest.shareToTumblr;
        newUpload.shareToInstagram = uploadFileRequest.shareToInstagram;
        newUpload.filterSelection = uploadFileRequest.filterSelection;
        newUpload.sourceType = uploadFileRequest.sourceType;
        newUpload.hasText = uploadFileRequest.hasText;
        newUpload.numberOfDrafts = uploadFileRequest.numberOfDrafts;
        newUpload.privacy = uploadFileRequest.privacy;
        newUpload.audioFile = audioFile;
        newUpload.isUploaded = isUploadComplete;
        newUpload.webpUrl = webpUrl;
        newUpload.slug = slug;

        return newUpload;
    }
}

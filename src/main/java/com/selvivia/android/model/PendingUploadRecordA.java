/*
 * Persists what an upload needs to be retried or finished after a restart. create copies the share
 * flags, filter, caption, privacy and draft values from a FileUploadManager.UploadFileRequestP
 * into a new record keyed by file path. It also adds the audio path, the upload state and the
 * server's webpUrl and slug. All fields are public, so callers may also change them directly.
 */
package com.selvivia.android.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.selvivia.android.utils.FileUploadManager;

/**
 * One row per local file awaiting or finished upload; rows survive restarts.
 */
@DatabaseTable(tableName = "PendingUploadRecordA")
public class PendingUploadRecordA {

    /**
     * The file path is the primary key, so recording the same file again targets the same row.
     */
    @DatabaseField(id = true)
    public String filePath;

    @DatabaseField
    public String selviviaCacheKey;

    @DatabaseField
    public boolean shareToFacebook;

    @DatabaseField
    public boolean shareToTwitter;

    @DatabaseField
    public boolean shareToTumblr;

    @DatabaseField
    public boolean shareToInstagram;

    /**
     * True once the file reached the server; create takes it from its isUploadComplete argument.
     */
    @DatabaseField
    public boolean isUploaded;

    @DatabaseField
    public String webpUrl;

    @DatabaseField
    public String slug;

    @DatabaseField
    public String filterSelection;

    @DatabaseField
    public String filterName;

    @DatabaseField
    public String filterAssetName;

    @DatabaseField
    public String caption;

    /**
     * Defaults to 0 when a row predates this value or the request leaves it unset.
     */
    @DatabaseField
    public int sourceType = 0;

    @DatabaseField
    public boolean hasText;

    /**
     * Copied from the request as it is; no range is checked here.
     */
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

    /**
     * Copies the request's share flags, filter and caption so the upload can be resumed later
     * without the request.
     */
    public static PendingUploadRecordA create(String filePath, FileUploadManager.UploadFileRequestP uploadFileRequest,
                                              boolean isUploadComplete, String webpUrl, String slug,
                                              String audioFile) {

        // uploadFileRequest must not be null, because reading its fields below throws
        // NullPointerException otherwise.
        PendingUploadRecordA newUpload = new PendingUploadRecordA();
        newUpload.filePath = filePath;
        newUpload.caption = uploadFileRequest.caption;
        newUpload.shareToFacebook = uploadFileRequest.shareToFacebook;
        newUpload.shareToTwitter = uploadFileRequest.shareToTwitter;
        newUpload.shareToTumblr = uploadFileRequest.shareToTumblr;
        newUpload.shareToInstagram = uploadFileRequest.shareToInstagram;
        newUpload.filterSelection = uploadFileRequest.filterSelection;
        newUpload.filterName = uploadFileRequest.filterName;
        newUpload.sourceType = uploadFileRequest.sourceType;
        newUpload.hasText = uploadFileRequest.hasText;
        newUpload.numberOfDrafts = uploadFileRequest.numberOfDrafts;
        newUpload.privacy = uploadFileRequest.privacy;
        newUpload.audioFile = audioFile;
        newUpload.isUploaded = isUploadComplete;
        newUpload.webpUrl = webpUrl;
        newUpload.slug = slug;

        // create leaves filterAssetName and selviviaCacheKey null, and it takes the audio path
        // from its argument rather than from the request.
        return newUpload;
    }
}

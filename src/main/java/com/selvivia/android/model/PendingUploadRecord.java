package com.selvivia.android.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.selvivia.android.utils.FileUploadManager;

/**
 * One row per local file awaiting or finished upload; rows survive restarts.
 */
@DatabaseTable(tableName = "PendingUploadRecord")
public class PendingUploadRecord {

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

    /**
     * Built from a completion event, yet still marked not uploaded, with no URL or slug.
     */
    public static PendingUploadRecord create(FileUploadManager.FileCompleteEvent event,
                                             FileUploadManager.UploadFileRequest uploadFileRequest) {
        return create(event.filePath, uploadFileRequest, false, null, null);
    }

    /**
     * Copies the request's share flags, filter and caption so the upload can be resumed later
     * without the request.
     */
    public static PendingUploadRecord create(String filePath, FileUploadManager.UploadFileRequest uploadFileRequest,
                                             boolean isUploadComplete, String webpUrl, String slug) {

        PendingUploadRecord newUpload = new PendingUploadRecord();
        newUpload.filePath = filePath;
        newUpload.caption = uploadFileRequest.caption;
        newUpload.selviviaCacheKey = uploadFileRequest.selviviaCacheKey;
        newUpload.shareToFacebook = uploadFileRequest.shareToFacebook;
        newUpload.shareToTwitter = uploadFileRequest.shareToTwitter;
        newUpload.shareToTumblr = uploadFileRequest.shareToTumblr;
        newUpload.shareToInstagram = uploadFileRequest.shareToInstagram;
        newUpload.filterSelection = uploadFileRequest.filterSelection;
        newUpload.filterAssetName = uploadFileRequest.filterAssetName;
        newUpload.filterName = uploadFileRequest.filterName;
        newUpload.sourceType = uploadFileRequest.sourceType;
        newUpload.isUploaded = isUploadComplete;
        newUpload.webpUrl = webpUrl;
        newUpload.slug = slug;

        return newUpload;
    }
}

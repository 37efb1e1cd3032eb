package com.selvivia.android.utils;

/**
 * Hands a finished strip over to the upload service.
 */
public class FileUploadManager {

    /**
     * What the share screen chose for a post: caption, shares, filter, privacy and counters.
     */
    public static class UploadFileRequestP {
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
}

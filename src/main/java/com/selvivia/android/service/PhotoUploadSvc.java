/*
 * Runs one photo upload per intent on the IntentService worker thread. It reads the extras into a
 * PhotoInfo and a pending upload record, asks the server to provision the photo (upload URLs and
 * slug), uploads optional audio and then the image bytes by HTTPS PUT, marks the photo published,
 * and works through a queue of share steps. Progress goes out as local "status_action" broadcasts,
 * while sticky EventBus events carry the start, thumbnail and new-post notices. Fields such as
 * mPendingUploadRecord, mSlug, mShareData and mIsCanceled hold the current upload's state for
 * later steps and callbacks. A matching CancelUploadEvent sets the cancel flag, which the upload
 * loop, sendStatus and the provisioning, publish and share steps check before going on.
 */
package com.selvivia.android.service;

import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.selvivia.android.App;
import com.selvivia.android.R;
import com.selvivia.android.analytics.HHAnalytics;
import com.selvivia.android.model.FetchRemoteFiltersResponse;
import com.selvivia.android.model.PendingUploadRecordA;
import com.selvivia.android.model.PhotoA;
import com.selvivia.android.model.events.NewProfilePostEvent;
import com.selvivia.android.model.listener.ShareData;
import com.selvivia.android.notifications.GlobalMessageEvent;
import com.selvivia.android.sharing.SharingUtil;
import com.selvivia.android.sharing.app.TwitterSharingApp;
import com.selvivia.android.ui.videoprofile.VideoProfileUploadManager;
import com.selvivia.android.utils.FileUploadManager;
import com.selvivia.android.utils.FilterManager;
import com.selvivia.android.utils.Note;
import com.selvivia.android.utils.RequestUrls;
import com.selvivia.android.utils.SharedPrefsManager;
import com.selvivia.android.utils.SocialShare;
import com.selvivia.android.utils.references.RunnableCompleteListener;
import com.selvivia.android.utils.references.SubscriptionListener;
import com.selvivia.android.utils.references.WeakRunnable;
import com.selvivia.android.utils.references.WeakSubscriber;
import com.selvivia.android.volley.toolbox.RequestFuture;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.EventBusException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.schedulers.Schedulers;

/**
 * Implements SubscriptionListener so RemoteFilterSubscriber can call OnSubscriptionReady, and
 * RunnableCompleteListener so the WeakRunnable built there can hand its ShareData to
 * onRunableComplete. IntentService handles queued intents one at a time on one worker thread, so
 * the instance fields below are overwritten for each new intent.
 */
public class PhotoUploadSvc extends IntentService implements SubscriptionListener, RunnableCompleteListener {

    private static final String TAG = PhotoUploadSvc.class.getName();
    /**
     * Subscription ids that OnSubscriptionReady uses to choose its path. The share-and-Twitter
     * path uses SAVE_AND_SHARE, and the plain gif save after the camera roll step uses
     * SAVE_GIF_ASYNC.
     */
    private static final String SAVE_AND_SHARE_SUBSCRIPTION = "SAVE_AND_SHARE_SUBSCRIPTION";
    private static final String SAVE_GIF_ASYNC_SUBSCRIPTION = "SAVE_GIF_ASYNC_SUBSCRIPTION";
    /**
     * Applied as both the connect and the read timeout of the upload connection in uploadFile.
     */
    public static final int CONNECTION_TIMEOUT = 120000; //2 min
    /**
     * Extra keys read by onHandleIntent. EXTRA_FILE_PATH, EXTRA_PERCENT, EXTRA_WEBP_URL,
     * EXTRA_PHOTO_SLUG and EXTRA_CAPTION are also written onto outgoing status broadcasts.
     */
    public static final String EXTRA_FILE_PATH = "com.selvivia.android.service.extra.FILE_PATH";
    public static final String EXTRA_CAPTION = "com.selvivia.android.service.extra.CAPTION";
    public static final String EXTRA_SHARE_INSTAGRAM = "com.selvivia.android.service.extra.SHARE_IGRAM";
    public static final String EXTRA_SHARE_TWITTER = "com.selvivia.android.service.extra.SHARE_TWITR";
    public static final String EXTRA_SHARE_TUMBLR = "com.selvivia.android.service.extra.SHARE_TMBLR";
    public static final String EXTRA_SHARE_FACEBOOK = "com.selvivia.android.service.extra.SHARE_FB";
    public static final String EXTRA_FILTER = "com.selvivia.android.service.extra.FILTER";
    public static final String EXTRA_FILTER_ASSET = "com.selvivia.android.service.extra.FILTER_ASSET";
    public static final String EXTRA_FILTER_NAME = "com.selvivia.android.service.extra.FILTER_NAME";
    public static final String EXTRA_HAS_TEXT = "com.selvivia.android.service.extra.HAS_TEXT";
    public static final String EXTRA_NUMBER_OF_DRAFTS = "com.selvivia.android.service.extra.NUMBER_OF_DRAFTS";
    public static final String EXTRA_PHOTO_ID = "com.selvivia.android.service.extra.PHOTO_ID";
    public static final String EXTRA_PHOTO_SLUG = "com.selvivia.android.service.extra.PHOTO_SLUG";
    public static final String EXTRA_AUDIO_FILE = "com.selvivia.android.service.extra.AUDIOFILE";
    public static final String EXTRA_SOURCE_TYPE = "com.selvivia.android.service.extra.SOURCE_TYPE";
    public static final String EXTRA_PRIVACY = "com.selvivia.android.service.extra.PRIVACY";
    /**
     * When true, setupServiceRequest does not insert the record again and onHandleIntent posts no
     * UploadStartEvent.
     */
    public static final String EXTRA_RETRY = "com.selvivia.android.service.extra.RETRY";
    public static final String EXTRA_PERCENT = "com.selvivia.android.service.extra.PERCENT";
    public static final String EXTRA_WEBP_URL = "com.selvivia.android.service.extra.WEBP_URL";
    /**
     * Status values sent with each broadcast. The literals "error" and "complete" are also used as
     * statuses.
     */
    public static final String STATUS_CREATING_VIDEO_FOR_SHARING = "creatingVideo";
    public static final String STATUS_UPLOADING = "uploading";
    public static final String STATUS_REQUEST_INSTAGRAM_SHARE = "request_instagram_share";
    /**
     * When true, the record is created as already uploaded, and onHandleIntent skips provisioning
     * and upload and goes straight to share with the webp url and slug extras.
     */
    public static final String EXTRA_UPLOAD_COMPLETE = "extra_upload_complete";
    /**
     * Volatile because onEvent may set it on another thread while the worker thread reads it in
     * the upload loop. It is reset at the start of each intent.
     */
    private volatile boolean mIsCanceled = false;

    /**
     * Slug from the provisioning response. Only getUploadUrl sets it, and both gif save paths read
     * it.
     */
    private String mSlug;
    /**
     * Share context for the current queue, rebuilt by share when it sees a different queue object.
     * OnSubscriptionReady stores remote filters in it and passes it on to the Twitter step.
     */
    private ShareData mShareData;
    /**
     * Built by setupServiceRequest for each intent. Its filePath identifies the upload in every
     * broadcast, event and cancel match. Its upload fields are set and persisted after a
     * successful PUT.
     */
    private PendingUploadRecordA mPendingUploadRecord;

    /**
     * Kinds of step that can sit in the share queue.
     */
    public enum Social {
        CAMERA_ROLL, FACEBOOK, TUMBLR, TWITTER, INSTAGRAM
    }

    /**
     * Assigned at the start of each onHandleIntent; sendStatus and the Instagram step need it set.
     */
    LocalBroadcastManager mLocalBroadcastManager;
    /**
     * The user's gallery slug, read for each intent. It is only appended to crash log messages.
     */
    String gallerySlug;

    /**
     * The sticky start event from sendStartStatus. It is removed at completion only if its record
     * has the current file path.
     */
    private UploadStartEvent mLastUploadStartEvent;

    /**
     * The name passed to IntentService names its worker thread.
     */
    public PhotoUploadSvc() {
        super("PhotoUploadSvc");
    }

    /** A bitmap decoded from the file being uploaded, posted so it can be shown right away */
    public static class UploadThumbnailReadyEvent {
        public String filePath;
        public Bitmap bitmap;
    }

    /**
     * Posted sticky by sendStartStatus, so a subscriber that registers later still learns of the
     * upload in progress.
     */
    public static class UploadStartEvent {
        public PendingUploadRecordA request;
    }

    /**
     * Sticky notice for the feed about a published photo. isPrivate is true when the privacy extra
     * was 1.
     */
    public static class NewPostEvent {
        public long photoId;
        public String photoURL;
        public String slug;
        public String caption;
        public boolean isPrivate;
    }

    /** Public and named, as EventBus can call only a public class's method off Android. */
    public static class RemoteFilterSubscriber extends WeakSubscriber<FetchRemoteFiltersService.RemoteFilterEvent> {
        /**
         * Holds the listener weakly through WeakSubscriber. mID tells the listener which of the
         * two subscriptions fired.
         */
        RemoteFilterSubscriber(String id, SubscriptionListener<FetchRemoteFiltersService.RemoteFilterEvent> listener) {
            super(id, listener);
        }

        /**
         * EventBus calls this on the main thread. It forwards the event only while the listener is
         * still reachable, and passes itself so the listener can unregister it.
         */
        public void onEventMainThread(FetchRemoteFiltersService.RemoteFilterEvent data) {
            if (mListenerRef.get() != null) {
                mListenerRef.get().OnSubscriptionReady(mID, data, this);
            }
        }
    }

    /**
     * path is compared with the current record's filePath in onEvent; other uploads ignore it.
     */
    public static class CancelUploadEvent {
        public String path;
    }

    /**
     * Carries the intent's extras plus values filled in by getUploadUrl (upload URL, gif URL,
     * slug, audio upload URL) through the whole upload and share chain. The "" defaults are
     * replaced by the extras, which may be null.
     */
    public class PhotoInfo {
        String          photoPath = "";
        String          caption = "";
        boolean         shareToFacebook = false;
        boolean         shareToTwitter = false;
        boolean         shareToTumblr = false;
        boolean         shareToInstagram = false;
        String          filterSelection;
        String          uploadUrl;
        String          gifUrl;
        String          photoSlug;
        public String   filterName;
        public String   filterAssetName;
        boolean         hasText;
        int             numberOfDrafts;
        public String   audioFile;
        public String   audioUploadUrl;
        int             sourceType;
        int             privacy;

        /**
         *
         * @return file path to photo/gif on phone/tablet
         */
        public String getPhotoPath() { return photoPath; }
        public void setPhotoPath(String path) { this.photoPath = path; }

        /**
         *
         * @return caption text
         */
        public String getCaption() { return caption; }
        public void setCaption(String caption) { this.caption = caption; }

        /**
         *
         * @return true if gif / photo is to be shared immediately to facebook
         */
        public boolean isShareToFacebook() { return shareToFacebook; }
        public void setShareToFacebook(boolean shareToFacebook) {
            this.shareToFacebook = shareToFacebook;
        }

        /**
         *
         * @return true if gif / photo is to be shared immediately to twitter
         */
        public boolean isShareToTwitter() { return shareToTwitter; }
        public void setShareToTwitter(boolean shareToTwitter) {
            this.shareToTwitter = shareToTwitter;
        }

        /**
         *
         * @return true if gif / photo is to be shared immediately to tumblr
         */
        public boolean isShareToTumblr() { return shareToTumblr; }
        public void setShareToTumblr(boolean shareToTumblr) {
            this.shareToTumblr = shareToTumblr;
        }

        /**
         *
         * @return true if gif / photo is to be shared immediately to instagram
         */
        public boolean isShareToInstagram() { return shareToInstagram; }
        public void setShareToInstagram(boolean shareToInstagram) {
            this.shareToInstagram = shareToInstagram;
        }

        /**
         *
         * @return name of BaseFilter that is to be applied to gif / photo
         */
        public String getFilterSelection() {
            return filterSelection;
        }

        public void setFilterSelection(String filterSelection) {
            this.filterSelection = filterSelection;
        }

        /**
         *
         * @return Url to upload the gif / photo to
         */
        public String getUploadUrl() { return uploadUrl; }
        public void setUploadUrl(String uploadUrl) {
            this.uploadUrl = uploadUrl;
        }

        /**
         *
         * @return url of gif on Phhhhotos's file storage
         */
        public String getGifUrl() {
            return gifUrl;
        }

        public void setGifUrl(String gifUrl) {
            this.gifUrl = gifUrl;
        }

        /**
         *
         * @return unique slug for gif on Phhhhotos's file storage
         */
        public String getPhotoSlug() {
            return photoSlug;
        }

        public void setPhotoSlug(String photoSlug) {
            this.photoSlug = photoSlug;
        }

        /**
         *
         * @return URL used to share gif on social media
         */
        public String getShareLink() {
            // For slug "abc" this gives webBaseURL + "/i/abc", the same form as the static
            // getShareLink.
            return RequestUrls.webBaseURL + "/i/" + photoSlug;
        }

        public int getSourceType() {
            return sourceType;
        }

        public void setSourceType(int sourceType) {
            this.sourceType = sourceType;
        }
    }

    /**
     * Copies the share flags, filter, source type, text flag, draft count and privacy into a
     * request parameter object, then builds the pending record with the upload state, webp url,
     * slug and audio path from the intent. It must run before any sendStatus or event, because
     * those read mPendingUploadRecord.filePath.
     */
    private void setupServiceRequest(PhotoInfo photoInfo,
                                     boolean isRetry,
                                     boolean uploadComplete,
                                     String webpUrl,
                                     String slug) {
        FileUploadManager.UploadFileRequestP requestParam = new FileUploadManager.UploadFileRequestP();
        requestParam.caption = photoInfo.getCaption();
        requestParam.shareToFacebook = photoInfo.isShareToFacebook();
        requestParam.shareToTwitter = photoInfo.isShareToTwitter();
        requestParam.shareToTumblr = photoInfo.isShareToTumblr();
        requestParam.shareToInstagram = photoInfo.isShareToInstagram();
        requestParam.filterSelection = photoInfo.filterSelection;
        requestParam.sourceType = photoInfo.getSourceType();
        requestParam.hasText = photoInfo.hasText;
        requestParam.numberOfDrafts = photoInfo.numberOfDrafts;
        requestParam.privacy = photoInfo.privacy;

        mPendingUploadRecord = PendingUploadRecordA.create(photoInfo.getPhotoPath(), requestParam,
                uploadComplete, webpUrl, slug, photoInfo.audioFile);

        // On a retry the record is only held in memory here, not inserted.
        if (!isRetry) {
            // Save the pending request
            App.getDatabaseHelper().insertUploadRecord(mPendingUploadRecord, this);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Registers first so a CancelUploadEvent can reach onEvent during this upload. It runs
        // once per intent, so later calls hit the already-registered case.
        registerProtected();
        // The same service instance handles successive intents, so a cancel of a previous upload
        // must not carry over.
        mIsCanceled = false;
        LinkedList<Social> postToSocial = new LinkedList<Social>();
        PhotoInfo photoInfo = null;
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
        gallerySlug = SharedPrefsManager.getInstance(this).getUserGallerySlug();
        boolean isRetry = false;

        if (intent != null) {
            photoInfo = new PhotoInfo();
            photoInfo.setPhotoPath(intent.getStringExtra(EXTRA_FILE_PATH));
            photoInfo.setCaption(intent.getStringExtra(EXTRA_CAPTION));
            photoInfo.setShareToFacebook(intent.getBooleanExtra(EXTRA_SHARE_FACEBOOK, false));
            photoInfo.setShareToTwitter(intent.getBooleanExtra(EXTRA_SHARE_TWITTER, false));
            photoInfo.setShareToTumblr(intent.getBooleanExtra(EXTRA_SHARE_TUMBLR, false));
            photoInfo.setShareToInstagram(intent.getBooleanExtra(EXTRA_SHARE_INSTAGRAM, false));
            photoInfo.setFilterSelection(intent.getStringExtra(EXTRA_FILTER));
            photoInfo.filterAssetName = intent.getStringExtra(EXTRA_FILTER_ASSET);
            photoInfo.filterName = intent.getStringExtra(EXTRA_FILTER_NAME);
            photoInfo.hasText = intent.getBooleanExtra(EXTRA_HAS_TEXT, false);
            photoInfo.numberOfDrafts = intent.getIntExtra(EXTRA_NUMBER_OF_DRAFTS, 0);
            photoInfo.audioFile = intent.getStringExtra(EXTRA_AUDIO_FILE);
            // The source type falls back to 5 when the extra is missing.
            photoInfo.setSourceType(intent.getIntExtra(EXTRA_SOURCE_TYPE, 5));
            // A privacy of 1 is later treated as private in the feed event and analytics.
            photoInfo.privacy = intent.getIntExtra(EXTRA_PRIVACY, 0);
            isRetry = intent.getBooleanExtra(EXTRA_RETRY, false);

            // The upload-complete flag, webp url and slug extras only decide the path when a
            // record was already uploaded.
            setupServiceRequest(photoInfo, isRetry,
                    intent.getBooleanExtra(EXTRA_UPLOAD_COMPLETE, false),
                    intent.getStringExtra(EXTRA_WEBP_URL),
                    intent.getStringExtra(EXTRA_PHOTO_SLUG));
        }

        Note.log(TAG, "Being upload. Audio path = " + photoInfo.audioFile);

        // Each share is put in front, so the camera roll step runs last
        postToSocial.addFirst(Social.CAMERA_ROLL);

        // With all four share flags set, the queue ends up as TWITTER, FACEBOOK, TUMBLR,
        // INSTAGRAM, CAMERA_ROLL, and share takes steps from the front.
        boolean isTwitterShare = false;
        if (photoInfo.isShareToInstagram()) { postToSocial.addFirst(Social.INSTAGRAM); }
        if (photoInfo.isShareToTumblr()) { postToSocial.addFirst(Social.TUMBLR); }
        if (photoInfo.isShareToFacebook()) { postToSocial.addFirst(Social.FACEBOOK); }

        // A Twitter share also makes the Facebook post asynchronous
        if (photoInfo.isShareToTwitter()) { isTwitterShare = true; postToSocial.addFirst(Social.TWITTER); }

        // If the photo was already uploaded we only need to do the shares
        if (mPendingUploadRecord.isUploaded) {
            // The slug is only logged as missing here; sharing still goes ahead, and the Twitter
            // step stops with an error status on a null slug.
            if (mPendingUploadRecord.slug == null) {
                Crashlytics.log("mPendingUploadRecord.isUploaded == true but mPendingUploadRecord.slug");
            }
            share(postToSocial, photoInfo,
                    mPendingUploadRecord.webpUrl, mPendingUploadRecord.slug, isTwitterShare);
        } else {
            // A retry reuses the earlier upload, so no new sticky start event is posted.
            if (!isRetry) {
                sendStartStatus();
            }
            // Posts the decoded thumbnail before any network work so it can be shown while the
            // upload runs.
            cacheBitmap();
            // Provisioning, audio upload, photo upload and publish all run synchronously on this
            // worker thread; only the share steps continue from callbacks.
            getUploadUrl(photoInfo, postToSocial, isTwitterShare);
        }
    }

    // Registering an already registered subscriber throws, so that is ignored here
    private void registerProtected() {
        try { EventBus.getDefault().register(this); } catch ( EventBusException e ) { }
    }

    /**
     * upload audio file for the photo to the web
     */
    private boolean uploadAudio(File audioFile, String uploadUrl) {
        Note.log(TAG, "uploadAudio: " + uploadUrl);

        boolean isSuccess;

        if (!audioFile.exists()) {
            Crashlytics.logException(new RuntimeException("Audio file doesn't exist during photo upload"));

            // A missing audio file does not stop the photo upload

            isSuccess = true; // Lie to keep things moving forward
        } else {
            // The third argument is passed as -1L.
            isSuccess = VideoProfileUploadManager.uploadFile(audioFile, uploadUrl, -1L);
        }

        return isSuccess;
    }

    /**
     * Upload Image file to server
     *
     */
    private boolean uploadFile(PhotoA response, PhotoInfo photoInfo) {
        int                     serverResponseCode;
        FileInputStream         fileInputStream = null;
        HttpsURLConnection      conn = null;
        boolean                 isSuccessful = false;

        // Declared outside the try so the catch blocks can report the last progress reached with
        // the error status.
        int percentLoaded = 0;
        try {
            Crashlytics.log("Create a file: " + photoInfo.getPhotoPath());
            File sourceFile = new File(photoInfo.getPhotoPath());

            Crashlytics.log("Create FileInputStream");
            fileInputStream = new FileInputStream(sourceFile);
            Crashlytics.log("Create BufferedInputStream");
            final BufferedInputStream stream = new BufferedInputStream(fileInputStream);
            final OutputStream out;

            Crashlytics.log("Uploading file, URL: " + photoInfo.getUploadUrl());

            URL url = new URL(photoInfo.getUploadUrl());
            conn = (HttpsURLConnection) url.openConnection();
            conn.setConnectTimeout(CONNECTION_TIMEOUT);
            conn.setReadTimeout(CONNECTION_TIMEOUT);
            conn.setRequestMethod("PUT");

            // Add to the OutputStreamWriter
            conn.setRequestProperty("Content-Type", "image/jpeg");
            conn.setRequestProperty("Connection", "keep-alive");// Keep alive request header.
            conn.setRequestProperty("Accept", "*/*");// All content types can be accepted
            conn.setRequestProperty("Accept-Encoding", "gzip, deflate"); // gzip deflate compression can be applied for request body.
            conn.setRequestProperty("Proxy-Connection", "keep-alive");
            conn.setDoOutput(true);

            // Opening the output stream starts the request, so the headers must be set before this
            // line.
            out = new BufferedOutputStream(conn.getOutputStream());

            byte data[] = new byte[8192]; // 8 * 1024
            int total = 0;
            int count;
            percentLoaded = 0;
            // For an empty file the first read returns -1, so the loop never divides by a zero
            // length.
            Float totalDataSize = Float.valueOf(sourceFile.length());

            // Cancel is checked after each chunk is read. On cancel the loop exits, the response
            // is still read, and no success is recorded.
            while ((count = stream.read(data)) != -1 && !mIsCanceled) {
                out.write(data, 0, count);
                total += count;

                // With a 4,194,304-byte file, after 16 chunks total is 131,072, so 131072 /
                // 4194304 * 100 = 3.125, which rounds to 3. At the last chunk 100 is capped to 85.
                percentLoaded = Math.min(85, Math.round((float) (
                        Float.valueOf(total).floatValue() / totalDataSize.floatValue() * 100.0)));
                sendStatus(percentLoaded, STATUS_UPLOADING);
            }

            out.flush();

            // Make the progress go from 85 - 92 so that it never looks stuck or hangs.
            sendStatus(85 + (int) (Math.random() * 7), STATUS_UPLOADING);
            // Blocks until the server answers or the read timeout passes.
            serverResponseCode = conn.getResponseCode();
            sendStatus(92, STATUS_UPLOADING);

            if (!mIsCanceled) {
                // Only status codes 200 to 299 count as success.
                if (serverResponseCode > 199 && serverResponseCode < 300) {
                    isSuccessful = true;
                    mPendingUploadRecord.isUploaded = true;
                    mPendingUploadRecord.webpUrl = response.getWebpUrl();
                    mPendingUploadRecord.slug = response.getSlug();

                    // Persisting here is what lets a later intent whose record is already uploaded
                    // skip provisioning and upload.
                    App.getDatabaseHelper().updateUploadRecord(mPendingUploadRecord);
                    sendStatus(95, STATUS_UPLOADING); // only publish work to go!
                } else {
                    // The error is reported at the last progress value, not at 0.
                    sendStatus(percentLoaded, "error");
                    Crashlytics.logException(new RuntimeException("Error response uploading file: " +
                            serverResponseCode + conn.getResponseMessage() + " ; " + gallerySlug));
                }
                out.close();
            }
        } catch (MalformedURLException ex) {
            Crashlytics.getInstance().core.logException(new RuntimeException("MalformedURLException: " + gallerySlug));
            sendStatus(percentLoaded, "error");
        } catch (IOException ex) {
            // ENOSPC is the errno text for a full device. That case also posts a sticky
            // user-facing message before the error status.
            if (ex != null && ex.getMessage() != null && ex.getMessage().contains("ENOSPC")) {
                GlobalMessageEvent event = new GlobalMessageEvent(App.getInstance().getString(R.string.no_storage_space_error), false);
                EventBus.getDefault().postSticky(event);
            }
            Crashlytics.getInstance().core.logException(new RuntimeException("IOException: " + gallerySlug ));
            sendStatus(percentLoaded, "error");
        } finally {
            // Runs on every path, including failures, so the connection is always released.
            if (conn != null) { conn.disconnect(); }
        }

        return isSuccessful;
    }

    /**
     * Does nothing once the upload is canceled. Only a "complete" at 100 or more removes the
     * stored record; a "complete" at 0 leaves it. Each broadcast carries the record's file path so
     * receivers can tell uploads apart.
     */
    private void sendStatus(int percentage, String status) {
        if(!checkForCancelation()) {
            if (percentage >= 100 && status.equalsIgnoreCase("complete")) {
                App.getDatabaseHelper().removeUploadRecord(mPendingUploadRecord.filePath);
            }

            Intent intent = new Intent("status_action");
            intent.putExtra(EXTRA_FILE_PATH, mPendingUploadRecord.filePath);
            intent.putExtra(EXTRA_PERCENT, String.valueOf(percentage));
            // Receivers must read the status under this exact key, whose prefix differs from the
            // other extras.
            intent.putExtra("com.hyperhyper.selvivia.android.service.extra.STATUS", status);
            mLocalBroadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Keeps the posted event so the completion paths can remove that same sticky event.
     */
    private void sendStartStatus() {
        mLastUploadStartEvent = new UploadStartEvent();
        mLastUploadStartEvent.request = mPendingUploadRecord;
        EventBus.getDefault().postSticky(mLastUploadStartEvent);
    }

    /**
     * Builds the same action as sendStatus but with only the status extra; the Instagram step adds
     * its own extras to it.
     */
    private Intent getSendStatusIntent(int percentage, String status) {
        Intent intent = new Intent("status_action");
        intent.putExtra("com.hyperhyper.selvivia.android.service.extra.STATUS", status);

        return intent;
    }

    /**
     * Posts two sticky events. NewPostEvent replaces any earlier one. NewProfilePostEvent
     * accumulates: the pending list is taken out, and the new post goes in front. For example,
     * pending [B, A] becomes [C, B, A], and no post is lost while no subscriber has consumed them.
     */
    private void sendShowPhotoOnFeed(long photoId, String caption, String photoURL, String slug, boolean isPrivate) {
        NewPostEvent event = new NewPostEvent();
        event.photoId = photoId;
        event.caption = caption;
        event.photoURL = photoURL;
        event.slug = slug;
        event.isPrivate = isPrivate;

        EventBus.getDefault().postSticky(event);

        // Collect the profile posts that are still pending so the new one is put in front of them
        final List<NewProfilePostEvent.ProfilePost> posts = new ArrayList<>();

        NewProfilePostEvent pending = EventBus.getDefault().removeStickyEvent(NewProfilePostEvent.class);
        if (pending != null) {
            posts.addAll(pending.events);
        }

        NewProfilePostEvent.ProfilePost newProfilePostEvent = new NewProfilePostEvent.ProfilePost();
        newProfilePostEvent.photoId = photoId;
        newProfilePostEvent.caption = caption;
        newProfilePostEvent.photoURL = photoURL;
        newProfilePostEvent.slug = slug;

        posts.add(0, newProfilePostEvent);

        NewProfilePostEvent event2 = new NewProfilePostEvent();
        event2.events = posts;

        EventBus.getDefault().postSticky(event2);
    }

    /**
     * The thumbnail event is tagged with the record's file path so the UI can match it to the
     * upload.
     */
    private void sendShowCachedPhoto(Bitmap b) {
        UploadThumbnailReadyEvent event = new UploadThumbnailReadyEvent();
        event.bitmap = b;
        event.filePath = mPendingUploadRecord.filePath;

        EventBus.getDefault().postSticky(event);
    }

    private void cacheBitmap() {
        // BitmapFactory returns null when the file cannot be decoded, so the event may carry a
        // null bitmap.
        final Bitmap newPhoto = BitmapFactory.decodeFile(mPendingUploadRecord.filePath);
        sendShowCachedPhoto(newPhoto);
    }

    /**
     * Get upload URL from server
     * This will then invoke the following steps in turn:
     *
     * @see #uploadFile(com.selvivia.android.model.PhotoA, com.selvivia.android.service.PhotoUploadSvc.PhotoInfo)
     * @see #markPhotoPublished(boolean, com.selvivia.android.service.PhotoUploadSvc.PhotoInfo, java.util.LinkedList, String, String, com.selvivia.android.model.PhotoA, boolean)
     * @see #share(java.util.LinkedList, com.selvivia.android.service.PhotoUploadSvc.PhotoInfo, String, String, boolean)
     *
     */
    private void getUploadUrl(final PhotoInfo photoInfo, final LinkedList<Social> postToSocial, final boolean isTwitterShare) {
        if(!checkForCancelation()) {
            // Read again from preferences at request time rather than taken from gallerySlug.
            String userSlug = SharedPrefsManager.getInstance(this).getUserGallerySlug();
            try {
                // The last argument tells the server whether an audio recording will follow. get()
                // blocks the worker thread until the response arrives, and a failed request
                // surfaces as ExecutionException.
                RequestFuture<JSONObject> jsonObjectRequest =
                        App.getApiController().photoProvisionRequestFuture(this, userSlug, photoInfo.getCaption(),
                                photoInfo.getSourceType(), photoInfo.filterSelection, photoInfo.privacy, photoInfo.audioFile != null);
                JSONObject response = jsonObjectRequest.get();

                String jsonResult = response.toString();
                // The response is turned back into a string so Gson can map it onto PhotoA.
                Type type = new TypeToken<PhotoA>() {}.getType();
                PhotoA newPhoto = new Gson().fromJson(jsonResult, type);
                newPhoto.setUploaded(false);

                photoInfo.setUploadUrl(newPhoto.getUploadUrl());
                photoInfo.audioUploadUrl = newPhoto.audio_recording_upload_url;
                // Kept on the service because the gif save paths read mSlug rather than PhotoInfo.
                mSlug = newPhoto.getSlug();
                Crashlytics.log("photoProvisionRequest SLUG =: " + mSlug + ";  "
                        + newPhoto.getUploadUrl() + " : " + userSlug);
                photoInfo.setPhotoSlug(mSlug);
                photoInfo.setGifUrl(newPhoto.getUrl());

                // A second cancel check after the provisioning round trip, before any bytes are
                // sent.
                if(!checkForCancelation()) {
                    boolean audioAndPhotoSuccess;

                    // First...if we don't have an audio file just lie so we will proceed.
                    // Second...if we do have an audio file, upload it.
                    boolean audioSuccess = photoInfo.audioFile == null ? true : uploadAudio(
                            new File(photoInfo.audioFile), newPhoto.audio_recording_upload_url);

                    Note.log(TAG, "audioSuccess?? " + audioSuccess);

                    if (audioSuccess) {
                        // audio is done or not needed... upload the photo
                        boolean uploadSuccessful = uploadFile(newPhoto, photoInfo);
                        audioAndPhotoSuccess = audioSuccess && uploadSuccessful;
                    } else {
                        audioAndPhotoSuccess = false;
                    }

                    // After a cancel, neither the publish call nor an error status is sent.
                    if (!checkForCancelation()) {
                        if (audioAndPhotoSuccess) {
                            markPhotoPublished(true, photoInfo, postToSocial,
                                    newPhoto.getWebpUrl(), mSlug, newPhoto, isTwitterShare);
                        } else {
                            Crashlytics.logException(new RuntimeException("UploadTask onPostExecute ERROR: " + userSlug));
                            sendStatus(0, "error");
                        }
                    }
                }
            } catch (JSONException e) {
                // All three provisioning failures are handled the same way: logged, then an error
                // status at 0.
                onProvisioningError(e);
            } catch (InterruptedException e) {
                onProvisioningError(e);
            } catch (ExecutionException e) {
                onProvisioningError(e);
            }
        }
    }

    private void onProvisioningError(Exception e) {
        Crashlytics.logException(new RuntimeException("Error getting upload url===" + e.getMessage() + " ; " + gallerySlug));
        sendStatus(0, "error");
    }

    /**
     * Sends 97, then blocks on the publish request. Once it succeeds, it stores the photo locally,
     * posts the feed events and records the slug as the last feed slug. It then either starts the
     * share queue or, with an empty queue, finishes with a 100 "complete" that also removes the
     * stored record.
     */
    private void markPhotoPublished(boolean uploaded, final PhotoInfo photoInfo,
                                    final LinkedList<Social> postToSocial,
                                    final String webpUrl, final String slug,
                                    final PhotoA newPhoto,
                                    final boolean isTwitterShare) {
        try {
            if (!checkForCancelation()) {
                sendStatus(97, STATUS_UPLOADING);

                RequestFuture<JSONObject> jsonObjectRequest = App.getApiController().photoPublishedFuture(photoInfo.getPhotoSlug(), uploaded);
                final JSONObject jsonResult = jsonObjectRequest.get();

                if(!checkForCancelation()) {
                    // The photo is stored locally only after the server confirmed publishing.
                    App.getDatabaseHelper().insertPhoto(newPhoto);
                    sendShowPhotoOnFeed(newPhoto.getId(), photoInfo.getCaption(),
                            newPhoto.getWebpUrl(), newPhoto.getSlug(), photoInfo.privacy == 1);

                    SharedPrefsManager.getInstance(App.getInstance()).setLastFeedSlug(slug);

                    if (postToSocial.size() > 0) {
                        share(postToSocial, photoInfo, webpUrl, slug, isTwitterShare);
                    } else {
                        trackPublishComplete(photoInfo.filterName, photoInfo.hasText, photoInfo.numberOfDrafts,
                                photoInfo.privacy == 1);

                        // The start event is removed only if it belongs to this file, so another
                        // upload's sticky start event stays posted.
                        if (mLastUploadStartEvent != null &&
                                mLastUploadStartEvent.request.filePath.equals(mPendingUploadRecord.filePath)) {
                            EventBus.getDefault().removeStickyEvent(mLastUploadStartEvent);
                        }

                        mLastUploadStartEvent = null;
                        sendStatus(100, "complete");
                    }
                }
            }
        } catch (JSONException e) {
            // Each failure is logged as the raw exception and then through onMarkPublishError.
            Crashlytics.logException(e);
            onMarkPublishError(e);
        } catch (InterruptedException e) {
            Crashlytics.logException(e);
            onMarkPublishError(e);
        } catch (ExecutionException e) {
            Crashlytics.logException(e);
            onMarkPublishError(e);
        }
    }

    /**
     * Like the IOException path in uploadFile, an ENOSPC message also posts a sticky storage
     * message before the error status at 0.
     */
    private void onMarkPublishError(Exception e) {
        if (e != null && e.getMessage() != null && e.getMessage().contains("ENOSPC")) {
            GlobalMessageEvent event = new GlobalMessageEvent(App.getInstance().getString(R.string.no_storage_space_error), false);
            EventBus.getDefault().postSticky(event);
        }
        Crashlytics.logException(new RuntimeException("Error trying to mark published===" + e.getMessage() + " ; " + gallerySlug));
        sendStatus(0, "error");
    }

    /**
     * Sends the "Create" analytics event with Step "Uploaded". A filter of "vivid" is sent as
     * "VIVID", and a null filter leaves the key out.
     */
    private void trackPublishComplete(String filter, boolean hasText, int numberOfDrafts, boolean isPrivate) {
        Map<String, Object> properties = new HashMap<String, Object>();
        properties.put("Step", "Uploaded");

        if (filter != null) {
            properties.put("filter", filter.toUpperCase());
        }

        properties.put("Has Text", hasText);
        properties.put("Number of Drafts", numberOfDrafts);
        properties.put("Private", isPrivate);
        HHAnalytics.trackEventWithProperties(this, "Create", properties);
    }

    /**
     * True when the calling thread's looper is the main looper.
     */
    private boolean onMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Same save without a completion runnable.
     */
    private void saveGifAsynchrounously(final String filterSelection, final List<FetchRemoteFiltersResponse> remoteFilters,
                                        final boolean playPause) {
        saveGifAsynchrounously(filterSelection, remoteFilters, playPause, null);
    }

    /**
     * Observable.defer postpones the save until subscription, so the work runs on a new thread and
     * reads mPendingUploadRecord's path at that time. The result is delivered on the main thread,
     * where result runs only after the save has returned. Errors are only logged, and result does
     * not run after an error.
     */
    private void saveGifAsynchrounously(final String filterSelection, final List<FetchRemoteFiltersResponse> remoteFilters,
                                        final boolean playPause, final Runnable result) {

        Observable.defer(new Func0<Observable<Boolean>>() {
            @Override public Observable<Boolean> call() {
                final String path = mPendingUploadRecord == null ? null : mPendingUploadRecord.filePath;
                return Observable.just(SharingUtil.saveAnimatedGifLocally(mSlug, path, false,
                        App.getInstance(),
                        FilterManager.getSelectedBaseFilter(App.getInstance(),
                                filterSelection, null, remoteFilters),
                        playPause));
            }
        }).subscribeOn(Schedulers.newThread())
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe(new Action1<Boolean>() {
              @Override public void call(Boolean aBoolean) {
                  if (result != null) {
                      result.run();
                  }
              }
          }, new Action1<Throwable>() {
              @Override public void call(Throwable throwable) {
                  Crashlytics.logException(throwable);
              }
          });
    }

    /**
     * Shares to the next platform in the queue; each share continues with the rest of the queue
     * when it is done.
     * @param postToSocial queue of share steps still to do, including the camera roll step
     */
    private void share(
              final LinkedList<Social> postToSocial,
              final PhotoInfo photoInfo,
              final String webpUrl,
              final String slug,
              final boolean isTwitterShare) {

        // Finishing with an empty queue sends "complete" at 0, which leaves the stored record in
        // place.
        if (postToSocial.isEmpty()) {
            trackPublishComplete(photoInfo.filterName, photoInfo.hasText, photoInfo.numberOfDrafts,
                    photoInfo.privacy == 1);

            if (mLastUploadStartEvent != null &&
                    mLastUploadStartEvent.request.filePath.equals(mPendingUploadRecord.filePath)) {
                EventBus.getDefault().removeStickyEvent(mLastUploadStartEvent);
            }

            mLastUploadStartEvent = null;
            sendStatus(0, "complete");
        } else if(!checkForCancelation()) {
            // Removes from the same queue object the callbacks hold, so each continuation picks up
            // the next step.
            final Social shareTo = postToSocial.removeFirst();

            // ShareData is built on the first step of each upload's queue and holds that queue
            // object, so later callbacks continue the same queue.
            if (mShareData == null || mShareData.queue != postToSocial) {
                mShareData = new ShareData();
                mShareData.photoInfo = photoInfo;
                mShareData.slug = slug;
                mShareData.webpUrl = webpUrl;
                mShareData.facebookAsync = isTwitterShare;
                mShareData.queue = postToSocial;
            }

            // The camera roll step is always added last in onHandleIntent. It ends the upload for
            // the UI: it tracks completion and clears the start event.
            if (shareTo.equals(Social.CAMERA_ROLL)) {
                trackPublishComplete(photoInfo.filterName, photoInfo.hasText, photoInfo.numberOfDrafts,
                        photoInfo.privacy == 1);

                if (mLastUploadStartEvent != null &&
                        mLastUploadStartEvent.request.filePath.equals(mPendingUploadRecord.filePath)) {
                    EventBus.getDefault().removeStickyEvent(mLastUploadStartEvent);
                }

                mLastUploadStartEvent = null;

                // We might not be done if there are still shares in the queue, so 100 is only
                // sent when nothing is left
                if (!postToSocial.isEmpty()) {
                    sendStatus(0, "complete");
                } else {
                    sendStatus(100, "complete");
                }

                // Save the gif once the remote filters arrive; the subscriber does the save
                // asynchronously instead of doing it here
                EventBus.getDefault().register(new RemoteFilterSubscriber(SAVE_GIF_ASYNC_SUBSCRIPTION, PhotoUploadSvc.this));
            }

            // isTwitterShare is passed to facebookPost. Only a successful post continues the
            // queue, and a failure stops it with an error status.
            if (shareTo.equals(Social.FACEBOOK)) {

                //broadcast that we are sharing to fb
                SharingUtil.broadcastSharingStatus(SharingUtil.STATUS_FACEBOOK_SHARING,
                        PhotoUploadSvc.this, true, photoInfo.getPhotoPath());

                SocialShare.facebookPost(getShareLink(slug), photoInfo.getCaption(), new SocialShare.FacebookListener() {
                    @Override
                    public void onPostComplete(boolean success) {
                        if (success) {
                            trackAutoShareFacebook();
                            share(postToSocial, photoInfo, webpUrl, slug, isTwitterShare);
                        } else {
                            sendStatus(0, "error");
                        }
                    }
                }, isTwitterShare);
            }

            // Posts using the gif URL from provisioning. The queue continues whether or not the
            // post succeeded; only success is tracked.
            if (shareTo.equals(Social.TUMBLR)) {
                SharingUtil.broadcastSharingStatus(SharingUtil.STATUS_TUMBLR_SHARING,
                        PhotoUploadSvc.this, true, photoInfo.getPhotoPath());
                //get oauth token/secret for tumblr
                final String oauthToken = SharedPrefsManager.getInstance(PhotoUploadSvc.this).getTumblrOAuthToken();
                final String oauthSecret = SharedPrefsManager.getInstance(PhotoUploadSvc.this).getTumblrOAuthSecret();
                //upload to tumblr
                SocialShare.postToTumblr(oauthToken, oauthSecret, photoInfo.getGifUrl(), photoInfo.getCaption(), new SocialShare.TumblrListener() {
                    @Override
                    public void onPostComplete(Boolean success) {
                        //after tumblr publishing, do other shares
                        share(postToSocial, photoInfo, webpUrl, slug, isTwitterShare);
                        if (success) {
                            trackAutoShareToTumblr();
                        }
                        else {
                            Toast.makeText(
                                    PhotoUploadSvc.this,
                                    R.string.tumblr_share_error, Toast.LENGTH_LONG);
                        }
                    }
                });
            }

            // The queue is not continued here. It resumes from UploadTwitterListener after the gif
            // is saved and the tweet is posted.
            if (shareTo.equals(Social.TWITTER)) {

                if(slug==null) {
                    Crashlytics.logException(new RuntimeException("null SLUG is photo upload share attempt"));
                    sendStatus(0, "error");
                    return;
                }
                // SAVE_AND_SHARE_SUBSCRIPTION will launch a new thread and save at the right time
                EventBus.getDefault().registerSticky(new RemoteFilterSubscriber(SAVE_AND_SHARE_SUBSCRIPTION, PhotoUploadSvc.this));

            }

            // The request goes out by broadcast with this upload's webp url, slug, caption and
            // file path. Unlike the Facebook and Tumblr steps, this step does not call share again
            // itself.
            if (shareTo.equals(Social.INSTAGRAM)) {
                sendStatus(0, STATUS_CREATING_VIDEO_FOR_SHARING);

                // The instagram share request carries its own webp url, slug, caption and file path
                Intent intent = getSendStatusIntent(0, STATUS_REQUEST_INSTAGRAM_SHARE);
                intent.putExtra(EXTRA_WEBP_URL, webpUrl);
                intent.putExtra(EXTRA_PHOTO_SLUG, slug);
                intent.putExtra(EXTRA_CAPTION, photoInfo.caption);
                intent.putExtra(EXTRA_FILE_PATH, mPendingUploadRecord.filePath);

                mLocalBroadcastManager.sendBroadcast(intent);
            }
        }
    }

    /**
     * Sends both the sharing action event and the "Shared SELVIVIA" property event.
     */
    private void trackAutoShareFacebook() {
        HHAnalytics.trackSharingEventWithAction("Auto Share", "To Facebook");

        Map<String, Object> properties = new HashMap<String, Object>();
        properties.put("Share Type", "Auto");
        properties.put("Shared To", "Facebook");
        HHAnalytics.trackEventWithProperties(this, "Shared SELVIVIA", properties);
    }

    /**
     * Same pair of events as the Facebook helper, for Twitter.
     */
    private void trackAutoShareToTwitter() {
        HHAnalytics.trackSharingEventWithAction("Auto Share", "To Twitter");

        Map<String, Object> properties = new HashMap<String, Object>();
        properties.put("Share Type", "Auto");
        properties.put("Shared To", "Twitter");
        HHAnalytics.trackEventWithProperties(this, "Shared SELVIVIA", properties);
    }

    /**
     * Sends only the property event, without the sharing action event.
     */
    private void trackAutoShareToTumblr() {
        Map<String, Object> properties = new HashMap<String, Object>();
        properties.put("Share Type", "Auto");
        properties.put("Shared To", "Tumblr");
        HHAnalytics.trackEventWithProperties(this, "Shared SELVIVIA", properties);
    }

    /**
     * Static, and holds the service through a WeakReference, so a pending Twitter post does not
     * keep the service reachable. The ShareData it holds carries the queue and values needed to
     * resume sharing.
     */
    private static class UploadTwitterListener implements SocialShare.TwitterListener {

        private final WeakReference<PhotoUploadSvc> mServiceRef;

        private final ShareData mData;

        public UploadTwitterListener(final PhotoUploadSvc service, final ShareData data) {
            mServiceRef = new WeakReference<PhotoUploadSvc>(service);
            mData = data;
        }

        @Override
        public void onPostComplete(Boolean success) {
            // If the service is gone, the result is dropped and the queue does not continue.
            final PhotoUploadSvc service = mServiceRef.get();

            if (service != null) {
                if (success) {
                    service.trackAutoShareToTwitter();
                    //after twitter publishing, do other shares
                    service.share(mData.queue,
                            mData.photoInfo,
                            mData.webpUrl,
                            mData.slug,
                            mData.facebookAsync);
                } else {
                    service.sendStatus(0, "error");
                }
            }
        }
    }


    @Override
    public void onDestroy() {
        // Unregisters only the service itself from EventBus.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    public boolean checkForCancelation() {
        return mIsCanceled;
    }

    /**
     * Matches by file path, so a cancel aimed at a different upload is ignored.
     */
    public void onEvent(CancelUploadEvent event) {
        if (mPendingUploadRecord.filePath.equals(event.path)) {
            mIsCanceled = true;
        }
    }

    /**
     * Used by the Facebook step. For slug "abc" it gives webBaseURL + "/i/abc".
     */
    private static String getShareLink(String slug) {
        return RequestUrls.webBaseURL + "/i/" + slug;
    }

    @Override
    public void OnSubscriptionReady(String mID, Object data, WeakSubscriber subscriber) {
        if (mID != null) {
            if (mID.equals(SAVE_GIF_ASYNC_SUBSCRIPTION)) {
                FetchRemoteFiltersService.RemoteFilterEvent remoteFilters =
                        (FetchRemoteFiltersService.RemoteFilterEvent) data;
                // Uses the filter stored on the pending record, not the one in PhotoInfo.
                saveGifAsynchrounously(mPendingUploadRecord.filterSelection, remoteFilters.mFilters, false);
            }
            else if (mID.equals(SAVE_AND_SHARE_SUBSCRIPTION)) {
                FetchRemoteFiltersService.RemoteFilterEvent remoteFilters =
                        (FetchRemoteFiltersService.RemoteFilterEvent) data;
                List<FetchRemoteFiltersResponse> finalRF = remoteFilters.mFilters;

                // we are now done mucking around with the remote filter list start the share!
                // but only once!
                EventBus.getDefault().unregister(subscriber);

                // put the remote filters in the share data so we don't have to re-download them
                mShareData.remoteFilters = remoteFilters.mFilters;

                // This runs on a separate thread; the runnable sends the gif to twitter
                // once the save is done
                saveGifAsynchrounously(mPendingUploadRecord.filterSelection, finalRF, false,
                        new WeakRunnable("", this, mShareData));
            }
        }
    }

    @Override
    public void onRunableComplete(String mID, Object data) {
        // The data is the ShareData given to the WeakRunnable in OnSubscriptionReady. It saves the
        // gif again with the filters held there, broadcasts the Twitter sharing status, builds the
        // tweet text and posts it without confirmation.
        ShareData request = (ShareData) data;

        SharingUtil.saveAnimatedGifLocally(mSlug, mPendingUploadRecord == null ? null
                : mPendingUploadRecord.filePath, false, App.getInstance(),
                FilterManager.getSelectedBaseFilter(App.getInstance(),
                        request.photoInfo.filterSelection, null, request.remoteFilters),
                false);

        SharingUtil.broadcastSharingStatus(SharingUtil.STATUS_TWITTER_SHARING,
                App.getInstance(), true, request.photoInfo.getPhotoPath());

        final String shareUrlForTwitter = RequestUrls.getSharingUrl(request.slug);
        String twitterText;

        if (request.photoInfo.caption != null && !request.photoInfo.caption.isEmpty()) {
            String link = shareUrlForTwitter;
            // keep is the room left for the caption after the link and one newline.
            int keep = TwitterSharingApp.TWITTER_SHARING_TEXT_LIMIT - link.length() - "\n".length();
            // For a limit of 140 and a 30-character link, keep = 109. A 120-character caption
            // gives 120 + 1 + 30 = 151, which is at least 140, so it is cut to its first 94
            // characters, for 94 + 1 + 30 = 125 in total.
            if (request.photoInfo.caption.length() + "\n".length() + link.length() >= TwitterSharingApp.TWITTER_SHARING_TEXT_LIMIT) {
                twitterText = request.photoInfo.caption.substring(0, keep - 15) + "\n" + link;
            } else {
                twitterText = request.photoInfo.caption + "\n" + link;
            }
        } else {
            // Without a caption, the text is the user name, " posted a #selvivia", a newline and
            // the share URL.
            twitterText = SharedPrefsManager.getInstance(App.getInstance()).getUserName()
                    + " posted a #selvivia" + "\n" + shareUrlForTwitter;
        }

        // The listener resumes the share queue with this request's data on success, or sends an
        // error status on failure.
        SocialShare.postToTwitterNoConfirmation(twitterText,
                request.slug,
                SharedPrefsManager.getInstance(App.getInstance()).getUserName(),
                new UploadTwitterListener(this, request));
    }
}

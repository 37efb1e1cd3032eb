/*
 * Uploads a local profile photo in a chain of asynchronous steps and clears
 * MainActivity.PROFILE_UPDATE_PENDING when the chain ends. onHandleIntent stores the extras and
 * calls getUploadUrl, which requests a photo record. The request's callback saves the upload URL
 * and slug into fields, stores the record in the database and starts UploadTask on the AsyncTask
 * thread pool. UploadTask PUTs the file with uploadFile, and on success markPhotoPublished reports
 * the slug as published and saves the avatar in preferences. Each failed step clears the flag and
 * posts RefreshProfilePhotoLocalEvent.
 */
package com.selvivia.android.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.AsyncTask;

import com.crashlytics.android.Crashlytics;
import com.selvivia.android.App;
import com.selvivia.android.R;
import com.selvivia.android.model.PhotoA;
import com.selvivia.android.network.volley.ResponseListener;
import com.selvivia.android.notifications.GlobalMessageEvent;
import com.selvivia.android.ui.activity.MainActivity;
import com.selvivia.android.utils.SharedPrefsManager;
import com.selvivia.android.volley.VolleyError;

import de.greenrobot.event.EventBus;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class ProfilePhotoUploadSvc extends IntentService {

    private static final String TAG = ProfilePhotoUploadSvc.class.getName();

    public static final String EXTRA_FILE_PATH = "com.selvivia.android.service.extra.FILE_PATH";
    /**
     * EXTRA_FILTER_ASSET and EXTRA_FILTER hold the same string, so both names address one extra.
     */
    public static final String EXTRA_FILTER_ASSET = "com.selvivia.android.service.extra.FILTER";
    public static final String EXTRA_FILTER = "com.selvivia.android.service.extra.FILTER";
    public static final String EXTRA_SOURCE_TYPE = "com.selvivia.android.service.extra.SOURCE_TYPE";

    /**
     * These fields carry state between the steps. The extras are set in onHandleIntent, while
     * mUploadUrl and mPhotoSlug are written only in the provisioning callback and must be set
     * before uploadFile and markPhotoPublished read them.
     */
    private String mFilePath;
    private int mFilterSelection;
    private String mUploadUrl;
    private int mSourceType;
    private String mPhotoSlug;


    public ProfilePhotoUploadSvc() {
        super("PhotoUploadSvc");

    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            mFilePath = intent.getStringExtra(EXTRA_FILE_PATH);
            // Missing extras default to 0 for the filter and 5 for the source type; the filter is
            // later sent as a string.
            mFilterSelection = intent.getIntExtra(EXTRA_FILTER, 0);
            mSourceType = intent.getIntExtra(EXTRA_SOURCE_TYPE, 5);
            // Returns as soon as the request is issued; the upload and publish steps run later, in
            // callbacks and on the AsyncTask pool.
            getUploadUrl();
        }
    }

    /**
     * Returns true only when the server answers 200, after which the local file is deleted. Any
     * other status is logged and returns false, as does every caught exception.
     */
    private boolean uploadFile() {

        boolean bSuccess = false;
        HttpsURLConnection connection = null;
        BufferedOutputStream out = null;
        BufferedInputStream bis = null;
        try {
            File file = new File(mFilePath);
            // Closed in the finally block, on success and on failure.
            bis = new BufferedInputStream(new FileInputStream(file));

            URL url = new URL(mUploadUrl);
            // Open connection
            connection = (HttpsURLConnection) url.openConnection();
            connection.setConnectTimeout(120000);
            connection.setReadTimeout(120000);
            connection.setRequestMethod("PUT"); // Important! This is NOT a POST!
            connection.setRequestProperty("Content-Type","image/jpeg");
            connection.setRequestProperty("Connection", "keep-alive");
            connection.setRequestProperty("Accept", "*/*");
            connection.setRequestProperty("Accept-Encoding", "gzip, deflate");
            connection.setRequestProperty("Proxy-Connection", "keep-alive");
            connection.setDoOutput(true); // Important! If this is not set, this will become a GET request!

            // getOutputStream sends the request headers, so every request property must be set
            // above this line.
            out = new BufferedOutputStream(connection.getOutputStream());
            byte[] buffer = new byte[8192];
            int length;
            int total = 0;
            Float fullLength = (float) file.length();
            while ((length = bis.read(buffer)) != -1) {
                out.write(buffer, 0, length);
                total += length;
                float percentage = (float) (((Float.valueOf(total) / (fullLength)) * 100.0f));
            }
            out.flush();

            // getResponseCode completes the request and waits for the server's status.
            final int responseCode = connection.getResponseCode();
            if (responseCode == 200) {
                bSuccess = true;
                file.delete();
            } else {
                Crashlytics.log(TAG + "Un successfully response trying to upload to AWS = " + responseCode);
            }
            out.close();
        } catch (MalformedURLException ex) {
            MainActivity.PROFILE_UPDATE_PENDING = false;
            sendRefreshEvent();
            Crashlytics.logException(ex);
        }
        catch (IOException ex) {
            // device storage may be full
            if( ex != null && ex.getMessage() != null && ex.getMessage().contains("ENOSPC")) {
                GlobalMessageEvent msg = new GlobalMessageEvent(
                        App.getInstance().getString(R.string.no_storage_space_error), false);
                EventBus.getDefault().postSticky(msg);
            }
            MainActivity.PROFILE_UPDATE_PENDING = false;
            sendRefreshEvent();
            Crashlytics.logException(ex);
        }
        finally {
            // The input stream and the connection are released whether the upload succeeded or
            // threw.
            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException ignored) {
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
        return bSuccess;
    }

    /**
     * Stores the provisioned photo in the local database.
     */
    private void cacheBitmap(PhotoA data) {
        App.getDatabaseHelper().insertPhoto(data);
    }

    private void getUploadUrl() {

        // Provisioning goes through the shared API controller. onResponse receives the record
        // holding the upload URL, slug and webp URL that the later steps use.
        App.getApiController().photoProvisionRequest(this, "profiles","", mSourceType, String.valueOf(mFilterSelection),1, new ResponseListener<PhotoA>() {
            @Override
            public void onResponse(PhotoA data) {
                // The record is marked not uploaded and stored before the upload starts, so the
                // database holds it even if the upload fails.
                data.setUploaded(false);
                //set the upload url here
                mUploadUrl = data.getUploadUrl();
                mPhotoSlug = data.getSlug();
                cacheBitmap(data);
                UploadTask upload = new UploadTask(data.getWebpUrl());
                // executeOnExecutor uses the shared thread pool, so this upload does not queue
                // behind other AsyncTasks on the serial executor.
                upload.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                MainActivity.PROFILE_UPDATE_PENDING = false;
                sendRefreshEvent();
                Crashlytics.log(TAG + "Error getting upload url===" + error.getMessage());
            }
        });
    }


    private class UploadTask extends AsyncTask<Void, Void, Boolean> {
        Boolean result = false;
        private final String webpUrl;

        public UploadTask(String webpUrl) {
            this.webpUrl = webpUrl;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Runs on a pool thread; the field keeps a copy of the outcome.
            result = uploadFile();
            return result;
        }

        /**
         * Runs on the main thread. A failed upload clears the pending flag and posts a refresh,
         * while success moves on to publishing with the webp URL from provisioning.
         */
        @Override
        protected void onPostExecute(Boolean result) {

            if (result) {
                markPhotoPublished(webpUrl);
            } else {
                MainActivity.PROFILE_UPDATE_PENDING = false;
                sendRefreshEvent();
            }
        }

    }

    private void markPhotoPublished(final String webPurl) {

        // Marks the slug as published. The avatar is saved with the webp URL and slug only on
        // success, and the success path clears the pending flag without posting a refresh event.
        App.getApiController().photoPublished(mPhotoSlug,  true, new ResponseListener<String>() {
            @Override
            public void onResponse(String data) {
                SharedPrefsManager.getInstance(ProfilePhotoUploadSvc.this).setAvatar(webPurl, mPhotoSlug);
                MainActivity.PROFILE_UPDATE_PENDING = false;
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                MainActivity.PROFILE_UPDATE_PENDING = false;
                sendRefreshEvent();
                Crashlytics.log(TAG+ "Error trying to mark published===" + error.getMessage());
            }
        });
    }

    /**
     * A plain post rather than a sticky one, so only subscribers registered at that moment receive
     * it.
     */
    private void sendRefreshEvent() {
        RefreshProfilePhotoLocalEvent event = new RefreshProfilePhotoLocalEvent();
        EventBus.getDefault().post(event);
    }

    public static class RefreshProfilePhotoEvent {
        public String filePath;
    }

    public static class RefreshProfilePhotoLocalEvent{}
}

/*
 * Uploads one party photo in blocking steps meant for the AsyncTask background thread.
 * getUploadUrl asks the API to provision a photo and stores its upload URL and slug, then
 * uploadFile PUTs the bitmap as JPEG to that URL while posting progress events on EventBus, and on
 * success markPhotoPublished tells the API the photo is live. isCancelled() is checked between
 * stages, and failures are logged to Crashlytics rather than thrown. Subclasses supply
 * doInBackground and copy().
 */
package com.selvivia.android.parties;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.selvivia.android.App;
import com.selvivia.android.R;
import com.selvivia.android.analytics.HHAnalytics;
import com.selvivia.android.camera.PartyUploadReadyEvent;
import com.selvivia.android.model.PhotoA;
import com.selvivia.android.model.events.PartyUploadProgressEvent;
import com.selvivia.android.notifications.GlobalMessageEvent;
import com.selvivia.android.volley.toolbox.RequestFuture;

import de.greenrobot.event.EventBus;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.ExecutionException;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class PartyUploadTask extends AsyncTask<Integer, Integer, PartyUploadReadyEvent> {

    /**
     * Both are set by getUploadUrl and must be filled in before uploadFile or markPhotoPublished
     * run.
     */
    protected String mUploadUrl;
    protected String mPhotoSlug;

    protected final long mPartyID;
    protected final String mUploadID;
    /**
     * Weak so a long-running task doesn't keep the context alive; get() may return null by the
     * time the provisioning request is built.
     */
    protected final WeakReference<Context> mAppContext;

    public PartyUploadTask (String uploadID, long partyID, Context appContext) {
        mUploadID = uploadID;
        mPartyID = partyID;
        mAppContext = new WeakReference<>(appContext);
    }

    /**
     * Reuses an existing weak reference instead of wrapping the context again.
     */
    public PartyUploadTask (String uploadID, long partyID, WeakReference<Context> appContext) {
        mUploadID = uploadID;
        mPartyID = partyID;
        mAppContext = appContext;
    }

    protected void onMarkPublishError(Exception e) {
        // An ENOSPC message means the device is out of storage; posting it sticky lets a
        // subscriber that registers later still receive the warning.
        if (e != null && e.getMessage() != null && e.getMessage().contains("ENOSPC")) {
            GlobalMessageEvent event = new GlobalMessageEvent(App.getInstance().getString(R.string.no_storage_space_error), false);
            EventBus.getDefault().postSticky(event);
        }
        Crashlytics.logException(new RuntimeException("Error trying to mark party published===" + e.getMessage() + " ; " + mPartyID));
    }

    protected void onProvisioningError (Exception e) {
        Crashlytics.logException(new RuntimeException("Error getting party upload url===" + e.getMessage() + " ; " + mPhotoSlug));
    }


    protected void markPhotoPublished() {
        try {
            if (!isCancelled()) {
                RequestFuture<JSONObject> future = App.getApiController().partyPhotoPublishedFuture(mPartyID, mPhotoSlug, true);
                // future.get() blocks until the API answers, so this must run off the main thread;
                // the returned object is not read, and reaching the next line means success, which
                // is tracked in analytics.
                JSONObject object = future.get();
                HHAnalytics.trackPartyPost(App.getInstance(), mPartyID);
            }
        } catch (JSONException e) {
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

    protected void getUploadUrl(Bitmap bitmap, String caption) {
        if (!isCancelled()) {
            PhotoA response;
            try {
                // Blocks the background thread until the provisioning response arrives; failures
                // surface as ExecutionException.
                RequestFuture<JSONObject> future = App.getApiController().partyPhotoProvisionRequestFuture(caption, mAppContext.get(), mPartyID);
                JSONObject obj = future.get();
                String json = obj.toString();
                Type t = new TypeToken<PhotoA>() {}.getType();
                response = new Gson().fromJson(json, t);
                response.setUploaded(false);
                mUploadUrl = response.getUploadUrl();
                mPhotoSlug = response.getSlug();



                Crashlytics.log("photoProvisionRequest SLUG =: " + mPhotoSlug + ";  " + response.getUploadUrl() + " : " + mPartyID);

                // Cancellation is checked before and after the upload so a task cancelled between
                // stages skips the remaining ones.
                if (isCancelled()) {return;}
                boolean success = this.uploadFile(bitmap);
                // Freed right after the upload; the finally block covers early exits and checks
                // isRecycled so the bitmap is not recycled twice.
                bitmap.recycle();
                if (isCancelled()) {return;}
                if (success)
                    this.markPhotoPublished();
                else
                    Crashlytics.logException(new RuntimeException("UploadTask onPostExecute ERROR: " + mPhotoSlug));

            } catch (InterruptedException e) {
                onProvisioningError(e);
            } catch (ExecutionException e) {
                onProvisioningError(e);

            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                if (bitmap != null && !bitmap.isRecycled())
                    bitmap.recycle();
            }
        }
    }

    protected boolean uploadFile (Bitmap bitmap) {
        boolean success = false;
        HttpsURLConnection urlConnection = null;

        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // The whole image is compressed in memory at quality 100 so its exact length is known
            // for fixed-length streaming.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);

            byte[] bytes = byteArrayOutputStream.toByteArray();
            int contentLength = bytes.length;


            InputStream inputStream = new ByteArrayInputStream(bytes);

            URL url = new URL(mUploadUrl);
            urlConnection = (HttpsURLConnection)  url.openConnection();
            urlConnection.setConnectTimeout(1000 * 120);
            urlConnection.setReadTimeout(1000 * 120);
            urlConnection.setRequestMethod("PUT");
            urlConnection.setRequestProperty("Content-Type", "image/jpeg");
            urlConnection.setRequestProperty("Connection", "keep-alive");
            urlConnection.setRequestProperty("Accept", "*/*");
            urlConnection.setRequestProperty("Accept-Encoding", "gzip, deflate");
            urlConnection.setRequestProperty("Proxy-Connection", "keep-alive");
            urlConnection.setDoOutput(true);
            // Sends Content-Length up front and streams the body without the connection buffering
            // it all.
            urlConnection.setFixedLengthStreamingMode(contentLength);

            OutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());

            byte[] buffer = new byte[1024];
            int downloadedContentLength = 0;
            int len;
            while ((len = inputStream.read(buffer)) != -1) {
                // Cancelling stops the write loop; the body is then shorter than the fixed length,
                // so reading the response code throws an IOException, which is logged below, and
                // false is returned.
                if (isCancelled()) {break;}
                out.write(buffer, 0, len);
                downloadedContentLength += len;

                Float f = Float.valueOf(downloadedContentLength);
                // Example: 3072 of 10240 bytes gives 30.0 percent and progress 30; Math.min caps
                // rounding at 100.
                float percent = f / contentLength * 100;
                int progress = Math.min(100, Math.round(percent));
                PartyUploadProgressEvent progressEvent = new PartyUploadProgressEvent();
                progressEvent.mUploadId = mUploadID;
                progressEvent.percentage = progress;
                EventBus.getDefault().post(progressEvent);
            }
            out.flush();
            // Blocks until the server answers the PUT.
            int responseCode = urlConnection.getResponseCode();

            // A cancel that arrives after the response still returns false and posts no completion
            // event.
            if (isCancelled()) {return success;}

            // Any 2xx code counts as success, and a final 100 percent event is posted even if the
            // loop already reached it.
            if (responseCode > 199 && responseCode < 300) {
                success = true;
                PartyUploadProgressEvent progressEvent = new PartyUploadProgressEvent();
                progressEvent.mUploadId = mUploadID;
                progressEvent.percentage = 100;
                EventBus.getDefault().post(progressEvent);

            } else {
                Crashlytics.logException(new RuntimeException("Error response uploading file: " + responseCode + urlConnection.getResponseMessage() + " ; " + mPartyID));
            }
            out.close();
            return success;

        } catch (MalformedURLException e) {
            Crashlytics.getInstance().core.logException(new RuntimeException("MalformedURLException: " + mPartyID));
        } catch (IOException e) {
            if (e != null && e.getMessage() != null && e.getMessage().contains("ENOSPC")) {
                GlobalMessageEvent event = new GlobalMessageEvent(App.getInstance().getString(R.string.no_storage_space_error), false);
                EventBus.getDefault().postSticky(event);
            }

            Crashlytics.getInstance().core.logException(new RuntimeException("IOException: " + mPartyID));
        } finally {
            // disconnect() in finally releases the connection on every path, including exceptions.
            if (urlConnection != null)
                urlConnection.disconnect();
        }

        return success;
    }

    /**
     * An AsyncTask instance can execute only once, so running the same upload again needs a new
     * instance such as one returned here.
     */
    abstract PartyUploadTask copy();
}

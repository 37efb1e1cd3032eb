/*
 * Keeps camera filter assets in step with the server on a background worker. It loads the filter
 * list saved in shared preferences, blocks on the API request for the current list, and downloads
 * lookup and watermark images for each filter it has not stored before. Filters from the response,
 * and then filters from the database helper, pass through processFilter, which moves matched
 * entries out of mLocalFilters and into mRemoteFilters. The kept list is saved back to preferences
 * and posted as a sticky RemoteFilterEvent, and ad eligibility is updated from the database count.
 * Restore and purchase intents also get completion events, and any entries still left in
 * mLocalFilters have their files deleted at the end.
 */
package com.selvivia.android.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.selvivia.android.App;
import com.selvivia.android.R;
import com.selvivia.android.analytics.ADManager;
import com.selvivia.android.model.FetchRemoteFiltersResponse;
import com.selvivia.android.model.events.AdEligabilityChangedEvent;
import com.selvivia.android.notifications.GlobalMessageEvent;
import com.selvivia.android.utils.CameraFilePathHelper;
import com.selvivia.android.utils.SharedPrefsManager;
import com.selvivia.android.volley.VolleyError;
import com.selvivia.android.volley.toolbox.ImageLoader;
import com.selvivia.android.volley.toolbox.RequestFuture;

import de.greenrobot.event.EventBus;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;

public class FetchRemoteFiltersService extends IntentService {

    /**
     * Sticky payload posted at the end of a successful fetch. mFilters is the same list object as
     * mRemoteFilters: the response filters in reversed order, followed by any database filters
     * accepted afterwards.
     */
    public static class RemoteFilterEvent {
        public List<FetchRemoteFiltersResponse> mFilters;
    }

    /**
     * Posted as a plain, non-sticky event, and only after a purchase when at least one database
     * filter passed processFilter. prodIds holds those filters' product_id values, and packId
     * echoes the PACKID extra, which may be null.
     */
    public static class FSCompleteEvent {
        public List<String> prodIds;
        public String packId;
    }

    /**
     * Posted when any response filter was newly downloaded. It is posted again after a purchase or
     * restore when the database returned saved filters.
     */
    public static class NewRemoteFilterNotifyEvent {} // Sticky

    /**
     * Two minutes, used as both the connect timeout and the read timeout in getImage.
     */
    private static final int CONNECTION_TIMEOUT = 1000 * 120; // in milliseconds

    /**
     * The previous run's saved filters, keyed by id. processFilter removes each id it matches, so
     * whatever remains at the end is treated as gone and its files are deleted by
     * cleanupDeadLocalFilters.
     */
    private Map<String, FetchRemoteFiltersResponse> mLocalFilters;
    /**
     * Filters kept on this run. The list is rebuilt on each fetch, then both persisted and posted.
     */
    private List<FetchRemoteFiltersResponse> mRemoteFilters;

    //Extras
    public static String AFTER_RESTORE = "after_restore_key";
    public static String AFTER_PURCHASE = "after_purchase_key";
    public static String PACKID = "pack_id";

    /**
     * These are set from the latest intent. If onHandleIntent gets a null intent, the values from
     * the previous intent stay in place.
     */
    private boolean afterRestore;
    private boolean afterPurchase;
    private String packId;

    public FetchRemoteFiltersService() {
        super("FetchRemoteFiltersService");
        // With redelivery on, an intent whose handling had not finished when the process was
        // killed is delivered again on restart.
        setIntentRedelivery(true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            afterRestore = intent.getBooleanExtra(AFTER_RESTORE, false);
            afterPurchase = intent.getBooleanExtra(AFTER_PURCHASE, false);
            packId = intent.getStringExtra(PACKID);
        }
        // if after restore or purchase, then we don't care about isFetching
        if (!isFetching || afterRestore || afterPurchase) {
            fetchRemoteFilters();
        }
    }

    /**
     * Static, so every instance shares it. It is set at the start of fetchRemoteFilters and
     * cleared before the early return and after the preferences are written. While it is true a
     * plain intent is skipped, but restore and purchase intents still start a fetch.
     */
    private static boolean isFetching = false;

    public void fetchRemoteFilters() {
        isFetching = true;

        // Loaded first so that processFilter can tell filters already present from new ones.
        mLocalFilters = loadLocalFilters();
        mRemoteFilters = new ArrayList<>();

        RequestFuture<JSONArray> future = App.getApiController().getFilters();
        JSONArray response = null;
        try {
            // Blocks this worker thread until the request completes. An interrupt or a failed
            // request leaves response null, which ends the run just below.
            response = future.get();
        } catch (InterruptedException e) {
            isFetching = false;
            Crashlytics.log("Error InterruptedException fetchRemoteFilters");
        } catch (ExecutionException e) {
            Crashlytics.log("Error ExecutionException fetchRemoteFilters");
            isFetching = false;
            e.printStackTrace();
        }
        if (response == null) {
            isFetching = false;
            return;
        }

            final String rawResponse = response.toString();

            final Type dataType = new TypeToken<List<FetchRemoteFiltersResponse>>() {
            }.getType();
            final Gson gson = new Gson();

            // Gson fills FetchRemoteFiltersResponse objects by field name from the raw JSON array
            // text.
            final List<FetchRemoteFiltersResponse> dataList = gson.fromJson(rawResponse, dataType);

            boolean newFilter = false;
            CameraFilePathHelper helper = new CameraFilePathHelper(FetchRemoteFiltersService.this);
            for (FetchRemoteFiltersResponse data : dataList) {

                // Each call may download images and append to mRemoteFilters. newFilter ends true
                // only if at least one filter was newly accepted; filters that were already stored
                // do not count.
                boolean keepFilter = processFilter(data, helper);
                if (keepFilter)
                    newFilter = true;
            }

            if (newFilter) {
                EventBus.getDefault().postSticky(new NewRemoteFilterNotifyEvent());
            }
            // reset what we persisted
            SharedPrefsManager.getInstance(FetchRemoteFiltersService.this).setFiltersJson(gson.toJson(mRemoteFilters));
            isFetching = false;
            final RemoteFilterEvent event = new RemoteFilterEvent();
            // this list is most recent first, but at this point we expect mLocalFilters to be empty, so let's reverse it
            if (mRemoteFilters != null) {
                Collections.reverse(mRemoteFilters);
            }
            // call DB to check available filters
            List<FetchRemoteFiltersResponse> savedFS =  App.getDatabaseHelper().getAllFS();

            List<String> mNewFSIds = new ArrayList<>();
            // mNewFSIds collects the product_id of each saved filter whose downloads passed; it
            // feeds the FSCompleteEvent below.
            for (FetchRemoteFiltersResponse item : savedFS) {
                if (processFilter(item, helper)) {
                    mNewFSIds.add(item.product_id);
                }
            }

            // The purchased-filter count is the number of database rows, or 0 when none are
            // returned. Preferences and ADManager get the same value before listeners are told
            // that ad eligibility may have changed.
            if(savedFS != null ) {
                SharedPrefsManager.getInstance(this).setNumberOfFiltersPurchased(savedFS.size());
                ADManager.setNumberOfFiltersPurchased(savedFS.size());
                EventBus.getDefault().post(new AdEligabilityChangedEvent());
            }else{
                SharedPrefsManager.getInstance(this).setNumberOfFiltersPurchased(0);
                ADManager.setNumberOfFiltersPurchased(0);
                EventBus.getDefault().post(new AdEligabilityChangedEvent());
            }

            // A second sticky notify event. It makes a purchase or restore with saved filters
            // signal new filters even when no response filter was newly downloaded.
            if( savedFS != null
                    && !savedFS.isEmpty()
                    && (afterPurchase || afterRestore)){
                EventBus.getDefault().postSticky(new NewRemoteFilterNotifyEvent());
            }

            event.mFilters = mRemoteFilters;
            EventBus.getDefault().postSticky(event);

            if (afterRestore) {
                // The app-wide restore flag is cleared before the sticky completion event is
                // posted, so a subscriber reacting to the event already sees the restore as
                // finished.
                App.RESTORE_IN_PROGRESS = false;
                ReanimateFSService.RestoreCompleteEvent restoreEvent = new ReanimateFSService.RestoreCompleteEvent();
                EventBus.getDefault().postSticky(restoreEvent);
            }
            if (afterPurchase && mNewFSIds.size() > 0) {
                FSCompleteEvent fsCompleteEvent = new FSCompleteEvent();
                fsCompleteEvent.prodIds = mNewFSIds;
                fsCompleteEvent.packId = packId;
                EventBus.getDefault().post(fsCompleteEvent);
            }

            // Runs last, after both loops have removed every matched id, so only filters absent
            // from both the response and the database lose their files.
            cleanupDeadLocalFilters(helper);
        }

    /**
     * Returns true only for a filter missing from mLocalFilters whose required images all
     * downloaded. A filter found in mLocalFilters is moved to mRemoteFilters without any download
     * and returns false, so it never counts as new.
     */
    private boolean processFilter(FetchRemoteFiltersResponse data, CameraFilePathHelper helper) {
        boolean newFilter;
        if (mLocalFilters.containsKey(data.id)) {
            // Already exists
            mLocalFilters.remove(data.id);
            mRemoteFilters.add(data);
            newFilter = false;
        } else {
            boolean lookupSuccess =  downloadImageWithRetry(data.lookup, helper.getFilerLookupFile(FetchRemoteFiltersService.this, data.id));

            // A failed lookup download is still accepted when the filter has a fragment_shader;
            // the expression reduces to lookupSuccess || fragment_shader != null. For example, a
            // null lookup URL with a shader present counts as success.
            lookupSuccess = lookupSuccess || (lookupSuccess == false && data.fragment_shader != null);
            if (data.watermark != null) {
               // Each optional image is fetched only while lookupSuccess is still true, because &&
               // skips the download once an earlier step has failed. A null field skips that image
               // entirely.
               lookupSuccess = lookupSuccess && downloadImageWithRetry(data.watermark, helper.getFilerWatermarkLookupFile(FetchRemoteFiltersService.this, data.id, true));
            }
            if(data.watermark_480 != null) {
                lookupSuccess = lookupSuccess && downloadImageWithRetry(data.watermark_480, helper.getFilerWatermarkLookupFile(FetchRemoteFiltersService.this, data.id, false));
            }
            if(data.watermark_thumb != null) {
                lookupSuccess = lookupSuccess && downloadImageWithRetry(data.watermark_thumb, helper.getFilerThumbnailFile(FetchRemoteFiltersService.this, data.id));
            }

            if (lookupSuccess) {
                newFilter = true;
                // Stops the same id from being appended twice when a filter appears in both the
                // response and the database list.
                if (this.notAlreadyInRemoteList(data)) {
                    mRemoteFilters.add(data);

                    // This is only done once
                    if (data.intro_750x1334 != null) {
                        // The Handler posts the preload to the main looper instead of running it
                        // on this worker thread.
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new ImagePreloadRunnable(data.intro_750x1334));
                    }
                }
            } else {
                newFilter = false;
            }
        }
        return newFilter;
    }

    /**
     * Linear scan over mRemoteFilters comparing ids with equals; it returns false as soon as one
     * id matches.
     */
    public boolean notAlreadyInRemoteList(FetchRemoteFiltersResponse data){
        for (FetchRemoteFiltersResponse fr:mRemoteFilters) {
            if(fr.id.equals(data.id))
                return false;
        }
        return true;
    }

    /**
     * Helper class to preload images on the main thread
     */
    private static class ImagePreloadRunnable implements Runnable {
        private final String intro_750x1334;
        public ImagePreloadRunnable(String intro_750x1334) {
            this.intro_750x1334 = intro_750x1334;
        }
        @Override
        public void run() {
            // Both callbacks are empty, so this class ignores the loaded image and any error.
            App.getApiController().getLegacyImageLoader().get(intro_750x1334, new ImageLoader.ImageListener() {
                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {

                }

                @Override
                public void onErrorResponse(VolleyError error) {

                }
            });
        }
    }

    /**
     * Returns an empty map when nothing has been saved. Otherwise it parses the saved JSON list
     * and keys it by id, with a later duplicate id replacing an earlier one.
     */
    private Map<String, FetchRemoteFiltersResponse> loadLocalFilters(){
        Map<String, FetchRemoteFiltersResponse> ret = new HashMap<>();
        final SharedPrefsManager sharedPrefsManager = SharedPrefsManager.getInstance(FetchRemoteFiltersService.this);

        final String localResponse = sharedPrefsManager.getFiltersJson();
        if (localResponse == null || localResponse.isEmpty()) {
            return ret;
        }
        final Type dataType = new TypeToken<List<FetchRemoteFiltersResponse>>() {}.getType();
        final Gson gson = new Gson();
        final List<FetchRemoteFiltersResponse> dataList = gson.fromJson(localResponse, dataType);
        for (FetchRemoteFiltersResponse data : dataList) {
            ret.put(data.id, data);
        }
        return ret;
    }


    /**
     * Downloads an image synchronously, retrying once on failure... should be performed on a background thread.
     * @return true if the image was written to the file
     */
    private boolean downloadImageWithRetry(final String url, final File file) {

        boolean bSuccess = false;
        Crashlytics.log("downloadImage URL " + url);
        // A null URL returns false without making a request.
        if (url != null) {
            try {
                getImage(url, file);
                bSuccess = true;
            } catch (FileNotFoundException fne) {
                // FileNotFoundException is caught before its parent IOException. Both lead to one
                // more attempt through downloadImageWithoutRetry, so each image gets at most two
                // requests.
                bSuccess = downloadImageWithoutRetry(url, file);
            } catch (IOException e) {
                // A message containing ENOSPC means device storage is full, and a sticky
                // user-facing message is posted. The retry checks the same condition, so the
                // message may be posted a second time.
                if(e != null && e.getMessage() != null && e.getMessage().contains("ENOSPC")) {
                    GlobalMessageEvent msg = new GlobalMessageEvent(
                            App.getInstance().getString(R.string.no_storage_space_error), false);
                    EventBus.getDefault().postSticky(msg);
                }
                bSuccess = downloadImageWithoutRetry(url, file);
            }
        }
        return bSuccess;
    }

    /**
     * Downloads an image synchronously... should be performed on a background thread.
     * @return true if the image was written to the file
     */
    private boolean downloadImageWithoutRetry(final String url, final File file) {

        boolean bSuccess = false;

        Crashlytics.log("downloadImage URL " + url);
        if (url != null) {
            try {
                getImage(url, file);
                bSuccess = true;

            } catch (FileNotFoundException fne) {
                // Failures are logged to Crashlytics and give false; no further attempt is made
                // from here.
                Crashlytics.logException(fne);
            } catch (IOException e) {
                if(e != null && e.getMessage() != null && e.getMessage().contains("ENOSPC")) {
                    GlobalMessageEvent msg = new GlobalMessageEvent(
                            App.getInstance().getString(R.string.no_storage_space_error), false);
                    EventBus.getDefault().postSticky(msg);
                }
                Crashlytics.logException(e);
            }
        }

        return bSuccess;
    }


    /**
     * Writes the response body to file, reading exactly the advertised Content-Length bytes. It
     * throws IOException when the server gives no length (getContentLength returns -1),
     * FileNotFoundException when file is null, and EOFException when the stream ends before the
     * length is reached.
     */
    private void getImage(String strUrl, File file) throws IOException {

        URL url = new URL(strUrl);
        URLConnection connection = url.openConnection();
        // Asks the server to close the connection after this response.
        connection.setRequestProperty("Connection", "close");
        connection.setConnectTimeout(CONNECTION_TIMEOUT);
        connection.setReadTimeout(CONNECTION_TIMEOUT);
        // getContentLength opens the connection, so the timeouts must be set before this call for
        // them to apply to the connect.
        int contentLength = connection.getContentLength();

        if (contentLength >= 0) {
            if (file == null) {
                throw new FileNotFoundException();
            }
            // This reads the body from the connection above, which supplies the length and
            // timeouts.
            DataInputStream stream = new DataInputStream(connection.getInputStream());
            DataOutputStream fos = null;
            try {
                //write the image to file system as it is read
                fos = new DataOutputStream(new FileOutputStream(file));
                byte[] buffer = new byte[8192];
                // Each read is capped at the bytes still expected. For a length of 20000, the loop
                // reads at most 8192, then 8192, then 3616 bytes. A length of 0 skips the loop and
                // leaves an empty file.
                int remaining = contentLength;
                while (remaining > 0) {
                    int read = stream.read(buffer, 0, Math.min(buffer.length, remaining));
                    if (read == -1) {
                        throw new EOFException();
                    }
                    fos.write(buffer, 0, read);
                    remaining -= read;
                }
                fos.flush();
            } finally {
                stream.close();
                if (fos != null) {
                    fos.close();
                }
            }
        } else {
            throw new IOException();
        }
    }

    /**
     * Deletes the files of every filter left in mLocalFilters, then empties the map so that the
     * next fetch starts from a fresh load.
     */
    private void cleanupDeadLocalFilters(CameraFilePathHelper helper) {
        for(FetchRemoteFiltersResponse remoteFiltersResponse : mLocalFilters.values()){
            deleteLocalFiles(remoteFiltersResponse, helper);
        }
        mLocalFilters.clear();
    }

    /**
     * Removes the lookup file and both watermark lookup variants (flag true and false) when they
     * exist; the results of delete are ignored.
     */
    private void deleteLocalFiles(FetchRemoteFiltersResponse remoteFiltersResponse, CameraFilePathHelper helper){

        File lookupFile = helper.getFilerLookupFile(FetchRemoteFiltersService.this, remoteFiltersResponse.id);
        if (lookupFile != null && lookupFile.exists()) {
            lookupFile.delete();
        }

        File watermarkLookupFile = helper.getFilerWatermarkLookupFile(FetchRemoteFiltersService.this, remoteFiltersResponse.id, true);
        if (watermarkLookupFile != null && watermarkLookupFile.exists()) {
            watermarkLookupFile.delete();
        }

        watermarkLookupFile = helper.getFilerWatermarkLookupFile(FetchRemoteFiltersService.this, remoteFiltersResponse.id, false);
        if (watermarkLookupFile != null && watermarkLookupFile.exists()) {
            watermarkLookupFile.delete();
        }
    }

}

/*
 * Builds an animated GIF for a draft on a background worker and reports the outcome over EventBus.
 * onHandleIntent reads the strip image path, stabilization flag, selected filter name, text and
 * remote filter list from the intent extras and hands them to saveGifLocal. That method decodes
 * the strip and passes it, with the resolved base filter, to SharingUtil.saveAnimatedGifLocally.
 * Each request ends with a GifDownloadCompleteEvent or a GifDownloadErrorEvent carrying the draft
 * id.
 */
package com.selvivia.android.service;

import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.selvivia.android.model.FetchRemoteFiltersResponse;
import com.selvivia.android.model.events.GifDownloadCompleteEvent;
import com.selvivia.android.model.events.GifDownloadErrorEvent;
import com.selvivia.android.sharing.SharingUtil;
import com.selvivia.android.utils.FilterManager;

import de.greenrobot.event.EventBus;

import java.util.List;

public class GifDownloadService extends IntentService {

    //Key To Get The data
    public static String IS_STABILIZATION_ON = "is_stabilization_on_key";
    public static String DRAFT_FILE_PATH_LOCATION = "draft_file_path_location_key";
    public static String DRAFT_ID = "draft_id_key";
    public static String SELECTED_FILTER = "selected_filter_key";
    public static String TEXT = "filter_text_key";
    public static String REMOTE_FILTERS = "remote_filters_key";


    public GifDownloadService() {
        //Call to super and pass the name of this service
        super("GifDownloadService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // The draft id is read before the try block so that the error event raised from the catch
        // can still carry it.
        String draftId = intent.getStringExtra(DRAFT_ID);

        try {

            //Upload strip file path
            String uploadStripFilePath = intent.getStringExtra(DRAFT_FILE_PATH_LOCATION);
            //Is Stabilized
            boolean stabilized = intent.getBooleanExtra(IS_STABILIZATION_ON, false);
            //Selected filter
            String filter = intent.getStringExtra(SELECTED_FILTER);
            //Selected Text
            List<List<String>> text = (List<List<String>>) intent.getSerializableExtra(TEXT);
            //Remote filters
            final List<FetchRemoteFiltersResponse> remoteFilters = (List<FetchRemoteFiltersResponse>) intent.getSerializableExtra(REMOTE_FILTERS);

            // The casts of the serializable extras above are unchecked, and an extra of the wrong
            // type throws ClassCastException. Like any exception from saving, it is caught and
            // turned into an error event through raiseError.
            saveGifLocal(uploadStripFilePath, draftId, stabilized, filter, text, remoteFilters);
        }catch (Exception ex){
            raiseError(draftId);
        }
    }

    private void raiseError(String draftId){
        GifDownloadErrorEvent event = new GifDownloadErrorEvent();
        event.draftID = draftId;
        EventBus.getDefault().post(event);
    }

    private void saveGifLocal(String uploadStripFilePath, final String draftID, boolean isStabilizationOn, String selectedFilter, List<List<String>> text, List<FetchRemoteFiltersResponse> remoteFilters){
        // decodeFile returns null when the path is null or the file cannot be decoded, and that
        // null is passed on unchanged.
        Bitmap uploadStrip = BitmapFactory.decodeFile(uploadStripFilePath);

        boolean success = SharingUtil.saveAnimatedGifLocally(draftID, uploadStrip, false, this, FilterManager.getSelectedBaseFilter(this, selectedFilter, text, remoteFilters), isStabilizationOn);
        // A false return from the sharing helper is reported the same way as an exception.
        if (success) {
            GifDownloadCompleteEvent event = new GifDownloadCompleteEvent();
            event.draftID = draftID;
            EventBus.getDefault().post(event);
        } else {
            raiseError(draftID);
        }
    }
}

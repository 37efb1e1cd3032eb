/*
 * Encodes a saved draft into a video file in the background. The intent carries the draft id, the
 * path of a frame-strip image, the chosen filter and its text, remote filter data, an audio path
 * and a stabilization flag under the keys below. The strip is decoded from disk, a BaseFilter is
 * resolved through FilterManager, and EncodeVideoUtil does the encoding. Progress, completion and
 * failure are all reported on the default EventBus as events tagged with the draft id, so
 * subscribers can tell concurrent drafts apart.
 */
package com.selvivia.android.service;

import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.selvivia.android.camera.filter.BaseFilter;
import com.selvivia.android.model.FetchRemoteFiltersResponse;
import com.selvivia.android.model.events.GifDownloadCompleteEvent;
import com.selvivia.android.model.events.GifDownloadErrorEvent;
import com.selvivia.android.model.events.GifStatusEvent;
import com.selvivia.android.sharing.EncodeVideoUtil;
import com.selvivia.android.utils.FilterManager;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.List;

public class VideoDownloadService extends IntentService {

    /**
     * Callers must build the intent with these keys; TEXT and REMOTE_FILTERS must hold
     * Serializable lists of the types they are cast to in onHandleIntent.
     */
    public static String IS_STABILIZATION_ON = "is_stabilization_on_key";
    public static String DRAFT_FILE_PATH_LOCATION = "draft_file_path_location_key";
    public static String DRAFT_ID = "draft_id_key";
    public static String SELECTED_FILTER = "selected_filter_key";
    public static String TEXT = "filter_text_key";
    public static String AUDIO_PATH = "audio_path_key";
    public static String REMOTE_FILTERS = "remote_filters_key";


    public VideoDownloadService() {
        super("VideoDownloadService");
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        final String draftId = intent.getStringExtra(DRAFT_ID);

        // Any exception from decoding, filter lookup or encoding, including a failed cast of the
        // list extras, becomes a GifDownloadErrorEvent instead of crashing the service.
        try {
            saveVideoLocal(intent.getStringExtra(DRAFT_FILE_PATH_LOCATION), draftId,
                    intent.getBooleanExtra(IS_STABILIZATION_ON, false),
                    intent.getStringExtra(SELECTED_FILTER),
                    (List<List<String>>) intent.getSerializableExtra(TEXT),
                    (List<FetchRemoteFiltersResponse>) intent.getSerializableExtra(REMOTE_FILTERS),
                    intent.getStringExtra(AUDIO_PATH));
        } catch (Exception e) {
            raiseError(draftId);
        }
    }

    private void raiseError(String draftId) {
        GifDownloadErrorEvent event = new GifDownloadErrorEvent();
        event.draftID = draftId;
        EventBus.getDefault().post(event);
    }



    private void saveVideoLocal(String uploadStripFilePath,
                                final String draftID,
                                final boolean isStabilizationOn,
                                final String selectedFilter,
                                final List<List<String>> text,
                                final List<FetchRemoteFiltersResponse> remoteFilters,
                                final String audioPath) {
        Bitmap uploadStrip = BitmapFactory.decodeFile(uploadStripFilePath);
        BaseFilter bFilter = FilterManager.getSelectedBaseFilter(this, selectedFilter, text, remoteFilters);


        File encodedFile =EncodeVideoUtil.encodeFrames(draftID,
                uploadStrip,
                "",
                this,
                new EncodeVideoUtil.EncodeVideoProgressListener() {
                    // Message updates are dropped here, so only percentage progress reaches
                    // subscribers.
                    @Override
                    public void updateMessage(int messageResourceId) {

                    }

                    @Override
                    public void onProgressUpdate(int percentage) {
                        // Each progress callback posts one event; for example, 40 percent for
                        // draft "d1" becomes GifStatusEvent(40, "d1").
                        EventBus.getDefault().post(new GifStatusEvent(percentage, draftID));
                    }
                },
                0.0,
                false,
                false,
                isStabilizationOn,
                bFilter,
                audioPath,
                null);

        // A null file is the encoder's failure signal and gets the same error event as a thrown
        // exception.
        if (encodedFile != null) {
            GifDownloadCompleteEvent event = new GifDownloadCompleteEvent();
            event.draftID = draftID;
            EventBus.getDefault().post(event);

        } else {
            raiseError(draftID);
        }
    }
}

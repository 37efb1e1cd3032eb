/*
 * Background service that exports every saved draft as a video file into a new timestamped folder
 * under the public Movies directory. Progress goes out on EventBus as sticky DraftDownloadUpdate
 * events tagged with the id from the intent: 1 at the start, a percentage after each draft and 100
 * at the end. Any exception stops the export and posts an error update instead.
 */
package com.selvivia.android.service;

import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.selvivia.android.App;
import com.selvivia.android.camera.DraftsDataManager;
import com.selvivia.android.camera.filter.BaseFilter;
import com.selvivia.android.model.SelviviaDraft;
import com.selvivia.android.network.DraftDownloadUpdate;
import com.selvivia.android.sharing.EncodeVideoUtil;
import com.selvivia.android.utils.FilterManager;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.List;

public class DownloadAllDraftsService extends IntentService {

    public static final String ID_KEY = "request_id";
    private static final boolean USE_STABILIZATION = true;
    private static final boolean VIDEO_ONLY = true;

    public DownloadAllDraftsService() {
        super("DownloadAllDraftsService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String id = intent.getStringExtra(ID_KEY);
        try {
            List<SelviviaDraft> drafts = DraftsDataManager.restoreDrafts(App.getInstance());
            File backupDirectory = getSaveDir();
            EventBus.getDefault().postSticky(new DraftDownloadUpdate(1, id));
            int i = 0;
            for (SelviviaDraft draft : drafts) {
                downloadDraft(draft, backupDirectory);
                i++;
                // Progress is posted sticky, so a subscriber that registers later still receives
                // the latest value.
                EventBus.getDefault().postSticky(new DraftDownloadUpdate(calculatePercentage(i, drafts.size()), id));
            }
            DraftDownloadUpdate event = new DraftDownloadUpdate(100, id, true);
            EventBus.getDefault().postSticky(event);
        } catch (Exception e) {
            raiseError(id);
        }
    }

    private int calculatePercentage(int numberDownloaded, int totalDrafts) {
        // Divides as doubles and truncates: 1 of 3 gives 33, 2 of 3 gives 66 and 3 of 3 gives 100.
        // With no drafts the loop never runs, so this is never called with zero.
        return (int)((double)numberDownloaded / totalDrafts * 100);
    }

    private void raiseError(String id) {
        DraftDownloadUpdate event = new DraftDownloadUpdate(0, id, true);
        event.error = true;
        // Posted non-sticky with progress 0 and error set, so only subscribers registered at that
        // moment receive it.
        EventBus.getDefault().post(event);
    }

    private void downloadDraft(SelviviaDraft draft, File containingDirectory) {
        saveDraftAsVideo(draft, containingDirectory);
    }

    private boolean hasAudio(SelviviaDraft draft) {
        return (draft.audioFilePath != null && new File(draft.audioFilePath).exists());
    }

    private void saveDraftAsVideo(SelviviaDraft draft, File containingDirectory) {
        Bitmap uploadStrip = BitmapFactory.decodeFile(draft.uploadStripFilePath);
        // A missing or undecodable strip skips the draft without raising an error, and the loop
        // still counts it toward progress.
        if (uploadStrip == null) {
            return;
        }
        BaseFilter bFilter = FilterManager.getDefaultFilter(this);
        double cropStartingPosition = 0.0;
        // Encodes with the default filter, crop position 0, stabilization on and the draft's audio
        // path, writing into the shared export folder.
        EncodeVideoUtil.encodeFrames(draft.draftID, uploadStrip, "", this, null, cropStartingPosition, false, false, USE_STABILIZATION, bFilter, draft.audioFilePath, containingDirectory);
        // Frees the bitmap's pixel memory before the next draft is decoded.
        uploadStrip.recycle();
    }

    private File getSaveDir() {
        File videoDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        // The millisecond timestamp gives each run its own folder.
        File containingDir = new File(videoDir + File.separator + "selvivia_drafts_" + System.currentTimeMillis());
        containingDir.mkdirs();
        return containingDir;
    }
}

/*
 * Renders a captured photo strip into a final JPEG off the UI thread and announces the result
 * through EventBus. doInBackground decodes the raw strip file resolved from the draft id. It turns
 * the strip into frames, either through ImageStabilizer or by cutting five 750×1000 slices, then
 * draws them with the chosen filter and text into a 750×5000 bitmap and writes that as a JPEG.
 * onPostExecute then starts the profile photo upload or posts a FileCompleteEvent; on failure it
 * shows an error toast. mFinalStripPath and mSpaceLeft carry state from the background save to
 * onPostExecute.
 */
package com.selvivia.android.camera;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.selvivia.android.App;
import com.selvivia.android.R;
import com.selvivia.android.camera.stabilization.ImageStabilizer;
import com.selvivia.android.notifications.GlobalMessageEvent;
import com.selvivia.android.service.ProfilePhotoUploadSvc;
import com.selvivia.android.ui.fragment.ImageStripRenderView;
import com.selvivia.android.utils.CameraFilePathHelper;
import com.selvivia.android.utils.FileUploadManager;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class GenerateJpegFileTask extends AsyncTask<Void, Void, Boolean> {
    /**
     * Held weakly, so get() can return null while the task runs. The code checks it before
     * starting, before picking the output file and before each UI or service call.
     */
    private final WeakReference<Context> mAppContext;
    private final String mFilterSelection;
    private final String mFilterAssetName;
    private final String mFilterShader;
    private final String mPhotoId;
    private final boolean mIsProfilePhoto;
    /**
     * Set in saveBitmapToFile before writing, so it holds the output path even when the write
     * fails; onPostExecute publishes it.
     */
    private String mFinalStripPath;
    private final String rawStripFilePath;
    private final boolean stabilize;
    private final List<List<String>> mText;
    private final String mAudioFile;
    private List mFrames;
    /**
     * -1 means no free-space reading was taken. It is set only when JPEG compression returns
     * false, and then holds the usable bytes on the output volume.
     */
    private float mSpaceLeft = -1;

    public GenerateJpegFileTask(Context context, String filter, String assetName, String shader, String photoId, boolean isProfilePhoto, String draftId, boolean stabilize, List<List<String>> text, String audioFile)
    {
        mAppContext = new WeakReference<>(context);
        mFilterSelection = filter;
        mFilterAssetName =  assetName;
        mFilterShader = shader;
        mPhotoId = photoId;
        mIsProfilePhoto = isProfilePhoto;
        // The raw strip path is resolved once at construction, so the background step needs only
        // this path string.
        rawStripFilePath = CameraFilePathHelper.getStripCacheFile(context,draftId).getAbsolutePath();
        this.stabilize = stabilize;
        this.mText = text;
        this.mAudioFile = audioFile;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // Without a context the render view cannot be built, so the task returns false and
        // onPostExecute takes the failure path.
        if(mAppContext.get() == null) {
            return false;
        }
        Bitmap rawStrip = BitmapFactory.decodeFile(rawStripFilePath);
        // decodeFile gives null for a missing or undecodable file, which also ends in failure.
        if (rawStrip == null) {
            return false;
        }
        else {
            if(stabilize){
                // Each run passes a fresh random UUID string to stabilizeFrames, and the frames it
                // returns take the place of the plain split.
                mFrames = ImageStabilizer.stabilizeFrames(rawStrip, UUID.randomUUID().toString());
            }else{
                mFrames = splitFrames(rawStrip);
            }
            ImageStripRenderView imageRenderView = new ImageStripRenderView(mAppContext.get(), mFrames);
            imageRenderView.isUpload();
            imageRenderView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            imageRenderView.setFilterSelection(mFilterSelection, mFilterAssetName, mFilterShader,mText);
            // The 750×5000 canvas is five 1000-pixel-high frames stacked. This rendered bitmap is
            // what saveBitmapToFile writes and then recycles.
            Bitmap renderedStrip = Bitmap.createBitmap(750, 5000, Bitmap.Config.ARGB_8888);
            Canvas renderCanvas = new Canvas(renderedStrip);
            imageRenderView.draw(renderCanvas);
            return saveBitmapToFile(renderedStrip);
        }
    }

    /**
     * Frame i is the 750×1000 region starting at y = i*1000, so frame 3 spans rows 3000 to 3999.
     * The raw strip must be at least 750 wide and 5000 tall, or createBitmap throws. The source is
     * recycled once the five slices exist.
     */
    private List<Bitmap> splitFrames(Bitmap rawStrip){
        List<Bitmap> frames = new ArrayList<>(5);
        for(int i=0;i<5;i++){
            Bitmap frame = Bitmap.createBitmap(rawStrip,0,i*1000,750,1000);
            frames.add(frame);
        }
        rawStrip.recycle();
        return frames;
    }

    private Boolean saveBitmapToFile(Bitmap bitmap)
    {
        FileOutputStream fos = null;
        Boolean success = false;
        File output;
        // If the context is gone, oldStripFile is used instead, so a save can still happen after
        // the context vanished mid-render.
        if (mAppContext.get() != null) {
            output = CameraFilePathHelper.getBitmapStripFile(mAppContext.get());
        }
        else
        {
            output = CameraFilePathHelper.oldStripFile();
        }
        mFinalStripPath = output.toString();
        try
        {
            // Creates the missing parent directories and the file. An existing file is overwritten
            // by the stream opened below.
            if (!output.exists())
            {
                output.getParentFile().mkdirs();
                output.createNewFile();
            }

            fos = new FileOutputStream(output.getPath());
            // Quality 100 is the maximum JPEG quality. The bitmap is recycled once compress
            // returns, whether it succeeded or not.
            success = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            bitmap.recycle();
            if (!success)
            {
                mSpaceLeft = output.getUsableSpace();
            }
        }
        catch (Exception e)
        {
            // A failure whose message contains ENOSPC posts a sticky no-storage message. Every
            // exception is logged to Crashlytics and turns into failure.
            if ((e != null) && (e.getMessage() != null) && (e.getMessage().contains("ENOSPC"))) {
                GlobalMessageEvent event = new GlobalMessageEvent(App.getInstance().getString(R.string.no_storage_space_error), false);
                EventBus.getDefault().postSticky(event);
            }
            Crashlytics.logException(e);
            success = false;
        }
        finally
        {
            // Runs after success and failure alike. If a free-space reading exists and is under
            // 5,000,000 bytes, the sticky no-storage message is posted.
            if ((mSpaceLeft != -1.0f) && (mSpaceLeft < 5000000.0f)) {
                GlobalMessageEvent event = new GlobalMessageEvent(App.getInstance().getString(R.string.no_storage_space_error), false);
                EventBus.getDefault().postSticky(event);
            }
            // Closing here ensures the stream is closed even when compress or the write throws. A
            // close error is only logged.
            if (fos != null)
            {
                try
                {
                    fos.close();
                }
                catch (IOException e)
                {
                    Crashlytics.logException(e);
                }
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean result)
    {
        // Runs on the UI thread. For profile photos, it posts RefreshProfilePhotoEvent with the
        // new path and starts ProfilePhotoUploadSvc with the path and a source type of 3. Any
        // other strip gets a sticky FileCompleteEvent.
        if (result) {
            if ((this.mIsProfilePhoto) && (!this.isCancelled()))
            {
                // If the context is gone, nothing is posted or started for a profile photo.
                if (this.mAppContext.get() != null)
                {
                    ProfilePhotoUploadSvc.RefreshProfilePhotoEvent event = new ProfilePhotoUploadSvc.RefreshProfilePhotoEvent();
                    event.filePath = mFinalStripPath;
                    EventBus.getDefault().postSticky(event);
                    Intent uploadIntent = new Intent(this.mAppContext.get(), com.selvivia.android.service.ProfilePhotoUploadSvc.class);
                    uploadIntent.putExtra("com.selvivia.android.service.extra.FILE_PATH", mFinalStripPath);
                    uploadIntent.putExtra("com.selvivia.android.service.extra.SOURCE_TYPE", 3);
                    this.mAppContext.get().startService(uploadIntent);
                }
            }
            else if (!this.isCancelled())
            {
                // Posted sticky, so a subscriber that registers later still receives the path,
                // photo id and audio file.
                FileUploadManager.FileCompleteEvent uploadEvent = new FileUploadManager.FileCompleteEvent(mFinalStripPath,mPhotoId , mAudioFile);
                EventBus.getDefault().postSticky(uploadEvent);
            }
        }
        else
        {
            if (this.mAppContext.get() != null)
            {
                // The no-storage message appears here only when a reading exists and is under 5000
                // bytes. The toast follows on every failure where the context is still alive.
                if ((this.mSpaceLeft != -1.0f) && (this.mSpaceLeft < 5000.0f)) {
                    GlobalMessageEvent event = new GlobalMessageEvent(App.getInstance().getString(R.string.no_storage_space_error), false);
                    EventBus.getDefault().postSticky(event);
                }
                Toast.makeText(this.mAppContext.get(), R.string.general_contact_error_message, Toast.LENGTH_LONG).show();
            }
            // Logged even when no context remains.
            Crashlytics.log("ERROR GENERATING JPEG");
        }
    }
}

/*
 * Turns the captured camera preview frames into the images and audio of one draft on a background
 * thread, then announces the results through sticky EventBus events. Each raw YUV frame is
 * converted to a rotated bitmap. The frames are stacked into a small in-memory preview strip and a
 * large strip that is saved as a JPEG file. The temporary audio is cut to its last 30 seconds. The
 * preview event is posted before the strip file is written. The upload event follows with the file
 * path and any storage warning level, and the draft is then recorded in DraftsDataManager.
 */
package com.selvivia.android.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.Log;

import com.coremedia.iso.boxes.Container;
import com.crashlytics.android.Crashlytics;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.CroppedTrack;
import com.selvivia.android.App;
import com.selvivia.android.R;
import com.selvivia.android.notifications.GlobalMessageEvent;
import com.selvivia.android.utils.CameraFilePathHelper;
import com.selvivia.android.utils.CameraUtil;
import com.selvivia.android.utils.CompatUtil;
import com.selvivia.android.utils.FileUtil;
import com.selvivia.android.utils.SharedPrefsManager;
import com.selvivia.android.utils.ViewUtil;

import de.greenrobot.event.EventBus;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class CreateImagesForPreviewAndUpload extends AsyncTask<Integer, Integer, Integer>
{	
	private final String TAG = CreateImagesForPreviewAndUpload.class.toString();

	/**
	 * Held weakly, so the task does not keep the context alive; if it has been collected, saving
	 * the strip and the size warning are both skipped.
	 */
	private final WeakReference<Context> mAppContext;
	private final Camera.Size mLowResSize;
	private final Camera.Size mHiResSize;
	/**
	 * One raw buffer per captured frame, laid out in mPreviewFormat at mCameraPreviewSize; a null
	 * buffer makes doInBackground stop before anything is posted.
	 */
	private final byte[][] mShutterData;
	private final int mPreviewFormat;
	private final Camera.Size mCameraPreviewSize;
    private final boolean mIsUsingBackCamera;

	private final String mID;
	private final String mAudioPath;
	private final String mTempAudioPath;

	private final long recordingStart;
	private final long totalDuration;

	/**
	 * Filled by doInBackground: each full frame is a rotated decode of one buffer, and the preview
	 * frame at the same index is a scaled copy of it.
	 */
	private List<Bitmap> mPreviewFrames;
	private List<Bitmap> mFullFrames;
	
	/**
	 * All camera state is read from cameraUtil once here; after construction the task uses only
	 * these fields.
	 */
	public CreateImagesForPreviewAndUpload(Context context, CameraUtil cameraUtil, String id, String audioPath, String tempAudioPath, long recordingStart)
	{
		this.mAppContext = new WeakReference<>(context);
        this.mIsUsingBackCamera = cameraUtil.isUsingBackCamera();
        this.mLowResSize = cameraUtil.getLowResSize();
		this.mHiResSize = cameraUtil.getHiResSize();
		this.mPreviewFormat = cameraUtil.getPreviewFormat();
		this.mCameraPreviewSize = cameraUtil.getCameraPreviewSize();
		this.mShutterData = cameraUtil.getShutterData();
		this.mID = id;
		this.mAudioPath = audioPath;
		this.mTempAudioPath = tempAudioPath;
		this.recordingStart = recordingStart;
		this.totalDuration = System.currentTimeMillis() - this.recordingStart;
	}
	
	@Override
	protected Integer doInBackground(Integer... params)
	{		
		long startnow = android.os.SystemClock.uptimeMillis();

        int rotationAngle;
        boolean horizontalFlip = false;
        // For the back camera, or on devices where CompatUtil.reverseRawFrontCameraFrames() is
        // true, frames turn 90 degrees, or 270 when CompatUtil.reverseRawRearCameraFrames() is
        // true. Otherwise, on the front camera, they turn 270 degrees and are mirrored
        // horizontally.
        if(mIsUsingBackCamera || CompatUtil.reverseRawFrontCameraFrames()){
            if(CompatUtil.reverseRawRearCameraFrames()) {
                rotationAngle = 270;
            } else {
                rotationAngle = 90;
            }
        } else {
            rotationAngle = 270;
            horizontalFlip = true;
        }

		mPreviewFrames = new ArrayList<>();
		mFullFrames = new ArrayList<>();

		Paint paint = new Paint();

        for (byte[] mShutterDatum : mShutterData) {
            if (mShutterDatum == null)
                return 0;

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Bitmaps cannot be decoded straight from the raw YUV bytes, so each frame goes
            // through a JPEG at quality 90 and is then decoded back.
            YuvImage yuvImage = new YuvImage(mShutterDatum, mPreviewFormat, mCameraPreviewSize.width, mCameraPreviewSize.height, null);
            yuvImage.compressToJpeg(new Rect(0, 0, mCameraPreviewSize.width, mCameraPreviewSize.height), 90, out);
            byte[] imageBytes = out.toByteArray();

            BitmapFactory.Options opts = new BitmapFactory.Options();
            Bitmap fullImage = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, opts);
            Bitmap rotatedImage = ViewUtil.rotateBitmap(fullImage, rotationAngle, horizontalFlip);
            mFullFrames.add(rotatedImage);

            Bitmap previewImage = null;
            // Preview frames are 305x408 on small GL buffers and 480x640 otherwise; the strip
            // below is exactly five of these stacked vertically.
            if (App.SMALL_GL_BUFFER)
                previewImage = Bitmap.createScaledBitmap(rotatedImage, 305, 408, true);
            else
                previewImage = Bitmap.createScaledBitmap(rotatedImage, 480, 640, true);
            mPreviewFrames.add(previewImage);
            fullImage.recycle();

            // Stop early if the task was cancelled.
            if(isCancelled())
                return 0;
        }
		
		Bitmap imageStripOverlay;
		// Heights are 5 × 408 = 2040 and 5 × 640 = 3200, and frame i is drawn at y = frameHeight ×
		// i, so the strip has no gaps. For example, frame 2 of the large size starts at y = 1280.
		if(App.SMALL_GL_BUFFER)
			imageStripOverlay = Bitmap.createBitmap(305, 2040, Bitmap.Config.RGB_565);
		else
			imageStripOverlay = Bitmap.createBitmap(480, 3200, Bitmap.Config.RGB_565);
		Canvas tempPreviewCanvas = new Canvas(imageStripOverlay);
        Bitmap previewFirstFrame = null;
		// Exactly five frames are assumed here; fewer captured frames make get(i) throw.
		for(int i=0; i< 5; i++) {

            tempPreviewCanvas.drawBitmap(mPreviewFrames.get(i), 0, mPreviewFrames.get(i).getHeight() * i, paint);

            // The first frame is handed out with the preview event, so it is not recycled here.
            if(i == 0) {
                previewFirstFrame = mPreviewFrames.get(i);
            } else {
                mPreviewFrames.get(i).recycle();
            }
        }

        // Each full frame is scaled to 750x1000 and drawn at y = 1000 × i, so frame 4 fills rows
        // 4000 to 4999 of the 5000-row strip.
        Bitmap frameStripOverlay = Bitmap.createBitmap(750, 5000, Bitmap.Config.ARGB_8888);
        Canvas frameCanvas = new Canvas(frameStripOverlay);
        for(int i=0; i< 5; i++) {
            Bitmap tempFrame = Bitmap.createScaledBitmap(mFullFrames.get(i), 750, 1000, true);
            frameCanvas.drawBitmap(tempFrame, 0, 1000 * i, paint);
            tempFrame.recycle();
        }

        // Runs synchronously on this worker thread, so the trimmed audio at mAudioPath has been
        // written, or has failed, before either event is posted.
        trimAudioFile();
		
        DraftPreviewCompleteEvent previewEvent = new DraftPreviewCompleteEvent();
        previewEvent.rawPreviewImageStrip = imageStripOverlay;
        previewEvent.rawImageStripFirstFrame = previewFirstFrame;
        previewEvent.draftID = mID;
        // Sticky, so a CameraActivity paused meanwhile still gets it when it registers on resume.
        EventBus.getDefault().postSticky(previewEvent);

		// Recycles frameStripOverlay. The result is null if the context is gone or writing threw,
		// and that null still goes into the upload event and the draft record.
		String filepath = saveBitmapToFile(frameStripOverlay, mID);

		// Warn once per size threshold when the stored drafts grow large.
		int warningToShow = 0;
		if(mAppContext.get() != null) {
			long estimatedDraftsSize =  FileUtil.getEstimatedDirectorySize(CameraFilePathHelper.getStripCacheFileDirectory(mAppContext.get()));
			SharedPrefsManager sharedPrefsManager = SharedPrefsManager.getInstance(mAppContext.get());
			int lastDraftWarning = sharedPrefsManager.getLargestDraftWarningSeen();
			// Each level fires once and only after the previous one. With last level 0 and a size
			// above 262144000, the result is 1 and 1 is stored. Even if the size is already above
			// 524288000, level 2 can only come from a later run.
			if(lastDraftWarning == 0 && estimatedDraftsSize > 262144000L) {
				warningToShow = 1;
				sharedPrefsManager.setLargestDraftWarningSeen(1);
			}else if(lastDraftWarning == 1 && estimatedDraftsSize > 524288000L) {
				warningToShow = 2;
				sharedPrefsManager.setLargestDraftWarningSeen(2);
			}else if(lastDraftWarning == 2 && estimatedDraftsSize > 1048576000L) {
				warningToShow = 3;
				sharedPrefsManager.setLargestDraftWarningSeen(3);
			}
		}
		
		DraftUploadStripEvent uploadEvent = new DraftUploadStripEvent();
		uploadEvent.draftID = mID;
		uploadEvent.uploadStripFilepath = filepath;
		uploadEvent.warningToShow = warningToShow;
		EventBus.getDefault().postSticky(uploadEvent);
		
		// And save everything as a draft
		DraftsDataManager.addDraft(mID, filepath, App.getInstance(), mAudioPath);
		
		long endnow = android.os.SystemClock.uptimeMillis();
		Log.d("TIMETAG", "Execution time: " + (endnow - startnow) + " ms");
		return 0;
	}
	
	@Override
    protected void onCancelled(Integer integer)
    {

    }
	
	@Override
	protected void onPostExecute(Integer result)
	{
		Crashlytics.log("UploadPreviewCompleteEvent POSTED");
	}
	
	/**
	 * Writes the bitmap as a JPEG to the draft's strip cache file and returns its absolute path,
	 * or null when the context is gone or an exception occurs.
	 */
	private String saveBitmapToFile(Bitmap bitmap, String id)
	{
		String path = null;
		if(mAppContext.get() != null) {
			File imageFile = CameraFilePathHelper.getStripCacheFile(mAppContext.get(), id);
			path = imageFile.getAbsolutePath();

			FileOutputStream fileOutputStream = null;
			long usableSpace = -1;
			try {
				if (!imageFile.exists()) {
					imageFile.getParentFile().mkdirs();
					imageFile.createNewFile();
				}
				fileOutputStream = new FileOutputStream(imageFile.getPath());
				// The bitmap is recycled right after compress, so callers must not use it again.
				// If compress throws first, it is not recycled.
				boolean writtenToFile = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
				bitmap.recycle();
				// A false result leaves the path non-null; it only leads to checking the free
				// space that is left.
				if (!writtenToFile) {
					usableSpace = imageFile.getUsableSpace();
				}
			} catch (Exception e) {
				// A write that fails for lack of space on the device shows up as an exception
				// message containing ENOSPC; the user then gets a sticky no-space message.
				if (e != null && e.getMessage() != null && e.getMessage().contains("ENOSPC")) {

					GlobalMessageEvent messageEvent = new GlobalMessageEvent(App.getInstance().getString(R.string.no_storage_space_error), false);
					EventBus.getDefault().postSticky(messageEvent);
				}
				Crashlytics.logException(e);
				path = null;
			} finally {
				// usableSpace stays -1 unless compress returned false, so this warns only when a
				// failed write coincides with fewer than 5000000 usable bytes.
				if (usableSpace != -1 && usableSpace < 5000000L) {
					GlobalMessageEvent messageEvent = new GlobalMessageEvent(App.getInstance().getString(R.string.no_storage_space_error), false);
					EventBus.getDefault().postSticky(messageEvent);
				}
				if (fileOutputStream != null) {
					try {
						fileOutputStream.close();
					} catch (IOException e) {
						Crashlytics.logException(e);
					}
				}
			}
		}
		return path;
	}
	
	/**
	 * Rewrites the temp recording into mAudioPath, keeping only its tail. For a 42.5 s track,
	 * start is 12.5 and end is 42.5; a 20 s track keeps everything from 0. Any failure is logged
	 * and swallowed, and mAudioPath may then be missing.
	 */
	private void trimAudioFile()
	{
		try
		{
			Movie toCrop = MovieCreator.build(mTempAudioPath);
			List<Track> tracks = toCrop.getTracks();
			assert tracks.size() == 1;
			Track track = toCrop.getTracks().get(0);

			// The original track is detached so that the built movie contains only the cropped
			// copy added below.
			toCrop.setTracks(new LinkedList<Track>());

			double trackLength = findTrackLength(track);

			// Keep only the last 30 seconds of audio
			double start = trackLength - 30.0;

			if(start < 0.0) start = 0.d;

			double end = trackLength;

			// Create track
			Track cTrack = new CroppedTrack(track, findNextSyncSample(track, start), findNextSyncSample(track, end));
			toCrop.addTrack(cTrack);

			Container out = new DefaultMp4Builder().build(toCrop);

			FileOutputStream fos = new FileOutputStream(mAudioPath);

			FileChannel fc = fos.getChannel();
			out.writeContainer(fc);

			fc.close();
			fos.close();
		}catch(Exception e){
			Crashlytics.log("Error trimming audio file: "+mTempAudioPath);
			Crashlytics.logException(e);
		}
	}

	/**
	 * Walks the samples while adding up their start times in seconds, and returns the index of the
	 * first cut-able sample that starts strictly after time. For example, with 1024-tick samples
	 * at a timescale of 44100 and a time of 12.5 s, sample 538 starts at about 12.492 s and sample
	 * 539 at about 12.516 s, so 539 is returned.
	 */
	private static long findNextSyncSample(Track track, double time) {
		long currentSample = 0;
		double currentTime = 0;
		long[] decodingTimes = track.getSampleDurations();
		long[] syncSamples = track.getSyncSamples();
		for (int i = 0; i < decodingTimes.length; i++) {
			long delta = decodingTimes[i];

			// Only samples that are sync samples (or all, when the track has none) can be cut at
			if ((syncSamples != null && syncSamples.length > 0 && Arrays.binarySearch(syncSamples, currentSample + 1) < 0)) {

			} else {
				if(currentTime > time) {
					return currentSample;
				}
			}

			currentTime += (double) delta / (double) track.getTrackMetaData().getTimescale();
			currentSample++;
		}
		// Reached when no qualifying sample starts after time; the value is then the total number
		// of samples.
		return currentSample;
	}

	/**
	 * Adds each sample duration divided by the timescale. For example, 100 samples of 1024 ticks
	 * at 44100 give about 2.32 s, and a track with no samples gives 0.
	 */
	private static double findTrackLength(Track track)
	{
		double currentTime = 0;
		long[] decodingTimes = track.getSampleDurations();
		for (int i = 0; i < decodingTimes.length; i++)
		{
			long delta = decodingTimes[i];

			currentTime += (double) delta / (double) track.getTrackMetaData().getTimescale();
		}
		return currentTime;
	}
}

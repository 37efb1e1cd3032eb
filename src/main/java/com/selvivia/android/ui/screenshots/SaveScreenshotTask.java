/*
 * Background task that turns a draft clip into the saved screenshot video. It joins six copies of
 * the draft into one MP4, writes a JPEG of one frame, optionally builds a five-frame strip stored
 * as a draft, and then deletes the draft clip. The activity is held weakly and receives progress
 * through publishProgress. The progress scale depends on the drafts preference: without drafts the
 * stages reach 100. With drafts they stop at 20, and saveDrafts continues from 42 to 86. A failed
 * MP4 step returns null, which makes onPostExecute exit the activity.
 */
package com.selvivia.android.ui.screenshots;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;

import com.coremedia.iso.boxes.Container;
import com.crashlytics.android.Crashlytics;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;
import com.selvivia.android.App;
import com.selvivia.android.camera.DraftsDataManager;
import com.selvivia.android.sharing.EncodeVideoUtil;
import com.selvivia.android.utils.CameraFilePathHelper;
import com.selvivia.android.utils.SharedPrefsManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.nio.channels.FileChannel;
import java.util.LinkedList;
import java.util.List;

import org.bytedeco.javacv.AndroidFrameConverter;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameGrabber;

class SaveScreenshotTask extends AsyncTask<Void, Integer, File> {
	private final WeakReference<ScreenshotActivity> mActivityRef;
	private final String mSlug;
	private final int screenWidth;
	private final int screenHeight;

	private EncodeVideoUtil.EncodeVideoProgressListener mProgressListener = new EncodeVideoUtil.EncodeVideoProgressListener() {
		@Override
		public void onProgressUpdate(int percentage) {
			mActivityRef.get().setProgressPercentage(percentage);
		}

		@Override
		public void updateMessage(int status) {
			if (mActivityRef.get() != null) {
				mActivityRef.get().updateMessage(status);
			}
		}
	};

	public SaveScreenshotTask(String slug, ScreenshotActivity activity, int screenWidth, int screenHeight) {
		mSlug = slug;
		mActivityRef = new WeakReference<ScreenshotActivity>(activity);
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;
	}

	@Override
	protected File doInBackground(Void... whatever) {
		// The preference is read first because it selects the progress scale used by every
		// publishProgress call below.
		boolean saveToDraft = SharedPrefsManager.getInstance(mActivityRef.get()).getSaveScreenshotsToDrafts();

		// Both paths come from the same slug: screenshotFile is the output and mFile is the draft
		// input.
		File screenshotFile = new CameraFilePathHelper(mActivityRef.get()).getVideoMediaFile(mSlug);
		File mFile = new CameraFilePathHelper(mActivityRef.get()).getVideoMediaFileDraft(mSlug);

		// Creates missing parent directories and an empty file; a creation failure is only logged.
		if (!screenshotFile.exists()){
			screenshotFile.getParentFile().mkdirs();
			try {
				screenshotFile.createNewFile();
			} catch (IOException e) {
				Crashlytics.logException(e);
			}
		}

		try {
			// the draft clip is appended to itself six times
			Movie[] inMovies = new Movie[]{
					MovieCreator.build(mFile.getAbsolutePath()),
					MovieCreator.build(mFile.getAbsolutePath()),
					MovieCreator.build(mFile.getAbsolutePath()),
					MovieCreator.build(mFile.getAbsolutePath()),
					MovieCreator.build(mFile.getAbsolutePath()),
					MovieCreator.build(mFile.getAbsolutePath())};
			publishProgress(saveToDraft ? 1 : 5);

			List<Track> videoTracks = new LinkedList<Track>();
			List<Track> audioTracks = new LinkedList<Track>();

			// Tracks are split by handler type into sound and video; tracks of any other type are
			// dropped.
			for (Movie m : inMovies) {
				for (Track t : m.getTracks()) {
					if (t.getHandler().equals("soun")) {
						audioTracks.add(t);
					}
					if (t.getHandler().equals("vide")) {
						videoTracks.add(t);
					}
				}
			}
			publishProgress(saveToDraft ? 5 : 20);

			Movie result = new Movie();

			// AppendTrack concatenates the samples in list order, so the output plays the clip six
			// times back to back. The size checks skip a track kind that the draft lacks.
			if (audioTracks.size() > 0) {
				result.addTrack(new AppendTrack(audioTracks.toArray(new Track[audioTracks.size()])));
			}
			if (videoTracks.size() > 0) {
				result.addTrack(new AppendTrack(videoTracks.toArray(new Track[videoTracks.size()])));
			}
			publishProgress(saveToDraft ? 10 : 45);

			// The MP4 box tree is built in memory and then written through a file channel.
			Container out = new DefaultMp4Builder().build(result);

			FileChannel fc = new RandomAccessFile(screenshotFile, "rw").getChannel();
			out.writeContainer(fc);
			fc.close();
		} catch (Exception e){
			// Any failure is logged and the task returns null, keeping the draft clip; the partial
			// output is removed and the activity closes with an error.
			Crashlytics.logException(new RuntimeException(e));
			screenshotFile.delete();
			return null;
		}

		// From here on, frame and strip errors are only logged and do not make the task return
		// null.
		publishProgress(saveToDraft ? 16 : 70);

		saveSingleFrame(mFile);

		publishProgress(saveToDraft ? 20 : 100);

		if (saveToDraft) {
			saveDrafts(mFile);
		}

		// The draft is deleted only after the single frame and the strip have been read from it.
		mFile.delete();

		return screenshotFile;
	}

	/**
	 * Grabs frame number 1, converts it to a Bitmap, and writes it as a quality-100 JPEG to the
	 * single-frame file. A null bitmap returns early and writes no file. Grabber and file errors
	 * are logged, and the bitmap is recycled in finally.
	 */
	private void saveSingleFrame(File mFile) {
		File frameFile = new CameraFilePathHelper(mActivityRef.get()).getSingleFrameFile();
		FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(mFile);
		AndroidFrameConverter frameConverter = new AndroidFrameConverter();
		Bitmap fullFrame = null;
		try {
			grabber.start();
			grabber.setFrameNumber(1);
			Frame frame = grabber.grab();
			fullFrame = frameConverter.convert(frame);
			if (fullFrame == null) {
				return;
			}

			fullFrame.compress(Bitmap.CompressFormat.JPEG, 100, new FileOutputStream(frameFile.getAbsolutePath()));
		} catch (FrameGrabber.Exception e) {
			Crashlytics.logException(new RuntimeException(e));
		} catch (FileNotFoundException e) {
			Crashlytics.logException(new RuntimeException(e));
		} finally {
			if (fullFrame != null) {
				fullFrame.recycle();
			}
		}
	}

	/**
	 * Draws frames onto a 750 by 5000 black canvas, one 1000 px row per frame, saves it as a JPEG
	 * cache file for the slug, and registers that file as a draft only if compression succeeded.
	 */
	private void saveDrafts(File mFile) {
		Paint p = new Paint();
		// vertical strip of five 1000px-high frames
		Bitmap strip = Bitmap.createBitmap(750, 5000, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(strip);
		canvas.drawColor(Color.BLACK);
		FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(mFile);
		AndroidFrameConverter frameConverter = new AndroidFrameConverter();
		Bitmap frameImage = null;
		try {
			grabber.start();
			grabber.setFrameRate(30);
			grabber.getLengthInFrames();

			publishProgress(42);

			for (int i = 0; i < 5; i++){
				// Samples every second frame: i = 0..4 gives frames 1, 3, 5, 7 and 9.
				grabber.setFrameNumber(1 + i * 2);
				Frame frame = grabber.grab();
				frameImage = frameConverter.convert(frame);
				// A failed conversion stops sampling, and the remaining rows stay black while the
				// strip is still saved.
				if (frameImage == null) {
					break;
				}
				// Scales each frame to 1000 px tall, keeping its aspect ratio. For example, a
				// 720x1280 frame gives width 1000*720/1280 = 562 and an x offset of (750-562)/2 =
				// 94. Frames wider than 750 start at x 0 and are clipped on the right.
				int width = 1000 * frameImage.getWidth() / frameImage.getHeight();
				Bitmap sframeImage = Bitmap.createScaledBitmap(frameImage, width, 1000, true);

				canvas.drawBitmap(sframeImage,
						Math.max((750 - width) / 2, 0),
						1000 * i, p);
				sframeImage.recycle();
				// Progress goes 58, 65, 72, 79 and 86 across the five rows.
				publishProgress(58 + 7 * i);
			}
			if (frameImage != null) {
				frameImage.recycle();
			}
			boolean success = strip.compress(Bitmap.CompressFormat.JPEG, 100,
					new FileOutputStream(CameraFilePathHelper.getStripCacheFile(mActivityRef.get(), mSlug).getAbsolutePath()));

			if (success) {
				DraftsDataManager.addDraft(mSlug,
						CameraFilePathHelper.getStripCacheFile(mActivityRef.get(), mSlug).getAbsolutePath(),
						App.getInstance(), null);
			} else {
				Crashlytics.logException(new RuntimeException("error saving draft"));
			}

		} catch (FrameGrabber.Exception e) {
			Crashlytics.logException(new RuntimeException(e));
		} catch (FileNotFoundException e) {
			Crashlytics.logException(new RuntimeException(e));
		}
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		// The activity may have been collected or finished while the task ran, so each UI update
		// checks the reference first.
		if (mActivityRef.get() != null && values.length > 0){
			mActivityRef.get().setProgressPercentage(values[0]);
		}
	}

	@Override
	protected void onPostExecute(File result) {
		super.onPostExecute(result);
		// A null result means the MP4 step failed, so the activity exits instead of finishing the
		// share.
		if (mActivityRef.get() != null){
			if (result == null) {
				mActivityRef.get().exit();
			} else {
				mActivityRef.get().onScreenshareFinished();
			}
		}
	}
}

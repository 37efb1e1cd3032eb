/*
 * Turns a set of photos into an MP4 profile video with optional audio. createVideo loads each
 * photo, cuts it into five vertical strips and encodes thirteen strip frames per photo into a
 * temporary file through NewEncodeUtil, posting a progress event after each photo.
 * createFinalOutputVideo then reads that file back with mp4parser, joins its video tracks, adds
 * the downloaded audio cut to the requested number of seconds, writes a new media file and has it
 * scanned. Image loads and the audio download happen inside these calls, so createVideo blocks
 * until all of them finish.
 */
package com.selvivia.android.sharing.videoprofile;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;

import com.coremedia.iso.boxes.Container;
import com.crashlytics.android.Crashlytics;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;
import com.googlecode.mp4parser.authoring.tracks.CroppedTrack;
import com.selvivia.android.App;
import com.selvivia.android.R;
import com.selvivia.android.model.PhotoA;
import com.selvivia.android.notifications.GlobalMessageEvent;
import com.selvivia.android.sharing.NewEncodeUtil;
import com.selvivia.android.sharing.SharingUtil;
import com.selvivia.android.utils.CameraFilePathHelper;
import com.selvivia.android.utils.FileUtil;
import com.selvivia.android.utils.ViewUtil;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class ShareVideoProfileEncodeUtil {

    /**
     * Posted on the default EventBus after each photo; progress rises from 0 to 90 as photos are
     * encoded.
     */
    public class ShareProfileProgressEvent {
        public int progress;
    }
    private static final String TEMP_ENCODED_FILE = "temp_video_profile_share.mp4";
    private int number_of_pohotos = 24;

    private final String mAudioUrl;
    private NewEncodeUtil mEncoder;
    private final Context mContext;
    private File temporaryVideoFile;
    private File finalOutputFile;
    private int mTotalDuration;

    private final SyncronousImageLoader syncronousImageLoader;

    /**
     * Sets up the temporary file in the app's files directory and an encoder that writes to it.
     * seconds is the length the audio is cut to. A failure to create the directory is only logged,
     * not thrown.
     */
    public ShareVideoProfileEncodeUtil(Context context, String audioUrl, int num_photos, int seconds) {
        ContextWrapper cw = new ContextWrapper(context);
        File directory = cw.getFilesDir();
        mContext = context;
        mTotalDuration = seconds;
        mAudioUrl = audioUrl;
        number_of_pohotos = num_photos;
        syncronousImageLoader = App.getApiController().getSyncronousImageLoader();
        temporaryVideoFile = new File(directory + File.separator + TEMP_ENCODED_FILE);
        if(!directory.exists()) {
            boolean dirCreated = directory.mkdirs();
            if (!dirCreated) {
                Crashlytics.logException(new RuntimeException("Error creating dir in encodeFrames profile: " + temporaryVideoFile.getAbsolutePath()));
            }
        }
        mEncoder = new NewEncodeUtil(temporaryVideoFile.getAbsolutePath());
    }

    /**
     * Each photo is worth 90/number_of_pohotos percent. With 24 photos that is 3.75, so photo 12
     * gives (int) 45.0 = 45 and the last photo gives 90.
     */
    public void sendProgress(int current) {
        float total = (90/((float)number_of_pohotos));
        ShareProfileProgressEvent event = new ShareProfileProgressEvent();
        event.progress = (int) (current * total);
        EventBus.getDefault().post(event);
    }


    /**
     * Encodes photos 1 through number_of_pohotos and skips index 0, so the list needs at least
     * number_of_pohotos + 1 entries or get throws. Returns the final file, or null when writing it
     * fails.
     */
    public File createVideo(List<PhotoA> photos) {
        for(int i = 1; i<number_of_pohotos+1;i++) {
            encodePhoto(photos.get(i));
            sendProgress(i);
        }

        // The encoder is finished before the temporary file is read back, so the final step sees
        // the whole encoded video.
        mEncoder.finish();

        return createFinalOutputVideo();
    }

    private void encodePhoto(PhotoA photo) {
        Bitmap image = loadBitmap(photo);
        // Each photo yields 13 frames in the order 0,1,2,3,4, 3,2,1, 0,1,2,3,4, so the strips play
        // forward, back and forward again; 24 photos give 312 frames. Each frame is recycled once
        // it is encoded.
        for(int q = 0; q < 5;q++) {
            Bitmap frame = getFrame(image,q);
            mEncoder.encode(frame);
            frame.recycle();
        }
        for(int q = 3; q > 0;q--) {
            Bitmap frame = getFrame(image,q);
            mEncoder.encode(frame);
            frame.recycle();
        }
        for(int q = 0; q < 5;q++) {
            Bitmap frame = getFrame(image,q);
            mEncoder.encode(frame);
            frame.recycle();
        }
    }

    private Bitmap loadBitmap(PhotoA photo) {
        return syncronousImageLoader.get(ViewUtil.getImageLoadUrl(photo.getWebpUrl()), photo.getId());
    }



    private File createFinalOutputVideo() {
        CameraFilePathHelper cameraFilePathHelper = new CameraFilePathHelper(mContext);
        finalOutputFile = cameraFilePathHelper.getVideoMediaFile("profile");
        List<Track> audio = getAudioTrack();

        try {
            List<Track> videoTracks = new LinkedList<Track>();
            Movie m = MovieCreator.build(temporaryVideoFile.getPath());
            int i = 0;
            for(Track t : m.getTracks()) {
                // Only tracks with the "vide" handler are kept; all of them become one appended
                // track.
                if (t.getHandler().equals("vide")) {
                    videoTracks.add(t);
                    i++;
                }
            }
            Movie result = new Movie();

            // If the temporary file has no video track, the result carries audio only.
            if (videoTracks.size()>0) {
                result.addTrack(new AppendTrack(videoTracks.toArray(new Track[videoTracks.size()])));
            }

            if (audio.size() > 0) {
                Track audioTrack = audio.get(0);
                double startTime = 0;
                double endTime = mTotalDuration;
                // When the track has sync samples, both cut points move onto sync sample times:
                // the start moves to the sync at or before it, and the end to the first sync after
                // it. Without sync samples the cut runs from 0 to mTotalDuration as given.
                if (audioTrack.getSyncSamples() != null && audioTrack.getSyncSamples().length > 0) {
                    startTime = correctTimeToSyncSample(audioTrack, startTime, false);
                    endTime = correctTimeToSyncSample(audioTrack, endTime, true);
                }

                long currentSample = 0;
                double currentTime = 0;
                double lastTime = -1;
                long startSample1 = -1;
                long endSample1 = -1;

                // Walks the samples while tracking the time each one starts at. startSample1 ends
                // as the last sample starting at or before startTime, and endSample1 as the last
                // starting at or before endTime. For example, 1024-tick samples at a timescale of
                // 44100 last about 0.0232 s each, so an endTime of 10 gives sample 430.
                for (int q = 0; q < audioTrack.getSampleDurations().length; q++) {

                    long delta = audioTrack.getSampleDurations()[q];


                    if (currentTime > lastTime && currentTime <= startTime) {
                        // current sample is still before the new starttime
                        startSample1 = currentSample;
                    }
                    if (currentTime > lastTime && currentTime <= endTime) {
                        // current sample is after the new start time and still before the new endtime
                        endSample1 = currentSample;
                    }
                    lastTime = currentTime;
                    currentTime += (double) delta / (double) audioTrack.getTrackMetaData().getTimescale();
                    currentSample++;
                }
                result.addTrack(new CroppedTrack(audioTrack, startSample1, endSample1));
            }
            Container out = new DefaultMp4Builder().build(result);


            FileChannel fc = new RandomAccessFile(finalOutputFile, "rw").getChannel();
            out.writeContainer(fc);
            fc.close();
            SharingUtil.scanMedia(mContext, finalOutputFile);

        } catch (IOException e) {
            // An out-of-storage failure is shown to the user as a sticky global message; other IO
            // errors are only logged. Either way null is returned.
            if(e != null && e.getMessage() != null && e.getMessage().contains("ENOSPC")) {
                // An out-of-space failure is posted as a sticky message, so a screen that
                // subscribes later still shows it.
                GlobalMessageEvent event = new GlobalMessageEvent(App.getInstance().getString(R.string.no_storage_space_error), false);
                EventBus.getDefault().postSticky(event);
            }
            Crashlytics.log("Error createFinalOutputVideo " + e.getMessage());
            return null;
        }
        return finalOutputFile;
    }

    private List<Track> getAudioTrack() {
        List<Track> audioTracks = new ArrayList<Track>();
        if(mAudioUrl != null) {
            ContextWrapper cw = new ContextWrapper(mContext);
            // Uses one fixed file name, so each download replaces the previous one. A failed
            // download or parse is logged and yields an empty list, and the video is then built
            // without sound.
            File audioLocation = new File(cw.getFilesDir() + File.separator + "audio_download.m4a");
            try {
                FileUtil.downloadFile(mAudioUrl, audioLocation);
                Movie m = MovieCreator.build(audioLocation.getAbsolutePath());
                for (Track t : m.getTracks()) {
                    if (t.getHandler().equals("soun")) {
                        audioTracks.add(t);
                    }
                }
            } catch (IOException e) {
                Crashlytics.logException(e);
            }
        }
        return audioTracks;
    }

    /**
     * Treats the bitmap as five strips stacked top to bottom and returns strip
     * verticalFrameNumber. For a 400x1000 image each strip is 400x200, and strip 3 starts at y =
     * 600. Integer division drops any leftover rows at the bottom.
     */
    private Bitmap getFrame(Bitmap bitmap, int verticalFrameNumber) {
        int numberOfFrames = 5;
        // the bitmap holds the frames stacked vertically
        int offsetY = bitmap.getHeight()/numberOfFrames;
        int offsetX = bitmap.getWidth();
        Bitmap bitm = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        Bitmap result = Bitmap.createBitmap(bitm, 0, verticalFrameNumber*offsetY, offsetX, offsetY);
        bitm.recycle();

        return result;
    }

    /**
     * Moves a time onto a sync sample of the track. The first loop records the start time of every
     * sync sample. The second returns the first sync time later than cutHere when next is true, or
     * the sync time before it otherwise. With sync times 0, 2 and 4 and cutHere 3, next gives 4
     * and otherwise 2; cutHere 5 passes every sync and gives 4 either way.
     */
    public static double correctTimeToSyncSample(Track track, double cutHere, boolean next) {
        double[] timeOfSyncSamples = new double[track.getSyncSamples().length];
        long currentSample = 0;
        double currentTime = 0;
        for (int i = 0; i < track.getSampleDurations().length; i++) {
            long delta = track.getSampleDurations()[i];

            // binarySearch needs the sync sample numbers in ascending order; the index it finds is
            // the slot where this sample's time is stored.
            if (Arrays.binarySearch(track.getSyncSamples(), currentSample + 1) >= 0) {
                // samples always start with 1 but we start with zero therefore +1
                timeOfSyncSamples[Arrays.binarySearch(track.getSyncSamples(), currentSample + 1)] = currentTime;
            }
            currentTime += (double) delta / (double) track.getTrackMetaData().getTimescale();
            currentSample++;

        }
        double previous = 0;
        for (double timeOfSyncSample : timeOfSyncSamples) {
            if (timeOfSyncSample > cutHere) {
                if (next) {
                    return timeOfSyncSample;
                } else {
                    return previous;
                }
            }
            previous = timeOfSyncSample;
        }
        return timeOfSyncSamples[timeOfSyncSamples.length - 1];
    }


}

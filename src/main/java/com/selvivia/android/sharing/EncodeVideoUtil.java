/*
 * Turns one tall bitmap holding five stacked frames into a looping share video. getFrames cuts the
 * bitmap into frames with getBitmap, optionally square-cropping them and stamping a username label
 * through drawWatermark. encodeFramesNew writes the frames backward then forward through
 * NewEncodeUtil into a temporary MP4 in the app files directory. createFinalOutputVideo then
 * repeats that clip several times with mp4parser, adds an optional audio track that is looped or
 * trimmed to fit, and writes the result. Progress goes to an optional listener in two runs that
 * each end at 100, and failures are logged and surface as a null File.
 */
package com.selvivia.android.sharing;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.text.TextPaint;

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
import com.selvivia.android.camera.filter.BaseFilter;
import com.selvivia.android.camera.stabilization.ImageStabilizer;
import com.selvivia.android.notifications.GlobalMessageEvent;
import com.selvivia.android.sharing.videoprofile.ShareVideoProfileEncodeUtil;
import com.selvivia.android.utils.AudioUtils;
import com.selvivia.android.utils.CameraFilePathHelper;
import com.selvivia.android.utils.TypefaceManager;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

public class EncodeVideoUtil {

    /**
     * Fixed name of the intermediate clip; every run writes to this same name inside getFilesDir
     * before the clip is repeated into the final file.
     */
    private static final String TEMP_ENCODED_FILE = "selvivia_encoded_video_new.mp4";

    /**
     * Target length of the final video in milliseconds, compared against MediaPlayer durations to
     * decide whether the audio is looped or the clip count is taken from the audio length.
     */
    private static final int VIDEO_DURATION = 7000;

    /**
     * Receives percentages from 0 to 100, once per encoded frame and once per repeated movie, and
     * a string resource id when the stage changes.
     */
    public static interface EncodeVideoProgressListener {
        public void onProgressUpdate(int progress);
        public void updateMessage(int messageId);
    }

    /**
     * Cuts the five frames from the bitmap and encodes them without filter or audio, saving to the
     * default location from CameraFilePathHelper; any exception is logged and null is returned.
     */
    public static File encodeFrames(String slug, Bitmap bitmap, String username, Context context, 
                                    EncodeVideoProgressListener progressListener, double cropStartingPosition,
                                    boolean showWatermark, boolean isFromInstagram) {
        File encodedFile = null;
        try {
            List<Bitmap> bitmapList = getFrames(context, bitmap, username, cropStartingPosition, showWatermark,
                    isFromInstagram);
            encodedFile = encodeFramesNew(slug, bitmapList, username, context, progressListener, null, null, null);
        } catch (Exception e) {
            Crashlytics.logException(e);
        } 
        return encodedFile;
    }

    /**
     * Same as the overload above, but passes audioTrackPath on so the final video carries that
     * audio, looped or trimmed to fit.
     */
    public static File encodeFrames(String slug, Bitmap bitmap, String username, Context context,
                                    EncodeVideoProgressListener progressListener, double cropStartingPosition,
                                    boolean showWatermark, boolean isFromInstagram, String audioTrackPath) {
        File encodedFile = null;
        try {
            List<Bitmap> bitmapList = getFrames(context, bitmap, username, cropStartingPosition, showWatermark,
                    isFromInstagram);
            encodedFile = encodeFramesNew(slug, bitmapList, username, context, progressListener, null, audioTrackPath,
                    null);
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
        return encodedFile;
    }

    /**
     * With stabilization on, the frames come from ImageStabilizer instead of getFrames, so
     * cropStartingPosition, showWatermark and isFromInstagram play no part in building them. The
     * filter is applied per frame during encoding, and a non-null photoDir overrides the output
     * folder.
     */
    public static File encodeFrames(String slug, Bitmap bitmap, String username, Context context,
                                    EncodeVideoProgressListener progressListener, double cropStartingPosition,
                                    boolean showWatermark, boolean isFromInstagram, boolean turnOnStabilization,
                                    BaseFilter filter, String audioTrackPath, final File photoDir) {
        File encodedFile;
        try {
            List<Bitmap> bitmapList;
            if (turnOnStabilization) {
                bitmapList = ImageStabilizer.stabilizeFrames(bitmap, UUID.randomUUID().toString());
            } else {
                bitmapList = getFrames(context, bitmap, username, cropStartingPosition, showWatermark,
                        isFromInstagram);
            }
            encodedFile = encodeFramesNew(slug, bitmapList, username, context, progressListener, filter, audioTrackPath,
                    photoDir);
        } catch (Exception e) {
            Crashlytics.logException(e);
            encodedFile = null;
        }
        return encodedFile;
    }

    /**
     * Writes the frame list to the temporary clip in a back-and-forth order, then hands it to
     * createFinalOutputVideo. Any exception, including one from that call other than IOException,
     * ends up in the catch below, which returns null.
     */
    private static File encodeFramesNew(String slug, List<Bitmap> bitmapList, String username, Context context,
                                        EncodeVideoProgressListener progressListener,
                                        BaseFilter filter, String audioTrackPath, final File photoDir) {
        try {
            Crashlytics.log("Begin encodeFrames");
            final ContextWrapper cw = new ContextWrapper(context);
            final File directory = cw.getFilesDir();
            final File rawOutputFile = new File(directory + File.separator + TEMP_ENCODED_FILE);
            // A failed mkdirs is only logged; encoding still goes ahead and any write failure
            // surfaces later through the catch.
            if (!directory.exists()) {
                if (!directory.mkdirs()) {
                    Crashlytics.logException(new RuntimeException("Error creating dir in encodeFrames: " + rawOutputFile.getAbsolutePath()));
                }
            }
            Crashlytics.log("Begin SequenceEncoder");
            // The recorder opens lazily on the first encode call and takes its frame size from
            // that first bitmap.
            NewEncodeUtil encodeUtil = new NewEncodeUtil(rawOutputFile.getAbsolutePath());
            int progress = 0;
            // Total frames written: with 5 frames the backward pass writes 4,3,2,1,0 and the
            // forward pass 1,2,3, giving 8, so the clip loops without doubling the turning frames.
            int numFrames = (bitmapList.size() * 2) - 2;
            // Frames go backwards first, then forwards without repeating the end frames
            for (int i = bitmapList.size() - 1; i >= 0; i--) {
                Bitmap b = bitmapList.get(i);
                Bitmap filteredBitmap = b;
                // The frame index goes to the filter, and the same index is filtered again in the
                // second pass.
                if (null != filter) {
                    filteredBitmap = filter.filterImage(filteredBitmap, i, null, context);
                }
                encodeUtil.encode(filteredBitmap);
                progress++;
                // With 5 frames the divisor is 9, so the last frame reports 800 / 9 = 88, and the
                // explicit 100 after finish completes the bar.
                if (null != progressListener) {
                    // One extra step for gallery saving screen
                    progressListener.onProgressUpdate((progress * 100) / (numFrames + 1));
                }
            }
            // Starts at 1 and stops before the last index so neither end frame repeats; with fewer
            // than three frames this loop writes nothing.
            for (int j = 1; j < bitmapList.size()-1; j++) {
                Bitmap b = bitmapList.get(j);
                Bitmap filteredBitmap = b;
                if (null != filter) {
                    filteredBitmap = filter.filterImage(filteredBitmap, j, null, context);
                }
                encodeUtil.encode(filteredBitmap);
                progress++;
                if (null != progressListener) {
                    // One extra step for gallery saving screen
                    progressListener.onProgressUpdate((progress * 100) / (numFrames + 1));
                }
            }
            Crashlytics.log("encoder finish");
            // Must run after the last encode so the recorder stops and closes the MP4 before
            // MovieCreator reads it back.
            encodeUtil.finish();
            if (null != progressListener) {
                progressListener.onProgressUpdate(100);
            }
            if (null != progressListener) {
                // The message changes because the next stage reports a fresh run from 0 to 100.
                progressListener.updateMessage(R.string.saving_to_photos);
            }
            Crashlytics.log("Begin createFinalOutputVideo");
            return createFinalOutputVideo(context, slug, rawOutputFile.getPath(), progressListener, audioTrackPath,
                    photoDir);
        } catch (Exception e) {
            // ENOSPC is the POSIX no-space-left error text; posting the event as sticky lets a
            // subscriber that registers later still receive the storage warning.
            if (e != null && e.getMessage() != null && e.getMessage().contains("ENOSPC")) {
                GlobalMessageEvent globalMessageEvent = new GlobalMessageEvent(App.getInstance().getString(R.string.no_storage_space_error), false);
                EventBus.getDefault().postSticky(globalMessageEvent);
            }
            Crashlytics.log("Error encodeFrames " + e.getMessage());
        }
        return null;
    }

    /**
     * Sentinel for cropStartingPosition meaning the whole frame height is used instead of a square
     * crop.
     */
    public static final int NO_CROP = -1;
    /**
     * Watermark layout in bitmap pixels: the label starts WATERMARK_OFFSET_X from the left edge,
     * and the vertical start comes from getWatermarkOffsetY.
     */
    private static final int WATERMARK_OFFSET_X = 15;
    private static final int WATERMARK_OFFSET_Y = 15;
    private static final int TEXT_PADDING_LEFT = 12;
    private static final int TEXT_PADDING_RIGHT = 12;
    private static final int TEXT_PADDING_TOP = 12;
    private static final int TEXT_PADDING_BOTTOM = 12;
    private static final int USERNAME_TEXT_SPACING = 5;
    /**
     * Text size in pixels as set on the TextPaint, with no scaling for screen density.
     */
    private static final int TEXT_SIZE = 14;

    /**
     * Builds the final MP4 by loading the temporary clip numberOfIterations times, appending every
     * video track into one, and adding the prepared audio track if there is one. Only IOException
     * is caught here; other exceptions propagate to the caller.
     */
    private static File createFinalOutputVideo(Context context, String photoSlug, String videoInputFilename,
                                               EncodeVideoProgressListener progressListener, String audioTrackPath,
                                               final File photoDir) {
        File outputFile = null;
        CameraFilePathHelper helper = new CameraFilePathHelper(context);
        // With photoDir the file is selvivia_<slug>.mp4 inside it; the mkdirs result is not
        // checked, and if the folder is still missing, opening the file throws an IOException and
        // null is returned.
        if (null != photoDir) {
            photoDir.mkdirs();
        }
        if (null != photoDir) {
            outputFile = new File(photoDir + File.separator + "selvivia_" + photoSlug + ".mp4");
        } else {
            outputFile = helper.getVideoMediaFile(photoSlug);
        }
        try {
            // The encoded frame sequence is repeated several times to build the final video
            Track audioTrack = null;
            // Default repeat count, kept when there is no audio or the audio is shorter than
            // VIDEO_DURATION; with 8 encoded frames at the recorder's 10 fps each copy lasts 0.8
            // s, so 9 copies give 7.2 s.
            int numberOfIterations = 9;
            List<Track> audioTracks = getAudioTrack(context, audioTrackPath);
            if (audioTracks.size() > 0) {
                AppendTrack appendTrack;
                Track initialTrack = audioTracks.get(0);
                // Duration in milliseconds from MediaPlayer, the same unit as VIDEO_DURATION.
                long audioTrackLength = getAudioTrackLength(audioTrackPath);
                if (audioTrackLength < VIDEO_DURATION) {
                    // Example: 3000 ms of audio gives count 2 and remainder 1000, which is above
                    // 100, so count becomes 3 (9 s) and the result is cropped to 7 s; 3450 ms
                    // gives remainder 100, which is not above the limit, so two copies (6.9 s) are
                    // used uncropped.
                    int count = (int) (VIDEO_DURATION / audioTrackLength);
                    int remainder = (int) (VIDEO_DURATION % audioTrackLength);
                    boolean needTrailingTrack = remainder > 100;
                    if (needTrailingTrack) {
                        // Loop an extra time and crop the surplus below
                        count++;
                    }
                    // Every slot holds the same Track object, so AppendTrack plays the source back
                    // to back count times.
                    Track[] tracks = new Track[count];
                    for (int i = 0; i < tracks.length; i++) {
                        tracks[i] = initialTrack;
                    }
                    appendTrack = new AppendTrack(tracks);
                    if (needTrailingTrack) {
                        double fromTime = 0;
                        double toTime = VIDEO_DURATION / 1000d;
                        // The crop bounds go through
                        // ShareVideoProfileEncodeUtil.correctTimeToSyncSample only when the track
                        // reports sync samples; otherwise the raw 0 and 7.0 second values are
                        // used.
                        if (null != appendTrack.getSyncSamples() && appendTrack.getSyncSamples().length > 0) {
                            // Wrap crop times to sync samples
                            fromTime = ShareVideoProfileEncodeUtil.correctTimeToSyncSample(appendTrack, fromTime, false);
                            toTime = ShareVideoProfileEncodeUtil.correctTimeToSyncSample(appendTrack, toTime, true);
                        }
                        // Walks the samples, adding up their start times in seconds; startSample
                        // ends as the last sample starting at or before fromTime, and endSample as
                        // the last starting at or before toTime. lastTime lets a test fire only
                        // when time has moved forward, so zero-length samples never move the
                        // indices.
                        double currentTime = 0;
                        double lastTime = -1;
                        long startSample = -1;
                        long endSample = -1;

                        for (int i = 0; i < appendTrack.getSampleDurations().length; i++) {
                            long delta = appendTrack.getSampleDurations()[i];


                            if (currentTime > lastTime && currentTime <= fromTime) {
                                // current sample is still before the new starttime
                                startSample = i;
                            }
                            if (currentTime > lastTime && currentTime <= toTime) {
                                // current sample is after the new start time and still before the new endtime
                                endSample = i;
                            }
                            lastTime = currentTime;
                            // Sample durations are in timescale units, and dividing by the track
                            // timescale gives seconds; for example, 1024 units at a timescale of
                            // 44100 is about 0.023 s.
                            currentTime += (double) delta / (double) appendTrack.getTrackMetaData().getTimescale();
                        }

                        audioTrack = new CroppedTrack(appendTrack, startSample, endSample);
                    } else {
                        audioTrack = appendTrack;
                    }

                } else {
                    // Video is length of song. Reduce the number of Movies in the output video
                    Track[] tracks = new Track[1];
                    tracks[0] = audioTracks.get(0);
                    // Audio at least as long as VIDEO_DURATION is used whole, and the clip count
                    // comes from its length in whole seconds instead (integer division, so 12500
                    // ms becomes 12).
                    audioTrack = audioTracks.get(0);
                    numberOfIterations = AudioUtils.getNumberOfPhotosForLength(audioTrackLength / 1000);
                }
            }

            // Each iteration parses the temporary file again, giving separate Track objects for
            // the same clip.
            Movie[] movies = new Movie[numberOfIterations];
            for (int i = 0; i < movies.length; i++) {
                movies[i] = MovieCreator.build(videoInputFilename);
                if (null != progressListener) {
                    // Reported after each movie is built, e.g. 0, 11, 22 up to 88 for 9 movies,
                    // followed by an explicit 100.
                    progressListener.onProgressUpdate((i * 100) / movies.length);
                }
            }
            if (null != progressListener) {
                progressListener.onProgressUpdate(100);
            }

            List<Track> videoTracks = new LinkedList<Track>();
            int numVideoTracks = 0;
            for (Movie m : movies) {
                for (Track track : m.getTracks()) {
                    // "vide" is the ISO media handler type for video; any other tracks in the
                    // temporary clip are skipped.
                    if (track.getHandler().equals("vide")) {
                        videoTracks.add(track);
                        numVideoTracks++;
                    }
                }
            }

            Movie resultantMovie = new Movie();

            // The appended track follows movie order, so the clip plays numberOfIterations times
            // back to back.
            if (videoTracks.size() > 0) {
                Track[] vt = new Track[videoTracks.size()];
                vt = videoTracks.toArray(vt);
                Track concatenatedVideoTrack = new AppendTrack(vt);
                resultantMovie.addTrack(concatenatedVideoTrack);
            }
            if (audioTrack != null) {
                resultantMovie.addTrack(audioTrack);
            }

            // DefaultMp4Builder builds the box structure for the combined movie, and
            // writeContainer streams it into the file channel.
            Container out = new DefaultMp4Builder().build(resultantMovie);

            RandomAccessFile mp4OutputFile = new RandomAccessFile(outputFile, "rw");

            FileChannel fc = mp4OutputFile.getChannel();
            out.writeContainer(fc);
            fc.close();
            // The file goes to SharingUtil.scanMedia only after the channel is closed.
            SharingUtil.scanMedia(context, outputFile);
        } catch (IOException e) {
            if (e != null && e.getMessage() != null && e.getMessage().contains("ENOSPC")) {
                GlobalMessageEvent globalMessageEvent = new GlobalMessageEvent(App.getInstance().getString(R.string.no_storage_space_error), false);
                EventBus.getDefault().postSticky(globalMessageEvent);
            }
            Crashlytics.log("Error createFinalOutputVideo " + e.getMessage());
            return null;
        }
        // The output file is returned only when writing succeeded. An IOException gives null
        // instead.
        return outputFile;
    }

    /**
     * Prepares a MediaPlayer on the path just to read its duration in milliseconds; a path that
     * cannot be opened throws IOException, which createFinalOutputVideo catches.
     */
    private static int getAudioTrackLength(String audioTrackPath) throws IOException {
        MediaPlayer mp = new MediaPlayer();
        mp.setDataSource(audioTrackPath);
        mp.prepare();
        return mp.getDuration();
    }

    /**
     * Returns five mutable ARGB_8888 frames cut from the bitmap, each labelled when showWatermark
     * is set; a null bitmap yields an empty list. The typeface is created once and shared by all
     * frames.
     */
    private static List<Bitmap> getFrames(Context context, Bitmap bitmap, String username, double cropStartingPosition,
                                          boolean showWatermark, boolean isFromInstagram) {
        List<Bitmap> mFrames = new ArrayList<Bitmap>();
        if (null != bitmap) {
            Typeface watermarkTypeface = null;
            if (showWatermark) {
                watermarkTypeface = TypefaceManager.getInstance(context).createDefaultTypeface();
            }
            for (int i = 0; i < 5; i++) {
                // The mutable copy is required because drawWatermark draws through a Canvas, which
                // needs a mutable bitmap; the copy also fixes the config to ARGB_8888.
                Bitmap b = getBitmap(bitmap, cropStartingPosition, i).copy(Bitmap.Config.ARGB_8888, true);
                if (showWatermark) {
                    // username must be non-null whenever showWatermark is set, since it is
                    // upper-cased here.
                    drawWatermark(b, context, username.toUpperCase(), watermarkTypeface, isFromInstagram);
                }
                mFrames.add(b);
            }
        }
        return mFrames;
    }

    /**
     * Frame i is the i-th fifth of the bitmap height; integer division means leftover rows at the
     * bottom are never used. With a crop position, the frame becomes a square as wide as the
     * bitmap, starting that fraction of the way down the frame and clipped at the frame's bottom
     * edge.
     */
    public static Bitmap getBitmap(Bitmap bitmap, double cropStartingPosition, int frameIndex) {
        Bitmap b;
        // The source bitmap holds five frames stacked vertically
        int resultantFrameHeight = bitmap.getHeight() / 5;
        int desiredFrameWidth = bitmap.getWidth();
        if (cropStartingPosition == NO_CROP) {
            b = Bitmap.createBitmap(bitmap,
                    0,
                    frameIndex * resultantFrameHeight,
                    desiredFrameWidth,
                    resultantFrameHeight
            );
        } else {
            Matrix matrix = new Matrix();

            // Example: width 600 and height 4000 give frames of 800; position 0.5 on frame 2 gives
            // y = 400 + 1600 = 2000, and a 600-pixel square would end at 2600, past the frame end
            // at 2400, so cropHeight shrinks to 400.
            int y = (int)(resultantFrameHeight * cropStartingPosition) + frameIndex * resultantFrameHeight;
            int cropHeight = desiredFrameWidth;
            int frameEnd = (frameIndex + 1) * resultantFrameHeight;
            if ((y + cropHeight) > frameEnd) {
                // Keep the crop from running into the next frame
                cropHeight = frameEnd - y;
            }

            // The identity matrix with filtering on copies the region without scaling.
            b = Bitmap.createBitmap(bitmap,
                    0,
                    y,
                    bitmap.getWidth(),
                    cropHeight,
                    matrix,
                    true);
        }
        return b;
    }

    /**
     * Draws a one-line label near the top-left corner: a translucent black box, then the username
     * in hyper_green, then the with_selvivia string in white after it. The bitmap must be mutable.
     */
    public static void drawWatermark(Bitmap bitmap, Context context, String username,
                                      Typeface watermarkTypeface, boolean isFromInstagram) {
        Canvas c = new Canvas(bitmap);
        final Paint backgroundPaint = getBackgroundPaint();
        final TextPaint textPaint = getWatermarkTextPaint(context, watermarkTypeface);

        // User text username
        final Rect usernameTextRect = getRectForText(username, textPaint, bitmap.getHeight(), TEXT_PADDING_LEFT,
                isFromInstagram);

        // Horizontal start of the second string, measured from WATERMARK_OFFSET_X: the username
        // width plus the left padding plus the 5-pixel gap.
        int textOffset = usernameTextRect.width() + TEXT_PADDING_LEFT + USERNAME_TEXT_SPACING;
        // with selvivia text
        final String withSelviviaString = context.getString(R.string.with_selvivia);
        final Rect withSelviviaRect = getRectForText(withSelviviaString, textPaint, bitmap.getHeight(),
                isFromInstagram);
        // The box runs from the left padding before the username to the end of the second string,
        // and from the vertical offset down to the username bottom plus the bottom padding.
        final Rect rect = new Rect(usernameTextRect.left - TEXT_PADDING_LEFT, getWatermarkOffsetY(isFromInstagram),
                usernameTextRect.left + usernameTextRect.width() + withSelviviaRect.width() + TEXT_PADDING_LEFT +
                        USERNAME_TEXT_SPACING, usernameTextRect.bottom + TEXT_PADDING_BOTTOM);

        // Full rectangle background
        c.drawRect(rect, backgroundPaint);

        // Username text
        textPaint.setColor(context.getResources().getColor(R.color.hyper_green));
        // Each baseline sits at the top padding plus the offset plus that string's own bound
        // height, so the two strings can sit on slightly different baselines when their heights
        // differ.
        c.drawText(username, WATERMARK_OFFSET_X + TEXT_PADDING_LEFT,
                TEXT_PADDING_TOP + getWatermarkOffsetY(isFromInstagram) + usernameTextRect.height(), textPaint);

        textPaint.setColor(Color.WHITE);
        c.drawText(withSelviviaString, WATERMARK_OFFSET_X + textOffset,
                TEXT_PADDING_TOP + getWatermarkOffsetY(isFromInstagram) + withSelviviaRect.height(), textPaint);
    }

    /**
     * Same measurement with no extra horizontal offset.
     */
    private static Rect getRectForText(String text, TextPaint textPaint,
                                       int bitmapHeight, boolean isFromInstagram) {
        return getRectForText(text, textPaint, bitmapHeight, 0, isFromInstagram);
    }

    /**
     * Measures the text bounds, which getTextBounds reports relative to the baseline, and shifts
     * them right by WATERMARK_OFFSET_X plus offset.
     */
    private static Rect getRectForText(String text, TextPaint textPaint,
                                       int bitmapHeight, int offset, boolean isFromInstagram) {
        Rect textRect = new Rect();
        textPaint.getTextBounds(text, 0, text.length(), textRect);
        textRect.offset(WATERMARK_OFFSET_X + offset, getWatermarkOffsetY(isFromInstagram) + TEXT_PADDING_TOP);
        // Replaces the vertical position so the rect starts at the watermark offset plus the top
        // padding and keeps the measured height, e.g. top 27 and bottom 27 + height when the
        // offset is 15.
        textRect.set(textRect.left, getWatermarkOffsetY(isFromInstagram) + TEXT_PADDING_TOP, textRect.right,
                getWatermarkOffsetY(isFromInstagram) + TEXT_PADDING_TOP + textRect.height());
        return textRect;
    }

    private static int getWatermarkOffsetY(boolean isFromInstagram) {
        // Gives 15 normally, or 15 * 3 - 10 = 35 when isFromInstagram is set, placing the label
        // lower.
        return isFromInstagram?WATERMARK_OFFSET_Y*3 - 10:WATERMARK_OFFSET_Y;
    }

    /**
     * A new paint on each call, because drawWatermark changes its colour between the two strings.
     */
    private static TextPaint getWatermarkTextPaint(Context context, Typeface watermarkTypeface) {
        final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(context.getResources().getColor(R.color.white));
        textPaint.setTextSize(TEXT_SIZE);
        textPaint.setTypeface(watermarkTypeface);
        textPaint.setAntiAlias(true);
        textPaint.setSubpixelText(true);
        textPaint.setFilterBitmap(true);
        return textPaint;
    }

    private static Paint getBackgroundPaint() {
        final Paint backgroundPaint = new Paint();
        backgroundPaint.setColor(Color.BLACK);
        // Alpha 215 out of 255 keeps the box about 84 percent opaque.
        backgroundPaint.setAlpha(215);
        backgroundPaint.setStyle(Paint.Style.FILL);
        return backgroundPaint;
    }

    /**
     * Collects the tracks with the "soun" handler from the file at the path; a null path, or an
     * IOException while reading the file, leaves the list empty, and the caller treats an empty
     * list as no audio.
     */
    private static List<Track> getAudioTrack(Context context, final String backingTrackFileName) {
        List<Track> audioTracks = new ArrayList<>();
        if (null != backingTrackFileName) {
            final ContextWrapper cw = new ContextWrapper(context);
            final File directory = cw.getFilesDir();
            try {
                Movie movie1 = MovieCreator.build(backingTrackFileName);
                for (Track track : movie1.getTracks()) {
                    final String handler = track.getHandler();
                    if (handler.equals("soun")) {
                        audioTracks.add(track);
                    }
                }
                long attempt = audioTracks.get(0).getDuration() / getTimescale(movie1);
            } catch (IOException e) {
                Crashlytics.logException(e);
            }
        }
        return audioTracks;
    }

    /**
     * Largest timescale that divides every track's timescale, found by folding gcd over all
     * tracks, starting from the first one; the movie must have at least one track or
     * iterator().next() throws.
     */
    public static long getTimescale(Movie movie) {
        long timescale = movie.getTracks().iterator().next().getTrackMetaData().getTimescale();
        for (Track track : movie.getTracks()) {
            timescale = gcd(track.getTrackMetaData().getTimescale(), timescale);
        }
        return timescale;
    }

    /**
     * Euclid's algorithm by recursion: gcd(600, 44100) goes to gcd(44100, 600), then gcd(600,
     * 300), then gcd(300, 0), and returns 300.
     */
    public static long gcd(long a, long b) {
        return b == 0 ? a : gcd(b, a % b);
    }

}

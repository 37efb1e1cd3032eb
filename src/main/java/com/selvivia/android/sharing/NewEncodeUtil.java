/*
 * Wraps a javacv FFmpegFrameRecorder that writes Android bitmaps as the frames of one MP4 file.
 * The recorder is created on the first encode call and sized from that bitmap, so later frames are
 * expected to match it. finish stops the recorder and needs at least one earlier encode.
 */
package com.selvivia.android.sharing;

import android.graphics.Bitmap;

import com.crashlytics.android.Crashlytics;
import com.selvivia.android.App;
import com.selvivia.android.R;
import com.selvivia.android.notifications.GlobalMessageEvent;

import de.greenrobot.event.EventBus;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.javacv.AndroidFrameConverter;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.FrameRecorder;

public class NewEncodeUtil {

    private String mFileName;
    private FFmpegFrameRecorder mRecorder;

    public NewEncodeUtil(String encodedFileName) {
        this.mFileName = encodedFileName;
    }

    public void encode(Bitmap bitmap) {
        // delegate encoding to ffmpeg
        try {
            // MPEG-4 video in an mp4 container at 10 frames per second, so each recorded bitmap
            // lasts 0.1 s.
            if (mRecorder == null) {
                mRecorder = new FFmpegFrameRecorder(mFileName,
                        bitmap.getWidth(),
                        bitmap.getHeight());
                mRecorder.setVideoCodec(avcodec.AV_CODEC_ID_MPEG4);
                mRecorder.setFormat("mp4");
                mRecorder.setFrameRate(10);
                mRecorder.setPixelFormat(0);
                mRecorder.setVideoQuality(0);
                mRecorder.start();
            }

            // Recorder errors and native linkage errors are logged and swallowed, so a frame that
            // fails is simply missing from the output.
            AndroidFrameConverter converter = new AndroidFrameConverter();
            mRecorder.record((converter.convert(bitmap)));

        } catch (FrameRecorder.Exception e) {
            Crashlytics.logException(e);
        } catch (LinkageError e) {
            Crashlytics.logException(e);
        }
    }

    public void finish() {
        try {
            mRecorder.stop();
        } catch (Exception e) {
            // An ENOSPC message here means storage filled up while writing; the sticky event lets
            // the UI show the storage warning.
            if (e != null && e.getMessage() != null && e.getMessage().contains("ENOSPC")) {
                GlobalMessageEvent globalMessageEvent = new GlobalMessageEvent(App.getInstance().getString(R.string.no_storage_space_error), false);
                EventBus.getDefault().postSticky(globalMessageEvent);
            }
            Crashlytics.logException(e);
        }
    }
}

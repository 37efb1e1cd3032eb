/*
 * Background task that renders a party text post, given as a list of lines of strings, into a 750
 * by 5000 bitmap. It posts a half-size preview on EventBus and then requests an upload URL for the
 * full image. Before rendering, the text size is shrunk until the text height fits inside the
 * vertical margins. Results go out only through the preview event and getUploadUrl: doInBackground
 * returns null and onPostExecute does nothing.
 */
package com.selvivia.android.parties;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.selvivia.android.camera.PartyPreviewUploadReadyEvent;
import com.selvivia.android.camera.PartyUploadReadyEvent;
import com.selvivia.android.utils.TXTRenderingUtil;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.List;

public class PrepareTXTUploadTask extends PartyUploadTask {

    private final List<List<String>> mText;
    private final boolean mIsPrivate;
    private Paint mTextPaint;
    private Paint mCursorPaint;

    public PrepareTXTUploadTask(Context context, String uploadID, long partyID, List<List<String>> text, boolean isPrivate) {
        super(uploadID, partyID, context);
        mText = text;
        mIsPrivate = isPrivate;
    }

    public PrepareTXTUploadTask(WeakReference<Context> contextRef, String uploadID, long partyID, List<List<String>> text, boolean isPrivate) {
        super(uploadID, partyID, contextRef);
        mText = text;
        mIsPrivate = isPrivate;
    }

    @Override
    public PartyUploadTask copy() {
        // The copy shares the same text list and context reference, so later changes to the list
        // are seen by both tasks.
        return new PrepareTXTUploadTask(mAppContext, mUploadID, mPartyID, mText, mIsPrivate);
    }

    @Override
    protected PartyUploadReadyEvent doInBackground(Integer... params) {
        Bitmap fullImageStrip = Bitmap.createBitmap(750, 5000, Bitmap.Config.ARGB_8888);
        Canvas txtCanvas = new Canvas(fullImageStrip);
        txtCanvas.drawRGB(256, 256, 256);
        // The text starts at size 1000 and is shrunk by adjustHeightIfNeeded to fit.
        mTextPaint = TXTRenderingUtil.createTextPaint(mAppContext.get(), 1000);
        mCursorPaint = TXTRenderingUtil.createCursorPaint(mAppContext.get(), mIsPrivate);
        // now eval heights
        adjustHeightIfNeeded(mText, txtCanvas.getHeight());
        // renderText runs five times on the same canvas, with index 0 to 4 and a flag that is true
        // for 0, 2 and 4.
        for (int i = 0; i < 5; i++) {

          TXTRenderingUtil.renderText(mText, txtCanvas.getHeight(), 750, txtCanvas, mTextPaint, mCursorPaint, (i % 2 == 0), i, true);
        }

        String caption = TXTRenderingUtil.flattenText(mText);
        // The preview is half size in each dimension: 375 by 2500 for the 750 by 5000 strip.
        Bitmap prev = Bitmap.createScaledBitmap(fullImageStrip, fullImageStrip.getWidth()/2, fullImageStrip.getHeight()/2, true);
        PartyPreviewUploadReadyEvent partyPreviewUploadReadyEvent = new PartyPreviewUploadReadyEvent();
        partyPreviewUploadReadyEvent.previewBitmap = prev;
        partyPreviewUploadReadyEvent.uploadID = mUploadID;
        // The event carries this task, so the receiver can refer back to the upload that produced
        // the preview.
        partyPreviewUploadReadyEvent.uploadTask = this;
        partyPreviewUploadReadyEvent.caption = caption;
        EventBus.getDefault().post(partyPreviewUploadReadyEvent);
        // The full-size strip, not the preview, is passed on for upload, and only after the
        // preview event has been posted.
        getUploadUrl(fullImageStrip, caption);
        return null;
    }

    @Override
    protected void onPostExecute(PartyUploadReadyEvent _partyUploadReadyEvent) {

    }

    /**
     * Lowers the text size 1 unit per recursive call until the text fits inside the vertical
     * margins or the size reaches 1.
     */
    private void adjustHeightIfNeeded(List<List<String>> text, int frameH) {
        int totalTextH = TXTRenderingUtil.getTextHeight(text, mTextPaint);

        // Frame height minus a top and a bottom margin, each VERTICAL_MARGIN_PERCENTAGE of the
        // height; for example, a fraction of 0.1 on 5000 pixels would leave 4000.
        float availableSpace = frameH - 2 * (TXTRenderingUtil.VERTICAL_MARGIN_PERCENTAGE * frameH);

        // Starting at size 1000, each call lowers the size by one, so reaching the floor of 1
        // takes up to 999 nested calls; the greater-than-1 check stops there even if the text
        // still does not fit.
        if (totalTextH > availableSpace && mTextPaint.getTextSize() > 1f) {
            mTextPaint.setTextSize(Math.max(mTextPaint.getTextSize() - 1f, 1f));
            adjustHeightIfNeeded(text, frameH);
        }
    }

    private void adjustWidth(List<List<String>> text, int frameWidth) {
        float availableSpace = frameWidth - 2 * (frameWidth * TXTRenderingUtil.SIDE_MARGIN_PERCENTAGE);

          mTextPaint.setTextSize(Math.max(mTextPaint.getTextSize() - 1f, 1f));
          float longestWidthNow = TXTRenderingUtil.getLongestWidth(text, frameWidth, mTextPaint);
          if (longestWidthNow > availableSpace) {
              adjustWidth(text, frameWidth);
          }

    }
}

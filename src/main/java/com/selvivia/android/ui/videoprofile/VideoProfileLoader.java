/*
 * Drives the video profile's timed slideshow and preloads photos ahead of the one on screen.
 * start() posts a StartRunnable delayed 1250 ms. If it fires with the current start token,
 * playback() advances the binder and posts a PlaybackRunnable whose callback calls playback()
 * again, so pages advance every 1250 ms until stop(). Each runnable carries a random request id,
 * and only ids still recorded here are acted on, so stop() voids pending callbacks by clearing
 * them. The runnables hold the loader weakly and do nothing once it is collected.
 */
package com.selvivia.android.ui.videoprofile;

import android.os.Handler;
import android.util.SparseArray;

import com.selvivia.android.App;
import com.selvivia.android.model.PhotoA;
import com.selvivia.android.utils.CompatUtil;
import com.selvivia.android.utils.ViewUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Manages loading for the video profile activity
 */
public class VideoProfileLoader {
    private final VideoProfileActivityViewBinder mViewerBinder;
    private final Handler mHandler;
    private List<PhotoA> mPhhhotos;
    private int lastIndex;
    private boolean mFinishedLoading = false;
    private boolean stopped = true;
    private static final int DURATION = 1250;
    /**
     * Ids of pending playback runnables: true while the id may continue the loop, false once it
     * has been used.
     */
    private final SparseArray<Boolean> mValidRequests;
    /**
     * Id of the one start runnable allowed to begin playback, or -1 when there is none.
     */
    private int mValidStartRequest = -1;
    private boolean backOn;

    public VideoProfileLoader(VideoProfileActivityViewBinder binder){
        mViewerBinder = binder;
        mPhhhotos = new ArrayList<>();
        mHandler = new Handler();
        mValidRequests = new SparseArray<>();
    }

    private void playback(){
        stopped = false;
        mViewerBinder.next();
        int reqID = (int)(Math.random()*10000);
        mValidRequests.put(reqID, true);
        mHandler.postDelayed(new PlaybackRunnable(this, reqID), DURATION);
    }

    public void playbackRunnableFinished(int reqID){
        // Marking the id false before recursing lets each runnable drive the loop only once; ids
        // that were never recorded read as false.
        if (!stopped && mValidRequests.get(reqID, false)) {
            mValidRequests.put(reqID, false);
            playback();
        }
    }

    public void stop(){
        mValidRequests.clear();
        mValidStartRequest = -1;
        stopped = true;
        backOn = false;
    }

    public void start(){
        backOn = true;
        int reqID = (int)(Math.random()*10000);
        mValidStartRequest = reqID;
        mHandler.postDelayed(new StartRunnable(this, reqID), DURATION);
    }

    public void onStartRunnableFinished(int reqID){
        if (backOn && mValidStartRequest == reqID) {
            stopped = false;
            mValidStartRequest = -1;
            playback();
        }
    }

    private void preloadFullImages(List<PhotoA> response, int index) {
        // The count is capped by the list end: with limit 3, size 10 and index 8 it is 2, so
        // photos 8 and 9 load; an index at or past the size gives zero or less and nothing loads.
        int numberToPreload = Math.min(
                CompatUtil.getProfilePreloadLimit(), response.size() - index);

        for (int i = index; i < index + numberToPreload; i++) {
            preloadFull(response.get(i));
        }
    }

    private void preloadFull(PhotoA photo){
        if (photo.getWebpUrl()!=null) {
            App.getApiController().getProfileImageLoader().get(
                    ViewUtil.getImageLoadUrl(photo.getWebpUrl()), photo.getId());
        }
    }

    public void setPosition(int position){
        lastIndex = position;
        preloadFullImages(mPhhhotos, position);
        // Within the last five photos the next page is requested: with 20 photos, positions 15 and
        // up trigger it.
        if (position >= mPhhhotos.size() - 5) {
            mViewerBinder.loadNextPublicPage();
        }
    }

    public void setData(List<PhotoA> data) {
        this.mPhhhotos = data;
        // Preloading starts at index 1, the photo after the first.
        preloadFullImages(mPhhhotos, 1);
    }

    public boolean isFinishedLoading() {
        return mFinishedLoading;
    }

    public void finishedLoading() {
        this.mFinishedLoading = true;
    }

    public void addData(List<PhotoA> nextPage) {
        mPhhhotos.addAll(nextPage);
    }

    static class StartRunnable implements Runnable{
        private final WeakReference<VideoProfileLoader> mLoaderRef;
        private final int reqID;

        public StartRunnable(VideoProfileLoader loader, int reqID){
            mLoaderRef = new WeakReference<>(loader);
            this.reqID = reqID;
        }

        @Override
        public void run() {
            if (mLoaderRef.get() != null)
                mLoaderRef.get().onStartRunnableFinished(reqID);
        }
    }

    static class PlaybackRunnable implements Runnable {
        private final WeakReference<VideoProfileLoader> mLoaderRef;
        private final int reqID;

        public PlaybackRunnable(VideoProfileLoader loader, int reqID){
            mLoaderRef = new WeakReference<>(loader);
            this.reqID = reqID;
        }

        @Override
        public void run() {
            if (mLoaderRef.get() != null)
                mLoaderRef.get().playbackRunnableFinished(reqID);
        }
    }
}

/*
 * Loads a party's photos page by page from the API, keeps them in one list, hands that list to the
 * viewer binder, and drives a timed slideshow over it. Playback runs on a Handler: start() posts a
 * StartRunnable after 1250 ms, which calls playback(). Each playback advances the binder and posts
 * a PlaybackRunnable that calls playback again while not stopped. Every posted runnable carries a
 * random request ID that must still be marked valid when it fires, so stop() cancels pending
 * runnables by clearing those records. setPosition and scrolledToPosition preload images around
 * the current index, and reaching the last item fetches the next page keyed by the last positive
 * photo ID.
 */
package com.selvivia.android.parties;

import android.os.Handler;
import android.util.SparseArray;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.selvivia.android.App;
import com.selvivia.android.R;
import com.selvivia.android.camera.PartyPreviewUploadReadyEvent;
import com.selvivia.android.model.Owner;
import com.selvivia.android.model.server.responses.PartySelvivia;
import com.selvivia.android.network.volley.ResponseListener;
import com.selvivia.android.utils.SharedPrefsManager;
import com.selvivia.android.volley.VolleyError;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.joda.time.DateTime;

public class PartySelviviaLoader {
    /**
     * Delay in milliseconds both before playback starts and between slides.
     */
    private static final int DURATION = 1250;
    private static final int PRELOAD_THUMB_LIMIT = 8;
    private static final int PRELOAD_FULL_IMAGE_LIMIT = 5;
    /**
     * Index around which the last preload in setPosition ran; preloading repeats only once the
     * position moves far enough from it.
     */
    private int mLastPreloadIndex = 0;
    private final long partyId; // party ID
    private List<PartySelvivia> mPhhhotos;
    private final Handler mHandler;
    /**
     * Stays true until a StartRunnable fires, and while true playbackRunnableFinished ignores
     * every arriving runnable.
     */
    private boolean stopped = true;
    /**
     * Set by start() and cleared by stop(), so a StartRunnable that fires after stop() does
     * nothing.
     */
    private boolean backOn;
    /**
     * Position of the photo currently shown, read by getCurrentPhoto and deleteCurrentImage.
     */
    private int lastIndex;
    /**
     * ID of the pending StartRunnable, or -1 when none is pending, so repeated start() calls don't
     * stack delayed starts.
     */
    private int mValidStartRequest = -1;
    /**
     * Playback request IDs mapped to whether they may still advance; an ID missing from the map
     * reads as false.
     */
    private final SparseArray<Boolean> mValidRequests;
    private final List<PartySelvivia> mPendingUploads;
    public static boolean WAITING_FOR_LOAD = false;
    private final boolean mIsJoined;
    /**
     * Set once a next-page request returns zero photos.
     */
    private boolean mIsEmpty = false;
    /**
     * Guard that keeps at most one next-page request in flight; both response callbacks reset it.
     */
    private boolean mLoadingNext = false;
    private final PartyViewerViewBinder mViewerBinder;

    public PartySelviviaLoader (PartyViewerViewBinder binder, long partyId, boolean isJoined) {
        this.mViewerBinder = binder;
        this.partyId = partyId;
        mPhhhotos = new ArrayList<>();
        mHandler = new Handler();
        mValidRequests = new SparseArray<>();
        mPendingUploads = new ArrayList<>();
        mIsJoined = isJoined;
        // Only joined parties fetch the first page here; otherwise the list stays empty and
        // isLoaded() returns false.
        if (isJoined)
            loadPageOfPhotos(isJoined);

    }

    private void playback() {
        mViewerBinder.next();

        // Random ID in 0..9999 that the delayed runnable hands back, so it can be checked against
        // mValidRequests.
        int reqID = (int) (Math.random() * 10000);
        mValidRequests.put(reqID, true);
        mHandler.postDelayed(new PlaybackRunnable(this, reqID), DURATION);
    }

    public void playbackRunnableFinished(int reqID) {
        // The ID is marked false before the next step is scheduled, so the same runnable cannot
        // advance twice; after stop() the map is cleared and the lookup defaults to false.
        if (!stopped && mValidRequests.get(reqID, false)) {
            mValidRequests.put(reqID, false);
            this.playback();
        }
    }

    public void stop() {
        mValidRequests.clear();
        mValidStartRequest = -1;
        stopped = true;
        backOn = false;
    }

    public void start() {
        // After a start fires, mValidStartRequest returns to -1 but stopped is false, so calling
        // start() during playback has no effect.
        if (stopped && mValidStartRequest == -1) {
            backOn = true;
            int reqID = (int) (Math.random() * 10000);
            mValidStartRequest = reqID;
            mHandler.postDelayed(new StartRunnable(this, reqID), DURATION);
        }
    }

    public void onStartRunnableFinished(int reqID) {
        if (backOn && mValidStartRequest == reqID) {
            stopped = false;
            mValidStartRequest = -1;
            this.playback();
        }
    }

    /**
     * Holds the loader only weakly so a pending post doesn't keep it alive; if it has been
     * collected, run() does nothing.
     */
    static class StartRunnable implements Runnable {
        private final WeakReference<PartySelviviaLoader>
                mLoaderRef;
        private final int reqID;
        public StartRunnable (PartySelviviaLoader loader, int reqID) {
            this.mLoaderRef = new WeakReference<>(loader);
            this.reqID = reqID;
        }

        public void run() {
            if (mLoaderRef.get() != null)
                mLoaderRef.get().onStartRunnableFinished(reqID);
        }
    }

    static class PlaybackRunnable implements Runnable {
        private final WeakReference<PartySelviviaLoader>
                mLoaderRef;
        private final int reqID;
        public PlaybackRunnable (PartySelviviaLoader loader, int reqID) {
            this.mLoaderRef = new WeakReference<>(loader);
            this.reqID = reqID;
        }

        public void run() {
            if (mLoaderRef.get() != null)
                mLoaderRef.get().playbackRunnableFinished(reqID);
        }
    }

    private void preloadThumbs (List<PartySelvivia> response, int index) {
        int numberToPreload;
        // Forward or first load: preloads up to 8 thumbnails from index onward, e.g. index 10 in a
        // 14-item list loads 10 through 13. Moving backward walks down from index to index -
        // min(8, index), e.g. index 5 loads 5 down to 0.
        if (index == 0 || index > mLastPreloadIndex) {
            numberToPreload = Math.min(PRELOAD_THUMB_LIMIT, response.size() - index);
            for (int i = index; i < index + numberToPreload; i++)
                preloadThumb(response.get(i));
        }
        else {
            numberToPreload = Math.min(PRELOAD_THUMB_LIMIT, index);
            for (int i = index; i >= index - numberToPreload; i--)
                preloadThumb(response.get(i));
        }
    }

    private void preloadFullImages (List<PartySelvivia> response, int index) {
        // Example: index 12 in a 14-item list gives min(5, 2) = 2, so items 12 and 13 are loaded.
        int numberToPreload = Math.min(PRELOAD_FULL_IMAGE_LIMIT, response.size() - index);
        for (int i = index; i < index + numberToPreload; i++)
            preloadFull(response.get(i));
    }

    private void preloadThumb (PartySelvivia partySelvivia) {
        if (partySelvivia.webp_thumbnail_url != null)
            App.getApiController().getPartyImageLoader().get(partySelvivia.webp_thumbnail_url, true, partySelvivia.id);
    }

    private void preloadFull (PartySelvivia partySelvivia) {
        if (partySelvivia.webp_thumbnail_url != null)
            App.getApiController().getPartyImageLoader().get(partySelvivia.webp_url, false, partySelvivia.id);
    }

    public void setPosition(int position) {
        this.lastIndex = position;
        // Example: after a preload at 0, positions 1 to 3 skip preloading and position 4 triggers
        // it and becomes the new anchor.
        if (Math.abs(position - mLastPreloadIndex) >= 4) {
            preloadThumbs(mPhhhotos, position);
            preloadFullImages(mPhhhotos, position);
            mLastPreloadIndex = position;
        }
        // Reaching the last item asks for the next page; loadNext's own guards stop duplicate or
        // pointless requests.
        if (position >= (mPhhhotos.size() - 1)) {
            this.loadNext();
        }
    }

    private void loadPageOfPhotos (final boolean isJoined) {
        App.getApiController().getPartyPhhhotos(partyId, new ResponseListener<PartySelvivia[]>() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Crashlytics.logException(error);
            }

            @Override
            public void onResponse(PartySelvivia[] response) {
                // Evaluated before addAll so it reflects whether this response is the first batch
                // for a joined party.
                boolean shouldStart = mPhhhotos.isEmpty() && isJoined;
                mPhhhotos.addAll(Arrays.asList(response));
                preloadThumbs(mPhhhotos, 0);
                preloadFullImages(mPhhhotos, 0);
                mViewerBinder.showPhotos(mPhhhotos);
                if (shouldStart) {
                    start();
                }
            }
        });
    }

    public boolean isLoaded() {
        return mPhhhotos != null && !mPhhhotos.isEmpty() && mIsJoined;
    }

    public boolean isEmpty() {
        return mIsEmpty;
    }

    /**
     * Walks back from the end and skips local uploads, whose IDs are never positive; returns 0
     * when no server photo exists, which loadNext treats as nothing to page from.
     */
    private long getLastRealId() {
        long lastId = 0;
        for (int i = mPhhhotos.size() - 1; i >= 0; i--) {
            if (mPhhhotos.get(i).id > 0) {
                lastId = mPhhhotos.get(i).id;
                break;
            }
        }
        return lastId;
    }

    private void loadNext () {
        // Captured before the request so preloading starts at the first newly appended item.
        final int oldSize = mPhhhotos.size();
        long maxId = getLastRealId();
        if (maxId != 0 && !mLoadingNext) {
            mLoadingNext = true;
            App.getApiController().getPartyPhhhotos(partyId, new ResponseListener<PartySelvivia[]>() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    mLoadingNext = false;
                    Crashlytics.logException(error);
                }

                @Override
                public void onResponse(PartySelvivia[] response) {
                    mLoadingNext = false;
                    if (response.length == 0) {
                        mIsEmpty = true;
                    }
                    else {
                        boolean startPlayback = mPhhhotos.isEmpty();
                        mPhhhotos.addAll(Arrays.asList(response));
                        preloadThumbs(mPhhhotos, oldSize);
                        preloadFullImages(mPhhhotos, oldSize);
                        mViewerBinder.showPhotos(mPhhhotos);
                        if (startPlayback)
                            start();
                    }


                }
            }, maxId);
        }
    }

    public void scrolledToPosition(int position) {
        // Uses a threshold of 3 and cancels all pending image loads before preloading around the
        // new position; mLastPreloadIndex is not updated here, so later checks still measure from
        // the last setPosition preload.
        if (Math.abs(position - mLastPreloadIndex) >= 3) {
            this.lastIndex = position;
            App.getApiController().getPartyImageLoader().cancelAll();
            preloadThumbs(mPhhhotos, position);
            preloadFullImages(mPhhhotos, position);
        }
    }

    public void addUpload (PartyPreviewUploadReadyEvent event) {
        PartySelvivia p = new PartySelvivia();
        // Random ID in (-4000, 0], never positive, so getLastRealId skips these entries when
        // paging.
        p.id = (long) (-1 * (Math.random() * 4000));
        DateTime dt = new DateTime();
        p.created_at = dt.withMillis(System.currentTimeMillis()).toString();
        p.preview = event.previewBitmap;
        p.uploadID = event.uploadID;
        p.isUploaded = false;
        p.partyUploadTask = event.uploadTask;
        p.caption = event.caption;
        Owner o = new Owner();
        o.setUsername(SharedPrefsManager.getInstance(App.getInstance()).getUserName());
        o.setOwnerId(SharedPrefsManager.getInstance(App.getInstance()).getUserId());
        p.owner = o;
        // New uploads go to the front, playback stops, and the binder is told to jump back to the
        // first item.
        mPhhhotos.add(0, p);
        stop();
        mViewerBinder.showPhotosAndJumpToStart(mPhhhotos);
    }


    public PartySelvivia getCurrentPhoto() {
        // Relies on lastIndex still being in range; deleting the last item moves it back by one.
        return mPhhhotos.isEmpty() ? null : mPhhhotos.get(lastIndex);
    }

    public void deleteCurrentImage() {
        if (this.mPhhhotos.size() > 0) {
            // The photo leaves the local list before the server call, so a failed delete only
            // shows a toast and the photo stays removed from the list.
            final PartySelvivia removedPhoto = mPhhhotos.remove(this.lastIndex);
            if (lastIndex > 0 && lastIndex >= mPhhhotos.size())
                lastIndex--;
            App.getApiController().removePartyPhoto(this.partyId, removedPhoto.slug, new ResponseListener<Void>() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Toast.makeText(App.getInstance(), R.string.general_contact_error_message, Toast.LENGTH_LONG).show();
                }

                @Override
                public void onResponse(Void response) {

                }
            });
        }
    }
}

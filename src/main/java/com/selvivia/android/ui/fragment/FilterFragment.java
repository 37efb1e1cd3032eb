/*
 * Shows a row of filter thumbnails over the camera preview: two built-in filters, Daze and Solo,
 * plus remote filters that arrive through onRemoteFiltersEvent, each rendered as a
 * SingleFilterItem and kept in a map by filter id. setFirstFrame starts a background task that
 * shrinks the preview frame and renders one thumbnail per filter; its callback caches the bitmaps
 * and shows the row. Because the cached bitmaps outlive the view, onCreateView reapplies them when
 * the view is rebuilt. Picking a filter is exclusive: the chosen item goes to full alpha with its
 * highlight, every other item is dimmed to half, and the choice is forwarded to the
 * FilterFragmentEventListener. The capture height may be set before or after the view exists.
 */
package com.selvivia.android.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.crashlytics.android.Crashlytics;
import com.selvivia.android.App;
import com.selvivia.android.R;
import com.selvivia.android.model.FetchRemoteFiltersResponse;
import com.selvivia.android.service.FetchRemoteFiltersService;
import com.selvivia.android.ui.Animations;
import com.selvivia.android.camera.filter.BaseFilter;
import com.selvivia.android.ui.fragment.base.BaseFragment;
import com.selvivia.android.ui.widget.typeface.TypefaceButton;
import com.selvivia.android.utils.SharedPrefsManager;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Display filters for the user to preview and modify the live camera preview.
 */
public class FilterFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Key under which newInstance stores its cacheExtraKey argument in the arguments bundle.
     */
    private static final String CACHE_EXTRA_KEY = "cache_extra_key";
    private TypefaceButton mNext;
    private TypefaceButton mCancel;
    private TypefaceButton bDaze;
    private TypefaceButton bSolo;
    private ImageView ivDaze;
    private ImageView ivSolo;
    private View mSoloContainer;
    private View mDazeContainer;
    private View mSoloFilterHighlight;
    private View mDazeFilterHighlight;
    private View mFilterScrollView;
    /**
     * Kept so onCreateView can apply a height that setCaptureAreaHeight received before the view
     * existed; 0 means no height has been set.
     */
    private int mCaptureHeight;
    private ViewGroup mFiltersContainer;
    private FilterFragmentEventListener mListener;
    private List<FetchRemoteFiltersResponse> mRemotefilters;
    /**
     * Remote item views by filter id; stays null until the first onCreateView, which replaces it
     * with an empty map each time.
     */
    private Map<String, SingleFilterItem> mRemoteFilterViews;
    /**
     * Built-in thumbnails from CreateFilterThumbnailTask; they live beyond the view so
     * loadCachedThumbnails can restore them, and clearThumbnails recycles them.
     */
    private Bitmap mSoloThumbnail;
    private Bitmap mDazeThumbnail;
    /**
     * Remote thumbnails by filter id, filled in the task callback and restored by
     * loadCachedThumbnails.
     */
    private Map<String, Bitmap> mRemoteThumbs = new HashMap<>();
    private Bitmap mPreviewFrame;
    /**
     * The most recently started thumbnail task; onDetach cancels it.
     */
    private AsyncTask<Void,Void,String> mInitialLoadTask;

    /**
     * The listener is only stored in a field, unlike cacheExtraKey, which goes into the arguments
     * bundle.
     */
    public static FilterFragment newInstance(String cacheExtraKey,
                                             FilterFragmentEventListener listener) {
        FilterFragment f = new FilterFragment();
        f.setFilterEventListener(listener);

        Bundle args = new Bundle();
        args.putString(CACHE_EXTRA_KEY, cacheExtraKey);
        f.setArguments(args);

        return f;
    }

    /**
     * Compares by reference: a re-delivered event with the same list object leaves the existing
     * item views alone, while a new list removes every remote view and rebuilds them. The intro
     * check below runs on every event regardless.
     */
    public void onRemoteFiltersEvent(FetchRemoteFiltersService.RemoteFilterEvent event) {
        // A sticky event re-delivered on resume carries the same list; its views are kept then.
        boolean changed = mRemotefilters != event.mFilters;
        mRemotefilters = event.mFilters;

        // Without a view only the list is stored; onCreateView builds the items from it later.
        if (changed && mFiltersContainer != null && mRemoteFilterViews != null && getView() != null) {
            for (SingleFilterItem item : mRemoteFilterViews.values()) {
                mFiltersContainer.removeView(item.mRootView);
            }
            mRemoteFilterViews.clear();
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            for (FetchRemoteFiltersResponse f : mRemotefilters) {
                addFilter(f, inflater);
            }
        }

        // A null set counts as no intro viewed yet, so the first filter that has an intro is
        // shown.
        Set<String> viewedFilterIntros = SharedPrefsManager.getInstance(getActivity()).getFiltersViewedSet();

        // If we have a new filter that has a new intro image, show it
        for (FetchRemoteFiltersResponse filter: event.mFilters) {
            if (filter.intro_750x1334 != null) {
                if (viewedFilterIntros == null || !viewedFilterIntros.contains(filter.id)) {
                    // The intro is marked viewed only if a listener received it, yet the break
                    // runs either way, so at most one intro is handled per event.
                    if (mListener != null) {
                        mListener.showFilterIntro(filter.intro_750x1334);
                        SharedPrefsManager.getInstance(getActivity()).setFilterViewed(filter.id);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Each item is inserted at index 0, so a list [A, B] ends up as B, A at the front of the
     * container. New items start at half alpha, the unselected look.
     */
    private void addFilter(final FetchRemoteFiltersResponse filter, LayoutInflater layoutInflater) {
        final SingleFilterItem filterViewHolder = new SingleFilterItem(layoutInflater);
        filterViewHolder.mText.setText(filter.name);
        filterViewHolder.mRootView.setAlpha(.5f);
        mFiltersContainer.addView(filterViewHolder.mRootView, 0);
        // Fixed width and height from the dimension resources replace the missing params of the
        // parentless inflated root.
        filterViewHolder.mRootView.setLayoutParams(new LinearLayout.LayoutParams(
                getResources().getDimensionPixelSize(R.dimen.filter_width),
                getResources().getDimensionPixelSize(R.dimen.filter_height)));

        mRemoteFilterViews.put(filter.id, filterViewHolder);

        // Without a listener, a click neither notifies anyone nor changes the highlight.
        filterViewHolder.mRootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null) {
                    mListener.onRemoteFilterClicked(filter);
                    FilterFragment.this.remoteFilterClicked(filterViewHolder);
                }
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        App.getInstance().trackScreenName("CameraFilters");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Binds the fixed views, applies any pending capture height, dims Solo, builds items for any
     * remote list received before the view existed, and finally restores cached thumbnails. The
     * items must exist before loadCachedThumbnails, which looks them up by id.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_filter, container, false);
        mCancel = (TypefaceButton) view.findViewById(R.id.bCancel);
        mNext = (TypefaceButton) view.findViewById(R.id.bNext);
        bDaze = (TypefaceButton) view.findViewById(R.id.bDaze);
        bSolo = (TypefaceButton) view.findViewById(R.id.bSolo);
        ivDaze = (ImageView) view.findViewById(R.id.ivDaze);
        ivSolo = (ImageView) view.findViewById(R.id.ivSolo);
        mSoloFilterHighlight = view.findViewById(R.id.soloHighlight);
        mDazeFilterHighlight = view.findViewById(R.id.dazeHighlight);
        mFilterScrollView = view.findViewById(R.id.filters_scroll_container);
        // Zero means setCaptureAreaHeight has not been called yet.
        if (mCaptureHeight != 0) {
            setFilterAreaHeight(mCaptureHeight);
        }

        mDazeContainer = view.findViewById(R.id.daze);
        mSoloContainer = view.findViewById(R.id.solo);
        mSoloContainer.setAlpha(.5f);
        mFiltersContainer = (ViewGroup)view.findViewById(R.id.filters_container);

        mCancel.setOnClickListener(this);
        mNext.setOnClickListener(this);
        ivDaze.setOnClickListener(this);
        ivSolo.setOnClickListener(this);

        // A fresh map per view, because items in an older map belong to the previous view
        // hierarchy.
        mRemoteFilterViews = new HashMap<>();
        if (mRemotefilters != null) {
            for (FetchRemoteFiltersResponse f : mRemotefilters) {
                addFilter(f, inflater);
            }
        }

        loadCachedThumbnails();

        return view;
    }

    /**
     * Runs only when both built-in thumbnails exist; remote thumbnails are applied only to ids
     * that have an item in this view. If it returns early, the row keeps its visibility from the
     * layout.
     */
    private void loadCachedThumbnails() {
        if (mFiltersContainer == null || mDazeThumbnail == null || mSoloThumbnail == null) {
            return;
        }

        ivDaze.setImageBitmap(mDazeThumbnail);
        ivSolo.setImageBitmap(mSoloThumbnail);

        if (mRemoteThumbs != null && mRemoteFilterViews != null) {
            for (String id : mRemoteThumbs.keySet()) {
                Bitmap remoteBitmap = mRemoteThumbs.get(id);
                SingleFilterItem remoteFilterItem = mRemoteFilterViews.get(id);
                if (remoteFilterItem != null && remoteBitmap != null) {
                    remoteFilterItem.mImageView.setImageBitmap(remoteBitmap);
                }
            }
        }

        mFiltersContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Each call starts a new task with the filter list as it is now, so filters that arrive later
     * get no thumbnail until the next frame is set.
     */
    public void setFirstFrame(Bitmap firstFrame) {
        mPreviewFrame = firstFrame;
        loadBitmapThumbnails();
    }

    /**
     * Recycles every cached thumbnail and empties the caches, then hides the row if a view exists.
     */
    public void clearThumbnails() {
        if (mDazeThumbnail != null) {
            mDazeThumbnail.recycle();
            mDazeThumbnail = null;
        }
        if (mSoloThumbnail != null) {
            mSoloThumbnail.recycle();
            mSoloThumbnail = null;
        }
        if (mRemoteThumbs != null) {
            for (Bitmap b : mRemoteThumbs.values()) {
                b.recycle();
            }
            mRemoteThumbs.clear();
        }
        if (mFiltersContainer != null) {
            mFiltersContainer.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Replaces mInitialLoadTask, so only the newest task is cancelled on detach.
     */
    private void loadBitmapThumbnails() {
        mInitialLoadTask = new CreateFilterThumbnailTask(getActivity(), mPreviewFrame, mRemotefilters,
                new ApplyFilterTaskListener() {
                    @Override
                    public void onFilterApplied(Bitmap dazeBitmap, Bitmap soloBitmap,
                                                 Map<String, Bitmap> remoteFilterBitmaps) {

                        // A result that arrives after the fragment lost its activity is dropped
                        // without caching.
                        if (isDetached() || getActivity() == null){
                            return;
                        }
                        FilterFragment.this.mDazeThumbnail = dazeBitmap;
                        FilterFragment.this.mSoloThumbnail = soloBitmap;
                        ivDaze.setImageBitmap(dazeBitmap);
                        ivSolo.setImageBitmap(soloBitmap);

                        mDazeContainer.setBackgroundColor(getResources().getColor(R.color.white));
                        bDaze.setTextColor(getResources().getColor(R.color.white));
                        // Every bitmap is cached, even for an id with no item, so a later
                        // onCreateView with that id can still show it; a missing item is only
                        // logged.
                        for (String id : remoteFilterBitmaps.keySet()) {
                            Bitmap remoteBitmap = remoteFilterBitmaps.get(id);
                            mRemoteThumbs.put(id, remoteBitmap);
                            SingleFilterItem item = mRemoteFilterViews.get(id);
                            if (item != null) {
                                item.mImageView.setImageBitmap(remoteBitmap);
                            } else {
                                Crashlytics.logException(new RuntimeException("Null filter view for id: " + id));
                            }
                        }

                        mFiltersContainer.setVisibility(View.VISIBLE);
                    }
                });
        mInitialLoadTask.execute();
    }

    protected void setFilterEventListener(FilterFragmentEventListener listener){
        mListener = listener;
    }

    /**
     * Makes the row visible and starts Animations.translateX on it with 150 and half the display
     * width in pixels. It does nothing unless the fragment is added and both the window manager
     * and the container exist.
     */
    private void animateInFiltersContainer(){
        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        if (wm != null && mFiltersContainer != null && isAdded()){
            Display display = wm.getDefaultDisplay();
            Point screenSize = new Point();
            display.getSize(screenSize);
            mFiltersContainer.setVisibility(View.VISIBLE);
            Animations.translateX(150, mFiltersContainer, screenSize.x / 2).start();
        }
    }

    /**
     * Daze and Solo update their highlight even when no listener is set, unlike remote items,
     * whose click handler checks for a listener first.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.ivDaze:
                mSoloContainer.setAlpha(.5f);
                mSoloFilterHighlight.setVisibility(View.GONE);
                // Any remote selection is cleared so only one choice stays highlighted.
                for ( SingleFilterItem filter : mRemoteFilterViews.values()) {
                    filter.mRootView.setAlpha(.5f);
                    filter.mFilterHighlight.setVisibility(View.GONE);
                }
                mDazeContainer.setAlpha(1.f);
                mDazeFilterHighlight.setVisibility(View.VISIBLE);
                if (mListener != null){
                    mListener.onDazeClicked();
                }

                break;
            case R.id.ivSolo:
                mDazeContainer.setAlpha(.5f);
                mDazeFilterHighlight.setVisibility(View.GONE);

                for ( SingleFilterItem filter : mRemoteFilterViews.values()) {
                    filter.mRootView.setAlpha(.5f);
                    filter.mFilterHighlight.setVisibility(View.GONE);
                }
                mSoloContainer.setAlpha(1.f);
                mSoloFilterHighlight.setVisibility(View.VISIBLE);
                if (mListener != null){
                    mListener.onSoloClicked();
                }
                break;
            case R.id.bCancel:
                if (mListener != null){
                    mListener.onFilterCancel();
                }
                break;
            case R.id.bNext:
                if (mListener != null){
                    mListener.onFilterNext();
                }
                break;
        }
    }

    /**
     * Highlights the chosen remote item and dims both built-ins and every other remote item.
     * SingleFilterItem does not override equals, so the comparison is by object identity.
     */
    private void remoteFilterClicked(SingleFilterItem filterView) {
        filterView.mRootView.setAlpha(1.f);
        filterView.mFilterHighlight.setVisibility(View.VISIBLE);

        mDazeContainer.setAlpha(.5f);
        mDazeFilterHighlight.setVisibility(View.GONE);
        mSoloContainer.setAlpha(.5f);
        mSoloFilterHighlight.setVisibility(View.GONE);

        for ( SingleFilterItem filter : mRemoteFilterViews.values()) {
            if (!filter.equals(filterView)) {
                filter.mRootView.setAlpha(.5f);
                filter.mFilterHighlight.setVisibility(View.GONE);
            }
        }
    }

    /**
     * With cancel, the task's onPostExecute check on isCancelled stops the result from reaching
     * the callback.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        if (mInitialLoadTask != null && !mInitialLoadTask.isCancelled()){
            mInitialLoadTask.cancel(true);
        }
    }

    /**
     * Applies the height now if the scroll container exists; otherwise onCreateView applies the
     * stored value.
     */
    public void setCaptureAreaHeight(int height) {
        mCaptureHeight = height;
        if (mFilterScrollView != null) {
            setFilterAreaHeight(height);
        }
    }

    /**
     * Replaces the scroll container's params with full width, the given height, pinned to the
     * parent's bottom, which drops any other rules from the layout; the parent must be a
     * RelativeLayout.
     */
    private void setFilterAreaHeight(int height) {
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        mFilterScrollView.setLayoutParams(lp);
    }

    /**
     * Holder class for a single filter view.
     */
    public static class SingleFilterItem {

        @InjectView(R.id.filter_image) public ImageView mImageView;
        @InjectView(R.id.filter_text) public TypefaceButton mText;
        @InjectView(R.id.filter_highlight) public View mFilterHighlight;
        public View mRootView;

        /**
         * The root is inflated without a parent, so it has no layout params until addFilter sets
         * them; injection then fills the annotated fields from it.
         */
        public SingleFilterItem(LayoutInflater layoutInflater) {
            mRootView = layoutInflater.inflate(R.layout.filter_item, null);
            ButterKnife.inject(this, mRootView);
        }
    }

    /* Start of AsyncTask class */
    private static class CreateFilterThumbnailTask extends AsyncTask<Void, Void, String>{

        private Bitmap dazeBitmap;
        private Bitmap soloBitmap;
        /**
         * Holds the full preview frame at first and the shrunk copy once doInBackground runs.
         */
        private Bitmap mFirstFrame;
        /**
         * Only a weak reference is held, so the background work may receive a null context if the
         * activity is gone.
         */
        private final WeakReference<Context> contextRef;
        private final ApplyFilterTaskListener mListener;
        /**
         * Holds only non-null results, so an id whose filter produced nothing is simply absent.
         */
        private Map<String, Bitmap> mFilterBitmaps;
        private final List<FetchRemoteFiltersResponse> mRemoteFilters;

        public CreateFilterThumbnailTask(Context context, Bitmap firstFrame,
                                 List<FetchRemoteFiltersResponse> remoteFilters,
                                 ApplyFilterTaskListener listener) {
            mFirstFrame = firstFrame;
            mListener = listener;
            mRemoteFilters = remoteFilters;
            mFilterBitmaps = new HashMap<>();

            if (context == null) {
                Crashlytics.log("CreateFilterThumbnailTask created with NULL context");
            }
            else {
                Crashlytics.log("CreateFilterThumbnailTask created with valid context");
            }
            contextRef = new WeakReference<>(context);
        }

        /**
         * Shrinks the frame to 1/16 of each side (1280x720 becomes 80x45), then renders Daze and
         * Solo from drawable resources and each remote filter on the first frame only with its
         * low-res watermark. Any exception is logged and ends the work, but partial results are
         * still delivered: later bitmaps stay null or absent. A side under 16 px becomes 0 and
         * createScaledBitmap throws. The result is always null; the data travels in the fields.
         */
        @Override
        protected String doInBackground(Void... v) {
            try {
                mFirstFrame = Bitmap.createScaledBitmap(mFirstFrame, mFirstFrame.getWidth()/16, mFirstFrame.getHeight()/16, false);

                Context c = contextRef.get();

                BaseFilter daze = new BaseFilter(c, R.drawable.filter_haze);
                dazeBitmap = daze.filterImage(mFirstFrame, c);

                BaseFilter solo = new BaseFilter(c, R.drawable.filter_mono);
                soloBitmap = solo.filterImage(mFirstFrame, c);

                if (mRemoteFilters != null) {
                    for (FetchRemoteFiltersResponse filter : mRemoteFilters) {
                        BaseFilter remoteFilter = new BaseFilter(c, filter.id, filter.watermark);
                        Bitmap filterBitmap = remoteFilter.filterImage(mFirstFrame, BaseFilter.FRAMES_FIRST_ONLY,
                                remoteFilter.getLowResWatermarkImage(), c);
                        if (filterBitmap != null) {
                            mFilterBitmaps.put(filter.id, filterBitmap);
                        }
                    }
                }
            }
            catch (Exception ie) {
                Crashlytics.getInstance().core.logException(ie);
            }

            return null;
        }

        /**
         * Runs on the main thread; a cancelled task skips the listener.
         */
        @Override
        protected void onPostExecute(String result){
            if (mListener != null && !isCancelled()) {
                mListener.onFilterApplied(dazeBitmap, soloBitmap, mFilterBitmaps);
            }
        }
    }
    /* End of AsyncTask class */

    public interface ApplyFilterTaskListener {
        /**
         * Called on the main thread; either built-in bitmap may be null and the map may lack ids
         * if rendering failed partway.
         */
        void onFilterApplied(Bitmap dazeBitmap, Bitmap soloBitmap,
                             Map<String, Bitmap> remoteFilterBitmaps);
    }

    /**
     * Interface used to communicate filter events back to the host.
     */
    public interface FilterFragmentEventListener {
        public void onFilterNext();

        public void onFilterCancel();

        public void onDazeClicked();

        public void onSoloClicked();

        /**
         * Called before the fragment updates its own highlight for that item.
         */
        public void onRemoteFilterClicked(FetchRemoteFiltersResponse filter);

        /**
         * Receives the intro_750x1334 value of a filter whose intro has not been recorded as
         * viewed.
         */
        public void showFilterIntro(String intro);
    }
}

/*
 * An ArrayAdapter that lays search results out as a three-column grid, where each list row is a
 * PhotoResultContainer. getView fills the three image cells from the row's container, blanking
 * cells that have no result, and attaches click handlers. Sensitive results stay hidden until a
 * database lookup on the io scheduler confirms the tagged profile is a followee; the answer is
 * applied on the main thread only if the cell still shows that result. Cell size is taken from the
 * screen width at construction. addNewToEnd groups each new page with PhotoResultsBuilder and
 * appends it, and binding the last row asks the LoadMoreListener for more.
 */
package com.selvivia.android.ui.adapter;

import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import com.crashlytics.android.Crashlytics;
import com.selvivia.android.App;
import com.selvivia.android.R;
import com.selvivia.android.model.SearchResult;
import com.selvivia.android.ui.fragment.YouFragment;
import com.selvivia.android.ui.widget.SelviviaImage;
import com.selvivia.android.ui.wow.LoadMoreListener;
import com.selvivia.android.utils.SelviviaSize;

import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.schedulers.Schedulers;

public class UserSearchResultsAdapter extends ArrayAdapter<PhotoResultContainer> {
    private static final String TAG = UserSearchResultsAdapter.class.getName();
    /**
     * This count must match the three image views in the holder and the three fields of
     * PhotoResultContainer. A larger value would map the extra columns back to column 0.
     */
    private static final int NUMBER_OF_COLUMNS = 3;
    private static final int DEFAULT_COLOR = -20;
    private final LayoutInflater mInflater;
    private final Context mContext;
    private final SearchResultClickListener mListener;
    /**
     * Computed once, at construction, from the screen width, and applied to every newly inflated
     * row.
     */
    private final SelviviaSize photoSize;
    private final LoadMoreListener mLoadMoreListener;

    /**
     * When false, createRowView turns off the per-cell progress spinners.
     */
    private boolean mShowIdividualSpinners;
    /**
     * A color resource id passed to each cell; the shorter constructors default it to
     * R.color.dark_hyper_gray.
     */
    private int mImageBackgroundColor;

    /**
     * Shows individual spinners and uses the default background color.
     */
    public UserSearchResultsAdapter(Context context, List<? extends PhotoResultContainer> items, SearchResultClickListener listener, LoadMoreListener loadMoreListener) {
        this(context, items, listener, true, loadMoreListener);
    }

    public UserSearchResultsAdapter(Context context, List<? extends PhotoResultContainer> items, SearchResultClickListener listener, boolean showInidividualImageProgress, LoadMoreListener loadMoreListener) {
        this(context, items, listener, showInidividualImageProgress, R.color.dark_hyper_gray, loadMoreListener);
    }

    public UserSearchResultsAdapter(Context context, List<? extends PhotoResultContainer> items, SearchResultClickListener listener, boolean showInidividualImageProgress, int imageBackgroundColor, LoadMoreListener loadMoreListener) {
        super(context, R.layout.list_item_grid_photo, (List<PhotoResultContainer>) items);
        mContext = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mListener = listener;
        photoSize = getPhotoSize();
        mShowIdividualSpinners = showInidividualImageProgress;
        mImageBackgroundColor = imageBackgroundColor;
        mLoadMoreListener = loadMoreListener;
    }

    public static class AnimatedPhotoViewHolder {
        SelviviaImage animatedPhoto0;
        SelviviaImage animatedPhoto1;
        SelviviaImage animatedPhoto2;
        View progressView;

        /**
         * Called when a row is recycled, so none of the three cells keeps showing the previous
         * row's image.
         */
        public void clear() {
            animatedPhoto0.clearImage();
            animatedPhoto1.clearImage();
            animatedPhoto2.clearImage();
        }

        public void clearRequests(){
            animatedPhoto0.clearRequests();
            animatedPhoto1.clearRequests();
            animatedPhoto2.clearRequests();
        }
    }

    public interface SearchResultClickListener {
        void onGridPhotoClicked(SearchResult photoResult);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        final AnimatedPhotoViewHolder animatedPhotoViewHolder;
        if (convertView == null) {
            // One params object sized from photoSize is shared by all three cells of the new row.
            LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(photoSize.width, photoSize.height);
            animatedPhotoViewHolder = new AnimatedPhotoViewHolder();
            convertView = createRowView(animatedPhotoViewHolder, imageParams);
            convertView.setTag(animatedPhotoViewHolder);
        } else {
            animatedPhotoViewHolder = (AnimatedPhotoViewHolder) convertView.getTag();
            animatedPhotoViewHolder.clear();
        }

        final PhotoResultContainer photoResultContainer = getItem(position);
        convertView.setVisibility(View.VISIBLE);
        // Every column is bound on each call. A null result, as in a short last row, gets a black
        // background, a hidden image and no id tag.
        for (int i = 0; i < NUMBER_OF_COLUMNS; i++) {
            final SelviviaImage imageView = getImageForIndex(animatedPhotoViewHolder, i);
            final SearchResult searchResult = photoResultContainer.getSearchResultForIndex(i);
            imageView.setVisibility(View.VISIBLE);
            // The id tag is shown only for a non-empty tag. Otherwise it is turned off and hidden
            // explicitly, because a recycled cell may have shown one.
            if (searchResult != null && searchResult.getTag() != null && searchResult.getTag().length() > 0) {
                imageView.setShowIdTag(true);
                imageView.setIdTagText(searchResult.getTag());
            } else {
                imageView.setShowIdTag(false);
                imageView.hideIdTag();
            }
            if (searchResult != null && searchResult.getPhotoURL() != null) {
                loadImage(imageView, searchResult);
            }else {
                imageView.setImageBackgroundColor(R.color.black);
                imageView.showImage(false);
                imageView.clearImage();
            }

            // The listener is replaced on each bind. A click on an empty cell does nothing.
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (searchResult != null) {
                        mListener.onGridPhotoClicked(searchResult);
                    }
                }
            });
        }
        if (getCount() - 1 < position) {
            animatedPhotoViewHolder.progressView.setVisibility(View.VISIBLE);
        } else {
            animatedPhotoViewHolder.progressView.setVisibility(View.GONE);
        }

        // Fires each time the last row, or any later position, is bound, including rebinds while
        // scrolling near the end.
        if(position >= getCount() - 1){
            if(mLoadMoreListener != null){
                mLoadMoreListener.onLoadMore();
            }
        }
        return convertView;
    }

    /**
     * The cell is tagged with the result's tag, which the async check later compares against to
     * make sure the cell still shows this result. A sensitive result is hidden at once and shown
     * only if the lookup finds a followee. YouFragment.YOUF_COUNT is bumped each time a photo is
     * actually shown.
     */
    private void loadImage(SelviviaImage imageView, SearchResult searchResult){
        imageView.setTag(searchResult.getTag());
        if (searchResult.isSensitive()) {
            imageView.showImage(false);
            imageView.clearImage();
            checkIfSensitiveProfileIsFollowed(imageView, searchResult);
        }else {
            YouFragment.YOUF_COUNT++;
            imageView.showImage(true);
            imageView.animate(searchResult.getPhotoURL(), "", 250);
        }
    }

    /**
     * defer makes the database query run at subscription time on the io thread instead of while
     * the chain is built. The boolean is delivered on the main thread, and errors are sent to
     * Crashlytics.
     */
    private void checkIfSensitiveProfileIsFollowed(final SelviviaImage im, final SearchResult searchResult) {
        Observable.defer(new Func0<Observable<Boolean>>() {
            @Override
            public Observable<Boolean> call() {
                return Observable.just(getIsFolloweeSynchronous(searchResult));
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean isFollowee) {
                        // The cell is touched only if its tag still equals this result's tag. If
                        // the view was recycled for another result during the lookup, the stale
                        // answer is dropped. A followee's photo is loaded; otherwise the cell
                        // stays cleared and hidden.
                        if (isFollowee && im != null && searchResult.getTag() != null && searchResult.getTag().equals(im.getTag())) {
                            if (im != null && searchResult.getTag() != null && searchResult.getTag().equals(im.getTag())) {
                                im.showImage(true);
                                im.animate(searchResult.getPhotoURL(), "", 250);

                                YouFragment.YOUF_COUNT++;
                            }
                        } else if (im != null && searchResult.getTag() != null && searchResult.getTag().equals(im.getTag())) {
                            im.clearImage();
                            im.showImage(false);
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        Crashlytics.logException(throwable);
                    }
                });
    }
    /**
     * A blocking query keyed by the result's tag, so it is only called from the io scheduler in
     * checkIfSensitiveProfileIsFollowed.
     */
    private boolean getIsFolloweeSynchronous(SearchResult searchResult) {
           return App.getDatabaseHelper().isFollowee(searchResult.getTag());
    }

    /**
     * Each cell is a third of the screen width, with a height of four thirds of that width. A 1080
     * px screen gives 360 by 480. Integer division drops the remainder, so 1081 px also gives 360.
     */
    private SelviviaSize getPhotoSize() {
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point windowSize = new Point();
        display.getSize(windowSize);
        int screenWidth = windowSize.x;
        int photoWidth = screenWidth / NUMBER_OF_COLUMNS;
        int photoHeight = photoWidth * 4 / 3;
        return new SelviviaSize(photoWidth, photoHeight);
    }

    /**
     * All three cells get the shared size, the configured background color and clear-on-detach.
     * Spinners are turned off only when mShowIdividualSpinners is false.
     */
    private View createRowView(AnimatedPhotoViewHolder animatedPhotoViewHolder, LinearLayout.LayoutParams imageParams) {
        View rowView = mInflater.inflate(R.layout.list_item_grid_photo, null);
        animatedPhotoViewHolder.animatedPhoto0 = (SelviviaImage) rowView.findViewById(R.id.photo0);
        animatedPhotoViewHolder.animatedPhoto0.setLayoutParams(imageParams);
        animatedPhotoViewHolder.animatedPhoto0.setImageBackgroundColor(mImageBackgroundColor);
        animatedPhotoViewHolder.animatedPhoto0.setClearRequestOndetach();
        animatedPhotoViewHolder.animatedPhoto1 = (SelviviaImage) rowView.findViewById(R.id.photo1);
        animatedPhotoViewHolder.animatedPhoto1.setLayoutParams(imageParams);
        animatedPhotoViewHolder.animatedPhoto1.setImageBackgroundColor(mImageBackgroundColor);
        animatedPhotoViewHolder.animatedPhoto1.setClearRequestOndetach();
        animatedPhotoViewHolder.animatedPhoto2 = (SelviviaImage) rowView.findViewById(R.id.photo2);
        animatedPhotoViewHolder.animatedPhoto2.setLayoutParams(imageParams);
        animatedPhotoViewHolder.animatedPhoto2.setImageBackgroundColor(mImageBackgroundColor);
        animatedPhotoViewHolder.animatedPhoto2.setClearRequestOndetach();
        animatedPhotoViewHolder.progressView =  rowView.findViewById(R.id.loading_progress);
        if(!mShowIdividualSpinners){
            animatedPhotoViewHolder.animatedPhoto0.setShowProgressSpinner(false);
            animatedPhotoViewHolder.animatedPhoto1.setShowProgressSpinner(false);
            animatedPhotoViewHolder.animatedPhoto2.setShowProgressSpinner(false);
        }
        return rowView;
    }

    /**
     * Uses the same mapping as PhotoResultContainer: 1 and 2 map to their own cells, and 0 or any
     * other index maps to animatedPhoto0.
     */
    public SelviviaImage getImageForIndex(AnimatedPhotoViewHolder animatedPhotoViewHolder, int i) {
        SelviviaImage view;
        switch (i) {
            case 1:
                view = animatedPhotoViewHolder.animatedPhoto1;
                break;
            case 2:
                view = animatedPhotoViewHolder.animatedPhoto2;
                break;
            case 0:
            default:
                view = animatedPhotoViewHolder.animatedPhoto0;
                break;
        }
        return view;
    }

    public <T extends SearchResult> void addNewToEnd(List<T> photosResults) {
        // Groups by NUMBER_OF_COLUMNS; new rows are appended, so results already shown
        // are never regrouped.
        List<PhotoResultContainer> photoResults = new PhotoResultsBuilder().groupSearchResults(photosResults, NUMBER_OF_COLUMNS);
        // Each batch is grouped on its own, so a partial row from an earlier batch stays partial.
        // A batch of 4 followed by a batch of 3 gives rows of 3, 1 and 3 results.
        addAll(photoResults);
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        // Returns the id of the rightmost filled column, falling back from column 2 to 1 to 0, and
        // 0 for an empty row. A row holding results only in columns 0 and 1 returns photoResult1's
        // id.
        PhotoResultContainer photoResultContainer = getItem(position);
        return (photoResultContainer.photoResult2 != null) ? photoResultContainer.photoResult2.getID() :
                (photoResultContainer.photoResult1 != null) ? photoResultContainer.photoResult1.getID() :
                        (photoResultContainer.photoResult0 != null) ? photoResultContainer.photoResult0.getID() :
                                0;
    }
}

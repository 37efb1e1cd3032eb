/*
 * Shows the photos tagged with one hashtag in a paged grid list. onCreate runs the first search,
 * and the scroll listener requests further pages of PAGE_SIZE while mIsLoading and mReachedEnd
 * allow it, using the last row's id as the cursor. Responses come back through a weakly held
 * listener to onSuccess or onError. Those either build the adapter on the first page and append on
 * later pages, or switch to the error view. The list's scroll position is saved in onPause and
 * reapplied in onResume.
 */
package com.selvivia.android.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.crashlytics.android.Crashlytics;
import com.selvivia.android.App;
import com.selvivia.android.R;
import com.selvivia.android.model.HashTagSearchResponse;
import com.selvivia.android.model.SearchResult;
import com.selvivia.android.network.volley.ResponseListener;
import com.selvivia.android.ui.activity.base.BaseActivity;
import com.selvivia.android.ui.adapter.PhotoResultsBuilder;
import com.selvivia.android.ui.adapter.UserSearchResultsAdapter;
import com.selvivia.android.utils.ConsumedEventsUtil;
import com.selvivia.android.volley.VolleyError;

import java.lang.ref.WeakReference;

public class HashTagActivity extends BaseActivity {
    private static final String TAG = HashTagActivity.class.getName();
    private static final String EXTRA_HASH_TAG = "extra_hash_tag";
    private static final String SCREEN_NAME = "Tag";
    @InjectView(R.id.search_results_list) ListView mListView;
    @InjectView(R.id.main_title) TextView mTitleTextView;
    @InjectView(R.id.sub_title) TextView mSubtitleTextView;
    @InjectView(R.id.error_view) View mErrorView;
    @InjectView(R.id.hastag_progress_view) View mProgressView;
    /**
     * Scroll state captured in onPause; it stays null until the first pause.
     */
    private Parcelable listViewState;
    private String mHashtag;
    private UserSearchResultsAdapter mAdapter;
    /**
     * True from search() until onSuccess or onError, so scrolling cannot start a second request
     * while one is pending.
     */
    private boolean mIsLoading;
    /**
     * Set when a page comes back empty; from then on, scrolling requests no more pages.
     */
    private boolean mReachedEnd;

    /**
     * Number of photos asked for per request.
     */
    private final int PAGE_SIZE = 24;

    public static void launch(Activity originActivity, String hashtag) {
        Intent intent = new Intent(originActivity, HashTagActivity.class);
        intent.putExtra(EXTRA_HASH_TAG, hashtag);
        originActivity.startActivity(intent);
        originActivity.overridePendingTransition(R.anim.anim_slide_in_from_right, R.anim.anim_slide_out_to_left);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hashtag);
        ButterKnife.inject(this);
        App.getInstance().trackScreenName(SCREEN_NAME);
        mHashtag = getIntent().getStringExtra(EXTRA_HASH_TAG);
        mTitleTextView.setText(mHashtag);

        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override public void onScrollStateChanged(AbsListView view, int scrollState) { }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Loads more only when no request is in flight, more pages may remain and the last row is visible.
                if (mIsLoading == false && mReachedEnd == false &&
                        (firstVisibleItem + visibleItemCount >= totalItemCount)) {

                    // Each row holds up to three photos (groupSearchResults with 3), so count
                    // times three estimates the photos loaded. With PAGE_SIZE 24 the list needs 8
                    // rows to page further. For example, a first page of 9 photos gives 3 rows, 9
                    // < 24, and no more pages are ever requested.
                    if (mAdapter != null && (mAdapter.getCount() * 3) >= PAGE_SIZE) {
                        search();
                    }
                }
            }
        });
        search();
        Crashlytics.log(TAG + "ON CREATE");
    }


    /**
     * A lastId of 0 means the first page; only later pages also record a consumed event for this
     * screen.
     */
    private void search() {
        mIsLoading = true;
        long lastId = getLastId();
        if (lastId != 0) {
            // If the search isn't on refresh
            ConsumedEventsUtil.consumedEventTriggered(SCREEN_NAME, App.getInstance());
        }
        App.getApiController().searchHashtag(mHashtag, PAGE_SIZE, lastId, new SearchResponseListener(this) {

        });
    }

    /**
     * Cursor for the next page: the item id of the last adapter row, or 0 when nothing has loaded
     * yet, which search() treats as the first page.
     */
    private long getLastId() {
        if (mAdapter != null && mAdapter.getCount() != 0) {
            return mAdapter.getItemId(mAdapter.getCount() - 1);
        } else {
            return 0;
        }
    }

    /**
     * An empty page marks the end. The error view appears only when nothing has been shown yet; an
     * empty later page still goes through showResults and keeps the list visible.
     */
    private void onSuccess(HashTagSearchResponse data) {
        mIsLoading = false;
        mReachedEnd = data.photos.isEmpty();
        mProgressView.setVisibility(View.GONE);

        if (data.photos.isEmpty() && (mAdapter == null || mAdapter.getCount() == 0)) {
            mErrorView.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.GONE);
        } else {
            showResults(data);
        }
    }

    /**
     * Any failure hides the list, including rows loaded from earlier pages.
     */
    private void onError() {
        mIsLoading = false;
        mProgressView.setVisibility(View.GONE);
        mListView.setVisibility(View.GONE);
        mErrorView.setVisibility(View.VISIBLE);
    }

    private void showResults(HashTagSearchResponse data) {
        PhotoResultsBuilder<SearchResult> resultsBuilder = new PhotoResultsBuilder<>();

        // The first non-empty page builds the adapter with photos grouped three per row and sets
        // the subtitle from photos_count. Later pages only append, so the subtitle keeps the first
        // page's count.
        if (mAdapter == null) {
            mAdapter = new UserSearchResultsAdapter(this, resultsBuilder.groupSearchResults(
                    data.photos, 3),
                    new UserSearchResultsAdapter.SearchResultClickListener() {
                        @Override
                        public void onGridPhotoClicked(SearchResult tappedPhoto) {
                            // Opens the detail screen with the tapped photo's slug, URL and id,
                            // passing empty or null for the remaining arguments.
                            PhotoDetailActivity.launch(HashTagActivity.this,
                                    tappedPhoto.getSlug(), tappedPhoto.getPhotoURL(), tappedPhoto.getID(), "", null,
                                    null);
                        }
                    }, true, null);
            mListView.setAdapter(mAdapter);
            mSubtitleTextView.setText(data.photos_count + " phhhotos");
        } else {
            mAdapter.addNewToEnd(data.photos);
        }
        mListView.setVisibility(View.VISIBLE);
    }

    /**
     * Reaches the activity only through a weak reference; if the activity has been collected by
     * the time a response arrives, the response is dropped.
     */
    private static class SearchResponseListener implements ResponseListener<HashTagSearchResponse> {

        private final WeakReference<HashTagActivity> mActivityRef;

        public SearchResponseListener(HashTagActivity activity) {
            mActivityRef = new WeakReference<>(activity);
        }

        @Override
        public void onResponse(HashTagSearchResponse response) {
            if (mActivityRef.get() != null) {
                mActivityRef.get().onSuccess(response);
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            if (mActivityRef.get() != null) {
                mActivityRef.get().onError();
            }
        }
    }

    @OnClick(R.id.btnBack)
    public void onBackButtonClicked() {
        onBackPressed();
    }

    /**
     * Finishes with slide animations that run opposite to the ones set in launch.
     */
    @Override public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.anim_slide_in_from_left, R.anim.anim_slide_out_to_right);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saved here and reapplied in onResume, so the list returns to the same scroll position
        // after the screen comes back.
        listViewState = mListView.onSaveInstanceState();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (listViewState != null && mListView != null) {
            mListView.onRestoreInstanceState(listViewState);
        }
    }

}

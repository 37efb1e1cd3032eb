/*
 * Runs a user search screen. Spaces typed into the search field become underscores, and once the
 * query has at least two characters an API search starts; its results are grouped three per row
 * into photo tiles that open profiles. Each request gets a random id stored in
 * mLastSearchRequestId, and responses or errors are applied only while their id still matches, so
 * replies to earlier keystrokes are dropped. The response listener holds the activity only weakly.
 * A cancel drawable on the field's right edge clears the text when tapped.
 */
package com.selvivia.android.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;
import com.selvivia.android.App;
import com.selvivia.android.R;
import com.selvivia.android.model.SearchResult;
import com.selvivia.android.model.UserSearchResponse;
import com.selvivia.android.network.volley.ResponseListener;
import com.selvivia.android.ui.activity.base.BaseActivity;
import com.selvivia.android.ui.adapter.PhotoResultsBuilder;
import com.selvivia.android.ui.adapter.UserSearchResultsAdapter;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Random;

public class SearchActivity extends BaseActivity {

    private static final String TAG = SearchActivity.class.getName();
    private static final String SCREEN_NAME = "Search";
    @InjectView(R.id.search_edit_text)
    EditText mSearchEditText;
    @InjectView(R.id.search_results_list)
    ListView mListView;
    @InjectView(R.id.empty_results_view)
    View mEmptyResultsView;
    @InjectView(R.id.search_progress_view)
    View mProgressView;
    private UserSearchResultsAdapter mAdapter;
    /**
     * Set to -1 when the query drops below two characters, so a response still pending for an
     * earlier id no longer matches and is ignored.
     */
    private int mLastSearchRequestId;
    private Random mIdGenerator;
    /**
     * Raw results of the last shown search, kept so onResume can rebuild the adapter from them.
     */
    List<UserSearchResponse.UserSearchResult> mLastResults;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        ButterKnife.inject(this);
        Crashlytics.log(TAG + "ON CREATE");
        mIdGenerator = new Random();
        showCancelIcon();

        mSearchEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each space becomes exactly one underscore, so the text length is unchanged and
                // the saved caret index stays in range. setText fires this callback again, but the
                // second pass finds no space and stops.
                if (mSearchEditText != null && mSearchEditText.getText().toString().contains(" ")) {
                    int selection = mSearchEditText.getSelectionStart();
                    mSearchEditText.setText(mSearchEditText.getText().toString().replace(" ", "_"));
                    mSearchEditText.setSelection(selection);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // For example, typing "a" hides everything and cancels any pending search, while
                // "ab" shows the spinner and starts a search.
                if (s.length() < 2) {
                    mLastSearchRequestId = -1;
                    toggleLoadingViewVisibility(false);
                    mListView.setVisibility(View.GONE);
                    mEmptyResultsView.setVisibility(View.GONE);
                } else {
                    toggleLoadingViewVisibility(true);
                    search(s.toString());
                }
            }
        });

        mSearchEditText.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Index 2 of the compound drawables is the right-hand one, which
                    // showCancelIcon sets.
                    Drawable cancel = (mSearchEditText.getCompoundDrawables())[2];
                    // The hit area is twice the icon width back from the view's right edge; e.g. a
                    // 40px icon with getRight() 1080 accepts taps at x >= 1000. Returning false
                    // below lets the field still handle the touch.
                    if (cancel != null && event.getRawX() >= (mSearchEditText.getRight() - cancel.getBounds().width() * 2)) {
                        mSearchEditText.setText("");
                    }
                }
                return false;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                showKeyboard(mSearchEditText);
            }
        }, 300);

        // Both values are set only by showResults, so this rebuilds the adapter from mLastResults
        // only after a result list has been shown, using the same grouping and click handler.
        if (mAdapter != null & mLastResults != null) {
            PhotoResultsBuilder builder = new PhotoResultsBuilder();
            mAdapter = new UserSearchResultsAdapter(this, builder.groupSearchResults(mLastResults, 3), new UserSearchResultsAdapter.SearchResultClickListener() {

                @Override
                public void onGridPhotoClicked(SearchResult result) {
                    ProfileActivity.launch(SearchActivity.this, result.getID(), result.getTag(), result.getPhotoURL(), SCREEN_NAME);
                }
            }, true, R.color.black);

            mListView.setAdapter(mAdapter);
        }
    }

    private void search(String username) {
        // A fresh id for each request; only the newest request's response is applied.
        mLastSearchRequestId = getRandomId();
        Crashlytics.log("Searching for user: " + username);
        // The listener carries the id so onSearchResponse can compare it with
        // mLastSearchRequestId.
        App.getApiController().searchUser(username.toUpperCase(), new SearchResponseListener(this, mLastSearchRequestId));
    }

    /**
     * The list needs no hiding here, because toggleLoadingViewVisibility(true) hid it when the
     * search started.
     */
    private void showEmptyResults() {
        mEmptyResultsView.setVisibility(View.VISIBLE);
        toggleLoadingViewVisibility(false);
    }

    private void showResults(UserSearchResponse res) {
        toggleLoadingViewVisibility(false);
        PhotoResultsBuilder builder = new PhotoResultsBuilder();
        mLastResults = res.results;
        // Results are grouped three per row; a tile click opens that user's profile and passes
        // this screen's name.
        mAdapter = new UserSearchResultsAdapter(this, builder.groupSearchResults(res.results, 3), new UserSearchResultsAdapter.SearchResultClickListener() {

            @Override
            public void onGridPhotoClicked(SearchResult result) {
                ProfileActivity.launch(SearchActivity.this, result.getID(), result.getTag(), result.getPhotoURL(), SCREEN_NAME);
            }
        }, true, R.color.black);

        mListView.setAdapter(mAdapter);
        mListView.setVisibility(View.VISIBLE);
    }

    @OnClick(R.id.subtitle_text)
    public void onClick() {
        finish();
    }

    /**
     * Showing the spinner also hides the list and the empty view. Hiding it touches only the
     * spinner, so the caller must show the right content view.
     */
    private void toggleLoadingViewVisibility(boolean shouldShow) {
        mProgressView.setVisibility(shouldShow ? View.VISIBLE : View.GONE);
        if (shouldShow) {
            mListView.setVisibility(View.GONE);
            mEmptyResultsView.setVisibility(View.GONE);
        }
    }

    /**
     * Routes back through finish so the keyboard is hidden first.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Back and the subtitle click both end here, so the keyboard is hidden before the activity
     * closes.
     */
    @Override
    public void finish() {
        hideKeyboard(mSearchEditText);
        super.finish();
    }

    public static void launch(Activity originActivity) {
        Intent intent = new Intent(originActivity, SearchActivity.class);
        originActivity.startActivity(intent);
        // Passes the same animation for both the incoming and the outgoing screen.
        originActivity.overridePendingTransition(R.anim.anim_no_change, R.anim.anim_no_change);
    }

    public void showCancelIcon() {
        Resources res = getResources();
        Drawable img = res.getDrawable(R.drawable.clear_btn);
        // The explicit square bounds are needed because setCompoundDrawables, unlike the
        // WithIntrinsicBounds variant, draws with the bounds the drawable already has.
        img.setBounds(new Rect(0, 0, res.getDimensionPixelSize(R.dimen.cancel_size) , res.getDimensionPixelSize(R.dimen.cancel_size)));
        mSearchEditText.setCompoundDrawables(null, null, null, null);

        mSearchEditText.setCompoundDrawables(null, null, img, null);

    }

    private void onSearchResponse(UserSearchResponse res, int id) {
        // A stale id is dropped, so a slow reply for "ab" cannot replace the results for "abc".
        if (mLastSearchRequestId == id) {
            if (res.results.isEmpty()) {
                showEmptyResults();
            } else {
                showResults(res);
            }
        }
    }

    private int getRandomId() {
        return mIdGenerator.nextInt();
    }

    /**
     * Static, so it holds no implicit reference to the activity, only the weak one; a reply
     * arriving after the activity is gone is ignored.
     */
    private static class SearchResponseListener implements ResponseListener<UserSearchResponse> {

        private final WeakReference<SearchActivity> mWeakActivityReference;
        private final int id;

        public SearchResponseListener(SearchActivity activity, int id) {
            mWeakActivityReference = new WeakReference<SearchActivity>(activity);
            this.id = id;
        }

        @Override
        public void onResponse(UserSearchResponse res) {
            SearchActivity activity = mWeakActivityReference.get();
            if (activity != null) {
                activity.onSearchResponse(res, id);
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            // With no network response, for example after a timeout, the code is logged as -1000.
            int code = error.networkResponse == null ? -1000 : error.networkResponse.statusCode;
            Crashlytics.logException(new RuntimeException("Error on hashtag search: " + id + " ; " + code));
            SearchActivity activity = mWeakActivityReference.get();
            // Errors for stale ids are logged but change nothing on screen.
            if (activity != null && activity.mLastSearchRequestId == id) {
                activity.showEmptyResults();
            }
        }
    }
}

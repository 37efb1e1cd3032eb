/*
 * Runs the search screen: a text field drives user or hashtag lookups, and a pull-to-refresh list
 * of suggested users takes over whenever the query is shorter than two characters. onCreate binds
 * the views, sets up refresh and padding, shows cached suggestions at once, and requests fresh
 * ones. Each edit of two or more characters sends a user or tag request, chosen by
 * mCurrentVisibleSearch, and records the query in mLastUserSearchRequest or mLastTagSearchRequest.
 * Static listeners hold the activity weakly and route replies back, where any reply not matching
 * the recorded query is dropped. Results are kept in mLastUserResults and mLastTagResults, so the
 * tab buttons and onResume can show them again without a new request.
 */
package com.selvivia.android.ui.search;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.crashlytics.android.Crashlytics;
import com.selvivia.android.App;
import com.selvivia.android.R;
import com.selvivia.android.model.SearchResult;
import com.selvivia.android.model.UserSearchResponse;
import com.selvivia.android.model.server.responses.HashTagListSearchResponse;
import com.selvivia.android.model.server.responses.SearchPeopleListResponse;
import com.selvivia.android.network.volley.ResponseListener;
import com.selvivia.android.ui.activity.HashTagActivity;
import com.selvivia.android.ui.activity.base.BaseActivity;
import com.selvivia.android.ui.adapter.HashTagSearchResultAdapter;
import com.selvivia.android.ui.adapter.PhotoResultsBuilder;
import com.selvivia.android.ui.adapter.UserSearchResultsAdapter;
import com.selvivia.android.ui.findfriends.FindFriendsActivity;
import com.selvivia.android.ui.refresh.CustomPtrFrameLayout;
import com.selvivia.android.ui.refresh.FeedRefreshLayout;
import com.selvivia.android.ui.refresh.PtrDefaultHandler;
import com.selvivia.android.ui.refresh.PtrHandler;
import com.selvivia.android.ui.videoprofile.VideoProfileActivity;
import com.selvivia.android.ui.widget.typeface.TypefaceButton;
import com.selvivia.android.utils.ViewUtil;
import com.selvivia.android.volley.VolleyError;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Random;

public class SearchActivity extends BaseActivity {
    private static final String SCREEN_NAME = "Search";
    private static final String TAG = SearchActivity.class.getName();
    /**
     * Search modes stored in mCurrentVisibleSearch. SEARCH_USER and SEARCH_TAG also pick the
     * message in showEmptyResults and the button styling in setFriendsSubButtonsActive.
     */
    private static final int SEARCH_NONE = -1;
    private static final int SEARCH_USER = 0;
    private static final int SEARCH_TAG = 1;

    @InjectView(R.id.search_bar)
    View searchContainer;
    @InjectView(R.id.search_edit_text)
    EditText mSearchEditText;
    @InjectView(R.id.search_results_list)
    ListView mUserListView;
    @InjectView(R.id.tag_search_results_list)
    RecyclerView mTagRecyclerView;
    @InjectView(R.id.empty_results_view)
    TextView mEmptyResultsView;
    @InjectView(R.id.search_progress_view)
    View mProgressView;
    @InjectView(R.id.search_users_button)
    TypefaceButton mSearchUsersButton;
    @InjectView(R.id.search_tags_button)
    TypefaceButton mSearchTagsButton;
    @InjectView(R.id.suggested_users_recyclerview)
    RecyclerView mSuggestedRecyclerView;
    @InjectView(R.id.suggested_users_shield)
    View mSuggestedUsersShield;
    @InjectView(R.id.search_header)
    View searchHeader;
    @InjectView(R.id.search_root)
    View searchRootView;
    @InjectView(R.id.pull_frame)
    FeedRefreshLayout refreshFrame;
    @InjectView(R.id.search_icon)
    ImageView searchIcon;

    private UserSearchResultsAdapter mUserSearchAdapter;
    private HashTagSearchResultAdapter mTagSearchResultsAdapter;
    private SuggestedUsersRecyclerAdapter mSuggestedUsersRecyclerAdapter;

    private Random mIdGenerator;
    /**
     * Newest query text for each mode, set by searchUser or searchTag and set to null when the
     * field drops under two characters. Replies and errors whose id differs from it, ignoring
     * case, are discarded.
     */
    private String mLastUserSearchRequest;
    private String mLastTagSearchRequest;

    /**
     * Last result lists per mode. showSearchType shows them again while the field still matches
     * the recorded query, and onResume rebuilds adapters from them.
     */
    private List<UserSearchResponse.UserSearchResult> mLastUserResults;
    private List<HashTagListSearchResponse.HashTag> mLastTagResults;
    /**
     * Starts on users, so typing before any tab is pressed searches users.
     */
    private int mCurrentVisibleSearch = SEARCH_USER;
    private int getExtraTopPadding = 0;
    private boolean firstLaunch;

    /**
     * Pads the search bar by 40dp in pixels minus statusBarHeight and moves the icon down by the
     * same amount. For example, if 40dp is 120px and statusBarHeight is 72, the padding is 48px.
     * Must run after ButterKnife.inject, because it uses injected views.
     */
    private void calculateSize() {
        int padding = ViewUtil.convertToPx(40, getResources());
        int padding2 = padding - statusBarHeight;
        getExtraTopPadding = padding2;
        searchContainer.setPadding(0, padding2, 0, 0);
        searchIcon.setTranslationY((float) getExtraTopPadding);

        //Color filter on the search icon
        searchIcon.getBackground().setColorFilter(Color.LTGRAY, PorterDuff.Mode.SRC_ATOP);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The order matters: views exist only after setContentView, the fields are filled only by
        // inject, and both setupPullToRefresh and calculateSize read those fields.
        setContentView(R.layout.activity_search);
        ButterKnife.inject(this);
        setupPullToRefresh();
        calculateSize();

        //Track search creation
        App.getInstance().trackScreenName("People Explore");
        firstLaunch = true;

        //Keyboard state listener
        searchRootView.getViewTreeObserver().addOnGlobalLayoutListener(
            new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    // The visible frame shrinks when the soft keyboard opens, so the root height
                    // minus the frame height gives the covered height. For example, 1920 - (1100 -
                    // 0) = 820.
                    Rect r = new Rect();
                    searchRootView.getWindowVisibleDisplayFrame(r);
                    int screenHeight = searchRootView.getRootView().getHeight();

                    int keypadHeight = screenHeight - (r.bottom - r.top);


                    // A height above 300 pixels counts as open and a height below 300 hides the
                    // shield. Exactly 300 matches neither branch and changes nothing.
                    if (keypadHeight > 300) {
                        if (!firstLaunch) {
                            //Keyboard visible
                            mSuggestedUsersShield.setVisibility(View.VISIBLE);
                            searchIcon.setVisibility(View.GONE);

                            //Reset firstLaunch state
                            firstLaunch = false;
                        }
                    } else if (keypadHeight < 300) {
                        mSuggestedUsersShield.setVisibility(View.GONE);
                    }
                }
            });

        //Add response listener
        App.getApiController().getPeopleSearchLists(new ResponseListener<List<SearchPeopleListResponse>>() {
            // Errors are ignored, so any cached or earlier suggestions stay on screen.
            @Override
            public void onErrorResponse(VolleyError error) {
            }

            @Override
            public void onResponse(List<SearchPeopleListResponse> response) {
                // A null list leaves the current adapter and progress view as they are.
                if (response != null) {
                    mSuggestedRecyclerView.setLayoutManager(new LinearLayoutManager(SearchActivity.this));
                    mSuggestedUsersRecyclerAdapter = new SuggestedUsersRecyclerAdapter(SearchActivity.this, getScreenWidth(), response);
                    mSuggestedRecyclerView.setAdapter(mSuggestedUsersRecyclerAdapter);
                    mProgressView.setVisibility(View.GONE);

                    // Saving the list lets the next onCreate show it before the network replies.
                    RecentUserSuggestionResponseCache.saveLastResponse(response, App.getInstance());
                }
            }
        });

        Crashlytics.log(TAG + "ON CREATE");
        mTagRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        mIdGenerator = new Random();
        // Puts the clear drawable at the field's right edge, where the touch listener below
        // hit-tests it.
        showCancelIcon();
        mSearchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Spaces are turned into underscores as they are typed. setText re-enters this
                // watcher with text that has no spaces, so the nesting stops after one level. The
                // swap keeps the length unchanged, so the saved cursor position is still valid.
                if (mSearchEditText != null && mSearchEditText.getText().toString().contains(" ")) {
                    int cursPos = mSearchEditText.getSelectionStart();
                    mSearchEditText.setText(mSearchEditText.getText().toString().replace(" ", "_"));
                    mSearchEditText.setSelection(cursPos);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // An empty or one-character query never hits the server. Clearing the last request
                // strings makes onUserSearchResponse and onTagSearchResponse drop any late
                // response.
                if (s.length() < 2) {
                    //Query too short: back to the suggested users
                    mSuggestedUsersShield.setVisibility(View.VISIBLE);
                    refreshFrame.setVisibility(View.VISIBLE);
                    App.getInstance().trackScreenName("People Explore");
                    mLastUserSearchRequest = null;
                    mLastTagSearchRequest = null;
                    toggleLoadingViewVisibility(false);
                    mUserListView.setVisibility(View.GONE);
                    mEmptyResultsView.setVisibility(View.GONE);
                    mTagRecyclerView.setVisibility(View.GONE);
                    searchHeader.setVisibility(View.GONE);
                } else {
                    mSuggestedUsersShield.setVisibility(View.GONE);
                    refreshFrame.setVisibility(View.GONE);
                    App.getInstance().trackScreenName("Search");
                    searchHeader.setVisibility(View.VISIBLE);
                    toggleLoadingViewVisibility(true);
                    if (mCurrentVisibleSearch == SEARCH_USER) {
                        searchUser(s.toString());
                    } else {
                        searchTag(s.toString());
                    }
                }
            }
        });

        //Add touch listener on the search field
        mSearchEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The first touch while the shield is hidden opens the keyboard, shows the shield
                // and hides the search icon.
                if (mSuggestedUsersShield.getVisibility() == View.GONE) {
                    showKeyboard(mSearchEditText);
                    mSuggestedUsersShield.setVisibility(View.VISIBLE);
                    searchIcon.setVisibility(View.GONE);

                    // When the right and bottom paddings differ, the left padding is set to the
                    // right padding, and top and bottom are kept as they are.
                    if (mSearchEditText.getPaddingRight() != mSearchEditText.getPaddingBottom()) {
                        mSearchEditText.setPadding(mSearchEditText.getPaddingRight(), mSearchEditText.getPaddingTop(), mSearchEditText.getPaddingRight(), mSearchEditText.getPaddingBottom());
                    }
                }
                // Index into getCompoundDrawables, which returns the drawables in the order left,
                // top, right, bottom.
                final int DRAWABLE_RIGHT = 2;
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    Drawable cancelButton = mSearchEditText.getCompoundDrawables()[DRAWABLE_RIGHT];
                    // The hit zone is twice the drawable's width, measured back from the field's
                    // right edge. With getRight at 1000 and a 48-pixel icon, a release at rawX 904
                    // or more clears the field, and the watcher then treats the empty text as a
                    // short query.
                    if (cancelButton != null &&
                            event.getRawX() >= (mSearchEditText.getRight()
                                    - cancelButton.getBounds().width() * 2)) {
                        // clear button clicked
                        mSearchEditText.setText("");
                    }
                }
                // Returning false lets the EditText handle the touch as usual, so focus and cursor
                // placement still work.
                return false;
            }
        });

        //Immediately set the adapter from the cache
        List<SearchPeopleListResponse> cachedSuggestedData = RecentUserSuggestionResponseCache.restoreLastResponse(App.getInstance());

        // The cached list shows at once, and the network reply requested above sets its own
        // adapter when it comes back. Null means nothing is cached, so the progress view is left
        // as it is.
        if (cachedSuggestedData != null) {
            mSuggestedRecyclerView.setLayoutManager(new LinearLayoutManager(this));

            mSuggestedUsersRecyclerAdapter = new SuggestedUsersRecyclerAdapter(this, getScreenWidth(), cachedSuggestedData);
            mSuggestedRecyclerView.setAdapter(mSuggestedUsersRecyclerAdapter);
            mProgressView.setVisibility(View.GONE);

            RecentUserSuggestionResponseCache.saveLastResponse(cachedSuggestedData, App.getInstance());
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        //Refresh components
        if (mSuggestedUsersRecyclerAdapter != null) {
            mSuggestedUsersRecyclerAdapter.refreshAdapters();
        }

        if (mUserSearchAdapter != null && mLastUserResults != null) {
            PhotoResultsBuilder<UserSearchResponse.UserSearchResult> resultsBuilder = new PhotoResultsBuilder<>();
            // Built the same way as in showUserResults, with the same grouping argument and click
            // handler.
            mUserSearchAdapter = new UserSearchResultsAdapter(this,
                    resultsBuilder.groupSearchResults(mLastUserResults, 3),
                    new UserSearchResultsAdapter.SearchResultClickListener() {
                        @Override
                        public void onGridPhotoClicked(@NonNull SearchResult searchResult) {
                            VideoProfileActivity.launch(SearchActivity.this, searchResult.getID(),
                                    searchResult.getTag(),
                                    searchResult.getPhotoURL(),
                                    SCREEN_NAME);
                        }
                    },
                    true,
                    R.color.black, null);

            mUserListView.setAdapter(mUserSearchAdapter);
        }

        if (mTagSearchResultsAdapter != null && mLastTagResults != null) {
            mTagSearchResultsAdapter = new HashTagSearchResultAdapter(this, mLastTagResults, mTagListener);
            mTagRecyclerView.setAdapter(mTagSearchResultsAdapter);
        }
    }

    /**
     * Records the raw text as the newest query, then sends it upper-cased. Replies are matched
     * with equalsIgnoreCase, so the case change does not make them look stale. The listener
     * carries the raw text as its id.
     */
    private void searchUser(@NonNull final String userName) {
        mLastUserSearchRequest = userName;
        Crashlytics.log("Searching for user: " + userName);
        App.getApiController().searchUser(userName.toUpperCase(),
                new UserSearchResponseListener(this, userName),
                25);
    }

    /**
     * Works like searchUser for tags: it records the raw text and sends it upper-cased.
     */
    private void searchTag(@NonNull final String tagName) {
        mLastTagSearchRequest = tagName;
        Crashlytics.log("Searching for tag: " + tagName);
        App.getApiController().searchTag(tagName.toUpperCase(),
                new TagSearchResponseListener(this, tagName));
    }

    private void showEmptyResults(int searchType) {
        // Any type other than SEARCH_USER gets the tag message.
        String res = searchType == SEARCH_USER ? getString(R.string.no_people_found) : getString(R.string.no_tags_found);
        mEmptyResultsView.setText(res);
        mEmptyResultsView.setVisibility(View.VISIBLE);
        toggleLoadingViewVisibility(false);
    }

    /**
     * Stores the results and always installs a new adapter, but shows the list only while the user
     * tab is active. Otherwise the list stays hidden until showSearchType(SEARCH_USER) finds the
     * same query.
     */
    private void showUserResults(@NonNull final UserSearchResponse response) {
        PhotoResultsBuilder<UserSearchResponse.UserSearchResult> resultsBuilder = new PhotoResultsBuilder<>();
        mLastUserResults = response.results;
        mUserSearchAdapter = new UserSearchResultsAdapter(this,
                resultsBuilder.groupSearchResults(response.results, 3),
                new UserSearchResultsAdapter.SearchResultClickListener() {
                    @Override
                    public void onGridPhotoClicked(@NonNull SearchResult searchResult) {
                        VideoProfileActivity.launch(SearchActivity.this, searchResult.getID(),
                                searchResult.getTag(),
                                searchResult.getPhotoURL(),
                                SCREEN_NAME);
                    }
                },
                true,
                R.color.black, null);

        mUserListView.setAdapter(mUserSearchAdapter);
        if (mCurrentVisibleSearch == SEARCH_USER) {
            toggleLoadingViewVisibility(false);
            mUserListView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shared by showTagResults and onResume. It opens the hashtag screen by the tag's name.
     */
    private HashTagSearchResultAdapter.TagListener mTagListener = new HashTagSearchResultAdapter.TagListener() {
        @Override
        public void onTagClicked(HashTagListSearchResponse.HashTag tag) {
            HashTagActivity.launch(SearchActivity.this, tag.name);
        }
    };

    /**
     * Like showUserResults: it always stores the tags and sets the adapter, but shows the list
     * only while the tag tab is active.
     */
    private void showTagResults(@NonNull List<HashTagListSearchResponse.HashTag> tags) {
        mLastTagResults = tags;
        mTagSearchResultsAdapter = new HashTagSearchResultAdapter(this, tags, mTagListener);
        mTagRecyclerView.setAdapter(mTagSearchResultsAdapter);

        if (mCurrentVisibleSearch == SEARCH_TAG) {
            toggleLoadingViewVisibility(false);
            mTagRecyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * true shows progress and hides both result lists and the empty message. false only hides
     * progress and leaves the lists for the caller to show.
     */
    private void toggleLoadingViewVisibility(boolean isVisible) {
        mProgressView.setVisibility(isVisible ? View.VISIBLE : View.GONE);

        if (isVisible) {
            mUserListView.setVisibility(View.GONE);
            mTagRecyclerView.setVisibility(View.GONE);
            mEmptyResultsView.setVisibility(View.GONE);
        }
    }

    /**
     * Goes through finish so the keyboard is hidden first.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Every path that finishes the activity hides the keyboard before it closes.
     */
    @Override
    public void finish() {
        hideKeyboard(mSearchEditText);
        super.finish();
    }

    /**
     * Launches this activity with an intent.
     *
     * @param originActivity the launching activity
     */
    public static void launch(@NonNull final Activity originActivity) {
        Intent intent = new Intent(originActivity, SearchActivity.class);
        originActivity.startActivity(intent);
        // Uses the same animation resource for the screen that enters and the screen that leaves.
        originActivity.overridePendingTransition(R.anim.anim_no_change, R.anim.anim_no_change);
    }

    @Override
    public boolean supportsBannerAd() {
        return false;
    }

    /**
     * Static and holding only a weak reference, so a pending request does not keep the activity
     * alive. If the activity has been collected, the reply is dropped. id is the query text this
     * request was sent for.
     */
    private static class UserSearchResponseListener implements ResponseListener<UserSearchResponse> {
        private final WeakReference<SearchActivity> mWeakActivityReference;
        private final String id;

        public UserSearchResponseListener(@NonNull final SearchActivity activity,
                                          @NonNull final String id) {
            mWeakActivityReference = new WeakReference<>(activity);
            this.id = id;
        }

        @Override
        public void onResponse(@NonNull final UserSearchResponse response) {
            final SearchActivity activity = mWeakActivityReference.get();
            if (activity != null) {
                activity.onUserSearchResponse(response, id);
            }
        }

        @Override
        public void onErrorResponse(final VolleyError error) {
            // -1000 stands in for the status when the error carries no HTTP response.
            int statusCode = -1000;
            if (error.networkResponse != null) {
                statusCode = error.networkResponse.statusCode;
            }
            Crashlytics.logException(new RuntimeException("Error on hashtag search: " + id + " ; " + statusCode));
            final SearchActivity activity = mWeakActivityReference.get();
            // Shows the empty message only if this is still the newest user query and the user tab
            // is showing.
            if (activity != null && activity.mLastUserSearchRequest != null
                    && activity.mLastUserSearchRequest.equalsIgnoreCase(id)
                    && activity.mCurrentVisibleSearch == SEARCH_USER) {
                activity.showEmptyResults(SEARCH_USER);
            }
        }
    }

    /**
     * Mirrors UserSearchResponseListener for tags and passes only the result list on.
     */
    private static class TagSearchResponseListener implements ResponseListener<HashTagListSearchResponse> {
        private final WeakReference<SearchActivity> mWeakActivityReference;
        private final String id;

        public TagSearchResponseListener(@NonNull final SearchActivity activity,
                                         @NonNull final String id) {
            mWeakActivityReference = new WeakReference<>(activity);
            this.id = id;
        }

        @Override
        public void onResponse(@NonNull final HashTagListSearchResponse response) {
            final SearchActivity activity = mWeakActivityReference.get();
            if (activity != null) {
                activity.onTagSearchResponse(response.results, id);
            }
        }

        /**
         * Same checks as the user error path, but against the tag query and the tag tab.
         */
        @Override
        public void onErrorResponse(final VolleyError error) {
            int statusCode = -1000;
            if (error.networkResponse != null) {
                statusCode = error.networkResponse.statusCode;
            }
            Crashlytics.logException(new RuntimeException("Error on hashtag search: " + id + " ; " + statusCode));
            final SearchActivity activity = mWeakActivityReference.get();
            if (activity != null && activity.mLastTagSearchRequest != null
                    && activity.mLastTagSearchRequest.equalsIgnoreCase(id)
                    && activity.mCurrentVisibleSearch == SEARCH_TAG) {
                activity.showEmptyResults(SEARCH_TAG);
            }
        }
    }

    /**
     * setCompoundDrawables uses the drawable's own bounds, so they are first set to a cancel_size
     * square. The first call clears any drawables set before.
     */
    public void showCancelIcon() {
        Resources res = getResources();
        Drawable img = res.getDrawable(R.drawable.clear_btn);
        img.setBounds(new Rect(0, 0, res.getDimensionPixelSize(R.dimen.cancel_size), res.getDimensionPixelSize(R.dimen.cancel_size)));
        mSearchEditText.setCompoundDrawables(null, null, null, null);
        mSearchEditText.setCompoundDrawables(null, null, img, null);
    }

    private void onUserSearchResponse(@NonNull final UserSearchResponse response, @NonNull final String id) {
        // Drops responses for queries other than the newest. A null request (query under two
        // characters) drops any late response too.
        if (mLastUserSearchRequest != null && mLastUserSearchRequest.equalsIgnoreCase(id)) {
            // An empty list shows the message only while the user tab is active. With the tag tab
            // up, the empty list goes to showUserResults, which stores it without showing it.
            if (response.results.isEmpty() && mCurrentVisibleSearch == SEARCH_USER) {
                showEmptyResults(SEARCH_USER);
            } else {
                showUserResults(response);
            }
        }
    }

    private void onTagSearchResponse(List<HashTagListSearchResponse.HashTag> tags,
                                     @NonNull final String id) {
        // Drops responses for queries other than the newest, and any late response once the query
        // is under two characters.
        if (mLastTagSearchRequest != null && mLastTagSearchRequest.equalsIgnoreCase(id)) {
            // A null or empty list shows the tag message whichever tab is active.
            if (tags != null && !tags.isEmpty()) {
                showTagResults(tags);
            } else {
                showEmptyResults(SEARCH_TAG);
            }
        }
    }

    private int getRandomId() {
        return mIdGenerator.nextInt();
    }

    /**
     * The injector binds this with a debouncing click listener.
     */
    @OnClick(R.id.search_users_button)
    public void searchUsers() {
        showSearchType(SEARCH_USER);
    }

    @OnClick(R.id.search_tags_button)
    public void searchTags() {
        showSearchType(SEARCH_TAG);
    }


    /**
     * Any value other than SEARCH_USER styles the tag button as active.
     */
    private void setFriendsSubButtonsActive(int subButton) {
        if (subButton == SEARCH_USER) {
            mSearchUsersButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_gray_left_active));
            mSearchUsersButton.setTextColor(getResources().getColor(R.color.white));
            mSearchTagsButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_gray_right_inactive));
            mSearchTagsButton.setTextColor(getResources().getColor(R.color.common_grey_text));
        } else {
            mSearchTagsButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_gray_right_active));
            mSearchTagsButton.setTextColor(getResources().getColor(R.color.white));
            mSearchUsersButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_gray_left_inactive));
            mSearchUsersButton.setTextColor(getResources().getColor(R.color.common_grey_text));
        }
    }


    /**
     * Sets the mode before anything else, so replies that arrive later are checked against the new
     * tab.
     */
    private void showSearchType(int subBtn) {
        setFriendsSubButtonsActive(subBtn);
        mCurrentVisibleSearch = subBtn;
        switch (mCurrentVisibleSearch) {
            case SEARCH_USER:
                mTagRecyclerView.setVisibility(View.GONE);
                // Stored results are reused only when they came from the exact text now in the
                // field, ignoring case. For example, results for "cat" are reused for "CAT" but
                // not for "cats".
                if (mLastUserResults != null && mLastUserSearchRequest != null && mLastUserSearchRequest.equalsIgnoreCase(mSearchEditText.getText().toString())) {
                    mUserListView.setVisibility(View.VISIBLE);
                } else {
                    // Otherwise a query is sent only at two or more characters, the same threshold
                    // afterTextChanged uses. Shorter text just hides the other list.
                    if (mSearchEditText.getText().toString().length() > 1) {
                        showLoadingBar(true);
                        searchUser(mSearchEditText.getText().toString());
                    }
                }
                break;
            case SEARCH_TAG:
                mUserListView.setVisibility(View.GONE);
                if (mLastTagResults != null && mLastTagSearchRequest != null && mLastTagSearchRequest.equalsIgnoreCase(mSearchEditText.getText().toString())) {
                    mTagRecyclerView.setVisibility(View.VISIBLE);
                } else {
                    if (mSearchEditText.getText().toString().length() > 1) {
                        showLoadingBar(true);
                        searchTag(mSearchEditText.getText().toString());
                    }
                }
                break;
        }

    }

    /**
     * Needs refreshFrame to be injected, so onCreate calls it after ButterKnife.inject.
     */
    private void setupPullToRefresh() {
        refreshFrame.getHeader().disableToolbarOffset();
        refreshFrame.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(final CustomPtrFrameLayout frame, final View content, final View header) {
                // Leaves the decision on whether a pull may start to PtrDefaultHandler.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }

            @Override
            public void onRefreshBegin(final CustomPtrFrameLayout frame) {
                refreshSuggested();
                // refreshComplete runs right after the request is sent, so the indicator closes
                // before the reply arrives. The null check covers a field that reset has cleared.
                if (refreshFrame != null) {
                    refreshFrame.refreshComplete();
                }
            }
        });
    }

    /**
     * Errors keep the current list. Unlike onCreate, this path does not save the reply to the
     * cache.
     */
    private void refreshSuggested() {
        App.getApiController().getPeopleSearchLists(new ResponseListener<List<SearchPeopleListResponse>>() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }

            @Override
            public void onResponse(List<SearchPeopleListResponse> response) {
                if (response != null) {
                    SuggestedUsersRecyclerAdapter newAdapter = new SuggestedUsersRecyclerAdapter(SearchActivity.this, getScreenWidth(), response);
                    // Passing true to swapAdapter removes and recycles the old rows, so no rows
                    // from the previous adapter are reused.
                    mSuggestedRecyclerView.swapAdapter(newAdapter, true);
                    mSuggestedUsersRecyclerAdapter = newAdapter;
                }
            }
        });
    }

    /**
     * The injector binds this to btnContacts, which has no field of its own.
     */
    @OnClick(R.id.btnContacts)
    public void launchFindFriends() {
        Intent i = new Intent(this, FindFriendsActivity.class);
        startActivity(i);
    }
}

/*
 * Runs a screen for picking people to invite to a party and sending the invitations. On start it
 * reads the party id and privacy flag from the launch intent, loads a followed-users list as the
 * default results, and shows it in a recycler list whose adapter reports avatar and add taps back
 * here. Typing starts two lookups for the term, an autocomplete and a user search, and the list is
 * redrawn only when both answers for the current term are in, with the search's first hit put
 * first if it is missing. Added users appear as text chips in a horizontal bar; the delete key
 * first highlights and then removes the last chip. Sending locks the screen until the request
 * fails or the screen closes.
 */
package com.selvivia.android.parties;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.crashlytics.android.Crashlytics;
import com.selvivia.android.App;
import com.selvivia.android.R;
import com.selvivia.android.analytics.HHAnalytics;
import com.selvivia.android.model.User;
import com.selvivia.android.model.UserSearchResponse;
import com.selvivia.android.model.server.responses.InviteSearchAutocompleteResponse;
import com.selvivia.android.network.volley.ResponseListener;
import com.selvivia.android.ui.activity.base.BaseActivity;
import com.selvivia.android.ui.videoprofile.VideoProfileActivity;
import com.selvivia.android.utils.SharedPrefsManager;
import com.selvivia.android.utils.ViewUtil;
import com.selvivia.android.volley.VolleyError;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class PartyInviteActivity extends BaseActivity implements PartyInviteRecyclerAdapter.PartyInviteListener {

    @InjectView(R.id.invite_edit_text)
    EditText mInviteEditText;
    @InjectView(R.id.people_list)
    RecyclerView mRecyclerView;
    @InjectView(R.id.loading_spinner)
    View mLoadingView;
    @InjectView(R.id.send_invitations_button)
    View mSendInvitesButton;
    @InjectView(R.id.send_invitations_button_container)
    View mSendInvitesButtonContainer;
    @InjectView(R.id.send_inivitations_loading_view)
    View mSendInvitationsLoadingView;
    @InjectView(R.id.added_users_container)
    ViewGroup mAddedUsersContainer;
    @InjectView(R.id.btnBack)
    ImageView mBackButton;
    @InjectView(R.id.invite_bar_container)
    HorizontalScrollView mHorizontalScrollView;
    /**
     * Read from the launch intent; 0 when the extra is absent.
     */
    private long mPartyId;

    private PartyInviteRecyclerAdapter mRecyclerAdapter;
    LinearLayoutManager mLayoutManager;

    private List<User> mSearchResults;
    /**
     * Kept from the first load so the list can be restored after each add.
     */
    private List<User> mInitialSearchResults;
    /**
     * Kept in step with mAddedUserIds by onAddClicked and deleteSelectedItem; the id list serves
     * isUserAdded lookups.
     */
    private List<User> mAddedUsers;
    private List<Long> mAddedUserIds;

    /**
     * Set while invitations are being sent; the tap, typing and touch handlers check it and do
     * nothing while it is true.
     */
    private  boolean UI_IS_LOCKED = false;
    /**
     * True between the first delete press, which highlights the last chip, and the second, which
     * removes it.
     */
    private boolean lastItemSelected = false;

    private int mScreenWidth;
    private int minTextPos;
    /**
     * Set by each add and cleared by the next touch on the text field, so the bar is scrolled back
     * only once per add.
     */
    private boolean isFirstTouchSinceAdd;

    private LayoutInflater mLayoutInflater;

    private static final String IS_PRIVATE_KEY = "is_private_key";
    private static final String PARTY_ID_KEY = "party_id_key";
    private boolean mIsPrivate;
    private long mUserId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.party_invite_activity);
        ButterKnife.inject(this);
        App.getInstance().trackScreenName("Party Invite");
        mAddedUsers = new ArrayList<>();
        mAddedUserIds = new ArrayList<>();
        mLayoutInflater = LayoutInflater.from(this);
        mIsPrivate = getIntent().getBooleanExtra(IS_PRIVATE_KEY, false);
        mPartyId = getIntent().getLongExtra(PARTY_ID_KEY, 0);
        mUserId = SharedPrefsManager.getInstance(this).getUserId();
        mScreenWidth = getScreenWidth();
        // The threshold getScrollAdjustment compares against; for a 1080 px wide screen this is
        // 756.
        minTextPos = (int) (mScreenWidth * 0.7f);
        // Must follow the intent reads above, since bindViews picks colours from mIsPrivate, and
        // follow the injection, since it uses the bound views.
        bindViews();
        loadInitialData();
    }

    /**
     * On success the list is shown as the first search, which stores it as the initial list. On
     * failure only the spinner is hidden; the null check allows for the view fields having been
     * cleared before the answer arrives.
     */
    private void loadInitialData() {
        App.getApiController().partyInviteFollowed(mUserId, new ResponseListener<List<User>>() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(mLoadingView != null) {
                    mLoadingView.setVisibility(View.GONE);
                }

                Crashlytics.logException(error);
            }

            @Override
            public void onResponse(List<User> response) {
                showList(response, true);
            }
        });
    }

    private String mCurrentSearchTerm;

    /**
     * An empty term returns at once, so clearing the text leaves the last list on screen. The term
     * is recorded and the old exact match cleared before both requests go out, and each response
     * carries its term so stale answers can be dropped.
     */
    private void updateSearch(final String searchTerm) {
        if(searchTerm == null || searchTerm.isEmpty()) {
            return;
        }
        mCurrentSearchTerm = searchTerm;
        exactMatchUser = null;

        App.getApiController().partyInviteAutoComplete(mUserId, searchTerm, new ResponseListener<InviteSearchAutocompleteResponse>() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Crashlytics.logException(error);
            }

            @Override
            public void onResponse(InviteSearchAutocompleteResponse response) {
                onAutoCompleteResponse(response.results, searchTerm);
            }
        });

        // This listener holds the activity only weakly, so the pending search does not keep a
        // closed screen alive; the autocomplete listener above is an inner class holding it
        // directly.
        App.getApiController().searchUser(searchTerm, new UserSearchResponseListener(this, searchTerm), 1);
    }

    private static class UserSearchResponseListener implements ResponseListener<UserSearchResponse> {
        private final WeakReference<PartyInviteActivity> mWeakActivityReference;
        private final String searchTerm;


        public UserSearchResponseListener(PartyInviteActivity activity, String searchTerm) {
            mWeakActivityReference = new WeakReference<>(activity);
            this.searchTerm = searchTerm;
        }

        @Override
        public void onResponse(UserSearchResponse response) {
            // If the activity has already been collected, the response is dropped.
            PartyInviteActivity activity = mWeakActivityReference.get();
            if (activity != null) {
                activity.onUserSearchResponse(response.results, searchTerm);
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            Crashlytics.logException(error);
        }
    }


    /**
     * Hides the spinner and builds a new layout manager and adapter on every call. The first call
     * sets the adapter; later calls swap it with false, so the existing item views are not removed
     * and can be reused by the new adapter.
     */
    private void showList(List<User> response, boolean isFirstSearch) {
        mLoadingView.setVisibility(View.GONE);

        mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);

        mRecyclerView.setLayoutManager(mLayoutManager);
        mSearchResults = response;

        if(isFirstSearch) {
            // Only the first load takes this path, and the same list object is stored, not a copy.
            mInitialSearchResults = response;
        }

        PartyInviteRecyclerAdapter newAdapter =
                new PartyInviteRecyclerAdapter(this, mSearchResults, mIsPrivate, this, this);

        if (mRecyclerAdapter == null) {
            mRecyclerAdapter = newAdapter;
            mRecyclerView.setAdapter(mRecyclerAdapter);
        } else {
            mRecyclerAdapter = newAdapter;
            mRecyclerView.swapAdapter(newAdapter, false);
        }
    }

    /**
     * The extra keys match the ones onCreate reads; the screen slides up while the caller stays
     * still.
     */
    public static void launch(Activity origin, boolean isPrivate, long id) {

        Intent launcher = new Intent(origin, PartyInviteActivity.class);
        launcher.putExtra(IS_PRIVATE_KEY, isPrivate);
        launcher.putExtra(PARTY_ID_KEY, id);
        origin.startActivity(launcher);
        origin.overridePendingTransition(R.anim.anim_slide_up, R.anim.anim_no_change);
    }

    @Override
    public void onAvatarClicked(User clickedUser) {
        if(!UI_IS_LOCKED) {
            VideoProfileActivity.launch(this, clickedUser.getId(), clickedUser.getUserName(),
                    clickedUser.getWebpUrl(), "");
        }
    }

    /**
     * Clearing the text fires the text watcher, but updateSearch returns early on an empty term,
     * so no search is sent. Each chip is tagged with its user so deleteSelectedItem can find which
     * user to remove.
     */
    @Override
    public void onAddClicked(User clickedUser) {
        if(!UI_IS_LOCKED) {
            isFirstTouchSinceAdd = true;
            mInviteEditText.setHint("");
            mInviteEditText.setText("");
            mAddedUsers.add(clickedUser);
            mAddedUserIds.add(clickedUser.getId());

            TextView newUserView = (TextView) mLayoutInflater.inflate(R.layout.party_invite_textview, mAddedUsersContainer, false);
            newUserView.setText(clickedUser.getUserName());
            newUserView.setTag(clickedUser);
            mAddedUsersContainer.addView(newUserView);

            // Zero padding once a chip sits beside the field; deleteSelectedItem restores the left
            // padding when the last chip goes.
            mInviteEditText.setPadding(0, 0, 0, 0);

            // Keeps about the last third of a screen of chips in view: with a 500 px wide
            // container on a 1080 px screen, the third is 360, so the bar scrolls to 140.
            if (mAddedUsersContainer.getWidth() > (mScreenWidth / 3)) {
                mHorizontalScrollView.scrollTo(mAddedUsersContainer.getWidth() - (mScreenWidth / 3), 0);

            } else {
                mHorizontalScrollView.scrollTo(0, 0);
            }

            // Reset the results to the initial list after adding a user.

            mSearchResults = new ArrayList<>();
            // Null when the first load has not succeeded, which leaves an empty list.
            if (mInitialSearchResults != null) {
                mSearchResults.addAll(mInitialSearchResults);
            }
            showList(mSearchResults, false);

            mSendInvitesButtonContainer.setVisibility(View.VISIBLE);
        }
    }

    @OnClick(R.id.send_invitations_button)
    public void onSendInvitesClicked() {
        if(!UI_IS_LOCKED) {
            // The lock is set before the request so the other handlers ignore input while it is
            // pending.
            UI_IS_LOCKED = true;
            mSendInvitationsLoadingView.setVisibility(View.VISIBLE);

            List<Long> idList = new ArrayList<>();
            // Ids are sent in the order the users were added.
            for (User user : mAddedUsers) {
                idList.add(user.getId());
            }
            // On error the lock is lifted and the added users remain with their chips. On success
            // the screen closes.
            App.getApiController().sendPartyInivitations(mPartyId, idList, new ResponseListener<Void>() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    UI_IS_LOCKED = false;
                    if(mSendInvitationsLoadingView != null) {
                        mSendInvitationsLoadingView.setVisibility(View.GONE);
                    }
                    Crashlytics.logException(error);
                }

                @Override
                public void onResponse(Void response) {
                    // On success the lock is left set, as the screen closes.
                    HHAnalytics.trackPartyInvite(App.getInstance(), mPartyId);
                    finish();
                }
            });
        }
    }

    /**
     * Matches by id, so a different User object for the same person counts as added; false for a
     * null user or before onCreate has built the list.
     */
    public boolean isUserAdded(User user) {
        return user != null && mAddedUserIds != null && mAddedUserIds.contains(user.getId());
    }

    @OnClick(R.id.btnBack)
    public void onBackClicked() {
        if(!UI_IS_LOCKED) {
            finish();
        }
    }

    private void bindViews() {
        // A private party gets the purple button and tint, any other the common button and green
        // tint.
        mSendInvitesButton.setBackground(mIsPrivate ? getResources().getDrawable(R.drawable.purple_btn_selector) : getResources().getDrawable(R.drawable.common_btn_selector));
        mBackButton.getDrawable().setColorFilter(mIsPrivate ? getResources().getColor(R.color.hyper_purple) : getResources().getColor(R.color.hyper_green), PorterDuff.Mode.SRC_ATOP);
        mInviteEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // Every edit runs a new search unless the screen is locked.
            @Override
            public void afterTextChanged(Editable s) {
                if(!UI_IS_LOCKED) {
                    updateSearch(s.toString());
                }
            }
        });

        mInviteEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(!UI_IS_LOCKED) {
                    if (isFirstTouchSinceAdd) {
                        // The adjustment is zero or negative, so negating it scrolls the bar
                        // forward or not at all.
                        mHorizontalScrollView.scrollBy(getScrollAdjustment() * -1, 0);
                    }

                    isFirstTouchSinceAdd = false;
                    mInviteEditText.setCursorVisible(true);
                    showKeyboard(v);
                }

                // Returning false lets the text field still handle the touch itself, such as
                // placing the cursor.
                return false;
            }
        });
    }

    /**
     * Zero when the field's left edge is at or left of minTextPos. Otherwise, on a 1080 px screen
     * (minTextPos 756) with the left edge at 900, offset is 180 and the result is 180 − 756 =
     * −576. If the edge lies beyond the screen, say at 1200, offset is −120 and the result is
     * (1080 + 120) − 756 = 444.
     */
    public int getScrollAdjustment() {
        int adjustment;

        if (mInviteEditText.getLeft() <= minTextPos) {
            adjustment = 0;
        } else {
            int offset = mScreenWidth - mInviteEditText.getLeft();

            if(offset >= 0){
                adjustment = offset - minTextPos;
            } else {
                adjustment = (mScreenWidth - offset) - minTextPos;
            }

        }

        return adjustment;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        // Acts only when the field is empty and at least one chip exists; the event is always
        // passed on.
        if(KeyEvent.KEYCODE_DEL == keyCode) {
            if(mInviteEditText.getText().length() == 0 && mAddedUsersContainer.getChildCount() > 0) {
                handleDeleteUser();
            }
        }

        return super.onKeyUp(keyCode, event);
    }

    private void handleDeleteUser() {
        if(lastItemSelected) {
            deleteSelectedItem();
        } else {
            selectLastItem();
        }
    }

    private void deleteSelectedItem() {
        int index = mAddedUsersContainer.getChildCount() - 1;
        View child = mAddedUsersContainer.getChildAt(index);
        mAddedUsersContainer.removeViewAt(index);
        mAddedUsers.remove(child.getTag());
        // Boxed explicitly so List.remove(Object) runs and removes the id, rather than remove(int)
        // treating it as an index.
        mAddedUserIds.remove(new Long(((User) child.getTag()).getId()));

        if(mAddedUsersContainer.getChildCount() == 0) {
            // Converts 15 units to pixels using the container's resources.
            mInviteEditText.setPadding(ViewUtil.convertToPx(15, mAddedUsersContainer.getResources()), 0, 0, 0);
        }

        lastItemSelected = false;
    }

    /**
     * Highlights the last chip with the selected background and black text; the next delete press
     * removes it.
     */
    private void selectLastItem() {
        TextView child = (TextView) mAddedUsersContainer.getChildAt(mAddedUsersContainer.getChildCount() - 1);
        child.setBackgroundResource(R.drawable.search_text_selected_background);
        child.setTextColor(getResources().getColor(R.color.black));
        lastItemSelected = true;
    }

    /**
     * These flags record that each kind of response has come in for a current term; the list is
     * redrawn only when both are set.
     */
    private boolean isAutoCompleteResponseIn = false;
    private boolean isUserSearchResponseIn = false;
    private List<User> autoCompleteUsers;
    private User exactMatchUser;

    private boolean isDataReady() {
        return (isAutoCompleteResponseIn && isUserSearchResponseIn);
    }

    private boolean isCurrentTerm(String term) {
        // Case-insensitive, so "Ann" and "ann" match; before any search, every term is accepted.
        return (mCurrentSearchTerm == null || mCurrentSearchTerm.equalsIgnoreCase(term));
    }

    /**
     * The stored list is the one showUpdateList may insert the exact match into.
     */
    public void onAutoCompleteResponse(List<User> users, String searchTerm) {
        if(isCurrentTerm(searchTerm)) {
            isAutoCompleteResponseIn = true;
            autoCompleteUsers = users;

            if (isDataReady()) {
                showUpdateList();
            }
        }
    }

    public void onUserSearchResponse(List<UserSearchResponse.UserSearchResult> user, String searchTerm) {
        if(isCurrentTerm(searchTerm)) {
            isUserSearchResponseIn = true;

            // Only the first search result is treated as the exact match. An empty result leaves
            // none, as updateSearch cleared it.
            if (user.size() != 0 && user.get(0) != null) {
                exactMatchUser = User.fromSearchResult(user.get(0));
            }

            if (isDataReady()) {
                showUpdateList();
            }
        }
    }

    /**
     * Compares by id, so an exact match already in the autocomplete list is not shown twice. A
     * missing match is inserted at index 0 of the autocomplete list itself, which then becomes the
     * shown list.
     */
    private void showUpdateList() {


        boolean isExactMatchAlreadyInList = false;

        // No exact match when the user search returned no results
        if(exactMatchUser != null) {
            for(User user : autoCompleteUsers) {
                if(user.getId() == exactMatchUser.getId()) {
                    isExactMatchAlreadyInList = true;
                    break;
                }
            }

            if(!isExactMatchAlreadyInList) {
                autoCompleteUsers.add(0, exactMatchUser);
            }
        }

        showList(autoCompleteUsers, false);
    }

    @Override
    protected boolean supportsBannerAd() {
        return false;
    }
}

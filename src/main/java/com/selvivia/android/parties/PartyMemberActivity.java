/*
 * Shows the members of one party in a paged list, opened through launch, which packs the party id,
 * privacy, host flag, title and member count into the intent. onCreate reads those extras, styles
 * the screen purple or green by privacy, and sends a host who is alone straight to the invite
 * screen. onResume fetches the first page when nothing is loaded yet. Further pages arrive through
 * onLoadMore, which the list adapter calls, using the last loaded member's username as the cursor.
 * mIsLoading keeps requests from overlapping, and noMoreToLoad stops paging once a page comes back
 * empty.
 */
package com.selvivia.android.parties;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.crashlytics.android.Crashlytics;
import com.selvivia.android.App;
import com.selvivia.android.R;
import com.selvivia.android.model.server.responses.PartyMember;
import com.selvivia.android.network.volley.ResponseListener;
import com.selvivia.android.ui.activity.base.BaseActivity;
import com.selvivia.android.ui.wow.LoadMoreListener;
import com.selvivia.android.utils.TooltipDataManager;
import com.selvivia.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PartyMemberActivity extends BaseActivity implements LoadMoreListener {


    @InjectView(R.id.main_title)
    TextView mMainTitle;
    @InjectView(R.id.sub_title)
    TextView mSubtitle;
    @InjectView(R.id.member_recycler_view)
    RecyclerView mRecyclerView;
    @InjectView(R.id.invite_button)
    View mInviteButton;
    @InjectView(R.id.members_loading_spinner)
    View mLoadingSpinner;
    @InjectView(R.id.btnBack)
    ImageView mBackButton;

    private LinearLayoutManager mLayoutManager;
    private boolean mIAmTheHost;
    private boolean mIsPrivate;
    private long mPartyId;
    private PartyMemberRecyclerAdapter mRecyclerAdapter;
    private List<PartyMember> mPartyMembers;
    /**
     * Whether showEmptyState may still open the invite screen. It is cleared once that screen has
     * been opened, so a later empty result finishes this screen instead of looping.
     */
    private boolean mFirstRun;
    private boolean noMoreToLoad;
    private boolean mIsLoading;


    /**
     * Extra keys shared by launch and onCreate, so changing one without the other breaks the
     * hand-off.
     */
    private static final String IS_PRIVATE_KEY = "is_private_key";
    private static final String PARTY_ID_KEY = "party_id_key";
    private static final String IS_HOST_KEY = "is_host_key";
    private static final String PARTY_TITLE_KEY = "party_title_key";
    private static final String USER_COUNT_KEY = "user_count_key";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.getInstance().trackScreenName("Party People");
        mIAmTheHost = getIntent().getBooleanExtra(IS_HOST_KEY, false);
        long memberCount = getIntent().getLongExtra(USER_COUNT_KEY, 0);
        mIsPrivate = getIntent().getBooleanExtra(IS_PRIVATE_KEY, false);
        mPartyId = getIntent().getLongExtra(PARTY_ID_KEY, 0);
        // A host with memberCount 1 is alone, so the invite screen opens at once and mFirstRun is
        // cleared. If the members fetch then also returns a single member, showEmptyState finishes
        // this screen rather than opening the invite screen a second time.
        if (mIAmTheHost && memberCount == 1) {
            mFirstRun = false;
            PartyInviteActivity.launch(PartyMemberActivity.this, mIsPrivate, mPartyId);
        } else {
            mFirstRun = true;
        }
        setContentView(R.layout.party_members_activity);
        ButterKnife.inject(this);

        mInviteButton.setBackgroundColor(mIsPrivate ? getResources().getColor(R.color.hyper_purple) : getResources().getColor(R.color.hyper_green));

        mBackButton.getDrawable().setColorFilter(mIsPrivate ? getResources().getColor(R.color.hyper_purple) : getResources().getColor(R.color.hyper_green), PorterDuff.Mode.SRC_ATOP);

        String partyTitle = getIntent().getStringExtra(PARTY_TITLE_KEY);
        mMainTitle.setText(partyTitle);

        // A missing count defaults to 0, which leaves the subtitle as the layout sets it.
        if (memberCount > 0) {
            mSubtitle.setVisibility(View.VISIBLE);
            mSubtitle.setText(String.format(getString(R.string.party_members_string), memberCount));
        }

        TooltipDataManager.setInviteMessageExpired(App.getInstance());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loads only when no members are held, so a failed or host-only first fetch is retried on
        // every resume. Otherwise the existing adapter is just refreshed.
        if (mPartyMembers == null || mPartyMembers.isEmpty()) {
            mIsLoading = true;
            App.getApiController().partyMembers(mPartyId, new ResponseListener<PartyMember[]>() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    mIsLoading = false;
                    mLoadingSpinner.setVisibility(View.GONE);
                }

                @Override
                public void onResponse(PartyMember[] response) {
                    mIsLoading = false;
                    showInitialList(response);
                }
            });
        } else {
            mRecyclerAdapter.notifyDataSetChanged();
        }
    }

    private void showInitialList(PartyMember[] response) {
        mLoadingSpinner.setVisibility(View.GONE);

        // the host is the only member
        if (response.length == 1 && mIAmTheHost) {
            showEmptyState();
        } else {
            mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
            mRecyclerView.setLayoutManager(mLayoutManager);
            // Arrays.asList gives a fixed-size list backed by the response, which is why
            // showListUpdate copies into an ArrayList instead of adding to this one.
            mPartyMembers = Arrays.asList(response);
            PartyMemberRecyclerAdapter newAdapter = new PartyMemberRecyclerAdapter(PartyMemberActivity.this, mPartyMembers, mIsPrivate, this, getScreenSize());
            mRecyclerAdapter = newAdapter;
            mRecyclerView.setAdapter(mRecyclerAdapter);
            if (mIAmTheHost) {
                mInviteButton.setVisibility(View.VISIBLE);
            }
        }
    }


    /**
     * Appends a page by adding the new members first and then inserting the old list at index 0.
     * With 20 loaded and 10 new, the result has 30 members, with the new ones at indices 20 to 29.
     */
    private void showListUpdate(PartyMember[] response) {
        List<PartyMember> newMemberList = new ArrayList<>();
        newMemberList.addAll(Arrays.asList(response));
        newMemberList.addAll(0, mPartyMembers);
        PartyMemberRecyclerAdapter newAdapter = new PartyMemberRecyclerAdapter(PartyMemberActivity.this, newMemberList, mIsPrivate, this, getScreenSize());
        mRecyclerAdapter = newAdapter;
        // Passing false to swapAdapter keeps the existing row views for the new adapter to reuse,
        // instead of removing and recycling them.
        mRecyclerView.swapAdapter(mRecyclerAdapter, false);
        // Stored after the swap so the next onLoadMore takes its cursor from the combined list.
        mPartyMembers = newMemberList;
        if (mIAmTheHost) {
            mInviteButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Opens the invite screen if that has not happened yet, and otherwise closes this screen.
     */
    private void showEmptyState() {
        if (mIAmTheHost && mFirstRun) {
            mFirstRun = false;
            PartyInviteActivity.launch(PartyMemberActivity.this, mIsPrivate, mPartyId);

        } else {
            finish();
        }
    }


    @OnClick(R.id.btnBack)
    public void onBlackClicked() {
        this.finish();
    }

    @OnClick(R.id.invite_button)
    public void onInviteButtonClicked() {
        PartyInviteActivity.launch(PartyMemberActivity.this, mIsPrivate, mPartyId);
    }


    /**
     * Starts this screen from origin with a slide-up transition. memberCount feeds the subtitle
     * and the alone-host check in onCreate.
     */
    public static void launch(Activity origin, boolean isPrivate, long id, boolean isHost, String title, long memberCount) {

        Intent launcher = new Intent(origin, PartyMemberActivity.class);
        launcher.putExtra(IS_PRIVATE_KEY, isPrivate);
        launcher.putExtra(PARTY_ID_KEY, id);
        launcher.putExtra(IS_HOST_KEY, isHost);
        launcher.putExtra(PARTY_TITLE_KEY, title);
        launcher.putExtra(USER_COUNT_KEY, memberCount);
        origin.startActivity(launcher);
        origin.overridePendingTransition(R.anim.anim_slide_up, R.anim.anim_no_change);
    }

    @Override
    public void onLoadMore() {

        // Ignored while a request is running or after an empty page. It needs at least one loaded
        // member to supply the cursor.
        if (!mIsLoading && !noMoreToLoad) {
            mIsLoading = true;
            App.getApiController().partyMembersPage(mPartyId, mPartyMembers.get(mPartyMembers.size() - 1).user.getUserName(), new ResponseListener<PartyMember[]>() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // mIsLoading is reset but noMoreToLoad is not, so a later onLoadMore asks for
                    // the same page again.
                    mIsLoading = false;
                    if (mLoadingSpinner != null) {
                        mLoadingSpinner.setVisibility(View.GONE);
                    }
                    Crashlytics.logException(error);

                }

                @Override
                public void onResponse(PartyMember[] response) {
                    mIsLoading = false;
                    if (response.length == 0) {
                        if (mRecyclerAdapter != null) {
                            // An empty page ends paging: the adapter is told, and the row at
                            // mPartyMembers.size(), one past the last member, is removed.
                            mRecyclerAdapter.setNoMoreToLoad();
                            mRecyclerAdapter.notifyItemRemoved(mPartyMembers.size());
                        }
                        noMoreToLoad = true;
                    } else {
                        showListUpdate(response);
                    }
                }
            });

        }

    }
}

/*
 * Shows a two-column grid of a party's photos and loads them from the API page by page as the user
 * scrolls. onCreate binds views, reads the slug, name, photo count and id from the extras, fills
 * the toolbar and requests page 0, which replaces mPhotoList. The scroll listener asks for later
 * pages, which are appended to the same list the adapter displays. The loading flag, previousTotal
 * and mIsAtLastPage limit requests to one at a time and stop them after a short page. Tapping a
 * photo opens its detail screen.
 */
package com.selvivia.android.ui.activity;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.MenuItem;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.crashlytics.android.Crashlytics;
import com.selvivia.android.App;
import com.selvivia.android.R;
import com.selvivia.android.model.PartyDetail;
import com.selvivia.android.model.PhotoA;
import com.selvivia.android.network.volley.ResponseListener;
import com.selvivia.android.ui.activity.base.BaseActivity;
import com.selvivia.android.ui.adapter.PartyGridAdapter;
import com.selvivia.android.ui.widget.typeface.TypefaceTextView;
import com.selvivia.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PartyDetailActivity extends BaseActivity implements PartyGridAdapter.PartyGridListener {
    /**
     * Server page size. A response with fewer photos than this marks the last page.
     */
    private static final int PAGE_SIZE = 24;

    private static final String TAG = PartyDetailActivity.class.getName();
    /**
     * Title length limits in characters and the dip text sizes they select; see setupToolbar.
     */
    public static final int MEDIUM_TEXT_CUTOFF = 20;
    public static final int SMALL_TEXT_CUTOFF = 30;
    public static final int SMALL_TEXT_SIZE = 10;
    public static final int MEDIUM_TEXT_SIZE = 14;
    private RecyclerView mPhotoRecyclerListView;
    private GridLayoutManager mLayoutManager;
    private PartyGridAdapter mPhotoRecyclerAdapter;
    private String mPartySlug;
    /**
     * Index of the last page requested. It is raised before each next-page request and lowered
     * again if that request fails.
     */
    private int mCurrentPage = 0;
    private int visibleItemCount;
    private int totalItemCount;
    private int firstVisibleItem;
    private String mPartyName;
    private long mPartyId;
    /**
     * Photo count from the extras. The subtitle shows it, and the scroll listener stops paging
     * once the loaded list reaches it.
     */
    private long mPhotoCount;
    @InjectView(R.id.main_title)
    TypefaceTextView mTitle;
    @InjectView(R.id.sub_title)
    TypefaceTextView mSubtitle;
    /**
     * Item count seen when the last page arrived; a pending load counts as finished only after the
     * adapter grows past it.
     */
    private int previousTotal = 0;
    /**
     * True while a page request is pending. It starts true, so scrolling requests nothing before
     * the first page arrives.
     */
    private boolean loading = true;
    /**
     * How close to the end of the list, in items, the user may scroll before the next page is
     * requested.
     */
    private int visibleThreshold = 3;
    private boolean mIsAtLastPage = false;
    public static final String BUNDLE_SLUG = "slug";
    public static final String BUNDLE_PARTY_NAME = "partyName";
    public static final String BUNDLE_PARTY_ID = "partyId";
    public static final String BUNDLE_PHOTO_COUNT = "photoCount";
    /**
     * Shared with the adapter by reference, so every change here must be followed by an adapter
     * notify call.
     */
    private List<PhotoA> mPhotoList = new ArrayList<PhotoA>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_party_detail);
        ButterKnife.inject(this);
        Crashlytics.log(TAG + "ON CREATE");
        // Must run before refreshFromApi, because its callbacks use the adapter created here.
        bindViews();
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mPartySlug = extras.getString(BUNDLE_SLUG);
            mPartyName = extras.getString(BUNDLE_PARTY_NAME);
            mPhotoCount = extras.getLong(BUNDLE_PHOTO_COUNT);
            mPartyId = extras.getLong(BUNDLE_PARTY_ID);
        }
        setupToolbar();
        refreshFromApi();
    }

    private void setupToolbar() {
        // Names longer than 20 characters shrink the title: 21 to 30 characters use 14dip and over
        // 30 use 10dip. A 25-character name, for example, gets 14dip. Shorter names keep the
        // layout's size.
        if (mPartyName != null && mPartyName.length() > MEDIUM_TEXT_CUTOFF ) {
            if (mPartyName.length() > SMALL_TEXT_CUTOFF) {
                mTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP,SMALL_TEXT_SIZE);
            } else {
                mTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP,MEDIUM_TEXT_SIZE);
            }
        }
        mTitle.setText(mPartyName);
        long mPhotoCount = this.mPhotoCount;
        String photosLabel = getResources().getString(R.string.you_phhhotos);
        // Shows the count from the extras followed by the label, e.g. "12 " plus the photos
        // string.
        mSubtitle.setText(mPhotoCount + " " + photosLabel);
    }

    private void bindViews() {
        mPhotoRecyclerListView = (RecyclerView) findViewById(R.id.photos_recycler_view);
        mLayoutManager = new GridLayoutManager(this, 2);
        mPhotoRecyclerListView.setLayoutManager(mLayoutManager);
        mPhotoRecyclerAdapter = new PartyGridAdapter(this, App.getInstance(), mPhotoList);
        mPhotoRecyclerListView.setAdapter(mPhotoRecyclerAdapter);
        mPhotoRecyclerListView.setOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                super.onScrolled(recyclerView, dx, dy);
                // Skips paging after a short page, or once the loaded count equals the expected
                // photo count.
                if (!mIsAtLastPage && mPhotoCount != mPhotoList.size()) {
                    visibleItemCount = mPhotoRecyclerListView.getChildCount();
                    totalItemCount = mLayoutManager.getItemCount();
                    firstVisibleItem = mLayoutManager.findFirstVisibleItemPosition();

                    // Marks a pending load as finished once the adapter's item count has grown
                    // past previousTotal.
                    if (loading) {
                        if (totalItemCount > previousTotal) {
                            loading = false;
                            previousTotal = totalItemCount;
                        }
                    }
                    // Requests the next page when the last visible item is within visibleThreshold
                    // of the end. Example: 24 items, 6 visible, first visible 16 gives 24 - 6 =
                    // 18, which is <= 16 + 3 = 19, so page 1 is requested.
                    if (!loading && (totalItemCount - visibleItemCount)
                            <= (firstVisibleItem + visibleThreshold)) {
                        // End has been reached
                        mCurrentPage += 1;
                        loadNextPageFromApi();
                        loading = true;
                    }
                }
            }
        });

        // Each item takes one of the two columns.
        mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return 1;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            // Home closes with the slide-to-right animation, which the overridden finish also
            // applies.
            case android.R.id.home:
                finish();
                overridePendingTransition(R.anim.anim_slide_in_from_left,
                        R.anim.anim_slide_out_to_right);
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.anim_slide_in_from_left, R.anim.anim_slide_out_to_right);
    }

    @OnClick(R.id.btnBack)
    public void onBackClicked() {
        finish();
    }

    @Override
    public void onPhotoClicked(int position) {
        // position indexes mPhotoList, the same list the adapter shows.
        PhotoDetailActivity.launch(this, mPhotoList.get(position), null, null);
    }

    private void refreshFromApi() {
        // Without a slug no request is made, and the subtitle reads 0 photos.
        if (mPartySlug != null) {
            App.getApiController().partyDetail(mPartySlug, 0,
                    new ResponseListener<PartyDetail>() {
                        @Override
                        public void onResponse(PartyDetail response) {
                            // Page 0 replaces the whole list. A page shorter than PAGE_SIZE, e.g.
                            // 10 photos, stops any further paging.
                            if (response.getPhotos().length < PAGE_SIZE) {
                                mIsAtLastPage = true;
                            }
                            // Clearing loading here lets the next scroll request page 1.
                            loading = false;
                            List<PhotoA> serverPhotos = new ArrayList<PhotoA>(Arrays.asList(response.getPhotos()));
                            mPhotoList.clear();
                            mPhotoList.addAll(serverPhotos);
                            mPhotoRecyclerAdapter.notifyDataSetChanged();
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // On failure the subtitle is overwritten to show 0 photos, replacing
                            // the count from the extras.
                            mSubtitle.setText("0 " + getResources().getString(R.string.you_phhhotos));
                        }
                    });
        } else {
            mSubtitle.setText("0 " + getResources().getString(R.string.you_phhhotos));
        }
    }

    private void loadNextPageFromApi() {
        App.getApiController().partyDetail(mPartySlug, mCurrentPage,
                new ResponseListener<PartyDetail>() {
                    @Override
                    public void onResponse(PartyDetail response) {
                        if (response.getPhotos().length < PAGE_SIZE) {
                            mIsAtLastPage = true;
                        }
                        loading = false;
                        List<PhotoA> serverPhotos = new ArrayList<PhotoA>(Arrays.asList(response.getPhotos()));
                        // oldSize is read before appending so the inserted range starts at the
                        // first new item. For example, 24 loaded plus 24 new notifies positions 24
                        // to 47.
                        int oldSize = mPhotoList.size();
                        mPhotoList.addAll(serverPhotos);
                        mPhotoRecyclerAdapter.notifyItemRangeInserted(oldSize, serverPhotos.size());
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Step back so the same page is requested again on the next scroll.
                        mCurrentPage -= 1;
                        // Clearing loading allows that retry on the next scroll; previousTotal is
                        // left unchanged.
                        loading = false;
                    }
                });
    }
}

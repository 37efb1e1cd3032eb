/*
 * Vertical adapter in which each position shows one SearchPeopleListResponse as a titled
 * horizontal RecyclerView of its users, backed by a SuggestedSearchRowAdapter. Row 0 uses the
 * large photo size and every other row the small one. Binding keeps each inner adapter it creates
 * in mAdapters so that refreshAdapters can ask all of them to redraw.
 */
package com.selvivia.android.ui.search;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.selvivia.android.R;
import com.selvivia.android.model.server.responses.SearchPeopleListResponse;
import com.selvivia.android.utils.ViewUtil;

import java.util.ArrayList;
import java.util.List;

public class SuggestedUsersRecyclerAdapter extends
        RecyclerView.Adapter<SuggestedUsersRecyclerAdapter.SuggestedUsersViewHolder> {

    public class SuggestedUsersViewHolder extends RecyclerView.ViewHolder {
        @InjectView(R.id.suggested_row_title)
        TextView titleTextView;

        @InjectView(R.id.suggested_search_row_list)
        RecyclerView list;

        public SuggestedUsersViewHolder(View cardView) {
            super(cardView);
            ButterKnife.inject(this, cardView);
        }
    }

    private final Context mContext;
    private final List<SearchPeopleListResponse> mDataSet;
    private final List<SuggestedSearchRowAdapter> mAdapters;
    private final int mScreenWidth;

    /**
     * The sizes come from ViewUtil.convertToPx with the values 200/150 for row 0 and 145/109 for
     * later rows. Since 150*4/3 = 200 and 109*4/3 is about 145, each list height matches the photo
     * height its holders compute, give or take rounding.
     */
    private final int largeW;
    private final int smallW;


    private final int largeH;
    private final int smallH;

    public SuggestedUsersRecyclerAdapter(Context c, int screenWidth, List<SearchPeopleListResponse> data) {
        mContext = c;
        mDataSet = data;
        mScreenWidth = screenWidth;
        mAdapters = new ArrayList<>();

        // calculate dimensions
        largeH = ViewUtil.convertToPx(200, mContext.getResources());
        smallH = ViewUtil.convertToPx(145,mContext.getResources());

        largeW = ViewUtil.convertToPx(150, mContext.getResources());
        smallW = ViewUtil.convertToPx(109, mContext.getResources());

    }

    @Override
    public SuggestedUsersViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.suggested_user_search_row, viewGroup, false);
        return new SuggestedUsersViewHolder(v);
    }

    @Override
    public void onBindViewHolder(SuggestedUsersViewHolder suggestedUsersViewHolder, int i) {

        // An index beyond the data leaves the holder unbound instead of throwing.
        if (i >= mDataSet.size()) {
            return;
        }

        SearchPeopleListResponse singleResponse = mDataSet.get(i);
        suggestedUsersViewHolder.titleTextView.setText(singleResponse.title);

        // A new inner adapter is created on each bind, so a recycled holder gets fresh data for
        // its new position.
        SuggestedSearchRowAdapter roundupAdapter = new SuggestedSearchRowAdapter(
                suggestedUsersViewHolder.list.getContext(), singleResponse.users, getPhotoWidth(mScreenWidth, i));
        LinearLayoutManager layoutManager = new LinearLayoutManager(suggestedUsersViewHolder.list.getContext());

        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);

        // The cast requires the nested list's parent to be a LinearLayout. The list spans the
        // given screen width and is as tall as one photo of this row's size.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)suggestedUsersViewHolder.list.getLayoutParams();
        params.width = mScreenWidth;
        params.height = getPhotoHeight(i);

        suggestedUsersViewHolder.list.setLayoutParams(params);
        suggestedUsersViewHolder.list.setLayoutManager(layoutManager);
        suggestedUsersViewHolder.list.setNestedScrollingEnabled(true);
        suggestedUsersViewHolder.list.setAdapter(roundupAdapter);

        suggestedUsersViewHolder.list.setVisibility(View.VISIBLE);
        // Every bound adapter is appended, so the list grows with each bind, including rebinds of
        // the same position.
        mAdapters.add(roundupAdapter);
    }

    /**
     * Notifies every inner adapter created so far, including ones whose rows have since been
     * rebound.
     */
    public void refreshAdapters() {
        for (SuggestedSearchRowAdapter adapter : mAdapters) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * The result depends only on the index; screenWidth does not change it.
     */
    private int getPhotoWidth(int screenWidth, int index) {
        return index == 0 ? largeW : smallW;
    }

    private int getPhotoHeight(int index) {
        return index == 0 ? largeH : smallH;
    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

}

/*
 * Feeds a RecyclerView a suggested-friends list whose first row is a fixed title and whose
 * remaining rows come from a list of items, each either a person or a section header. Every
 * adapter position above zero maps to list index position minus one, so the count, type, id and
 * bind methods all apply that shift. Person rows send follow taps to the listener given at
 * construction, and their margins and text padding are set at bind time.
 */
package com.selvivia.android.ui.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.selvivia.android.R;
import com.selvivia.android.ui.findfriends.FindFriendsItem;
import com.selvivia.android.ui.widget.SelviviaImage;
import com.selvivia.android.utils.ViewUtil;

import java.util.List;

public class FindFriendsRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Context mContext;
    private List<FindFriendsItem> mData;
    private final Resources mResources;
    private final SuggestedFriendsListListener mListener;
    /**
     * Top margin for every person row and bottom margin for all but the last; computed once by
     * passing 5 to ViewUtil.convertToPx.
     */
    private final int defaultPersonPadding;
    /**
     * Shown by the title row; it is set on the text view once, when the title holder is created.
     */
    private final SpannableStringBuilder titleText;

    public FindFriendsRecyclerAdapter(Context context, List<FindFriendsItem> myDataSet, SuggestedFriendsListListener listener, SpannableStringBuilder title) {
        mContext = context;
        mData = myDataSet;
        mResources = mContext.getResources();
        mListener = listener;
        defaultPersonPadding = ViewUtil.convertToPx(5, mResources);
        titleText = title;
        // Row identity comes from getItemId, so item ids must be unique and must differ from the
        // title row's -4.
        setHasStableIds(true);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        RecyclerView.ViewHolder holder;

        // Type -1 is the title row from getItemViewType; type 1 means a person, and any other item
        // type gets the header layout.
        if (viewType == -1) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.suggested_friends_toolbar, parent, false);
            holder = new TitleViewHolder(v);
        }else if (viewType == 1) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.person_friend_row, parent, false);
            holder = new PersonViewHolder(v);
        } else {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.header_friend_row, parent, false);
            holder = new HeaderViewHolder(v);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Position 0 is the title, which its constructor has already filled; every other position
        // reads the item one index earlier, e.g. position 3 binds mData.get(2).
        if(position == 0){
            bindTitle();
        }else{
            FindFriendsItem item = mData.get(position - 1);
            if(holder.getItemViewType() == 1) {
                bindPerson((PersonViewHolder) holder, item, mListener, position);
            }else {
                bindHeader((HeaderViewHolder) holder, item, position);
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 reports -1, which onCreateViewHolder maps to the title layout; other
        // positions report their item's own type.
        return position == 0 ? -1 : mData.get(position-1).getType();
    }

    @Override
    public int getItemCount() {
        // One extra row for the title, so an empty list still shows the title alone.
        return mData.size()+1;
    }

    @Override
    public long getItemId(int position) {
        return position == 0 ? -4 : mData.get(position-1).getId();
    }

    public class PersonViewHolder extends RecyclerView.ViewHolder {
        @InjectView(R.id.person_primary_text) public TextView primaryText;
        @InjectView(R.id.person_secondary_text) public TextView secondaryText;
        @InjectView(R.id.person_photo) public SelviviaImage selviviaImage;
        @InjectView(R.id.connectButton) public Button connectButton;
        @InjectView(R.id.okButton) public Button okButton;
        public View rootView;

        public PersonViewHolder(View v) {
            super(v);
            rootView = v;
            ButterKnife.inject(this, rootView);
        }
    }

    public class TitleViewHolder extends RecyclerView.ViewHolder {
        @InjectView(R.id.main_title) TextView mMainTitle;


        public TitleViewHolder(View v) {
            super(v);

            ButterKnife.inject(this, v);
            // LinkMovementMethod lets clickable spans inside the title text respond to taps.
            mMainTitle.setMovementMethod(LinkMovementMethod.getInstance());
            mMainTitle.setText(titleText);
        }
    }

    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        @InjectView(R.id.header_label) TextView headerText;
        View rootView;

        public HeaderViewHolder(View v) {
            super(v);
            rootView = v;
            ButterKnife.inject(this, v);
        }
    }

    ///////////////////////////////////////////
    //             Helpers
    ///////////////////////////////////////////

    public void bindPerson(
            final PersonViewHolder holder,
            final FindFriendsItem item,
            final SuggestedFriendsListListener listener,
            final int position) {
        holder.primaryText.setText(item.getPrimaryText());
        holder.secondaryText.setText(item.getSecondaryText());

        if(item.getAvatarUrl() != null) {
            holder.selviviaImage.animate(item.getAvatarUrl(), "", 60);
        } else {
            // A recycled row would otherwise keep the previous person's photo.
            holder.selviviaImage.clearImage();
        }

        // A fresh listener on each bind captures this holder and item, so a recycled row reports
        // the person it currently shows.
        holder.connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onFollowClicked(holder, item);
            }
        });

        // Followees get no buttons; others see only the connect button, and the OK button stays
        // hidden either way.
        if(item.isFollowee()){
            holder.connectButton.setVisibility(View.GONE);
            holder.okButton.setVisibility(View.GONE);
        }else{
            holder.connectButton.setVisibility(View.VISIBLE);
            holder.okButton.setVisibility(View.GONE);
        }

        // The position is the adapter position, so the last row is the one whose position equals
        // mData.size().
        setPersonPadding(position, holder.rootView);

        Rect textBounds = new Rect();

        // Empty text is not measured, which leaves textBounds.top at 0 for the padding below.
        if(holder.primaryText.getText().length() > 0) {
            holder.primaryText
                    .getPaint()
                    .getTextBounds(holder.primaryText.getText().toString(), 0, holder.primaryText.getText().length() - 1, textBounds);
        }

        double ascent = holder.primaryText.getPaint().getFontMetrics().ascent;

        // Pulls the text up by the gap between the font ascent and the measured glyph top: ascent
        // -22.0 and top -16 give 1 + (int)(-6.0) = -5. Font padding is switched off so it is not
        // added back.
        holder.primaryText.setPadding(0, 1 + (int) (ascent - textBounds.top), 0, 0);
        holder.primaryText.setIncludeFontPadding(false);
    }

    private void setPersonPadding(int position, View viewToPad) {
        // The last row gets a larger bottom margin, from ViewUtil.convertToPx(70, ...); every
        // other row gets the default at top and bottom. The cast holds because the row was
        // inflated against the RecyclerView parent.
        if(position == mData.size()){
            int padding = ViewUtil.convertToPx(70, mResources);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) viewToPad.getLayoutParams();
            params.setMargins(0, defaultPersonPadding, 0, padding);
            viewToPad.setLayoutParams(params);
        }else{
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) viewToPad.getLayoutParams();
            params.setMargins(0, defaultPersonPadding, 0, defaultPersonPadding);
            viewToPad.setLayoutParams(params);
        }
    }

    private void bindTitle(){

    }

    public void bindHeader(HeaderViewHolder holder, FindFriendsItem item, int position) {
        holder.headerText.setText(item.getPrimaryText());

        // A header at adapter position 0 gets top padding of the default padding plus the toolbar
        // height; others get only the default, while left, right and bottom padding are kept.
        if(position == 0) {
            holder.rootView.setPadding(
                    holder.rootView.getPaddingLeft(),
                    mResources.getDimensionPixelOffset(R.dimen.default_padding)
                            + mResources.getDimensionPixelOffset(R.dimen.toolbar_height),
                    holder.rootView.getPaddingRight(),
                    holder.rootView.getPaddingBottom());
        }else{
            holder.rootView.setPadding(
                    holder.rootView.getPaddingLeft(),
                    mResources.getDimensionPixelOffset(R.dimen.default_padding),
                    holder.rootView.getPaddingRight(),
                    holder.rootView.getPaddingBottom());
        }
    }

    //
    // Listeners
    //
    public interface SuggestedFriendsListListener {
        void onFollowClicked(PersonViewHolder holder, FindFriendsItem item);
    }

}

/*
 * Lists hashtag search results in a RecyclerView, one row per tag showing its name upper-cased
 * after a leading # and its count. Taps on a row reach the TagListener only while it is still
 * reachable, because the adapter holds it through a weak reference.
 */
package com.selvivia.android.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.selvivia.android.R;
import com.selvivia.android.model.server.responses.HashTagListSearchResponse;
import com.selvivia.android.ui.RootViewHolder;

import java.lang.ref.WeakReference;
import java.util.List;

public class HashTagSearchResultAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<HashTagListSearchResponse.HashTag> mData;
    private Context mContext;
    /**
     * Weak so the adapter does not keep the listener alive; once it is collected, row taps do
     * nothing.
     */
    private WeakReference<TagListener> mListenerReference;

    public HashTagSearchResultAdapter(Context context, List<HashTagListSearchResponse.HashTag> myDataSet, TagListener listener){
        mData = myDataSet;
        mContext = context;
        mListenerReference = new WeakReference<>(listener);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.hash_tag_result_row, parent, false);
        return new NotificationViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final HashTagListSearchResponse.HashTag hashTag = mData.get(position);
        NotificationViewHolder notificationViewHolder = ((NotificationViewHolder) holder);
        // A tag named travel shows as #TRAVEL. The count is turned into text by string
        // concatenation, e.g. 42 becomes "42", because setText with an int would be read as a
        // resource id.
        notificationViewHolder.tagTextView.setText("#" + hashTag.name.toUpperCase());
        notificationViewHolder.countTextView.setText(
                "" + hashTag.count);

        // Set on every bind so the listener captures the tag this recycled row now shows.
        notificationViewHolder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListenerReference.get() != null) {
                    mListenerReference.get().onTagClicked(hashTag);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    public class NotificationViewHolder extends RecyclerView.ViewHolder implements RootViewHolder {


        @InjectView(R.id.tag_text_view)
        TextView tagTextView;
        @InjectView(R.id.count_text_view)
        TextView countTextView;

        private final View rootView;

        public NotificationViewHolder(View v) {
            super(v);
            this.rootView = v;
            ButterKnife.inject(this, v);
        }

        @Override
        public View getRootView() {
            return rootView;
        }
    }

    public interface TagListener{
        void onTagClicked(HashTagListSearchResponse.HashTag hashTag);
    }
}

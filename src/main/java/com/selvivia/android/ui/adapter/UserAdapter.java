/*
 * A RecyclerView adapter that shows users as fixed-size avatar cards labelled with their
 * usernames. onBindViewHolder stores the username as the avatar's tag, and the click handler set
 * up once per holder reads it back. That way one listener per holder reports whichever user is
 * currently bound to it.
 */
package com.selvivia.android.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.selvivia.android.R;
import com.selvivia.android.model.User;
import com.selvivia.android.ui.widget.SelviviaImage;

import java.util.List;

public class UserAdapter extends RecyclerView.Adapter<UserAdapter.ViewHolder> {
    private List<User> mDataset;
    private Context mContext;
    private UserAdapterListener mListener;

    public interface UserAdapterListener{
        void onUserClicked(String userName);
    }

    /**
     * This is a non-static inner class so its click handler can reach the adapter's mListener.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public SelviviaImage mAvatar;

        public ViewHolder(View v) {
            super(v);
            mAvatar = (SelviviaImage)v.findViewById(R.id.photo);
            mAvatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The tag is the username set in onBindViewHolder, so the cast to String holds
                    // for any bound holder.
                    mListener.onUserClicked((String)view.getTag());
                }
            });
        }
    }

    public UserAdapter(Context context, List<User> myDataset, UserAdapterListener listener) {
        mContext = context;
        mDataset = myDataset;
        mListener = listener;
    }

    @Override
    public UserAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                     int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_photo, parent, false);
        ViewHolder vh = new ViewHolder(v);

        // The card is 125 by 166 dp, converted to pixels. At a density of 2.0 that is 250 by 332
        // px.
        LinearLayout.LayoutParams cellParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cellParams.width = convertToPx(125);
        cellParams.height = convertToPx(166);
        vh.mAvatar.setLayoutParams(cellParams);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        User user = mDataset.get(position);
        holder.mAvatar.setShowIdTag(true);
        holder.mAvatar.setIdTagText(user.getUserName());
        // The old image is cleared before the new load, so a recycled holder does not show the
        // previous user's picture while the new one arrives.
        holder.mAvatar.clearImage();
        holder.mAvatar.animate(user.getWebpUrl(), user.getUserName(), 250);
        holder.mAvatar.setTag(user.getUserName());
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    /**
     * Converts dp to px by multiplying by the display density and adding 0.5 before the int cast,
     * so the value rounds to the nearest pixel. For example, 125 at density 1.5 gives 187.5 + 0.5,
     * which becomes 188.
     */
    public int convertToPx(int val){
        int convertedVal;
        float scale = mContext.getResources().getDisplayMetrics().density;
        convertedVal = (int) (val * scale + 0.5f);

        return convertedVal;
    }
}

/*
 * Supplies the cells of a photo list in which every cell is half the screen width and four thirds
 * as tall as it is wide. Each bound cell stores its position as the photo view's tag, and the
 * click listener set up in the holder reads that tag to report which photo was tapped. The image
 * load starts only when a cell is attached to the window and is cleared when it is detached, so
 * off-screen cells do not hold images. The first two positions get a top inset equal to the
 * toolbar height.
 */
package com.selvivia.android.ui.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.selvivia.android.R;
import com.selvivia.android.model.PhotoA;
import com.selvivia.android.ui.widget.SelviviaImage;

import java.util.List;

public class PartyGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int ITEM_VIEW_TYPE_ITEM = 1;
    private List<PhotoA> mDataSet;
    private final Context mContext;
    private final Resources mResources;
    private PartyGridListener mListener;

    public PartyGridAdapter(PartyGridListener listener, Context context, List<PhotoA> myDataset) {
        mDataSet = myDataset;
        mContext = context;
        mResources = context.getResources();
        mListener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_party_grid, parent, false);
        return new ViewHolderItem(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        ViewHolderItem vhi = (ViewHolderItem) viewHolder;
        setupPadding(vhi, position);
        // The click listener in ViewHolderItem casts this tag to Integer, so it must be set on
        // every bind, or a recycled cell would report its old index.
        vhi.photo.setTag(position);

    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    @Override
    public int getItemViewType(int position) {
        return ITEM_VIEW_TYPE_ITEM;
    }

    private void setupPadding(ViewHolderItem viewHolder, int position) {
        // Positions 0 and 1 sit under the toolbar. Every other position is reset to zero because a
        // recycled holder may still carry the inset from an earlier top row.
        if (position == 0 || position == 1) {
            viewHolder.rootView.setPadding(0,mResources.getDimensionPixelOffset(R.dimen.toolbar_height),0,0);
        } else {
            viewHolder.rootView.setPadding(0, 0, 0, 0);
        }
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        // getPosition() can be negative or past the end when the holder has no current slot in the
        // data, so the photo is looked up only while it is in range.
        if (holder != null && holder.getPosition() >= 0 && holder.getPosition() < mDataSet.size()) {
            PhotoA photo = mDataSet.get(holder.getPosition());
            ViewHolderItem item = (ViewHolderItem) holder;
            item.photo.animate(photo.getWebpUrl(), photo.getSlug(), 375);
        }
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        if (holder != null) {
            try {
                ViewHolderItem item = (ViewHolderItem) holder;
                // Any exception from the cast or from clearing the image is swallowed, so
                // detaching never fails.
                item.photo.clearImage();
            } catch (Exception e) {
                // ignore
            }
        }
    }


    public class ViewHolderItem extends RecyclerView.ViewHolder {
        public View rootView;
        public SelviviaImage photo;

        public ViewHolderItem(View v) {
            super(v);
            WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int width = size.x;
            int width_halved = width/2;
            // For example, a width of 1080 px gives a cell width of 540 and a height of 540 * 4 /
            // 3 = 720.
            int height = width_halved * 4 / 3;
            LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(width_halved, height);
            rootView = v;
            photo = (SelviviaImage) v.findViewById(R.id.photo);
            photo.setLayoutParams(imageParams);
            photo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mListener.onPhotoClicked((Integer) view.getTag());
                }
            });

        }
    }

    public interface PartyGridListener {
        void onPhotoClicked(int index);
    }


}

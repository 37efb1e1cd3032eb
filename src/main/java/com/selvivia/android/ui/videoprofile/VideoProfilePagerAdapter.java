/*
 * Supplies ViewPager pages, one per photo, each a holder whose image is sized to the screen height
 * and centred horizontally. A new holder is inflated only when the recycle queue is empty.
 * destroyItem clears a page's image, detaches the page and queues its holder for the next
 * instantiateItem. Every inflated holder is also kept in a list so cleanup() can release all of
 * them. The page object handed to the pager is the holder's root view, which carries the holder as
 * its tag so destroyItem can find it.
 */
package com.selvivia.android.ui.videoprofile;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.crashlytics.android.Crashlytics;
import com.selvivia.android.R;
import com.selvivia.android.model.PhotoA;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * The Pager adapter for the Video Profile Activity
 */
public class VideoProfilePagerAdapter extends PagerAdapter {
    private final LayoutInflater layoutInflater;
    private List<PhotoA> mData;
    /**
     * Holders of destroyed pages, reused first in, first out.
     */
    private Queue<VideoProfileImageViewHolder> mRecycledViews;
    private final int mScreenHeight;
    private final int mScreenWidth;

    private final WeakReference<VideoProfileActivity> activityRef;
    /**
     * Every holder ever inflated, whether recycled or not, kept for cleanup().
     */
    private List<VideoProfileImageViewHolder> mViewHolders = new ArrayList<>();

    public VideoProfilePagerAdapter(VideoProfileActivity c, int screenH, int screenW) {
        this.layoutInflater = LayoutInflater.from(c);
        this.activityRef = new WeakReference<>(c);
        this.mData = new ArrayList<>();
        this.mRecycledViews = new LinkedList<>();
        mScreenHeight = screenH;
        mScreenWidth = screenW;
    }

    private VideoProfileImageViewHolder getView(int position, ViewPager pager){
        VideoProfileImageViewHolder holder;
        if (mRecycledViews.isEmpty()) {
            View v = layoutInflater.inflate(R.layout.video_profile_page, pager, false);
            holder = new VideoProfileImageViewHolder(v, mScreenWidth, mScreenHeight);
            mViewHolders.add(holder);
        } else {
            holder = mRecycledViews.remove();
        }
        return holder;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ViewPager pager = (ViewPager) container;
        VideoProfileImageViewHolder viewHolder = getView(position, pager);
        // The activity is read through a weak reference; if it has gone, bind leaves the holder
        // unbound.
        viewHolder.bind(mData.get(position), activityRef.get());
        pager.addView(viewHolder.rootView);
        return viewHolder.rootView;
    }

    public void setData(List<PhotoA> data) {
        mData = data;
        notifyDataSetChanged();
    }

    public List<PhotoA> getData() {
        return mData;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View theView = (View) object;
        // The tag set in the holder constructor maps the view back to its holder.
        VideoProfileImageViewHolder holder = (VideoProfileImageViewHolder) theView.getTag();
        holder.mainImage.clearImage();
        ((ViewGroup) theView.getParent()).removeView(theView);
        mRecycledViews.add((VideoProfileImageViewHolder) theView.getTag());
    }

    public void cleanup() {
        for (VideoProfileImageViewHolder holder : mViewHolders) {
            holder.cleanup();
        }
        mViewHolders.clear();
    }

    @Override
    public int getItemPosition(Object object) {
        // Returning POSITION_NONE makes the pager treat every page as gone after
        // notifyDataSetChanged, so setData rebuilds all visible pages through destroyItem and
        // instantiateItem.
        return POSITION_NONE;
    }

    public static class VideoProfileImageViewHolder extends RecyclerView.ViewHolder {
        private PhotoA mPhoto;
        @InjectView(R.id.video_profile_image)
        ProfileAnimatedImageView mainImage;
        public View rootView;
        private final int mScreenW;
        private final int mScreenH;

        public VideoProfileImageViewHolder(View itemView, int w, int h) {
            super(itemView);
            ButterKnife.inject(this, itemView);
            rootView = itemView;
            rootView.setTag(this);
            mScreenW = w;
            mScreenH = h;
        }

        public void bind(PhotoA photo, Activity activity){
            if (activity != null) {
                mPhoto = photo;
                setupParams();
                // A photo without a webp url is logged to Crashlytics instead of being shown.
                if (mPhoto.getWebpUrl()!=null) {
                    mainImage.setVideoProfilePhoto(mPhoto);
                } else {
                    // guard against empty key
                    Crashlytics.logException(
                            new RuntimeException(
                                    "empty key setVideoProfilePhoto: " + mPhoto.getId()
                            ));
                }
            }
        }

        /**
         * Sizes the image to a 3:4 frame of full screen height and shifts it so its centre lines
         * up with the screen centre: on a screen 1920 high and 1080 wide the width is 1440 and the
         * translation is (1440 - 1080) / -2 = -180 pixels.
         */
        private void setupParams(){
            ViewGroup.LayoutParams photoParams = mainImage.getLayoutParams();
            // Both variables hold what getLayoutParams returns for the same view.
            ViewGroup.LayoutParams containerParams = mainImage.getLayoutParams();
            containerParams.width = (int)((float)mScreenH * .75);
            containerParams.height = mScreenH;
            mainImage.setLayoutParams(containerParams);

            photoParams.height = mScreenH;
            photoParams.width = (int)((float)mScreenH * .75);
            mainImage.setLayoutParams(photoParams);

            int mHorizontalTranslation = (int) (((float) photoParams.width - mScreenW) / -2f);
            mainImage.setTranslationX(mHorizontalTranslation);
        }

        public void cleanup() {
            mainImage.cleanup();
        }
    }
}

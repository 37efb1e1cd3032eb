/*
 * Pages through party photos full screen, one per page, and shows upload progress for photos still
 * being sent. instantiateItem takes a holder from a recycle queue or inflates a new one, then
 * binds it to the photo at that position; destroyItem clears the image and queues the holder
 * again. Each holder registers on the default EventBus when it is created and reacts to progress
 * events for its own upload id, so cleanup must run to unregister them. Holders report a
 * cancel-removal or a finished upload back to the adapter, which drops the item or resumes
 * playback on the activity.
 */
package com.selvivia.android.parties;

import android.app.Activity;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.selvivia.android.R;
import com.selvivia.android.model.events.PartyUploadProgressEvent;
import com.selvivia.android.model.server.responses.PartySelvivia;
import com.selvivia.android.ui.videoprofile.VideoProfileActivity;
import com.selvivia.android.ui.widget.PartyImage;
import com.selvivia.android.ui.widget.SelviviaImage;
import com.selvivia.android.ui.widget.SimpleProgressView;
import com.selvivia.android.utils.ViewUtil;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class PartyPagerAdapter extends PagerAdapter
        implements PartyViewerViewBinder.RemoveItemListener {
    private final LayoutInflater layoutInflater;
    private View mLastUploadBar;
    /**
     * Vertical offset for upload sections, stored negated by setTranslationY and applied to each
     * page as it is bound.
     */
    private int mTranslation;
    private List<PartySelvivia> mData;
    /**
     * The activity is held weakly; once it is gone, bind receives null and binds nothing.
     */
    private final WeakReference<PartyViewerActivity> activityRef;
    private final long hostID;
    /**
     * Holders whose pages were destroyed; they are reused first in, first out before any new page
     * is inflated.
     */
    private Queue<PartyImageViewHolder> mRecycledViews;
    private final int mScreenHeight;
    private final int mScreenWidth;
    private final int mPrivacyColor;
    private final int mCanceledColor;
    private final int mTagSpacing;
    /**
     * Every holder ever inflated, whether on screen or queued; cleanup and isItemLoaded walk this
     * list.
     */
    private List<PartyImageViewHolder> mViewHolders = new ArrayList<>();

    public PartyPagerAdapter(
            PartyViewerActivity activity,
            long hostID, int screenH, int screenW, int privacyColor) {
        this.layoutInflater = LayoutInflater.from(activity);
        this.activityRef = new WeakReference<PartyViewerActivity>(activity);
        this.mData = new ArrayList<PartySelvivia>();
        this.hostID = hostID;
        this.mRecycledViews = new LinkedList<>();
        this.mScreenHeight = screenH;
        this.mScreenWidth = screenW;
        this.mPrivacyColor = privacyColor;
        this.mCanceledColor = activity.getResources().getColor(R.color.upload_error);
        // Six dp converted to pixels, used as the tag's base horizontal offset in setupParams.
        this.mTagSpacing = ViewUtil.convertToPx(6, activity.getResources());
    }

    private PartyImageViewHolder getView(int position, ViewPager pager) {
        PartyImageViewHolder holder;
        if (mRecycledViews.isEmpty()) {
            View v = layoutInflater.inflate(R.layout.party_viewer_page, pager, false);
            holder = new PartyImageViewHolder(
                    v, mPrivacyColor, mCanceledColor, hostID, mScreenWidth, mScreenHeight, mTagSpacing, this);
            // Only newly inflated holders are recorded, so each holder appears in the list once.
            mViewHolders.add(holder);
        } else {
            holder = mRecycledViews.remove();
        }
        return holder;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ViewPager pager = (ViewPager) container;
        final PartyImageViewHolder viewHolder = getView(position, pager);
        viewHolder.bind(mData.get(position), mTranslation, activityRef.get());

        pager.addView(viewHolder.rootView);
        // The root view itself is the page key: isViewFromObject compares it by identity, and
        // destroyItem reads the holder back from its tag.
        return viewHolder.rootView;
    }

    /**
     * Replaces the list reference without notifying; ViewPager expects notifyDataSetChanged after
     * the count changes.
     */
    public void setData(List<PartySelvivia> data) {
        this.mData = data;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view == o;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View theView = ((View) object);
        // The holder's constructor put this tag on its root view.
        PartyImageViewHolder holder = (PartyImageViewHolder) theView.getTag();
        // Clearing the image before queueing keeps a reused page from showing the old photo.
        holder.mainImage.clearImage();
        ViewGroup parent = (ViewGroup) theView.getParent();
        parent.removeView(theView);
        mRecycledViews.add(holder);
    }

    /**
     * Unregisters every inflated holder from EventBus, queued ones included, then forgets them
     * all; holders still in use stop receiving progress events.
     */
    public void cleanup() {
        for (PartyImageViewHolder holder : mViewHolders) {
            holder.cleanup();
        }
        mViewHolders.clear();
    }

    @Override
    public void removeThisItem(PartySelvivia itemToRemove) {
        // A holder calls this when cancel is tapped on an already canceled upload; because
        // getItemPosition returns POSITION_NONE, notifyDataSetChanged rebuilds every page.
        mData.remove(itemToRemove);
        notifyDataSetChanged();
    }

    @Override
    public void uploadFinished() {
        // The activity may already be gone, since it is held weakly.
        if (activityRef.get() != null) {
            activityRef.get().resumePlayback();
        }
    }

    /**
     * Keeps the views and state of one page: the photo it shows, that photo's upload id, and the
     * listener it reports back to.
     */
    public static class PartyImageViewHolder extends RecyclerView.ViewHolder {
        public View rootView;
        @InjectView(R.id.upload_section)
        View uploadSectionContainer;
        @InjectView(R.id.status_progress_bar)
        SimpleProgressView uploadProgressView;
        @InjectView(R.id.new_photo)
        SelviviaImage newPhoto;
        @InjectView(R.id.party_image)
        PartyImage mainImage;
        @InjectView(R.id.upload_cancel)
        View uploadCancelButton;
        @InjectView(R.id.status_message)
        TextView uploadStatusTextView;
        @InjectView(R.id.upload_retry)
        View retryView;
        private PartySelvivia partySelvivia;
        private String uploadId;
        private final int mPrivacyColor;
        private final long hostID;
        private final int mScreenW;
        private final int mScreenH;
        /**
         * The listener is the adapter, held weakly so the holder does not keep it alive.
         */
        private final WeakReference<PartyViewerViewBinder.RemoveItemListener> mListenerRef;
        private final int mCanceledColor;
        private final int mTagSpacing;
        private boolean isCanceledLocally = false;

        public PartyImageViewHolder(View itemView, int privC, int cancelC, long host, int w, int h,
                                    int tagSpacing, PartyViewerViewBinder.RemoveItemListener listener) {
            super(itemView);
            ButterKnife.inject(this, itemView);
            this.rootView = itemView;
            // The tag lets destroyItem get back from a page view to its holder.
            rootView.setTag(this);
            this.mPrivacyColor = privC;
            this.mCanceledColor = cancelC;
            this.hostID = host;
            // Stays registered for the holder's whole life, including while it is queued; only
            // cleanup unregisters it.
            EventBus.getDefault().register(this);
            this.mScreenW = w;
            this.mScreenH = h;
            this.mTagSpacing = tagSpacing;
            this.mListenerRef = new WeakReference<>(listener);
        }

        public void bind(PartySelvivia partySelvivia, int translation, Activity activity) {
            // With no activity nothing changes, so the page keeps whatever it showed before.
            if (activity != null) {
                this.partySelvivia = partySelvivia;
                isCanceledLocally = false;
                setupParams(partySelvivia);
                // The upload id is replaced during the same bind, so later progress events match
                // this photo and not the one previously bound to this holder.
                setUploadId(partySelvivia);
                bindUploadSection(partySelvivia, translation);
                boolean isPreview = mainImage.setPartyPhoto(
                        partySelvivia, mPrivacyColor);


                // The upload strip shows only when setPartyPhoto reports a preview and the photo
                // is not uploaded yet.
                uploadSectionContainer.setVisibility(isPreview && !partySelvivia.isUploaded ? View.VISIBLE : View.GONE);
                mainImage.showPartyPhotoName(
                        partySelvivia.owner.getUsername(),
                        partySelvivia.owner.getOwnerId() == hostID ? true : false);

                long userId = partySelvivia.owner.getOwnerId();
                String username = partySelvivia.owner.getUsername();
                String avatarUrl = partySelvivia.owner.getWebpUrl();
                // Tapping the owner tag opens the owner's video profile; the listener is replaced
                // on each bind.
                mainImage.getPartyTag().setOnClickListener(new LaunchProfileOnClickedListener(activity,
                        userId, username, avatarUrl));
            }
        }

        private boolean isCaptionPhoto(PartySelvivia photo) {
            return photo.caption != null && !photo.caption.isEmpty();
        }

        private void setupParams(PartySelvivia photo) {
            ViewGroup.LayoutParams photoParams = mainImage.getImageLayoutParams();
            ViewGroup.LayoutParams containerParams = mainImage.getLayoutParams();

            // Example for a caption photo on a 1080 by 1920 screen: the container fills the
            // screen, and the photo is 1080 by 1440, shifted down 240 to sit centered vertically.
            if (isCaptionPhoto(photo)) {
                containerParams.width = mScreenW;
                containerParams.height = mScreenH;
                mainImage.setLayoutParams(containerParams);

                photoParams.width = mScreenW;
                photoParams.height = (int)(mScreenH * 3.0f / 4.0f);

                mainImage.setImageLayoutParams(photoParams);

                mainImage.setImageTranslationY((mScreenH - photoParams.height) / 2);
                mainImage.setImageTranslationX(0);
                mainImage.setTagTranslationX(mTagSpacing);
                mainImage.setSpinnerTranslationX(0);
            } else {
                // Other photos fill the height at 3:4. On 1080 by 1920 the container and photo are
                // 1440 wide, the image and spinner shift left by 180 to center on the screen, and
                // the tag shifts by the spacing minus 360.
                containerParams.width = (int)(mScreenH * 0.75f);
                containerParams.height = mScreenH;
                mainImage.setLayoutParams(containerParams);

                photoParams.height = mScreenH;
                photoParams.width = (int)(mScreenH * 0.75f);
                mainImage.setImageLayoutParams(photoParams);

                int tagTranslation = (int)((photoParams.width - mScreenW) / -1.0f);
                mainImage.setTagTranslationX(mTagSpacing + tagTranslation);

                mainImage.setSpinnerTranslationX((int)((photoParams.width - mScreenW) / -2.0f));
                mainImage.setImageTranslationX((int)((photoParams.width - mScreenW) / -2.0f));
                mainImage.setImageTranslationY(0);
            }
        }

        /**
         * EventBus keeps registered subscribers, so without this the holder stays reachable and
         * keeps getting events.
         */
        public void cleanup() {
            EventBus.getDefault().unregister(this);
            mainImage.cleanup();
        }

        private void bindUploadSection(PartySelvivia partySelvivia, int translation) {
            // Set on every bind, so recycled pages pick up the latest offset from setTranslationY.
            uploadSectionContainer.setTranslationY(translation);

            // The preview image loads only while the upload is still pending.
            if (partySelvivia.preview != null && !partySelvivia.isUploaded) {
                newPhoto.animate(partySelvivia.preview, "lsug");
            }

            if (partySelvivia.isCanceled) {
                setupCanceledUploadSection();
            } else {
                setupActiveUploadSection();
            }
        }

        private void setupCanceledUploadSection() {
            uploadStatusTextView.setText(
                    uploadStatusTextView.getResources().getString(R.string.upload_cancelled));
            uploadSectionContainer.setBackgroundColor(mCanceledColor);
            retryView.setVisibility(View.VISIBLE);
        }

        private void setupActiveUploadSection() {
            uploadStatusTextView.setText(uploadStatusTextView.getResources().getString(R.string.working));
            uploadSectionContainer.setBackgroundColor(mPrivacyColor);
            retryView.setVisibility(View.GONE);
        }

        /**
         * Unlike the canceled and active states, this one also sets the text color to black.
         */
        private void setupUploadingSection() {
            uploadStatusTextView.setText(uploadStatusTextView.getResources().getString(R.string.label_uploading));
            uploadStatusTextView.setTextColor(Color.BLACK);
            uploadSectionContainer.setBackgroundColor(mPrivacyColor);
            retryView.setVisibility(View.GONE);
        }

        /**
         * Example: at 75 the text becomes the uploading label followed by " %75".
         */
        private void updateUploadPercentage(int percentage) {
            uploadStatusTextView.setText(uploadStatusTextView.getResources().getString(R.string.label_uploading)
                    + " %" + percentage);
        }

        public void setUploadId(PartySelvivia selvivia) {
            this.uploadId = selvivia.uploadID;
        }

        public void onEventMainThread(PartyUploadProgressEvent event) {
            // Ignores events for other uploads, and ignores all events when this photo has no
            // upload id; bind resets the local-cancel flag to false.
            if (!isCanceledLocally && uploadId != null && uploadId.equals(event.mUploadId)) {
                showProgress(event.percentage);
                // Up to 50 only the bar moves; above 50 the status switches to the uploading label
                // with the percentage.
                if (event.percentage > 50) {
                    setupUploadingSection();
                    updateUploadPercentage(event.percentage);
                }

                // At 100 the bar's container is hidden and the listener is told once: isUploaded
                // guards the call and is then set, so later 100 events do not repeat it.
                if (event.percentage == 100) {
                    ((View)uploadProgressView.getParent()).setVisibility(View.GONE);
                    if (mListenerRef.get() != null && !partySelvivia.isUploaded) {
                        mListenerRef.get().uploadFinished();
                    }
                    partySelvivia.isUploaded = true;
                }
            }
        }

        private void showProgress(final int percentage) {
            uploadProgressView.setVisibility(View.VISIBLE);
            uploadProgressView.setProgress(percentage);
        }

        /**
         * Rebuilds the section at offset 0 rather than at the adapter's translation, then runs a
         * copy of the stored task and stores that copy, so a later cancel targets the running one.
         */
        @OnClick(R.id.upload_retry)
        public void onRetry() {
            partySelvivia.isCanceled = false;
            bindUploadSection(partySelvivia, 0);
            PartyUploadTask task = ((PartyUploadTask) partySelvivia.partyUploadTask).copy();
            partySelvivia.partyUploadTask = task;
            task.execute();
        }

        /**
         * The first tap cancels the task and shows the canceled state with retry. A tap while
         * already canceled asks the adapter to drop the photo from the pager.
         */
        @OnClick(R.id.upload_cancel)
        public void onUploadCanceled() {
            if (!partySelvivia.isCanceled) {
                PartyUploadTask task = (PartyUploadTask) partySelvivia.partyUploadTask;
                task.cancel(true);
                partySelvivia.isCanceled = true;
                setupCanceledUploadSection();
            } else {
                if (mListenerRef.get() != null) {
                    mListenerRef.get().removeThisItem(partySelvivia);
                }
            }
        }
    }

    public void setTranslationY(int translation) {
        // Stored negated: 40 becomes -40 and moves upload sections up.
        mTranslation = translation * -1;

        if (mLastUploadBar != null) {
            mLastUploadBar.setTranslationY(mTranslation);
        }
    }

    // Forces the pager to rebuild every page when the data set changes
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    static class LaunchProfileOnClickedListener implements View.OnClickListener {
        private final WeakReference<Activity> mActivityRef;
        private final long mUserId;
        private final String mUsername;
        private final String mAvatarUrl;

        public LaunchProfileOnClickedListener(Activity activity, long userId, String username, String avatarUrl) {
            mActivityRef = new WeakReference<Activity>(activity);
            mUserId = userId;
            mUsername = username;
            mAvatarUrl = avatarUrl;
        }

        @Override
        public void onClick(View v) {
            // The click does nothing once the activity has been collected.
            if (mActivityRef.get() != null) {
                VideoProfileActivity.launch(mActivityRef.get(), mUserId, mUsername, mAvatarUrl, "Party");
            }
        }
    }

    /**
     * Finds the photo by id among every inflated holder, queued ones included, and the first match
     * decides. A null or empty list, or a position past its end, gives false.
     */
    public boolean isItemLoaded(int position) {
        if (mData != null && !mData.isEmpty() && position < mData.size()) {
            PartySelvivia item = mData.get(position);
            for (PartyImageViewHolder holder : mViewHolders) {
                if (holder.partySelvivia != null && holder.partySelvivia.id == item.id) {
                    return !holder.mainImage.isLoading();
                }
            }
            // no page currently shows this item
            return true;
        }

        return false;
    }
}

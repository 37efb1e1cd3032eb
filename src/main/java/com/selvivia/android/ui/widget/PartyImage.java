/*
 * A FrameLayout that inflates party_image_view and shows one party photo in a
 * PartyAnimatedImageView, with a progress spinner and a name tag. setPartyPhoto either shows a
 * preview bitmap at once or asks ImageLoaderParty for a thumbnail and a full image. It then waits
 * for PartyPhotoReadyEvent through a PartyImageSubscriber registered on the default EventBus.
 * Events are matched against lastPhotoId: a full image replaces what is shown and hides the
 * spinner, and a thumbnail is used only until the full image for that id has arrived. The
 * subscriber is unregistered on rebind, clearImage, cleanup and detach, and only the loader path
 * of setPartyPhoto registers it again.
 */
package com.selvivia.android.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.selvivia.android.App;
import com.selvivia.android.R;
import com.selvivia.android.model.events.PartyPhotoReadyEvent;
import com.selvivia.android.model.server.responses.PartySelvivia;
import com.selvivia.android.parties.PartySelviviaLoader;
import com.selvivia.android.parties.PartyViewerActivity;
import com.selvivia.android.ui.widget.typeface.TypefaceTextView;
import com.selvivia.android.utils.ImageLoaderParty;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;

public class PartyImage extends FrameLayout{
    private ViewGroup mContainer;
    private PartyAnimatedImageView mImageView;

    private TypefaceTextView mPartyTag;
    /**
     * Updated only on the loader path; after a preview no subscriber is registered, so a stale
     * value here receives no events.
     */
    private long lastPhotoId;
    /**
     * Id of the last full image shown, so a thumbnail that arrives after its full image is
     * ignored: full for id 7 first, then thumb for id 7, and the thumb is skipped.
     */
    private long lastFullPhotoSet;
    private ImageLoaderParty imageLoader;
    private String mLastCachedUrl;
    private int mImageHeight = 0;
    private View mProgressSpinner;
    private int mPrivacyColor;

    // event bus subscriber that only holds a weak reference to this view
    private PartyImageSubscriber mPartyImageSubscriber = new PartyImageSubscriber(this);

    public PartyImage(Context context) {
        super(context);
        initView();
    }

    public PartyImage(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public PartyImage(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        initView();
    }

    public Bitmap getImage() {
        return mImageView == null ? null : mImageView.getImage();
    }

    public void clearImage() {
        // Unregistering first keeps a late PartyPhotoReadyEvent from putting an image back into
        // the cleared view.
        EventBus.getDefault().unregister(mPartyImageSubscriber);
        mImageView.setVisibility(GONE);
        mImageView.clear();
        mProgressSpinner.setVisibility(VISIBLE);
    }

    public boolean setPartyPhoto(PartySelvivia partyPhoto, int privacyColor){
        mPrivacyColor = privacyColor;
        boolean loaded = false;
        // A rebind first drops the registration made for the previous photo.
        EventBus.getDefault().unregister(mPartyImageSubscriber);
        if (partyPhoto.preview != null) {
            // A ready preview counts as loaded, hides the spinner and makes the method return true
            // without registering for events.
            mImageView.setImageBitmap(partyPhoto.preview, true);
            mProgressSpinner.setVisibility(GONE);
            loaded = true;
        } else {
            // The subscriber is registered before the loader requests are made, so it is in place
            // for any event those requests post.
            EventBus.getDefault().register(mPartyImageSubscriber);
            lastPhotoId = partyPhoto.id;
            mLastCachedUrl = partyPhoto.webp_thumbnail_url;
            imageLoader.get(partyPhoto.webp_thumbnail_url, true, partyPhoto.id);
            imageLoader.get(partyPhoto.webp_url, false, partyPhoto.id);
        }
        return loaded;
    }

    /**
     * Empty marker events posted on the EventBus; the event type alone carries the message.
     */
    public static class ENDWARM {};
    public static class LOADER_LOAD {};

    /**
     * Static, so it holds no hidden reference to a PartyImage; the weak reference lets a
     * PartyImage still registered on the bus be collected, after which events are dropped.
     */
    public static class PartyImageSubscriber {
        private final WeakReference<PartyImage> mImageRef;

        public PartyImageSubscriber(PartyImage image) {
            mImageRef = new WeakReference<>(image);
        }

        public void onEventMainThread(PartyPhotoReadyEvent thumbReadyEvent){
            if(mImageRef.get() != null){
                mImageRef.get().onPartyPhotoReadyEvent(thumbReadyEvent);
            }
        }
    }

    public void onPartyPhotoReadyEvent(PartyPhotoReadyEvent thumbReadyEvent) {
        // only handle events for the photo currently requested
        if (thumbReadyEvent.partySelviviaId == lastPhotoId) {
            // Runs for every matching event, thumbnail or full.
            sendWarmupIfNeeded();
            if (!thumbReadyEvent.isThumb) {
                mProgressSpinner.setVisibility(GONE);
                mImageView.setImageBitmap(thumbReadyEvent.thePhoto, true);
                mImageView.setVisibility(VISIBLE);
                lastFullPhotoSet = thumbReadyEvent.partySelviviaId;
            } else {
                if (lastFullPhotoSet != thumbReadyEvent.partySelviviaId){
                    // A thumbnail is passed with isLoaded false, so isLoading stays true and the
                    // spinner stays up until the full image arrives.
                    mImageView.setImageBitmap(thumbReadyEvent.thePhoto, false);
                    mProgressSpinner.setVisibility(VISIBLE);
                }
            }
        }
    }

    private void sendWarmupIfNeeded() {
        // WARMING is cleared before posting, so ENDWARM goes out once until other code sets the
        // flag again; LOADER_LOAD is posted on every matching event while WAITING_FOR_LOAD holds,
        // since nothing here clears it.
        if (PartyViewerActivity.WARMING) {
            PartyViewerActivity.WARMING = false;
            EventBus.getDefault().post(new ENDWARM());
        }
        if (PartySelviviaLoader.WAITING_FOR_LOAD)
            EventBus.getDefault().post(new LOADER_LOAD());
    }

    public void showPartyPhotoName(String text, boolean isHost){
        mPartyTag.setBackground(getResources().getDrawable(R.drawable.animated_image_view_tag_white));
        if (isHost)
            mPartyTag.getBackground().setColorFilter(mPrivacyColor, PorterDuff.Mode.SRC_ATOP);
        // text must be non-null; it is upper-cased with the default locale.
        mPartyTag.setText(text.toUpperCase());
        mPartyTag.setVisibility(VISIBLE);
    }

    private void initView() {
        // With a null root, the inflated layout's own root layout_ attributes are ignored; addView
        // then gives it FrameLayout's default match_parent params.
        View view = inflate(getContext(), R.layout.party_image_view, null);
        mContainer = (ViewGroup) view.findViewById(R.id.animated_image_view_container);
        mImageView = (PartyAnimatedImageView) view.findViewById(R.id.animatedImage);
        imageLoader = App.getApiController().getPartyImageLoader();

        mProgressSpinner = view.findViewById(R.id.avatar_spinner);

        mPartyTag = (TypefaceTextView) view.findViewById(R.id.party_tag);
        mPartyTag.setFontExtraScale();

        addView(view);
    }

    private void loadFailed(String url) {
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Marks the image view for a fresh measure and layout on the next pass after every layout
        // of this frame.
        mImageView.forceLayout();
    }

    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // State changes of this frame, such as pressed, also redraw the image view.
        mImageView.invalidate();
    }

    public void setClearRequestOndetach() {
        mImageView.cancelRequestOnDetach();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // After detach the view gets no photo events; attaching again does not re-register, only a
        // later setPartyPhoto that goes to the loader does.
        EventBus.getDefault().unregister(mPartyImageSubscriber);
    }

    public void cleanup() {
        EventBus.getDefault().unregister(mPartyImageSubscriber);
    }

    public void showSpinner(boolean b) {
        mProgressSpinner.setVisibility(b ? VISIBLE : GONE);
    }

    public View getPartyTag() {
        return mPartyTag;
    }

    public void setTagTranslationX(int t) {
        mPartyTag.setTranslationX(t);
    }

    public void setSpinnerTranslationX(int translationX){
        mProgressSpinner.setTranslationX(translationX);
    }

    public ViewGroup.LayoutParams getImageLayoutParams() {
        return mImageView.getLayoutParams();
    }

    public void setImageLayoutParams(ViewGroup.LayoutParams imageLayoutParams) {
        mImageView.setLayoutParams(imageLayoutParams);
    }

    public void setImageTranslationY(int translationY) {
        mImageView.setTranslationY(translationY);
    }

    public void setImageTranslationX(int translationX) {
        mImageView.setTranslationX(translationX);
    }

    public boolean isLoading(){
        // True until an image set with isLoaded true is shown, so a visible thumbnail still counts
        // as loading.
        return !mImageView.isLoaded();
    }

}

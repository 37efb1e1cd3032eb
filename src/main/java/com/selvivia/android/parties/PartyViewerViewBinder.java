/*
 * Drives the party viewer screen: it binds the party's details, pages through its photos, hosts a
 * draggable camera preview with flash, flip and text options, and hands captured images and typed
 * text to upload tasks. createView has to run first, because every other method works on the
 * injected views. bindParty then colours the views by privacy and creates the pager adapter, a
 * PartySelviviaLoader tied to this binder, and the camera TextureView whose callbacks drive
 * CameraUtil. Touches on the pager and the preview go to a PartViewerTouchManager that is given
 * this binder as its callback interface. Flags such as mTitleVisible, isJoinedOrHost and
 * isInitializingCamera decide which overlays show, and delayed runnables hold the binder only
 * weakly.
 */
package com.selvivia.android.parties;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;
import butterknife.OnTouch;

import com.crashlytics.android.Crashlytics;
import com.selvivia.android.App;
import com.selvivia.android.R;
import com.selvivia.android.analytics.HHAnalytics;
import com.selvivia.android.model.server.responses.PartyCover;
import com.selvivia.android.model.server.responses.PartySelvivia;
import com.selvivia.android.model.server.responses.SelviviaError;
import com.selvivia.android.network.volley.ResponseListener;
import com.selvivia.android.ui.Animations;
import com.selvivia.android.ui.tooltip.TooltipView;
import com.selvivia.android.ui.widget.InterceptingRelativeLayout;
import com.selvivia.android.ui.widget.PartyScrubber;
import com.selvivia.android.ui.widget.TXTInterceptingEditText;
import com.selvivia.android.ui.widget.TXTTool;
import com.selvivia.android.utils.BlurBuilder;
import com.selvivia.android.utils.CameraUtil;
import com.selvivia.android.utils.SharedPrefsManager;
import com.selvivia.android.utils.TooltipDataManager;
import com.selvivia.android.volley.VolleyError;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.schedulers.Schedulers;

public class PartyViewerViewBinder implements PartyScrubber.ViewListener,
        TextureView.SurfaceTextureListener, CameraUtil.CameraUI,
        CameraUtil.OnImageReadyListener, PartViewerTouchManager.PartyViewerTouchInterface,
        TXTInterceptingEditText.BackInterceptListener,
        CameraUtil.OnTextureReadyListener {

    /**
     * Created with the no-argument Handler constructor, so subtitle updates run on the looper of
     * the thread that built the binder.
     */
    private final Handler mSubtitleHandler;
    /**
     * The photo list last passed to showPhotos or showPhotosAndJumpToStart. It stays null until
     * then, and the scrubber callbacks skip their work while it is null.
     */
    private List<PartySelvivia> mData;
    @InjectView(R.id.party_pager)
    ViewPager mViewPager;
    @InjectView(R.id.party_cover_gradient)
    View mCoverGradient;
    @InjectView(R.id.party_scrubber)
    PartyScrubber mScrubber;
    @InjectView(R.id.expired_text_area)
    View mExpiredTextArea;
    @InjectView(R.id.expired_title)
    TextView mExpiredTitle;
    @InjectView(R.id.expired_subtitle)
    TextView mExpiredSubTitle;
    @InjectView(R.id.active_text_area)
    View mActiveTextArea;
    @InjectView(R.id.party_title_gradient)
    View mActiveTextGradient;
    @InjectView(R.id.active_title)
    TextView mActiveTitle;
    @InjectView(R.id.active_subtitle)
    TextView mActiveSubTitle;
    /**
     * Starts false. The toggleTitle call inside bindParty therefore turns the title overlay on
     * when the screen first shows.
     */
    private boolean mTitleVisible;
    @InjectView(R.id.join_button)
    Button mJoinButton;
    @InjectView(R.id.join_button_container)
    View mJoinButtonContainer;
    @InjectView(R.id.previewLayout)
    ViewGroup previewLayout;
    @InjectView(R.id.cameraBorder)
    View camerBorder;
    @InjectView(R.id.cameraFlash)
    ViewGroup flashLayout;
    @InjectView(R.id.warm_up_screen)
    ViewGroup warmUpScreen;
    @InjectView(R.id.join_button_loading_spinner)
    View mJoinSpinner;
    @InjectView(R.id.txt_tool_screen)
    InterceptingRelativeLayout mTextViewScreen;
    @InjectView(R.id.txt_tool_blur_gradient)
    View mTextToolBlurGradient;
    @InjectView(R.id.txt_tool)
    TXTTool mTextTool;
    @InjectView(R.id.txt_edit_text)
    TXTInterceptingEditText mTextToolEditText;
    @InjectView(R.id.txt_tool_buttons)
    View mTextToolButtons;
    @InjectView(R.id.txt_apply_button)
    Button mTxtConfirmButton;
    @InjectView(R.id.flip_camera_option)
    View optionFlip;
    @InjectView(R.id.flash_camera_option)
    View optionFlash;
    @InjectView(R.id.txt_camera_option)
    View optionTXT;
    @InjectView(R.id.flip_camera_option_icn)
    View optionFlipIcn;
    @InjectView(R.id.flash_camera_option_icn)
    View optionFlashIcn;
    @InjectView(R.id.txt_camera_option_icn)
    View optionTXTIcn;
    @InjectView(R.id.camera_tooltip)
    TooltipView cameraTooltip;
    @InjectView(R.id.invite_tooltip)
    TooltipView inviteTooltip;
    @InjectView(R.id.front_flash_replacement)
    View mFrontFlashReplacement;
    /**
     * Held weakly so the binder does not keep a finished activity alive. Most callers check get()
     * for null before using it.
     */
    private final WeakReference<PartyViewerActivity> mPartyViewerActivityRef;
    private PartyCover mParty;
    /**
     * Resolved in bindParty: the purple colour when privacy is 0, the green colour otherwise. It
     * tints buttons, tooltips, the border and subtitle spans.
     */
    private int privacyColor;
    /**
     * Up to three rotating subtitle lines. The third slot is left null when getSubtitleCount
     * returns 2.
     */
    private SpannableStringBuilder[] subtitleCopy;
    /**
     * Only ever grows. startSubtitle takes it modulo the subtitle count, so it cycles through the
     * lines without ever being reset.
     */
    private int subtitleIndex = 0;
    private PartyPagerAdapter imageAdapter;
    private PartySelviviaLoader mPhotoLoader;
    /**
     * Set while a join request is in flight. joinButtonClicked refuses a second request until a
     * response or an error clears it.
     */
    private boolean isJoining = false;
    /**
     * True for expired parties as well as for a nonzero room_user_status. For that reason
     * showCamera, which also needs the party not expired, is the stricter test used for the camera
     * UI.
     */
    private boolean isJoinedOrHost;
    private boolean flashOn = false;

    private TextureView mTextureView;


    /**
     * The scrubber shrinks while the user drags the pager and starts its delayed hide once
     * scrolling settles. Other scroll states leave it unchanged.
     */
    private ViewPager.SimpleOnPageChangeListener partyScrollListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageScrollStateChanged(int state) {
            if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                mScrubber.makeSmall();
            } else if (state == ViewPager.SCROLL_STATE_IDLE){
                mScrubber.hideWithDelay();
            }
        }

        @Override
        public void onPageSelected(int position) {
            // Progress is the selected index divided by the photo count, for example page 3 of 12
            // gives 0.25.
            if(mData != null)
                mScrubber.setProgress(((float)position)/mData.size());

            // Keeps the loader's notion of the current photo in step with manual paging.
            // currentUserOwnsVisiblePhoto reads its photo from the loader.
            mPhotoLoader.setPosition(position);

            showDeleteIconIfNeeded();
        }
    };

    private final CameraUtil mCameraUtil;
    private final PartViewerTouchManager mTouchManager;
    private boolean isInitializingCamera;
    private final int screenH, screenW;
    /**
     * Extra vertical offset added only to the flip option in setOptionTranslation. It is set to 0
     * in the constructor and not reassigned in this class.
     */
    private int mOptionSpacing;

    /**
     * fliped is this instance's choice of front camera. IS_FLIPPED is static, so the choice
     * carries over to the next binder's CameraUtil.
     */
    boolean fliped = false;
    private static boolean IS_FLIPPED = false;
    private boolean isPrivate;
    /**
     * Set once a blurred screenshot has been applied as the text tool's background, so later
     * openings skip creating the blur again.
     */
    private boolean setBlur = false;
    private final long loggedInUserID;
    // Forwards edits of the hidden edit text to the text tool as key events
    private TextWatcher txtWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The last difference characters of s are forwarded because showTextTool keeps the
            // cursor at the end. For example, typing one letter gives before 0, count 1,
            // difference 1, so only that letter is sent.
            int difference = count - before;
            if (difference > 0) {
                if(s.length() - difference >= 0) {
                    final String value = s.subSequence(s.length() - difference, s.length()).toString();
                    if(value != null && value.isEmpty() == false) {
                        // A typed newline becomes an Enter key event with an empty string rather
                        // than a character.
                        if(value.equalsIgnoreCase("\n"))
                            onKeyReceived("", KeyEvent.KEYCODE_ENTER);
                        else
                            onKeyReceived(value, 0);
                    }
                }
            } else if (difference < 0) {
                // Removals of up to three characters send one delete. Larger removals send one
                // delete per removed character, for example difference -5 runs the loop five
                // times.
                if (difference < -3) {
                    for (int i = 0; i > difference; i--) {
                        onKeyReceived("del", KeyEvent.KEYCODE_DEL);
                    }
                } else {
                    onKeyReceived("del", KeyEvent.KEYCODE_DEL);
                }
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };
    private boolean IAmTheHost;

    /**
     * The flags computed here are computed again in bindParty, since setParty can supply a
     * different party later. With a null party they keep their defaults.
     */
    public PartyViewerViewBinder(final PartyViewerActivity context, final PartyCover party, final int screenHeight, final int screenWidth) {
        mPartyViewerActivityRef = new WeakReference<>(context);
        mParty = party;
        loggedInUserID = SharedPrefsManager.getInstance(context).getUserId();

        if(mParty != null) {
            isJoinedOrHost = mParty.expired || mParty.room_user_status != 0;
            isPrivate = mParty.privacy == 0;
            IAmTheHost = mParty.host != null && mParty.host.id == loggedInUserID;
        }

        screenH = screenHeight;
        screenW = screenWidth;
        mSubtitleHandler = new Handler();
        // Stays true until onTextureReady, which makes onClickFlip ignore taps while the camera is
        // still opening.
        isInitializingCamera = true;

        // The camera facing comes from the static IS_FLIPPED, and its negation is passed to
        // CameraUtil, so a flip made in an earlier viewer is kept.
        mCameraUtil = new CameraUtil(context, this, this, !IS_FLIPPED);
        mTouchManager = new PartViewerTouchManager(this);

        mOptionSpacing = 0;
    }

    private void startWarmScreenTimer() {
        // After 500 ms the warm-up screen appears only if PartyViewerActivity.WARMING is still
        // set, so a quick load never flashes it.
        new Handler().postDelayed(new WarmupRunnable(this), 500);
    }

    public void showWarmupIfStillWating() {
        if(PartyViewerActivity.WARMING) {
            warmUpScreen.setVisibility(View.VISIBLE);
        }
    }

    public View createView() {
        // Inflated without a parent, so the caller is responsible for attaching the returned root.
        final View root = LayoutInflater.from(App.getInstance()).inflate(R.layout.activity_party_viewer, null, false);

        // Injection has to come before the party binding, because initTXTColor and bindParty use
        // the injected views.
        ButterKnife.inject(this, root);

        // With no party, only the views are injected; binding waits until setParty supplies one.
        if(mParty != null) {
            initTXTColor();
            bindParty();
            startWarmScreenTimer();
        }

        return root;
    }

    /**
     * The camera shows only for a party that has not expired and that the user has joined or
     * hosts.
     */
    private boolean showCamera() {
        return !mParty.expired && isJoinedOrHost;
    }

    /**
     * Does nothing if the activity has been collected. Otherwise it sets up analytics, tinting,
     * the camera preview, the loader, the pager and the text, in that order.
     */
    private void bindParty() {
        if(mPartyViewerActivityRef.get() != null) {
            HHAnalytics.trackPartyView(mPartyViewerActivityRef.get(), mParty);
           isJoinedOrHost = mParty.expired || mParty.room_user_status != 0;
           isPrivate = mParty.privacy == 0;
           IAmTheHost = mParty.host != null && mParty.host.id == loggedInUserID;


            // Privacy 0 maps to the purple colour and everything else to green. The same test
            // picks the join button drawable below.
            privacyColor = mPartyViewerActivityRef.get().getResources().getColor(mParty.privacy == 0 ? R.color.hyper_purple :  R.color.hyper_green);
            ((ImageView)inviteButton).getDrawable().setColorFilter(privacyColor, PorterDuff.Mode.SRC_ATOP);
            ((ImageView)cancelButton).getDrawable().setColorFilter(privacyColor, PorterDuff.Mode.SRC_ATOP);
            camerBorder.getBackground().setColorFilter(privacyColor, PorterDuff.Mode.SRC_ATOP);
            warmUpScreen.setBackgroundColor(privacyColor);

            cameraTooltip.setTooltipColor(privacyColor);
            inviteTooltip.setTooltipColor(privacyColor);

            mTextureView = new TextureView(mPartyViewerActivityRef.get());
            mTextureView.setSurfaceTextureListener(this);
            final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            params.setMargins(5,5,5,5);
            mTextureView.setLayoutParams(params);
            // Inserted at index 0 so the preview sits beneath the container's other children,
            // which are drawn after it. The 5-pixel margins inset it inside the container.
            previewLayout.addView(mTextureView, 0);
            previewLayout.setVisibility(View.VISIBLE);

            mScrubber.setViewListener(this);
            mPhotoLoader = new PartySelviviaLoader(this, mParty.id, isJoinedOrHost);
            mJoinButtonContainer.setVisibility(isJoinedOrHost ? View.GONE : View.VISIBLE);

            mJoinButton.setBackgroundResource(mParty.privacy == 0 ? R.drawable.purple_btn_selector : R.drawable.sharp_btn_selector);

            // A missing host is only logged. Later steps fall back to host id 0 in the adapter and
            // to an empty username in createText.
            if(mParty.host == null) {
                Crashlytics.logException(new RuntimeException("NULL HOST:" + mParty.id));
            }

            imageAdapter = new PartyPagerAdapter(mPartyViewerActivityRef.get(), mParty.host == null ? 0 : mParty.host.id, screenH, screenW, privacyColor);

            mViewPager.setAdapter(imageAdapter);
            mViewPager.addOnPageChangeListener(partyScrollListener);

            mScrubber.setColor("#FFFFFF");

            bindText();
            // The first toggleTitle turns the title on, because mTitleVisible starts false, and it
            // also sets the preview and delete icon visibility.
            toggleTitle();

            setupCameraOptions();

            // Users who have not joined see only the party cover, wrapped as a one-item photo list
            // built from the cover's urls and owner.
            if(!isJoinedOrHost) {
                final List<PartySelvivia> data = new ArrayList<>();
                final PartySelvivia cover = new PartySelvivia();
                cover.webp_thumbnail_url = mParty.cover.webp_thumbnail_url;
                cover.webp_url = mParty.cover.webp_url;
                cover.owner = mParty.cover.owner;

                data.add(cover);
                showPhotos(data);
            }
        }
    }

    /**
     * Rebinds the whole screen for the new party, including a new TextureView, loader and adapter.
     */
    public void setParty(PartyCover party) {
        mParty = party;
        bindParty();
    }

    /**
     * Does nothing while a finger is down, so autoplay never fights a drag.
     */
    public void next() {
        if(!mTouchManager.isTouching()) {
            // Wraps to the first page only when the last page is showing and the loader has
            // nothing more. For example, with 5 items and current item 4, 4 + 1 == 5, so the pager
            // goes back to 0.
            if(mViewPager.getCurrentItem() + 1 ==  mViewPager.getAdapter().getCount() && mPhotoLoader.isEmpty()) {
                setPosition(0);
            }
            else {
                int newItem = mViewPager.getCurrentItem() + 1;
                mViewPager.setCurrentItem(newItem, false);

                showDeleteIconIfNeeded();
                // If the next page has no image yet, playback pauses and the static
                // WAITING_FOR_LOAD flag is set instead of showing an empty page.
                if(currentItemNotLoaded(newItem)) {
                    mPhotoLoader.stop();
                    PartySelviviaLoader.WAITING_FOR_LOAD = true;
                }
            }
        }
    }

    /**
     * Can only show the delete icon, never hide it. Hiding is left to toggleTitle, hideTitle and
     * onImageUpEvent.
     */
    private void showDeleteIconIfNeeded() {
        if(previewLayout.getVisibility() != View.VISIBLE && currentUserOwnsVisiblePhoto()) {
            mDeleteImageView.setVisibility(View.VISIBLE);
        }
    }

    private boolean currentItemNotLoaded(final int position) {
        return !imageAdapter.isItemLoaded(position);
    }

    private void setPosition(int pos) {
        if(!mTouchManager.isTouching()) {
            mViewPager.setCurrentItem(pos, false);
            showDeleteIconIfNeeded();
        }
    }

    @Override
    public void toggleTitle() {
        // While the text tool is open, taps do nothing. If the camera options are open, a tap
        // closes them and leaves the title unchanged.
        if(mTextViewScreen.getVisibility() != View.VISIBLE) {
            if(areOptionsVisible()) {
                showOptions(false);
            } else {
                mTitleVisible = !mTitleVisible;
                previewLayout.setVisibility(showCamera() && mTitleVisible ? View.VISIBLE : View.GONE);
                // The delete icon shows only when the camera preview is gone and the visible photo
                // belongs to the logged-in user.
                mDeleteImageView.setVisibility(previewLayout.getVisibility() != View.GONE || !currentUserOwnsVisiblePhoto() ? View.GONE : View.VISIBLE);
                showTooltipIfNeeded();
                updateTextSelection(mTitleVisible);
            }
        }
    }

    private void showTooltipIfNeeded() {
        final String cameraMessage = TooltipDataManager.getCameraMessage(App.getInstance());
        // The camera tooltip needs the camera showing, the title visible and a pending message.
        // The invite tooltip additionally needs the user to be the host.
        final boolean showCameraTooltip = showCamera() && mTitleVisible
                && cameraMessage != null;
        if(showCameraTooltip && cameraMessage != null) {
            cameraTooltip.setText(cameraMessage);
            cameraTooltip.setVisibility(View.VISIBLE);
        } else
            cameraTooltip.setVisibility(View.GONE);

        final String inviteMessage = TooltipDataManager.getInviteMessage(App.getInstance());
        inviteTooltip.setText(inviteMessage);
        inviteTooltip.setVisibility(showCamera() 
                && IAmTheHost
                && mTitleVisible
                && inviteMessage != null ? View.VISIBLE : View.GONE);
    }
    @Override
    public void controlPlayback(boolean play) {
        if(play) {
            mPhotoLoader.start();
        } else {
            mPhotoLoader.stop();
        }
    }

    /**
     * Expired parties and parties the user has not joined get the expired text area and cover
     * gradient. Active joined parties get the active area and its gradient. The invite and cancel
     * buttons follow only titleVisible.
     */
    private void updateTextSelection(boolean titleVisible) {
        mExpiredTextArea.setVisibility(titleVisible && (mParty.expired || !isJoinedOrHost) ? View.VISIBLE : View.GONE);
        mActiveTextArea.setVisibility(titleVisible && !mParty.expired && isJoinedOrHost ? View.VISIBLE : View.GONE);

        mActiveTextGradient.setVisibility(titleVisible && !mParty.expired && isJoinedOrHost ? View.VISIBLE : View.GONE);

        inviteButton.setVisibility(titleVisible ? View.VISIBLE : View.GONE);
        cancelButton.setVisibility(titleVisible ? View.VISIBLE : View.GONE);

        if(!titleVisible) {
            inviteTooltip.setVisibility(View.GONE);
        }

        mCoverGradient.setVisibility(titleVisible && (mParty.expired || !isJoinedOrHost) ? View.VISIBLE : View.GONE);
    }

    /**
     * Only the expired title is tinted with the privacy colour; the active title keeps its layout
     * colour.
     */
    private void bindText() {
        createText();

        mExpiredTitle.setText(mParty.title);
        mExpiredTitle.setTextColor(privacyColor);

        mActiveTitle.setText(mParty.title);
    }

    public void showPhotos(final List<PartySelvivia> data) {
        // Null or empty data ends the warm-up state, both the static flag and the screen. A
        // non-empty list leaves warm-up to hideWarmupScreen.
        if(data == null || data.isEmpty()) {
            PartyViewerActivity.WARMING = false;
            warmUpScreen.setVisibility(View.GONE);
        }

        mData = data;
        imageAdapter.setData(data);
        imageAdapter.notifyDataSetChanged();
    }

    public void showPhotosAndJumpToStart(List<PartySelvivia> data) {
        mData = data;
        imageAdapter.setData(data);
        imageAdapter.notifyDataSetChanged();
        mViewPager.setCurrentItem(0, false);

        showDeleteIconIfNeeded();


        // The null check lets this run even if the view fields have been cleared.
        if(warmUpScreen != null)
            warmUpScreen.setVisibility(View.GONE);
    }

    /**
     * Builds the rotating subtitle lines and starts their rotation, so it runs once per bindParty.
     */
    private void createText() {
        subtitleCopy = new SpannableStringBuilder[3];
        final String username;

        if (mParty.host == null) {
            username = "";
        } else {
            username= mParty.host.username.toUpperCase();
        }

        final String startString = String.format(getContext().getString(R.string.party_started_by), username);
        final SpannableStringBuilder user = new SpannableStringBuilder(startString);
        final ForegroundColorSpan span = new ForegroundColorSpan(privacyColor);
        // The privacy colour covers the formatted string from offset 11 to its end.
        user.setSpan(span, 11, user.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        final SpannableStringBuilder count;

        // A party with no photos shows a prompt to post instead of a count, for example 7 photos
        // show as "7 POSTS".
        if(mParty.photos_count == 0)
            count = new SpannableStringBuilder(getContext().getString(R.string.post_to_start_party));
        else
            count = new SpannableStringBuilder(mParty.photos_count + " POSTS");


        final String privateText;
        if(mParty.privacy == 0)
            privateText = getContext().getString(R.string.label_private);
        else
            privateText = getContext().getString(R.string.label_public);

        final String privTitle = getContext().getString(R.string.party_privacy_label);
        final SpannableStringBuilder privacy = new SpannableStringBuilder(String.format(privTitle, privateText));
        final ForegroundColorSpan span2 = new ForegroundColorSpan(privacyColor);
        // The colour starts two characters before the length of the unformatted label and runs to
        // the end of the formatted text.
        privacy.setSpan(span2, privTitle.length() - 2, privacy.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Without membership and without photos there is no count line, so only slots 0 and 1 are
        // filled. getSubtitleCount mirrors the same test.
        if(!isJoinedOrHost && mParty.photos_count <= 0) {
            subtitleCopy[0] = user;
            subtitleCopy[1] = privacy;
        } else {
            subtitleCopy[0] = user;
            subtitleCopy[1] = count;
            subtitleCopy[2] = privacy;
        }

        startSubtitle();
    }

    private int getSubtitleCount() {
        return !isJoinedOrHost && mParty.photos_count <= 0 ? 2 : 3;
    }

    private void startSubtitle() {
        // The modulo picks the line to show, for example subtitleIndex 4 with 3 lines shows slot
        // 1. Both subtitle views get the same line.
        mActiveSubTitle.setText(subtitleCopy[subtitleIndex % getSubtitleCount()]);
        mExpiredSubTitle.setText(subtitleCopy[subtitleIndex % getSubtitleCount()]);

        subtitleIndex++;

        // Each run schedules the next one 2000 ms later through a weakly held runnable, so the
        // rotation continues as long as the binder is reachable.
        mSubtitleHandler.postDelayed(new SubtitleRunable(this), 2000);
    }

    @Override
    public void onProgressUpdated(int percentage) {
        if(mData != null) {

            // Maps the scrubber percentage to a page, for example 10 photos at 45% gives (10 * 45)
            // / 100 = 4.
            int index = (mData.size() * percentage) / 100;

            mViewPager.setCurrentItem(index, false);
            showDeleteIconIfNeeded();

            mPhotoLoader.scrolledToPosition(index);
        }
    }

    @Override
    public void setTranslationY(int translation) {
        mViewPager.setTranslationY(translation);
        // The pager and the adapter move together, so the adapter can keep its pages at the same
        // offset.
        imageAdapter.setTranslationY(translation);
    }

    @OnClick(R.id.join_button)
    public void joinButtonClicked() {
        // A second tap during a request, or a tap once joined, is logged with both flags and
        // ignored.
        if(isJoining || isJoinedOrHost) {
            Crashlytics.logException(new RuntimeException("err: " + isJoining + " // " + isJoinedOrHost));
            return;
        }

        isJoining = true;
        mJoinSpinner.setVisibility(View.VISIBLE);

        App.getApiController().joinParty(mParty.id, new ResponseListener<Void>() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On error the flag is cleared so the user can retry. The error message is posted
                // on EventBus only while the spinner view still exists.
                isJoining = false;
                if (mJoinSpinner != null) {
                    final SelviviaError err = new SelviviaError();
                    err.message = mJoinSpinner.getResources().getString(R.string.error_joining_party);
                    EventBus.getDefault().post(err);
                    mJoinSpinner.setVisibility(View.GONE);
                }
            }

            @Override
            public void onResponse(Void response) {
                isJoining = false;
                // Joined status is set before the title is toggled, so showCamera and the text
                // areas are recomputed with it. When neither the text tool nor the options are
                // open, the two toggleTitle calls leave mTitleVisible at its earlier value.
                isJoinedOrHost = true;
                toggleTitle();

                if(mJoinButtonContainer != null)
                    mJoinButtonContainer.setVisibility(View.GONE);

                if(mPhotoLoader != null)
                    mPhotoLoader.start();

                if (mJoinSpinner != null) {
                    mJoinSpinner.setVisibility(View.GONE);
                }

                HHAnalytics.trackPartyJoin(App.getInstance(), mParty);
                toggleTitle();
            }
        });
    }





    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int i, int i2) {

    }

    /**
     * Releases the camera when the preview surface goes away. Returning true lets the TextureView
     * release the SurfaceTexture itself.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        if(mCameraUtil != null) {
            mCameraUtil.releaseCamera();
            Crashlytics.log("RELEASE CAMERA 4");
        }

        return true;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int i, int i2) {
        mCameraUtil.onTextureAvailable();
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
        // Runs on every new camera frame, so the border only appears once frames actually arrive.
        camerBorder.setVisibility(View.VISIBLE);
    }

    @Override
    public SurfaceTexture getTexture() {
        // Null until the TextureView's surface becomes available.
        return mTextureView.getSurfaceTexture();
    }

    @Override
    public void onFlash(int frame) {
        // On the first frame the flash overlay is moved to the preview's current drag position
        // before the 260 ms fade plays.
        if(frame == 0) {
            flashLayout.setTranslationY(previewLayout.getTranslationY());
            flashLayout.setTranslationX(previewLayout.getTranslationX());
        }

        flashLayout.startAnimation(Animations.getFlashAlphaAnimation(flashLayout, 260));
    }

    @Override
    public void updateExposureBar() {

    }

    @Override
    public void onImageReady() {
        if(mPartyViewerActivityRef.get() != null) {
            // The capture is handed to an upload task on the thread pool under a fresh random id.
            // The title hides after 260 ms, the same length as the flash fade.
            mFrontFlashReplacement.setVisibility(View.GONE);
            mCameraUtil.turnFlashOff();

            String mID = UUID.randomUUID().toString();

            final PartyImageUploadTask previewCreationTask = new PartyImageUploadTask(App.getInstance(),  mCameraUtil, mID, mParty.id);
            previewCreationTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            new Handler().postDelayed(new HideTitleRunnable(this), 260);
        }
    }

    @Override
    public void onTextureReady() {
        // Camera setup has finished, so flips are allowed again. The current flash choice is
        // applied to the new camera, using the on-screen replacement when the camera has no flash.
        isInitializingCamera = false;
        if (flashOn) {
            if (mCameraUtil.cameraSupportsFlash()) {
                mCameraUtil.turnFlashOn();
                mFrontFlashReplacement.setVisibility(View.GONE);
            } else {
                mFrontFlashReplacement.setVisibility(View.VISIBLE);
            }
        } else {
            mFrontFlashReplacement.setVisibility(View.GONE);
        }
    }


    @OnTouch(R.id.party_pager)
    public boolean onTouchScreen(View v, MotionEvent ev) {
        // The touch manager sees the event first, then the pager's own onTouchEvent still runs so
        // paging works. Returning true consumes the touch.
        mTouchManager.onTouchScreen(v, ev);
        v.onTouchEvent(ev);
        return true;
    }


    @OnTouch(R.id.previewLayout)
    public boolean onTouchCamera(View v, MotionEvent ev) {
        // Returns false when the camera is hidden, so touches on the preview area are not
        // consumed.
        return !showCamera() ? false : mTouchManager.onTouchCamera(v, ev);
    }

    @OnClick(R.id.flip_camera_option)
    public void onClickFlip() {
        // Ignored while a camera is still opening. The flag set here is cleared in onTextureReady.
        if(!isInitializingCamera) {
            isInitializingCamera = true;


            fliped = fliped ? false : true;

            // The current camera is released before the other one is opened. The choice is stored
            // in the static IS_FLIPPED for later binders.
            mCameraUtil.releaseCamera();
            IS_FLIPPED = fliped;
            if(fliped)
                mCameraUtil.useFrontFacingCamera();
            else
                mCameraUtil.useBackFacingCamera();
        }
    }

    @OnClick(R.id.flash_camera_option)
    public void onClickFlash() {
        flashOn = !flashOn;
        // The flash icon turns white when flash is on and goes back to the privacy colour when it
        // is off.
        optionFlashIcn.getBackground().setColorFilter(flashOn ? 0xFFFFFFFF : privacyColor, PorterDuff.Mode.SRC_ATOP);
        if(mCameraUtil.isUsingBackCamera()) {
            initFlashBackCamera();
        } else {
            initFlashFrontCamera();
        }
    }

    private void initFlashBackCamera() {
        if (flashOn) {
            mCameraUtil.turnFlashOn();
        } else {
            mCameraUtil.turnFlashOff();
        }
    }

    /**
     * If the front camera has no flash, the replacement view stands in for it. Turning flash off
     * always hides that view and turns off any hardware flash the camera has.
     */
    private void initFlashFrontCamera() {
        if (flashOn) {
            if (mCameraUtil.cameraSupportsFlash()) {
                mCameraUtil.turnFlashOn();
            } else {
                mFrontFlashReplacement.setVisibility(View.VISIBLE);
            }
        } else {
            if (mCameraUtil.cameraSupportsFlash()) {
                mCameraUtil.turnFlashOff();
            }
            mFrontFlashReplacement.setVisibility(View.GONE);
        }
    }

    @OnClick(R.id.txt_camera_option)
    public void onClickTXTTool() {
        showTextTool();
    }


    private void showOptions(final boolean show) {
        // Has no effect unless the camera is showing, so the options never appear or hide for an
        // expired party or one the user has not joined.
        if(showCamera()) {

            if (!show) {
                hideOptions();
            } else {
                animateOptionsIn();
            }
        }
    }

    private void animateOptionsIn() {
        makeOptionsVisible();

        final Animator flipAnim = Animations.fadeInAndScaleUp(optionFlip, 250, 0.8f);
        final Animator flashAnim = Animations.fadeInAndScaleUp(optionFlash, 250, 0.8f);
        final Animator txtAnim = Animations.fadeInAndScaleUp(optionTXT, 250, 0.8f);

        final Animator previewAnim = Animations.scaleUp(previewLayout, 250, 0.9f);

        final AnimatorSet animatorSet = new AnimatorSet();
        // The three options fade and scale in together while the preview scales up, all over 250
        // ms.
        animatorSet.playTogether(flipAnim, flashAnim, txtAnim, previewAnim);

        animatorSet.start();

    }

    private void makeOptionsVisible() {
        // Opening the options counts as having seen this stage of the camera tutorial, so the
        // camera tooltip is hidden.
        TooltipDataManager.setHasSeenCamera2(App.getInstance());

        hideCameraTooltip();

        optionFlip.setVisibility(View.VISIBLE);
        optionFlash.setVisibility(View.VISIBLE);
        optionTXT.setVisibility(View.VISIBLE);

        mCoverGradient.setVisibility(View.VISIBLE);
    }

    private void hideOptions() {
        optionFlip.setVisibility(View.GONE);
        optionFlash.setVisibility(View.GONE);
        optionTXT.setVisibility(View.GONE);

        mCoverGradient.setVisibility(View.GONE);
    }

    private void setupCameraOptions() {
        optionFlipIcn.getBackground().setColorFilter(privacyColor, PorterDuff.Mode.SRC_ATOP);
        optionFlashIcn.getBackground().setColorFilter(privacyColor, PorterDuff.Mode.SRC_ATOP);
        optionTXTIcn.getBackground().setColorFilter(privacyColor, PorterDuff.Mode.SRC_ATOP);
    }

    private boolean areOptionsVisible() {
        // The flip option stands in for all three options, since they are always shown and hidden
        // together.
        return optionFlip.getVisibility() == View.VISIBLE;
    }

    private void setOptionTranslation(final float x, final float y) {
        optionFlip.setTranslationX(x);
        // Only the flip option gets the extra spacing. With spacing 0 all three options share the
        // camera's offset, and the camera tooltip follows them.
        optionFlip.setTranslationY(mOptionSpacing + y);

        optionFlash.setTranslationX(x);
        optionFlash.setTranslationY(y);

        optionTXT.setTranslationX(x);
        optionTXT.setTranslationY(y);

        cameraTooltip.setTranslationX(x);
        cameraTooltip.setTranslationY(y);
    }

    @Override
    public void setCameraPosition(float x, float y) {
        // Moves the preview and its options together so they stay attached while the camera is
        // dragged.
        previewLayout.setTranslationX(x);
        previewLayout.setTranslationY(y);

        setOptionTranslation(x, y);
    }

    @Override
    public boolean touchEnabled() {
        // The touch manager reacts to gestures only after the user has joined or hosts the party.
        return isJoinedOrHost;
    }

    @Override
    public void onCameraClick() {
        hideCameraTooltip();
        TooltipDataManager.setHasSeenCamera1(App.getInstance());
        mFrontFlashReplacement.setVisibility(View.GONE);
        mCameraUtil.onCaptureClicked(this);
    }

    private void hideCameraTooltip() {
        cameraTooltip.setVisibility(View.GONE);
    }

    @Override
    public void onCameraLongPress() {
        // Options are placed at the preview's current position before they appear, so they show
        // beside a camera that has been dragged.
        setOptionTranslation(previewLayout.getTranslationX(), previewLayout.getTranslationY());
        showOptions(true);
    }

    @Override
    public void onImageLongPress() {
        // A long press on a photo offers delete only when the options are closed and the user owns
        // the photo.
        if(!areOptionsVisible() && currentUserOwnsVisiblePhoto()) {
            mDeleteImageView.setVisibility(View.VISIBLE);
        }
    }

    private boolean currentUserOwnsVisiblePhoto() {
        // Compares the current photo's owner id with the logged-in user id. Returns false while
        // the loader has no current photo.
        return  mPhotoLoader.getCurrentPhoto() != null && mPhotoLoader.getCurrentPhoto().owner.getOwnerId() == loggedInUserID;
    }

    @Override
    public void onImageUpEvent() {
        mDeleteImageView.setVisibility(View.GONE);
    }

    @OnClick(R.id.delete_image_button)
    public void onDeleteButtonClicked() {
        // The loader removes the image first, then the adapter is told its data changed.
        mPhotoLoader.deleteCurrentImage();
        imageAdapter.notifyDataSetChanged();
    }


    @Override
    public void onSwipeDown() {
        if(mPartyViewerActivityRef.get() != null) {
            mPartyViewerActivityRef.get().finish();
        }
    }

    @Override
    public Context getContext() {
        return mPartyViewerActivityRef.get();
    }

    public PartySelviviaLoader getLoader() {
        return mPhotoLoader;
    }

    /**
     * Holds the binder weakly, so a pending hide does nothing once the binder has been collected.
     */
    static class HideTitleRunnable implements Runnable {
        private final WeakReference<PartyViewerViewBinder> mBinderRef;
        public HideTitleRunnable(PartyViewerViewBinder binder) {
            mBinderRef = new WeakReference<>(binder);
        }

        @Override
        public void run() {
            if(mBinderRef.get() != null) {
                mBinderRef.get().hideTitle();
            }
        }
    }

    /**
     * Shows the next subtitle line; holds the binder weakly, like HideTitleRunnable.
     */
    static class SubtitleRunable implements Runnable {
        private final WeakReference<PartyViewerViewBinder> mBinderRef;
        public SubtitleRunable(PartyViewerViewBinder binder) {
            mBinderRef = new WeakReference<>(binder);
        }

        @Override
        public void run() {
            if(mBinderRef.get() != null) {
                mBinderRef.get().startSubtitle();
            }
        }
    }

    private void hideTitle() {
        // Unlike toggleTitle, this always ends with the title off, the options hidden and the
        // preview gone. The delete icon then depends only on ownership of the visible photo.
        mTitleVisible = false;
        updateTextSelection(false);
        showOptions(false);
        previewLayout.setVisibility(showCamera() && mTitleVisible ? View.VISIBLE : View.GONE);
        mDeleteImageView.setVisibility(previewLayout.getVisibility() != View.GONE || !currentUserOwnsVisiblePhoto() ? View.GONE : View.VISIBLE);
    }

    public void showTextTool() {
        if(mPartyViewerActivityRef.get() != null) {
            InputMethodManager imgr = (InputMethodManager) mPartyViewerActivityRef.get().getSystemService(Context.INPUT_METHOD_SERVICE);
            // The title is hidden first so the text tool opens over a clear photo.
            hideTitle();
            // Pre-filled with spaces so that deletions still produce text change events
            mTextToolEditText.setText("                                                                          ");
            // Putting the cursor at the end is what lets txtWatcher read new characters from the
            // end of the text.
            mTextToolEditText.setSelection(mTextToolEditText.length());
            // Added on every opening. Both closing paths remove it, which keeps a single watcher
            // attached.
            mTextToolEditText.addTextChangedListener(txtWatcher);
            mTextToolEditText.setBackInterceptListener(this);

            if (!setBlur) {
                createBlurInBackground();
            }

            // Waits for the soft keyboard to resize the window before sizing the text tool and
            // showing its parts.
            mTextViewScreen.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        public void onGlobalLayout() {
                            Rect r = new Rect();
                            mTextViewScreen.getWindowVisibleDisplayFrame(r);

                            // For example, a root 1920 px tall with a visible frame from 0 to 1120
                            // gives heightDiff 800.
                            int heightDiff = mTextViewScreen.getRootView().getHeight() - (r.bottom - r.top);

                            // A large difference means the soft keyboard is showing
                            if (heightDiff > 300) {
                                // Once the keyboard is detected, the listener removes itself, so
                                // the sizing runs once per opening.
                                mTextViewScreen.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                setKeyboardHeight(heightDiff);
                                if(mTextToolBlurGradient != null) {
                                    mTextToolBlurGradient.setVisibility(View.VISIBLE);
                                }
                                if(mTextTool != null) {
                                    mTextTool.setVisibility(View.VISIBLE);
                                }
                                if(mTextToolButtons != null) {
                                    mTextToolButtons.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    });

            // The screen is made visible before focus and the keyboard request, so the edit text
            // can take focus.
            mTextViewScreen.setVisibility(View.VISIBLE);
            mTextToolEditText.setFocusable(true);
            mTextToolEditText.setFocusableInTouchMode(true);
            mTextToolEditText.requestFocus();
            imgr.showSoftInput(mTextToolEditText, InputMethodManager.SHOW_FORCED);
        }
    }

    private void createBlurInBackground() {
        // The screenshot is taken on the calling thread before the blur. The blur then runs on a
        // new thread, and the result is applied on the main thread.
        final Bitmap screenshot = takeScreenshot();

        Observable.defer(new Func0<Observable<Bitmap>>() {
            @Override
            public Observable<Bitmap> call() {
                return Observable.just(BlurBuilder.blur(screenshot));
            }
        })
        .subscribeOn(Schedulers.newThread())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Action1<Bitmap>() {
            @Override
            public void call(final Bitmap bitmap) {
                if(mTextViewScreen != null) {
                    mTextViewScreen.setBackground(new BitmapDrawable(mTextViewScreen.getContext().getResources(), bitmap));
                }
                // setBlur is set even when the text screen is gone, so no second blur is
                // attempted.
                setBlur = true;
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(final Throwable throwable) {
                // If the blur fails, the text tool is still shown, without a blurred background,
                // and the error is logged.
                if(mTextTool != null) {
                    mTextTool.setVisibility(View.VISIBLE);
                }
                Crashlytics.logException(throwable);
            }
        });
    }


    /**
     * The old cache is destroyed first so the snapshot shows the current photo. A copy is returned,
     * since the blur recycles its input and the pager keeps drawing from its cache.
     */
    private Bitmap takeScreenshot() {
        mViewPager.destroyDrawingCache();
        mViewPager.setDrawingCacheEnabled(true);
        mViewPager.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_AUTO);
        mViewPager.buildDrawingCache();
        Bitmap screenshot = mViewPager.getDrawingCache();
        return screenshot == null ? null : screenshot.copy(screenshot.getConfig(), false);
    }

    private void setKeyboardHeight(int heightDiff) {
        // For example, screenH 1920, heightDiff 800 and spacing 100 give available space 1120,
        // height 920 and width 690.
        int availableSpace = screenH - heightDiff;
        int buttonH = 0;
        int spacing = mTextTool.getContext().getResources().getDimensionPixelSize(R.dimen.common_button_height);

        ViewGroup.LayoutParams params = mTextTool.getLayoutParams();
        params.height = availableSpace -  buttonH - spacing * 2;
        params.width = (int) ((availableSpace - buttonH -  spacing * 2) * 0.75f);

        // heightSet runs before the new layout params are applied.
        mTextTool.heightSet();

        mTextTool.setTranslationY(spacing);
        mTextTool.setLayoutParams(params);
    }

    public void onKeyReceived(char key, int keyCode) {
        // Keys reach the text tool only while the text screen is visible.
        if(mTextViewScreen != null && mTextViewScreen.getVisibility() == View.VISIBLE) {
            mTextTool.onKeyReceived(key, keyCode);
        }
    }

    public void onKeyReceived(String key, int keyCode) {
        if(mTextViewScreen != null && mTextViewScreen.getVisibility() == View.VISIBLE) {
            mTextTool.onKeyReceived(key, keyCode);
        }
    }

    /**
     * The back key from the edit text closes the text tool the same way the cancel button does.
     */
    @Override
    public void backEventIntercepted() {
        textCancelButtonClicked();
    }

    @OnClick(R.id.txt_cancel_button)
    public void textCancelButtonClicked() {
        if(mPartyViewerActivityRef.get() != null) {
            // The watcher is removed before closing, so nothing more is forwarded and the next
            // opening adds it back exactly once.
            mTextToolEditText.removeTextChangedListener(txtWatcher);
            mPartyViewerActivityRef.get().hideKeyboard(mTextViewScreen);
            mPartyViewerActivityRef.get().hideStatusBar();
            mTextViewScreen.setVisibility(View.GONE);
        }
    }

    @OnClick(R.id.txt_apply_button)
    public void getTextTruncateLastLine() {
        if(mPartyViewerActivityRef.get() != null) {
            mTextToolEditText.removeTextChangedListener(txtWatcher);
            mPartyViewerActivityRef.get().hideKeyboard(mTextViewScreen);
            mPartyViewerActivityRef.get().hideStatusBar();
            mTextViewScreen.setVisibility(View.GONE);
            String mID = UUID.randomUUID().toString();
            // The text is read before clearText, then uploaded with a fresh random id and the
            // party's privacy.
            List<List<String>> mText = mTextTool.getTextTruncateLastLine();
            final PrepareTXTUploadTask previewCreationTask = new PrepareTXTUploadTask(App.getInstance(),  mID, mParty.id, mText, isPrivate);
            previewCreationTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            mTextTool.clearText();
        }
    }

    private void initTXTColor() {
        // Only private parties change style. Public parties keep the layout's default button and
        // tool look.
        if(isPrivate) {
            mTxtConfirmButton.setBackgroundResource(R.drawable.purple_btn_selector);
            mTextTool.setPrivate();
        }
    }


    /**
     * Holds the binder weakly, like the other delayed runnables, so an expired delay does nothing.
     */
    private static class WarmupRunnable implements Runnable {
        private final WeakReference<PartyViewerViewBinder> binderRef;

        public WarmupRunnable(PartyViewerViewBinder binder) {
            binderRef = new WeakReference<>(binder);
        }

        @Override
        public void run() {
            if(binderRef.get() != null) {
                binderRef.get().showWarmupIfStillWating();
            }
        }
    }
    /**
     * bindParty casts inviteButton and cancelButton to ImageView to tint them, so the layout must
     * use ImageViews for these ids.
     */
    @InjectView(R.id.invite_button)
    View inviteButton;
    @InjectView(R.id.cancel_button)
    View cancelButton;
    @InjectView(R.id.delete_image_button)
    View mDeleteImageView;

    @OnClick(R.id.invite_button)
    public void onInviteClicked() {
        if(mPartyViewerActivityRef.get() == null) {
            inviteTooltip.setVisibility(View.GONE);
        }

        // Opens the member screen with the party's privacy, id, host flag, title and user count.
        PartyMemberActivity.launch(mPartyViewerActivityRef.get(), isPrivate, mParty.id, IAmTheHost, mParty.title, mParty.users_count);
    }

    /**
     * Stops playback and frees the camera. Each step is skipped if it was never created. The pages
     * stay registered for upload and image events, since resume() does not register them again.
     */
    public void pause() {
        if(mPhotoLoader != null) {
            mPhotoLoader.stop();
        }

        if(mCameraUtil != null) {
            mCameraUtil.releaseCamera();
        }
    }

    /**
     * Frees the camera and cleans up the adapter, which unregisters its pages from EventBus.
     */
    public void destroy() {
        if(mCameraUtil != null) {
            mCameraUtil.releaseCamera();
        }

        if(imageAdapter != null) {
            imageAdapter.cleanup();
        }
    }

    public void resume() {
        // Playback restarts only if the loader has already loaded photos.
        if(mPhotoLoader != null && mPhotoLoader.isLoaded()) {
            mPhotoLoader.start();
        }
    }

    /**
     * Ending warm-up also starts photo playback.
     */
    public void hideWarmupScreen() {
        if(warmUpScreen != null) {
            warmUpScreen.setVisibility(View.GONE);
            mPhotoLoader.start();
        }
    }

    @OnClick(R.id.cancel_button)
    public void onCancelButtonClicked() {
        if(mPartyViewerActivityRef.get() != null ) {
            mPartyViewerActivityRef.get().finish();
        }
    }

    /**
     * Callbacks for removing one photo and for reporting that an upload has finished.
     */
    public interface RemoveItemListener {
        void removeThisItem(PartySelvivia photo);
        void uploadFinished();
    }
}

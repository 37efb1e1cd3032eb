/*
 * Shows the comment thread for one photo, identified by its slug, in a paged list, and lets the
 * user post public or private comments and delete comments. refreshFromApi loads page 0 and
 * replaces the adapter. Scrolling to the last row calls getNextPageFromApi, which appends further
 * pages until a page shorter than PAGES_SIZE, or an empty one, marks the end. A new comment is
 * added to the list and counted before it is sent. A failed send removes it by matching its body's
 * hash code; a successful one gives it the server id and stores it in the local database. Typing a
 * word that starts with "@" in either input field gathers matching users and shows them over a
 * blurred snapshot of the list. The shown count lives in mNumberOfComments and is copied to the
 * activity subtitle and the stored feed row.
 */
package com.selvivia.android.ui.fragment;

import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.selvivia.android.App;
import com.selvivia.android.R;
import com.selvivia.android.analytics.HHAnalytics;
import com.selvivia.android.model.CommentSample;
import com.selvivia.android.model.FeedA;
import com.selvivia.android.model.PhotoComments;
import com.selvivia.android.model.User;
import com.selvivia.android.network.volley.ResponseListener;
import com.selvivia.android.orm.dao.BaseDAO;
import com.selvivia.android.ui.activity.PhotoCommentsActivity;
import com.selvivia.android.ui.adapter.PhotoCommentRecyclerAdapter;
import com.selvivia.android.ui.adapter.UserAdapter;
import com.selvivia.android.ui.fragment.base.BaseFragment;
import com.selvivia.android.ui.refresh.CustomPtrFrameLayout;
import com.selvivia.android.ui.refresh.PtrDefaultHandler;
import com.selvivia.android.ui.refresh.PtrHandler;
import com.selvivia.android.ui.videoprofile.VideoProfileActivity;
import com.selvivia.android.ui.widget.typeface.TypefaceButton;
import com.selvivia.android.ui.widget.typeface.TypefaceEditText;
import com.selvivia.android.utils.BlurBuilder;
import com.selvivia.android.utils.FadeItemAnimator;
import com.selvivia.android.utils.Linkify;
import com.selvivia.android.utils.SharedPrefsManager;
import com.selvivia.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

/**
 * Serves as the listener for both the comment adapter (clicks, long clicks, avatars, @ links) and
 * the mention suggestion adapter (onUserClicked).
 */
public class PhotoCommentsFragment extends BaseFragment implements PhotoCommentRecyclerAdapter.PhotoCommentListener, UserAdapter.UserAdapterListener {

    private static final String TAG = PhotoCommentsFragment.class.getName();
    private static final String DELETE_COMMENT_CONFIRM_TAG = "deleteComment";

    private static final boolean SAVE_COMMENTS = false;
    /**
     * The single space is the split pattern used by the text watcher, and the character is what
     * the watcher compares the last typed character with.
     */
    private final String EMPTY_STRING = " ";
    private final Character EMPTY_CHAR = ' ';
    private ImageView mBlurImage;
    private View mInstructionalCancelButton;

    /**
     * Number of comments a full page is expected to hold; any page shorter than this is treated as
     * the last one.
     */
    private final int PAGES_SIZE = 24;
    /**
     * Index of the next page to request: showComments sets it to 1 after page 0 is shown, and each
     * appended page raises it by one.
     */
    private int mCurrentPage = 0;
    /**
     * Blocks a second page request while one is in flight; it is cleared when a non-empty page is
     * appended, when a request fails, or when onScrolled sees the item count grow.
     */
    private boolean mIsLoading = false;
    private boolean mIsAtLastPage = false;

    /**
     * The list the comment adapter was built with; showComments replaces the adapter and this
     * field together, so both keep pointing at the same list.
     */
    private ArrayList<CommentSample> mCommentList = new ArrayList<>();
    /**
     * Backs the suggestion adapter, which was given this exact list, so it is cleared and refilled
     * in place and never reassigned.
     */
    ArrayList<User> mUsers = new ArrayList<>();
    /**
     * Drawing cache bitmap of the comment list taken by showBlur; it is recycled when the blur is
     * hidden.
     */
    private Bitmap screenShot;
    private RecyclerView mCommentRecyclerView;
    private TypefaceEditText mCommentEditText;
    private TypefaceEditText mPrivateEditText;
    private TypefaceButton mAddCommentBtn;

    private String mPhotoSlug;
    private int mDeleteCommentPosition;
    private PhotoCommentRecyclerAdapter mPhotoCommentRecyclerAdapter;
    private LinearLayoutManager mLayoutManager;
    private LinearLayoutManager mCommentLayoutManager;

    private RecyclerView mUserRecyclerView;
    private RecyclerView.Adapter mUserRecyclerAdapter;

    private CustomPtrFrameLayout refreshFrame;

    /**
     * -1 means the author is unknown; onCreate then tries the stored feed row.
     */
    private long mPhotoAuthorId;
    private boolean mIsPrivatePost;
    private boolean mIsMyPhoto;
    /**
     * True while the private lock is on; it picks which of the two input fields is visible and
     * active, and which colour links get.
     */
    private boolean mIsPrivate;
    /**
     * Authors of the loaded comments; findUsers checks them first when suggesting mentions.
     */
    private Set<User> mCommentors;
    /**
     * Mentions found in the current text, replaced by the Linkify result after every edit; its
     * size decides whether a private comment may be sent.
     */
    private Set<String> mMentions;
    private int mGreenColor;
    private int mPurpleColor;
    private String mUsername;
    /**
     * Item count seen by onScrolled; previousTotal is the count recorded when the last loading
     * flag was released.
     */
    private int totalItemCount;
    private int previousTotal = 0;

    /**
     * Count passed in through the arguments, then whichever count was last written to the stored
     * feed row; setNumberOfComments compares against it to skip needless writes.
     */
    private long mTotalCountFromPhoto;
    /**
     * Total reported by the most recent page response; addCommentsToEndOfList shows it after
     * appending.
     */
    private long mTotalCountFromApi;

    /**
     * Count currently shown in the subtitle; posts and deletions adjust it by one.
     */
    private long mNumberOfComments;

    private View mProgressSpinner;
    private FadeItemAnimator mFadeItemAnimator;
    private View mInstructionalLayout;
    private TextView mInstructionalTextView;
    private View mPrivateCommentLockButton;
    private View swipeView;
    final Handler handler = new Handler();
    /**
     * Makes the private comment tip check run at most once per fragment instance, even if the lock
     * is toggled many times.
     */
    private boolean firstTimeMessageChecked = false;


    /**
     * Packs the arguments under the keys onCreate reads back; the keys on both sides must stay in
     * step.
     */
    public static PhotoCommentsFragment newInstance(long feedDBId, String photoSlug, long numberOfComments, long photoAuthorId, boolean isPrivate) {
        PhotoCommentsFragment f = new PhotoCommentsFragment();
        Bundle args = new Bundle();
        args.putString("photoSlug", photoSlug);
        args.putLong("commentCount", numberOfComments);
        args.putLong("feedDbId", feedDBId);
        args.putLong("authorId", photoAuthorId);
        args.putBoolean("isPrivatePost", isPrivate);
        f.setArguments(args);

        return f;
    }

    public PhotoCommentsFragment() {
        // Required empty public constructor
    }


    /**
     * Reads the arguments and decides mIsMyPhoto. That must happen before onCreateView, because
     * the comment adapter is built with that flag there.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if(bundle != null) {
            mPhotoSlug = bundle.getString("photoSlug");
            mTotalCountFromPhoto = bundle.getLong("commentCount");
            mPhotoAuthorId = bundle.getLong("authorId", -1L);
            mIsPrivatePost = bundle.getBoolean("isPrivatePost", false);
        }

        mFadeItemAnimator = new FadeItemAnimator();
        mCommentors = new HashSet<>();
        mMentions = new HashSet<>();
        mPurpleColor = getResources().getColor(R.color.hyper_purple);
        mGreenColor = getResources().getColor(R.color.hyper_green);
        mUsername = SharedPrefsManager.getInstance(getActivity()).getUserName();
        long myUserId = SharedPrefsManager.getInstance(getActivity()).getUserId();

        // With no author id in the arguments, falls back to the author stored for this slug's feed
        // row, when one exists.
        if(mPhotoAuthorId == -1L){
            FeedA f = App.getDatabaseHelper().getFeed(mPhotoSlug);
            if(f != null) mPhotoAuthorId = f.getUserId();
        }
        // The -1 check keeps an unknown author from counting as a match when the stored user id is
        // also -1.
        if(mPhotoAuthorId == myUserId && mPhotoAuthorId != -1L) {
            mIsMyPhoto = true;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Inflates the layout, wires both lists, the input fields and the lock button, then tints the
     * back button for private posts and may show the tap-to-reply tip.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        swipeView = inflater.inflate(R.layout.fragment_photo_comments, container, false);
        mBlurImage = (ImageView) swipeView.findViewById(R.id.blurImage);

        mProgressSpinner = swipeView.findViewById(R.id.comment_loading_progress);

        refreshFrame = (CustomPtrFrameLayout) swipeView.findViewById(R.id.swipe_container);
        // Pulling down calls refresh, which resets paging and reloads page 0.
        refreshFrame.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(CustomPtrFrameLayout frame) {
                refresh();
            }

            @Override
            public boolean checkCanDoRefresh(CustomPtrFrameLayout frame, View content, View header) {
                // Allows the pull only when the content can be pulled down, that is, when it is
                // scrolled to the top.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }
        });

        // Horizontal strip of mention suggestions; hidden until findUsers finds someone.
        mUserRecyclerView = (RecyclerView)swipeView.findViewById(R.id.users_list);
        mLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        mUserRecyclerAdapter = new UserAdapter(getActivity(), mUsers, this);
        mUserRecyclerView.setAdapter(mUserRecyclerAdapter);
        mUserRecyclerView.setLayoutManager(mLayoutManager);

        mCommentRecyclerView = (RecyclerView) swipeView.findViewById(R.id.comments_listview);
        // Built over the list held at this point; showComments later swaps in a new adapter and
        // list when page 0 arrives.
        mPhotoCommentRecyclerAdapter = new PhotoCommentRecyclerAdapter(getActivity(), mCommentList, this, mIsMyPhoto);
        mCommentRecyclerView.setNestedScrollingEnabled(true);
        mCommentLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        mCommentRecyclerView.setLayoutManager(mCommentLayoutManager);
        mCommentRecyclerView.setItemAnimator(mFadeItemAnimator);
        mInstructionalTextView = (TextView) swipeView.findViewById(R.id.comment_instructional_message);
        mInstructionalCancelButton = swipeView.findViewById(R.id.instructional_message_cancel_button);
        mInstructionalLayout = swipeView.findViewById(R.id.comment_instructional_message_layout);
        mPrivateCommentLockButton = swipeView.findViewById(R.id.private_comment_lock);
        // The lock starts without a tint filter, in the public state.
        mPrivateCommentLockButton.getBackground().clearColorFilter();
        mPrivateCommentLockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleLockButton();
            }
        });


        mCommentRecyclerView.setAdapter(mPhotoCommentRecyclerAdapter);

        mCommentRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            // On each scroll it releases the loading flag if the item count read from
            // mLayoutManager has grown past previousTotal. It then asks for the next page only
            // when nothing is loading, the last comment row is visible and the end has not been
            // reached.
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                totalItemCount = mLayoutManager.getItemCount();
                if (mIsLoading && totalItemCount > previousTotal) {
                    mIsLoading = false;
                    previousTotal = totalItemCount;
                }
                if (!mIsLoading && isLastItemOnScreen() && !mIsAtLastPage) {
                    mIsLoading = true;
                    getNextPageFromApi();
                }
            }

        });
        mAddCommentBtn = (TypefaceButton) swipeView.findViewById(R.id.send_comment_btn);
        mAddCommentBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onAddCommentClicked();
            }
        });
        mCommentEditText = (TypefaceEditText) swipeView.findViewById(R.id.comment);
        mPrivateEditText = (TypefaceEditText) swipeView.findViewById(R.id.privateCommentEditText);
        // getTextWatcher caches one watcher, so both fields share the same instance and the same
        // mention logic.
        mCommentEditText.addTextChangedListener(getTextWatcher());
        mPrivateEditText.addTextChangedListener(getTextWatcher());
        // The hint is cleared while the field has focus and put back when focus leaves; the
        // private field below does the same.
        mCommentEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    mCommentEditText.setHint("");
                } else {
                    mCommentEditText.setHint(getString(R.string.hint_add_comment));
                }
            }
        });

        mPrivateEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    mPrivateEditText.setHint("");
                } else {
                    mPrivateEditText.setHint(getString(R.string.hint_add_comment));
                }
            }
        });


        // For private posts the activity's back button is tinted purple. mutate() gives this view
        // its own drawable state, so the filter is not shared with other users of the same
        // drawable.
        if (getActivity() != null && mIsPrivatePost) {
            ImageButton imgButton = (ImageButton) getActivity().findViewById(R.id.btnBack);
            imgButton.getDrawable()
                    .mutate()
                    .setColorFilter(mPurpleColor, PorterDuff.Mode.SRC_ATOP);
        }
        // The tap-to-reply tip is shown only until the shared preference records that it has been
        // seen.
        checkForTapInstructionalMessage();

        return swipeView;
    }

    /**
     * Sends the text of the active field; empty text does nothing. The text and mention count are
     * captured before the fields are cleared, because clearing fires the watcher, which replaces
     * mMentions with the result for the empty text.
     */
    private void onAddCommentClicked() {
        EditText selectedEditText = (mIsPrivate ? mPrivateEditText : mCommentEditText);
        boolean priv = mIsPrivate;
        if (selectedEditText.getText().toString().length() > 0) {
            int i = 0;
            if (mMentions != null) {
                i = mMentions.size();
            }

            String comment = selectedEditText.getText().toString();
            mCommentEditText.setText("");
            mPrivateEditText.setText("");
            submitComment(comment, i, priv);
            hideKeyboard(mCommentEditText);
            mCommentEditText.clearFocus();
            mPrivateEditText.clearFocus();
        }
    }


    /**
     * Shows the private comment tip the first time the lock is used, once per install as recorded
     * in the shared preferences.
     */
    private void checkFirstTimeMessage() {
        if (!firstTimeMessageChecked && getActivity() != null) {
            if (!SharedPrefsManager.getInstance(getActivity()).getHasSeenPrivateCommentInfoMessage()) {
                showInstructionalMessage(R.string.private_comment_instructions, mPurpleColor);
                SharedPrefsManager.getInstance(getActivity()).setHasSeenPrivateCommentInfoMessage();
            }

            firstTimeMessageChecked = true;
        }
    }

    private void toggleLockButton() {
        checkFirstTimeMessage();
        mIsPrivate = !mIsPrivate;
        int color = (mIsPrivate) ? mPurpleColor : mGreenColor;
        if (mIsPrivate) {
            mPrivateCommentLockButton.setBackgroundResource(R.drawable.ic_private_comment_purple);
        } else {
            mPrivateCommentLockButton.setBackgroundResource(R.drawable.ic_private_comment_black);
        }
        mPrivateEditText.setVisibility((mIsPrivate) ? View.VISIBLE : View.GONE);
        mCommentEditText.setVisibility((!mIsPrivate) ? View.VISIBLE : View.GONE);
        if (mIsPrivate) {
            // The caret is read before setText, since the text is the same length in both fields
            // and the position stays valid.
            int selection = mCommentEditText.getSelectionStart();
            mPrivateEditText.setText(mCommentEditText.getText());
            mPrivateEditText.requestFocus();
            mPrivateEditText.setSelection(selection);
            Linkify.buildCommentLinks(mPrivateEditText.getText(), color);
        } else {
            int selection = mPrivateEditText.getSelectionStart();
            mCommentEditText.setText(mPrivateEditText.getText());
            mCommentEditText.requestFocus();
            mCommentEditText.setSelection(selection);
            Linkify.buildCommentLinks(mCommentEditText.getText(), color);
        }
    }

    /**
     * Shows the white tap-to-reply tip and marks it seen straight away, so it appears once.
     */
    private void checkForTapInstructionalMessage() {
        if (getActivity() != null && !SharedPrefsManager.getInstance(getActivity()).getHasSeenTapToReplyMessage()) {
            showInstructionalMessage(R.string.tap_to_reply_instructions, getResources().getColor(R.color.white));
            SharedPrefsManager.getInstance(getActivity()).setHasSeenTapToReplyMessage();
        }
    }

    /**
     * Any tap on the message layout hides it; the same view is reused for tips and the
     * private-comment error.
     */
    private void showInstructionalMessage(int textResource, int color) {
        mInstructionalLayout.setVisibility(View.VISIBLE);
        mInstructionalTextView.setTextColor(color);
        mInstructionalTextView.setText(textResource);
        mInstructionalLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mInstructionalLayout.setVisibility(View.GONE);
            }
        });
        mInstructionalTextView.setVisibility(View.VISIBLE);
        mInstructionalCancelButton.setVisibility(View.VISIBLE);
    }
    /**
     * True when the last visible row is the last comment. With an empty list both sides are -1,
     * since RecyclerView reports NO_POSITION (-1) when nothing is visible.
     */
    private boolean isLastItemOnScreen() {
        return mCommentLayoutManager.findLastVisibleItemPosition() == mCommentList.size() - 1;
    }


    /**
     * Starts paging from 0, requests the first page, and shows the count passed in until the API
     * answers.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mCurrentPage = 0;
        loadInitialDb(mPhotoSlug);
        setNumberOfComments(mTotalCountFromPhoto);
    }

    /**
     * Resets paging so the next scroll loads from page 1 again after page 0 is reloaded.
     */
    @Override
    public void refresh() {
        mCurrentPage = 0;
        mIsAtLastPage = false;
        refreshFromApi();
    }

    @Override
    public void onAtMentionClicked(long userId) {
        // do nothing, user clicked an @ mention link usually in the body of a comment
    }

    /**
     * Opens the profile of the tapped comment author.
     */
    @Override
    public void onAvatarClicked(long userId) {
        VideoProfileActivity.launch(getActivity(), userId, null, null, null);
    }

    /**
     * Records the position and removes the comment straight away.
     */
    @Override
    public void onCommentLongClick(int position) {
        mDeleteCommentPosition = position;
        CommentSample sample = mCommentList.get(mDeleteCommentPosition);

        deleteComment(position);
    }

    @Override
    public void onCommentClick(int position) {
        boolean firstOne = false;
        // A null entry shows a generic error and logs it instead of replying.
        if (mCommentList.get(position) == null) {
            if (getActivity() != null) {
                Toast.makeText(getActivity(), R.string.general_contact_error_message, Toast.LENGTH_SHORT).show();
            }
            Crashlytics.logException(new RuntimeException("invalid comment long-click position"));
        } else {
            CommentSample comment = mCommentList.get(position);
            long id = comment.getId();
            Set<String> authors = mPhotoCommentRecyclerAdapter.getComentorSet().get(id); // insure there's no duplicates.

            if (authors == null) {
                authors = new HashSet<>();
            }

            // Decided before appending, because each append fires the watcher, which refills
            // mMentions.
            if (mMentions.size() == 0) {
                firstOne = true;
            }

            authors.add(comment.getUsername());
            EditText activeEditText = getActiveEditText();
            for (String s : authors) {
                if (!mMentions.contains(s) && !mUsername.equals(s)) {
                    activeEditText.append(" @" + s+" ");
                }
            }
            activeEditText.requestFocus();
            showKeyboard(activeEditText);

            if (firstOne) {
                if (comment.isPrivate() && !mIsPrivate) {
                    toggleLockButton();
                } else if (!comment.isPrivate() && mIsPrivate) {
                    toggleLockButton();
                }
            }

        }

    }

    private EditText getActiveEditText() {
        return (mIsPrivate ? mPrivateEditText : mCommentEditText);
    }

    @Override
    public void onUserClicked(String userName) {
        EditText editText = getActiveEditText();
        String currentText = editText.getText().toString();
        int lastAt = currentText.lastIndexOf("@");
        editText.setText(currentText.substring(0, lastAt) + "@" + userName + " ");
        editText.setSelection(editText.getText().length());
        mUsers.clear();
        showBlur(false);
        mUserRecyclerView.setVisibility(View.GONE);
    }

    /**
     * Public entry point that hides the keyboard for whichever field is active.
     */
    public void hideKeyboard() {
        hideKeyboard(getActiveEditText());
    }

    private void updateTitleCount(long count) {
        String commentCount = String.format(getString(R.string.comment_count), count);
        setSubtitle(commentCount);
    }

    /**
     * Only an attached activity gets the subtitle; the cast expects the host to be
     * PhotoCommentsActivity.
     */
    @Override
    public void setSubtitle(String text) {
        PhotoCommentsActivity act = ((PhotoCommentsActivity)getActivity());
        if(act != null) {
            act.setSubtitle(text);
        }
    }

    /**
     * Deletes without waiting for the server. It drops the row, marks the comment archived in the
     * database and lowers the count, then calls the API. On an error response the archive flag is
     * cleared and the count raised again.
     */
    private void deleteComment(int position) {
        final CommentSample comment = mCommentList.get(position);
        mCommentList.remove(position);
        mPhotoCommentRecyclerAdapter.notifyDataSetChanged();

        App.getDatabaseHelper().setArchiveStatus(comment.getId(), BaseDAO.TRUE);
        long updateCommentCount = mNumberOfComments - 1;
        setNumberOfComments(updateCommentCount);

        App.getApiController().photoDeleteComment(mPhotoSlug, comment.getId(), new ResponseListener<Void>() {
            @Override
            public void onResponse(Void response) {
                //do nothing!
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                App.getDatabaseHelper().setArchiveStatus(comment.getId(), BaseDAO.FALSE);
                long updateCommentCount = mNumberOfComments + 1;
                setNumberOfComments(updateCommentCount);
            }
        });

    }

    /**
     * Showing drops any old drawing cache and builds a fresh high-quality one, so the snapshot
     * matches what is on screen now; a blurred copy is laid over the list. Hiding recycles that
     * snapshot and clears the overlay.
     */
    private void showBlur(boolean show) {
        if (show) {
            mCommentRecyclerView.destroyDrawingCache();
            mCommentRecyclerView.setDrawingCacheEnabled(true);
            mCommentRecyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
            mCommentRecyclerView.buildDrawingCache();
            screenShot = mCommentRecyclerView.getDrawingCache();
            if (screenShot != null) {
                mBlurImage.setImageBitmap(BlurBuilder.blur(screenShot));
                mBlurImage.setVisibility(View.VISIBLE);
            }
        } else {
            if (screenShot != null) {
                screenShot.recycle();
            }
            mBlurImage.setImageBitmap(null);
            mBlurImage.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the suggestion list for a prefix. First come commentors whose name starts with it,
     * ignoring case, then matching followees from the database. Next the current user goes in if
     * their name starts with it; this check is case-sensitive. The photo owner is added only when
     * no followee matched. Duplicates are skipped with contains. An empty prefix, from typing only
     * "@", matches every commentor.
     */
    private void findUsers(String username) {
        mUsers.clear();
        for (User u : mCommentors) {
            if (u.getUserName().toUpperCase().startsWith(username.toUpperCase())) {
                if (!mUsers.contains(u)) {
                    mUsers.add(u);
                }
            }
        }

        List<User> followers = App.getDatabaseHelper().searchUsernameInFollowees(username, true);
        if (followers != null && followers.size() > 0) {
            for (User user : followers) {
                if (!mUsers.contains(user)) {
                    mUsers.add(user);
                }
            }
        }

        // If current user matches, insert just before the last entry
        String currentUsername = SharedPrefsManager.getInstance(getActivity()).getUserName();
        if (currentUsername.startsWith(username)) {
            User me = new User();
            me.setUserName(SharedPrefsManager.getInstance(getActivity()).getUserName());
            me.setWebpUrl(SharedPrefsManager.getInstance(getActivity()).getWebPUrl());
            if(!mUsers.contains(me)){
                // Inserts just before the last entry, e.g. [a, b, c] becomes [a, b, me, c]; an
                // empty list puts it at index 0.
                int index = 0;
                if (mUsers.size() > 0) {
                    index = mUsers.size() - 1;
                }
                mUsers.add(index, me);
            }
        }


        // if there was no saved followers, get photo owner.
        if (followers == null || followers.size() == 0) {
            User photoUser = App.getDatabaseHelper().searchUsernamePhotoOwner(mPhotoSlug, username);
            if (photoUser != null) {
                int index = 0;
                if (mUsers.size() > 0) {
                    index = mUsers.size() - 1;
                }
                if(!mUsers.contains(photoUser)){
                    mUsers.add(index, photoUser);
                }

            }
        }

        mUserRecyclerAdapter.notifyDataSetChanged();
        if (mUsers.size() > 0) {
            showBlur(true);
            mUserRecyclerView.setVisibility(View.VISIBLE);
            // The strip is sized to the number of users, 125 units each converted to pixels, e.g.
            // 3 users give 375 wide by 166 high. It is anchored above the comment section, 40 in
            // from the left, keeping its existing bottom margin.
            final int width = (mUsers.size() * 125);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(convertToPx(width), convertToPx(166));
            params.addRule(RelativeLayout.ABOVE, R.id.comment_section);
            params.setMargins(convertToPx(40), 0, 0, ((RelativeLayout.LayoutParams) mUserRecyclerView.getLayoutParams()).bottomMargin);
            mUserRecyclerView.setLayoutParams(params);
        } else {
            showBlur(false);
            mUserRecyclerView.setVisibility(View.GONE);
        }

    }

    /**
     * Fetches page mCurrentPage and appends it. Authors of the new comments join mCommentors for
     * suggestions. On error only the loading flag is cleared, so the next scroll can try the same
     * page again.
     */
    private void getNextPageFromApi() {
        App.getApiController().photoComments(mCurrentPage, mPhotoSlug, new ResponseListener<PhotoComments>() {
            @Override
            public void onResponse(PhotoComments response) {
                mTotalCountFromApi = response.getTotalComments();
                List<CommentSample> commentArray = Arrays.asList(response.getComments());


                addCommentsToEndOfList(commentArray);

                mCurrentPage++;
                for (CommentSample c : commentArray) {
                    mCommentors.add(c.getUser());
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                mIsLoading = false;
            }
        });
    }

    /**
     * A non-empty page is appended and shown, the list is nudged 100 pixels, the count is updated
     * from the API total and the refresh and loading states end. The page is the last when it
     * holds fewer than PAGES_SIZE comments, e.g. 10 of 24, or when it is empty.
     */
    private void addCommentsToEndOfList(List<CommentSample> commentList) {
        if(commentList.size() > 0) {
            int i = mCommentList.size();
            mCommentList.addAll(commentList);

            mPhotoCommentRecyclerAdapter.notifyDataSetChanged();
            mCommentRecyclerView.smoothScrollBy(0, 100);

            setNumberOfComments(mTotalCountFromApi);

            refreshFrame.refreshComplete();
            mIsLoading = false;
            if (commentList.size() < PAGES_SIZE) {
                mIsAtLastPage = true;
            }
        } else {
            mIsAtLastPage = true;
        }
    }

    /**
     * The first load takes the same route as pull-to-refresh.
     */
    private void loadInitialDb(String slug) {
        //request update from API
        refreshFromApi();
    }

    /**
     * Loads page 0 and replaces whatever is shown. It also rebuilds mCommentors from this page
     * alone. Either outcome hides the spinner and ends the pull-to-refresh animation.
     */
    private void refreshFromApi() {
        App.getApiController().photoComments(0, mPhotoSlug, new ResponseListener<PhotoComments>() {

            @Override
            public void onResponse(PhotoComments response) {
                mProgressSpinner.setVisibility(View.GONE);
                setNumberOfComments(response.getTotalComments());
                List<CommentSample> notificationList = Arrays.asList(response.getComments());
                saveItems(notificationList);
                showComments(notificationList);
                refreshFrame.refreshComplete();
                mCommentors.clear();
                for (CommentSample comment : notificationList) {
                    mCommentors.add(comment.getUser());
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                mProgressSpinner.setVisibility(View.GONE);
                refreshFrame.refreshComplete();
            }
        });
    }

    /**
     * Builds a new adapter over a copy of the page and swaps it in; swapAdapter with true also
     * removes and recycles the old views. Page 0 is now loaded, so the next request is page 1. An
     * empty response leaves the current list in place and only marks the end. Nothing happens when
     * the fragment is detached.
     */
    private void showComments(List<CommentSample> commentSampleList) {
        if (getActivity() != null) {
            if (commentSampleList.size() > 0) {
                ArrayList<CommentSample> newList = new ArrayList<>(commentSampleList);
                PhotoCommentRecyclerAdapter newAdapter = new PhotoCommentRecyclerAdapter(getActivity(), newList, this, mIsMyPhoto);
                mCommentRecyclerView.swapAdapter(newAdapter, true);

                mPhotoCommentRecyclerAdapter = newAdapter;
                mCommentList = newList;

                mCurrentPage = 1;
                if (mCommentList.size() < PAGES_SIZE) {
                    mIsAtLastPage = true;
                }
            } else {
                mIsAtLastPage = true;
            }
        }
    }

    private void saveItems(final List<CommentSample> commentSampleList) {
    }

    /**
     * Only while attached: stores the count and shows it in the subtitle. When it differs from the
     * last saved value it is also written to the feed row. Example: 10 passed in and the API
     * reporting 12 writes 12 once; a later call with 12 skips the write.
     */
    private void setNumberOfComments(long numberOfComments) {
        if (getActivity() != null && !isDetached()) {
            mNumberOfComments = numberOfComments;

            if (mNumberOfComments != mTotalCountFromPhoto) {
                mTotalCountFromPhoto = mNumberOfComments;
                FeedA feed = App.getDatabaseHelper().getFeed(mPhotoSlug);
                if (feed != null) {
                    App.getDatabaseHelper().updateFeedCommentCount(feed.getId(), mTotalCountFromPhoto);
                }
            }

            String commentCount = String.format(getString(R.string.comment_count), mNumberOfComments);
            setSubtitle(commentCount);


        }
    }

    /**
     * Searches from the newest end for the first comment whose body hash equals the code and
     * removes only that one. Example: if "hi" was posted twice and the second send fails, the
     * later copy goes.
     */
    private void deleteFailedCommentFromList(int code) {
        for (int i = mCommentList.size() - 1; i > -1; i--) {
            CommentSample sample = mCommentList.get(i);
            if (sample != null && sample.getBody() != null && sample.getBody().hashCode() == code) {
                mCommentList.remove(i);
                mPhotoCommentRecyclerAdapter.notifyItemRemoved(i);
                mPhotoCommentRecyclerAdapter.notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Uses the same newest-first hash match to give the placeholder comment the id the server
     * returned.
     */
    private void updateIdOfLastComment(int code, long newId) {
        for (int i = mCommentList.size() - 1; i > -1; i--) {
            CommentSample sample = mCommentList.get(i);
            if (sample != null && sample.getBody() != null && sample.getBody().hashCode() == code) {
                sample.setId(newId);
                break;
            }
        }
    }

    /**
     * A private comment with no mentions is refused. Its text goes back into the private field
     * and, after 350 ms, the error tip appears. Otherwise a placeholder whose id is the body's
     * hash code is appended, scrolled to and counted, then sent. An error response removes the
     * placeholder; success records analytics and stores the parsed server comment.
     */
    private void submitComment(final String comment, int numberOfMentions,final boolean priv) {
        if (priv && numberOfMentions == 0) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showInstructionalMessage(R.string.private_comment_no_mentions_error, mPurpleColor);
                }
            }, 350);
            mPrivateEditText.setText(comment);
        } else {
            mPhotoCommentRecyclerAdapter.clearPadding();
            mCommentList.add(createCommentSample(comment.hashCode(), comment, priv));
            mPhotoCommentRecyclerAdapter.notifyItemInserted(mCommentList.size() - 1);
            mCommentLayoutManager.scrollToPosition(mCommentList.size() - 1);

            long updatedCommentCount = mNumberOfComments + 1;
            setNumberOfComments(updatedCommentCount);
            App.getApiController().photoAddComment(mPhotoSlug, comment, priv, new ResponseListener<String>() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    deleteFailedCommentFromList(comment.hashCode());
                }

                @Override
                public void onResponse(String response) {
                    // Here comment still means the submitted text; the local CommentSample
                    // declared below shadows it only from its declaration on.
                    trackCommentSuccess(getNumberOfMentions(comment), mPhotoSlug, comment, priv);
                    Gson gson = new Gson();
                    // The response body is parsed as the JSON of the created comment; its body
                    // hash links it back to the placeholder.
                    CommentSample comment = gson.fromJson(response, CommentSample.class);
                    addCommentToDb(comment);
                }
            });
        }
    }

    private int getNumberOfMentions(String comment){
        char at = '@';
        int nextIndex = comment.indexOf(at);
        int mentions = 0;
        while (nextIndex != -1 && nextIndex + 1 < comment.length()) {
            mentions++;
            nextIndex = comment.indexOf(at, nextIndex + 1);
        }
        return mentions;
    }

    /**
     * Sends the comment type and mention count as event properties, and bumps the public or
     * private comment counter; the property event needs an attached activity.
     */
    private void trackCommentSuccess(int numberOfMentions, String slug, String comment, boolean isPrivateComment) {
        Map<String, Object> properties = new HashMap<String, Object>();
        if (isPrivateComment) {
            properties.put("Comment Type", "Private");
        } else {
            properties.put("Comment Type", "Public");
        }
        properties.put("Number of Mentions", numberOfMentions);
        HHAnalytics.incrementComments(isPrivateComment);
        HHAnalytics.trackEngagementEvent(comment, slug);
        if (getActivity() != null) {
            HHAnalytics.trackEventWithProperties(getActivity(), "Commented", properties);
        }
    }

    /**
     * Builds the local placeholder shown before the server answers, with the current user as
     * author. The time is formatted as ISO text and parsed back by the ISO formatter before being
     * stored as a string.
     */
    private CommentSample createCommentSample(int commentId, String body,boolean isPrivate) {
        DateTimeFormatter formatter = ISODateTimeFormat.dateTime();
        DateTime now = formatter.parseDateTime(new DateTime().toString());

        CommentSample comment = new CommentSample();
        comment.setId(commentId);
        comment.setSlug(mPhotoSlug);
        comment.setCreatedAt(now.toString());
        comment.setBody(body);
        comment.setIsPrivate(isPrivate);

        // The user id is narrowed to int for both the comment and its user.
        comment.setUserId((int) SharedPrefsManager.getInstance(getActivity()).getUserId());
        comment.setUsername(SharedPrefsManager.getInstance(getActivity()).getUserName());
        User me = new User();
        me.setId((int)SharedPrefsManager.getInstance(getActivity()).getUserId());
        me.setUserName(SharedPrefsManager.getInstance(getActivity()).getUserName());
        me.setWebpUrl(SharedPrefsManager.getInstance(getActivity()).getWebPUrl());
        comment.setUser(me);

        return comment;
    }

    /**
     * Gives the matching placeholder its server id. When this slug's feed row exists, the comment
     * is stored linked to it and the row gets the current count.
     */
    private void addCommentToDb(CommentSample sample){
        updateIdOfLastComment(sample.getBody().hashCode(), sample.getId());
        FeedA feed = App.getDatabaseHelper().getFeed(mPhotoSlug);
        if (feed != null) {
            feed.setCommentCount(mNumberOfComments);
            sample.setFeed(feed);
            App.getDatabaseHelper().insertComment(sample);
            App.getDatabaseHelper().updateFeedCommentCount(feed.getId(), mNumberOfComments);
        }

    }

    /**
     * Cleans up the adapter held now, which after a refresh is the swapped-in one.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mPhotoCommentRecyclerAdapter != null) {
            mPhotoCommentRecyclerAdapter.cleanup();
        }
    }

    /**
     * Created lazily by getTextWatcher and shared by both input fields.
     */
    private TextWatcher mWatcher;

    private TextWatcher getTextWatcher() {
        if (mWatcher == null) {
            mWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                // Splits on spaces and looks at the last word. Only when the text does not end in
                // a space and that word starts with "@" are suggestions searched; otherwise they
                // are hidden. Example: "hi @an" searches "an", while "hi @an " hides the list. A
                // non-space last character means the last split piece is not empty, so charAt(0)
                // has a character to read.
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    final String[] words = s.toString().split(EMPTY_STRING);
                    if (words != null && s.length() > 0) {
                        Character lastChar = s.charAt(s.length() - 1);
                        if (lastChar != EMPTY_CHAR) {
                            String lastWord = words[words.length - 1];
                            if (lastWord.charAt(0) == '@') {
                                findUsers(lastWord.substring(1));
                            } else {
                                showBlur(false);
                                mUserRecyclerView.setVisibility(View.GONE);
                            }
                        } else {
                            showBlur(false);
                            mUserRecyclerView.setVisibility(View.GONE);
                        }

                    } else {
                        showBlur(false);
                        mUserRecyclerView.setVisibility(View.GONE);
                    }
                    // The send button is enabled exactly when the field has text.
                    if (s.length() > 0) {
                        mAddCommentBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.comment_button_shape));
                        mAddCommentBtn.setEnabled(true);
                    } else {
                        mAddCommentBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.action_button_shape_disabled));
                        mAddCommentBtn.setEnabled(false);
                    }
                }

                // Recomputes mMentions after every change and colours them purple in private mode
                // or green in public mode.
                @Override
                public void afterTextChanged(Editable editable) {
                    int i = (mIsPrivate ? mPurpleColor : mGreenColor);
                    mMentions = Linkify.buildCommentLinks(editable, i);
                }
            };
        }
        return mWatcher;
    }

    /**
     * Rebinds all comment rows when the fragment comes back to the foreground.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (mPhotoCommentRecyclerAdapter != null) {
            mPhotoCommentRecyclerAdapter.notifyDataSetChanged();
        }
    }
}

/*
 * Builds a find-friends screen from two independent sources: phone contacts matched against the
 * server, and server-suggested users. Each onResume clears both loaded flags and starts both
 * loads; each path turns its response into PersonFriendItem lists on an io thread, then on the
 * main thread stores the list, sets its flag and calls displayIfDataIsReady, which hands both
 * lists to FindFriendsUIBuilder once both flags are set. A failed load also sets its flag, leaving
 * its list as it was. Items keep a weak reference to the activity to route avatar and follow taps.
 */
package com.selvivia.android.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;
import com.selvivia.android.App;
import com.selvivia.android.R;
import com.selvivia.android.analytics.HHAnalytics;
import com.selvivia.android.model.User;
import com.selvivia.android.model.server.responses.UserResponse;
import com.selvivia.android.network.volley.ResponseListener;
import com.selvivia.android.sharing.SocialUtils.ContactUtil;
import com.selvivia.android.ui.Animations;
import com.selvivia.android.ui.adapter.FindFriendsRecyclerAdapter;
import com.selvivia.android.ui.widget.FindFriendsUIBuilder;
import com.selvivia.android.utils.SharedPrefsManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.schedulers.Schedulers;

public class FindFriendsActivity extends Activity {

    /**
     * Used both as the Intent extra written by launch and as the saved-state key read in onCreate.
     */
    private static final String ONBOARDING_KEY = "ONBOARDING_KEY";
    /**
     * Analytics screen name and ProfileActivity origin when mIsOnboarding is true;
     * SCREEN_NAME_PEOPLE is used otherwise.
     */
    private static final String SCREEN_NAME_ONBOARDING = "Contacts List";
    private static final String SCREEN_NAME_PEOPLE = "People";
    private FindFriendsUIBuilder mUIBuilder;
    /**
     * Set once the contacts path finishes, whether it succeeded or failed; paired with
     * mSuggestedLoaded to gate display.
     */
    private boolean mContactsLoaded;
    private boolean mSuggestedLoaded;
    private boolean mIsOnboarding;
    /**
     * Null until a contacts result is processed; a later failed load leaves the previous list in
     * place.
     */
    private List<PersonFriendItem> mContactItems;
    /**
     * Current user's id from shared prefs, used to drop the user from their own contact matches.
     */
    private long mUserId;
    private List<PersonFriendItem> mSuggestedItems;
    /**
     * Static, so it is shared by all instances for the life of the process and the
     * connected-account check runs at most once per process.
     */
    private static boolean HAS_CHECKED_ACCOUNT_CONNECTED = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On recreation the saved value wins over the Intent extra.
        if (savedInstanceState != null) {
            mIsOnboarding = savedInstanceState.getBoolean(ONBOARDING_KEY);
        } else {
            mIsOnboarding = getIntent().getBooleanExtra(ONBOARDING_KEY, false);
        }

        mUIBuilder = new FindFriendsUIBuilder(this);
        setContentView(mUIBuilder.createView());
        mUserId = SharedPrefsManager.getInstance(this).getUserId();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Cleared so the screen waits for fresh results from both loads started just below; the
        // order in which they finish does not matter.
        mContactsLoaded = false;
        mSuggestedLoaded = false;
        loadContacts();
        loadSuggestedUsers();
        trackFindFriends();
    }

    public static void launch(Activity origianActivity, boolean onboarding) {
        Intent intent = new Intent(origianActivity, FindFriendsActivity.class);
        intent.putExtra(ONBOARDING_KEY, onboarding);
        origianActivity.startActivity(intent);
        origianActivity.overridePendingTransition(R.anim.anim_slide_in_from_right, R.anim.anim_slide_out_to_left);
    }

    /**
     * Row contract for the adapter; getType returns HEADER or PERSON so rows can pick their
     * layout.
     */
    public static interface FindFriendsItem {
        public static final int HEADER = 0;
        public static final int PERSON = 1;

        public int getType();
        public String getPrimaryText();
        public String getSecondaryText();
        public void onAvatarClicked();
        public void onFollowClicked(FindFriendsRecyclerAdapter.PersonViewHolder viewHolder);
        public String getAvatarUrl();
        public boolean isFollowee();
        public long getId();
    }

    public void loadContacts() {
        List<ContactUtil.UserContact> contactsList = ContactUtil.getListOfNumbers(this);

        // Limit to 500 contacts max
        if (contactsList != null && contactsList.size() > 500) {
            // Keeps the first 500 entries as a view of the original list.
            contactsList = contactsList.subList(0, 500);
        }

        // A failed request counts the contacts as loaded with no new items; a success goes through
        // processContactList even if the list is null.
        App.getApiController().searchPhonenumbers(contactsList, new ResponseListener<List<UserResponse>>() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mContactsLoaded = true;
                displayIfDataIsReady();
            }

            @Override
            public void onResponse(List<UserResponse> contacts) {
                if (contacts != null) {
                    // Counts every user the server returned, before the current user is filtered
                    // out.
                    trackFriendsConnected(contacts.size());
                }
                processContactList(contacts);
            }
        });
    }

    private void loadSuggestedUsers() {
        App.getApiController().suggestedUsers(new ResponseListener<User[]>() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mSuggestedLoaded = true;
                displayIfDataIsReady();
            }

            @Override
            public void onResponse(User[] suggestedUsersArray) {
                processSuggestedUsers(suggestedUsersArray);
            }
        });
    }

    /**
     * Either list may still be null here if its load failed before any earlier result existed.
     */
    private void displayIfDataIsReady() {
        if (mSuggestedLoaded && mContactsLoaded) {
            mUIBuilder.showUserResponses(mContactItems, mSuggestedItems);
        }
    }

    /**
     * The button swap below happens immediately, whatever the request's outcome; a failure is only
     * logged.
     */
    private void onFollowClicked(final int userId, final FindFriendsRecyclerAdapter.PersonViewHolder viewHolder) {
        App.getApiController().followUser(userId, new ResponseListener<Void>() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Crashlytics.logException(new RuntimeException("error following user from FindFriends: " +
                        error.networkResponse + " ; " + userId));
            }

            @Override
            public void onResponse(Void aVoid) {
                String screenName = mIsOnboarding ? SCREEN_NAME_ONBOARDING : SCREEN_NAME_PEOPLE;
                HHAnalytics.trackFollowEventFromScreen(App.getInstance(), screenName, null);
                // Recording the follow locally lets later isFollowee checks see it on the next
                // load.
                App.getDatabaseHelper().insertFollowee(userId);
            }
        });

        viewHolder.connectButton.setVisibility(View.GONE);
        viewHolder.okButton.setVisibility(View.VISIBLE);

        // fade out the "OK" button after a short delay
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                viewHolder.okButton.startAnimation(Animations.fadeOut(viewHolder.okButton, 250));
            }
        }, 400);
    }

    private void processContactList(final List<UserResponse> contacts) {
        // defer runs the list building when subscribed, which subscribeOn moves to an io thread so
        // the per-contact database lookups stay off the main thread.
        Observable
                .defer(new Func0<Observable<List<PersonFriendItem>>>() {
                    @Override
                    public Observable<List<PersonFriendItem>> call() {
                        return Observable.just(processContactListSynchronous(contacts));
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<List<PersonFriendItem>>() {
                    @Override
                    public void call(List<PersonFriendItem> personItems) {
                        // observeOn delivers this on the main thread, where displayIfDataIsReady
                        // may touch the UI.
                        mContactItems = personItems;
                        mContactsLoaded = true;
                        displayIfDataIsReady();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // An error still marks contacts as loaded so the screen does not wait on
                        // them forever.
                        mContactsLoaded = true;
                        displayIfDataIsReady();
                    }
                });
    }

    /**
     * Builds one row per server match, with the follow state read from the local database for
     * each.
     */
    private List<PersonFriendItem> processContactListSynchronous(final List<UserResponse> contacts) {
        List<PersonFriendItem> contactItems = new ArrayList<PersonFriendItem>();
        for (UserResponse contact : contacts) {

            // Do not add self to the contact list
            if (contact.id == mUserId) {
                continue;
            }

            // Check if currently following
            boolean following = App.getDatabaseHelper().isFollowee(
                    SharedPrefsManager.getInstance(this).getUserId(), contact.id);

            // Add person to an item list
            contactItems.add(new PersonFriendItem(contact, FindFriendsActivity.this, following, mIsOnboarding));
        }
        return contactItems;
    }

    private void processSuggestedUsers(final User[] users) {
        Observable
                .defer(new Func0<Observable<List<PersonFriendItem>>>() {
                    @Override
                    public Observable<List<PersonFriendItem>> call() {
                        return Observable.just(processSuggestedUsersSynchronous(users));
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<List<PersonFriendItem>>() {
                    @Override
                    public void call(List<PersonFriendItem> suggestedFriendItems) {
                        mSuggestedItems = suggestedFriendItems;
                        mSuggestedLoaded = true;
                        displayIfDataIsReady();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        mSuggestedLoaded = true;
                        displayIfDataIsReady();
                    }
                });
    }

    /**
     * Unlike the contacts path, suggested users are not filtered against the current user's id.
     */
    private List<PersonFriendItem> processSuggestedUsersSynchronous(final User[] users) {
        List<PersonFriendItem> suggestedFriendItems = new ArrayList<PersonFriendItem>();
        for (User user : users) {
            // Check if currently following
            boolean following = App.getDatabaseHelper().isFollowee(
                    SharedPrefsManager.getInstance(this).getUserId(), user.getId());

            // Add person to an item list
            suggestedFriendItems.add(new PersonFriendItem(user, FindFriendsActivity.this, following, mIsOnboarding));
        }
        return suggestedFriendItems;
    }

    @Override
    public void finish() {
        super.finish();
        // Reverses the slide used by launch.
        overridePendingTransition(R.anim.anim_slide_in_from_left, R.anim.anim_slide_out_to_right);
    }

    /**
     * Header row with empty secondary text and avatar URL, never marked as followee, and ignoring
     * taps.
     */
    public static class HeaderFriendItem implements FindFriendsItem {

        private final String mHeaderText;
        private final long id;

        public HeaderFriendItem(String headerText, long id) {
            mHeaderText = headerText;
            this.id = id;
        }

        @Override
        public int getType() {
            return HEADER;
        }

        @Override
        public long getId() {
            return id;
        }

        @Override
        public String getPrimaryText() {
            return mHeaderText;
        }

        @Override
        public String getSecondaryText() {
            return "";
        }

        @Override
        public void onAvatarClicked() {
            // do nothing
        }

        @Override
        public void onFollowClicked(FindFriendsRecyclerAdapter.PersonViewHolder viewHolder) {
            // do nothing
        }

        @Override
        public String getAvatarUrl() {
            return "";
        }

        @Override
        public boolean isFollowee() {
            return false;
        }
    }

    /**
     * Person row built from either a contact match or a suggested user, with its follow state
     * fixed at creation.
     */
    public static class PersonFriendItem implements FindFriendsItem {

        private final String primaryText;
        private final String secondaryText;
        private final String avatarUrl;
        private final int userId;
        private final boolean isFollowee;
        /**
         * Weak, so rows held by the adapter do not keep a finished activity alive.
         */
        private final WeakReference<FindFriendsActivity> mActivityRef;
        private final boolean mIsOnboarding;

        public PersonFriendItem(UserResponse response, FindFriendsActivity activity,
                                boolean isFollowee, boolean onboarding) {
            primaryText = response.name;
            // The at string resource followed by the username.
            secondaryText = activity.getString(R.string.at) + response.username;
            avatarUrl = response.webp_url;
            userId = response.id;
            mActivityRef = new WeakReference<FindFriendsActivity>(activity);
            this.isFollowee = isFollowee;
            mIsOnboarding = onboarding;
        }

        public PersonFriendItem(User user, FindFriendsActivity activity, boolean isFollowee, boolean onboarding) {
            // Suggested users show their user name and description instead of name and handle.
            primaryText = user.getUserName();
            secondaryText = user.description;
            avatarUrl = user.getWebpUrl();
            userId = user.getId();
            mActivityRef = new WeakReference<FindFriendsActivity>(activity);
            this.isFollowee = isFollowee;
            mIsOnboarding = onboarding;
        }

        @Override
        public int getType() {
            return PERSON;
        }

        @Override
        public long getId() {
            return userId;
        }

        @Override
        public String getPrimaryText() {
            return primaryText;
        }

        @Override
        public String getSecondaryText() {
            return secondaryText;
        }

        @Override
        public void onAvatarClicked() {
            String from = mIsOnboarding ? SCREEN_NAME_ONBOARDING : SCREEN_NAME_PEOPLE;
            FindFriendsActivity activity = mActivityRef.get();
            // If the activity has been collected the tap is ignored.
            if (activity != null) {
                ProfileActivity.launch(activity, userId, null, avatarUrl, from);
            }
        }

        @Override
        public void onFollowClicked(FindFriendsRecyclerAdapter.PersonViewHolder viewHolder) {
            FindFriendsActivity activity = mActivityRef.get();
            if (activity != null) {
                activity.onFollowClicked(userId, viewHolder);
            }
        }

        @Override
        public String getAvatarUrl() {
            return avatarUrl;
        }

        @Override
        public boolean isFollowee() {
            return isFollowee;
        }
    }

    /**
     * True at most once per process, and only when prefs had no record yet, which it writes on the
     * spot. For example, on a fresh install the pref is false, so it is set and true is returned;
     * a second call in the same process returns false via the static flag, and after a restart the
     * pref is already true, so false again.
     */
    private boolean shouldSendConnectedAccountEvent() {
        boolean shouldSend = false;
        if (!HAS_CHECKED_ACCOUNT_CONNECTED) {
            boolean hasConnectedAccountBefore = SharedPrefsManager.getInstance(this).getHasConnectedAccount();
            // ensure if there has been no record of connecting account,
            // we set it as connected.
            if (!hasConnectedAccountBefore) {
                SharedPrefsManager.getInstance(this).setHasConnectedAccount();
            }

            shouldSend = !hasConnectedAccountBefore;
            HAS_CHECKED_ACCOUNT_CONNECTED = true;
        }
        return shouldSend;
    }

    /**
     * Fires the first-time connected-account event and sets the shared property together.
     */
    private void trackFindFriends() {
        if (shouldSendConnectedAccountEvent()) {
            HHAnalytics.trackFriendFindingEventWithAction("Connected Account", "Contacts");
            HHAnalytics.setSharedProperty("Connected Contacts Friends", true);
        }
    }

    /**
     * Sends Account Type Contacts, From as Onboarding or People by mIsOnboarding, and the matched
     * user count.
     */
    private void trackFriendsConnected(int friendCount) {
        Map<String, Object> properties = new HashMap<>();
        properties.put("Account Type", "Contacts");
        if (mIsOnboarding) {
            properties.put("From", "Onboarding");
        } else {
            properties.put("From", "People");
        }
        properties.put("Friend Count", friendCount);
        HHAnalytics.trackEventWithProperties(this, "Connected Account", properties);
    }
}

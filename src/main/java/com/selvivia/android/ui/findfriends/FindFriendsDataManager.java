/*
 * Loads friend candidates for the find-friends screen from phone contacts, Twitter, Facebook and
 * server suggestions, and hands each result list to a receiver tagged with its type constant.
 * loadData picks, for each type, either a fetch with stored credentials or a permission or login
 * step first; login details are saved to SharedPrefsManager before friends are fetched. Contact,
 * Facebook and Twitter identities go to the API controller. Its user responses become
 * PersonFriendItem lists on an io thread and are delivered on the main thread. The activity and
 * receiver are held weakly, and each delivery first checks that the receiver is still there.
 */
package com.selvivia.android.ui.findfriends;

import android.app.Activity;
import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.facebook.Profile;
import com.selvivia.android.App;
import com.selvivia.android.R;
import com.selvivia.android.analytics.HHAnalytics;
import com.selvivia.android.model.User;
import com.selvivia.android.model.server.responses.UserResponse;
import com.selvivia.android.network.volley.ResponseListener;
import com.selvivia.android.sharing.SocialUtils.ContactUtil;
import com.selvivia.android.sharing.SocialUtils.CustomTwitterClient;
import com.selvivia.android.sharing.SocialUtils.FacebookUtil;
import com.selvivia.android.sharing.SocialUtils.TwitterUtil;
import com.selvivia.android.utils.CompatUtil;
import com.selvivia.android.utils.SharedPrefsManager;
import com.selvivia.android.volley.VolleyError;
import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterLoginButton;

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

public class FindFriendsDataManager {

    /**
     * Held weakly so a pending network or Rx callback doesn't keep the activity alive; get() may
     * return null once it is gone, which is why contact loading and analytics check it first.
     */
    private final WeakReference<Activity> mActivityReference;

    public static final int CONTACTS = 0;
    public static final int TWITTER = 1;
    public static final int FACEBOOK = 2;
    /**
     * SUGGESTED is the type SuggestedFriendsActivity loads beside CONTACTS. It is never passed to
     * getTitleForType or getDrawableResourceIdForType, which serve the find-friends rows 0 to 2.
     */
    public static final int SUGGESTED = 4;

    /**
     * Indexed directly by the type constants, CONTACTS 0, TWITTER 1 and FACEBOOK 2, with a fourth
     * string at index 3.
     */
    private static final int[] titles = {R.string.contacts_row_header,
            R.string.twitter_row_header,
            R.string.facebook_row_header,
            R.string.suggested_row_header};

    /**
     * Parallel to titles, so the same type value picks a row's header and its icon; the entry at
     * index 3 is 0 rather than a drawable id.
     */
    private static final int[] icons = {R.drawable.ron,
            R.drawable.ic_icon_share_twitter,
            R.drawable.ic_icon_share_facebook,
            0};

    /**
     * Weak so the receiver can be released while requests are in flight; each delivery calls get()
     * again and skips the callback when it returns null, so a late result is simply dropped.
     */
    private final WeakReference<FindFriendsDataReceiver> mDataReceiverReference;
    /**
     * Used only when Twitter has no active session: its callback is replaced and a click is
     * triggered to start login.
     */
    private final TwitterLoginButton mTwitterLoginButton;
    /**
     * Passed only to the contacts analytics call, not to the Facebook or Twitter tracking.
     */
    private final boolean mIsOnboarding;
    /**
     * The signed-in user's id: entries with this id are left out of contact, Facebook and Twitter
     * lists, and it is the follower side of every followee lookup.
     */
    private final long mUserId;


    /**
     * dataType echoes the constant that was loaded, so one receiver can serve several rows. When
     * loadFacebookFriends finds no friends it delivers null data; the other empty cases deliver an
     * empty list.
     */
    public interface FindFriendsDataReceiver {
        void onDataReady(List<PersonFriendItem> data, int dataType);
        void onDataError(int dataType);
    }

    public FindFriendsDataManager(FindFriendsDataReceiver dataReceiver, Activity activity, long userId, TwitterLoginButton twitterButton, boolean isLogin) {
        mDataReceiverReference = new WeakReference<>(dataReceiver);
        mActivityReference = new WeakReference<>(activity);
        mTwitterLoginButton = twitterButton;
        mUserId = userId;
        mIsOnboarding = isLogin;
        
    }

    /**
     * dataType indexes titles directly, so only 0 to 3 are valid; any other value throws
     * ArrayIndexOutOfBoundsException.
     */
    public static String getTitleForType(Context context, int dataType) {
        return context.getString(FindFriendsDataManager.titles[dataType]);
    }

    /**
     * Same direct indexing as getTitleForType, over icons.
     */
    public static int getDrawableResourceIdForType(int dataType) {
        return icons[dataType];
    }

    /**
     * userLoggedIn chooses between fetching with credentials already held and first asking for
     * contacts permission or logging in to Facebook or Twitter. A value matching no case does
     * nothing, and results, when there are any, come later through the receiver.
     */
    public void loadData(int dataType, boolean userLoggedIn) {
        switch (dataType) {
            case CONTACTS:
                if (userLoggedIn) {
                    loadContacts();
                } else {
                    // This branch only requests permission and reports nothing to the receiver;
                    // the contacts row gets data only from a later loadData call with userLoggedIn
                    // true.
                    connectToContacts();
                }
                break;
            case SUGGESTED:
                loadSuggestedUsers();
                break;
            case FACEBOOK:
                if (userLoggedIn) {
                    loadFacebookFriends(mActivityReference.get());
                } else {
                    loginAndLoadFacebookFriends(mActivityReference.get());
                }
                break;
            case TWITTER:
                SharedPrefsManager sharedPrefsManager = SharedPrefsManager.getInstance(mActivityReference.get());
                // Both the caller's flag and the stored Twitter login flag must hold to skip
                // loadTwitterFriends; the stored id and username are then used with isInitialLogin
                // false.
                if (userLoggedIn && sharedPrefsManager.isAlreadyLoggedInTwitter()) {
                    getTwitterFriends(sharedPrefsManager.getTwitterID(), sharedPrefsManager.getTwitterUsername(), false);
                } else {
                    loadTwitterFriends(mTwitterLoginButton);
                }
                break;
        }
    }

    private void connectToContacts() {
        if (mActivityReference.get() != null) {
            CompatUtil.requestContactPermissions(mActivityReference.get(), 8);
        }
    }

    private void loadContacts() {
        final Activity activity = mActivityReference.get();
        if (activity != null) {
            List<ContactUtil.UserContact> contacts = ContactUtil.getListOfNumbers(activity);
            // Only the first 500 contacts are searched; for example, 750 contacts send entries 0
            // to 499 and drop the rest. subList is a view over the original list. A null list
            // skips the cap and is passed on unchanged.
            if (contacts != null && contacts.size() > 500) {
                contacts = contacts.subList(0,500);
            }
            App.getApiController().searchPhonenumbers(contacts, new ResponseListener<List<UserResponse>>() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (mDataReceiverReference.get() != null) {
                        mDataReceiverReference.get().onDataError(CONTACTS);
                    }

                }

                @Override
                public void onResponse(List<UserResponse> response) {
                    processContactList(response);
                }
            });
        }
    }

    private void processContactList(final List<UserResponse> usersList) {
        // Send off the contact import number for analytics
        if(mActivityReference.get() != null && usersList != null) {
            // The count tracked is the raw response size, taken before
            // processUserResponseSynchronous drops duplicates and the user's own id.
            HHAnalytics.trackConnectedContactsIfNeeded(mActivityReference.get(),mIsOnboarding,usersList.size());
        }
        // defer holds off processUserResponseSynchronous until subscription, so its database
        // lookups run on the io scheduler; Observable.just alone would build the list on the
        // calling thread first. A null usersList throws inside the loop and reaches the error
        // action, which reports CONTACTS as failed.
        Observable.defer(new Func0<Observable<List<PersonFriendItem>>>() {
            @Override
            public Observable<List<PersonFriendItem>> call() {
                return Observable.just(processUserResponseSynchronous(usersList));
            }
        }).subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Action1<List<PersonFriendItem>>() {
            @Override
            public void call(List<PersonFriendItem> personFriendItems) {
                if (mDataReceiverReference.get() != null) {
                    mDataReceiverReference.get().onDataReady(personFriendItems, CONTACTS);
                }
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                if (mDataReceiverReference.get() != null) {
                    mDataReceiverReference.get().onDataError(CONTACTS);
                }
            }
        });
    }

    private List<PersonFriendItem> processUserResponseSynchronous(final List<UserResponse> usersList) {
        List<PersonFriendItem> returnList = new ArrayList<>();
        List<Long> ids = new ArrayList<>();
        for (UserResponse user : usersList) {
            // Keeps the first entry for each id and skips the user's own; ids 5, 7, 5 with mUserId
            // 7 give one item, for 5. ids.contains scans the list, so cost grows with the square
            // of its size, and each kept user costs one local followee query.
            if (user.id != mUserId && !ids.contains(user.id)) {
                boolean isFollowee = App.getDatabaseHelper().isFollowee(mUserId, user.id);
                ids.add(user.id);
                returnList.add(new PersonFriendItem(user, isFollowee, mActivityReference.get(), CONTACTS));
            }
        }

        return returnList;
    }

    private void loadSuggestedUsers() {
        App.getApiController().suggestedUsers(new ResponseListener<User[]>() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (mDataReceiverReference.get() != null) {
                    mDataReceiverReference.get().onDataError(FindFriendsDataManager.SUGGESTED);
                }
            }

            @Override
            public void onResponse(User[] response) {
                processSuggestedUsers(response);
            }
        });
    }

    private void processSuggestedUsers(final User[] usersList) {
        // Same deferred io-then-main-thread pattern as processContactList, with results and errors
        // tagged SUGGESTED.
        Observable.defer(new Func0<Observable<List<PersonFriendItem>>>() {
            @Override
            public Observable<List<PersonFriendItem>> call() {
                return Observable.just(processSuggestedUsersSynchronous(usersList));
            }
        })
          .subscribeOn(Schedulers.io())
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe(new Action1<List<PersonFriendItem>>() {
              @Override
              public void call(List<PersonFriendItem> personFriendItems) {
                  if (mDataReceiverReference.get() != null) {
                      mDataReceiverReference.get().onDataReady(personFriendItems, FindFriendsDataManager.SUGGESTED);
                  }
              }
          }, new Action1<Throwable>() {
              @Override
              public void call(Throwable throwable) {
                  if (mDataReceiverReference.get() != null) {
                      mDataReceiverReference.get().onDataError(FindFriendsDataManager.SUGGESTED);
                  }
              }
          });
    }

    private List<PersonFriendItem> processSuggestedUsersSynchronous(final User[] usersList) {
        List<PersonFriendItem> returnList = new ArrayList<>();
        // Unlike processUserResponseSynchronous, nothing is filtered here: duplicates and the
        // user's own id stay, and items are built without the activity.
        for (User user: usersList) {
            boolean isFollowee = App.getDatabaseHelper().isFollowee(mUserId, user.getId());
            returnList.add(new PersonFriendItem(user, isFollowee, FindFriendsDataManager.SUGGESTED));
        }
        return returnList;
    }

    private void loadFacebookFriends(final Activity activity) {
        SharedPrefsManager sp = SharedPrefsManager.getInstance(activity);
        final String fbID = sp.getFacebookID();
        // The name sent with the search is the stored first name, which is saved upper-cased at
        // login, then a space and the stored last name.
        final String fbName = sp.getFacebookFirstname() + " " + sp.getFacebookLastName();
        FacebookUtil.getFacebookFriends(new FacebookUtil.FacebookFriendSearchResult() {
            @Override
            public void onFriendSearchComplete(List<FacebookUtil.FacebookFriend> results, Profile currentUserProfile) {
                // Null results count as an error; an empty list ends here with null data and never
                // reaches searchFriends.
                if (results == null) {
                    onError();
                }
                else if (results.size() == 0) {
                    if (mDataReceiverReference.get() != null) {
                        mDataReceiverReference.get().onDataReady(null, FACEBOOK);
                    }
                }
                else {
                    // isInitialLogin is false because this path uses a Facebook login recorded
                    // earlier.
                    searchFriends(results, fbID, fbName, false);
                }
            }

            @Override
            public void onError() {
                if (mDataReceiverReference.get() != null) {
                    mDataReceiverReference.get().onDataError(FACEBOOK);
                }
            }
        }, null);
    }

    private void searchFriends(List<FacebookUtil.FacebookFriend> results, String id, String name, boolean isInitialLogin) {
        if (results == null) {
            if (mDataReceiverReference.get() != null) {
                mDataReceiverReference.get().onDataError(FACEBOOK);
            }
            return;
        }
        // Maps each Facebook id to its display name so server matches can be labelled; if an id
        // appears twice, the later name wins.
        final Map<Long, String> facebookNameMap = new HashMap<>();
        if (results == null || results.isEmpty()){
            // Null results return above after onDataError, so only an empty list reaches here.
            if (mDataReceiverReference.get() != null) {
                mDataReceiverReference.get().onDataReady(new ArrayList<PersonFriendItem>(), FACEBOOK);
            }
        } else {
            for (FacebookUtil.FacebookFriend facebookUser : results) {
                facebookNameMap.put(facebookUser.id, facebookUser.name);
            }
            // The friends, isInitialLogin, and the user's own Facebook id and name go to the
            // server search, and matches come back as UserResponse entries.
            App.getApiController().searchFacebook(results, isInitialLogin, new ResponseListener<List<UserResponse>>() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (mDataReceiverReference.get() != null) {
                        mDataReceiverReference.get().onDataError(FACEBOOK);
                    }
                    // The failure also goes to Crashlytics, after the receiver has been told.
                    Crashlytics.logException(error);
                }

                @Override
                public void onResponse(List<UserResponse> response) {
                    for (UserResponse user : response) {
                        // Replaces the server's name with the Facebook name keyed by facebook_id;
                        // an id missing from the map sets name to null.
                        user.name = facebookNameMap.get(user.facebook_id);
                    }

                    processFacebookFriends(response);
                }
            }, id, name);
        }
    }

    private void loginAndLoadFacebookFriends(final Activity activity) {
        FacebookUtil.loginAndReturnFriendList(activity, new FacebookUtil.FacebookFriendSearchResult() {
            @Override
            public void onFriendSearchComplete(List<FacebookUtil.FacebookFriend> results, Profile currentUserProfile) {
                // Null results report an error and stop before the profile is stored.
                if (results == null) {
                    onError();
                    return;
                }
                SharedPrefsManager mSharedPref = SharedPrefsManager.getInstance(activity);
                // The profile is saved before searching so later loadData calls with userLoggedIn
                // true can use loadFacebookFriends, which reads these stored values.
                mSharedPref.setFacebookID(currentUserProfile.getId());
                mSharedPref.setFacebookFirstname(currentUserProfile.getFirstName().toUpperCase());
                mSharedPref.setFacebookLastName(currentUserProfile.getLastName());
                mSharedPref.setShareFacebook(true);
                // isInitialLogin true marks the search that follows a fresh login, and the
                // profile's full name is sent rather than the stored parts.
                searchFriends(results, currentUserProfile.getId(), currentUserProfile.getName() , true);
            }

            @Override
            public void onError() {
                if (mDataReceiverReference.get() != null) {
                    mDataReceiverReference.get().onDataError(FACEBOOK);
                }
            }
        });
    }

    private void processFacebookFriends(final List<UserResponse> usersList) {
        // Send off the facebook import number for analytics
        if (mActivityReference.get() != null && usersList != null){
            // Tracks the raw server match count, before duplicates and the user's own id are
            // removed.
            HHAnalytics.trackConnectedFacebookIfNeeded(mActivityReference.get(),usersList.size());
        }
        // Same conversion as for contacts: processUserResponseSynchronous runs on io and delivery
        // happens on the main thread, tagged FACEBOOK.
        Observable.defer(new Func0<Observable<List<PersonFriendItem>>>() {
            @Override
            public Observable<List<PersonFriendItem>> call() {
                return Observable.just(processUserResponseSynchronous(usersList));
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<List<PersonFriendItem>>() {
                    @Override
                    public void call(List<PersonFriendItem> personFriendItems) {
                        if (mDataReceiverReference.get() != null) {
                            mDataReceiverReference.get().onDataReady(personFriendItems, FACEBOOK);
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        if (mDataReceiverReference.get() != null) {
                            mDataReceiverReference.get().onDataError(FACEBOOK);
                        }
                    }
                });
    }

    private void loadTwitterFriends(TwitterLoginButton twitterLoginButton) {
        // An active session means Twitter is already signed in, so the else branch fetches without
        // a login.
        final TwitterSession session = (TwitterSession) Twitter.getSessionManager().getActiveSession();
        final SharedPrefsManager spManager = SharedPrefsManager.getInstance(App.getInstance());
        if (session == null) {
            // Replacing the button callback and calling callOnClick starts the login flow; the
            // result arrives later in success or failure, not during this call.
            twitterLoginButton.setCallback(new Callback<TwitterSession>() {
                @Override
                public void success(Result<TwitterSession> result) {
                    final String userName = result.data.getUserName();
                    // Session details are stored before fetching so later loadData calls with
                    // userLoggedIn true can go straight to getTwitterFriends.
                    spManager.isTwitterLoggedInAlready(true);
                    spManager.setTwitterUserName(userName);
                    spManager.setTwitterID(result.data.getId());
                    spManager.setShareTwitter(true);
                    getTwitterFriends(result.data.getId(), userName, true);
                }

                @Override
                public void failure(TwitterException exception) {
                    if (mDataReceiverReference.get() != null) {
                        mDataReceiverReference.get().onDataError(TWITTER);
                    }
                }
            });
            twitterLoginButton.callOnClick();
        } else {
            final String userName = session.getUserName();
            spManager.isTwitterLoggedInAlready(true);
            spManager.setTwitterUserName(userName);
            spManager.setTwitterID(session.getId());
            spManager.setShareTwitter(true);
            // Reads back the id and username just stored, and passes isInitialLogin false since no
            // login happened on this path.
            getTwitterFriends(spManager.getTwitterID(), spManager.getTwitterUsername(), false);
        }
    }

    private void getTwitterFriends(final long id, final String name, final boolean isInitialLogin){
        TwitterUtil.getTwitterFriends(new TwitterUtil.TwitterUserListCallback() {
            @Override
            public void onTwitterUserListRetrieved(List<CustomTwitterClient.TwitterUser> users) {
                // null means the list could not be retrieved and is reported as an error, while an
                // empty list is a success with no items.
                if (users == null) {
                    if (mDataReceiverReference.get() != null) {
                        mDataReceiverReference.get().onDataError(TWITTER);
                    }
                    return;
                }
                if (users.isEmpty()) {
                    if (mDataReceiverReference.get() != null) {
                        mDataReceiverReference.get().onDataReady(new ArrayList<PersonFriendItem>(), TWITTER);
                    }
                }
                else {
                    // Twitter id to name, used to replace the server's names on matches; for a
                    // repeated id the later name is kept.
                    final Map<Long, String> twitterNameMap = new HashMap<>();
                    for (CustomTwitterClient.TwitterUser twitterUser : users) {
                        twitterNameMap.put(twitterUser.id, twitterUser.name);
                    }
                    App.getApiController().searchTwitter(users, isInitialLogin, new ResponseListener<List<UserResponse>>() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (mDataReceiverReference.get() != null) {
                                mDataReceiverReference.get().onDataError(TWITTER);
                            }
                        }

                        @Override
                        public void onResponse(List<UserResponse> response) {
                            for (UserResponse user : response) {
                                // An id absent from the map leaves name null.
                                user.name = twitterNameMap.get(user.twitter_id);
                            }

                            processTwitterFriends(response);
                        }
                    }, id, name);
                }
            }

            @Override
            public void onError() {
                if (mDataReceiverReference.get() != null) {
                    mDataReceiverReference.get().onDataError(TWITTER);
                }
            }
        });
    }

    private void processTwitterFriends(final List<UserResponse> usersList) {
        // Send off the twitter import number for analytics
        if(mActivityReference.get() != null && usersList != null) {
            HHAnalytics.trackConnectedTwitterIfNeeded(mActivityReference.get(),usersList.size());
        }
        // Same deferred conversion as for contacts and Facebook, with results and errors tagged
        // TWITTER.
        Observable.defer(new Func0<Observable<List<PersonFriendItem>>>() {
            @Override
            public Observable<List<PersonFriendItem>> call() {
                return Observable.just(processUserResponseSynchronous(usersList));
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<List<PersonFriendItem>>() {
                    @Override
                    public void call(List<PersonFriendItem> personFriendItems) {
                        if (mDataReceiverReference.get() != null) {
                            mDataReceiverReference.get().onDataReady(personFriendItems, TWITTER);
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        if (mDataReceiverReference.get() != null) {
                            mDataReceiverReference.get().onDataError(TWITTER);
                        }
                    }
                });
    }
}

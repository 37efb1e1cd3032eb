/*
 * Shows three friend-source rows (contacts, Twitter, Facebook), asks FindFriendsDataManager to
 * load a friend list for each connected source, and passes results or errors from the onDataReady
 * and onDataError callbacks to FindFriendsUIBuilder. Loaded lists are kept per source id in mData
 * so that launchDetailView can open them later. Facebook loads are guarded by two flags and a
 * delayed check that reports an error if Facebook is still loading and not connected. onCreate
 * must build mUIBuilder and mDataManager before any refresh or callback uses them.
 */
package com.selvivia.android.ui.findfriends;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseArray;

import com.selvivia.android.App;
import com.selvivia.android.sharing.SharingUtil;
import com.selvivia.android.ui.activity.ShareProfileActivity;
import com.selvivia.android.ui.activity.base.BaseActivity;
import com.selvivia.android.ui.findfriends.data.FriendRow;
import com.selvivia.android.utils.SharedPrefsManager;

import java.util.ArrayList;
import java.util.List;

public class FindFriendsActivity extends BaseActivity implements FindFriendsDataManager.FindFriendsDataReceiver {

    private FindFriendsUIBuilder mUIBuilder;

    /**
     * Keyed by data type id and filled only in onDataReady, so a detail view can open only after
     * that source has delivered data.
     */
    private SparseArray<List<PersonFriendItem>> mData;

    private long mUserId;

    /**
     * mLoadedFacebook stops repeat Facebook loads in refreshAllConnectedNetworks, while
     * mIsLoadingFacebook stops overlapping loads and is the flag the delayed check tests.
     */
    private boolean mLoadedFacebook = false;
    private boolean mIsLoadingFacebook = false;
    private FindFriendsDataManager mDataManager;

    public static final int CONTACTS_PERMISSION_REQUEST_CODE = 8;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mData = new SparseArray<>();

        // Rows take each source's connection state as it is when the screen is created.
        mUIBuilder = new FindFriendsUIBuilder(this, generateRowData());
        setContentView(mUIBuilder.createView());

        mUserId = SharedPrefsManager.getInstance(this).getUserId();

        // Created after mUserId is read because the user id is passed into the manager.
        mDataManager = new FindFriendsDataManager(this, this, mUserId, getTwitterLoginButton(), false);

        App.getInstance().trackScreenName("People Connect");

        mLoadedFacebook = false;
        // Passing false means no row is put into its refreshing state on first load.
        refreshAllConnectedNetworks(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Adapters are refreshed on every resume, including when the user returns from a screen
        // this activity launched.
        mUIBuilder.refreshAdapters();
    }

    // Data types: 0 = contacts, 1 = twitter, 2 = facebook
    private void refreshAllConnectedNetworks(boolean isRefreshSwipe) {

        if (SharingUtil.isConnectedToContacts(this)) {
            if(isRefreshSwipe) {
                mUIBuilder.setRefreshing(FindFriendsDataManager.CONTACTS);
            }
            mDataManager.loadData(FindFriendsDataManager.CONTACTS, true);
        }

        if (SharingUtil.isConnectedToTwitter()) {
            if(isRefreshSwipe) {
                mUIBuilder.setRefreshing(FindFriendsDataManager.TWITTER);
            }
            mDataManager.loadData(FindFriendsDataManager.TWITTER, true);
        }

        // Contacts and Twitter reload on every call, but Facebook loads only when it is neither
        // loaded nor loading. refreshAll clears mLoadedFacebook first so that a swipe does reload
        // it.
        if (SharingUtil.isConnectedToFacebook(this) && (!mLoadedFacebook && !mIsLoadingFacebook)) {
            mIsLoadingFacebook = true;
            if(isRefreshSwipe) {
                mUIBuilder.setRefreshing(FindFriendsDataManager.FACEBOOK);
            }
            mDataManager.loadData(FindFriendsDataManager.FACEBOOK, true);
            startFacebookTimer();
        }
    }

    @Override
    public void onDataReady(List<PersonFriendItem> data, int dataTypeId) {
        // Clearing mIsLoadingFacebook here turns any pending delayed check into a no-op, because
        // that check acts only while the flag is true.
        if(dataTypeId == FindFriendsDataManager.FACEBOOK) {
            mLoadedFacebook = true;
            mIsLoadingFacebook = false;
        }
        // Replaces any earlier list stored for the same source.
        mData.put(dataTypeId, data);
        mUIBuilder.showData(data, dataTypeId);
    }

    @Override
    public void onDataError(int dataTypeId) {
        // Only the loading flag is cleared, so mLoadedFacebook keeps its previous value.
        if(dataTypeId == FindFriendsDataManager.FACEBOOK)
            mIsLoadingFacebook = false;
        mUIBuilder.showError(dataTypeId);
    }

    // Row state: 3 = connected, 0 = not connected
    private List<FriendRow> generateRowData() {
        List<FriendRow> mRows = new ArrayList<>();
        int contactsNetworkStatus = getIfConnectedToNetwork(FindFriendsDataManager.CONTACTS) ? 3 : 0;
        mRows.add(new FriendRow(this, FindFriendsDataManager.CONTACTS,
                contactsNetworkStatus));
        int twitterNetworkStatus = getIfConnectedToNetwork(FindFriendsDataManager.TWITTER) ? 3 : 0;
        mRows.add(
                new FriendRow(this, FindFriendsDataManager.TWITTER, twitterNetworkStatus));
        int facebookNetworkStatus = getIfConnectedToNetwork(FindFriendsDataManager.FACEBOOK) ? 3 : 0;
        mRows.add(new FriendRow(this, FindFriendsDataManager.FACEBOOK,
                facebookNetworkStatus));

        return mRows;
    }

    /**
     * Ids that match no case fall through the switch and return false.
     */
    private boolean getIfConnectedToNetwork(int type) {
        boolean ret = false;
        switch (type) {
            case FindFriendsDataManager.CONTACTS:
                ret = SharingUtil.isConnectedToContacts(this);
                break;
            case FindFriendsDataManager.TWITTER:
                ret = SharingUtil.isConnectedToTwitter();
                break;
            case FindFriendsDataManager.FACEBOOK:
                ret = SharingUtil.isConnectedToFacebook(this);
                break;
        }
        return ret;
    }

    public void onConnectionRequested(int dataTypeId) {
        if(dataTypeId == FindFriendsDataManager.FACEBOOK) {
            mIsLoadingFacebook = true;
            startFacebookTimer();
        }
        mUIBuilder.showConnecting(dataTypeId);
        mDataManager.loadData(dataTypeId, false);
    }

    public void launchDetailView(int dataTypeId) {
        List<PersonFriendItem> data = mData.get(dataTypeId);
        final int orig = data.size();

        boolean tooLong = false;
        // Lists are capped at 60. For example, 75 friends gives the first 60, tooLong true and
        // orig 75, so the next screen still receives the full count. subList returns a view of the
        // stored list.
        if (orig > 60) {
            data = data.subList(0, 60);
            tooLong = true;
        }

        FriendsListActivity.launch(this, dataTypeId, data, tooLong, orig);
    }

    /**
     * The id is ignored, so every source opens the same share screen.
     */
    public void onInviteRequested(int dataTypeId) {
        ShareProfileActivity.launch(this);
    }

    public void refreshAll() {
        mLoadedFacebook = false;
        refreshAllConnectedNetworks(true);
    }

    public void refreshRow(int dataTypeId) {

        if(dataTypeId == FindFriendsDataManager.FACEBOOK) {
            mLoadedFacebook = false;
            mIsLoadingFacebook = true;
            startFacebookTimer();
        }
        // The second argument is the source's current connection state, whereas
        // onConnectionRequested always passes false.
        mDataManager.loadData(dataTypeId, getIfConnectedToNetwork(dataTypeId));
    }

    // Shows a Facebook error if loading is still pending and not connected after a delay
    private void startFacebookTimer() {
        // The Handler posts to the current thread's Looper and runs the check after 3800 ms.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // No error is shown if Facebook has become connected by then, even when loading is
                // still pending.
                if (mIsLoadingFacebook && !SharingUtil.isConnectedToFacebook(FindFriendsActivity.this)) {
                    mIsLoadingFacebook = false;
                    mLoadedFacebook = false;
                    mUIBuilder.showError(FindFriendsDataManager.FACEBOOK);
                }
            }
        }, 3800);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch(requestCode) {
            case CONTACTS_PERMISSION_REQUEST_CODE:
                // An empty results array, which Android gives when the request is cancelled, is
                // handled the same way as a denial.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mDataManager.loadData(FindFriendsDataManager.CONTACTS, true);
                } else {
                    mUIBuilder.showNotConnected(FindFriendsDataManager.CONTACTS);
                }
                break;
        }
    }

}

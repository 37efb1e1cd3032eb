/*
 * Searches the stored followees by username through the shared database helper and returns the
 * matching users.
 */
package com.selvivia.android.db.requests;

import com.selvivia.android.App;
import com.selvivia.android.db.DbRequest;
import com.selvivia.android.db.DbResultListener;
import com.selvivia.android.model.User;

import java.util.List;

public class SearchUsernameInFolloweesDbRequest extends DbRequest<String, List<User>> {
    /**
     * Passed to the helper as is to choose the kind of match, while the query fragment itself
     * travels as the base request's data and is read back through mData.
     */
    private final boolean mIsLikeSearch;

    public SearchUsernameInFolloweesDbRequest(String queryFragment, boolean isLikeSearch, DbResultListener<List<User>> userSearchContainer) {
        super(queryFragment, userSearchContainer);
        mIsLikeSearch = isLikeSearch;
    }

    @Override
    public List<User> performDbOperation() {
        return App.getDatabaseHelper().searchUsernameInFollowees(mData, mIsLikeSearch);
    }
}

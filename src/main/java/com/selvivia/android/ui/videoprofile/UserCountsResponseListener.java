/*
 * Passes a successful UserCounts response to the activity if it is still reachable; the weak
 * reference keeps a pending request from holding the activity.
 */
package com.selvivia.android.ui.videoprofile;

import com.selvivia.android.model.UserCounts;
import com.selvivia.android.network.volley.ResponseListener;
import com.selvivia.android.volley.VolleyError;

import java.lang.ref.WeakReference;

public class UserCountsResponseListener implements ResponseListener<UserCounts> {
    private final WeakReference<VideoProfileActivity> mActivityRef;

    public UserCountsResponseListener(VideoProfileActivity activity) {
        mActivityRef = new WeakReference<VideoProfileActivity>(activity);
    }

    @Override
    public void onResponse(UserCounts response) {
        if (mActivityRef.get() != null) {
            mActivityRef.get().onUserCountsResponses(response);
        }
    }

    /**
     * Errors are dropped, so the activity gets no callback when counts fail to load.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
    }
}

/*
 * Watches connectivity changes for one listener and offers one-off checks of whether an active
 * network is connected. registerForUpdates and unregister pair up around a broadcast receiver,
 * guarded by a flag so repeated calls do nothing extra. Each broadcast re-reads the current state
 * and passes it on. getNetworkHeaders builds the request headers for a logged-in session.
 */
package com.selvivia.android.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.selvivia.android.App;
import com.selvivia.android.analytics.AdIDManager;

import java.util.HashMap;
import java.util.Map;

public class ConnectionUtil {

	public interface ConnectionListener {
		void onConnectionChanged(boolean isConnected);
	}

    private final ConnectionListener mListener;
	private final Context mContext;
	private boolean mIsNetworkDown;
	private boolean mIsRegistered = false;

	public ConnectionUtil(Context c, ConnectionListener listener) {
		mContext = c;
		mListener = listener;
	}
	
	public void registerForUpdates() {
		if (!mIsRegistered) {
			mContext.registerReceiver(mNetworkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
			mIsRegistered = true;
		}
	}

	public void unregister() {
		// The flag is cleared even when the call is skipped. An IllegalArgumentException from a
		// receiver that isn't registered with this context is swallowed.
		if (mContext != null && mNetworkReceiver != null && mIsRegistered) { 
			try { 
				mContext.unregisterReceiver(mNetworkReceiver); 
			} 
			catch (IllegalArgumentException runaway) {}
		}
		mIsRegistered = false;
	}

	public boolean isNetworkAvailable() {
		mIsNetworkDown = !isConnected();
		return !mIsNetworkDown;
	}

	private boolean isConnected() {
		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		return (activeNetwork != null && activeNetwork.isConnected());
	}

	/**
	 * Runs on the main thread, since it is registered without a handler. It ignores the intent's
	 * extras and asks ConnectivityManager directly.
	 */
	private BroadcastReceiver mNetworkReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
				final boolean isConnected = isConnected();
				mListener.onConnectionChanged(isConnected);
			}
	};

    //HELPER METHODS
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return (activeNetwork != null && activeNetwork.isConnected());
    }

    /**
     * Returns an empty map when no user is logged in. Otherwise the session cookie and platform
     * header are always sent, the ad headers only once AdIDManager.WAS_SET is true, and the
     * location header only when LAST_LAT is not -1.
     */
    public static Map<String, String> getNetworkHeaders() {
		Map<String, String> headers = new HashMap<>();

        if (SharedPrefsManager.getInstance(App.getInstance()).isUserLoggedIn()) {
            headers.put("Cookie",
                        "_selvivia-api_session=" + App.getInstance().retrieveSessionCookie());
            headers.put("X-Client-Platform", "Android");
            if (AdIDManager.WAS_SET) {
                headers.put("Device-Ad-Id", AdIDManager.AD_ID);
                headers.put("Ad-Opt-Out", String.valueOf(AdIDManager.IS_OPTED_OUT));
            }
            if (AdIDManager.LAST_LAT != -1) {
                headers.put("Device-Gd", AdIDManager.createLocation());
            }
        }

		return headers;
	}
}

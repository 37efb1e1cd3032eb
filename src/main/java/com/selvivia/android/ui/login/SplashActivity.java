/*
 * Routing screen: on every resume it reads the login state from SharedPrefsManager, opens
 * MainActivity or WelcomeActivity, and then finishes itself.
 */
package com.selvivia.android.ui.login;

import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

import com.crashlytics.android.Crashlytics;
import com.selvivia.android.R;
import com.selvivia.android.ui.activity.MainActivity;
import com.selvivia.android.ui.activity.base.BaseActivity;
import com.selvivia.android.utils.SharedPrefsManager;

public class SplashActivity extends BaseActivity {

    private static final String TAG = "SplashActivity";

    private SharedPrefsManager mManager;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        Crashlytics.log(TAG + "ON CREATE");
    }

    @Override
    protected boolean supportsBannerAd() {
        return false;
    }

    /**
     * opens the main screen when a user is logged in, otherwise the welcome screen
     */
    @Override
    public void onResume() {
        super.onResume();
        mManager = SharedPrefsManager.getInstance(this);

        if (mManager.isUserLoggedIn()) {
            // Finishes the other activities in this task that share its affinity before
            // MainActivity starts, so back cannot return to them.
            ActivityCompat.finishAffinity(this);
            MainActivity.start(this);
        } else {
            WelcomeActivity.start(this);
        }
        // Runs in both branches, so the splash screen never stays in the back stack.
        finish();
    }

    @Override
    protected boolean isPreLoginActivity() {
        return true;
    }


}

/*
 * Routes each launch by the login state in shared prefs: a logged-in user goes to MainActivity;
 * anyone else gets Yozio initialized and WelcomeActivity. The splash finishes either way, so back
 * never returns to it.
 */
package com.selvivia.android.ui.activity;

import android.os.Bundle;

import com.crashlytics.android.Crashlytics;
import com.selvivia.android.R;
import com.selvivia.android.ui.activity.base.BaseActivity;
import com.selvivia.android.utils.SharedPrefsManager;
import com.yozio.android.Yozio;

public class SplashActivity extends BaseActivity {

    private static final String TAG = "SplashActivity";

    private SharedPrefsManager mManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);
        Crashlytics.log(TAG + "ON CREATE");

       mManager = SharedPrefsManager.getInstance(this);
       boolean loggedIn = mManager.isUserLoggedIn();

        if(loggedIn) {
                MainActivity.start(this);
       } else {
            Yozio.initialize(this);
            WelcomeActivity.start(this);
       }
       finish();

    }
}

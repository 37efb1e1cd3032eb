package com.selvivia.android;

import android.app.Application;

import com.facebook.CallbackManager;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.selvivia.android.db.DbRequest;
import com.selvivia.android.network.RequestController;
import com.selvivia.android.network.RequestControllerImp;
import com.selvivia.android.network.retrofit.SelviviaService;
import com.selvivia.android.orm.OrmDataBaseHelper;
import com.selvivia.android.utils.SharedPrefsManager;

import java.util.Map;

/**
 * The application: builds the app-wide singletons (REST client, local database, analytics) and
 * keeps the API session cookie.
 */
public class App extends Application {

    private static final String SESSION_COOKIE_NAME = "_selvivia-api_session";
    private static final String MIXPANEL_TOKEN = "selvivia-android";
    private static final String GA_TRACKING_ID = "UA-00000000-1";

    public static boolean RESTORE_IN_PROGRESS = false;
    public static boolean SMALL_GL_BUFFER = false;
    public static boolean REDUCED_STRIP = false;
    public static boolean SHUTDOWN = false;
    public static boolean DONT_SHOW_NEW_POST = false;
    public static boolean AD_SEEN = false;

    private static App sInstance;
    private static RequestController sApiController;
    private static OrmDataBaseHelper sDatabaseHelper;
    private static Tracker sTracker;

    private MixpanelAPI mMixPanel;
    private CallbackManager mFacebookCallbackManager;

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        sApiController = null;
        sDatabaseHelper = null;
        sTracker = null;
    }

    public static App getInstance() {
        return sInstance;
    }

    public static synchronized RequestController getApiController() {
        if (sApiController == null) {
            sApiController = new RequestControllerImp(sInstance);
        }
        return sApiController;
    }

    public static synchronized OrmDataBaseHelper getDatabaseHelper() {
        if (sDatabaseHelper == null) {
            sDatabaseHelper = new OrmDataBaseHelper(sInstance);
        }
        return sDatabaseHelper;
    }

    public static <T> T getSelviviaService(Class<T> clazz) {
        return new SelviviaService().getService(clazz);
    }

    public static synchronized Tracker getGoogleAnalyticsTracker() {
        if (sTracker == null) {
            sTracker = GoogleAnalytics.getInstance(sInstance).newTracker(GA_TRACKING_ID);
        }
        return sTracker;
    }

    public synchronized MixpanelAPI getMixPanel() {
        if (mMixPanel == null) {
            mMixPanel = MixpanelAPI.getInstance(this, MIXPANEL_TOKEN);
        }
        return mMixPanel;
    }

    public synchronized CallbackManager getFacebookCallbackManager() {
        if (mFacebookCallbackManager == null) {
            mFacebookCallbackManager = CallbackManager.Factory.create();
        }
        return mFacebookCallbackManager;
    }

    public void executeDbRequest(DbRequest request) {
        request.execute();
    }

    /**
     * Keeps the session cookie from a response's Set-Cookie header; responses without it leave
     * the stored cookie as it is.
     */
    public void storeSessionCookie(Map<String, String> headers) {
        if (headers == null) {
            return;
        }
        for (Map.Entry<String, String> header : headers.entrySet()) {
            if (header.getKey() == null || !header.getKey().equalsIgnoreCase("Set-Cookie")) {
                continue;
            }
            for (String part : header.getValue().split(";")) {
                String cookie = part.trim();
                if (cookie.startsWith(SESSION_COOKIE_NAME + "=")) {
                    SharedPrefsManager.getInstance(this).setCookie(cookie.substring(SESSION_COOKIE_NAME.length() + 1));
                }
            }
        }
    }

    public String retrieveSessionCookie() {
        return SharedPrefsManager.getInstance(this).getCookie();
    }
}

/*
 * Sets up process-wide state when the app starts and hands it out through getters. The REST
 * controller, ORM helper and analytics tracker are static and built lazily under the class lock.
 * Mixpanel, the Facebook callback manager and the media proxy are built lazily per instance.
 * onCreate must run before any static getter, because each one builds from sInstance. A
 * main-looper Handler drives two timers: a 100 ms frame tick that keeps re-posting itself, and a
 * one-shot timeout that marks the app as no longer in front. Public static flags such as SHUTDOWN
 * and RESTORE_IN_PROGRESS are read and written by screens outside this class.
 */
package com.selvivia.android;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import com.crashlytics.android.Crashlytics;
import com.danikula.videocache.HttpProxyCacheServer;
import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;
import com.selvivia.android.analytics.ADManager;
import com.selvivia.android.analytics.RetrieveIDBackgroundWorker;
import com.selvivia.android.db.DbRequest;
import com.selvivia.android.model.events.BannerAdLoadedEvent;
import com.selvivia.android.model.server.responses.ShutdownStatusResponse;
import com.selvivia.android.network.RequestController;
import com.selvivia.android.network.RequestControllerImp;
import com.selvivia.android.network.volley.ResponseListener;
import com.selvivia.android.network.retrofit.SelviviaService;
import com.selvivia.android.orm.OrmDataBaseHelper;
import com.selvivia.android.ui.widget.NewAnimatedImageView;
import com.selvivia.android.utils.BackgroundJob;
import com.selvivia.android.utils.QuickDataManager;
import com.selvivia.android.utils.SharedPrefsManager;
import com.selvivia.android.volley.VolleyError;
import com.squareup.leakcanary.LeakCanary;
import com.squareup.leakcanary.RefWatcher;
import com.twitter.sdk.android.core.TwitterAuthConfig;

import de.greenrobot.event.EventBus;

import java.util.Map;

/**
 * The application: builds the app-wide singletons (REST client, local database, analytics, the
 * shared banner ad, the media cache proxy), keeps the API session cookie, tells whether any screen
 * is in front and asks the server once per start whether the service has been shut down.
 */
public class App extends Application {

    /**
     * Only this cookie is picked out of Set-Cookie headers in storeSessionCookie; its name plus
     * "=" is the prefix stripped before the value is stored.
     */
    private static final String SESSION_COOKIE_NAME = "_selvivia-api_session";
    /**
     * Project token passed to MixpanelAPI.getInstance in getMixPanel.
     */
    private static final String MIXPANEL_TOKEN = "selvivia-android";
    /**
     * Property id for the single Google Analytics tracker built in getGoogleAnalyticsTracker.
     */
    private static final String GA_TRACKING_ID = "UA-00000000-1";
    /**
     * Ad unit the shared banner loads from.
     */
    private static final String MOPUB_BANNER_AD_UNIT_ID = "YOUR_MOPUB_BANNER_AD_UNIT_ID";
    /**
     * Key and secret are only used to build authConfig below.
     */
    private static final String TWITTER_KEY = "YOUR_TWITTER_KEY";
    private static final String TWITTER_SECRET = "YOUR_TWITTER_SECRET";
    /** A screen counts as gone once no other has resumed this long after it paused. */
    private static final long MAX_ACTIVITY_TRANSITION_TIME_MS = 2000;

    /**
     * FSActivity sets this when it starts a restore, and its showLoading keeps the spinner visible
     * while it is true.
     */
    public static boolean RESTORE_IN_PROGRESS = false;
    public static boolean SMALL_GL_BUFFER = false;
    public static boolean REDUCED_STRIP = false;
    /**
     * Seeded in onCreate from the value QuickDataManager persisted, then overwritten when the
     * server answers checkForShutdown; after a failed request the persisted value stands.
     */
    public static boolean SHUTDOWN = false;
    public static boolean DONT_SHOW_NEW_POST = false;
    /**
     * Set whenever a banner loads; nothing here resets it, not even destroyBannerAds.
     */
    public static boolean AD_SEEN = false;

    /** The one banner, moved between screens by BaseActivity. */
    public static MoPubView mMopubView;
    /**
     * Whether the current banner has an ad; it is reset when a banner is created or destroyed, so
     * it never describes an older view.
     */
    private static boolean sBannerLoaded = false;
    /**
     * Written on the main thread, by activityResumed and by the transition timeout.
     */
    private static boolean sActivityVisible = false;

    /**
     * Set first thing in onCreate; every static lazy getter builds from it.
     */
    private static App sInstance;
    /**
     * These three are reset to null in onCreate, so each is rebuilt from the new sInstance on
     * first use.
     */
    private static RequestController sApiController;
    private static OrmDataBaseHelper sDatabaseHelper;
    private static Tracker sTracker;

    private MixpanelAPI mMixPanel;
    private CallbackManager mFacebookCallbackManager;
    private HttpProxyCacheServer mProxy;
    private RefWatcher mRefWatcher;
    /**
     * Main-looper handler shared by the frame tick and the transition timeout; removeCallbacks on
     * one runnable leaves the other alone.
     */
    private Handler mTransitionHandler;

    /** The Twitter app credentials that sign Digits phone sign-ups. */
    public TwitterAuthConfig authConfig = new TwitterAuthConfig(TWITTER_KEY, TWITTER_SECRET);

    /**
     * The frame clock: strip views, noise backgrounds and the text tool's cursor move on a frame at
     * each tick, ten a second as the videos made of strips play. Ticks with no such view shown
     * post nothing.
     */
    private final Runnable mFrameTick = new Runnable() {
        @Override
        public void run() {
            // Skips building and posting an event when nothing listens, e.g. when no strip view is
            // on screen.
            if (EventBus.getDefault().hasSubscriberForEvent(NewAnimatedImageView.InvalidateEvent.class)) {
                EventBus.getDefault().post(new NewAnimatedImageView.InvalidateEvent());
            }
            // Nothing in this class removes this runnable, so it keeps re-posting itself for the
            // life of the process.
            mTransitionHandler.postDelayed(this, 100);
        }
    };

    /**
     * Fires MAX_ACTIVITY_TRANSITION_TIME_MS after the last startActivityTransitionTimer unless it
     * is cancelled first; it only clears the visible flag.
     */
    private final Runnable mActivityTransitionTimeout = new Runnable() {
        @Override
        public void run() {
            sActivityVisible = false;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        sApiController = null;
        sDatabaseHelper = null;
        sTracker = null;
        // Both timers run on the main thread, so the flag and the EventBus posts come from there.
        mTransitionHandler = new Handler(Looper.getMainLooper());
        // The first tick comes 100 ms after start; each tick then schedules the next.
        mTransitionHandler.postDelayed(mFrameTick, 100);
        FacebookSdk.sdkInitialize(this);
        // Leaks are watched in debuggable builds only.
        mRefWatcher = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0
                ? LeakCanary.install(this) : RefWatcher.DISABLED;
        // Starts from the last persisted verdict, so screens opened before the server answers
        // still honour a known shutdown.
        SHUTDOWN = QuickDataManager.getShutdownHappened(this);
        SharedPrefsManager prefs = SharedPrefsManager.getInstance(this);
        // Ad state is built from account data, so it is only fed when a user is signed in.
        if (prefs.isUserLoggedIn()) {
            checkForAdStatus(prefs);
        }
        // Asynchronous; SHUTDOWN only changes later, when the listener gets an answer.
        checkForShutdown();
        new BackgroundJob<>(new RetrieveIDBackgroundWorker()).execute();
    }

    /**
     * Asks the server whether the service has shut down; the answer is posted sticky, so every
     * screen that resumes later gets it (BaseActivity opens the farewell page).
     */
    private void checkForShutdown() {
        getApiController().checkForShutdown(new ResponseListener<ShutdownStatusResponse>() {
            @Override
            public void onResponse(ShutdownStatusResponse response) {
                // A null response changes nothing, just like an error.
                if (response != null) {
                    // Only the value 1 counts as shut down; 0 or any other value clears SHUTDOWN.
                    // The new value is persisted before the sticky post.
                    SHUTDOWN = response.has_happened == 1;
                    QuickDataManager.setShutdownHappened(App.this, SHUTDOWN);
                    EventBus.getDefault().postSticky(response);
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // The last known state stays in force.
            }
        });
    }

    /**
     * Feeds the signed-in user's account age and purchased filter count to ADManager, which
     * decides whether ads are shown.
     */
    public static void checkForAdStatus(SharedPrefsManager prefs) {
        // The purchase count is always passed, even when the creation date is missing.
        ADManager.setNumberOfFiltersPurchased(prefs.getNumberOfFiltersPurchased());
        String createdAt = prefs.getUserCreatedAt();
        // A missing or empty creation date leaves the account age as ADManager already has it.
        if (createdAt != null && !createdAt.isEmpty()) {
            // Any failure while setting the age is logged to Crashlytics and swallowed, so startup
            // carries on.
            try {
                ADManager.setAccountAge(createdAt);
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }
    }

    /**
     * Creates and starts loading the shared banner the first time; BannerAdLoadedEvent tells the
     * screens when it has an ad. Returns whether an ad is already loaded.
     */
    public static boolean createAdViewIfNeccesary() {
        // Only the first call builds and loads a banner; later calls just report sBannerLoaded, so
        // one ad view is reused by every screen until destroyBannerAds.
        if (mMopubView == null) {
            sBannerLoaded = false;
            // Built on the application context, so the view is not tied to any one screen.
            mMopubView = new MoPubView(sInstance);
            mMopubView.setAdUnitId(MOPUB_BANNER_AD_UNIT_ID);
            // Targeting keywords are read once, at creation; a change in ADManager's state only
            // reaches a newly built banner.
            mMopubView.setKeywords(ADManager.getTargetingString());
            mMopubView.setBannerAdListener(new MoPubView.BannerAdListener() {
                @Override
                public void onBannerLoaded(MoPubView banner) {
                    // The flag is set before the event is posted, so a subscriber that calls
                    // createAdViewIfNeccesary already gets true.
                    sBannerLoaded = true;
                    AD_SEEN = true;
                    EventBus.getDefault().post(new BannerAdLoadedEvent());
                }

                // A failed load leaves sBannerLoaded false, and no retry is made here.
                @Override
                public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {
                }

                @Override
                public void onBannerClicked(MoPubView banner) {
                }

                @Override
                public void onBannerExpanded(MoPubView banner) {
                }

                @Override
                public void onBannerCollapsed(MoPubView banner) {
                }
            });
            mMopubView.loadAd();
        }
        return sBannerLoaded;
    }

    /**
     * Detaches the banner from whichever screen holds it, destroys it and clears the static, so
     * the next createAdViewIfNeccesary builds a fresh one.
     */
    public void destroyBannerAds() {
        if (mMopubView != null) {
            if (mMopubView.getParent() != null) {
                ((ViewGroup) mMopubView.getParent()).removeView(mMopubView);
            }
            mMopubView.destroy();
            mMopubView = null;
        }
        // Cleared even when no banner existed.
        sBannerLoaded = false;
    }

    /** True while one of the app's screens is in front (push notifications then show in-app). */
    public static boolean isAnyActivityVisible() {
        return sActivityVisible;
    }

    public void activityResumed(Activity activity) {
        sActivityVisible = true;
    }

    /** Started when a screen pauses; if no screen resumes in time, the app is in the background. */
    public void startActivityTransitionTimer() {
        // Removing the callback first restarts the countdown, so only the last pause counts.
        // Example: pauses at 0 ms and 500 ms clear the flag at 2500 ms, not at 2000 ms.
        mTransitionHandler.removeCallbacks(mActivityTransitionTimeout);
        mTransitionHandler.postDelayed(mActivityTransitionTimeout, MAX_ACTIVITY_TRANSITION_TIME_MS);
    }

    public void stopActivityTransitionTimer() {
        // Cancels a pending timeout, so the flag stays true while one screen hands over to the
        // next.
        mTransitionHandler.removeCallbacks(mActivityTransitionTimeout);
    }

    public void trackScreenName(String screenName) {
        // The screen name stays set on the shared tracker, so later hits from it carry the same
        // name.
        Tracker tracker = getGoogleAnalyticsTracker();
        if (tracker != null) {
            tracker.setScreenName(screenName);
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    /** Streams media (post audio, wow videos) through a local caching proxy. */
    public synchronized HttpProxyCacheServer getProxy() {
        // The method is synchronized, so two threads asking at once share one proxy server.
        if (mProxy == null) {
            mProxy = new HttpProxyCacheServer(this);
        }
        return mProxy;
    }

    public RefWatcher getAppWatcher() {
        return mRefWatcher;
    }

    public static App getInstance() {
        return sInstance;
    }

    /**
     * The static getters all hold the App class lock while building, so each singleton is built
     * only once even when first calls race.
     */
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
        // Unlike the other getters, this builds a new SelviviaService on every call; nothing is
        // cached.
        return new SelviviaService().getService(clazz);
    }

    public static synchronized Tracker getGoogleAnalyticsTracker() {
        if (sTracker == null) {
            sTracker = GoogleAnalytics.getInstance(sInstance).newTracker(GA_TRACKING_ID);
        }
        return sTracker;
    }

    /**
     * Synchronized on the instance, so concurrent first calls share one Mixpanel handle.
     */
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
        // Only calls execute on the request; which thread the work runs on is up to DbRequest.
        request.execute();
    }

    /**
     * Keeps the session cookie from a response's Set-Cookie header; responses without it leave
     * the stored cookie as it is.
     */
    public void storeSessionCookie(Map<String, String> headers) {
        // No headers means nothing to store.
        if (headers == null) {
            return;
        }
        for (Map.Entry<String, String> header : headers.entrySet()) {
            // Header names are compared ignoring case, so "set-cookie" also matches; entries with
            // a null key are skipped.
            if (header.getKey() == null || !header.getKey().equalsIgnoreCase("Set-Cookie")) {
                continue;
            }
            // Splits the header into attributes and keeps only the session pair. Example:
            // "_selvivia-api_session=abc; path=/; HttpOnly" stores "abc".
            for (String part : header.getValue().split(";")) {
                String cookie = part.trim();
                if (cookie.startsWith(SESSION_COOKIE_NAME + "=")) {
                    // Only the text after "name=" is stored; a later match in the same headers
                    // overwrites an earlier one.
                    SharedPrefsManager.getInstance(this).setCookie(cookie.substring(SESSION_COOKIE_NAME.length() + 1));
                }
            }
        }
    }

    public String retrieveSessionCookie() {
        return SharedPrefsManager.getInstance(this).getCookie();
    }
}

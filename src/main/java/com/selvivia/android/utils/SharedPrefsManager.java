/*
 * Stores the signed-in user's account fields, session cookie, social login tokens, camera options
 * and one-time UI flags in one private SharedPreferences file, reached through a single lazily
 * created instance. Callers get that instance from getInstance and then use setter and getter
 * pairs that share key constants, so a value written under a key is read back under the same key.
 * Most single-value setters write through the one shared editor and commit straight away, while
 * setUser gathers a whole User into one commit on a fresh editor. On a missing key each getter
 * returns its own default, such as "", null, false, 0 or -1, and logout wipes the whole file at
 * once.
 */
package com.selvivia.android.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.crashlytics.android.Crashlytics;
import com.selvivia.android.model.User;

import java.util.HashSet;
import java.util.Set;

import org.joda.time.DateTime;

public class SharedPrefsManager {

  /**
   * Name passed to getSharedPreferences; changing it points every getter at a different, empty
   * file, so all stored values would read as their defaults.
   */
  private static final String PREFS_FILE = "selvivia";
  private static final String USER_PREF_AVATAR_SLUG = "avatarSlug";
  private static final String USER_PREF_GALLERY_SLUG = "gallerySlug";
  private static final String USER_PREF_WEB_PROFILE_ENABLED = "user_pref_web_profile_enabled";
  private static final String USER_PREF_REAL_NAME = "user_pref_real_name";
  private static final String USER_PREF_EMAIL = "email";
  private static final String USER_PREF_PHONE = "phoneNbr";
  private static final String USER_PREF_LINK = "link";
  private static final String USER_COUNT_NUMBER_OF_PHOTOS = "user_pref_real_name";
  private static final String USER_COUNT_NUMBER_OF_LIKES = "user_pref_real_name";
  private static final String USER_COUNT_NUMBER_OF_FOLLOWING = "user_pref_real_name";
  private static final String USER_COUNT_NUMBER_OF_FOLLOWERS = "user_pref_real_name";
  private static final String USER_PREF_USERNAME = "userName";
  private static final String USER_PREF_CREATED_AT = "user_created_at";
  private static final String USER_PREF_USERID = "userId";
  private static final String USER_PREF_WEBP_URL = "webpUrl";
  private static final String USER_PREF_COOKIE = "Cookie";
  private static final String USER_PREF_NOTIFICATIONS = "notify";
  private static final String USER_PREF_FEED_LAST_LOADED = "feedLastLoadTime";
  private static final String USER_PREF_DEVICE_PUSH_TOKEN = "pushToken";
  private static final String USER_PREF_NOTIFICATION_SETTINGS = "notification_settings";
  private static final String USER_PREF_REGISTERED_TOKEN_TO_SELVIVIA = "registerToSelvivia";
  private static final String OUTR_VIDEO_PATH = "outro_vid";
  private static final String CAMERA_GRID_MODE = "camera_grid";
  private static final String CAMERA_FAST_MODE = "camera_fast_mode";
  private static final String CAMERA_TIMER_SET = "camera_timer_set";
  private static final String CAMERA_REAR_DEFAULT = "camera_rear";
  private static final String TWITTER_OAUTH_TOKEN = "oauth_token";
  private static final String TWITTER_OAUTH_SECRET = "oauth_secret";
  private static final String TWITTER_USERNAME = "twit_username";
  private static final String TWITTER_ID = "twit_id";
  private static final String TUMBLR_OAUTH_TOKEN = "tumblr_oauth_token";
  private static final String TUMBLR_OAUTH_SECRET = "tumblr_oauth_secret";
  private static final String TUMBLR_FIRST_NAME = "tumblr_first_name";
  private static final String TUMBLR_EMAIL = "tumblr_email";
  private static final String AUTH_EMAIL = "auth_email";
  private static final String FIRST_LAUNCH = "first_launch";
  private static final String FB_ID = "fb_id";
  private static final String FB_FIRST_NAME = "fb_first_name";
  private static final String FB_LAST_NAME = "fb_last_name";
  private static final String FB_ACCESS_TOKEN = "fb_access_token";
  private static final String SHARE_FB = "share_fb";
  private static final String SAVE_INSTAGRAM = "save_for_instagram";
  private static final String SHARE_TUMBLR = "share_tumblr";
  private static final String SHARE_TWITTER = "share_twitter";
  private static final String REMOTE_FILTER_JSON = "REMOTE_FILTER_JSON";
  private static final String LAST_FEED_SLUG = "last_feed_slug";
  private static final String LAST_VERSION = "last_version";
  private static final String LAST_WOW_ID = "last_wow_id";
  private static final String VIEWED_FILERS = "viewed_filters";
  private static final String FILTERS_PURCHASED = "number_of_filters_purchaed";
  private static final String CHECKED_OPEN_GL_BUFFER = "CHECKED_OPEN_GL_BUFFER2";
  private static final String R_STRIP = "R_STRIP";
  private static final String SMALL_GL_BUFFER = "SMALL_GL_BUFFER";
  private static final String HAS_SEEN_TAP_TO_REPLY_MESSAGE = "HAS_SEEN_TAP_TO_REPLY_MESSAGE";
  private static final String HAS_SEEN_PRIV_COMM_INFO_MSG = "HAS_SEEN_PRIV_COMM_INFO_MSG";
  private static final String HAS_ATTEMPTED_ROW_REPAIR = "has_attempted_row_repair";
  private static final String HAS_SEEN_FS_MESSAGE = "HAS_SEEN_FS_MESSAGE";
  private static final String SAVE_SCREENSHOTS_TO_DRAFTS = "SAVE_SCREENSHOTS_TO_DRAFTS";
  private static final String HAS_CONNECTED_CONTACTS_ACCOUNT = "HAS_CONNECTED_C_ACCOUNT";
  private static final String HAS_CONNECTED_FACEBOOK_ACCOUNT = "HAS_CONNECTED_F_ACCOUNT";
  private static final String HAS_CONNECTED_TWITTER_ACCOUNT = "HAS_CONNECTED_T_ACCOUNT";
  private static final String LARGEST_DRAFT_WARNING_SEEN = "LARGEST_DRAFT_WARNING_SEEN";

  // singleton
  private static SharedPrefsManager sSharedPrefsManager;
  // actual instance of SharedPreferences
  private SharedPreferences mPrefs;
  private Context mAppContext;
  /**
   * One editor is created once and shared by the single-key setters, each of which puts and
   * commits in one chain; setUser uses its own editor, so a failed call leaves nothing pending
   * here. commit blocks the calling thread until the write to disk finishes.
   */
  SharedPreferences.Editor mEditor;

  /**
   * Lint flags an edit() whose editor is never committed; here the editor is kept in mEditor and
   * committed later by each setter.
   */
  @SuppressLint("CommitPrefEdits")
  private SharedPrefsManager(Context appContext) {
    mAppContext = appContext;
    // MODE_PRIVATE keeps the file readable and writable only by this app.
    mPrefs = mAppContext.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
    mEditor = mPrefs.edit();
  }

  /**
   * Creates the instance on the first call and returns that same one afterwards, so the context
   * argument of later calls is ignored. The application context is stored instead of the passed
   * one, so passing an Activity does not keep that Activity alive through the static field.
   */
  public static SharedPrefsManager getInstance(Context context) {
    if (sSharedPrefsManager == null) {
      sSharedPrefsManager = new SharedPrefsManager(context.getApplicationContext());
    }
    return sSharedPrefsManager;
  }

  /**
   * A user counts as logged in only when a positive id is stored. With no id the default 0 gives
   * false, as does a stored 0 or negative id, and after logout clears the file this returns false
   * again.
   */
  public boolean isUserLoggedIn() {
    long userId = mPrefs.getLong(USER_PREF_USERID, 0);
    return userId > 0;
  }

  /**
   * Exceptions are logged to Crashlytics and not rethrown, so the caller gets no sign that the
   * save failed. Keys this method does not touch, such as the phone number and the cookie, keep
   * whatever value they already had.
   */
  public void setUser(User user) {
    try {
      SharedPreferences.Editor editor = mPrefs.edit();
      editor.putLong(USER_PREF_USERID, user.getId());
      editor.putString(USER_PREF_USERNAME, user.getUserName());
      editor.putString(USER_PREF_WEBP_URL, user.getWebpUrl());
      editor.putString(USER_PREF_AVATAR_SLUG, user.getProfile().getPhoto().getSlug());
      editor.putString(USER_PREF_GALLERY_SLUG, user.getGallerySlug());
      editor.putString(USER_PREF_LINK, user.getProfile().getLink());
      editor.putString(USER_PREF_EMAIL, user.getEmail());
      editor.putBoolean(USER_PREF_WEB_PROFILE_ENABLED,  user.getWebProfile());
      editor.putString(USER_PREF_REAL_NAME,  user.getDisplayName());
      // notification_settings is stored with putInt, so if it is a boxed Integer that is null,
      // unboxing throws; the catch below then logs it and the commit below never runs, so every
      // earlier put is dropped with this call's own editor.
      editor.putInt(USER_PREF_NOTIFICATION_SETTINGS, user.getProfile().notification_settings);
      editor.putString(USER_PREF_CREATED_AT, user.getCreatedAt());
      // A single commit writes all the fields above together. If any getter in the chain throws
      // first (for example a null profile or photo), nothing from this call is persisted, and the
      // pending puts stay on this call's own editor, so no other setter's commit writes them.
      editor.commit();
    } catch (Exception ex) {
      Crashlytics.getInstance().core.logException(ex);
    }
  }

  /**
   * Updates only the username key, which setUser also writes; whichever of the two commits last
   * decides the stored value.
   */
  public void setUserName(String username) {
    mEditor.putString(USER_PREF_USERNAME, username).commit();
  }

  public void setUserRealName(String realName) {
    mEditor.putString(USER_PREF_REAL_NAME, realName).commit();
  }

  public String getUserRealName() {
    return mPrefs.getString(USER_PREF_REAL_NAME, "");
  }

  /**
   * Unlike the name getters, this returns null rather than "" when nothing is stored, so callers
   * must null-check it before parsing.
   */
  public String getUserCreatedAt() {
    return mPrefs.getString(USER_PREF_CREATED_AT, null);
  }

  /**
   * Exceptions are logged to Crashlytics and not rethrown, the same pattern used by the cookie,
   * avatar and camera setters.
   */
  public void setUserId(long id) {
    try {
      mEditor.putLong(USER_PREF_USERID, id).commit();
    } catch (Exception ex) {
      Crashlytics.getInstance().core.logException(ex);
    }
  }

  public String getUserName() {
    // Returns "" when no username is stored, for example right after logout.
    return mPrefs.getString(USER_PREF_USERNAME, "");
  }

  public String getUserGallerySlug() {
    return mPrefs.getString(USER_PREF_GALLERY_SLUG, "");
  }

  public long getUserId() {
    return mPrefs.getLong(USER_PREF_USERID, 0);
  }

  /**
   * The cookie is kept across restarts until it is overwritten or logout clears the file;
   * getCookie returns "" when none is stored.
   */
  public void setCookie(String cookie) {
    try {
      mEditor.putString(USER_PREF_COOKIE, cookie).commit();
    } catch (Exception ex) {
      Crashlytics.getInstance().core.logException(ex);

    }
  }

  public String getCookie() {
    return mPrefs.getString(USER_PREF_COOKIE, "");
  }

  public boolean getIsWebProfileEnabled() {
    return mPrefs.getBoolean(USER_PREF_WEB_PROFILE_ENABLED, false);
  }

  public void setIsWebProfileEnabled(boolean webProfileEnabled) {
    mEditor.putBoolean(USER_PREF_WEB_PROFILE_ENABLED, webProfileEnabled).commit();
  }

  public void setCameraGridMode(boolean mode) {
    try {
      mEditor.putBoolean(CAMERA_GRID_MODE, mode).commit();
    } catch (Exception ex) {
      Crashlytics.getInstance().core.logException(ex);
    }
  }

  /**
   * Runs two separate commits, so the URL is on disk before the slug is written; if the second
   * step throws, the stored URL is the new one while the slug is still the old one.
   */
  public void setAvatar(String url, String slug) {
    try {
      mEditor.putString(USER_PREF_WEBP_URL, url).commit();
      mEditor.putString(USER_PREF_AVATAR_SLUG, slug).commit();
    } catch (Exception ex) {
      Crashlytics.getInstance().core.logException(ex);
    }
  }

  public boolean getCameraGridMode() {
    return mPrefs.getBoolean(CAMERA_GRID_MODE, false);
  }

  public void setRearCamDefault(boolean cam) {
    try {
      mEditor.putBoolean(CAMERA_REAR_DEFAULT, cam).commit();
    } catch (Exception ex) {
      Crashlytics.getInstance().core.logException(ex);
    }
  }

  public void setTimerWasSet(boolean timer) {
    try {
      mEditor.putBoolean(CAMERA_TIMER_SET, timer).commit();
    } catch (Exception ex) {
      Crashlytics.getInstance().core.logException(ex);
    }
  }

  public boolean wasTimerSet() {
    return mPrefs.getBoolean(CAMERA_TIMER_SET, false);
  }

  /**
   * Reads the flag written by setRearCamDefault, so false is what callers get until a choice has
   * been saved.
   */
  public boolean getDefaultCamera() {
    return mPrefs.getBoolean(CAMERA_REAR_DEFAULT, false);
  }

  public String getWebPUrl() {
    return mPrefs.getString(USER_PREF_WEBP_URL, "");
  }

  public String getAvatarSlug() {
    return mPrefs.getString(USER_PREF_AVATAR_SLUG, "");
  }

  public void setFeedLastLoadTime(DateTime dt) {
  }

  public String getFeedLastLoadTime() {
    return mPrefs.getString(USER_PREF_FEED_LAST_LOADED, "");
  }

  public void setOauthToken(String token) {
    mEditor.putString(TWITTER_OAUTH_TOKEN, token).commit();
  }

  public String getOauthToken() {
    return mPrefs.getString(TWITTER_OAUTH_TOKEN, "");
  }

  public void setOauthSecret(String secret) {
    mEditor.putString(TWITTER_OAUTH_SECRET, secret).commit();
  }

  public String getOauthSecret() {
    return mPrefs.getString(TWITTER_OAUTH_SECRET, "");
  }

  /**
   * Writes the "twitter_logged_in" flag that isAlreadyLoggedInTwitter reads. The key is spelled as
   * a literal in both methods rather than as a constant, so renaming it means editing both.
   */
  public void isTwitterLoggedInAlready(boolean logged) {
    mEditor.putBoolean("twitter_logged_in", logged).commit();
  }

  public boolean isAlreadyLoggedInTwitter() {
    return mPrefs.getBoolean("twitter_logged_in", false);
  }

  public void setShareTwitter(boolean share) {
    mEditor.putBoolean(SHARE_TWITTER, share).commit();
  }

  public boolean getShareTwitter() {
    return mPrefs.getBoolean(SHARE_TWITTER, false);
  }

  public void setTwitterUserName(String username) {
    mEditor.putString(TWITTER_USERNAME, username).commit();
  }

  public void setTwitterID(long id) {
    mEditor.putLong(TWITTER_ID, id).commit();
  }

  public String getTwitterUsername() {
    return mPrefs.getString(TWITTER_USERNAME, "");
  }

  /**
   * Uses -1 rather than 0 as the default, so -1 is what callers see when no Twitter id is stored.
   */
  public long getTwitterID() {
    return mPrefs.getLong(TWITTER_ID, -1);
  }

  public void setTumblrOAuthSecret(String oauthSecret) {
    mEditor.putString(TUMBLR_OAUTH_SECRET, oauthSecret).commit();
  }

  public String getTumblrOAuthSecret() {
    return mPrefs.getString(TUMBLR_OAUTH_SECRET, "");
  }

  public void setTumblrOAuthToken(String oauthToken) {
    mEditor.putString(TUMBLR_OAUTH_TOKEN, oauthToken).commit();
  }

  public String getTumblrOAuthToken() {
    return mPrefs.getString(TUMBLR_OAUTH_TOKEN, "");
  }

  public void setTumblrFirstname(String firstName) {
    mEditor.putString(TUMBLR_FIRST_NAME, firstName).commit();
  }

  public String getTumblrFirstname() {
    return mPrefs.getString(TUMBLR_FIRST_NAME, "");
  }

  public void setShareTumblr(boolean share) {
    mEditor.putBoolean(SHARE_TUMBLR, share).commit();
  }

  public boolean getShareTumblr() {
    return mPrefs.getBoolean(SHARE_TUMBLR, false);
  }

  public void setTumblrEmail(String email) {
    mEditor.putString(TUMBLR_EMAIL, email).commit();
  }

  public String getTumblrEmail() {
    return mPrefs.getString(TUMBLR_EMAIL, "");
  }

  public void setAuthEmail(String email) {
    mEditor.putString(AUTH_EMAIL, email).commit();
  }

  public String getAuthEmail() {
    return mPrefs.getString(AUTH_EMAIL, "");
  }

  /**
   * Returns "" until setLaunched has run and "launched" afterwards. Callers test the string, not a
   * boolean, so an empty result means no launch has been recorded, which is also true again after
   * logout.
   */
  public String hasLaunchedPrior() {
    return mPrefs.getString(FIRST_LAUNCH, "");
  }

  public void setLaunched() {
    mEditor.putString(FIRST_LAUNCH, "launched").commit();
  }

  public void setFbAccessToken(String token) {
    mEditor.putString(FB_ACCESS_TOKEN, token).commit();
  }

  public String getFbAccessToken() {
    return mPrefs.getString(FB_ACCESS_TOKEN, "");
  }

  public void setFacebookFirstname(String firstName) {
    mEditor.putString(FB_FIRST_NAME, firstName).commit();
  }

  public void setFacebookLastName(String lastName) {
    mEditor.putString(FB_LAST_NAME, lastName).commit();
  }

  public String getFacebookLastName() {
    return mPrefs.getString(FB_LAST_NAME, "");
  }

  public void setFacebookID(String id) {
    mEditor.putString(FB_ID, id).commit();
  }

  public String getFacebookFirstname() {
    return mPrefs.getString(FB_FIRST_NAME, "");
  }

  public String getFacebookID() {
    return mPrefs.getString(FB_ID, "");
  }

  public void setShareFacebook(boolean share) {
    mEditor.putBoolean(SHARE_FB, share).commit();
  }

  /**
   * The share toggles all default to false, so a fresh install or a logout turns every sharing
   * target off.
   */
  public boolean getShareFacebook() {
    return mPrefs.getBoolean(SHARE_FB, false);
  }
  public void setSaveForInstagram(boolean save) {
    mEditor.putBoolean(SAVE_INSTAGRAM, save).commit();
  }

  public boolean getSaveForInstagram() {
    return mPrefs.getBoolean(SAVE_INSTAGRAM, false);
  }

  public String getUserLink() {
    return mPrefs.getString(USER_PREF_LINK, "");
  }
  /**
   * Writes the same key that setUser fills from the profile link, so the later of the two writes
   * wins.
   */
  public void setUserLink(String link) {
    mEditor.putString(USER_PREF_LINK, link).commit();
  }

  public String getUserEmail() {
    return mPrefs.getString(USER_PREF_EMAIL, "");
  }
  public void setUserEmail(String email) {
    mEditor.putString(USER_PREF_EMAIL, email).commit();
  }

  public String getUserPhoneNbr() {
    return mPrefs.getString(USER_PREF_PHONE, "");
  }
  public void setUserPhoneNbr(String userPhone) {
    mEditor.putString(USER_PREF_PHONE, userPhone).commit();
  }

  /**
   * -1 means no setting is stored: before setUser or setNotificationSettings has run, or after
   * logout.
   */
  public int getNotificationSettings() {
    return mPrefs.getInt(USER_PREF_NOTIFICATION_SETTINGS, -1);
  }
  public void setNotificationSettings(int prefSettings) {
    // Writes the same key that setUser fills from the profile's notification settings.
    mEditor.putInt(USER_PREF_NOTIFICATION_SETTINGS, prefSettings).commit();
  }

  /**
   * Returns null, not "", when no push token is stored.
   */
  public String getDevicePushToken() {
    return mPrefs.getString(USER_PREF_DEVICE_PUSH_TOKEN, null);
  }

  public void setDevicePushToken(String token) {
    mEditor.putString(USER_PREF_DEVICE_PUSH_TOKEN, token).commit();
  }

  /**
   * Stays false until setPushTokenRegistered(true) runs, and logout resets it to false.
   */
  public boolean isPushTokenRegistered() {
    return mPrefs.getBoolean(USER_PREF_REGISTERED_TOKEN_TO_SELVIVIA, false);
  }

  public void setPushTokenRegistered(boolean hasRegistered) {
    mEditor.putBoolean(USER_PREF_REGISTERED_TOKEN_TO_SELVIVIA, hasRegistered).commit();
  }

  /**
   * The whole filter JSON is stored as one string and read back unchanged by getFiltersJson, which
   * returns null until something has been stored.
   */
  public void setFiltersJson(String filtersJson) {
    mEditor.putString(REMOTE_FILTER_JSON, filtersJson).commit();
  }

  public String getFiltersJson() {
    return mPrefs.getString(REMOTE_FILTER_JSON, null);
  }

  public void setLastVersion(String lastVersion) {
    mEditor.putString(LAST_VERSION, lastVersion).commit();
  }

  public String getLastVersion() {
    // Returns null, not "", before any version has been recorded.
    return mPrefs.getString(LAST_VERSION, null);
  }

  public void setLastWowId(String lastWowId) {
    mEditor.putString(LAST_WOW_ID, lastWowId).commit();
  }

  public String getLastWowId() {
    return mPrefs.getString(LAST_WOW_ID, null);
  }

  public void setLastFeedSlug(String lastSlug) {
    mEditor.putString(LAST_FEED_SLUG, lastSlug).commit();
  }

  public String getLastFeedSlug() {
    return mPrefs.getString(LAST_FEED_SLUG, null);
  }

  /**
   * Reads the stored set, copies it into a fresh HashSet, adds the id and commits the new set. An
   * id that is already present leaves the contents unchanged, though the set is still rewritten.
   * Example: with {"a"} stored, passing "b" stores {"a","b"}, and passing "b" again keeps
   * {"a","b"}.
   */
  public void setFilterViewed(String filterId) {
    Set<String> mViewedIds = mPrefs.getStringSet(VIEWED_FILERS, null);
    if (mViewedIds == null) {
      mViewedIds = new HashSet<>();
    } else {
      // the returned set must not be modified, or the change is never written to disk
      mViewedIds = new HashSet<>(mViewedIds);
    }
    mViewedIds.add(filterId);
    mEditor.putStringSet(VIEWED_FILERS, mViewedIds).commit();
  }

  /**
   * Returns null when no filter has been marked viewed; otherwise it returns the set held by
   * SharedPreferences, which, as the note in setFilterViewed says, must not be modified, so
   * callers should copy it before making changes.
   */
  public Set<String> getFiltersViewedSet() {
    return mPrefs.getStringSet(VIEWED_FILERS, null);
  }

  /**
   * clear removes every key in this file, not just the account fields: camera options, share
   * toggles, seen-message flags, the filter JSON and the purchase count all go back to their
   * defaults. isUserLoggedIn reads the cleared id and so returns false right afterwards.
   */
  public void logout() {
    mEditor.clear().commit();
  }

  /**
   * This and the other no-argument setters below only ever store true, so in this class only
   * logout sets their flags back to false.
   */
  public void setHasCheckedOpenGLBuffer() {
    mEditor.putBoolean(CHECKED_OPEN_GL_BUFFER, true).commit();
  }

  public boolean getHasCheckedOpenGLBuffer() {
    return mPrefs.getBoolean(CHECKED_OPEN_GL_BUFFER, false);
  }

  public void setHasSmallGLBuffer(boolean hasSmallBuffer) {
    mEditor.putBoolean(SMALL_GL_BUFFER, hasSmallBuffer).commit();
  }

  public boolean getHasSmallGLBuffer() {
    return mPrefs.getBoolean(SMALL_GL_BUFFER, false);
  }

  public void setHasRStrip(boolean hasRStrip) {
    mEditor.putBoolean(R_STRIP, hasRStrip).commit();
  }

  public boolean getHasRStrip() {
    return mPrefs.getBoolean(R_STRIP, false);
  }

  public void setHasSeenTapToReplyMessage() {
    mEditor.putBoolean(HAS_SEEN_TAP_TO_REPLY_MESSAGE, true).commit();
  }

  public boolean getHasSeenTapToReplyMessage() {
    return mPrefs.getBoolean(HAS_SEEN_TAP_TO_REPLY_MESSAGE, false);
  }

  public void setHasSeenPrivateCommentInfoMessage() {
    mEditor.putBoolean(HAS_SEEN_PRIV_COMM_INFO_MSG, true).commit();
  }

  public boolean getHasSeenPrivateCommentInfoMessage() {
    return mPrefs.getBoolean(HAS_SEEN_PRIV_COMM_INFO_MSG, false);
  }

  public void setAttemptedRowRepair() {
    mEditor.putBoolean(HAS_ATTEMPTED_ROW_REPAIR, true).commit();
  }

  public boolean getHasAttemptedRowRepair() {
    return mPrefs.getBoolean(HAS_ATTEMPTED_ROW_REPAIR, false);
  }

  public void setHasSeenFSWindow() {
    mEditor.putBoolean(HAS_SEEN_FS_MESSAGE, true).commit();
  }

  public boolean getHasSeenFSWindow() {
    return mPrefs.getBoolean(HAS_SEEN_FS_MESSAGE, false);
  }

  public void setSaveScreenshotsToDrafts(boolean save) {
    mEditor.putBoolean(SAVE_SCREENSHOTS_TO_DRAFTS, save).commit();
  }

  public boolean getSaveScreenshotsToDrafts() {
    return mPrefs.getBoolean(SAVE_SCREENSHOTS_TO_DRAFTS, false);
  }

  public void setHasConnectedContactsAccount() {
    mEditor.putBoolean(HAS_CONNECTED_CONTACTS_ACCOUNT, true).commit();
  }

  public boolean getHasConnectedContactsAccount() {
    return mPrefs.getBoolean(HAS_CONNECTED_CONTACTS_ACCOUNT, false);
  }

  public void setHasConnectedFacebookAccount() {
    mEditor.putBoolean(HAS_CONNECTED_FACEBOOK_ACCOUNT, true).commit();
  }

  public boolean getHasConnectedFacebookAccount() {
    return mPrefs.getBoolean(HAS_CONNECTED_FACEBOOK_ACCOUNT, false);
  }

  public void setHasConnectedTwitterAccount() {
    mEditor.putBoolean(HAS_CONNECTED_TWITTER_ACCOUNT, true).commit();
  }

  public boolean getHasConnectedTwitterAccount() {
    return mPrefs.getBoolean(HAS_CONNECTED_TWITTER_ACCOUNT, false);
  }

  /**
   * Stores a plain int that getLargestDraftWarningSeen reads back, returning 0 when nothing is
   * stored.
   */
  public void setLargestDraftWarningSeen(int largestWarningSeen) {
    mEditor.putInt(LARGEST_DRAFT_WARNING_SEEN, largestWarningSeen).commit();
  }

  public int getLargestDraftWarningSeen() {
    return mPrefs.getInt(LARGEST_DRAFT_WARNING_SEEN, 0);
  }

  /**
   * Same try-and-log pattern as the other camera setters: a failure is logged, not rethrown.
   */
  public void setCameraFastMode(boolean mode) {
    try {
      mEditor.putBoolean(CAMERA_FAST_MODE, mode).commit();
    } catch (Exception ex) {
      Crashlytics.getInstance().core.logException(ex);
    }
  }

  public boolean getCameraFastMode() {
    return mPrefs.getBoolean(CAMERA_FAST_MODE, false);
  }

  /**
   * Returns false unless the "notify" key holds true.
   */
  public boolean getAllowNotifications() {
    return mPrefs.getBoolean(USER_PREF_NOTIFICATIONS, false);
  }

  /**
   * Overwrites the count outright, whereas incrementNumberOfFiltersPurchased reads the count and
   * adds one.
   */
  public void setNumberOfFiltersPurchased(int filterCount) {
    mEditor.putInt(FILTERS_PURCHASED, filterCount).commit();
  }

  /**
   * Reads the current count through the getter, adds one, commits it and returns the new value.
   * Because the unset default is -1, the first call on an empty file stores and returns 0; with 3
   * stored, it stores and returns 4.
   */
  public int incrementNumberOfFiltersPurchased() {
    int count = getNumberOfFiltersPurchased() + 1;
    mEditor.putInt(FILTERS_PURCHASED, count).commit();
    return count;
  }

  /**
   * -1 means no count has been stored yet.
   */
  public int getNumberOfFiltersPurchased() {
    return mPrefs.getInt(FILTERS_PURCHASED, -1);
  }
}

/*
 * Sends app analytics to two services: Mixpanel records events and per-user profile ("people")
 * properties, and Google Analytics records events grouped by category, action and label. The
 * public methods build names and values from the string constants below. They all end in a few
 * low-level calls: trackEventWithCategory for Google Analytics, and track/trackMap,
 * People.set/setOnce/increment and super-property registration for Mixpanel. Super properties,
 * which Mixpanel attaches to every later event, also act as stored counters for comments and
 * parties: they are read back, changed and registered again. Most Mixpanel paths first check
 * isProfileAvailable or a non-null Mixpanel object and otherwise do nothing. Profile writes
 * through setUserProperty only happen once Mixpanel's distinct id matches the stored username, so
 * identification through identifyCurrentUser or the sign-up flow has to come first.
 */
package com.selvivia.android.analytics;

import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.selvivia.android.App;
import com.selvivia.android.model.User;
import com.selvivia.android.model.UserCounts;
import com.selvivia.android.model.server.responses.PartyCover;
import com.selvivia.android.utils.SharedPrefsManager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members and keeps no state of its own; each sending method reaches Mixpanel
 * through App.getInstance() or the Google Analytics tracker through
 * App.getGoogleAnalyticsTracker() at call time.
 */
public class HHAnalytics {

   /**
    * identifyCurrentUser writes this key and value to the profile and also registers them as a
    * super property, so every later Mixpanel event carries Platform=Android.
    */
   public static final String HHAnalyticsPlatformKey = "Platform";
   public static final String HHAnalyticsPlatformValue = "Android";
   //Action
   public static final String HHAnalyticsActionSelectedSMS                = "Selected SMS Code";
   /**
    * Google Analytics action names, sent as the action of category events; for example, the share
    * path picks "Manual Share", "Auto Share" or "Out-of-app Share" from this group.
    */
   public static final String HHAnalyticsActionSelectedTTS                = "Selected TTS Code";
   public static final String HHAnalyticsActionEnteredPhone               = "Entered Phone";
   public static final String HHAnalyticsActionEnteredPin                 = "Entered Pin";
   public static final String HHAnalyticsActionEnteredUsername            = "Entered Username";
   public static final String HHAnalyticsActionEnteredPassword            = "Entered Password";
   public static final String HHAnalyticsActionRetriedPhoneVerifcation    = "Retried Phone Verifcation";
   public static final String HHAnalyticsActionChangedPhoneNumber         = "Changed Phone Number";
   public static final String HHAnalyticsActionGrantedContactsAccess      = "Granted Contacts Access";
   public static final String HHAnalyticsActionGrantedLocationAccess      = "Granted Location Access";
   public static final String HHAnalyticsActionGrantedFacebookAccess      = "Granted Facebook Access";
   public static final String HHAnalyticsActionGrantedTwitterAccess       = "Granted Twitter Access";
   public static final String HHAnalyticsActionCameraOptions              = "Camera Options";
   public static final String HHAnalyticsActionSharedProfile              = "Shared Profile";
   public static final String HHAnalyticsActionUserSignUp                 = "User Sign Up";
   public static final String HHAnalyticsActionActedOnNotification        = "Acted On Notification";
   public static final String HHAnalyticsActionStartedVideo               = "Started Video";
   public static final String HHAnalyticsActionFinishedVideo              = "Finished Video";
   public static final String HHAnalyticsActionCommented                  = "Commented";
   public static final String HHAnalyticsActionTaggedAPhoto               = "Tagged a SELVIVIA";
   public static final String HHAnalyticsActionMentionedInComment         = "Mentioned in Comment";
   public static final String HHAnalyticsActionUploaded                   = "Uploaded";
   public static final String HHAnalyticsActionCreated                    = "Created";
   public static final String HHAnalyticsActionAuto                       = "Auto Share";
   public static final String HHAnalyticsActionManual                     = "Manual Share";
   public static final String HHAnalyticsActionOutOfApp                   = "Out-of-app Share";
   public static final String HHAnalyticsActionCaptioned                  = "Captioned";
   public static final String HHAnalyticsActionFinished                   = "Finished";
   public static final String HHAnalyticsActionAbandoned                  = "Abandoned";
   public static final String HHAnalyticsActionLike                       = "Like";
   public static final String HHAnalyticsActionViewedSelvivia              = "Viewed SELVIVIA";
   public static final String HHAnalyticsActionViewedUser                 = "Viewed User";
   public static final String HHAnalyticsActionSearched                   = "Searched";
   public static final String HHAnalyticsActionFollowed                   = "Followed";
   public static final String HHAnalyticsActionDeleted                    = "Deleted";
   public static final String HHAnalyticsActionUpdatedProfilePic          = "Updated Profile Pic";
   public static final String HHAnalyticsActionTapped                     = "Tapped";
   public static final String HHAnalyticsActionViewedFilter               = "Viewed Filter";
   public static final String HHAnalyticsActionInvited                    = "Invited";
   public static final String HHAnalyticsActionStart                      = "Start";
   public static final String HHAnalyticsActionDismissed                  = "Dismissed";
   public static final String HHAnalyticsActionOpenedFindFriends          = "Opened Find Friends";
   public static final String HHAnalyticsActionOpenedExplore              = "Opened Explore";
   public static final String HHAnalyticsActionConnectedAccount           = "Connected Account";
   public static final String HHAnalyticsActionTwitterFollow              = "Twitter Follow";
   //label
   public static final String HHAnalyticsLabelSelvivia                     = "Selvivia";
   /**
    * Google Analytics labels, sent exactly as written including case; the share path uses the "To
    * ..." entries plus "Copied" and "Saved".
    */
   public static final String HHAnalyticsLabelParty                       = "Party";
   public static final String HHAnalyticsLabelContacts                    = "Contacts";
   public static final String HHAnalyticsLabelTwitter                     = "Twitter";
   public static final String HHAnalyticsLabelFacebook                    = "Facebook";
   public static final String HHAnalyticsLabelInstagram                   = "Instagram";
   public static final String HHAnalyticsLabelUser                        = "User";
   public static final String HHAnalyticsLabelViaFacebook                 = "Via Facebook";
   public static final String HHAnalyticsLabelViaInstagram                = "Via Instagram";
   public static final String HHAnalyticsLabelViaVine                     = "Via Vine";
   public static final String HHAnalyticsLabelViaTwitter                  = "Via Twitter";
   public static final String HHAnalyticsLabelViaContacts                 = "Via Contacts";
   public static final String HHAnalyticsLabelViaActivity                 = "Via News";
   public static final String HHAnalyticsLabelViaProfile                  = "Via Profile";
   public static final String HHAnalyticsLabelViaComment                  = "Via Comment";
   public static final String HHAnalyticsLabelViaMention                  = "Via Mention";
   public static final String HHAnalyticsLabelViaLike                     = "Via Like";
   public static final String HHAnalyticsLabelViaLikes                    = "Via Likes";
   public static final String HHAnalyticsLabelViaFollow                   = "Via Follow";
   public static final String HHAnalyticsLabelViaOther                    = "Via Other";
   public static final String HHAnalyticsLabelViaSignup                   = "Via Signup";
   public static final String HHAnalyticsLabelSMS                         = "Via SMS";
   public static final String HHAnalyticsLabelMail                        = "Via Mail";
   public static final String HHAnalyticsLabelToFacebook                  = "To Facebook";
   public static final String HHAnalyticsLabelToTwitter                   = "To Twitter";
   public static final String HHAnalyticsLabelToInstagram                 = "To Instagram";
   public static final String HHAnalyticsLabelToVine                      = "To Vine";
   public static final String HHAnalyticsLabelToTumblr                    = "To Tumblr";
   public static final String HHAnalyticsLabelToMail                      = "To Mail";
   public static final String HHAnalyticsLabelToSMS                       = "To SMS";
   public static final String HHAnalyticsLabelToContacts                  = "To Contacts";
   public static final String HHAnalyticsLabelToOther                     = "to Other";
   public static final String HHAnalyticsLabelCopied                      = "Copied";
   public static final String HHAnalyticsLabelSaved                       = "Saved";
   public static final String HHAnalyticsLabelInvalid                     = "invalid";
   public static final String HHAnalyticsLabelValid                       = "valid";
   public static final String HHAnalyticsLabelTaken                       = "taken";
   public static final String HHAnalyticsLabelHasInvalidCharacters        = "has invalid characters";
   public static final String HHAnalyticsLabelTooShort                    = "too short";
   public static final String HHAnalyticsLabelNew                         = "with new";
   public static final String HHAnalyticsLabelExisting                    = "with existing";
   public static final String HHAnalyticsLabelOpenedInstagram             = "Opened Instagram";
   public static final String HHAnalyticsLabelInappropriate               = "Inappropriate";
   public static final String HHAnalyticsLabelWithUserMention             = "with user mention";


   //Category
   private static final String HHAnalyticsCategoryOnboarding              = "Onboarding";
   /**
    * Categories are private, so callers reach one only through the trackXxxEventWithAction
    * wrappers; each wrapper fixes one category and sends value 0.
    */
   private static final String HHAnalyticsCategorySignUp                  = "Sign Up";
   private static final String HHAnalyticsCategoryUser                    = "User";
   private static final String HHAnalyticsCategorySocial                  = "Social";
   private static final String HHAnalyticsCategoryViral                   = "Viral";
   private static final String HHAnalyticsCategorySharing                 = "Sharing";
   private static final String HHAnalyticsCategoryContent                 = "Content";
   private static final String HHAnalyticsCategoryEngagement              = "Engagement";
   private static final String HHAnalyticsCategorySettings                = "Settings";
   private static final String HHAnalyticsCategoryFriendFinding           = "Friend Finding";
   private static final String HHAnalyticsCategoryHiddenFeatures          = "Hidden Features";
   private static final String HHAnalyticsCategoryTags                    = "Tags";
   private static final String HHAnalyticsCategoryWow                     = "WOW";
   //Mixpanel
   //People Properties
   public static final String HHAnalyticsMixpanelSpecialUsername                = "$username";
   /**
    * Mixpanel keys, several used both as profile fields and as super-property names (Comments, for
    * example); $name and $created are Mixpanel's reserved profile properties.
    */
   public static final String HHAnalyticsMixpanelSpecialName                    = "$name";
   public static final String HHAnalyticsMixpanelSpecialCreated                 = "$created";
   public static final String HHAnalyticsMixpanelFirstSeen                      = "First Seen";
   public static final String HHAnalyticsMixpanelLastSeen                       = "Last Seen";
   public static final String HHAnalyticsMixpanelPropertyRegistered             = "Registered";
   public static final String HHAnalyticsMixpanelDaysSinceDownload              = "Days Since Download";
   public static final String HHAnalyticsMixpanelInfiniteDraftsEnabled          = "Drafts";
   public static final String HHAnalyticsMixpanelContactsConnected              = "Connected Contacts Friends";
   public static final String HHAnalyticsMixpanelFacebookConnected              = "Connected Facebook Friends";
   public static final String HHAnalyticsMixpanelInstagramConnected             = "Connected Instagram Friends";
   public static final String HHAnalyticsMixpanelTwitterConnected               = "Connected Twitter Friends";
   public static final String HHAnalyticsMixpanelPhotos                         = "Photos";
   public static final String HHAnalyticsMixpanelLikes                          = "Likes";
   public static final String HHAnalyticsMixpanelAccountCreated                 = "Account Created";
   public static final String HHAnalyticsMixpanelWebProfileEnabled              = "Web Profile Enabled";
   public static final String HHAnalyticsMixpanelNumberOfShares                 = "Number of Shares";
   public static final String HHAnalyticsMixpanelNumberOfInvites                = "Number of Invites";
   public static final String HHAnalyticsMixpanelFollowers                      = "Followers";
   public static final String HHAnalyticsMixpanelFollowing                      = "Following";
   public static final String HHAnalyticsMixpanelAppOpens                       = "App Opens";
   public static final String HHAnalyticsMixpanelLastAppOpen                    = "Last App Open";
   public static final String HHAnalyticsMixpanelNotificationsEnabled           = "Notifications Enabled";
   public static final String HHAnalyticsMixpanelNotificationSettings           = "Notification Settings";
   public static final String HHAnalyticsMixpanelParties                        = "Parties";
   public static final String HHAnalyticsMixpanelReferralSource                 = "Referral Source";
   public static final String HHAnalyticsMixpanelReferralUser                   = "Referral User";
   public static final String HHAnalyticsMixpanelReferralStatus                 = "Referral Status";
   public static final String HHAnalyticsMixpanelPropertyFollowedFrom           = "Followed From";
   public static final String HHAnalyticsMixpanelPropertyOpenedFrom             = "Opened From";
   public static final String HHAnalyticsMixpanelPropertyPurchasedFrom          = "Purchased From";
   public static final String HHAnalyticsMixpanelPropertyCommentType            = "Comment Type";
   public static final String HHAnalyticsMixpanelPropertyUsernameAttempts       = "Username Attempts";
   public static final String HHAnalyticsMixpanelPropertyVerificationMethod     = "Verification Type";
   public static final String HHAnalyticsMixpanelPropertyAutofillNumber         = "Phone Populated";
   public static final String HHAnalyticsMixpanelPropertyAccountType            = "Account Type";
   public static final String HHAnalyticsMixpanelPropertyFrom                   = "From";
   public static final String HHAnalyticsMixpanelPropertyFriendCount            = "Friend Count";
   public static final String HHAnalyticsMixpanelPropertyView                   = "View";
   public static final String HHAnalyticsMixpanelPropertyStep                   = "Step";
   public static final String HHAnalyticsMixpanelPropertyFilter                 = "filter";
   public static final String HHAnalyticsMixpanelPropertyPrivate                = "Private";
   public static final String HHAnalyticsMixpanelValueEnteredPhoneNumber        = "Entered Phone Number";
   public static final String HHAnalyticsMixpanelValueEnteredVerificationCode   = "Entered Verification Code";
   public static final String HHAnalyticsMixpanelValueEnteredUsernamePassword   = "Entered Username + Password";
   public static final String HHAnalyticsMixpanelValuePending                   = "Pending";
   public static final String HHAnalyticsMixpanelValueComplete                  = "Complete";
   public static final String HHAnalyticsMixpanelValuePressedSignIn             = "Pressed Sign In";
   public static final String HHAnalyticsMixpanelValuePressedSignUp             = "Pressed Sign Up";
   public static final String HHAnalyticsMixpanelValueOpenedCamera              = "Opened Camera";
   public static final String HHAnalyticsMixpanelValueSignInComplete            = "Signed In";
   public static final String HHAnalyticsMixpanelValuePrivate                   = "Private";
   public static final String HHAnalyticsMixpanelValuePublic                    = "Public";
   public static final String HHAnalyticsMixpanelValueOnboarding                = "Onboarding";
   public static final String HHAnalyticsMixpanelValueProfile                   = "Profile";
   public static final String HHAnalyticsMixpanelValuePartyPeople               = "PartyPeople";
   public static final String HHAnalyticsMixpanelValuePeople                    = "People";
   public static final String HHAnalyticsMixpanelValueFacebook                  = "Facebook";
   public static final String HHAnalyticsMixpanelValueInstagram                 = "Instagram";
   public static final String HHAnalyticsMixpanelValueTwitter                   = "Twitter";
   public static final String HHAnalyticsMixpanelValueVine                      = "Vine";
   public static final String HHAnalyticsMixpanelValueTumblr                    = "Tumblr";
   public static final String HHAnalyticsMixpanelValueMail                      = "Mail";
   public static final String HHAnalyticsMixpanelValueSMS                       = "SMS";
   public static final String HHAnalyticsMixpanelValueContacts                  = "Contacts";
   public static final String HHAnalyticsMixpanelValueCopy                      = "Copy";
   public static final String HHAnalyticsMixpanelValueUploaded                  = "Uploaded";
   public static final String HHAnalyticsMixpanelValueManual                    = "Manual";
   public static final String HHAnalyticsMixpanelValueAuto                      = "Auto";
   public static final String HHAnalyticsMixpanelValueWow                       = "Wow";
   public static final String HHAnalyticsMixpanelValueSave                      = "Save";
   public static final String HHAnalyticsMixpanelValueNews                      = "News";
   public static final String HHAnalyticsMixpanelPropertyNotificationsReceived  = "Notifications Received";
   public static final String HHAnalyticsMixpanelPropertyNumberOfMentions       = "Number of Mentions";
   public static final String HHAnalyticsMixpanelPropertyLocationEnabled        = "Location Enabled";
   public static final String HHAnalyticsMixpanelPropertyHasText                = "Has Text";
   public static final String HHAnalyticsMixpanelPropertyComments               = "Comments";
   public static final String HHAnalyticsMixpanelPropertyPrivateComments        = "Private Comments";
   public static final String HHAnalyticsMixpanelPropertyShareType              = "Share Type";
   public static final String HHAnalyticsMixpanelPropertySharedTo               = "Shared To";
   public static final String HHAnalyticsMixpanelPropertyNumberOfDrafts         = "Number of Drafts";
   public static final String HHAnalyticsMixpanelPropertyWowItemTitle           = "Title";
   public static final String HHAnalyticsMixpanelPropertyWowVideoViewed         = "Viewed";
   public static final String HHAnalyticsMixpanelPropertyWowItemID              = "ID";
   public static final String HHAnalyticsMixpanelPropertyInvitedVia             = "Invited Via";
   //Event Properties
   public static final String HHAnalyticsMixpanelEventAppOpened                 = "App Open";
   /**
    * Mixpanel event names given to track/trackMap; the share path sends "Shared SELVIVIA" or
    * "Shared Profile", and the connect-account path sends "Connected Account".
    */
   public static final String HHAnalyticsMixpanelEventFollowedUser              = "Followed";
   public static final String HHAnalyticsMixpanelEventInvitedUser               = "Invited User";
   public static final String HHAnalyticsMixpanelEventConsumed                  = "Consumed";
   public static final String HHAnalyticsMixpanelEventLikedSELVIVIA              = "Liked";
   public static final String HHAnalyticsMixpanelEventCommentedSELVIVIA          = "Commented";
   public static final String HHAnalyticsMixpanelEventCreatedSELVIVIA            = "Create";
   public static final String HHAnalyticsMixpanelEventSharedSELVIVIA             = "Shared SELVIVIA";
   public static final String HHAnalyticsMixpanelEventSetProfileSELVIVIA         = "Set Avatar";
   public static final String HHAnalyticsMixpanelEventSignIn                    = "Sign In";
   public static final String HHAnalyticsMixpanelEventSignUp                    = "Sign Up";
   public static final String HHAnalyticsMixpanelEventConnectedAccount          = "Connected Account";
   public static final String HHAnalyticsMixpanelEventCapturedScreenshot        = "Captured Screenshot";
   public static final String HHAnalyticsMixpanelEventSharedScreenshot          = "Shared Screenshot";
   public static final String HHAnalyticsMixpanelEventWowLinkTapped             = "Tapped WOW Link";
   public static final String HHAnalyticsMixpanelEventWowVideoPlayed            = "WOW Video Played";
   public static final String HHAnalyticsMixpanelEventSharedProfile             = "Shared Profile";
   public static final String HHAnalyticsMixpanelEventFSOpened                  = "Opened Filter Store";
   public static final String HHAnalyticsMixpanelEventFSPurchased               = "Purchased";
   public static final String HHAnalyticsMixpanelConsumedAd                     = "Ad Impressions";
   public static final String HHAnalyticsMixpanelFirstTimeUser                  = "First Time User";
   public static final String HHAnalyticsMixpanelAppVersion                     = "App Version";
   //Parties
   public static final String PUBLIC                                            = "Public Parties";
   /**
    * Counter names for parties. trackNew, trackPartyLeave and trackPartyEnd spell the same strings
    * as literals, so changing a value here alone leaves those methods writing under the old names.
    */
   public static final String PRIVATE                                           = "Private Parties";
   public static final String ACTIVE_PUBLIC                                     = "Public Parties (Active)";
   public static final String ACTIVE_PRIVATE                                    = "Private Parties (Active)";
   public static final String TOTAL_ALL_TIME                                    = "Total Parties (All-Time)";
   public static final String TOTAL_ACTIVE                                      = "Total Parties (Active)";


   /**
    * Identifies both the event stream and the profile; the overload does the work.
    */
   public static void identifyCurrentUser(){
      identifyCurrentUser(true);
   }
   /**
    * Reads the username from shared preferences and uses it as the id and as the $username and
    * $name values. Platform is written to the profile and registered as a super property so that
    * events carry it too. With callID false the distinct id is left unchanged and only the profile
    * fields are written; the sign-up path uses this right after alias. Nothing happens when
    * isProfileAvailable is false.
    */
   public static void identifyCurrentUser(boolean callID) {
      if (isProfileAvailable()) {
         MixpanelAPI.People profile = App.getInstance().getMixPanel().getPeople();
         String name = SharedPrefsManager.getInstance(App.getInstance()).getUserName();
         // Mixpanel.identify ties later tracked events to this id; People.identify at the end of
         // the block ties profile updates to the same id.
         if(callID) App.getInstance().getMixPanel().identify(String.valueOf(name));
         profile.set(HHAnalyticsMixpanelSpecialUsername, name);
         profile.set(HHAnalyticsMixpanelSpecialName, name);
         profile.set(HHAnalyticsPlatformKey, HHAnalyticsPlatformValue);
         HHAnalytics.registerSuperProperty(HHAnalyticsPlatformKey,HHAnalyticsPlatformValue);
         if(callID) profile.identify(String.valueOf(name));
      }
   }

   /**
    * Copies the server counts into the profile. All of them except the parties count also go into
    * super properties, so likes, photos, following and followers travel with every later event.
    * counts must be non-null; the whole call is skipped when no profile is available.
    */
   public static void setYouProfileInfo(UserCounts counts) {
      if(isProfileAvailable()) {
         MixpanelAPI.People profile = App.getInstance().getMixPanel().getPeople();
         profile.set(HHAnalyticsMixpanelLikes, counts.getLikesCount());
         profile.set(HHAnalyticsMixpanelPhotos, counts.getPhotosCount());
         profile.set(HHAnalyticsMixpanelFollowing, counts.getFollowingCount());
         profile.set(HHAnalyticsMixpanelFollowers, counts.getFollowersCount());
         profile.set(HHAnalyticsMixpanelParties,counts.getPartiesCount());
         // setSharedProperties writes these four counts to the profile a second time and registers
         // them as super properties. A JSONException skips that step and logs a RuntimeException
         // with a fixed message to Crashlytics.
         JSONObject object = new JSONObject();
         try {
            object.put(HHAnalyticsMixpanelLikes, counts.getLikesCount());
            object.put(HHAnalyticsMixpanelPhotos, counts.getPhotosCount());
            object.put(HHAnalyticsMixpanelFollowing, counts.getFollowingCount());
            object.put(HHAnalyticsMixpanelFollowers, counts.getFollowersCount());
            HHAnalytics.setSharedProperties(object);
         }catch (JSONException e){
            Crashlytics.logException(new RuntimeException("Error updating mixpandel default properties"));
         }
      }
   }

   /**
    * Profile only: the location flag is not registered as a super property, so events do not carry
    * it.
    */
   public static void setLocationEnabled(boolean isEnabled){
      if(isProfileAvailable()) {
         MixpanelAPI.People profile = App.getInstance().getMixPanel().getPeople();
         profile.set(HHAnalyticsMixpanelPropertyLocationEnabled,isEnabled);
      }
   }
   /**
    * Written to the profile and as a super property. updateMixpanelDefaultProfileProperties later
    * overwrites the profile value from shared preferences before each Mixpanel event sent through
    * trackEvent or trackEventWithProperties.
    */
   public static void setWebProfileEnabled(boolean enabled) {
      if(isProfileAvailable()) {
         MixpanelAPI.People profile = App.getInstance().getMixPanel().getPeople();
         profile.set(HHAnalyticsMixpanelWebProfileEnabled,enabled);
         HHAnalytics.registerSuperProperty(HHAnalyticsMixpanelWebProfileEnabled,enabled);
      }
   }

   /**
    * The keys here are literals rather than constants; both values go to the profile and to super
    * properties under "Language" and "Country Code".
    */
   public static void setLocale(String language, String countryCode) {
      if(isProfileAvailable()) {
         MixpanelAPI.People profile = App.getInstance().getMixPanel().getPeople();
         profile.set("Language",language);
         profile.set("Country Code",countryCode);
         registerSuperProperty("Language",language);
         registerSuperProperty("Country Code",countryCode);
      }
   }

   /**
    * Writes the flag to the profile twice: directly through People.set, then through
    * setUserProperty. The second write only happens when the distinct id matches the stored
    * username.
    */
   public static void setNotificationsEnabled(boolean enabled) {
      if(isProfileAvailable()) {
         MixpanelAPI.People profile = App.getInstance().getMixPanel().getPeople();
         profile.set(HHAnalyticsMixpanelNotificationsEnabled,enabled);
         HHAnalytics.setUserProperty(HHAnalyticsMixpanelNotificationsEnabled, enabled);
      }
   }
   /**
    * The int is stored on the profile exactly as passed, under Notification Settings, with no
    * conversion.
    */
   public static void setNotificationSettings(int enabled) {
      if(isProfileAvailable()) {
         MixpanelAPI.People profile = App.getInstance().getMixPanel().getPeople();
         profile.set(HHAnalyticsMixpanelNotificationSettings,enabled);
         HHAnalytics.setUserProperty(HHAnalyticsMixpanelNotificationSettings,enabled);
      }
   }

   /**
    * Stored under the key "Drafts" on the profile and as a super property.
    */
   public static void setInfiniteDraftsEnabled(boolean enabled) {
      if(isProfileAvailable()) {
         MixpanelAPI.People profile = App.getInstance().getMixPanel().getPeople();
         profile.set(HHAnalyticsMixpanelInfiniteDraftsEnabled, enabled);
         HHAnalytics.registerSuperProperty(HHAnalyticsMixpanelInfiniteDraftsEnabled, enabled);
      }
   }

   /**
    * Raises only the profile counter, by 1.0. trackPhotoSharingEventWithActivityType calls it once
    * per share, before looking at the activity type.
    */
   public static void incrementShares() {
      if(isProfileAvailable()) {
         MixpanelAPI.People profile = App.getInstance().getMixPanel().getPeople();
         profile.increment(HHAnalyticsMixpanelNumberOfShares,1.0);
      }
   }

   /**
    * Picks one of two counters; each keeps a profile increment and a super-property count side by
    * side.
    */
   public static void incrementComments(boolean isPrivate){
      if(isPrivate){
         HHAnalytics.incrementPrivateComments();
      }else{
         HHAnalytics.incrementPublicComments();
      }
   }
   /**
    * The profile counter goes up through People.increment. The super property is read, raised by
    * one and registered again, so the two hold the same total only if they started equal. Example:
    * a Comments super property of 4 becomes 5, and when it is absent it is registered as 1. A
    * JSONException from get is ignored and leaves the super property unchanged.
    */
   private static void incrementPublicComments() {
      HHAnalytics.incrementUserProperty(HHAnalyticsMixpanelPropertyComments,1);
      try{
         if(!App.getInstance().getMixPanel().getSuperProperties().has(HHAnalyticsMixpanelPropertyComments)){
            HHAnalytics.registerSuperProperty(HHAnalyticsMixpanelPropertyComments,1);
         } else {
            Object object = App.getInstance().getMixPanel().getSuperProperties().get(HHAnalyticsMixpanelPropertyComments);
            // The stored value is expected to be an Integer, which this cast unboxes.
            int val = (int) object;
            val ++;
            HHAnalytics.registerSuperProperty(HHAnalyticsMixpanelPropertyComments,val);
         }
      }catch (JSONException e){}

   }
   /**
    * Same steps as incrementPublicComments, but under the Private Comments key.
    */
   private static void incrementPrivateComments(){
      HHAnalytics.incrementUserProperty(HHAnalyticsMixpanelPropertyPrivateComments,1);
      try{
         if(!App.getInstance().getMixPanel().getSuperProperties().has(HHAnalyticsMixpanelPropertyPrivateComments)){
            HHAnalytics.registerSuperProperty(HHAnalyticsMixpanelPropertyPrivateComments,1);
         } else {
            Object object = App.getInstance().getMixPanel().getSuperProperties().get(HHAnalyticsMixpanelPropertyPrivateComments);
            int val = (int) object;
            val ++;
            HHAnalytics.registerSuperProperty(HHAnalyticsMixpanelPropertyPrivateComments,val);
         }
      }catch (JSONException e){}
   }

   /**
    * Guard used by most methods: true only when the App singleton, its Mixpanel object and that
    * object's People are all non-null.
    */
   private static boolean isProfileAvailable(){
      if(App.getInstance() != null && App.getInstance().getMixPanel() != null && App.getInstance().getMixPanel().getPeople() != null) return true;
      else return false;
   }
   // Share Properties
   private static void setSharedPropertiesOnce(Map<String, Object> props) {
      // Registers each pair as a super property and as a profile property only where none exists
      // yet; existing values on either side are kept. Skipped entirely when Mixpanel is null.
      MixpanelAPI mixPanel = App.getInstance().getMixPanel();
      if (mixPanel != null) {
         mixPanel.registerSuperPropertiesOnceMap(props);
         mixPanel.getPeople().setOnceMap(props);
      }
   }

   /**
    * Single-pair form of the map overload; the sign-up path uses it for the account-creation
    * timestamp.
    */
   private static void setSharedPropertiesOnce(String key, Object value) {
      //"setOnce" methods in distinct id context make sure that this information will be recorded only once for each user:
      MixpanelAPI mixPanel = App.getInstance().getMixPanel();
      if (mixPanel != null) {
         Map<String, Object> props = new HashMap<>();
         props.put(key, value);
         mixPanel.registerSuperPropertiesOnceMap(props);
         mixPanel.getPeople().setOnceMap(props);
      }
   }

   /**
    * Overwrites any super property with the same key, and Mixpanel adds it to every event tracked
    * afterwards. Most counters in this class end with this call.
    */
   public static void registerSuperProperty(String key, Object value){
      Map<String, Object> props = new HashMap<>();
      props.put(key, value);
      HHAnalytics.registerSuperPropertyMap(props);
   }

   /**
    * Keeps an existing super property with this key. If JSONObject.put rejects the value, for
    * example a NaN or infinite double, the method returns without registering anything.
    */
   public static void registerSuperPropertyOnce(String key, Object value){
      JSONObject object;
      try{
         object = new JSONObject();
         object.put(key, value);
      }catch (JSONException e){return;}
      HHAnalytics.registerSuperPropertyMapOnce(object);
   }

   /**
    * Common end point for registerSuperProperty; does nothing when Mixpanel is null.
    */
   private static void registerSuperPropertyMap(Map<String, Object> props){
      MixpanelAPI mixPanel =App.getInstance().getMixPanel();
      if(mixPanel != null){
         mixPanel.registerSuperPropertiesMap(props);
      }
   }

   /**
    * JSON form of registerSuperPropertyMap, using the variant that keeps existing values.
    */
   private static void registerSuperPropertyMapOnce(JSONObject object){
      MixpanelAPI mixPanel =App.getInstance().getMixPanel();
      if(mixPanel != null){
         mixPanel.registerSuperPropertiesOnce(object);
      }
   }

   /**
    * Final step of sign-up, run only when Mixpanel exists and username is non-null. alias links
    * the new username to the current anonymous distinct id so that earlier events join the
    * account. identifyCurrentUser(false) then fills the profile without calling identify again.
    */
   public static void trackFinalSignUpEventWithReferralSource(String username, String referralSource, String referinguser) {
      //Mixpanel Handling
      MixpanelAPI mixPanel = App.getInstance().getMixPanel();
      if(mixPanel != null && username != null){
         mixPanel.alias(username, null);
         HHAnalytics.identifyCurrentUser(false);
         // Account Created is an ISO 8601 timestamp with milliseconds and zone offset from
         // ISODateTimeFormat.dateTime(). It is written once to both super properties and the
         // profile, so a repeated sign-up does not replace it.
         DateTime now = DateTime.now();
         String value = now.toString(ISODateTimeFormat.dateTime());
         HHAnalytics.setSharedPropertiesOnce(HHAnalyticsMixpanelAccountCreated,value);
         // The label names the referral source when there is one, and is "Other" otherwise.
         String source = referralSource != null ? "referred by: " + referralSource : "Other";
         // Registered as a plain overwrite, so every event after sign-up carries First Time
         // User=true until something changes it.
         registerSuperProperty(HHAnalyticsMixpanelFirstTimeUser,true);
         // The source and the referring user are each stored once whenever they are non-null, even
         // when empty. Referral Status becomes Complete only when both are non-empty. Example:
         // source "" with user "x" stores both, skips the status, and gives the Google Analytics
         // label "referred by: ".
         if (referralSource != null) {
            mixPanel.getPeople().setOnce(HHAnalyticsMixpanelReferralSource,referralSource);
         }
         if (referinguser != null) {
            mixPanel.getPeople().setOnce(HHAnalyticsMixpanelReferralUser,referinguser);
         }
         if (referralSource != null && referralSource.length() > 0 && referinguser != null && referinguser.length() > 0) {
            mixPanel.getPeople().set(HHAnalyticsMixpanelReferralStatus,HHAnalyticsMixpanelValueComplete);
         }

         // Sent to Google Analytics under the Sign Up category with action "User Sign Up" and the
         // label built above.
         trackSignUpEventWithAction(HHAnalyticsActionUserSignUp, source);
      }
   }

   /**
    * Mixpanel gets a Followed event with Followed From set to screen, but only when a Context is
    * given; Google Analytics always gets an Engagement event. Its label is "on " plus screen, with
    * "via " plus from appended directly when from is non-null. With from null and screen "Profile"
    * the label is "on Profile".
    */
   public static void trackFollowEventFromScreen(Context c,String screen,String from){
      //Mixpanel Handling
      String via1 = "";
      if(from != null) via1 = "via " + from;
      String via2 = "on " + screen + via1;
      if(c != null) {
         trackEvent(c, HHAnalyticsActionFollowed, HHAnalyticsMixpanelPropertyFollowedFrom, screen);
      }
      trackEventWithCategory(HHAnalyticsCategoryEngagement, HHAnalyticsActionFollowed, via2, 0);
   }

   /**
    * Maps an Android share target to the iOS-style activity names that
    * trackPhotoSharingEventWithActivityType understands, always as a manual share. The checks are
    * case-sensitive substring tests run in order, and the first match wins: a target containing
    * "mail" counts as mail even if it also contains "text". Examples: "com.example.sms" becomes
    * UIActivityTypeMessage, "org.example.docs" becomes HHPasteboardActivityType, and an unmatched
    * target becomes "to Other".
    */
   public static void trackShareGeneric(String activityType, String subject,boolean isProfile,boolean isParty,String slug){
      // A slug ending in "dxft" is not tracked at all; the callee repeats this test for callers
      // that reach it directly.
      if(slug != null && slug.endsWith("dxft")) return;
      if(activityType.contains("mail") || activityType.equals("com.google.android.gm") || activityType.contains("k9") || activityType.contains("outlook") || activityType.contains("inbox")){
         trackPhotoSharingEventWithActivityType("UIActivityTypeMail",true,isProfile,isParty,slug);
      }else if(activityType.contains("sms") || activityType.contains("text") || activityType.contains("whatsapp") || activityType.contains("mms") || subject.contains("text")){
         trackPhotoSharingEventWithActivityType("UIActivityTypeMessage",true,isProfile,isParty,slug);
      }else if(subject.contains("copy") || activityType.contains("docs")) {
         trackPhotoSharingEventWithActivityType("HHPasteboardActivityType",true,isProfile,isParty,slug);
      }else {
         trackPhotoSharingEventWithActivityType("to Other",true,isProfile,isParty,slug);
      }
   }

   /**
    * Counts the share on the profile and sends a Google Analytics Sharing event. It also sends a
    * Pro Share event for parties, and a Mixpanel share event when the target is known. Example:
    * UIActivityTypeMail, manual, not a profile gives Google Analytics Sharing/"Manual Share"/"To
    * Mail" and Mixpanel "Shared SELVIVIA" with Share Type Manual and Shared To Mail. Type names
    * are compared without regard to case.
    */
   public static void trackPhotoSharingEventWithActivityType(String activityType, boolean isManual,boolean isProfile, boolean isParty, String slug) {
      if(slug != null && slug.endsWith("dxft")) return;
      //Mixpanel Handling
      if(isProfileAvailable()) {
         // The share is counted before the type is mapped, so unrecognized targets still raise
         // Number of Shares.
         HHAnalytics.incrementShares();
         String label;
         String properties = null;
         // shareEvent becomes the Google Analytics action and sheetType the Mixpanel Share Type;
         // both start from isManual.
         String shareEvent = isManual ? HHAnalyticsActionManual : HHAnalyticsActionAuto;
         String sheetType = isManual ? HHAnalyticsMixpanelValueManual : HHAnalyticsMixpanelValueAuto;
         // Copy and save change the action to Out-of-app Share whatever isManual says; every other
         // known target keeps Manual or Auto.
         if (activityType.equalsIgnoreCase("HHPasteboardActivityType")) {
            shareEvent = HHAnalyticsActionOutOfApp;
            label = HHAnalyticsLabelCopied;
            properties = HHAnalyticsMixpanelValueCopy;
         } else if (activityType.equalsIgnoreCase("UIActivityTypePostToFacebook") || activityType.equalsIgnoreCase("PHShareToFacebookActivityType")) {
            label = HHAnalyticsLabelToFacebook;
            properties = HHAnalyticsMixpanelValueFacebook;
         } else if (activityType.equalsIgnoreCase("UIActivityTypePostToTwitter")) {
            label = HHAnalyticsLabelToTwitter;
            properties = HHAnalyticsMixpanelValueTwitter;
         } else if (activityType.equalsIgnoreCase("HHSaveVideoActivityType")) {
            shareEvent = HHAnalyticsActionOutOfApp;
            label = HHAnalyticsLabelSaved;
            properties = HHAnalyticsMixpanelValueSave;
         } else if (activityType.equalsIgnoreCase("HHSaveToInstagramActivityType")) {
            label = HHAnalyticsLabelToInstagram;
            properties = HHAnalyticsMixpanelValueInstagram;
         } else if (activityType.equalsIgnoreCase("HHSaveToVineActivityType")) {
            label = HHAnalyticsLabelToVine;
            properties = HHAnalyticsMixpanelValueVine;
         } else if (activityType.equalsIgnoreCase("PHShareToTumblrActivityType")) {
            label = HHAnalyticsLabelToTumblr;
            properties = HHAnalyticsMixpanelValueTumblr;
         } else if (activityType.equalsIgnoreCase("UIActivityTypeMessage")) {
            label = HHAnalyticsLabelToSMS;
            properties = HHAnalyticsMixpanelValueSMS;
         } else if (activityType.equalsIgnoreCase("UIActivityTypeMail")) {
            label = HHAnalyticsLabelToMail;
            properties = HHAnalyticsMixpanelValueMail;
         } else {
            label = HHAnalyticsLabelToOther;
         }
         trackSharingEvent(shareEvent, label);
         // For parties, the Google Analytics Pro Share event names the target in its action and
         // carries the slug as its label.
         if (isParty) {
            trackPartyShareEvent(properties, slug);
         }
         // sheetType is always "Manual" or "Auto" at this point, so in practice properties alone
         // decides whether a Mixpanel event is sent.
         if(sheetType != null && sheetType.length() > 0 && properties != null && properties.length() > 0) {
            // Profile shares send Shared Profile with only Shared To; other shares also carry
            // Share Type.
            if (isProfile) {
               Map<String, Object> oneItem = new HashMap<>();
               oneItem.put(HHAnalyticsMixpanelPropertySharedTo, properties);
               App.getInstance().getMixPanel().trackMap(HHAnalyticsMixpanelEventSharedProfile, oneItem);
            } else {
               Map<String, Object> oneItem = new HashMap<>();
               oneItem.put(HHAnalyticsMixpanelPropertyShareType, sheetType);
               oneItem.put(HHAnalyticsMixpanelPropertySharedTo, properties);
               App.getInstance().getMixPanel().trackMap(HHAnalyticsMixpanelEventSharedSELVIVIA, oneItem);
            }
         }
      }
   }

   /**
    * Same result as trackSharingEventWithAction: category Sharing, value 0.
    */
   public static void trackSharingEvent(String action, String label) {
      trackEventWithCategory(HHAnalyticsCategorySharing, action, label, 0);
   }

   /**
    * The first parameter becomes part of the action, e.g. "Mail" gives "Shared to Mail". The
    * category is always "Pro Share".
    */
   public static void trackPartyShareEvent(String category, String label) {
      trackEventWithCategory("Pro Share", "Shared to " + category, label, 0);
   }

   /**
    * setOnce keeps the first $created ever written for this profile; later calls with another date
    * have no effect.
    */
   public static void setDateCreated(String value){
      //Mixpanel Handling
      if(isProfileAvailable()) {
         MixpanelAPI.People profile = App.getInstance().getMixPanel().getPeople();
         profile.setOnce(HHAnalyticsMixpanelSpecialCreated, value);
      }
   }

   /**
    * Sends one Google Analytics Engagement event per hashtag, then one Commented event whose label
    * is built from the fixed type text "Public", "with ", the mention count and " mentioned".
    */
   public static void trackEngagementEvent(String comment, String photoSlug) {
      if(isProfileAvailable()) {
         // A tag is "#" followed by 1 to 140 word characters or Unicode letters. \w covers ASCII
         // letters, digits and underscore, and \p{L} adds letters of other scripts. A longer run
         // is cut at 140 characters, and the rest is not a tag because it has no "#" of its own.
         // Example: "Nice #party #2night" gives two events, labelled "#party" and "#2night".
         Pattern hashTagPattern = Pattern.compile("((?:#){1}[\\w\\d\\p{L}]{1,140})");
         Matcher hashTagMatcher = hashTagPattern.matcher(comment);
         while (hashTagMatcher.find()) {
            // The matched text, including the "#", is sent as the label; the action is always
            // Tagged a SELVIVIA.
            String action = comment.substring(hashTagMatcher.start(), hashTagMatcher.end());
            trackEngagementEventWithAction(HHAnalyticsActionTaggedAPhoto, action);
         }

         int length = countNumberOfMentions(comment);
         String type = "Public";
         String label = type + "with " + length + " mentioned";
         trackEngagementEventWithAction(HHAnalyticsActionCommented, label);
      }
   }

   private static int countNumberOfMentions(String comment) {
      int count = 0;
      Pattern MY_PATTERN = Pattern.compile("(@[a-zA-Z0-9_]+)");
      Matcher mat = MY_PATTERN.matcher(comment);

      while (mat.find()) {
         count++;
      }
      return count;
   }

   /**
    * The only Google Analytics path. It builds an event hit from the given fields and sends it
    * through the app's tracker, or drops it when no tracker exists. Every caller here passes value
    * 0.
    */
   private static void trackEventWithCategory(String category, String action, String label, int value) {
      final Tracker t = App.getGoogleAnalyticsTracker();
      if(t != null) {
         t.send(new HitBuilders.EventBuilder()
                 .setCategory(category)
                 .setAction(action)
                 .setLabel(label)
                 .setValue(value)
                 .build());
      }
   }

   /**
    * Engagement wrapper used for hashtags, comments and follows.
    */
   public static void trackEngagementEventWithAction(String action, String label) {
      trackEventWithCategory(HHAnalyticsCategoryEngagement, action, label, 0);
   }

   /**
    * Onboarding events without a label send an empty string rather than null.
    */
   private static void trackOnboardingEventWithAction(String action){
      trackEventWithCategory(HHAnalyticsCategoryOnboarding,action,"",0);
   }

   private static void trackOnboardingEventWithAction(String action,String label){
      trackEventWithCategory(HHAnalyticsCategoryOnboarding,action,label,0);
   }

   /**
    * Sign Up events without a label also send an empty string.
    */
   public static void trackSignUpEventWithAction(String action){
      trackEventWithCategory(HHAnalyticsCategorySignUp,action,"",0);
   }

   public static void trackSignUpEventWithAction(String action,String label){
      trackEventWithCategory(HHAnalyticsCategorySignUp,action,label, 0);
   }

   public static void trackUserEventWithAction(String action,String label){
      trackEventWithCategory(HHAnalyticsCategoryUser,action,label, 0);
   }

   public static void trackSocialEventWithAction(String action,String label){
      trackEventWithCategory(HHAnalyticsCategorySocial,action,label, 0);
   }

   public static void trackViralEventWithAction(String action,String label){
      trackEventWithCategory(HHAnalyticsCategoryViral,action,label, 0);
   }

   public static void trackSharingEventWithAction(String action,String label){
      trackEventWithCategory(HHAnalyticsCategorySharing,action,label, 0);
   }

   public static void trackContentEventWithAction(String action,String label){
      trackEventWithCategory(HHAnalyticsCategoryContent,action,label, 0);
   }

   /**
    * Settings events are always sent with an empty label.
    */
   public static void trackSettingsEventWithAction(String action){
      trackEventWithCategory(HHAnalyticsCategorySettings,action,"", 0);
   }

   public static void trackFriendFindingEventWithAction(String action, String label){
      trackEventWithCategory(HHAnalyticsCategoryFriendFinding,action,label, 0);
   }
   public static void trackWowEventWithAction(String action, String label){
      trackEventWithCategory(HHAnalyticsCategoryWow,action,label, 0);
   }

   /**
    * Revenue events label the origin with a "via " prefix, e.g. origin "Camera" gives "via
    * Camera". The exchange variant below uses the given name as the action.
    */
   public static void trackFSOpenEventWithOrigin(String origin){
      trackEventWithCategory("Revenue","Opened Shop","via " + origin, 0);
   }

   public static void trackFSExchangeEventWithOrigin(String name, String origin){
      trackEventWithCategory("Revenue",name,"via " + origin, 0);
   }

   /**
    * Before each Mixpanel event sent this way, the Web Profile Enabled profile field is refreshed
    * from shared preferences. The second parameter is the event name, and the map is passed as its
    * properties.
    */
   public static void trackEventWithProperties(Context c,String property, Map<String, Object> properties){
      if(isProfileAvailable()) {
         updateMixpanelDefaultProfileProperties(c);
         MixpanelAPI mixPanel = App.getInstance().getMixPanel();
         mixPanel.trackMap(property, properties);
      }
   }

   /**
    * Needs both an available profile and a Context; without either, nothing is sent. A null
    * property or value sends the bare event with no properties.
    */
   public static void trackEvent(Context c,String action, String property, Object value) {
      if(isProfileAvailable() && c != null) {
         updateMixpanelDefaultProfileProperties(c);
         MixpanelAPI mixPanel = App.getInstance().getMixPanel();
         if (property != null && value != null) {
            Map<String, Object> oneItem = new HashMap<>();
            oneItem.put(property, value);
            mixPanel.trackMap(action, oneItem);
         } else {
            mixPanel.track(action);
         }
      }
   }

   /**
    * Changes the profile only; super properties are untouched (incrementSharedProperty does both).
    */
   public static void incrementUserProperty(String key, int value) {
      if(isProfileAvailable()) {
         MixpanelAPI.People profile =App.getInstance().getMixPanel().getPeople();
         profile.increment(key,value);
      }
   }

   /**
    * Copies a super property's current value to the profile once. A missing key makes get throw
    * JSONException, which is swallowed; value stays null and nothing is written.
    */
   public static void setUserPropertyOnceWithExistingValueOfSuperProperty(String key) {
      if(isProfileAvailable()) {
         MixpanelAPI mixPanel = App.getInstance().getMixPanel();
         JSONObject superProperties = mixPanel.getSuperProperties();
         Object value = null;
         try{
            value = superProperties.get(key);
         }catch (JSONException e){}
         if(value != null) App.getInstance().getMixPanel().getPeople().setOnce(key, value);
      }
   }

   /**
    * The profile write is skipped unless Mixpanel's distinct id equals the stored username,
    * ignoring case; "User42" and "user42" pass.
    */
   public static void setUserPropertyOnce(String key, Object value) {
      //"setOnce" methods in distinct id context make sure that this information will be recorded only once for each user:
      MixpanelAPI mixPanel = App.getInstance().getMixPanel();
      if(mixPanel != null && mixPanel.getDistinctId().equalsIgnoreCase(SharedPrefsManager.getInstance(App.getInstance()).getUserName())) {
         Map<String, Object> setOnceProps = new HashMap<>();
         setOnceProps.put(key, value);
         mixPanel.getPeople().setOnceMap(setOnceProps);
      }
   }

   /**
    * Uses the same distinct-id check as setUserPropertyOnce, so calls made before that check
    * passes are dropped by this method.
    */
   public static void setUserProperty(String key, Object value) {
      //"set" methods are akin to "SetOnce" but instead of recording data only once, only the most recent data is recorded:
      MixpanelAPI mixPanel = App.getInstance().getMixPanel();
      if(mixPanel != null && mixPanel.getDistinctId().equalsIgnoreCase(SharedPrefsManager.getInstance(App.getInstance()).getUserName())) {
         Map<String, Object> props = new HashMap<>();
         props.put(key, value);
         mixPanel.getPeople().setMap(props);
      }
   }

   /**
    * Writes once to both super properties and the profile, without the distinct-id check; existing
    * values on either side are kept. A JSONException logs a fixed-message RuntimeException to
    * Crashlytics.
    */
   public static void setSharedPropertyOnce(String key,Object value){
      MixpanelAPI mixPanel = App.getInstance().getMixPanel();
      if(mixPanel != null) {
         JSONObject object = new JSONObject();
         try {
            object.put(key, value);
            mixPanel.registerSuperPropertiesOnce(object);
            mixPanel.getPeople().setOnce(key, value);
         }catch (JSONException e){Crashlytics.logException(new RuntimeException("Error setSharedPropertyOnce"));}
      }
   }
   /**
    * The super property is always registered, but the profile half goes through setUserProperty
    * and so depends on the distinct-id check.
    */
   public static void setSharedProperty(String key,Object value){
      if(isProfileAvailable()) {
         HHAnalytics.setUserProperty(key,value);
         HHAnalytics.registerSuperProperty(key,value);
      }
   }

   /**
    * Overwrites both sides and, unlike setSharedProperty, writes the profile without comparing the
    * distinct id to the username. A JSONException logs a fixed-message RuntimeException to
    * Crashlytics and writes nothing.
    */
   public static void setSharedProperties(String key,Object value){
      if(isProfileAvailable()) {
         MixpanelAPI mixPanel = App.getInstance().getMixPanel();
         JSONObject object = new JSONObject();
         try {
            object.put(key, value);
            mixPanel.registerSuperProperties(object);
            mixPanel.getPeople().set(key, value);
         }catch (JSONException e){Crashlytics.logException(new RuntimeException("Error setSharedProperties"));}
      }
   }


   /**
    * Registers every key of the object as a super property and sets the same keys on the profile
    * in one call.
    */
   private static void setSharedProperties(JSONObject object) {
      if(isProfileAvailable()) {
         MixpanelAPI mixPanel = App.getInstance().getMixPanel();
         mixPanel.registerSuperProperties(object);
         mixPanel.getPeople().set(object);
      }
   }

   /**
    * Moves a counter on both sides by value: the super property through read, change and register,
    * and the profile through People.increment.
    */
   private static void incrementSharedProperty(String action,int value){
      if(isProfileAvailable()) {
         HHAnalytics.incrementSuperProperty(action, value);
         HHAnalytics.incrementUserProperty(action, value);
      }
   }

   /**
    * The super property drops by value while the profile always drops by 1 through
    * decrementUserProperty. Every caller here passes 1, so both sides move together.
    */
   private static void decrementSharedProperty(String action,int value){
      if(isProfileAvailable()) {
         HHAnalytics.decrementSuperProperty(action, value);
         HHAnalytics.decrementUserProperty(action);
      }
   }

   /**
    * Always subtracts exactly one from the profile field, using increment with -1.0.
    */
   public static void decrementUserProperty(String key) {
      if(isProfileAvailable()) {
         MixpanelAPI.People profile = App.getInstance().getMixPanel().getPeople();
         profile.increment(key,-1.0);
      }
   }

   /**
    * An absent key starts from 0, so decrementing a counter that was never set registers -value,
    * e.g. -1. A value stored as anything but an Integer, such as a Double, is left unchanged.
    * Example: 3 with value 1 becomes 2.
    */
   public static void decrementSuperProperty(String key, int value) {
      if(isProfileAvailable()) {
         MixpanelAPI mixPanel = App.getInstance().getMixPanel();
         JSONObject superProperties = mixPanel.getSuperProperties();
         try {
            Object val = superProperties.has(key) ? superProperties.get(key) : 0;
            if (val != null && val instanceof Integer) {
               int x = (int) val;
               x -= value;
               Map<String, Object> props = new HashMap<>();
               props.put(key, x);
               mixPanel.registerSuperPropertiesMap(props);
            }
         } catch (JSONException e) {
            Crashlytics.logException(new RuntimeException("Error updating mixpandel default properties"));
         }
      }
   }

   /**
    * Mirror of decrementSuperProperty: an absent key starts from 0, so the first call registers
    * value itself, e.g. an absent "Party Starts" becomes 1. Non-Integer values are left unchanged.
    */
   public static void incrementSuperProperty(String key, int value) {
      if(isProfileAvailable()) {
         MixpanelAPI mixPanel = App.getInstance().getMixPanel();
         JSONObject superProperties = mixPanel.getSuperProperties();
         try {
            Object val = superProperties.has(key) ? superProperties.get(key) : 0;
            if (val != null && val instanceof Integer) {
               int x = (int) val;
               x += value;
               Map<String, Object> props = new HashMap<>();
               props.put(key, x);
               mixPanel.registerSuperPropertiesMap(props);
            }
         } catch (JSONException e) {
            Crashlytics.logException(new RuntimeException("Error updating mixpandel default properties"));
         }
      }
   }

   /**
    * Reads the First Seen super property in the ISODateTimeFormat.dateTime() format and records
    * the whole days since then on the profile and as a super property. A missing First Seen makes
    * get throw JSONException, which is swallowed, so nothing is updated. Text in another format
    * makes parseDateTime throw IllegalArgumentException, which this catch does not cover.
    */
   public static void trackDaysSinceDownload(){
      MixpanelAPI mixPanel = App.getInstance().getMixPanel();
      if(mixPanel != null) {
         JSONObject superProperties = mixPanel.getSuperProperties();
         try {
            String created = (String) superProperties.get(HHAnalyticsMixpanelFirstSeen);
            DateTime firstSeenDate = ISODateTimeFormat.dateTime().parseDateTime(created);
            DateTime now = DateTime.now();
            int diff = getDifferenceInDays(firstSeenDate.getMillis(), now.getMillis());
            superProperties.put(HHAnalyticsMixpanelDaysSinceDownload, diff);
            // The profile write depends on the distinct-id check; the super property on the next
            // line is registered regardless.
            HHAnalytics.setUserProperty(HHAnalyticsMixpanelDaysSinceDownload, diff);
            HHAnalytics.registerSuperProperty(HHAnalyticsMixpanelDaysSinceDownload, diff);
         } catch (JSONException e) {}
      }
   }

   /**
    * Whole days from l1 to l2, truncated toward zero: 36 hours gives 1, and an l1 that is 36 hours
    * later than l2 gives -1.
    */
   private static int getDifferenceInDays(long l1, long l2){
      long diff = l2 - l1;
      long diffDays = TimeUnit.MILLISECONDS.toDays(diff);
      return (int)diffDays;
   }

   /**
    * Keeps the profile's Web Profile Enabled in step with shared preferences; trackEvent and
    * trackEventWithProperties call it before each event.
    */
   private static void updateMixpanelDefaultProfileProperties(Context c){
      if(isProfileAvailable()) {
         HHAnalytics.setUserProperty(HHAnalyticsMixpanelWebProfileEnabled, SharedPrefsManager.getInstance(c).getIsWebProfileEnabled());
      }
   }

   /**
    * Removes all registered super properties, then reset clears Mixpanel's stored identity so that
    * later events start under a new anonymous id. Counters kept as super properties, such as
    * Comments or the party totals, start from absent again afterwards.
    */
   public static void logout(){
      App.getInstance().getMixPanel().clearSuperProperties();
      App.getInstance().getMixPanel().reset();
   }

   /**
    * Takes a server user: marks Registered true on both sides, records the creation date once, and
    * stores the web-profile flag.
    */
   public static void setUser(User user,Context c) {
      HHAnalytics.setSharedProperties(HHAnalyticsMixpanelPropertyRegistered,true);
      HHAnalytics.setDateCreated(user.getCreatedAt());
      setWebProfileEnabled(user.getWebProfile());
   }

   /**
    * Sends Connected Account only the first time, using a flag kept in shared preferences; later
    * calls skip the event. From is Onboarding or People depending on onboarding, and Friend Count
    * carries count. The Connected Contacts Friends profile field is set to true on every call.
    */
   public static void trackConnectedContactsIfNeeded(Context c,boolean onboarding,int count){
      SharedPrefsManager sp = SharedPrefsManager.getInstance(c);
      boolean hasConnectedBefore = sp.getHasConnectedContactsAccount();
      if(!hasConnectedBefore){
         final Map<String, Object> props = new HashMap<>();
         props.put(HHAnalyticsMixpanelPropertyAccountType, HHAnalyticsMixpanelValueContacts);
         if(onboarding) props.put(HHAnalyticsMixpanelPropertyFrom, HHAnalyticsMixpanelValueOnboarding);
         else props.put(HHAnalyticsMixpanelPropertyFrom, HHAnalyticsMixpanelValuePeople);
         props.put(HHAnalyticsMixpanelPropertyFriendCount,count);
         trackEventWithProperties(c,HHAnalyticsMixpanelEventConnectedAccount,props);
         // The flag is stored after the call whether or not the event was actually sent, for
         // example when no profile was available.
         sp.setHasConnectedContactsAccount();
      }
      setUserProperty(HHAnalyticsMixpanelContactsConnected,true);
   }

   /**
    * Same one-time pattern as contacts, with From always People and a separate preferences flag.
    */
   public static void trackConnectedFacebookIfNeeded(Context c,int count){
      SharedPrefsManager sp = SharedPrefsManager.getInstance(c);
      boolean hasConnectedBefore = sp.getHasConnectedFacebookAccount();
      if(!hasConnectedBefore){
         final Map<String, Object> props = new HashMap<>();
         props.put(HHAnalyticsMixpanelPropertyAccountType, HHAnalyticsMixpanelValueFacebook);
         props.put(HHAnalyticsMixpanelPropertyFrom, HHAnalyticsMixpanelValuePeople);
         props.put(HHAnalyticsMixpanelPropertyFriendCount,count);
         trackEventWithProperties(c,HHAnalyticsMixpanelEventConnectedAccount,props);
         sp.setHasConnectedFacebookAccount();
      }
      setUserProperty(HHAnalyticsMixpanelFacebookConnected,true);
   }

   /**
    * Same one-time pattern again, with its own flag and its own profile field.
    */
   public static void trackConnectedTwitterIfNeeded(Context c,int count){
      SharedPrefsManager sp = SharedPrefsManager.getInstance(c);
      boolean hasConnectedBefore = sp.getHasConnectedTwitterAccount();
      if(!hasConnectedBefore){
         final Map<String, Object> props = new HashMap<>();
         props.put(HHAnalyticsMixpanelPropertyAccountType, HHAnalyticsMixpanelValueTwitter);
         props.put(HHAnalyticsMixpanelPropertyFrom, HHAnalyticsMixpanelValuePeople);
         props.put(HHAnalyticsMixpanelPropertyFriendCount,count);
         trackEventWithProperties(c,HHAnalyticsMixpanelEventConnectedAccount,props);
         sp.setHasConnectedTwitterAccount();
      }
      HHAnalytics.setUserProperty(HHAnalyticsMixpanelTwitterConnected,true);
   }

   /**
    * Sends Party Start with the cover's properties, raises Party Starts, then raises the party
    * counters through trackNew.
    */
   public static void trackPartyStart(Context context,PartyCover cover){
      HHAnalytics.trackEventWithProperties(context,"Party Start",getPartyProperties(cover));
      HHAnalytics.incrementSharedProperty("Party Starts",1);
      HHAnalytics.trackNew(cover);
   }
   /**
    * Same as trackPartyStart, but counted under Party Joins.
    */
   public static void trackPartyJoin(Context context,PartyCover cover){
      HHAnalytics.trackEventWithProperties(context,"Party Join",getPartyProperties(cover));
      HHAnalytics.incrementSharedProperty("Party Joins",1);
      HHAnalytics.trackNew(cover);
   }

   /**
    * privacy 0 counts as public and any other value as private. Each call raises one privacy pair
    * and both totals by 1, on both super properties and the profile.
    */
   private static void trackNew(PartyCover cover){
      if(cover.privacy == 0){
         HHAnalytics.incrementSharedProperty("Public Parties",1);
         HHAnalytics.incrementSharedProperty("Public Parties (Active)",1);
      }else{
         HHAnalytics.incrementSharedProperty("Private Parties",1);
         HHAnalytics.incrementSharedProperty("Private Parties (Active)",1);
      }
      HHAnalytics.incrementSharedProperty("Total Parties (All-Time)",1);
      HHAnalytics.incrementSharedProperty("Total Parties (Active)",1);
   }

   /**
    * The Mixpanel event carries only the party id, under "id"; the Party Photos counter goes up on
    * both sides.
    */
   public static void trackPartyPost(Context context,long partyId){
      HHAnalytics.trackEvent(context,"Party Post","id",partyId);
      HHAnalytics.incrementSharedProperty("Party Photos",1);
   }

   /**
    * A view is tracked as an event only; no counters change.
    */
   public static void trackPartyView(Context context,PartyCover cover){
      HHAnalytics.trackEventWithProperties(context,"Party View",getPartyProperties(cover));
   }

   public static void trackPartyInvite(Context context,long partyId){
      HHAnalytics.trackEvent(context,"Party Invite","id",partyId);
   }

   /**
    * Reverses trackNew for the chosen privacy: the same four counters, including Total Parties
    * (All-Time), drop by 1. Example: after one public start and one public leave, each counter is
    * back at its earlier value. The caller supplies isPublic, while trackNew reads privacy from
    * the cover.
    */
   public static void trackPartyLeave(Context context,long partyId, boolean isPublic){
      HHAnalytics.trackEvent(context,"Party Leave","id",partyId);
      if(isPublic){
         HHAnalytics.decrementSharedProperty("Public Parties",1);
         HHAnalytics.decrementSharedProperty("Public Parties (Active)",1);
      }else{
         HHAnalytics.decrementSharedProperty("Private Parties",1);
         HHAnalytics.decrementSharedProperty("Private Parties (Active)",1);
      }
      HHAnalytics.decrementSharedProperty("Total Parties (All-Time)",1);
      HHAnalytics.decrementSharedProperty("Total Parties (Active)",1);
   }

   /**
    * Same counter changes as trackPartyLeave, under a Party End event.
    */
   public static void trackPartyEnd(Context context,long partyId,boolean isPublic){
      HHAnalytics.trackEvent(context,"Party End","id",partyId);
      if(isPublic){
         HHAnalytics.decrementSharedProperty("Public Parties",1);
         HHAnalytics.decrementSharedProperty("Public Parties (Active)",1);
      }else{
         HHAnalytics.decrementSharedProperty("Private Parties",1);
         HHAnalytics.decrementSharedProperty("Private Parties (Active)",1);
      }
      HHAnalytics.decrementSharedProperty("Total Parties (All-Time)",1);
      HHAnalytics.decrementSharedProperty("Total Parties (Active)", 1);
   }
   /**
    * Builds the property map shared by the start, join and view events. Privacy goes out as its
    * raw number, and Party Duration comes from getMinutesSince.
    */
   private static Map<String,Object> getPartyProperties(PartyCover cover){
      final Map<String, Object> props = new HashMap<>();
      props.put("title",cover.title);
      props.put("id",cover.id);
      props.put("Party Privacy",cover.privacy);
      props.put("Party Duration",getMinutesSince(cover.createdAt));
      props.put("Party Invites",cover.invited_user_count);
      props.put("Party Guests",cover.users_count);
      props.put("Party Posts",cover.photos_count);
      return props;
   }

   private static long getMinutesSince(String createdAtAmnt){
      return 0l;
   }

}

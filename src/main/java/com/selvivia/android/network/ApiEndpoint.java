/*
 * Lists server endpoints, pairing each relative path template with a Gson TypeToken for its
 * response type, and exposes both through RequestEndpoint. The placeholders are
 * java.util.Formatter specifiers, so with String.format a %d takes only integral values and %s
 * takes any object. For example, FEED with 7L and 120L gives
 * users/7/feed?page_size=25&after_photo_id=120, while passing a String for a %d throws
 * IllegalFormatConversionException. The enum stores no HTTP method, so constants that share a path
 * are told apart only by which constant a caller picks.
 */
package com.selvivia.android.network;

import com.google.gson.reflect.TypeToken;
import com.selvivia.android.model.CommentSample;
import com.selvivia.android.model.FeedA;
import com.selvivia.android.model.FetchRemoteFiltersResponse;
import com.selvivia.android.model.Like;
import com.selvivia.android.model.Login;
import com.selvivia.android.model.NotificationResponse;
import com.selvivia.android.model.PhotoA;
import com.selvivia.android.model.User;
import com.selvivia.android.model.UserAvailability;
import com.selvivia.android.model.UserCounts;
import com.selvivia.android.model.server.responses.SearchFacebookContactsResponse;
import com.selvivia.android.model.server.responses.SearchPhoneContactsResponse;
import com.selvivia.android.model.server.responses.SearchTwitterContactsResponse;
import com.selvivia.android.model.server.responses.UserDetailResponse;

public enum ApiEndpoint implements RequestEndpoint {

    LOGIN("users/sign_in", new TypeToken<Login>() { }),

    /**
     * The username is put into the query string as given; nothing in this enum URL-encodes it.
     */
    CHECK_USERNAME("search/available_username?username=%s", new TypeToken<UserAvailability>() { }),

    REGISTRATION_WITH_PHONE("registrations", new TypeToken<String>() { }),

    REGISTRATION_VALIDATION("registrations/%s/valid", new TypeToken<String>() { }),

    /**
     * Like REGISTRATION_VALIDATION it takes one %s segment, and its trailing slash is part of the
     * template.
     */
    REGISTRATION_CREATE_USER("registrations/%s/", new TypeToken<String>() { }),

    REGISTRATION_DIGITS("registrations/digits", new TypeToken<String>() { }),

    /**
     * Takes two %d values, first the user path segment and then the after_photo_id cursor, with
     * page size fixed at 25.
     */
    FEED("users/%d/feed?page_size=25&after_photo_id=%d", new TypeToken<FeedA>() { }),

    FEED_LIKE_UNLIKE_PHOTO("photos/%s/likes", new TypeToken<String>() { }),

    FEED_VIEW_PHOTO("photos/%s/views", new TypeToken<String>() { }),

    /**
     * PHOTO_REMOVE, PHOTO_DETAIL and PHOTO_PUBLISHED share photos/%s; this one declares Void as
     * its response type.
     */
    PHOTO_REMOVE("photos/%s", new TypeToken<Void>() { }),

    PHOTO_DETAIL("photos/%s", new TypeToken<String>() { }),

    PHOTO_LIKES("photos/%s/likes?page_size=24&after_like_id=%d", new TypeToken<Like[]>() { }),

    PHOTO_VIEWS("photos/%s/views?page_size=24&after_view_id=%d", new TypeToken<Like[]>() { }),

    /**
     * Likes and views page by an after-id cursor, but comments page by page_number; all three use
     * page size 24.
     */
    PHOTO_COMMENTS("photos/%s/comments?page_size=24&page_number=%d", new TypeToken<CommentSample[]>() { }),

    PHOTO_ADD_COMMENT("photos/%s/comments", new TypeToken<String>() { }),

    /**
     * The photo segment is %s but the comment id is %d, so the comment id must be integral.
     */
    PHOTO_DELETE_COMMENT("photos/%s/comments/%d", new TypeToken<String>() { }),

    /**
     * Uses the parties/ prefix, while PARTY_PHOTO_PROVISION_REQUEST uses rooms/.
     */
    PHOTO_PROVISION_REQUEST("parties/%s/photos", new TypeToken<PhotoA>() { }),

    PHOTO_PUBLISHED("photos/%s", new TypeToken<String>() { }),

    PHOTO_REPORT("photos/%s/violations", new TypeToken<PhotoA>() { }),

    /**
     * Follow and unfollow format the user as %d, but USER_REPORT uses %s and so accepts any
     * object.
     */
    USER_FOLLOW("users/%d/follow", new TypeToken<PhotoA>() { }),

    USER_UNFOLLOW("users/%d/unfollow", new TypeToken<String>() { }),

    USER_REPORT("users/%s/violations", new TypeToken<PhotoA>() { }),

    /**
     * Takes the party as %s first, then the page number as %d.
     */
    PARTY_DETAIL("parties/%s?order_by=created_at&page_size=24&page_number=%d", new TypeToken<PhotoA>() { }),

    /**
     * Shares users/%d with USER_CHANGE_PWD and TOGGLE_WEB_PROFILE.
     */
    USER_MODEL("users/%d", new TypeToken<UserCounts>() { }),

    USER_PHOTOS("users/%d/photos?page_size=24&page_number=%d", new TypeToken<PhotoA[]>() { }),

    USER_PARTIES("users/%d/checkins?order_by=created_at&page_size=24&page_number=%d", new TypeToken<PhotoA[]>() { }),

    USER_LIKES("users/%d/likes?page_size=24&page_number=%d", new TypeToken<Like[]>() { }),

    USER_FOLLOWERS("users/%d/followers?relationship=true&page_size=24&page_number=%d", new TypeToken<User[]>() { }),

    USER_FOLLOWED_USERS("users/%d/followed_users?relationship=true&page_size=24&page_number=%d", new TypeToken<User[]>() { }),

    /**
     * Same path and token as USER_UPDATE_NOTIFICATIONS.
     */
    USER_UPDATE_LINK("users/%d/profile", new TypeToken<User>() { }),

    USER_UPDATE_PHONE_START("users/%d/start_phone_number_change", new TypeToken<User>() { }),

    USER_UPDATE_PHONE_FINISH("users/%d/finish_phone_number_change", new TypeToken<User>() { }),

    USER_CHANGE_PWD("users/%d", new TypeToken<Void>() { }),

    USER_DELETE_ACCT("users/%d/delete", new TypeToken<Void>() { }),

    USER_LOGOUT("users/sign_out", new TypeToken<Void>() { }),

    USER_RECOVER_NAME("users/username_recover", new TypeToken<Void>() { }),

    USER_UPDATE_NOTIFICATIONS("users/%d/profile", new TypeToken<User>() { }),

    /**
     * Page size comes first and username second, the opposite order from HASHTAG_SEARCH_INITIAL.
     */
    USER_SEARCH("search/user?page_size=%d&username=%s", new TypeToken<Void>() { }),

    HASHTAG_SEARCH_LIST("search/hashtag?page_size=25&hashtag=%s", new TypeToken<Void>() { }),

    HASHTAG_SEARCH_INITIAL("hashtags/%s?page_size=%d", new TypeToken<Void>() { }), // hashtag, number of photos

    HASHTAG_SEARCH_PAGE("hashtags/%s?page_size=%d&after_photo_id=%d", new TypeToken<Void>() { }), // hashtag, number of photos, last photo

    AUDIO_RECORDINGS("audio_recordings", new TypeToken<Void>() { }),

    AUDIO_FILE_PUBLISHED("audio_recordings/%d", new TypeToken<Void>() { }),

    PEOPLE("people", new TypeToken<PhotoA>() { }),

    /**
     * The query holds a bare app flag with no value and no placeholders.
     */
    WOW_WEB_PAGE("wow?app", new TypeToken<Void>() { }),

    WOW_NATIVE("wow?page_size=%d", new TypeToken<Void>() { }),

    /**
     * Argument order is before_date then page_size, and the time stamp must be an int or long for
     * %d.
     */
    WOW_NATIVE_PAGE("wow?before_date=%d&page_size=%d", new TypeToken<Void>() { }), // unix time stamp

    BLOCK_USER("users/%d/block", new TypeToken<Void>() { }),

    UN_BLOCK_USER("users/%d/unblock", new TypeToken<Void>() { }),

    SUGGESTED_USERS("featured_users/onboarding", new TypeToken<User[]>() { }),

    USER_NOTIFICATIONS_PAGE("users/%d/notifications?after_notification_id=%d", new TypeToken<NotificationResponse>() { }),

    USER_NOTIFICATIONS("users/%d/notifications", new TypeToken<NotificationResponse>() { }),

    UNREAD_NOTIFICATIONS("users/%d/status", new TypeToken<NotificationResponse>() { }),

    SHUTDOWN_STATUS("sunset", new TypeToken<NotificationResponse>() {}),

    PRODUCTS("products", new TypeToken<Void>() { }),

    SINGLE_FS("filters/%s", new TypeToken<FetchRemoteFiltersResponse>() { }),

    USER_TOUCH("users/%s/touch", new TypeToken<FetchRemoteFiltersResponse>() { }),

    SEARCH_FACEBOOK_CONTACTS("search/facebook", new TypeToken<SearchFacebookContactsResponse>() { }),

    SEARCH_TWITTER_CONTACTS("search/twitter", new TypeToken<SearchTwitterContactsResponse>() { }),

    SEARCH_PHONE_CONTACTS("search/phone_numbers", new TypeToken<SearchPhoneContactsResponse>() { }),

    TOGGLE_WEB_PROFILE("users/%d", new TypeToken<Void>() { }),

    FETCH_REMOTE_FILTERS("filters", new TypeToken<FetchRemoteFiltersResponse>() { }),

    /**
     * CREATE_PARTY and FETCH_ROOMS share the plain rooms path.
     */
    CREATE_PARTY("rooms", new TypeToken<FetchRemoteFiltersResponse>() { }),

    FETCH_ROOMS("rooms", new TypeToken<FetchRemoteFiltersResponse>() { }),

    FETCH_PARTY_PHHHOTOS("rooms/%d/photos", new TypeToken<FetchRemoteFiltersResponse>() { }),

    /**
     * The room is %s here but %d in FETCH_PARTY_PHHHOTOS; a Long id formats in both.
     */
    FETCH_PARTY_PHHHOTOS_PAGE("rooms/%s/photos?after_photo_id=%d", new TypeToken<FetchRemoteFiltersResponse>() { }),

    /**
     * DECLINE_PARTY uses the same rooms/%d/join path.
     */
    JOIN_PARTY("rooms/%d/join", new TypeToken<FetchRemoteFiltersResponse>() { }),

    FETCH_ROOM("rooms/%s", new TypeToken<FetchRemoteFiltersResponse>() { }),

    FETCH_ROOM_FOR_CODE("rooms/invite_code/%s", new TypeToken<FetchRemoteFiltersResponse>() { }),

    /**
     * Same path as FETCH_ROOM.
     */
    INVITE_PARTY_AUTOCOMPLETE("rooms/%s", new TypeToken<FetchRemoteFiltersResponse>() { }),

    /**
     * Pages rooms by a numeric last_sort_date cursor.
     */
    FETCH_ROOMS_PAGE("rooms?last_sort_date=%d", new TypeToken<FetchRemoteFiltersResponse>() { }),

    DECLINE_PARTY("rooms/%d/join", new TypeToken<FetchRemoteFiltersResponse>() { }),

    PARTY_PHOTO_PROVISION_REQUEST("rooms/%s/photos", new TypeToken<PhotoA>() { }),

    /**
     * Room id first as %d, then the photo as %s.
     */
    PARTY_PHOTO_PUBLISHED("rooms/%d/photos/%s", new TypeToken<String>() { }),

    /**
     * Page size 100 and alphabetical order are fixed, so only the user id is formatted.
     */
    PARTY_INVITE_FOLLOWED("users/%d/followed_users?order_by=alphabetical&page_size=100", new TypeToken<String>() { }),

    PARTY_INVITE_SEND("rooms/%s/invite", new TypeToken<String>() { }),

    /**
     * User id as %d, then the username as %s, put in the query as given.
     */
    PARTY_INVITE_AUTOCOMPLETE("users/%d/invite_user_autocomplete?username=%s", new TypeToken<String>() { }),

    PARTY_MEMBERS("rooms/%s/users", new TypeToken<String>() { }),

    /**
     * Pages members by an after_username cursor rather than by an id.
     */
    PARTY_MEMBERS_PAGE("rooms/%s/users?after_username=%s", new TypeToken<String>() { }),

    USER_DETAIL("user", new TypeToken<UserDetailResponse>() { }),

    PARTY_LEAVE("rooms/%s/leave", new TypeToken<String>() { }),

    PARTY_EXPIRE("rooms/%s/expire", new TypeToken<String>() { });

    /**
     * Set once in the constructor and never reassigned anywhere in this enum.
     */
    private String endPoint;
    private TypeToken<?> token;

    /**
     * Each constant passes an anonymous TypeToken subclass, which lets Gson keep generic and array
     * types such as Like[] at runtime.
     */
    ApiEndpoint(String endPoint, TypeToken<?> token) {
        this.endPoint = endPoint;
        this.token = token;
    }

    @Override
    public String getEndPoint() {
        return endPoint;
    }

    @Override
    public TypeToken<?> getToken() {
        return token;
    }

}

/*
 * Implements RequestController by turning each call into one HTTP request against the app's API
 * and handing it to a shared ApiRequestQueue, so nothing here waits for the network itself. Most
 * methods format an ApiEndpoint template with their arguments, append it to the API base URL, and
 * may attach a body that Gson serializes from one of the small nested classes. Replies reach the
 * caller's ResponseListener. Some upload-step methods instead return a RequestFuture the caller
 * can block on, and photo provisioning first reads the device's last known location. The getters
 * at the end expose image loaders held by the same queue.
 */
package com.selvivia.android.network;

import android.content.Context;
import android.location.Location;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.selvivia.android.App;
import com.selvivia.android.analytics.HHAnalytics;
import com.selvivia.android.gesture.cream.FSInfo;
import com.selvivia.android.model.CreateUserResponse;
import com.selvivia.android.model.Credential;
import com.selvivia.android.model.FeedA;
import com.selvivia.android.model.FetchRemoteFiltersResponse;
import com.selvivia.android.model.HashTagSearchResponse;
import com.selvivia.android.model.Like;
import com.selvivia.android.model.Login;
import com.selvivia.android.model.NotificationResponse;
import com.selvivia.android.model.Party;
import com.selvivia.android.model.PartyDetail;
import com.selvivia.android.model.PhotoA;
import com.selvivia.android.model.PhotoComments;
import com.selvivia.android.model.PhotoLikes;
import com.selvivia.android.model.PhotoViews;
import com.selvivia.android.model.RegistrationValidation;
import com.selvivia.android.model.Slug;
import com.selvivia.android.model.User;
import com.selvivia.android.model.UserAvailability;
import com.selvivia.android.model.UserCounts;
import com.selvivia.android.model.UserSearchResponse;
import com.selvivia.android.model.events.ProfileUpdatedEvent;
import com.selvivia.android.model.server.requests.CreateAudioRecordingRequest;
import com.selvivia.android.model.server.requests.CreatePartyRequest;
import com.selvivia.android.model.server.requests.DigitsAccountRequest;
import com.selvivia.android.model.server.requests.RecoverUsernameRequest;
import com.selvivia.android.model.server.requests.SearchFacebookContactsRequest;
import com.selvivia.android.model.server.requests.SearchPhoneContactsRequest;
import com.selvivia.android.model.server.requests.SearchTwitterContactsRequest;
import com.selvivia.android.model.server.requests.SimpleSearchFacebookContactsRequest;
import com.selvivia.android.model.server.requests.SimpleSearchTwitterContactsRequest;
import com.selvivia.android.model.server.requests.UpdateUserDisplayname;
import com.selvivia.android.model.server.requests.UpdateUserEmail;
import com.selvivia.android.model.server.responses.CreateAudioRecordingResponse;
import com.selvivia.android.model.server.responses.FSResponse;
import com.selvivia.android.model.server.responses.HashTagListSearchResponse;
import com.selvivia.android.model.server.responses.InviteSearchAutocompleteResponse;
import com.selvivia.android.model.server.responses.MessageResponse;
import com.selvivia.android.model.server.responses.PartyCover;
import com.selvivia.android.model.server.responses.PartyMember;
import com.selvivia.android.model.server.responses.PartySelvivia;
import com.selvivia.android.model.server.responses.SearchPeopleListResponse;
import com.selvivia.android.model.server.responses.ShutdownStatusResponse;
import com.selvivia.android.model.server.responses.UnreadItemsResponse;
import com.selvivia.android.model.server.responses.UserDetailResponse;
import com.selvivia.android.model.server.responses.UserResponse;
import com.selvivia.android.model.server.responses.WowPost;
import com.selvivia.android.network.volley.ApiRequestQueue;
import com.selvivia.android.network.volley.GsonRequest;
import com.selvivia.android.network.volley.ResponseListener;
import com.selvivia.android.network.volley.StringRequest;
import com.selvivia.android.sharing.SocialUtils.ContactUtil;
import com.selvivia.android.sharing.SocialUtils.CustomTwitterClient;
import com.selvivia.android.sharing.SocialUtils.FacebookUtil;
import com.selvivia.android.sharing.videoprofile.SyncronousImageLoader;
import com.selvivia.android.ui.videoprofile.ImageLoaderProfile;
import com.selvivia.android.utils.CompatUtil;
import com.selvivia.android.utils.FollowedUsersTracker;
import com.selvivia.android.utils.IdUtil;
import com.selvivia.android.utils.ImageLoader2;
import com.selvivia.android.utils.ImageLoaderParty;
import com.selvivia.android.utils.RequestUrls;
import com.selvivia.android.utils.SharedPrefsManager;
import com.selvivia.android.volley.Request;
import com.selvivia.android.volley.VolleyError;
import com.selvivia.android.volley.toolbox.ImageLoader;
import com.selvivia.android.volley.toolbox.JsonArrayRequest;
import com.selvivia.android.volley.toolbox.RequestFuture;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestControllerImp implements RequestController {

    private static final String TAG = RequestControllerImp.class.getName();

    /**
     * Single queue for every request built here and the source of every image loader returned at
     * the end; it is assigned once in the constructor and never replaced.
     */
    private ApiRequestQueue apiRequestQueue;

    /**
     * The Context is only used to obtain the queue through ApiRequestQueue.getInstance; the
     * controller keeps no reference to it.
     */
    public RequestControllerImp(Context context) {
        apiRequestQueue = ApiRequestQueue.getInstance(context);
    }

    /**
     * Posts the user name and password as a Credential body and decodes the reply into Login; the
     * listener receives either the Login or a VolleyError.
     */
    @Override
    public void login(String userName, String password, ResponseListener<Login> listener) {
        Credential credential = new Credential(userName, password);
        GsonRequest<Credential, Login> loginRequest = new GsonRequest<Credential, Login>(Request.Method.POST,
                buildUriByEndpoint(ApiEndpoint.LOGIN), Login.class, credential, Credential.class, listener);
        apiRequestQueue.addToRequestQueue(loginRequest);
    }

    /**
     * Unlike the other methods, the whole URL comes from RequestUrls.buildResetPwdUrl, so user
     * name and phone number travel in that URL. No body object is passed, and this GsonRequest
     * constructor takes no request class.
     */
    @Override
    public void resetPassword(String userName, String phonenumber, ResponseListener<Void> listener) {
        String url = RequestUrls.buildResetPwdUrl(userName, phonenumber);
        GsonRequest<Void, Void> resetPasswordRequest = new GsonRequest<Void, Void>(Request.Method.POST, url,
                Void.class, null, listener);
        apiRequestQueue.addToRequestQueue(resetPasswordRequest);
    }

    /**
     * Prefixes the phone number with "+", so callers pass it without one: "441234" is sent as
     * "+441234". The body is a RecoverUsernameRequest, and no reply body is decoded (Void).
     */
    @Override
    public void recoverUsername(String phonenumber, ResponseListener<Void> listener) {
        String url = buildUriByEndpoint(ApiEndpoint.USER_RECOVER_NAME);
        RecoverUsernameRequest request = new RecoverUsernameRequest();
        request.phone_number = "+" + phonenumber;
        GsonRequest<RecoverUsernameRequest, Void> resetPasswordRequest
                = new GsonRequest<RecoverUsernameRequest, Void>(Request.Method.POST, url,
                Void.class, request, RecoverUsernameRequest.class, listener);
        apiRequestQueue.addToRequestQueue(resetPasswordRequest);
    }

    /**
     * The template receives userId first and page second, so the argument order must match the
     * placeholders in ApiEndpoint.FEED; the reply is a JSON array decoded into FeedA[].
     */
    @Override
    public void feed(long page, long userId, ResponseListener<FeedA[]> listener) {
        String url = buildUriByEndpoint(ApiEndpoint.FEED, userId, page);
        GsonRequest<Void, FeedA[]> feedRequest = new GsonRequest<Void, FeedA[]>(Request.Method.GET, url,
                FeedA[].class, null, null, listener);
        apiRequestQueue.addToRequestQueue(feedRequest);
    }

    /**
     * Loads the first set of rooms as PartyCover[]; getRoomsPage continues the list from a sort
     * date.
     */
    @Override
    public void getRooms(ResponseListener<PartyCover[]> listener) {
        String url = buildUriByEndpoint(ApiEndpoint.FETCH_ROOMS);
        GsonRequest<Void, PartyCover[]> feedRequest = new GsonRequest<Void, PartyCover[]>(Request.Method.GET, url,
                PartyCover[].class, null, null, listener);
        apiRequestQueue.addToRequestQueue(feedRequest);
    }

    /**
     * Continues the room list from lastSortDate, an ISO-8601 date-time string. Joda parses it and
     * the value is sent as whole seconds since the epoch: 1970-01-01T00:01:40.500Z is 100500 ms,
     * and integer division gives 100. A string that Joda cannot parse as ISO throws before any
     * request is queued.
     */
    @Override
    public void getRoomsPage(ResponseListener<PartyCover[]> listener, String lastSortDate) {
        DateTime time = ISODateTimeFormat.dateTime().parseDateTime(lastSortDate);
        long lastDate = time.getMillis() / 1000;
        String url = buildUriByEndpoint(ApiEndpoint.FETCH_ROOMS_PAGE, lastDate);
        GsonRequest<Void, PartyCover[]> feedRequest = new GsonRequest<Void, PartyCover[]>(Request.Method.GET, url,
                PartyCover[].class, null, null, listener);
        apiRequestQueue.addToRequestQueue(feedRequest);
    }

    /**
     * Fetches one room by its id string and decodes a single PartyCover.
     */
    @Override
    public void getRoom(ResponseListener<PartyCover> listener, String partyID) {
        String url = buildUriByEndpoint(ApiEndpoint.FETCH_ROOM, partyID);
        GsonRequest<Void, PartyCover> feedRequest = new GsonRequest<Void, PartyCover>(Request.Method.GET, url,
                PartyCover.class, null, null, listener);
        apiRequestQueue.addToRequestQueue(feedRequest);
    }

    /**
     * Resolves an invite code to its room. Unlike getRoom, this lookup is a POST with no body.
     */
    @Override
    public void getRoomFromInvite(ResponseListener<PartyCover> listener, String inviteCode) {
        String url = buildUriByEndpoint(ApiEndpoint.FETCH_ROOM_FOR_CODE, inviteCode);
        GsonRequest<Void, PartyCover> feedRequest = new GsonRequest<Void, PartyCover>(Request.Method.POST, url,
                PartyCover.class, null, null, listener);
        apiRequestQueue.addToRequestQueue(feedRequest);
    }

    /**
     * First page of a party's photos; the overload below takes the last photo id already seen as
     * its paging cursor.
     */
    @Override
    public void getPartyPhhhotos(long id, ResponseListener<PartySelvivia[]> listener) {
        String url = buildUriByEndpoint(ApiEndpoint.FETCH_PARTY_PHHHOTOS, id);
        GsonRequest<Void, PartySelvivia[]> feedRequest = new GsonRequest<Void, PartySelvivia[]>(Request.Method.GET, url,
                PartySelvivia[].class, null, null, listener);
        apiRequestQueue.addToRequestQueue(feedRequest);
    }

    /**
     * Next page: the party id and lastPhotoID fill the two placeholders of
     * FETCH_PARTY_PHHHOTOS_PAGE in that order.
     */
    @Override
    public void getPartyPhhhotos(long id, ResponseListener<PartySelvivia[]> listener, long lastPhotoID) {
        String url = buildUriByEndpoint(ApiEndpoint.FETCH_PARTY_PHHHOTOS_PAGE, id, lastPhotoID);
        GsonRequest<Void, PartySelvivia[]> feedRequest = new GsonRequest<Void, PartySelvivia[]>(Request.Method.GET, url,
                PartySelvivia[].class, null, null, listener);
        apiRequestQueue.addToRequestQueue(feedRequest);
    }

    /**
     * Bodyless POST for the given party id; success carries no decoded data.
     */
    @Override
    public void joinParty(long partyId, ResponseListener<Void> listener) {
        String url = buildUriByEndpoint(ApiEndpoint.JOIN_PARTY, partyId);
        GsonRequest<Void, Void> photoLikesRequest = new GsonRequest<Void, Void>(Request.Method.POST,
                url, Void.class, null, null, listener);
        apiRequestQueue.addToRequestQueue(photoLikesRequest);
    }

    /**
     * Same shape as joinParty, but sent to DECLINE_PARTY.
     */
    @Override
    public void declineParty(long partyId, ResponseListener<Void> listener) {
        String url = buildUriByEndpoint(ApiEndpoint.DECLINE_PARTY, partyId);
        GsonRequest<Void, Void> photoLikesRequest = new GsonRequest<Void, Void>(Request.Method.POST,
                url, Void.class, null, null, listener);
        apiRequestQueue.addToRequestQueue(photoLikesRequest);
    }

    /**
     * When userId is 0, the user is addressed by userName instead. The id is first formatted in as
     * 0, then String.replace swaps each "/0" in the whole URL for "/" plus the name. With userName
     * alice, a path segment "/0" becomes "/alice".
     */
    @Override
    public void userCounts(long userId, String userName, ResponseListener<UserCounts> listener) {
        String url = buildUriByEndpoint(ApiEndpoint.USER_MODEL, userId);
        if (userId == 0) {
            url = url.replace("/0", "/" + userName);
        }
        GsonRequest<Void, UserCounts> userCountsRequest = new GsonRequest<Void, UserCounts>(Request.Method.GET, url,
                UserCounts.class, null, null, listener);
        apiRequestQueue.addToRequestQueue(userCountsRequest);
    }

    /**
     * Same 0-id fallback as userCounts: with userId 0, each "/0" is replaced by "/" plus userName
     * after the id and page have been formatted in.
     */
    @Override
    public void userPhotos(int page, long userId, String userName, ResponseListener<PhotoA[]> listener) {
        String url = buildUriByEndpoint(ApiEndpoint.USER_PHOTOS, userId, page);
        if (userId == 0) {
            url = url.replace("/0", "/" + userName);
        }
        GsonRequest<Void, PhotoA[]> userPhotosRequest = new GsonRequest<Void, PhotoA[]>(Request.Method.GET, url,
                PhotoA[].class, null, null, listener);
        apiRequestQueue.addToRequestQueue(userPhotosRequest);
    }

    /**
     * Lists a user's parties page by page, with the same user-name substitution when userId is 0.
     */
    @Override
    public void userParties(int page, long userId, String userName, ResponseListener<Party[]> listener) {
        String url = buildUriByEndpoint(ApiEndpoint.USER_PARTIES, userId, page);
        if (userId == 0) {
            url = url.replace("/0", "/" + userName);
        }
        GsonRequest<Void, Party[]> userPartiesRequest = new GsonRequest<Void, Party[]>(Request.Method.GET, url,
                Party[].class, null, null, listener);
        apiRequestQueue.addToRequestQueue(userPartiesRequest);
    }

    /**
     * All members of a party in one request; partyMembersPage pages through them by user name.
     */
    @Override
    public void partyMembers(long partyId, ResponseListener<PartyMember[]> listener) {
        String url = buildUriByEndpoint(ApiEndpoint.PARTY_MEMBERS, partyId);
        GsonRequest<Void, PartyMember[]> userPartiesRequest = new GsonRequest<Void, PartyMember[]>(Request.Method.GET, url,
                PartyMember[].class, null, null, listener);
        apiRequestQueue.addToRequestQueue(userPartiesRequest);
    }

    /**
     * Paged member list: username fills the second placeholder and serves as the cursor for the
     * next page.
     */
    @Override
    public void partyMembersPage(long partyId, String username, ResponseListener<PartyMember[]> listener) {
        String url = buildUriByEndpoint(ApiEndpoint.PARTY_MEMBERS_PAGE, partyId, username);
        GsonRequest<Void, PartyMember[]> userPartiesRequest = new GsonRequest<Void, PartyMember[]>(Request.Method.GET, url,
                PartyMember[].class, null, null, listener);
        apiRequestQueue.addToRequestQueue(userPartiesRequest);
    }

    /**
     * A host uses the PARTY_EXPIRE endpoint and anyone else uses PARTY_LEAVE; both are bodyless
     * POSTs carrying the party id.
     */
    @Override
    public void leaveParty(long partyId, boolean isHost, ResponseListener<Void> listener) {
        String url;
        if (isHost) {
            url = buildUriByEndpoint(ApiEndpoint.PARTY_EXPIRE, partyId);
        } else {
            url = buildUriByEndpoint(ApiEndpoint.PARTY_LEAVE, partyId);
        }
        GsonRequest<Void, Void> leavePartyRequest = new GsonRequest<Void, Void>(Request.Method.POST, url,
                Void.class, null, null, listener);
        apiRequestQueue.addToRequestQueue(leavePartyRequest);
    }

    /**
     * A user's liked photos, with the userId 0 to userName substitution described for userCounts.
     */
    @Override
    public void userLikes(int page, long userId, String userName, ResponseListener<Like[]> listener) {
        String url = buildUriByEndpoint(ApiEndpoint.USER_LIKES, userId, page);
        if (userId == 0) {
            url = url.replace("/0", "/" + userName);
        }
        GsonRequest<Void, Like[]> userLikesRequest = new GsonRequest<Void, Like[]>(Request.Method.GET, url,
                Like[].class, null, null, listener);
        apiRequestQueue.addToRequestQueue(userLikesRequest);
    }

    /**
     * Followers list, paged; a userId of 0 switches the path to the user name.
     */
    @Override
    public void userFollowers(int page, long userId, String userName, ResponseListener<User[]> listener) {
        String url = buildUriByEndpoint(ApiEndpoint.USER_FOLLOWERS, userId, page);
        if (userId == 0) {
            url = url.replace("/0", "/" + userName);
        }
        GsonRequest<Void, User[]> userFollowersRequest = new GsonRequest<Void, User[]>(Request.Method.GET, url,
                User[].class, null, null, listener);
        apiRequestQueue.addToRequestQueue(userFollowersRequest);
    }

    /**
     * Users this user follows; same paging and user-name fallback as userFollowers.
     */
    @Override
    public void userFollowedUsers(int page, long userId, String userName, ResponseListener<User[]> listener) {
        String url = buildUriByEndpoint(ApiEndpoint.USER_FOLLOWED_USERS, userId, page);
        if (userId == 0) {
            url = url.replace("/0", "/" + userName);
        }
        GsonRequest<Void, User[]> userFollowedUsersRequest = new GsonRequest<Void, User[]>(Request.Method.GET, url,
                User[].class, null, null, listener);
        apiRequestQueue.addToRequestQueue(userFollowedUsersRequest);
    }

    /**
     * The slug comes first and lastLikeId second in the template; lastLikeId marks where the next
     * page of likes begins.
     */
    @Override
    public void photoLikes(long lastLikeId, String slug, ResponseListener<PhotoLikes> listener) {
        String url = buildUriByEndpoint(ApiEndpoint.PHOTO_LIKES, slug, lastLikeId);
        GsonRequest<Void, PhotoLikes> photoLikesRequest = new GsonRequest<Void, PhotoLikes>(Request.Method.GET,
                url, PhotoLikes.class, null, null, listener);
        apiRequestQueue.addToRequestQueue(photoLikesRequest);
    }

    /**
     * Same layout as photoLikes but for views; the second argument, also named lastLikeId, is the
     * paging cursor for the views list.
     */
    @Override
    public void photoViews(long lastLikeId, String slug, ResponseListener<PhotoViews> listener) {
        String url = buildUriByEndpoint(ApiEndpoint.PHOTO_VIEWS, slug, lastLikeId);
        GsonRequest<Void, PhotoViews> photoLikesRequest = new GsonRequest<Void, PhotoViews>(Request.Method.GET,
                url, PhotoViews.class, null, null, listener);
        apiRequestQueue.addToRequestQueue(photoLikesRequest);
    }

    /**
     * Likes a photo with a POST. unlikePhoto sends DELETE to this same URL, so the HTTP method
     * alone decides between like and unlike.
     */
    @Override
    public void likePhoto(String slug, ResponseListener<Void> listener) {
        String url = buildUriByEndpoint(ApiEndpoint.FEED_LIKE_UNLIKE_PHOTO, slug);
        GsonRequest<Void, Void> photoLikesRequest = new GsonRequest<Void, Void>(Request.Method.POST,
                url, Void.class, null, null, listener);
        apiRequestQueue.addToRequestQueue(photoLikesRequest);
    }

    /**
     * Records a view of the photo with a bodyless POST.
     */
    @Override
    public void viewPhoto(String slug, ResponseListener<Void> listener) {
        String url = buildUriByEndpoint(ApiEndpoint.FEED_VIEW_PHOTO, slug);
        GsonRequest<Void, Void> photoLikesRequest = new GsonRequest<Void, Void>(Request.Method.POST,
                url, Void.class, null, null, listener);
        apiRequestQueue.addToRequestQueue(photoLikesRequest);
    }

    /**
     * Sets room.privacy to 0 for a private party and 1 for a public one, so createParty("x", true,
     * l) sends privacy 0. request.room is written straight after construction, so
     * CreatePartyRequest must create it. The reply is decoded into the new room's PartyCover.
     */
    @Override
    public void createParty(String partyName, boolean isPrivate, ResponseListener<PartyCover> listener) {
        String url = buildUriByEndpoint(ApiEndpoint.CREATE_PARTY);
        CreatePartyRequest request = new CreatePartyRequest();
        request.room.privacy = isPrivate ? 0 : 1;
        request.room.title = partyName;
        GsonRequest<CreatePartyRequest, PartyCover> photoLikesRequest = new GsonRequest<CreatePartyRequest, PartyCover>(Request.Method.POST,
                url, PartyCover.class, request, CreatePartyRequest.class, listener);
        apiRequestQueue.addToRequestQueue(photoLikesRequest);
    }

    /**
     * DELETE on the like endpoint removes the like; see likePhoto.
     */
    @Override
    public void unlikePhoto(String slug, ResponseListener<Void> listener) {
        String url = buildUriByEndpoint(ApiEndpoint.FEED_LIKE_UNLIKE_PHOTO, slug);
        GsonRequest<Void, Void> photoLikesRequest = new GsonRequest<Void, Void>(Request.Method.DELETE,
                url, Void.class, null, null, listener);
        apiRequestQueue.addToRequestQueue(photoLikesRequest);
    }

    /**
     * Formats the endpoint template with args and appends the result to apiBaseURL.
     * appendEncodedPath adds the text as already encoded, so free text must be encoded before it
     * is passed, as checkUserName and searchUser do with CompatUtil.encodeString. Too few args for
     * the template's placeholders makes String.format throw MissingFormatArgumentException.
     */
    private String buildUriByEndpoint(RequestEndpoint endpoint, Object... args) {
        return RequestUrls.apiBaseURL.buildUpon().appendEncodedPath(String.format(endpoint.getEndPoint(), args))
                .build().toString();
    }

    /**
     * Counterpart for the web base URL. The endpoint text is appended unformatted, so it fits only
     * templates without placeholders.
     */
    private String buildWebUrlByEndpoint(RequestEndpoint endpoint) {
        return RequestUrls.webBaseURL.buildUpon().appendEncodedPath(endpoint.getEndPoint())
                .build().toString();
    }

    /**
     * Comments page for a photo: slug, then page number, in the template.
     */
    @Override
    public void photoComments(int page, String slug, ResponseListener<PhotoComments> listener) {
        String url = buildUriByEndpoint(ApiEndpoint.PHOTO_COMMENTS, slug, page);
        GsonRequest<Void, PhotoComments> photoCommentsRequest = new GsonRequest<Void, PhotoComments>(Request.Method.GET,
                url, PhotoComments.class, null, null, listener);
        apiRequestQueue.addToRequestQueue(photoCommentsRequest);
    }

    /**
     * Sends the comment as form parameters rather than JSON: "body" holds the text and "private"
     * the string "true" or "false". The listener receives the raw reply text.
     */
    @Override
    public void photoAddComment(String slug, String comment, boolean isPrivate, ResponseListener<String> listener) {
        String url = buildUriByEndpoint(ApiEndpoint.PHOTO_ADD_COMMENT, slug);
        Map<String, String> params = new HashMap<String, String>();
        params.put("body", comment);
        params.put("private", String.valueOf(isPrivate));
        StringRequest stringRequest =
                new StringRequest(Request.Method.POST, url, params, listener);
        apiRequestQueue.addToRequestQueue(stringRequest);
    }

    /**
     * DELETE addressed by photo slug and comment id together; no reply body is decoded.
     */
    @Override
    public void photoDeleteComment(String slug, long commentId, ResponseListener<Void> listener) {
        String url = buildUriByEndpoint(ApiEndpoint.PHOTO_DELETE_COMMENT, slug, commentId);
        GsonRequest<Void, Void> photoDeleteCommentRequest = new GsonRequest<Void, Void>(Request.Method.DELETE,
                url, Void.class, null, null, listener);
        apiRequestQueue.addToRequestQueue(photoDeleteCommentRequest);
    }

    /**
     * Single photo detail, decoded into FeedA, the same type the feed returns.
     */
    @Override
    public void photoDetail(String slug, ResponseListener<FeedA> listener) {
        String url = buildUriByEndpoint(ApiEndpoint.PHOTO_DETAIL, slug);
        GsonRequest<Void, FeedA> photoDetailRequest = new GsonRequest<Void, FeedA>(Request.Method.GET,
                url, FeedA.class, null, null, listener);
        apiRequestQueue.addToRequestQueue(photoDetailRequest);
    }

    /**
     * Party detail by slug and page number.
     */
    @Override
    public void partyDetail(String slug, int page, ResponseListener<PartyDetail> listener) {
        String url = buildUriByEndpoint(ApiEndpoint.PARTY_DETAIL, slug, page);
        GsonRequest<Void, PartyDetail> partyDetailRequest = new GsonRequest<Void, PartyDetail>(Request.Method.GET,
                url, PartyDetail.class, null, null, listener);
        apiRequestQueue.addToRequestQueue(partyDetailRequest);
    }

    /**
     * JSON body for provisioning a photo upload. Fields serialize under their Java names, so
     * renaming one changes the key sent to the server.
     */
    class ProvisionRequest {
        public String caption;
        public double accuracy;
        public double latitude;
        public double longitude;
        public String filter_id;
        public int source_type;
        public boolean has_audio;
        /**
         * private is a Java keyword, so the field is named privacy and mapped back to the
         * "private" key.
         */
        @SerializedName("private")
        public int privacy;
    }

    /**
     * Wraps the provision body under a top-level "photo" key, giving
     * {"photo":{"caption":...,"private":...}}.
     */
    class FullProvsionRequest {
        ProvisionRequest photo;

        public ProvisionRequest getPhoto() {
            return photo;
        }

        public void setPhoto(ProvisionRequest photo) {
            this.photo = photo;
        }
    }

    /**
     * Upload-state flag sent when a photo is marked as published.
     */
    class Publish {
        boolean is_uploaded;

        public boolean isIs_uploaded() {
            return is_uploaded;
        }

        public void setIs_uploaded(boolean is_uploaded) {
            this.is_uploaded = is_uploaded;
        }
    }

    /**
     * Wraps Publish under "photo", giving {"photo":{"is_uploaded":true}} once an upload has
     * finished.
     */
    class PublishRequest {
        Publish photo;

        public Publish getPhoto() {
            return photo;
        }

        public void setPhoto(Publish photo) {
            this.photo = photo;
        }
    }

    /**
     * Fills latitude and longitude from the fused provider's last known location and records in
     * analytics whether one was found. blockingConnect waits on the calling thread until the
     * client connects or fails, so this method, and every provision method that reaches it, must
     * run off the main thread. If the connection fails, the coordinates keep their preset 0 values
     * and only setLocationEnabled(false) is reported. The client is disconnected before the same
     * pr object is returned.
     */
    private ProvisionRequest setLocationEnabled(ProvisionRequest pr, Context c){
        boolean lc = false;
        GoogleApiClient apiClient = new GoogleApiClient.Builder(c).addApi(LocationServices.API).build();
        apiClient.blockingConnect();
        if(apiClient.isConnected()){
            Location lastLoc = LocationServices.FusedLocationApi.getLastLocation(apiClient);
            if(lastLoc!=null){
                HHAnalytics.setUserProperty("Location Enabled",true);
                lc = true;
                pr.latitude = lastLoc.getLatitude();
                pr.longitude = lastLoc.getLongitude();
            }
            else{
                HHAnalytics.setUserProperty("Location Enabled",false);
            }
        }
        apiClient.disconnect();
        HHAnalytics.setLocationEnabled(lc);
        return pr;
    }

    /**
     * Presets the coordinates to 0 so a request without a location fix still carries numbers, then
     * lets setLocationEnabled overwrite them. accuracy keeps its default of 0.0.
     */
    private ProvisionRequest getProvisionRequest(Context c, String caption, String fitlerName, int sourceType, int privacy, boolean hasAudio) {
        ProvisionRequest pr = new ProvisionRequest();
        pr.caption = caption;
        pr.latitude = 0;
        pr.longitude = 0;
        pr.filter_id = fitlerName;
        pr.source_type = sourceType;
        pr.privacy = privacy;
        pr.has_audio = hasAudio;
        return setLocationEnabled(pr,c);
    }

    /**
     * Asynchronous provisioning of a gallery photo. The body is built with source type 6 and
     * has_audio false. Because it goes through setLocationEnabled, the call blocks on the location
     * lookup before queuing, so it must not run on the main thread. The listener receives the
     * provisioned photo as PhotoA.
     */
    @Override
    public void photoProvisionRequest(Context c, String gallerySlug, String caption, int sourceType, String fitlerName, int privacy, ResponseListener<PhotoA> listener) {
        String url = buildUriByEndpoint(ApiEndpoint.PHOTO_PROVISION_REQUEST, gallerySlug);
        ProvisionRequest pr = getProvisionRequest(c, caption, fitlerName, 6, privacy, false);
        FullProvsionRequest fpr = new FullProvsionRequest();
        fpr.setPhoto(pr);
        Gson gson = new Gson();
        String json = gson.toJson(fpr);
        GsonRequest<FullProvsionRequest, PhotoA> photoProvisionRequest = new GsonRequest<FullProvsionRequest, PhotoA>(Request.Method.POST,
                url, PhotoA.class, fpr, FullProvsionRequest.class, listener);
        apiRequestQueue.addToRequestQueue(photoProvisionRequest);
    }

    /**
     * Blocking-style provisioning. The body is serialized with Gson and reparsed into an org.json
     * JSONObject for AuthenticatedJsonObjectRequest; a parse failure surfaces as the declared
     * JSONException. The returned future is registered as both success and error listener, so it
     * completes on either outcome and the caller waits on it. The location lookup also blocks, so
     * this belongs on a worker thread.
     */
    @Override
    public RequestFuture<JSONObject> photoProvisionRequestFuture(Context c, String gallerySlug, String caption,
                                                                  int sourceType, String fitlerName, int privacy,
                                                                  boolean hasAudio) throws JSONException {
        String url = buildUriByEndpoint(ApiEndpoint.PHOTO_PROVISION_REQUEST, gallerySlug);
        ProvisionRequest pr = getProvisionRequest(c, caption, fitlerName, sourceType, privacy, hasAudio);
        FullProvsionRequest fpr = new FullProvsionRequest();
        fpr.setPhoto(pr);
        Gson gson = new Gson();
        String json = gson.toJson(fpr);
        RequestFuture<JSONObject> future = RequestFuture.newFuture();
        AuthenticatedJsonObjectRequest request = new AuthenticatedJsonObjectRequest(Request.Method.POST, url,
                new JSONObject(json), future, future);
        apiRequestQueue.addToRequestQueue(request);
        return future;
    }

    /**
     * Party variant. The URL is keyed by party id, and the body uses fixed values: filter "1",
     * source type 3, privacy 1 and no audio. Only the caption and the location change per call.
     */
    @Override
    public RequestFuture<JSONObject> partyPhotoProvisionRequestFuture(String caption, Context c, long partyID) throws JSONException {
        String url = buildUriByEndpoint(ApiEndpoint.PARTY_PHOTO_PROVISION_REQUEST, partyID);
        ProvisionRequest pr = getProvisionRequest(c, caption, "1", 3, 1, false);
        FullProvsionRequest fpr = new FullProvsionRequest();
        fpr.setPhoto(pr);
        Gson gson = new Gson();
        String json = gson.toJson(fpr);
        RequestFuture<JSONObject> future = RequestFuture.newFuture();
        AuthenticatedJsonObjectRequest request = new AuthenticatedJsonObjectRequest(Request.Method.POST, url,
                new JSONObject(json), future, future);
        apiRequestQueue.addToRequestQueue(request);
        return future;
    }

    /**
     * PUTs the upload flag for a party photo identified by party id and slug. removePartyPhoto
     * sends DELETE to this same endpoint.
     */
    @Override
    public RequestFuture<JSONObject> partyPhotoPublishedFuture(long partyID, String slug, boolean uploaded) throws JSONException {
        String url = buildUriByEndpoint(ApiEndpoint.PARTY_PHOTO_PUBLISHED, partyID, slug);
        PublishRequest pr = new PublishRequest();
        Publish p = new Publish();
        p.setIs_uploaded(uploaded);
        pr.setPhoto(p);
        Gson gson = new Gson();
        String json = gson.toJson(pr);
        RequestFuture<JSONObject> future = RequestFuture.newFuture();
        AuthenticatedJsonObjectRequest request = new AuthenticatedJsonObjectRequest(Request.Method.PUT, url,
                new JSONObject(json), future, future);
        apiRequestQueue.addToRequestQueue(request);
        return future;
    }

    /**
     * Marks an audio recording as uploaded with a fixed JSON body setting uploaded to 1. Unlike
     * the photo variants, the flag is numeric and this method never sends a false value.
     */
    @Override
    public RequestFuture<JSONObject> audioFilePublishedFuture(long audioID) throws JSONException {
        String url = buildUriByEndpoint(ApiEndpoint.AUDIO_FILE_PUBLISHED, audioID);
        Gson gson = new Gson();
        String json = "{\"uploaded\":1}";
        RequestFuture<JSONObject> future = RequestFuture.newFuture();
        AuthenticatedJsonObjectRequest request = new AuthenticatedJsonObjectRequest(Request.Method.PUT, url,
                new JSONObject(json), future, future);
        apiRequestQueue.addToRequestQueue(request);
        return future;
    }

    /**
     * Listener-based counterpart of photoPublishedFuture. The same {"photo":{"is_uploaded":...}}
     * body goes through GsonRequest, and the reply is handed over as a String.
     */
    @Override
    public void photoPublished(String slug, boolean uploaded, ResponseListener<String> listener) {
        String url = buildUriByEndpoint(ApiEndpoint.PHOTO_PUBLISHED, slug);
        PublishRequest pr = new PublishRequest();
        Publish p = new Publish();
        p.setIs_uploaded(uploaded);
        pr.setPhoto(p);
        GsonRequest<PublishRequest, String> photoLikesRequest = new GsonRequest<PublishRequest, String>(Request.Method.PUT,
                url, String.class, pr, PublishRequest.class, listener);
        apiRequestQueue.addToRequestQueue(photoLikesRequest);
    }

    /**
     * Same PUT and body as photoPublished, but the caller waits on the returned future instead of
     * a listener.
     */
    @Override
    public RequestFuture<JSONObject> photoPublishedFuture(String slug, boolean uploaded) throws JSONException {
        String url = buildUriByEndpoint(ApiEndpoint.PHOTO_PUBLISHED, slug);
        PublishRequest pr = new PublishRequest();
        Publish p = new Publish();
        p.setIs_uploaded(uploaded);
        pr.setPhoto(p);
        Gson gson = new Gson();
        String json = gson.toJson(pr);
        RequestFuture<JSONObject> future = RequestFuture.newFuture();
        AuthenticatedJsonObjectRequest request = new AuthenticatedJsonObjectRequest(Request.Method.PUT, url,
                new JSONObject(json), future, future);
        apiRequestQueue.addToRequestQueue(request);
        return future;
    }

    /**
     * Sends the follow only when FollowedUsersTracker does not already list userId. Otherwise
     * nothing is queued and the listener is never called, so callers must not wait for a callback
     * in that case.
     */
    @Override
    public void followUser(long userId, ResponseListener<Void> listener) {
        if (!FollowedUsersTracker.isFollowing(userId, App.getInstance())) {
            String url = buildUriByEndpoint(ApiEndpoint.USER_FOLLOW, userId);
            GsonRequest<Void, Void> followUserRequest = new GsonRequest<Void, Void>(Request.Method.POST,
                    url, Void.class, null, null, listener);
            apiRequestQueue.addToRequestQueue(followUserRequest);
        }
    }

    /**
     * POST to the touch endpoint for userId; the reply is decoded as a MessageResponse.
     */
    @Override
    public void touchUser(long userId, ResponseListener<MessageResponse> listener) {
        String url = buildUriByEndpoint(ApiEndpoint.USER_TOUCH, userId);
        GsonRequest<Void, MessageResponse> followUserRequest = new GsonRequest<Void, MessageResponse>(Request.Method.POST,
                url, MessageResponse.class, null, null, listener);
        apiRequestQueue.addToRequestQueue(followUserRequest);
    }

    /**
     * Unfollow has no tracker check, so it is queued on every call.
     */
    @Override
    public void unfollowUser(long userId, ResponseListener<Void> listener) {
        String url = buildUriByEndpoint(ApiEndpoint.USER_UNFOLLOW, userId);
        GsonRequest<Void, Void> unfollowUserRequest = new GsonRequest<Void, Void>(Request.Method.POST,
                url, Void.class, null, null, listener);
        apiRequestQueue.addToRequestQueue(unfollowUserRequest);
    }

    /**
     * Reports a user by name with a bodyless POST.
     */
    @Override
    public void reportUser(String userName, ResponseListener<Void> listener) {
        String url = buildUriByEndpoint(ApiEndpoint.USER_REPORT, userName);
        GsonRequest<Void, Void> reportUserRequest = new GsonRequest<Void, Void>(Request.Method.POST,
                url, Void.class, null, null, listener);
        apiRequestQueue.addToRequestQueue(reportUserRequest);
    }

    /**
     * The user name is encoded before formatting because buildUriByEndpoint appends the path as
     * already encoded; the reply is decoded into UserAvailability.
     */
    @Override
    public void checkUserName(String userName, ResponseListener<UserAvailability> listener) {
        String url = buildUriByEndpoint(ApiEndpoint.CHECK_USERNAME, CompatUtil.encodeString(userName));
        GsonRequest<Void, UserAvailability> checkUserNameRequest = new GsonRequest<Void, UserAvailability>(Request.Method.GET,
                url, UserAvailability.class, null, null, listener);
        apiRequestQueue.addToRequestQueue(checkUserNameRequest);
    }

    /**
     * Fetches UserDetailResponse from an endpoint that takes no arguments.
     */
    @Override
    public void userDetail(ResponseListener<UserDetailResponse> listener) {
        String url = buildUriByEndpoint(ApiEndpoint.USER_DETAIL);
        GsonRequest<Void, UserDetailResponse> checkUserNameRequest = new GsonRequest<Void, UserDetailResponse>(Request.Method.GET,
                url, UserDetailResponse.class, null, null, listener);
        apiRequestQueue.addToRequestQueue(checkUserNameRequest);
    }

    /**
     * Posts the caller-built CreateAudioRecordingRequest unchanged and decodes a
     * CreateAudioRecordingResponse.
     */
    @Override
    public void createAudioRecordings(CreateAudioRecordingRequest createAudioRecordingRequest,
                                      ResponseListener<CreateAudioRecordingResponse> listener) {
        String url = buildUriByEndpoint(ApiEndpoint.AUDIO_RECORDINGS);
        GsonRequest<CreateAudioRecordingRequest, CreateAudioRecordingResponse> unfollowUserRequest
                = new GsonRequest<CreateAudioRecordingRequest, CreateAudioRecordingResponse>(Request.Method.POST,
                url, CreateAudioRecordingResponse.class, createAudioRecordingRequest,
                CreateAudioRecordingRequest.class, listener);
        apiRequestQueue.addToRequestQueue(unfollowUserRequest);
    }

    /**
     * Phone registration body with the keys auth_delivery_method and phone_number, shared by
     * registerWithPhone and startPhoneNumberChange.
     */
    class Registration {

        String auth_delivery_method;
        String phone_number;

        public String getAuth_delivery_method() {
            return auth_delivery_method;
        }

        public void setAuth_delivery_method(String auth_delivery_method) {
            this.auth_delivery_method = auth_delivery_method;
        }

        public String getPhone_number() {
            return phone_number;
        }

        public void setPhone_number(String phone_number) {
            this.phone_number = phone_number;
        }
    }

    /**
     * Starts phone registration. The number is sent exactly as given, without the "+" that
     * recoverUsername and startPhoneNumberChange add, so the caller supplies the full form. The
     * reply is decoded into a Slug; validateRegistration and the first createUser overload both
     * address their endpoint by a slug argument.
     */
    @Override
    public void registerWithPhone(String phoneNbr, String validationMethod, ResponseListener<Slug> listener) {
        String url = buildUriByEndpoint(ApiEndpoint.REGISTRATION_WITH_PHONE);
        RequestControllerImp.Registration registration = new RequestControllerImp.Registration();
        registration.setAuth_delivery_method(validationMethod);
        registration.setPhone_number(phoneNbr);
        GsonRequest<Registration, Slug> regWithPhoneRequest = new GsonRequest<RequestControllerImp.Registration, Slug>(Request.Method.POST,
                url, Slug.class, registration, RequestControllerImp.Registration.class, listener);
        apiRequestQueue.addToRequestQueue(regWithPhoneRequest);
    }

    /**
     * The URL is logged to Crashlytics before the code query is appended, so the log holds only
     * the slug path. codeHashed is appended as is, so it must already be URL-safe.
     */
    @Override
    public void validateRegistration(String codeHashed, String slug, ResponseListener<RegistrationValidation> listener) {
        String url = buildUriByEndpoint(ApiEndpoint.REGISTRATION_VALIDATION, slug);
        Crashlytics.log(url);
        url = url + "?code=" + codeHashed;
        GsonRequest<Void, RegistrationValidation> validateRegRequest
                = new GsonRequest<Void, RegistrationValidation>(Request.Method.GET,
                url, RegistrationValidation.class, null, null, listener);
        apiRequestQueue.addToRequestQueue(validateRegRequest);
    }

    /**
     * Body for finishing a registration, with the keys username, password and code.
     */
    class CreateUser {

        String username;

        public String getUsername() {
            return username;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        String password;
        String code;

        public String getPassword() {
            return password;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public String getCode() {
            return code;
        }

        public void setCode(String code) {
            this.code = code;
        }
    }

    /**
     * PUTs the user name, password and code to the registration identified by slug, and decodes a
     * CreateUserResponse.
     */
    @Override
    public void createUser(String username, String pwd, String code, String slug, ResponseListener<CreateUserResponse> listener) {
        String url = buildUriByEndpoint(ApiEndpoint.REGISTRATION_CREATE_USER, slug);
        CreateUser createUser = new CreateUser();
        createUser.setUsername(username);
        createUser.setPassword(pwd);
        createUser.setCode(code);
        GsonRequest<CreateUser, CreateUserResponse> createUserRequest
                = new GsonRequest<CreateUser, CreateUserResponse>(Request.Method.PUT,
                url, CreateUserResponse.class, createUser, CreateUser.class, listener);
        apiRequestQueue.addToRequestQueue(createUserRequest);
    }

    /**
     * Overload for a caller-built DigitsAccountRequest. It POSTs to a fixed endpoint with no slug
     * and decodes RegistrationValidation rather than CreateUserResponse.
     */
    @Override
    public void createUser(DigitsAccountRequest request, ResponseListener<RegistrationValidation> listener) {
        String url = buildUriByEndpoint(ApiEndpoint.REGISTRATION_DIGITS);
        GsonRequest<DigitsAccountRequest, RegistrationValidation> createUserRequest
                = new GsonRequest<DigitsAccountRequest, RegistrationValidation>(Request.Method.POST,
                url, RegistrationValidation.class, request, DigitsAccountRequest.class, listener);
        apiRequestQueue.addToRequestQueue(createUserRequest);
    }

    /**
     * Bodyless POST; block and unblock differ only in their endpoint.
     */
    @Override
    public void blockUser(long userId, ResponseListener<Void> listener) {
        String url = buildUriByEndpoint(ApiEndpoint.BLOCK_USER, userId);
        GsonRequest<Void, Void> blockUserRequest = new GsonRequest<Void, Void>(Request.Method.POST,
                url, Void.class, null, null, listener);
        apiRequestQueue.addToRequestQueue(blockUserRequest);
    }

    /**
     * Reverse of blockUser, using the same bodyless POST shape.
     */
    @Override
    public void unblockUser(long userId, ResponseListener<Void> listener) {
        String url = buildUriByEndpoint(ApiEndpoint.UN_BLOCK_USER, userId);
        GsonRequest<Void, Void> unblockUserRequest = new GsonRequest<Void, Void>(Request.Method.POST,
                url, Void.class, null, null, listener);
        apiRequestQueue.addToRequestQueue(unblockUserRequest);
    }

    /**
     * Suggested users, returned as a plain array and decoded into User[].
     */
    @Override
    public void suggestedUsers(ResponseListener<User[]> listener) {
        String url = buildUriByEndpoint(ApiEndpoint.SUGGESTED_USERS);
        GsonRequest<Void, User[]> suggestedUsersRequest = new GsonRequest<Void, User[]>(Request.Method.GET,
                url, User[].class, null, null, listener);
        apiRequestQueue.addToRequestQueue(suggestedUsersRequest);
    }

    /**
     * A generic List type cannot be written as a class literal because of erasure, so an anonymous
     * TypeToken subclass captures List<SearchPeopleListResponse> for the GsonRequest overload that
     * takes a Type.
     */
    @Override
    public void getPeopleSearchLists(
            ResponseListener<List<SearchPeopleListResponse>> listener) {
        String url = buildUriByEndpoint(ApiEndpoint.PEOPLE);
        Type t = new TypeToken<List<SearchPeopleListResponse>>() {
        }.getType();

        GsonRequest<Void, List<SearchPeopleListResponse>> suggestedUsersRequest
                = new GsonRequest<>(Request.Method.GET,
                url, t, null, null, listener);
        apiRequestQueue.addToRequestQueue(suggestedUsersRequest);
    }

    /**
     * Candidates for a party invitation, keyed by userId and decoded through a TypeToken into
     * List<User>.
     */
    @Override
    public void partyInviteFollowed(long userId, ResponseListener<List<User>> listener) {
        String url = buildUriByEndpoint(ApiEndpoint.PARTY_INVITE_FOLLOWED, userId);
        Type t = new TypeToken<List<User>>() {
        }.getType();
        GsonRequest<Void, List<User>> suggestedUsersRequest
                = new GsonRequest<>(Request.Method.GET,
                url, t, null, null, listener);
        apiRequestQueue.addToRequestQueue(suggestedUsersRequest);
    }

    /**
     * Autocomplete on the text typed so far. It is encoded before formatting because the path is
     * appended as already encoded.
     */
    @Override
    public void partyInviteAutoComplete(long userId, String searchSoFar,
                                        ResponseListener<InviteSearchAutocompleteResponse> listener) {
        String url = buildUriByEndpoint(ApiEndpoint.PARTY_INVITE_AUTOCOMPLETE,
                userId, CompatUtil.encodeString(searchSoFar));
        GsonRequest<Void, InviteSearchAutocompleteResponse> suggestedUsersRequest
                = new GsonRequest<>(Request.Method.GET,
                url, InviteSearchAutocompleteResponse.class, null, null, listener);
        apiRequestQueue.addToRequestQueue(suggestedUsersRequest);
    }

    /**
     * Body for sendPartyInivitations, serialized as {"invited_user_ids":[...]}.
     */
    public static class PartyInviteRequest {
        public List<Long> invited_user_ids;
    }

    /**
     * POSTs the list of invited user ids for room roomID. An empty list still sends a request,
     * carrying an empty array.
     */
    @Override
    public void sendPartyInivitations(long roomID, List<Long> ids, ResponseListener<Void> listener) {
        String url = buildUriByEndpoint(ApiEndpoint.PARTY_INVITE_SEND, roomID);
        PartyInviteRequest request = new PartyInviteRequest();
        request.invited_user_ids = ids;
        GsonRequest<PartyInviteRequest, Void> sendInvitationRequest
                = new GsonRequest<PartyInviteRequest, Void>(Request.Method.POST,
                url, Void.class, request, PartyInviteRequest.class, listener);
        apiRequestQueue.addToRequestQueue(sendInvitationRequest);
    }

    /**
     * A lastItem of 0 means the first page, served by USER_NOTIFICATIONS. Any other value goes to
     * USER_NOTIFICATIONS_PAGE as the cursor after userId.
     */
    @Override
    public void userNotifications(long lastItem, long userId, ResponseListener<NotificationResponse> listener) {
        String url;
        if (lastItem == 0) {
            url = buildUriByEndpoint(ApiEndpoint.USER_NOTIFICATIONS, userId);
        } else {
            url = buildUriByEndpoint(ApiEndpoint.USER_NOTIFICATIONS_PAGE, userId, lastItem);
        }
        GsonRequest<Void, NotificationResponse> userNotificationRequest
                = new GsonRequest<Void, NotificationResponse>(Request.Method.GET,
                url, NotificationResponse.class, null, null, listener);
        apiRequestQueue.addToRequestQueue(userNotificationRequest);
    }

    /**
     * Unread item counts for userId, decoded into UnreadItemsResponse.
     */
    @Override
    public void unreadNotifications(long userId, ResponseListener<UnreadItemsResponse> listener) {
        String url = buildUriByEndpoint(ApiEndpoint.UNREAD_NOTIFICATIONS, userId);
        GsonRequest<Void, UnreadItemsResponse> userNotificationRequest
                = new GsonRequest<Void, UnreadItemsResponse>(Request.Method.GET,
                url, UnreadItemsResponse.class, null, null, listener);
        apiRequestQueue.addToRequestQueue(userNotificationRequest);
    }

    /**
     * Polls the shutdown status endpoint, which takes no arguments.
     */
    @Override
    public void checkForShutdown(ResponseListener<ShutdownStatusResponse> listener) {
        String url = buildUriByEndpoint(ApiEndpoint.SHUTDOWN_STATUS);
        GsonRequest<Void, ShutdownStatusResponse> shutdownStatusRequest
                = new GsonRequest<Void, ShutdownStatusResponse>(Request.Method.GET,
                url, ShutdownStatusResponse.class, null, null, listener);
        apiRequestQueue.addToRequestQueue(shutdownStatusRequest);
    }

    /**
     * Form-encoded PUT to USER_UPDATE_LINK with a single "link" parameter. The same endpoint is
     * reused below for the profile photo and for notification settings, each sending only its own
     * key.
     */
    @Override
    public void updateUserLink(long id, String link, ResponseListener<String> listener) {
        String url = buildUriByEndpoint(ApiEndpoint.USER_UPDATE_LINK, id);
        Map<String, String> params = new HashMap<String, String>();
        params.put("link", link);
        StringRequest stringRequest =
                new StringRequest(Request.Method.PUT, url, params, listener);
        apiRequestQueue.addToRequestQueue(stringRequest);
    }

    /**
     * Profile photo change that gives the caller no callback: only photo_id is sent and the reply
     * text is not read. On success, the new avatar URL and slug are stored through
     * SharedPrefsManager and a ProfileUpdatedEvent is posted on the default EventBus for its
     * subscribers. On error, the callback does nothing, so the stored avatar stays as before.
     */
    @Override
    public void updateProfilePicture(long userID, long photoID, String photoSlug, final String webUrl) {
        String url = buildUriByEndpoint(ApiEndpoint.USER_UPDATE_LINK, userID);
        Map<String, String> params = new HashMap<String, String>();
        params.put("photo_id", String.valueOf(photoID));
        StringRequest stringRequest =
                new StringRequest(Request.Method.PUT, url, params, new ResponseListener<String>() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }

                    @Override
                    public void onResponse(String response) {
                        SharedPrefsManager.getInstance(App.getInstance()).setAvatar(webUrl, photoSlug);
                        EventBus.getDefault().post(new ProfileUpdatedEvent());
                    }
                });
        apiRequestQueue.addToRequestQueue(stringRequest);
    }

    /**
     * Sends a User with only the user name set as the PUT body to USER_MODEL and decodes the
     * updated User.
     */
    @Override
    public void updateUsername(long id, String username, ResponseListener<User> listener) {
        String url = buildUriByEndpoint(ApiEndpoint.USER_MODEL, id);
        User user = new User();
        user.setUserName(username);
        GsonRequest<User, User> updateUsernameRequest = new GsonRequest<User, User>(Request.Method.PUT,
                url, User.class, user, User.class, listener);
        apiRequestQueue.addToRequestQueue(updateUsernameRequest);
    }

    /**
     * Sets display_name on the nested user object of UpdateUserDisplayname, which must exist right
     * after construction, and PUTs it to the user model.
     */
    @Override
    public void updateRealName(long id, String realName, ResponseListener<User> listener) {
        String url = buildUriByEndpoint(ApiEndpoint.USER_MODEL, id);
        UpdateUserDisplayname updateUserDisplayname = new UpdateUserDisplayname();
        updateUserDisplayname.user.display_name = realName;
        GsonRequest<UpdateUserDisplayname, User> updateUsernameRequest = new GsonRequest<UpdateUserDisplayname, User>(Request.Method.PUT,
                url, User.class, updateUserDisplayname, UpdateUserDisplayname.class, listener);
        apiRequestQueue.addToRequestQueue(updateUsernameRequest);
    }

    /**
     * Same pattern for the e-mail address, using UpdateUserEmail's nested user object.
     */
    @Override
    public void updateUserEmail(long id, String email, ResponseListener<User> listener) {
        String url = buildUriByEndpoint(ApiEndpoint.USER_MODEL, id);
        UpdateUserEmail updateUserDisplayname = new UpdateUserEmail();
        updateUserDisplayname.user.email = email;
        GsonRequest<UpdateUserEmail, User> updateUsernameRequest = new GsonRequest<UpdateUserEmail, User>(Request.Method.PUT,
                url, User.class, updateUserDisplayname, UpdateUserEmail.class, listener);
        apiRequestQueue.addToRequestQueue(updateUsernameRequest);
    }

    /**
     * Begins a phone number change for user id. A "+" is prefixed here, so a caller passing 441234
     * sends +441234. The Slug reply pairs with finishPhoneNumberChange, which takes a slug as
     * registration_slug.
     */
    @Override
    public void startPhoneNumberChange(long id, String phoneNbr, String validationMethod, ResponseListener<Slug> listener) {
        String url = buildUriByEndpoint(ApiEndpoint.USER_UPDATE_PHONE_START, id);
        Registration registration = new Registration();
        registration.setAuth_delivery_method(validationMethod);
        registration.setPhone_number("+" + phoneNbr);
        GsonRequest<Registration, Slug> startPhoneNumRequest
                = new GsonRequest<Registration, Slug>(Request.Method.POST,
                url, Slug.class, registration, Registration.class, listener);
        apiRequestQueue.addToRequestQueue(startPhoneNumRequest);
    }

    /**
     * Finishes the change with an empty POST. The code and registration_slug travel as query
     * parameters appended without encoding, so both must already be URL-safe.
     */
    @Override
    public void finishPhoneNumberChange(long id, String codeHashed, String slug, ResponseListener<Void> listener) {
        String url = buildUriByEndpoint(ApiEndpoint.USER_UPDATE_PHONE_FINISH, id);
        url = url + "?code=" + codeHashed + "&registration_slug=" + slug;
        GsonRequest<Void, Void> finishPhoneNumRequest =
                new GsonRequest<Void, Void>(Request.Method.POST,
                        url, Void.class, null, null, listener);

        apiRequestQueue.addToRequestQueue(finishPhoneNumRequest);
    }

    /**
     * Nests ChangePwd under "user", giving {"user":{"password":old,"new_password":new}}.
     */
    class ChangePwdRequest {
        @SerializedName("user")
        private ChangePwd changePwd;

        public ChangePwd getChangePwd() {
            return changePwd;
        }

        public void setChangePwd(ChangePwd changePwd) {
            this.changePwd = changePwd;
        }
    }

    /**
     * Holds the old and new passwords; newPassword is sent under the new_password key.
     */
    class ChangePwd {
        private String password;

        public String getPassword() {
            return password;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public String getNewPassword() {
            return newPassword;
        }

        public void setNewPassword(String newPassword) {
            this.newPassword = newPassword;
        }

        @SerializedName("new_password")
        private String newPassword;
    }

    /**
     * PUTs the nested ChangePwdRequest for userId; no reply body is decoded.
     */
    @Override
    public void changePwd(long userId, String oldPwd, String newPwd, ResponseListener<Void> listener) {
        String url = buildUriByEndpoint(ApiEndpoint.USER_CHANGE_PWD, userId);
        ChangePwd user = new ChangePwd();
        user.setPassword(oldPwd);
        user.setNewPassword(newPwd);
        ChangePwdRequest changePwdRequest = new ChangePwdRequest();
        changePwdRequest.setChangePwd(user);
        GsonRequest<ChangePwdRequest, Void> changePasswordRequest = new GsonRequest<ChangePwdRequest, Void>(Request.Method.PUT,
                url, Void.class, changePwdRequest, ChangePwdRequest.class, listener);
        apiRequestQueue.addToRequestQueue(changePasswordRequest);
    }

    /**
     * Account deletion body; the confirmation is sent under its own password_confirmation key.
     */
    class DeleteAccount {
        private String password;

        public String getPassword() {
            return password;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public String getPasswordConfirmation() {
            return passwordConfirmation;
        }

        public void setPasswordConfirmation(String passwordConfirmation) {
            this.passwordConfirmation = passwordConfirmation;
        }

        @SerializedName("password_confirmation")
        private String passwordConfirmation;
    }

    /**
     * The single pwd is sent as both password and password_confirmation, so the two fields always
     * match.
     */
    @Override
    public void deleteAccount(long userId, String pwd, ResponseListener<Void> listener) {
        String url = buildUriByEndpoint(ApiEndpoint.USER_DELETE_ACCT, userId);
        DeleteAccount user = new DeleteAccount();
        user.setPassword(pwd);
        user.setPasswordConfirmation(pwd);
        GsonRequest<DeleteAccount, Void> deleteAccountRequest = new GsonRequest<DeleteAccount, Void>(Request.Method.POST,
                url, Void.class, user, DeleteAccount.class, listener);
        apiRequestQueue.addToRequestQueue(deleteAccountRequest);
    }

    /**
     * DELETE by slug; Void.class is passed as the body class alongside the null body.
     */
    @Override
    public void removePhoto(String slug, ResponseListener<Void> listener) {
        String url = buildUriByEndpoint(ApiEndpoint.PHOTO_REMOVE, slug);
        GsonRequest<Void, Void> removePhotoRequest = new GsonRequest<Void, Void>(Request.Method.DELETE,
                url, Void.class, null, Void.class, listener);
        apiRequestQueue.addToRequestQueue(removePhotoRequest);
    }

    /**
     * Removes a party photo by sending DELETE to the same PARTY_PHOTO_PUBLISHED URL that
     * partyPhotoPublishedFuture PUTs to; photoID fills the slug position.
     */
    @Override
    public void removePartyPhoto(long roomID, String photoID, ResponseListener<Void> listener) {
        String url = buildUriByEndpoint(ApiEndpoint.PARTY_PHOTO_PUBLISHED, roomID, photoID);
        GsonRequest<Void, Void> removePhotoRequest = new GsonRequest<Void, Void>(Request.Method.DELETE,
                url, Void.class, null, Void.class, listener);
        apiRequestQueue.addToRequestQueue(removePhotoRequest);
    }

    /**
     * First page of WowPost items; pageSize is the only template argument.
     */
    @Override
    public void getWow(int pageSize, ResponseListener<WowPost[]> listener) {
        String url = buildUriByEndpoint(ApiEndpoint.WOW_NATIVE, pageSize);
        GsonRequest<Void, WowPost[]> wowFeedRequest = new GsonRequest<Void, WowPost[]>(Request.Method.GET,
                url, WowPost[].class, null, null, listener);
        apiRequestQueue.addToRequestQueue(wowFeedRequest);
    }

    /**
     * Later pages. The ISO-8601 date is converted to epoch seconds as in getRoomsPage and placed
     * before pageSize in the template, so 1970-01-01T00:00:10Z gives 10000 ms and then 10.
     */
    @Override
    public void getWowPage(int pageSize, String date, ResponseListener<WowPost[]> listener) {
        DateTime time = ISODateTimeFormat.dateTime().parseDateTime(date);
        long beforeDate = time.getMillis() / 1000;
        String url = buildUriByEndpoint(ApiEndpoint.WOW_NATIVE_PAGE, beforeDate, pageSize);
        GsonRequest<Void, WowPost[]> wowFeedRequest = new GsonRequest<Void, WowPost[]>(Request.Method.GET,
                url, WowPost[].class, null, null, listener);
        apiRequestQueue.addToRequestQueue(wowFeedRequest);
    }

    /**
     * With sendNames, the body also carries the caller's id and name
     * (SearchTwitterContactsRequest); otherwise only the contact list is sent
     * (SimpleSearchTwitterContactsRequest). Both branches post to the same URL and decode
     * List<UserResponse> through the same TypeToken.
     */
    @Override
    public void searchTwitter(List<CustomTwitterClient.TwitterUser> users,
                              boolean sendNames,
                              ResponseListener<List<UserResponse>> listener,
                              long id,
                              String name) {
        String url = buildUriByEndpoint(ApiEndpoint.SEARCH_TWITTER_CONTACTS);
        Type t = new TypeToken<List<UserResponse>>() {
        }.getType();
        if (sendNames) {
            SearchTwitterContactsRequest request = new SearchTwitterContactsRequest(users, id, name);
            GsonRequest<SearchTwitterContactsRequest, List<UserResponse>> userNotificationRequest
                    = new GsonRequest<SearchTwitterContactsRequest, List<UserResponse>>(Request.Method.POST,
                    url, t, request, SearchTwitterContactsRequest.class, listener);
            apiRequestQueue.addToRequestQueue(userNotificationRequest);
        } else {
            SimpleSearchTwitterContactsRequest request = new SimpleSearchTwitterContactsRequest(users);
            GsonRequest<SimpleSearchTwitterContactsRequest, List<UserResponse>> userNotificationRequest
                    = new GsonRequest<SimpleSearchTwitterContactsRequest, List<UserResponse>>(Request.Method.POST,
                    url, t, request, SimpleSearchTwitterContactsRequest.class, listener);
            apiRequestQueue.addToRequestQueue(userNotificationRequest);
        }
    }

    /**
     * Facebook counterpart of searchTwitter with the same sendNames switch; here the caller id is
     * a String rather than a long.
     */
    @Override
    public void searchFacebook(List<FacebookUtil.FacebookFriend> users,
                               boolean sendNames,
                               ResponseListener<List<UserResponse>> listener,
                               String id,
                               String name) {
        String url = buildUriByEndpoint(ApiEndpoint.SEARCH_FACEBOOK_CONTACTS);
        Type t = new TypeToken<List<UserResponse>>() {
        }.getType();
        if (sendNames) {
            SearchFacebookContactsRequest request = new SearchFacebookContactsRequest(users, id, name);
            GsonRequest<SearchFacebookContactsRequest, List<UserResponse>> userNotificationRequest
                    = new GsonRequest<SearchFacebookContactsRequest, List<UserResponse>>(Request.Method.POST,
                    url, t, request, SearchFacebookContactsRequest.class, listener);
            apiRequestQueue.addToRequestQueue(userNotificationRequest);
        } else {
            SimpleSearchFacebookContactsRequest request = new SimpleSearchFacebookContactsRequest(users);
            GsonRequest<SimpleSearchFacebookContactsRequest, List<UserResponse>> userNotificationRequest
                    = new GsonRequest<SimpleSearchFacebookContactsRequest, List<UserResponse>>(Request.Method.POST,
                    url, t, request, SimpleSearchFacebookContactsRequest.class, listener);
            apiRequestQueue.addToRequestQueue(userNotificationRequest);
        }
    }

    /**
     * Posts the device contacts wrapped in SearchPhoneContactsRequest and decodes the reply as
     * List<UserResponse>.
     */
    @Override
    public void searchPhonenumbers(List<ContactUtil.UserContact> userContacts, ResponseListener<List<UserResponse>> listener) {
        String url = buildUriByEndpoint(ApiEndpoint.SEARCH_PHONE_CONTACTS);
        SearchPhoneContactsRequest request = new SearchPhoneContactsRequest(userContacts);
        Type t = new TypeToken<List<UserResponse>>() {
        }.getType();
        GsonRequest<SearchPhoneContactsRequest, List<UserResponse>> userNotificationRequest
                = new GsonRequest<SearchPhoneContactsRequest, List<UserResponse>>(Request.Method.POST,
                url, t, request, SearchPhoneContactsRequest.class, listener);
        apiRequestQueue.addToRequestQueue(userNotificationRequest);
    }

    /**
     * Logout is a GET with no body; the listener only learns whether it succeeded.
     */
    @Override
    public void logout(ResponseListener<Void> listener) {
        String url = buildUriByEndpoint(ApiEndpoint.USER_LOGOUT);
        GsonRequest<Void, Void> logoutRequest = new GsonRequest<Void, Void>(Request.Method.GET,
                url, Void.class, null, null, listener);
        apiRequestQueue.addToRequestQueue(logoutRequest);
    }

    /**
     * Sends receive_notifications as the decimal text of enable through the same form PUT as
     * updateUserLink, so 1 becomes "1".
     */
    @Override
    public void enableNotifications(long id, String token, int enable, ResponseListener<String> listener) {
        String url = buildUriByEndpoint(ApiEndpoint.USER_UPDATE_LINK, id);
        Map<String, String> params = new HashMap<String, String>();
        params.put("receive_notifications", String.valueOf(enable));
        StringRequest stringRequest =
                new StringRequest(Request.Method.PUT, url, params, listener);
        apiRequestQueue.addToRequestQueue(stringRequest);
    }

    /**
     * Same form PUT, carrying notification_settings as the decimal text of the level.
     */
    @Override
    public void enableNotificationsApi(long id, int notificationLvl, ResponseListener<String> listener) {
        String url = buildUriByEndpoint(ApiEndpoint.USER_UPDATE_LINK, id);
        Map<String, String> params = new HashMap<String, String>();
        params.put("notification_settings", String.valueOf(notificationLvl));
        StringRequest stringRequest =
                new StringRequest(Request.Method.PUT, url, params, listener);
        apiRequestQueue.addToRequestQueue(stringRequest);
    }

    /**
     * Wraps a User under the "user" key.
     */
    class RegisterPushNotification {
        @SerializedName("user")
        private User user;

        public User getUser() {
            return user;
        }

        public void setUser(User user) {
            this.user = user;
        }
    }

    /**
     * Bodyless POST reporting the photo by slug.
     */
    @Override
    public void reportPhoto(String slug, ResponseListener<Void> listener) {
        String url = buildUriByEndpoint(ApiEndpoint.PHOTO_REPORT, slug);
        GsonRequest<Void, Void> reportPhotoRequest = new GsonRequest<Void, Void>(Request.Method.POST,
                url, Void.class, null, null, listener);
        apiRequestQueue.addToRequestQueue(reportPhotoRequest);
    }

    /**
     * The user name is encoded first. pageSize fills the first placeholder and the encoded name
     * the second.
     */
    @Override
    public void searchUser(String username, ResponseListener<UserSearchResponse> listener, int pageSize) {
        String encodedUsername = CompatUtil.encodeString(username);
        String url = buildUriByEndpoint(ApiEndpoint.USER_SEARCH, pageSize, encodedUsername);
        GsonRequest<Void, UserSearchResponse> feedRequest = new GsonRequest<Void,
                UserSearchResponse>(Request.Method.GET, url,
                UserSearchResponse.class, null, null, listener);
        apiRequestQueue.addToRequestQueue(feedRequest);
    }

    /**
     * Searches tag lists by the encoded tag and decodes a HashTagListSearchResponse.
     */
    @Override
    public void searchTag(String tag, ResponseListener<HashTagListSearchResponse> listener) {
        String encodedTag = CompatUtil.encodeString(tag);
        String url = buildUriByEndpoint(ApiEndpoint.HASHTAG_SEARCH_LIST, encodedTag);
        GsonRequest<Void, HashTagListSearchResponse> feedRequest
                = new GsonRequest<Void, HashTagListSearchResponse>(Request.Method.GET,
                url, HashTagListSearchResponse.class, null, null, listener);
        apiRequestQueue.addToRequestQueue(feedRequest);
    }

    /**
     * Products come from a fixed absolute URL rather than the API base URL. Page 0 requests the
     * list without a query, and any other value adds page_number, so page 3 appends
     * ?page_number=3.
     */
    @Override
    public void getProducts(ResponseListener<FSResponse> listener, int page) {
        String url;
        if (page == 0) {
            url = "https://api.loopcam.example/products";
        } else {
            url = "https://api.loopcam.example/products?page_number=" + page;
        }
        GsonRequest<Void, FSResponse> feedRequest = new GsonRequest<Void,
                FSResponse>(Request.Method.GET, url,
                FSResponse.class, null, null, listener);
        apiRequestQueue.addToRequestQueue(feedRequest);
    }

    /**
     * Blocking product verification. The item is serialized with Gson, reparsed into a JSONObject
     * body, and the reply is read into a JSONArray future. The method's return type is the raw
     * RequestFuture, so callers cast the result they get.
     */
    @Override
    public RequestFuture verifyProduct(FSInfo item) throws JSONException {
        String url = "https://api.loopcam.example/products/android_verify";
        String json = new Gson().toJson(item);
        RequestFuture<JSONArray> future = RequestFuture.newFuture();
        AuthenticatedJsonArrayRequest request = new AuthenticatedJsonArrayRequest(Request.Method.POST, url,
                new JSONObject(json), future, future);
        apiRequestQueue.addToRequestQueue(request);
        return future;
    }

    /**
     * Listener variant of verifyProduct against the same URL. GsonRequest serializes the FSInfo
     * directly, and the reply is decoded into List<FetchRemoteFiltersResponse> through a
     * TypeToken.
     */
    @Override
    public void verifyProductAsync(FSInfo item, ResponseListener<List<FetchRemoteFiltersResponse>> listener) {
        String url = "https://api.loopcam.example/products/android_verify";
        Type t = new TypeToken<List<FetchRemoteFiltersResponse>>() {
        }.getType();

        GsonRequest<FSInfo, List<FetchRemoteFiltersResponse>> request = new GsonRequest<>(Request.Method.POST, url,
                t, item, FSInfo.class, listener);
        apiRequestQueue.addToRequestQueue(request);
    }

    /**
     * A lastId of 0 starts at HASHTAG_SEARCH_INITIAL with hashtag and pageSize; any other value
     * adds lastId as the cursor for HASHTAG_SEARCH_PAGE.
     */
    @Override
    public void searchHashtag(String hashtag, int pageSize,
                              long lastId,
                              final ResponseListener<HashTagSearchResponse> listener) {
        String url;
        if (lastId == 0) {
            url = buildUriByEndpoint(ApiEndpoint.HASHTAG_SEARCH_INITIAL, hashtag, pageSize);
        } else {
            url = buildUriByEndpoint(ApiEndpoint.HASHTAG_SEARCH_PAGE, hashtag, pageSize, lastId);
        }
        GsonRequest<Void, HashTagSearchResponse> feedRequest =
                new GsonRequest<Void, HashTagSearchResponse>(Request.Method.GET, url,
                        HashTagSearchResponse.class, null, null, listener);
        apiRequestQueue.addToRequestQueue(feedRequest);
    }

    /**
     * PUTs {"user":{"web_profile":true}} or false to the user model; no reply body is decoded.
     */
    @Override
    public void toggleWebProfile(long id, boolean enabled, ResponseListener<Void> listener) {
        String url = buildUriByEndpoint(ApiEndpoint.USER_MODEL, id);
        ToggleWebProfile request = new ToggleWebProfile();
        request.user.web_profile = enabled;
        GsonRequest<ToggleWebProfile, Void> pushRegistrationRequest
                = new GsonRequest<ToggleWebProfile, Void>(Request.Method.PUT,
                url, Void.class, request, ToggleWebProfile.class, listener);
        apiRequestQueue.addToRequestQueue(pushRegistrationRequest);
    }

    /**
     * user is created along with the outer object, so callers can set web_profile right away; the
     * nested class keeps the body one level deep under "user".
     */
    class ToggleWebProfile {

        public UserProfile user = new UserProfile();

        class UserProfile {
            public boolean web_profile;
        }
    }

    /**
     * Fetches a single FetchRemoteFiltersResponse by its fsID string.
     */
    @Override
    public void getSingleProduct(String fsID, ResponseListener<FetchRemoteFiltersResponse> listener) {
        String url = buildUriByEndpoint(ApiEndpoint.SINGLE_FS, fsID);
        GsonRequest<Void, FetchRemoteFiltersResponse> feedRequest = new GsonRequest<Void, FetchRemoteFiltersResponse>(Request.Method.GET,
                url, FetchRemoteFiltersResponse.class, null, null, listener);
        apiRequestQueue.addToRequestQueue(feedRequest);
    }

    /**
     * When pushToken is null, nothing is sent and the listener is never called. Otherwise the body
     * sets the token, a fixed version string and the bundle id under "user", and leaves device_id
     * unset.
     */
    @Override
    public void updateVersion(long id, String pushToken, ResponseListener<Void> listener) {
        if ("3.3.1" == null || pushToken == null) {
            return;
        }
        String url = buildUriByEndpoint(ApiEndpoint.USER_MODEL, id);
        UpdateVersion request = new UpdateVersion();
        request.user.android_device_token = pushToken;
        request.user.app_version = "3.3.1";
        request.user.bundle_id = "com.selvivia.android";
        GsonRequest<UpdateVersion, Void> updateVersionRequest
                = new GsonRequest<UpdateVersion, Void>(Request.Method.PUT,
                url, Void.class, request, UpdateVersion.class, listener);
        apiRequestQueue.addToRequestQueue(updateVersionRequest);
    }

    /**
     * Body shape shared by updateVersion and registerPushNotifications; user is created up front
     * so its fields can be set directly.
     */
    class UpdateVersion {

        public UserProfile user = new UserProfile();

        class UserProfile {
            public String android_device_token;
            public String bundle_id;
            public String app_version;
            public String device_id;
        }
    }

    /**
     * Same body as updateVersion, plus device_id taken from IdUtil for the given context, PUT to
     * the user model.
     */
    @Override
    public void registerPushNotifications(long id, String pushToken, Context context, ResponseListener<Void> listener) {
        String url = buildUriByEndpoint(ApiEndpoint.USER_MODEL, id);
        UpdateVersion request = new UpdateVersion();
        request.user.android_device_token = pushToken;
        request.user.app_version = "3.3.1";
        request.user.bundle_id = "com.selvivia.android";
        request.user.device_id = IdUtil.getDeviceId(context);

        GsonRequest<UpdateVersion, Void> pushRegistrationRequest
                = new GsonRequest<UpdateVersion, Void>(Request.Method.PUT,
                url, Void.class, request, UpdateVersion.class, listener);
        apiRequestQueue.addToRequestQueue(pushRegistrationRequest);
    }

    /**
     * Blocking fetch of the remote filter list as a raw JSONArray. The future is both listener and
     * error listener, so it completes on either outcome.
     */
    @Override
    public RequestFuture<JSONArray> getFilters() {
        String url = buildUriByEndpoint(ApiEndpoint.FETCH_REMOTE_FILTERS);
        RequestFuture<JSONArray> future = RequestFuture.newFuture();
        JsonArrayRequest request = new JsonArrayRequest(url, future, future);
        apiRequestQueue.addToRequestQueue(request);
        return future;
    }

    /**
     * Each loader getter delegates to the queue, so loaders and their caches live with
     * ApiRequestQueue rather than with this controller.
     */
    @Override
    public ImageLoader2 getGeneralImageLoader() {
        return apiRequestQueue.getImageLoader();
    }

    @Override
    public ImageLoader2 getDetailImageLoader() {
        return apiRequestQueue.getDetailImageLoader();
    }

    @Override
    public ImageLoader getLegacyImageLoader() {
        return apiRequestQueue.getLegacyImageLoader();
    }

    @Override
    public ImageLoaderParty getPartyImageLoader() {
        return apiRequestQueue.getPartyImageLoader();
    }

    @Override
    public ImageLoaderProfile getProfileImageLoader() {
        return apiRequestQueue.getProfileImageLoader();
    }

    /**
     * Builds a new SyncronousImageLoader on each call, over the profile loader's cache and request
     * queue, so the images it loads share that cache.
     */
    @Override
    public SyncronousImageLoader getSyncronousImageLoader() {
        return new SyncronousImageLoader(apiRequestQueue.getProfileImageLoader().getCache(),
                apiRequestQueue.getProfileImageLoader().getRequestQueue());
    }
}

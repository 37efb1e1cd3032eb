package com.selvivia.android.network;

import android.content.Context;

import com.selvivia.android.gesture.cream.FSInfo;
import com.selvivia.android.model.CreateUserResponse;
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
import com.selvivia.android.model.server.requests.CreateAudioRecordingRequest;
import com.selvivia.android.model.server.requests.DigitsAccountRequest;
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
import com.selvivia.android.network.volley.ResponseListener;
import com.selvivia.android.sharing.SocialUtils.ContactUtil;
import com.selvivia.android.sharing.SocialUtils.CustomTwitterClient;
import com.selvivia.android.sharing.SocialUtils.FacebookUtil;
import com.selvivia.android.sharing.videoprofile.SyncronousImageLoader;
import com.selvivia.android.ui.videoprofile.ImageLoaderProfile;
import com.selvivia.android.utils.ImageLoader2;
import com.selvivia.android.utils.ImageLoaderParty;
import com.selvivia.android.volley.toolbox.ImageLoader;
import com.selvivia.android.volley.toolbox.RequestFuture;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every asynchronous call here delivers its result through the ResponseListener passed in; methods
 * returning a RequestFuture are instead meant to be waited on by the caller.
 */
public interface RequestController {

    void reportUser(String userId, ResponseListener<Void> listener);

    void reportPhoto(String photoId, ResponseListener<Void> listener);

    /**
     * isParty selects whether the comment is attached to a party photo or an ordinary photo, so
     * the same photo id is not interchangeable between the two.
     */
    void photoAddComment(String photoId, String message, boolean isParty, ResponseListener<String> listener);

    void searchTag(String tag, ResponseListener<HashTagListSearchResponse> listener);

    /**
     * after is the paging cursor for the next page of matches; searchFollowers switches between
     * searching followers and followed users.
     */
    void searchFacebook(List<FacebookUtil.FacebookFriend> followingIdsList, boolean searchFollowers, ResponseListener<List<UserResponse>> listener, String accessToken, String after);

    /**
     * cursor is the paging position for the user list, and after pages the server-side matches.
     */
    void searchTwitter(List<CustomTwitterClient.TwitterUser> userList, boolean isTwitterFriends, ResponseListener<List<UserResponse>> listener, long cursor, String after);

    void searchPhonenumbers(List<ContactUtil.UserContact> phoneNumbers, ResponseListener<List<UserResponse>> listener);

    void verifyProductAsync(FSInfo fsInfo, ResponseListener<List<FetchRemoteFiltersResponse>> listener);

    /**
     * Synchronous counterpart of verifyProductAsync; building the request body can throw
     * JSONException before anything is sent.
     */
    RequestFuture verifyProduct(FSInfo info) throws JSONException;

    void getSingleProduct(String sku, ResponseListener<FetchRemoteFiltersResponse> listener);

    void getProducts(ResponseListener<FSResponse> listener, int page);

    /**
     * The future yields the raw JSON array, leaving parsing to the caller.
     */
    RequestFuture<JSONArray> getFilters();

    void updateVersion(long userId, String versionName, ResponseListener<Void> listener);

    void checkForShutdown(ResponseListener<ShutdownStatusResponse> listener);

    void createAudioRecordings(CreateAudioRecordingRequest request, ResponseListener<CreateAudioRecordingResponse> listener);

    /**
     * The future resolves once the published flag for the recording has been sent; the JSON body
     * is built first, so JSONException can escape.
     */
    RequestFuture<JSONObject> audioFilePublishedFuture(long audioRecordingId) throws JSONException;

    void getWow(int pageSize, ResponseListener<WowPost[]> listener);
    /**
     * after continues from the last post of the previous page returned by getWow.
     */
    void getWowPage(int pageSize, String after, ResponseListener<WowPost[]> listener);

    void joinParty(long partyId, ResponseListener<Void> listener);
    void leaveParty(long partyId, boolean block, ResponseListener<Void> listener);
    /**
     * Reserves an upload slot for a party photo; the response is expected to carry the upload
     * details for fileName.
     */
    RequestFuture<JSONObject> partyPhotoProvisionRequestFuture(String fileName, Context context, long partyId) throws JSONException;
    void getPartyPhhhotos(long partyId, ResponseListener<PartySelvivia[]> listener);
    /**
     * lastPhotoId pages backwards from the given photo; the two-argument overload starts from the
     * newest page.
     */
    void getPartyPhhhotos(long partyId, ResponseListener<PartySelvivia[]> listener, long lastPhotoId);
    /**
     * Called after the file upload finishes so the party photo becomes visible; isPrivate is sent
     * with it.
     */
    RequestFuture<JSONObject> partyPhotoPublishedFuture(long partyId, String photoId, boolean isPrivate) throws JSONException;
    void removePartyPhoto(long partyId, String photoId, ResponseListener<Void> listener);
    ImageLoaderParty getPartyImageLoader();

    void createParty(String name, boolean isPrivate, ResponseListener<PartyCover> listener);
    void getRoom(ResponseListener<PartyCover> listener, String slug);
    void getRooms(ResponseListener<PartyCover[]> listener);
    void getRoomsPage(ResponseListener<PartyCover[]> listener, String pageToken);
    void getPeopleSearchLists(ResponseListener<List<SearchPeopleListResponse>> partySelviviaIListener);
    void getRoomFromInvite(ResponseListener<PartyCover> listener, String code);
    void declineParty(long partyId, ResponseListener<Void> listener);
    void partyMembers(long partyId, ResponseListener<PartyMember[]> listener);
    void partyInviteAutoComplete(long partyId, String query, ResponseListener<InviteSearchAutocompleteResponse> partySelviviaIListener);
    void partyInviteFollowed(long partyId, ResponseListener<List<User>> partySelviviaIListener);
    /**
     * nextId identifies the party, and pageToken continues from the previous page of members.
     */
    void partyMembersPage(long nextId, String pageToken, ResponseListener<PartyMember[]> listener);

    //Auth and onboarding:
    void registerWithPhone(String sphoneNumber, String countryCode, ResponseListener<Slug> listener);
    /**
     * Overload of createUser for phone-based accounts; it answers with a RegistrationValidation
     * rather than a CreateUserResponse.
     */
    void createUser(DigitsAccountRequest digitsAccountRequest, ResponseListener<RegistrationValidation> listener);

    //Feed:
    void feed(long startid, long endid, ResponseListener<FeedA[]> listener);
    void searchUser(String query, ResponseListener<UserSearchResponse> listener, int pageNumber);
    void searchHashtag(String query, int pageSize, long afterId, ResponseListener<HashTagSearchResponse> listener);
    /**
     * Both the numeric and encoded photo ids are passed, because the request may need either form.
     */
    void photoLikes(long photoId, String encodedPhotoId, ResponseListener<PhotoLikes> listener);
    void photoViews(long photoId, String encodedPhotoId, ResponseListener<PhotoViews> listener);
    void photoComments(int pageSize, String encodedPhotoId, ResponseListener<PhotoComments> listener);
    void photoDeleteComment(String encodedPhotoId, long commentId, ResponseListener<Void> listener);
    void photoDetail(String photoId, ResponseListener<FeedA> listener);
    void photoProvisionRequest(
        Context context,
        String filename,
        String description,
        int length,
        String filterType,
        int duration,
        ResponseListener<PhotoA> photoAListener);
    /**
     * Blocking variant of photoProvisionRequest with an extra isPrivate flag; length and duration
     * go into the request body as given.
     */
    RequestFuture<JSONObject> photoProvisionRequestFuture(
            Context context,
            String filename,
            String description,
            int length,
            String filterType,
            int duration,
            boolean isPrivate) throws JSONException;
    void registerPushNotifications(
        long userId,
        String token,
        Context context,
        ResponseListener<Void> idListener);
    void enableNotifications(
        long userId,
        String userName,
        int versionCode,
        ResponseListener<String> idListener);

    /**
     * Registers the notification version with the API for the given user id.
     */
    void enableNotificationsApi(long id, int notificationVersion, ResponseListener<String> responseListener);

    void likePhoto(String photoId, ResponseListener<Void> listener);
    void unlikePhoto(String photoId, ResponseListener<Void> listener);
    void photoPublished(String photoId, boolean isPrivate, ResponseListener<String> listener);
    void viewPhoto(String photoId, ResponseListener<Void> idListener);
    /**
     * Blocking variant of photoPublished for use off the main thread.
     */
    RequestFuture<JSONObject> photoPublishedFuture(String photoId, boolean isPrivate) throws JSONException;
    void removePhoto(String photoId, ResponseListener<Void> listener);
    void suggestedUsers(ResponseListener<User[]> listener);

    //user:
    void login(String username, String password, ResponseListener<Login> loginListener);
    /**
     * notificationId is the paging point for the list of notifications.
     */
    void userNotifications(long notificationId, long userId, ResponseListener<NotificationResponse> listener);
    void logout(
        ResponseListener<Void> idListener);
    void followUser(long userId, ResponseListener<Void> idListener);

    void unfollowUser(long userId, ResponseListener<Void> idListener);
    /**
     * after limits the count to items newer than this id.
     */
    void unreadNotifications(long after, ResponseListener<UnreadItemsResponse> listener);
    void userCounts(
        long uploadId,
        String actionType,
        ResponseListener<UserCounts> idListener);
    void userDetail(
        ResponseListener<UserDetailResponse> responseListTypeToken);
    /**
     * lastIdCrumb continues the listing from the previous page.
     */
    void userFollowedUsers(
        int pageSize,
        long userId,
        String lastIdCrumb,
        ResponseListener<User[]> idListener);
    void userFollowers(
        int pageSize,
        long userId,
        String lastIdCrumb,
        ResponseListener<User[]> idListener);
    void userLikes(
        int pageSize,
        long userId,
        String lastIdCrumb,
        ResponseListener<Like[]> idListener);
    /**
     * nextId is the paging token returned with the previous page.
     */
    void userParties(
        int pageSize,
        long userId,
        String nextId,
        ResponseListener<Party[]> partyListener);
    void userPhotos(
        int pageSize,
        long userId,
        String nextId,
        ResponseListener<PhotoA[]> idListener);

    /**
     * photoPageSize limits how many photos are embedded in the party detail.
     */
    void partyDetail(String slug, int photoPageSize, ResponseListener<PartyDetail> idListener);

    void validateRegistration(
        String email,
        String password,
        ResponseListener<RegistrationValidation> idListener);

    void createUser(
        String email,
        String userName,
        String password,
        String phoneNumber,
        ResponseListener<CreateUserResponse> userResponseListener);

    void changePwd(
        long userId,
        String oldPassword,
        String newPassword,
        ResponseListener<Void> listener);

    void resetPassword(
        String email,
        String verificationCode,
        ResponseListener<Void> listener);
    void unblockUser(
        long id,
        ResponseListener<Void> listener);
    void blockUser(
        long id,
        ResponseListener<Void> loginListener);

    void touchUser(
        long uid, ResponseListener<MessageResponse> listener);

    /**
     * Sends a verification code to the new number; the Slug that comes back is paired with
     * finishPhoneNumberChange.
     */
    void startPhoneNumberChange(long uid, String phoneNumber, String password, ResponseListener<Slug> responseListener);
    /**
     * validationToken is the code received for the number given to startPhoneNumberChange.
     */
    void finishPhoneNumberChange(long uid, String phoneNumber, String validationToken, ResponseListener<Void> responseListener);

    void deleteAccount(long uid, String userPassword, ResponseListener<Void> voidResponseListener);

    void updateRealName(long uid, String realName, ResponseListener<User> listener);

    void updateUserLink(long uid, String url, ResponseListener<String> listener);

    void updateUserEmail(long uid, String email, ResponseListener<User> listener);

    void updateUsername(long uid, String username, ResponseListener<User> listener);

    void toggleWebProfile(long uid, boolean isActive, ResponseListener<Void> listener);

    void sendPartyInivitations(long partyId, List<Long> userId, ResponseListener<Void> listener);

    void checkUserName(final String username, ResponseListener<UserAvailability> listener);

    void recoverUsername(String email, ResponseListener<Void> responseListener);

    /**
     * Has no listener, so the caller cannot observe success or failure.
     */
    void updateProfilePicture(long uid, long idputId, String bucket, String type);

    SyncronousImageLoader getSyncronousImageLoader();

    ImageLoaderProfile getProfileImageLoader();
    ImageLoader getLegacyImageLoader();
    ImageLoader2 getGeneralImageLoader();
    ImageLoader2 getDetailImageLoader();
}

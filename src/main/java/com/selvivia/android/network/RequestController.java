/*
 * Declares the client-side calls to the backend. Most calls take their inputs plus a
 * ResponseListener, typed by the expected result, that receives the outcome. A smaller set instead
 * return a RequestFuture, so a caller can wait for a JSON result. Calls fall into groups:
 * reporting, contact search, store products, audio, the wow feed, parties, onboarding, the photo
 * feed and user accounts, followed by getters for the image loaders. Paging takes two forms: some
 * calls pass a page number, others pass the id, date or name of the last item already shown.
 */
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

public interface RequestController {

    /**
     * The listener is typed Void, so no result object can come back beyond null. The user is
     * addressed by name here, while most user calls further down take a numeric id.
     */
    void reportUser(String userName, ResponseListener<Void> listener);

    /**
     * The photo is addressed by a String id, the same form that likePhoto, viewPhoto and
     * removePhoto take.
     */
    void reportPhoto(String photoId, ResponseListener<Void> listener);

    /**
     * isPrivate is sent with the comment as its "private" flag.
     */
    void photoAddComment(String photoId, String message, boolean isPrivate, ResponseListener<String> listener);

    /**
     * Yields a list-shaped hashtag result, unlike searchHashtag further down, which pages with a
     * page size and afterId and yields HashTagSearchResponse.
     */
    void searchTag(String tag, ResponseListener<HashTagListSearchResponse> listener);

    /**
     * When sendNames is true, id and name are sent along with the friend list; otherwise only the
     * list is sent.
     */
    void searchFacebook(List<FacebookUtil.FacebookFriend> users, boolean sendNames, ResponseListener<List<UserResponse>> listener, String id, String name);

    /**
     * When sendNames is true, id and name are sent along with the user list; otherwise only the
     * list is sent.
     */
    void searchTwitter(List<CustomTwitterClient.TwitterUser> users, boolean sendNames, ResponseListener<List<UserResponse>> listener, long id, String name);

    /**
     * Contacts go up as one list, and matches come back in the same List<UserResponse> shape as
     * the Facebook and Twitter searches, so one handler type serves all three.
     */
    void searchPhonenumbers(List<ContactUtil.UserContact> phoneNumbers, ResponseListener<List<UserResponse>> listener);

    /**
     * Listener counterpart of verifyProduct: the result arrives as a list of
     * FetchRemoteFiltersResponse rather than through a future.
     */
    void verifyProductAsync(FSInfo fsInfo, ResponseListener<List<FetchRemoteFiltersResponse>> listener);

    /**
     * Returns a raw RequestFuture with no type argument, so the result type is unchecked and must
     * be cast by the caller.
     */
    RequestFuture verifyProduct(FSInfo info) throws JSONException;

    /**
     * Looks up one product by its sku; getProducts below returns a paged FSResponse instead.
     */
    void getSingleProduct(String sku, ResponseListener<FetchRemoteFiltersResponse> listener);

    /**
     * The listener comes before page here, the reverse of feed, which puts the page first.
     */
    void getProducts(ResponseListener<FSResponse> listener, int page);

    /**
     * Blocking fetch of the filter list as a JSONArray; unlike every other future-returning method
     * here, it declares no JSONException.
     */
    RequestFuture<JSONArray> getFilters();

    /**
     * Sends a user id with a push token; registerPushNotifications takes the same pair plus a
     * Context.
     */
    void updateVersion(long id, String pushToken, ResponseListener<Void> listener);

    void checkForShutdown(ResponseListener<ShutdownStatusResponse> listener);

    /**
     * Takes one prepared request object rather than loose fields; audioFilePublishedFuture below
     * addresses a recording by its long id.
     */
    void createAudioRecordings(CreateAudioRecordingRequest request, ResponseListener<CreateAudioRecordingResponse> listener);

    RequestFuture<JSONObject> audioFilePublishedFuture(long audioRecordingId) throws JSONException;

    void getWow(int pageSize, ResponseListener<WowPost[]> listener);
    /**
     * date, an ISO-8601 date-time, continues from the last post of the previous page returned by
     * getWow.
     */
    void getWowPage(int pageSize, String date, ResponseListener<WowPost[]> listener);

    /**
     * Both joinParty and leaveParty take the numeric party id; leaveParty also needs isHost, so
     * the caller must state whether the member leaving is the host.
     */
    void joinParty(long partyId, ResponseListener<Void> listener);
    void leaveParty(long partyId, boolean isHost, ResponseListener<Void> listener);
    /**
     * Reserves an upload slot for a party photo with the given caption; the response is expected
     * to carry the upload details.
     */
    RequestFuture<JSONObject> partyPhotoProvisionRequestFuture(String caption, Context context, long partyId) throws JSONException;
    /**
     * The two overloads differ only by lastPhotoId: the shorter one passes no position, and the
     * longer one names the photo to continue after.
     */
    void getPartyPhhhotos(long partyId, ResponseListener<PartySelvivia[]> listener);
    void getPartyPhhhotos(long partyId, ResponseListener<PartySelvivia[]> listener, long lastPhotoId);
    /**
     * Called after the file upload finishes so the party photo named by slug becomes visible;
     * uploaded is sent with it as the is_uploaded flag.
     */
    RequestFuture<JSONObject> partyPhotoPublishedFuture(long partyId, String slug, boolean uploaded) throws JSONException;
    /**
     * The party stays a long id while the photo is a String id, matching removePhoto.
     */
    void removePartyPhoto(long partyId, String photoId, ResponseListener<Void> listener);
    /**
     * Loader for party images; the remaining image loaders are grouped at the end of the
     * interface.
     */
    ImageLoaderParty getPartyImageLoader();

    /**
     * Privacy is a boolean here, while photoProvisionRequest takes it as an int.
     */
    void createParty(String name, boolean isPrivate, ResponseListener<PartyCover> listener);
    /**
     * Parties appear here as rooms and are addressed by a String partyID, not the long partyId
     * that joinParty and leaveParty use.
     */
    void getRoom(ResponseListener<PartyCover> listener, String partyID);
    void getRooms(ResponseListener<PartyCover[]> listener);
    /**
     * lastSortDate is a String cursor, the same scheme getWowPage uses with its date.
     */
    void getRoomsPage(ResponseListener<PartyCover[]> listener, String lastSortDate);
    void getPeopleSearchLists(ResponseListener<List<SearchPeopleListResponse>> listener);
    /**
     * Takes an invite code in place of a party id and yields the same PartyCover type as getRoom.
     */
    void getRoomFromInvite(ResponseListener<PartyCover> listener, String code);
    void declineParty(long partyId, ResponseListener<Void> listener);
    void partyMembers(long partyId, ResponseListener<PartyMember[]> listener);
    void partyInviteAutoComplete(long userId, String searchSoFar, ResponseListener<InviteSearchAutocompleteResponse> listener);
    void partyInviteFollowed(long userId, ResponseListener<List<User>> listener);
    /**
     * partyId identifies the party, and username, the last member already shown, continues from
     * the previous page of members.
     */
    void partyMembersPage(long partyId, String username, ResponseListener<PartyMember[]> listener);

    //Auth and onboarding:
    void registerWithPhone(String phoneNbr, String validationMethod, ResponseListener<Slug> listener);
    /**
     * Overloaded: this form takes one account-request object and yields a RegistrationValidation,
     * while the createUser further down takes username, password, code and slug and yields a
     * CreateUserResponse.
     */
    void createUser(DigitsAccountRequest digitsAccountRequest, ResponseListener<RegistrationValidation> listener);

    //Feed:
    void feed(long page, long userId, ResponseListener<FeedA[]> listener);
    /**
     * pageSize comes after the listener here, unlike searchHashtag just below.
     */
    void searchUser(String query, ResponseListener<UserSearchResponse> listener, int pageSize);
    /**
     * afterId is a numeric cursor, so the next page starts from the id of the last hashtag result
     * already held.
     */
    void searchHashtag(String query, int pageSize, long afterId, ResponseListener<HashTagSearchResponse> listener);
    /**
     * slug names the photo, and lastLikeId continues from the last entry of the previous page.
     */
    void photoLikes(long lastLikeId, String slug, ResponseListener<PhotoLikes> listener);
    /**
     * Same shape as photoLikes, including the parameter named lastLikeId, but yields PhotoViews.
     */
    void photoViews(long lastLikeId, String slug, ResponseListener<PhotoViews> listener);
    /**
     * Comments page by an int page number, not by a last-id cursor as likes and views do.
     */
    void photoComments(int page, String slug, ResponseListener<PhotoComments> listener);
    /**
     * The photo id is named encodedPhotoId here, and the comment is picked out by its numeric
     * commentId.
     */
    void photoDeleteComment(String encodedPhotoId, long commentId, ResponseListener<Void> listener);
    void photoDetail(String photoId, ResponseListener<FeedA> listener);
    /**
     * privacy is an int here, not a boolean as in createParty and photoAddComment, so values other
     * than two states can be passed; the listener receives a PhotoA.
     */
    void photoProvisionRequest(
        Context context,
        String gallerySlug,
        String caption,
        int sourceType,
        String filterName,
        int privacy,
        ResponseListener<PhotoA> listener);
    /**
     * Blocking variant of photoProvisionRequest with an extra hasAudio flag; sourceType and privacy
     * go into the request body as given.
     */
    RequestFuture<JSONObject> photoProvisionRequestFuture(
            Context context,
            String gallerySlug,
            String caption,
            int sourceType,
            String filterName,
            int privacy,
            boolean hasAudio) throws JSONException;
    /**
     * Takes a Context, unlike updateVersion, which sends a user id and token without one.
     */
    void registerPushNotifications(
        long userId,
        String token,
        Context context,
        ResponseListener<Void> idListener);
    /**
     * enable is passed as an int rather than a boolean.
     */
    void enableNotifications(
        long id,
        String token,
        int enable,
        ResponseListener<String> idListener);

    /**
     * Sends a notificationVersion number in place of a token and enable flag, and the listener
     * yields a String.
     */
    void enableNotificationsApi(long id, int notificationVersion, ResponseListener<String> responseListener);

    void likePhoto(String photoId, ResponseListener<Void> listener);
    void unlikePhoto(String photoId, ResponseListener<Void> listener);
    /**
     * photoPublished and photoPublishedFuture take the same slug and uploaded pair; one reports
     * through a listener, and the other returns a future.
     */
    void photoPublished(String slug, boolean uploaded, ResponseListener<String> listener);
    void viewPhoto(String photoId, ResponseListener<Void> idListener);
    RequestFuture<JSONObject> photoPublishedFuture(String slug, boolean uploaded) throws JSONException;
    void removePhoto(String photoId, ResponseListener<Void> listener);
    void suggestedUsers(ResponseListener<User[]> listener);

    //user:
    void login(String username, String password, ResponseListener<Login> loginListener);
    void userNotifications(long notificationId, long userId, ResponseListener<NotificationResponse> listener);
    void logout(
        ResponseListener<Void> idListener);
    void followUser(long userId, ResponseListener<Void> idListener);

    void unfollowUser(long userId, ResponseListener<Void> idListener);
    /**
     * userId names the user whose unread items are counted.
     */
    void unreadNotifications(long userId, ResponseListener<UnreadItemsResponse> listener);
    /**
     * Takes both userId and userName, as the paged user calls below do.
     */
    void userCounts(
        long userId,
        String userName,
        ResponseListener<UserCounts> idListener);
    /**
     * Takes no id or name at all, only the listener.
     */
    void userDetail(
        ResponseListener<UserDetailResponse> responseListTypeToken);
    /**
     * page is the page number to fetch; a userId of 0 addresses the user by userName instead.
     */
    void userFollowedUsers(
        int page,
        long userId,
        String userName,
        ResponseListener<User[]> idListener);
    void userFollowers(
        int page,
        long userId,
        String userName,
        ResponseListener<User[]> idListener);
    void userLikes(
        int page,
        long userId,
        String userName,
        ResponseListener<Like[]> idListener);
    /**
     * page is the page number to fetch; a userId of 0 addresses the user by userName instead.
     */
    void userParties(
        int page,
        long userId,
        String userName,
        ResponseListener<Party[]> partyListener);
    void userPhotos(
        int page,
        long userId,
        String userName,
        ResponseListener<PhotoA[]> idListener);

    /**
     * page selects which page of photos is embedded in the party detail.
     */
    void partyDetail(String slug, int page, ResponseListener<PartyDetail> idListener);

    void validateRegistration(
        String codeHashed,
        String slug,
        ResponseListener<RegistrationValidation> idListener);

    void createUser(
        String username,
        String pwd,
        String code,
        String slug,
        ResponseListener<CreateUserResponse> userResponseListener);

    /**
     * Both the old and the new password are sent, so a change cannot be made without the current
     * one.
     */
    void changePwd(
        long userId,
        String oldPassword,
        String newPassword,
        ResponseListener<Void> listener);

    void resetPassword(
        String userName,
        String phonenumber,
        ResponseListener<Void> listener);
    void unblockUser(
        long id,
        ResponseListener<Void> listener);
    void blockUser(
        long id,
        ResponseListener<Void> listener);

    void touchUser(
        long uid, ResponseListener<MessageResponse> listener);

    void startPhoneNumberChange(long uid, String phoneNbr, String validationMethod, ResponseListener<Slug> responseListener);
    /**
     * codeHashed is the code received for the number given to startPhoneNumberChange, and slug
     * is the one that call returned.
     */
    void finishPhoneNumberChange(long uid, String codeHashed, String slug, ResponseListener<Void> responseListener);

    /**
     * The account password travels with the request along with the user id.
     */
    void deleteAccount(long uid, String userPassword, ResponseListener<Void> voidResponseListener);

    void updateRealName(long uid, String realName, ResponseListener<User> listener);

    /**
     * Yields a String, while updateRealName, updateUserEmail and updateUsername each yield a User.
     */
    void updateUserLink(long uid, String url, ResponseListener<String> listener);

    void updateUserEmail(long uid, String email, ResponseListener<User> listener);

    void updateUsername(long uid, String username, ResponseListener<User> listener);

    void toggleWebProfile(long uid, boolean isActive, ResponseListener<Void> listener);

    /**
     * All invitee ids for one party go in a single call as a list of Long.
     */
    void sendPartyInivitations(long partyId, List<Long> ids, ResponseListener<Void> listener);

    void checkUserName(final String username, ResponseListener<UserAvailability> listener);

    void recoverUsername(String phonenumber, ResponseListener<Void> responseListener);

    /**
     * Takes no listener, so the caller gets no result or error back from this call.
     */
    void updateProfilePicture(long uid, long photoID, String photoSlug, String webUrl);

    SyncronousImageLoader getSyncronousImageLoader();

    ImageLoaderProfile getProfileImageLoader();
    /**
     * The legacy loader is the toolbox ImageLoader type, while the general and detail loaders are
     * both ImageLoader2.
     */
    ImageLoader getLegacyImageLoader();
    ImageLoader2 getGeneralImageLoader();
    ImageLoader2 getDetailImageLoader();
}

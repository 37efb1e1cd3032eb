/*
 * Declares Retrofit interfaces for reading a user's likes, photos, private photos, check-in
 * parties, followed users and followers. Each returns an RxJava Observable of the parsed array.
 * The user id fills the {user_id} path segment, and the other arguments become query parameters.
 */
package com.selvivia.android.network.retrofit;

import com.selvivia.android.model.Like;
import com.selvivia.android.model.Party;
import com.selvivia.android.model.PhotoA;
import com.selvivia.android.model.User;

import retrofit.http.GET;
import retrofit.http.Path;
import retrofit.http.Query;

import rx.Observable;

public class Services {
    public interface GetUserLikes {
        /**
         * Pages by cursor rather than page number: nextCrumb becomes after_like_id, and a null
         * value drops that parameter. For example, getUserLikes("42", 20, null) requests
         * /users/42/likes?page_size=20.
         */
        @GET("/users/{user_id}/likes")
        Observable<Like[]> getUserLikes(
                @Path("user_id") String userId,
                @Query("page_size") int photoPromoPageLimit,
                @Query("after_like_id") String nextCrumb);
    }

    public interface GetUserPosts {
        @GET("/users/{user_id}/photos")
        Observable<PhotoA[]> getUserPhotos(
                @Path("user_id") String userId,
                @Query("page_size") int photoPromoPageLimit,
                @Query("page_number") int pageNumber);
    }

    /**
     * Same shape and method name as GetUserPosts; only the private_photos path differs.
     */
    public interface GetUserPrivatePosts {
        @GET("/users/{user_id}/private_photos")
        Observable<PhotoA[]> getUserPhotos(
                @Path("user_id") String userId,
                @Query("page_size") int photoPromoPageLimit,
                @Query("page_number") int pageNumber);
    }

    public interface GetUserParties {
        @GET("/users/{user_id}/checkins")
        Observable<Party[]> getUserParties(
                @Path("user_id") String userId,
                @Query("page_size") int photoPromoPageLimit,
                @Query("page_number") int pageNumber);
    }

    public interface GetUserFollowees {
        /**
         * The overloads differ only by after_relationship_id. The three-argument form sends no
         * cursor, and the longer form always sends one, because a primitive long cannot be null.
         */
        @GET("/users/{user_id}/followed_users")
        Observable<User[]> getUserFollowees(@Path("user_id") String userId, @Query("page_size") int pageSize, @Query("relationship") boolean relationship);
        @GET("/users/{user_id}/followed_users")
        Observable<User[]> getUserFollowees(@Path("user_id") String userId, @Query("page_size") int pageSize, @Query("relationship") boolean relationship, @Query("after_relationship_id") long afterRelationshipId);
    }

    public interface GetUserFollowers {
        /**
         * Mirrors GetUserFollowees on the followers path; relationship is sent as true or false.
         */
        @GET("/users/{user_id}/followers")
        Observable<User[]> getUserFollowers(@Path("user_id") String userId, @Query("page_size") int pageSize, @Query("relationship") boolean relationship);
        @GET("/users/{user_id}/followers")
        Observable<User[]> getUserFollowers(@Path("user_id") String userId, @Query("page_size") int pageSize, @Query("relationship") boolean relationship, @Query("after_relationship_id") long afterRelationshipId);
    }
}

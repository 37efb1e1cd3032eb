/*
 * Holds only the creation time string; ApiEndpoint.USER_DETAIL names it as its response type.
 */
package com.selvivia.android.model.server.responses;

public class UserDetailResponse {

    public String created_at;

}

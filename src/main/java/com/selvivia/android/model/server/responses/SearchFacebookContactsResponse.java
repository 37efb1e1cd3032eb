/*
 * Empty type that ApiEndpoint uses as the response token of one contact search endpoint.
 */
package com.selvivia.android.model.server.responses;

public class SearchFacebookContactsResponse {

}

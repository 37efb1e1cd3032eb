/*
 * Single-field holder for a text message carried in a server response.
 */
package com.selvivia.android.model.server.responses;

public class MessageResponse {

    public String message;

}

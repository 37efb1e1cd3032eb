/*
 * room is final and created with the request, so callers only fill its fields. An unset privacy
 * stays 0.
 */
package com.selvivia.android.model.server.requests;

/**
 * Body of POST rooms: {"room":{"privacy":0|1,"title":...}}, where privacy 0 is private.
 */
public class CreatePartyRequest {

    public final Room room = new Room();

    /**
     * The room to create.
     */
    public static class Room {
        public int privacy;
        public String title;
    }
}

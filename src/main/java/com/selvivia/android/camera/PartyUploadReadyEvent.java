/*
 * Carries the strip file path and upload id for a party upload.
 */
package com.selvivia.android.camera;

public class PartyUploadReadyEvent {
    public String uploadStripFilepath;
    public String uploadID;
}

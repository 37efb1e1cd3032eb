/*
 * Sticky event carrying the path of a saved draft strip and the storage warning level.
 */
package com.selvivia.android.camera;

public class DraftUploadStripEvent
{
	public String draftID;
    public String uploadStripFilepath;
	/**
	 * 0 means no warning; 1 to 3 is the size tier that was just crossed.
	 */
	public int warningToShow = 0;
}

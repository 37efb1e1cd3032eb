/*
 * Result type that carries the produced video file and its slug.
 */
package com.selvivia.android.ui.screenshots;

import com.selvivia.android.model.Result;

import java.io.File;

public class SaveScreenshotResult extends Result {
	public File videoFile;
	public String slug;
}

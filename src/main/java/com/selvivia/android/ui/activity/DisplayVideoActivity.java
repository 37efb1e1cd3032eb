package com.selvivia.android.ui.activity;

import com.selvivia.android.ui.activity.base.BaseActivity;

/**
 * The screen that SaveVideoBackgroundWorker reports to. Nothing starts it, so it has no layout
 * and no manifest entry: only the members the worker calls stand here.
 */
public class DisplayVideoActivity extends BaseActivity {

    /** Runs off the main thread; no video is named, so none is saved. */
    public boolean downloadVideo() {
        return false;
    }

    public void onVideoReady() {
    }

    public void onError() {
        finish();
    }
}

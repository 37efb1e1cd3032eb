/*
 * Screen that shows a progress bar while a profile video is created. onCreate sets the layout
 * before ButterKnife binds mVideoCreationProgressBar, because the view must already exist to be
 * found.
 */
package com.selvivia.android.sharing.videoprofile;

import android.os.Bundle;
import android.widget.ProgressBar;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.selvivia.android.R;
import com.selvivia.android.ui.activity.base.BaseActivity;

public class ShareVideoProfileActivity extends BaseActivity {

    @InjectView(R.id.video_creation_progress)
    ProgressBar mVideoCreationProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_video_profile);
        ButterKnife.inject(this);
    }
}

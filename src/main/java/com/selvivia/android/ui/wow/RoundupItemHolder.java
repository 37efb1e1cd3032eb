package com.selvivia.android.ui.wow;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.selvivia.android.R;
import com.selvivia.android.ui.widget.SelviviaImage;
import com.selvivia.android.utils.SelviviaSize;

public class RoundupItemHolder extends RecyclerView.ViewHolder {
    @InjectView(R.id.roundup_photo) public SelviviaImage image;

    public RoundupItemHolder(View itemView, SelviviaSize size) {
        super(itemView);
        ButterKnife.inject(this, itemView);

        // Sizes the photo from the given SelviviaSize so every roundup cell matches the outer
        // list's row-of-two size.
        final ViewGroup.LayoutParams params = image.getLayoutParams();
        params.width = size.width;
        params.height = size.height;
        image.setLayoutParams(params);
    }
}

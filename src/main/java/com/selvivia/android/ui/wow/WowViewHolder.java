/*
 * Base holder for Wow feed rows. The adapter calls bindPost on bind, bindImages on attach, and
 * clearImageRequests followed by cleanup on detach.
 */
package com.selvivia.android.ui.wow;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.selvivia.android.model.server.responses.WowPost;

public abstract class WowViewHolder extends RecyclerView.ViewHolder {
    public WowViewHolder(View itemView) {
        super(itemView);
    }

    public abstract void bindImages(WowPost post, Context c);
    public abstract void bindPost(WowPost post, Activity c);
    public abstract void clearImageRequests();
    public abstract void cleanup();
}

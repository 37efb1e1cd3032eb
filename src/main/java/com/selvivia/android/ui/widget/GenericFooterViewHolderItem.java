/*
 * Wraps the generic list footer layout, inflated with no parent, as a RecyclerView view holder.
 */
package com.selvivia.android.ui.widget;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;

import com.selvivia.android.R;

public class GenericFooterViewHolderItem extends RecyclerView.ViewHolder {
    public GenericFooterViewHolderItem(final LayoutInflater layoutInflater) {
        super(layoutInflater.inflate(R.layout.generic_list_footer, null, false));
    }
}

/*
 * Adapter that fills share-dialog rows from a list of share targets, inflating the row layout once
 * per recycled view. Position is both the item and its id, so row order follows the list exactly.
 */
package com.selvivia.android.sharing;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvivia.android.R;
import com.selvivia.android.sharing.app.SharingApp;

import java.util.List;

/**
 * Rows of the share dialog: one per share target, showing its icon and label in list order.
 */
public class FeedShareAdapter extends BaseAdapter {

    private final List<SharingApp> mApps;
    private final LayoutInflater mInflater;

    public FeedShareAdapter(Context context, List<SharingApp> apps) {
        // The list is kept by reference; changes to it show once the list view asks for its rows
        // again.
        mApps = apps;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return mApps.size();
    }

    @Override
    public Object getItem(int position) {
        return mApps.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are stable only while the list order does not
        // change.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // Inflated with the parent for layout parameters but not attached; the list view
            // attaches it.
            convertView = mInflater.inflate(R.layout.feed_share_row, parent, false);
            holder = new ViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.share_app_icon);
            holder.label = (TextView) convertView.findViewById(R.id.share_app_label);
            convertView.setTag(holder);
        } else {
            // A recycled row already holds its views in the tag, which avoids looking them up
            // again on every scroll.
            holder = (ViewHolder) convertView.getTag();
        }
        SharingApp app = mApps.get(position);
        // Both fields are set on every call, since a recycled row still shows the previous target.
        holder.icon.setImageDrawable(app.getIcon());
        holder.label.setText(app.getLabel());
        return convertView;
    }

    private static class ViewHolder {
        ImageView icon;
        TextView label;
    }
}

/*
 * Supplies rows for a list of share targets. Each row shows an icon drawable taken from the
 * selection list passed to the constructor, and the title at the same position. The row count
 * follows the size of that selection list, and titles are looked up by the same index. The
 * selection list must therefore not have more entries than mTitles holds.
 */
package com.selvivia.android.ui.adapter.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Switch;

import com.selvivia.android.R;
import com.selvivia.android.ui.widget.typeface.TypefaceTextView;

import java.util.ArrayList;

public class ShareAdapter extends BaseAdapter{

	/**
	 * Positions of the share targets, matching the order in which the constructor adds the titles.
	 */
	public static final int SHARE_INSTAGRAM = 0;
	public static final int SHARE_TWITTER = 1;
	public static final int SHARE_FACEBOOK = 2;
	public static final int SHARE_TUMBLR = 3;
	
	private ArrayList<Integer> mSelection = new ArrayList<Integer>();
	private static final ArrayList<String> mTitles = new ArrayList<String>();
	private Context mContext;
	private LayoutInflater mInflater;
	
	public ShareAdapter(Context context, ArrayList<Integer> selection) {
		mTitles.add("SAVE VIDEO FOR ISNTAGRAM");
		mTitles.add("SHARE TO TWITTER");
		mTitles.add("SHARE TO FACEBOOK");
		mTitles.add("SHARE TO TUMBLR");
		mSelection.add(R.drawable.ic_icon_share_instagram);
		mSelection.add(R.drawable.ic_icon_share_facebook);
		mSelection.add(R.drawable.ic_icon_share_twitter);
		mSelection.add(R.drawable.ic_icon_share_tumblr); 
		
		mContext = context;
		mSelection = selection;
		mInflater = (LayoutInflater) context.getSystemService(android.app.Service.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public int getCount() {
		return mSelection.size();
	}

	@Override
	public Object getItem(int position) {
		return mSelection.get(position);
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		
		// Inflates with the parent but without attaching, so the row gets the parent's layout
		// params while the list attaches it itself; the found views are kept in the row's tag for
		// reuse.
		if(convertView == null){
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.layout_share_list_row, parent, false);
			holder.icon = (ImageView) convertView.findViewById(R.id.ivShareIcon);
			holder.title = (TypefaceTextView) convertView.findViewById(R.id.tvShareTitle);
			holder.toggle = (Switch) convertView.findViewById(R.id.sToggle);
			
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
			
		
		// Each entry of the selection list is used as a drawable resource id.
		holder.icon.setImageResource(mSelection.get(position));
		holder.title.setText(mTitles.get(position));
		
		return convertView;
	}
	
	/**
	 * Holds a row's icon, title and switch, so recycled rows skip the view lookups.
	 */
	private class ViewHolder{
		private ImageView icon;
		private TypefaceTextView title;
		private Switch toggle;
	}

}

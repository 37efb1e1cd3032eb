/*
 * Adapts a list of country texts for a picker and hands clicks to a CountryAdapterListener.
 * getView reuses rows by keeping the text view in the row's tag and the row's current position in
 * the text view's tag. This lets the one listener made at inflation read the list entry the row
 * now shows. findRegionCode maps that text back to a region code using the array given to
 * setRegionList, by comparing English country names.
 */
package com.selvivia.android.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.selvivia.android.R;
import com.selvivia.android.ui.listener.CountryAdapterListener;
import com.selvivia.android.ui.widget.typeface.TypefaceTextView;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Rows of "Country (+code)" texts for the country picker; the default country is shown white and
 * the others green. A click reports the row's region code, found in the region list set by
 * setRegionList, and its text.
 */
public class MobileCountryAdapter extends ArrayAdapter<String> {
    private Context mContext;
    private LayoutInflater mInflater;
    private ArrayList<String> mDataSet;
    private CountryAdapterListener mListener;
    private String selectedCountry;
    /**
     * Starts empty, so before setRegionList is called every click reports a null region code.
     */
    private String[] mRegionList = new String[0];

    public MobileCountryAdapter(Context context, ArrayList<String> list,
                                CountryAdapterListener listener, String defaultCountry) {
        super(context, R.layout.list_item_location, list);
        mDataSet = list;
        mListener = listener;
        mContext = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        selectedCountry = defaultCountry;
    }

    public void setRegionList(String[] regionList) {
        // A null list is turned into an empty one, so findRegionCode never iterates over null.
        mRegionList = regionList == null ? new String[0] : regionList;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        final String countryDesc = getItem(position);
        TypefaceTextView country;
        // The click listener is created once per inflated row. It reads the position tag at click
        // time instead of capturing position, which would go stale when the row is recycled.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_item_location, null);
            country = (TypefaceTextView) convertView.findViewById(R.id.countryItem);
            country.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // mDataSet is the same list passed to super, so the tagged position indexes
                    // the row that is now shown.
                    String desc = mDataSet.get((int) view.getTag());
                    mListener.onCountryClicked(findRegionCode(desc), desc);
                }
            });
            convertView.setTag(country);
        } else {
            country = (TypefaceTextView) convertView.getTag();
        }

        country.setText(countryDesc);
        country.setTag(position);
        country.setTextColor(mContext.getResources().getColor(
                countryDesc.equalsIgnoreCase(selectedCountry) ? R.color.white : R.color.hyper_green));
        return convertView;
    }

    /**
     * The rows are sorted by name and the region list by code, so the code is found by the name
     * that the row text starts with.
     */
    private String findRegionCode(String desc) {
        for (String region : mRegionList) {
            // For region "FR", the English display name "France" plus " (+" matches a row such as
            // "France (+33)". The first match wins, and null is returned if none matches.
            if (desc.startsWith(new Locale("en", region).getDisplayCountry() + " (+")) {
                return region;
            }
        }
        return null;
    }
}

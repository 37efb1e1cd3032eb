/*
 * Lets the user pick a country for a phone number and returns the choice to the caller as the
 * activity result. onCreate reads the optional "defaultCountry" extra, binds MobileCountryAdapter
 * to the shared mCountryList and starts LoadCountryTask. That task builds one "Country (+code)"
 * row for each region PhoneNumberUtil supports, sorting regionList and the rows by the same text
 * so that index i in both means the same country. It then fills mCountryList on the UI thread and
 * scrolls near the default row. A row click goes through CountryAdapterListener to
 * onCountryClicked, which sets the result and finishes.
 */
package com.selvivia.android.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.crashlytics.android.Crashlytics;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.selvivia.android.R;
import com.selvivia.android.ui.activity.base.BaseActivity;
import com.selvivia.android.ui.listener.CountryAdapterListener;
import com.selvivia.android.ui.widget.typeface.TypefaceButton;
import com.selvivia.android.ui.widget.typeface.TypefaceTextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.Set;

public class LocationActivity extends BaseActivity implements CountryAdapterListener {
    /**
     * Written by LoadCountryTask on its background thread and not read after the region array is
     * built.
     */
    public Set<String> supportedRegionSet;
    /**
     * Region codes in the order of the displayed rows once the task has run; the row click handler
     * indexes into it by row position.
     */
    public String[] regionList;
    String mDefaultCountry;
    ArrayList<String> mCountryList = new ArrayList<>();
    MobileCountryAdapter mMobileCountryAdapter;
    ListView mListView;
    TypefaceButton mDoneBtn;
    /**
     * Index of the row matching mDefaultCountry in the sorted list, or 0 if no row matches or no
     * default was passed.
     */
    int mDefaultPos;

    @Override
    public void onCountryClicked(final String countryCode,
                                 final String fullDescription) {
        // countryCode is the region code, such as "US", and fullDescription is the row text, such
        // as "United States (+1)".
        Intent returnIntent = new Intent();
        returnIntent.putExtra("countryCode", countryCode);
        returnIntent.putExtra("fullDescription", fullDescription);
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location);

        Bundle bundle = getIntent().getExtras();
        // Without extras mDefaultCountry stays null, so no row is highlighted and the list starts
        // at the top.
        if (bundle != null) {
            mDefaultCountry = bundle.getString("defaultCountry");
        }

        mDoneBtn = (TypefaceButton) findViewById(R.id.done_btn);
        mDoneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Finishing without setResult gives the caller RESULT_CANCELED.
                finish();
            }
        });
        mListView = (ListView) findViewById(R.id.locationListView);
        // The adapter keeps this same list instance, so filling mCountryList later and calling
        // notifyDataSetChanged is enough to show the rows.
        mMobileCountryAdapter = new LocationActivity.MobileCountryAdapter(this, mCountryList, this, mDefaultCountry);

        mListView.setAdapter(mMobileCountryAdapter);

        mCountryList.clear();
        // build the country list in the background
        new LoadCountryTask().execute();
    }

    /**
     * Shows each row as text, colouring the row equal to selectedCountry white and the others
     * hyper_green, and reports clicks with the row's region code.
     */
    public class MobileCountryAdapter extends ArrayAdapter<String> {
        private Context mContext;
        private LayoutInflater mInflater;
        private ArrayList<String> mDataSet;
        CountryAdapterListener mListener;
        /**
         * Compared against row text without regard to case, so it must be in the same "Country
         * (+code)" form to match.
         */
        String selectedCountry;

        public MobileCountryAdapter(Context context, ArrayList<String> list,
                                    CountryAdapterListener listener, String defaultCountry) {
            super(context, R.layout.list_item_photo, list);
            mDataSet = list;
            mListener = listener;
            mContext = context;
            mInflater = (LayoutInflater) context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            selectedCountry = defaultCountry;
        }

        class CountryViewHolder {
            TypefaceTextView country;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            final String countryDesc = getItem(position);
            CountryViewHolder countryViewHolder;
            // A view is inflated only when none is recycled, so the click listener is attached
            // once per view and must read the row position from the tag rather than capture it.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.list_item_location, null);
                countryViewHolder = new CountryViewHolder();
                countryViewHolder.country = (TypefaceTextView) convertView
                        .findViewById(R.id.countryItem);

                countryViewHolder.country.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The tag is set again on every bind below, so a recycled view reports the
                        // row it currently shows.
                        int pos = (int) view.getTag();
                        // regionList is sorted as the displayed list is, so the row's index
                        // gives its region.
                        final String countryCode = regionList[pos];
                        // mDataSet is the activity's mCountryList, so the same index gives the row
                        // text.
                        mListener.onCountryClicked(countryCode, mDataSet.get(pos));
                    }
                });
                convertView.setTag(countryViewHolder);
            } else {
                countryViewHolder = (CountryViewHolder) convertView.getTag();
            }

            countryViewHolder.country.setText(countryDesc);
            countryViewHolder.country.setTag(position);

            // equalsIgnoreCase returns false for a null selectedCountry, so every row then gets
            // the hyper_green colour.
            if (countryDesc.equalsIgnoreCase(selectedCountry)) {
                countryViewHolder.country.setTextColor(LocationActivity.this.getResources().getColor(R.color.white));
            } else {
                countryViewHolder.country.setTextColor(LocationActivity.this.getResources().getColor(R.color.hyper_green));
            }

            return convertView;
        }
    }

    /**
     * Builds the rows off the UI thread, then publishes them and scrolls in onPostExecute.
     */
    private class LoadCountryTask extends AsyncTask<Void, Void, String> {

        /**
         * Rows are collected here, not in mCountryList, so the adapter's list is changed only on
         * the UI thread.
         */
        ArrayList<String> countryList = new ArrayList<>();
        @Override
        protected String doInBackground(Void... params) {
            try {
                supportedRegionSet = PhoneNumberUtil.getInstance().getSupportedRegions();
                regionList = supportedRegionSet.toArray(new String[supportedRegionSet.size()]);

                PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

                // Sorted as onPostExecute sorts the rows, so mDefaultPos and the click lookup in
                // regionList follow the shown order.
                Arrays.sort(regionList, new Comparator<String>() {
                    @Override
                    public int compare(final String r, final String r2) {
                        // Orders by row text, not by code: "CH" sorts after "DE" because "Germany
                        // (+49)" comes before "Switzerland (+41)".
                        return row(phoneUtil, r).compareToIgnoreCase(row(phoneUtil, r2));
                    }
                });

                // Walks regionList in its sorted order, so i is also the row's final display
                // position.
                for (int i=0; i < supportedRegionSet.size(); i++) {
                    final Locale locale = new Locale("en", regionList[i]);
                    final int countryCode = phoneUtil.getCountryCodeForRegion(locale.getCountry());
                    String display = locale.getDisplayCountry()+" (+"+String.valueOf(countryCode)+")";
                    // The default is matched against the full row text, ignoring case.
                    if (display.equalsIgnoreCase(mDefaultCountry)) {
                        mDefaultPos = i;
                    }
                    countryList.add(display);
                }
            } catch (Exception ie) {
                // Any failure is logged and the task still reaches onPostExecute with the rows
                // added so far, which may be none.
                Crashlytics.getInstance().core.logException(ie);

            }

            return null;
        }

        /** The region's row as the loop in doInBackground builds it, like "United States (+1)". */
        private String row(PhoneNumberUtil phoneUtil, String region) {
            return new Locale("en", region).getDisplayCountry() + " (+" + phoneUtil.getCountryCodeForRegion(region) + ")";
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the UI thread, the only place the adapter's list is changed.
            mCountryList.clear();
            // The rows are already in this order, so this sort keeps them aligned with regionList.
            Collections.sort(countryList, new Comparator<String>() {
                @Override
                public int compare(final String s, final String s2) {
                    return s.compareToIgnoreCase(s2);
                }
            });
            mCountryList.addAll(countryList);

            mMobileCountryAdapter.notifyDataSetChanged();
            int gotoPos;
            // Keeps the default row about five rows below the top: mDefaultPos 40 scrolls to row
            // 35, while mDefaultPos 3 scrolls to row 3.
            if (mDefaultPos > 5) {
                gotoPos = mDefaultPos - 5;
            } else {
                gotoPos = mDefaultPos;
            }
            mListView.setSelection(gotoPos);
        }
    }
}

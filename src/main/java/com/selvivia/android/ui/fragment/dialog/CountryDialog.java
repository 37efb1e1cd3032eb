/*
 * Shows a full-screen picker of phone-number countries built from libphonenumber's supported
 * regions. onCreateView binds MobileCountryAdapter to the shared mCountryList and starts
 * LoadCountryTask. The task builds "Country (+code)" labels off the main thread; then, on the main
 * thread, it sorts them, finds the row matching the caller's default, fills the list and scrolls
 * near that row. Picking a row forwards it to the static listener and dismisses, while the done
 * button only dismisses.
 */
package com.selvivia.android.ui.fragment.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;

import com.crashlytics.android.Crashlytics;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.selvivia.android.App;
import com.selvivia.android.R;
import com.selvivia.android.ui.adapter.MobileCountryAdapter;
import com.selvivia.android.ui.listener.CountryAdapterListener;
import com.selvivia.android.ui.widget.typeface.TypefaceButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.Set;

public class CountryDialog extends DialogFragment implements CountryAdapterListener {
    private int mDefaultPos;
    private String mDefaultCountry;
    private MobileCountryAdapter mMobileCountryAdapter;
    /**
     * The adapter holds this same list, so filling it and calling notifyDataSetChanged updates the
     * list view.
     */
    private ArrayList<String> mCountryList = new ArrayList<String>();
    private ListView mListView;
    private TypefaceButton mDoneBtn;
    /**
     * Static, so each newInstance call replaces it for all instances.
     */
    static CountryAdapterListener mListener;
    private String[] regionList;
    private Set<String> supportedRegionSet;

    public static CountryDialog newInstance(String defaultCountry, CountryAdapterListener listener) {
        mListener = listener;
        CountryDialog p = new CountryDialog();
        Bundle b = new Bundle();
        b.putString("defaultCountry", defaultCountry);
        p.setArguments(b);
        return p;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Holo_Light);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Arguments are read here because the dialog is created before onCreateView, which passes
        // mDefaultCountry to the adapter.
        Bundle b = getArguments();
        if (b != null) {
            mDefaultCountry = b.getString("defaultCountry");
        }
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        App.getInstance().trackScreenName("Country Selector");
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));

        View dialogView = inflater.inflate(R.layout.activity_location, null);
        mDoneBtn = (TypefaceButton) dialogView.findViewById(R.id.done_btn);
        mDoneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        mListView = (ListView) dialogView.findViewById(R.id.locationListView);

        mMobileCountryAdapter = new MobileCountryAdapter(dialogView.getContext(), mCountryList, this, mDefaultCountry);
        mListView.setAdapter(mMobileCountryAdapter);

        // Empties any rows left from an earlier view, so the task starts from an empty list.
        mCountryList.clear();

        new LoadCountryTask().execute();
        return dialogView;
    }

    @Override
    public void onCountryClicked(String countryCode, String fullDescription) {
        // The static listener is null after the process was restored; the pick is then dropped.
        if (mListener != null) {
            mListener.onCountryClicked(countryCode, fullDescription);
        }
        dismiss();
    }

    private class LoadCountryTask extends AsyncTask<Void, Void, String> {
        /**
         * Built in the background and handed to mCountryList only in onPostExecute, so the
         * adapter's list is changed on the main thread only.
         */
        ArrayList<String> countryList = new ArrayList<>();

        @Override
        protected String doInBackground(Void... voids) {
            try {
                supportedRegionSet = PhoneNumberUtil
                        .getInstance().getSupportedRegions();
                regionList = supportedRegionSet
                        .toArray(new String[supportedRegionSet.size()]);

                PhoneNumberUtil mPhoneUtil = PhoneNumberUtil
                        .getInstance();
                // Regions are sorted by code so regionList keeps one stable order.
                Arrays.sort(regionList);
                for (int i = 0; i < supportedRegionSet.size(); i++) {
                    // Each label is the region's display name in the device's display locale plus
                    // its calling code; for example, region FR with code 33 gives "France (+33)"
                    // under an English locale.
                    Locale locale = new Locale("en", regionList[i]);
                    int countryCode = mPhoneUtil
                            .getCountryCodeForRegion(locale
                                    .getCountry());

                    StringBuffer desc = new StringBuffer();
                    String displayCountry = locale
                            .getDisplayCountry();
                    desc.append(displayCountry);
                    desc.append(" " + "(+" + String.valueOf(countryCode) + ")");

                    // mDefaultCountry must be non-null and written in this exact label format to
                    // match. A null value throws here, and the catch leaves the list empty.
                    if (mDefaultCountry.equalsIgnoreCase(desc.toString())) {
                        mDefaultPos = i;
                    }

                    countryList.add(desc.toString());
                }
            } catch (Exception ie) {
                // Any failure is logged and the task still returns, so onPostExecute shows
                // whatever rows were built before it.
                Crashlytics.getInstance().core.logException(ie);
            }
            return null;
        }

        @Override
        protected void onPostExecute(String string) {

            // Hands the code-sorted region array to the adapter alongside the row labels.
            mMobileCountryAdapter.setRegionList(regionList);
            mCountryList.clear();

            // The display list is re-sorted by name, so its order can differ from the code-sorted
            // regionList; mDefaultPos is taken from the name-sorted list.
            Collections.sort(countryList, new Comparator<String>() {
                @Override
                public int compare(String s1, String s2) {
                    return s1.compareToIgnoreCase(s2);
                }
            });

            for (int i = 0; i < countryList.size(); i++) {
                // If no row matches, mDefaultPos keeps the value set in doInBackground, or 0.
                if (countryList.get(i).equalsIgnoreCase(mDefaultCountry)) {
                    mDefaultPos = i;
                }
            }

            mCountryList.addAll(countryList);
            mMobileCountryAdapter.notifyDataSetChanged();

            // Scroll a few rows above the default entry so it is not pinned to the top
            int gotoPos;
            // For example, a default at row 12 scrolls to row 7, while defaults at rows 0 to 5 are
            // selected as they are.
            if (mDefaultPos > 5) {
                gotoPos = mDefaultPos - 5;
            } else {
                gotoPos = mDefaultPos;
            }
            mListView.setSelection(gotoPos);
        }
    }
}

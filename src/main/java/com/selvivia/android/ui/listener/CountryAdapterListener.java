/*
 * Single callback contract that receives a country's name and code when an entry is clicked.
 */
package com.selvivia.android.ui.listener;

public interface CountryAdapterListener {
    void onCountryClicked(String countryName, String countryCode);
}

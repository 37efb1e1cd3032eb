package com.prirovel.mobile.verification;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Pair;

import java.util.HashMap;

/**
 * Extracts a phone number form the device. This may require
 * <uses-permission id="android.permission.READ_PHONE_STATE" />
 */
public class PhoneNumberUtils {

    /**
     * Set once by either constructor and used by every lookup. The Context constructor leaves it
     * to getSystemService's result.
     */
    TelephonyManager telephonyManager;

    /** A hashmap of the ISO2 country codes and the phone codes of each country. */
    private static final HashMap<String, String> countryCodes = new HashMap<>();
    static {
        // Filled once when the class loads and never changed afterwards. A country missing from
        // this table makes getCountryCode return "".
        countryCodes.put("AF", "93"); //Afghanistan
        countryCodes.put("AL", "355"); //Albania
        countryCodes.put("DZ", "213"); //Algeria
        countryCodes.put("AD", "376"); //Andorra
        countryCodes.put("AO", "244"); //Angola
        countryCodes.put("AQ", "672"); //Antarctica
        countryCodes.put("AR", "54"); //Argentina
        countryCodes.put("AM", "374"); //Armenia
        countryCodes.put("AW", "297"); //Aruba
        countryCodes.put("AU", "61"); //Australia
        countryCodes.put("AT", "43"); //Austria
        countryCodes.put("AZ", "994"); //Azerbaijan
        countryCodes.put("BH", "973"); //Bahrain
        countryCodes.put("BD", "880"); //Bangladesh
        countryCodes.put("BY", "375"); //Belarus
        countryCodes.put("BE", "32"); //Belgium
        countryCodes.put("BZ", "501"); //Belize
        countryCodes.put("BJ", "229"); //Benin
        countryCodes.put("BT", "975"); //Bhutan
        countryCodes.put("BO", "591"); //Bolivia
        countryCodes.put("BA", "387"); //Bosnia and Herzegovina
        countryCodes.put("BW", "267"); //Botswana
        countryCodes.put("BR", "55"); //Brazil
        countryCodes.put("BN", "673"); //Brunei
        countryCodes.put("BG", "359"); //Bulgaria
        countryCodes.put("BF", "226"); //Burkina Faso
        countryCodes.put("MM", "95"); //Burma (Myanmar)
        countryCodes.put("BI", "257"); //Burundi
        countryCodes.put("KH", "855"); //Cambodia
        countryCodes.put("CM", "237"); //Cameroon
        countryCodes.put("CA", "1"); //Canada
        countryCodes.put("CV", "238"); //Cape Verde
        countryCodes.put("CF", "236"); //Central African Republic
        countryCodes.put("TD", "235"); //Chad
        countryCodes.put("CL", "56"); //Chile
        countryCodes.put("CN", "86"); //China
        countryCodes.put("CX", "61"); //Christmas Island
        countryCodes.put("CC", "61"); //Cocos (Keeling) Islands
        countryCodes.put("CO", "57"); //Colombia
        countryCodes.put("KM", "269"); //Comoros
        countryCodes.put("CG", "242"); //Congo
        countryCodes.put("CD", "243"); //Congo, Democratic Republic of the
        countryCodes.put("CK", "682"); //Cook Islands
        countryCodes.put("CR", "506"); //Costa Rica
        countryCodes.put("HR", "385"); //Croatia
        countryCodes.put("CU", "53"); //Cuba
        countryCodes.put("CY", "357"); //Cyprus
        countryCodes.put("CZ", "420"); //Czech Republic
        countryCodes.put("DK", "45"); //Denmark
        countryCodes.put("DJ", "253"); //Djibouti
        countryCodes.put("TL", "670"); //East Timor
        countryCodes.put("EC", "593"); //Ecuador
        countryCodes.put("EG", "20"); //Egypt
        countryCodes.put("SV", "503"); //El Salvador
        countryCodes.put("GQ", "240"); //Equatorial Guinea
        countryCodes.put("ER", "291"); //Eritrea
        countryCodes.put("EE", "372"); //Estonia
        countryCodes.put("ET", "251"); //Ethiopia
        countryCodes.put("FK", "500"); //Falkland Islands
        countryCodes.put("FO", "298"); //Faroe Islands
        countryCodes.put("FJ", "679"); //Fiji
        countryCodes.put("FI", "358"); //Finland
        countryCodes.put("FR", "33"); //France
        countryCodes.put("PF", "689"); //French Polynesia
        countryCodes.put("GA", "241"); //Gabon
        countryCodes.put("GM", "220"); //Gambia
        countryCodes.put("GE", "995"); //Georgia
        countryCodes.put("DE", "49"); //Germany
        countryCodes.put("GH", "233"); //Ghana
        countryCodes.put("GI", "350"); //Gibraltar
        countryCodes.put("GR", "30"); //Greece
        countryCodes.put("GL", "299"); //Greenland
        countryCodes.put("GT", "502"); //Guatemala
        countryCodes.put("GN", "224"); //Guinea
        countryCodes.put("GW", "245"); //Guinea-Bissau
        countryCodes.put("GY", "592"); //Guyana
        countryCodes.put("HT", "509"); //Haiti
        countryCodes.put("HN", "504"); //Honduras
        countryCodes.put("HK", "852"); //Hong Kong
        countryCodes.put("HU", "36"); //Hungary
        countryCodes.put("IN", "91"); //India
        countryCodes.put("ID", "62"); //Indonesia
        countryCodes.put("IR", "98"); //Iran
        countryCodes.put("IQ", "964"); //Iraq
        countryCodes.put("IE", "353"); //Ireland
        countryCodes.put("IM", "44"); //Isle of Man
        countryCodes.put("IL", "972"); //Israel
        countryCodes.put("IT", "39"); //Italy
        countryCodes.put("CI", "225"); //Ivory Coast
        countryCodes.put("JP", "81"); //Japan
        countryCodes.put("JO", "962"); //Jordan
        countryCodes.put("KZ", "7"); //Kazakhstan
        countryCodes.put("KE", "254"); //Kenya
        countryCodes.put("KI", "686"); //Kiribati
        countryCodes.put("KW", "965"); //Kuwait
        countryCodes.put("KG", "996"); //Kyrgyzstan
        countryCodes.put("LA", "856"); //Laos
        countryCodes.put("LV", "371"); //Latvia
        countryCodes.put("LB", "961"); //Lebanon
        countryCodes.put("LS", "266"); //Lesotho
        countryCodes.put("LR", "231"); //Liberia
        countryCodes.put("LY", "218"); //Libya
        countryCodes.put("LI", "423"); //Liechtenstein
        countryCodes.put("LT", "370"); //Lithuania
        countryCodes.put("LU", "352"); //Luxembourg
        countryCodes.put("MO", "853"); //Macau
        countryCodes.put("MK", "389"); //Macedonia
        countryCodes.put("MG", "261"); //Madagascar
        countryCodes.put("MW", "265"); //Malawi
        countryCodes.put("MY", "60"); //Malaysia
        countryCodes.put("MV", "960"); //Maldives
        countryCodes.put("ML", "223"); //Mali
        countryCodes.put("MT", "356"); //Malta
        countryCodes.put("MH", "692"); //Marshall Islands
        countryCodes.put("MR", "222"); //Mauritania
        countryCodes.put("MU", "230"); //Mauritius
        countryCodes.put("YT", "262"); //Mayotte
        countryCodes.put("MX", "52"); //Mexico
        countryCodes.put("FM", "691"); //Micronesia
        countryCodes.put("MD", "373"); //Moldova
        countryCodes.put("MC", "377"); //Monaco
        countryCodes.put("MN", "976"); //Mongolia
        countryCodes.put("ME", "382"); //Montenegro
        countryCodes.put("MA", "212"); //Morocco
        countryCodes.put("MZ", "258"); //Mozambique
        countryCodes.put("NA", "264"); //Namibia
        countryCodes.put("NR", "674"); //Nauru
        countryCodes.put("NP", "977"); //Nepal
        countryCodes.put("NL", "31"); //Netherlands
        countryCodes.put("AN", "599"); //Netherlands Antilles
        countryCodes.put("NC", "687"); //New Caledonia
        countryCodes.put("NZ", "64"); //New Zealand
        countryCodes.put("NI", "505"); //Nicaragua
        countryCodes.put("NE", "227"); //Niger
        countryCodes.put("NG", "234"); //Nigeria
        countryCodes.put("NU", "683"); //Niue
        countryCodes.put("KP", "850"); //North Korea
        countryCodes.put("NO", "47"); //Norway
        countryCodes.put("OM", "968"); //Oman
        countryCodes.put("PK", "92"); //Pakistan
        countryCodes.put("PW", "680"); //Palau
        countryCodes.put("PA", "507"); //Panama
        countryCodes.put("PG", "675"); //Papua New Guinea
        countryCodes.put("PY", "595"); //Paraguay
        countryCodes.put("PE", "51"); //Peru
        countryCodes.put("PH", "63"); //Philippines
        countryCodes.put("PN", "870"); //Pitcairn Islands
        countryCodes.put("PL", "48"); //Poland
        countryCodes.put("PT", "351"); //Portugal
        countryCodes.put("PR", "1"); //Puerto Rico
        countryCodes.put("QA", "974"); //Qatar
        countryCodes.put("RO", "40"); //Romania
        countryCodes.put("RU", "7"); //Russia
        countryCodes.put("RW", "250"); //Rwanda
        countryCodes.put("BL", "590"); //Saint Barthelemy
        countryCodes.put("WS", "685"); //Samoa
        countryCodes.put("SM", "378"); //San Marino
        countryCodes.put("ST", "239"); //Sao Tome and Principe
        countryCodes.put("SA", "966"); //Saudi Arabia
        countryCodes.put("SN", "221"); //Senegal
        countryCodes.put("RS", "381"); //Serbia
        countryCodes.put("SC", "248"); //Seychelles
        countryCodes.put("SL", "232"); //Sierra Leone
        countryCodes.put("SG", "65"); //Singapore
        countryCodes.put("SK", "421"); //Slovakia
        countryCodes.put("SI", "386"); //Slovenia
        countryCodes.put("SB", "677"); //Solomon Islands
        countryCodes.put("SO", "252"); //Somalia
        countryCodes.put("ZA", "27"); //South Africa
        countryCodes.put("KR", "82"); //South Korea
        countryCodes.put("ES", "34"); //Spain
        countryCodes.put("LK", "94"); //Sri Lanka
        countryCodes.put("SH", "290"); //Saint Helena
        countryCodes.put("PM", "508"); //Saint Pierre and Miquelon
        countryCodes.put("SD", "249"); //Sudan
        countryCodes.put("SR", "597"); //Suriname
        countryCodes.put("SZ", "268"); //Swaziland
        countryCodes.put("SE", "46"); //Sweden
        countryCodes.put("CH", "41"); //Switzerland
        countryCodes.put("SY", "963"); //Syria
        countryCodes.put("TW", "886"); //Taiwan
        countryCodes.put("TJ", "992"); //Tajikistan
        countryCodes.put("TZ", "255"); //Tanzania
        countryCodes.put("TH", "66"); //Thailand
        countryCodes.put("TG", "228"); //Togo
        countryCodes.put("TK", "690"); //Tokelau
        countryCodes.put("TO", "676"); //Tonga
        countryCodes.put("TN", "216"); //Tunisia
        countryCodes.put("TR", "90"); //Turkey
        countryCodes.put("TM", "993"); //Turkmenistan
        countryCodes.put("TV", "688"); //Tuvalu
        countryCodes.put("AE", "971"); //United Arab Emirates
        countryCodes.put("UG", "256"); //Uganda
        countryCodes.put("GB", "44"); //United Kingdom
        countryCodes.put("UA", "380"); //Ukraine
        countryCodes.put("UY", "598"); //Uruguay
        countryCodes.put("US", "1"); //USA
        countryCodes.put("UZ", "998"); //Uzbekistan
        countryCodes.put("VU", "678"); //Vanuatu
        countryCodes.put("VA", "39"); //Vatican City
        countryCodes.put("VE", "58"); //Venezuela
        countryCodes.put("VN", "84"); //Vietnam
        countryCodes.put("WF", "681"); //Wallis and Futuna
        countryCodes.put("YE", "967"); //Yemen
        countryCodes.put("ZM", "260"); //Zambia
        countryCodes.put("ZW", "263"); //Zimbabwe
    }

    /**
     * Constructor
     * @param context An instance of Context
     */
    public PhoneNumberUtils(final Context context) {
        // Only the TELEPHONY_SERVICE system service is fetched here; the Context reference itself
        // is not kept.
        this.telephonyManager = (TelephonyManager) context.
                getSystemService(Context.TELEPHONY_SERVICE);

    }

    /**
     * Lets callers supply the TelephonyManager directly instead of obtaining it from a Context.
     */
    public PhoneNumberUtils(TelephonyManager telephonyManager) {
        this.telephonyManager = telephonyManager;
    }

    /**
     * Returns whether the device has an assigned phone number.
     *
     * @return boolean <code>true</code> if a number is present, <code>false</code> otherwise
     */
    public boolean deviceHasPhoneNumber() {
        // Only checks that line 1 reports a non-empty value. The digits are not validated, so a
        // number made of separators alone still counts as present.
        String deviceReportedRegionalPhoneNumber = this.telephonyManager.getLine1Number();
        return deviceReportedRegionalPhoneNumber != null && !deviceReportedRegionalPhoneNumber.isEmpty();
    }

    /**
     * Uses the TelephonyManager of the device and extracts the needed data
     * This function expects the required permissions are granted and that
     * this device actually has a telephony radio.
     * @return a pair of the phone code, and number.
     */
    public Pair<String, String> getSeparatedPhoneNumberPair() {
        // The pair is (dialling code, number without that code). For example, ("1", "5551234567").
        // Each part reads the TelephonyManager separately, so both values come from two separate
        // queries.
        return Pair.create(this.getCountryCode(), this.getRegionalPhoneNumber());
    }

    /**
     * Uses the TelephonyManager of the device and extracts the phone number.
     * This function expects the required permissions are granted and that
     * this device actually has a telephony radio.
     * @return an empty string if no phone number is found
     *         the phone number as a String otherwise
     */
    public String getRegionalPhoneNumber() {
        // getLine1Number may return null or "" when the SIM or carrier does not expose the number.
        // Both cases are handled below.
        String deviceReportedRegionalPhoneNumber = this.telephonyManager.getLine1Number();

        // The empty-number result is "", never null, so callers can concatenate it without a null
        // check.
        if (deviceReportedRegionalPhoneNumber == null || deviceReportedRegionalPhoneNumber.isEmpty()) {
            return "";
        }

        //Remove non-digits
        final String regionalPhoneNumber = deviceReportedRegionalPhoneNumber.replaceAll("[^\\d.]", "");

        //On anything but CDMA, a leading country code is stripped when the number starts with it.
        return (Boolean.valueOf(telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA)
                && regionalPhoneNumber.startsWith(this.getCountryCode())) ?
                //Strip the leading country code from the number.
                regionalPhoneNumber.substring(this.getCountryCode().length()) :
                //On CDMA the number is returned as reported.
                regionalPhoneNumber;
    }

    /**
     * Uses the TelephonyManager of the device and extracts the phone country code.
     * On CDMA phones the SIM country is used, otherwise the network country.
     *
     * This function expects the required permissions are granted and that
     * this device actually has a telephony radio.
     *
     * @return Returns an empty string if nothing is found,
     *      otherwise returns the phone code.
     */
    public String getCountryCode() {

        // CDMA devices use the SIM country ISO, and all other phone types use the network country
        // ISO. The same phone-type test in getRegionalPhoneNumber decides whether a code is
        // stripped, so the two methods stay in step.
        final String countryISO2 = (this.telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) ?
                this.telephonyManager.getSimCountryIso() :
                this.telephonyManager.getNetworkCountryIso();

        // A null ISO value or an unknown country both give "". The lookup is case-insensitive
        // because of toUpperCase: "us" and "US" both give "1".
        return (countryISO2 != null) ?
                //retrieves the country code from the above hashmap
                this.countryCodes.get(countryISO2.toUpperCase()) == null ?
                        "" :
                        this.countryCodes.get(countryISO2.toUpperCase())
                :
                "";
    }


    /**
     * Uses the PhoneNumberUtils functions and concatenates them.
     * This function expects the required permissions are granted and that
     * this device actually has a telephony radio.
     * @return A combined string of the countryCode and phone number.
     */
    public String getCombinedCountryCodePhoneNumber() {
        // Result is the dialling code followed by the regional digits, with no '+' or separator.
        // Example: "1" + "5551234567" gives "15551234567". If both parts are "", the result is "".
        return this.getCountryCode() + this.getRegionalPhoneNumber();
    }
}

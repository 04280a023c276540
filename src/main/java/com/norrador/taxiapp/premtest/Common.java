package com.norrador.taxiapp.premtest;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Address;
import android.os.Bundle;
import android.os.Environment;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.norrador.taxiapp.premium.data.CouponData;
import com.norrador.taxiapp.premium.data.FleetData;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

// Common is a singleton class that contains common variables and methods

public final class Common {

    // contains common strings & characters
    public static final String RESET = "RESET";
    public static final String NOT_AVAILALBE = "N/A";
    public static final String EMPTY_STRING = "";
    public static final String SPACE = " ";

    // various intent extra strings available for use
    public static final String INTENT_EXTRA_TRIP_NBR = "com.norrador.taxiapp.tripnbr";
    public static final String INTENT_EXTRA_COUPON = "com.norrador.taxiapp.coupon";
    public static final String INTENT_EXTRA_FLEET_ID = "com.norrador.taxiapp.fleetid";
    public static final String INTENT_EXTRA_ACCOUNT = "com.norrador.taxiapp.account";
    public static final String INTENT_EXTRA_CREDIT_CARD = "com.norrador.taxiapp.creditcard";
    public static final String INTENT_EXTRA_PAID = "com.norrador.taxiapp.paid";
    public static final String INTENT_EXTRA_ADDR = "com.norrador.taxiapp.addr";
    public static final String INTENT_EXTRA_PKUP_ADDR = "com.norrador.taxiapp.pkupaddr";
    public static final String INTENT_EXTRA_DROP_ADDR = "com.norrador.taxiapp.dropaddr";
    public static final String INTENT_EXTRA_FARE = "com.norrador.taxiapp.fare";
    public static final String INTENT_EXTRA_DATE = "com.norrador.taxiapp.date";
    public static final String INTENT_EXTRA_MAP_DATA = "com.norrador.taxiapp.mapdata";
    public static final String INTENT_EXTRA_REG_DATA = "com.norrador.taxiapp.regdata";
    public static final String INTENT_EXTRA_TITLE = "com.norrador.taxiapp.title";
    public static final String INTENT_EXTRA_SERVER_IP = "com.norrador.taxiapp.serverip";
    public static final String INTENT_EXTRA_FORCE_UPDATE = "com.norrador.taxiapp.forceupdate";
    public static final String INTENT_EXTRA_HIDE_CHECK_BOX = "com.norrador.taxiapp.hidecheckbox";
    public static final String INTENT_EXTRA_HIDE_NAV_MENU = "com.norrador.taxiapp.hidenavmenu";
    public static final String INTENT_EXTRA_ALLOW_SELECT = "com.norrador.taxiapp.allowselect";
    public static final String INTENT_EXTRA_SHOW_MAP = "com.norrador.taxiapp.showmap";
    public static final String INTENT_EXTRA_SHOW_TRIP = "com.norrador.taxiapp.showtrip";

    // meters per second to miles per hour conversion factor
    public static final float MPS_TO_MPH = 2.237f;

    // use the following server IP address for testing only
    public static final String SERVER_IP_TEST = "192.168.198.11";

    // central server address
    // production address
    public static final String SERVER_IP = "203.0.113.10";

    // the following server addresses are for the customized web services
    public static final String SERVER_IP_TGI = "203.0.113.20";
    public static final String SERVER_IP_BNL = "services-b.example";

    // fleet ids that belong to the TGI builds
    public static final String TGI_FLEETS = "R,P,K,Y,B";

    // dimmed screen brightness factor (range of 0 to 1)
    private static final float DIM_VALUE = 0.3f;

    // date, time and money format strings
    private static final String FORMAT_TIME = "%tI:%tM %Tp";
    private static final String FORMAT_TIME_LONG = "%tI:%tM:%tS %Tp";
    private static final String FORMAT_TIME_24 = "%tR";
    private static final String FORMAT_DATE_TIME = "%tF  %tI:%tM %Tp";
    private static final String FORMAT_DATE_TIME_24 = "%tF %tR";
    private static final String FORMAT_US_DATE = "MM/dd/yyyy";
    private static final String FORMAT_DATE_TIME_24_LONG = "%tF %tT";
    private static final String FORMAT_MONEY = "%.2f";
    private static final String FORMAT_MONEY_WITH_SIGN = "$%.2f";
    private static final String URL_PHONE_WS = "http://%s/Phone_websvcs/iPhone/";
    private static final String URL_HTTPS = "https://premium-ws.example/4MyCabPremium_websvcs/Service.asmx/";
    private static final String URL_HTTPS_TEST = "https://192.168.198.11/4MyCabPremium_websvcs/Service.asmx/";
    private static final String FORMAT_DATE_TO_JSON = "/Date(%tQ%tz)/"; // milliseconds since epoch (tQ) followed by zone offset (tz)
    private static final double EARTH_RADIUS = 3958.7559; // in miles

    private static final int LOG_LENGTH = 20000;  // max length of total log
    private static final String APP_NAME = "4MyCabPremium";  // constant for debug output

    public static boolean SHOW_ACTIVE_TRIP = false; // if true, show active trip after login
    public static String DEVICE_PHONE_NBR = "";   // cellular device phone number (if any)

    private static Common _instance = null;

    private ArrayList<CouponData> _coupons;
    private ArrayList<CouponData> _buildIdCoupons;

    private static String _log = "";  // string containing log
    private long _lastCouponUpdate;


    private Common() {

        _coupons = new ArrayList<CouponData>(5);
        _buildIdCoupons = null;
        _lastCouponUpdate = 0L;
    }

    /**
     * The instance is created on first call and reused after that.
     */
    public static Common getInstance() {
        if (_instance == null) {
            _instance = new Common();
        }

        return _instance;
    }

    /**
     * Moves along a great circle from curLoc. Direction is in degrees clockwise from north, and
     * distance is converted to an angle by dividing by EARTH_RADIUS. A zero or negative distance
     * returns (0, 0), not curLoc.
     */
    public static LatLng calculateNewLocWithSpeedAndDir(LatLng curLoc, int mph,
                                                        int directionInDegrees, int timeElapsedInSeconds) {

        double lat2 = 0;    //the lat to calculate
        double lon2 = 0;    //the lon to calculate

        double lat1;    //the starting lat (radians)
        double lon1;    //the starting lon (radians)

        //distance travelled in miles
        double distance = (double) (mph * timeElapsedInSeconds);
        // mph * seconds is int arithmetic and is done before this division. Example: 30 mph for
        // 120 s gives 3600 / 3600 = 1.0 mile.
        distance = distance / 3600.0;       //convert seconds to hours

        if (distance > 0) {

            //coming in as degrees, convert to radians
            double tc = Math.toRadians(directionInDegrees);

            //convert the starting coordinate to radians
            lat1 = Math.toRadians(curLoc.latitude);
            lon1 = Math.toRadians(curLoc.longitude);

            lat2 = Math.asin(Math.sin(lat1) * Math.cos(distance / Common.EARTH_RADIUS) + Math.cos(lat1) * Math.sin(distance / Common.EARTH_RADIUS) * Math.cos(tc));
            lon2 = lon1 + Math.atan2(Math.sin(tc) * Math.sin(distance / Common.EARTH_RADIUS) * Math.cos(lat1), Math.cos(distance / Common.EARTH_RADIUS) - Math.sin(lat1) * Math.sin(lat2));

            lat2 = Math.toDegrees(lat2);
            lon2 = Math.toDegrees(lon2);
        }

        // Longitude is not wrapped here. The LatLng constructor wraps it into [-180, 180) and
        // clamps latitude to [-90, 90].
        return new LatLng(lat2, lon2);
    }

    /**
     * Expects "/Date(<millis><+offset or -offset>)/". matches() must run before group(3), and a
     * string of any other shape makes group(3) throw IllegalStateException. Example:
     * "/Date(1500000000000-0500)/" gives tzone "-0500" and millis "1500000000000".
     */
    public static Calendar convertJsonDate(String rawDate) {
        // JSON date string is like: /Date(<milliseconds><+offset or -offset>)/

        Matcher m;

        // since pattern matches entire string, match it all
        Pattern pattern = Pattern.compile("\\/(Date\\((-?\\d+)([+-].*)?\\))\\/");
        // A '+' or '-' offset goes into group 3. A string with no offset leaves group 3 null, so the
        // zone id becomes "GMTnull", which TimeZone.getTimeZone treats as unknown and maps to GMT.
        m = pattern.matcher(rawDate);
        m.matches();

        // get the time zone
        String tzone = m.group(3);
        // strip out time zone and slashes
        String result = m.replaceAll("$2");

        Calendar gc = new GregorianCalendar(Locale.US);

        // the time zone group already contains its sign
        gc.setTimeZone(TimeZone.getTimeZone("GMT" + tzone));
        // replaceAll("$2") swaps the whole match for group 2, so only the millisecond digits
        // remain. Long.valueOf throws NumberFormatException if anything else is left in it.
        gc.setTimeInMillis(Long.valueOf(result));

        return gc;
    }

    // returns darker version of specified color
    public static int colorDarker (int color, double fraction) {
        // Scales only the HSV value channel, clamped at 0. Example: value 0.8 with fraction 0.25
        // gives 0.6. HSVToColor returns an opaque color, so any input alpha is lost.
        float[] hsv = new float[3];
        int darkerColor;

        Color.colorToHSV(color, hsv);
        hsv[2] = (float) Math.max(hsv[2] * (1.0 - fraction), 0.0);
        darkerColor = Color.HSVToColor(hsv);

        return darkerColor;
    }

    // returns lighter version of specified color
    public static int colorLighter (int color, double fraction) {
        float[] hsv = new float[3];
        int lighterColor;

        Color.colorToHSV(color, hsv);
        // Value is capped at 1.0, so a color that is already at full value comes back with the
        // same hue and saturation.
        hsv[2] = (float) Math.min(hsv[2] * (1.0 + fraction), 1.0);
        lighterColor = Color.HSVToColor(hsv);

        return lighterColor;
    }

    // converts a date/time to JSON string
    public static String dateToJson(Calendar dt) {

        if (dt == null) {
            return EMPTY_STRING;
        }
        else {
            // milliseconds since epoch followed by the zone offset
            return String.format(FORMAT_DATE_TO_JSON, dt, dt);
        }
    }

    // formats a date/time to string in medium format
    public static String formatDateTime(Calendar dt) {

        if (dt == null) {
            return EMPTY_STRING;
        }
        else {
            // Every %t conversion takes its own argument, so dt is passed once per conversion in
            // the format string. Locale.US fixes AM/PM text and ASCII digits.
            return String.format(Locale.US, FORMAT_DATE_TIME, dt, dt, dt, dt);
        }
    }

    // formats a date/time to long string in 24 hour format
    public static String formatDateTime24Long(Calendar dt) {

        if (dt == null) {
            return EMPTY_STRING;
        }
        else {
            return String.format(Locale.US, FORMAT_DATE_TIME_24_LONG, dt, dt);
        }
    }

    // formats a date/time to short string in 24 hour format
    public static String formatDateTime24(Calendar dt) {

        if (dt == null) {
            return EMPTY_STRING;
        }
        else {
            return String.format(Locale.US, FORMAT_DATE_TIME_24, dt, dt);
        }
    }

    // formats a time to string
    public static String formatTime(Calendar dt) {

        if (dt == null) {
            return EMPTY_STRING;
        }
        else {
            return String.format(Locale.US, FORMAT_TIME, dt, dt, dt);
        }
    }

    // formats a time to string
    public static String formatTime24(Calendar dt) {

        if (dt == null) {
            return EMPTY_STRING;
        }
        else {
            return String.format(Locale.US, FORMAT_TIME_24, dt);
        }
    }

    // formats a time to long string
    public static String formatTimeLong(Calendar dt) {

        if (dt == null) {
            return EMPTY_STRING;
        }
        else {
            return String.format(Locale.US, FORMAT_TIME_LONG, dt, dt, dt, dt);
        }
    }

    // formats long time value
    public static String formatTimeLong(long millis) {
        // Uses the device's default time zone.
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(millis);

        return formatTimeLong(now);
    }

    // formats specified value to money string
    public static String formatMoney(double value) {
        return String.format(Locale.US, FORMAT_MONEY, value);
    }

    // formats specified value to money string with $ sign
    public static String formatMoneyWithSign(double value) {
        return String.format(Locale.US, FORMAT_MONEY_WITH_SIGN, value);
    }

    // formats specified phone nbr (in any standard format)
    public static String formatPhoneNbr(String phoneNbr) {
        String formatNbr;

        if (phoneNbr != null) {
            formatNbr = PhoneNumberUtils.formatNumber(phoneNbr);
        }
        else {
            formatNbr = EMPTY_STRING;
        }

        return formatNbr;
    }

    // format a date in US format (mm/dd/yyyy)
    public static String formatUSDate(Calendar cal) {
        // A null cal throws NullPointerException, unlike the Calendar formatters above.
        DateFormat df = new SimpleDateFormat(FORMAT_US_DATE, Locale.US);

        return df.format(cal.getTime());
    }

    // formats the specified trip nbr
    public static String formatTripNbr(int tripNbr) {
        String sTripNbr;

        sTripNbr = String.valueOf(tripNbr);
        // Keeps only the last 6 characters. Example: 12345678 shows as "345678". A negative number
        // longer than 6 characters loses its sign.
        if (sTripNbr.length() > 6) {
            sTripNbr = sTripNbr.substring(sTripNbr.length()-6);
        }

        return sTripNbr;
    }

    // this method is called to get the app's version code
    public static int getAppVersionCode(Context context) {
        PackageInfo pi;
        int versionCode = 0;

        try {
            // Returns 0 if the package lookup fails.
            pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionCode = pi.versionCode;
        }
        catch (PackageManager.NameNotFoundException e) {
            logError(e, "Common.getAppVersionCode");
        }

        return versionCode;
    }

    // this method is called to get the app's version name
    public static String getAppVersionName(Context context) {
        PackageInfo pi;
        String versionName = EMPTY_STRING;

        try {
            pi = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            versionName = pi.versionName;
        }
        catch (PackageManager.NameNotFoundException e) {
            logError(e, "Common.getAppVersionName");
        }

        return versionName;
    }

    // method returns the full address/city/state from specified Address object
    public static String getAddressCityState(Address addr) {
        StringBuilder addrStr = new StringBuilder();
        try {
            // The city/state part is appended only when a second address line exists. A null addr
            // gives "".
            if (addr != null && addr.getMaxAddressLineIndex() >= 0) {
                addrStr.append(addr.getAddressLine(0));
                if (addr.getMaxAddressLineIndex() > 0) {
                    addrStr.append(", ").append(getCityState(addr));
                }
            }
        }
        catch (Exception e1) {
            Common.logError(e1, "Common.getAddressCity");
        }
        return addrStr.toString();
    }

    // method returns the city portion of the specified Address object
    public static String getCity(Address addr) {
        String city = EMPTY_STRING;
        try {
            // An empty city/state string yields "" here.
            city = getCityState(addr).split(",")[0].trim();
        }
        catch (Exception e1) {
            Common.logError(e1, "Common.getCity");
        }
        return city;
    }

    // method returns the state portion of the specified Address object
    public static String getState(Address addr) {
        String state = EMPTY_STRING;
        try {
            // With no comma in the city/state string, index 1 throws, and the catch returns "".
            state = getCityState(addr).split(",")[1].trim();
        }
        catch (Exception e1) {
            Common.logError(e1, "Common.getState");
        }
        return state;
    }

    // method returns the city/state portion from specified Address object
    public static String getCityState(Address addr) {
        String csz = EMPTY_STRING;
        try {
            if (addr != null && addr.getMaxAddressLineIndex() > 0) {
                String s = addr.getAddressLine(1);
                if (s != null) {
                    csz = s;  // this contains city, state and zip
                    // now remove zip portion of string
                    String zip = addr.getPostalCode();
                    if (zip != null && zip.length() > 0) {
                        int i = s.indexOf(zip);
                        if (i != -1) {
                            // i-1 also drops the separator before the zip. Example: "Chicago, IL
                            // 60601" with zip "60601" gives "Chicago, IL". A zip at index 0 throws
                            // here, and the catch returns the full unstripped line.
                            csz = s.substring(0, i-1);
                        }
                    }
                }
            }
        }
        catch (Exception e1) {
            Common.logError(e1, "Common.getCityState");
        }
        return csz;
    }

    // retrieves the base web service URL
    public static String getBaseWSUrl(String serverIP) {

        return ( String.format(URL_PHONE_WS, serverIP) );
    }

    // retrieves the web service URL for the central server
    public static String getCentralWSUrl() {

        return( String.format(URL_PHONE_WS, SERVER_IP) );
    }

    // method strips everything out of string except digits
    public static String getDigits(String input) {
        StringBuilder sb = new StringBuilder();
        // Null input throws NullPointerException.
        int len = input.length();

        for (int i=0; i<len; i++) {
            if (Character.isDigit(input.charAt(i))) {
                sb.append(input.charAt(i));
            }
        }
        return sb.toString();
    }

    public static Typeface getCustomTypeFace(Context context, Typeface typeface) {

        Typeface customTypeFace;

        if (typeface == null) {
            customTypeFace = Typeface.createFromAsset(context.getAssets(), "fonts/Avenir-Book.ttf");
        }
        else {
            if (typeface.isBold() && typeface.isItalic()) {
                customTypeFace = Typeface.createFromAsset(context.getAssets(), "fonts/Avenir-MediumOblique.ttf");
            }
            else if (typeface.isBold()) {
                customTypeFace = Typeface.createFromAsset(context.getAssets(), "fonts/Avenir-Medium.ttf");
            }
            else if (typeface.isItalic()) {
                customTypeFace = Typeface.createFromAsset(context.getAssets(), "fonts/Avenir-BookOblique.ttf");
            }
            else {
                customTypeFace = Typeface.createFromAsset(context.getAssets(), "fonts/Avenir-Book.ttf");
            }
        }

        return customTypeFace;
    }

    // method determines appropriate secure web service URL
    public static String getSecureWSUrl() {
        return ( URL_HTTPS );
    }

    // retrieves list of any hard-coded cities for current build
    public static String[] getHardCodedCities() {
        String[] cities = null;  // returns null in most cases
        if (isODOBuild()) {
            cities = new String[] { "Chicago and Vicinity" };
        }

        return cities;
    }

    // returns the hard-coded fleet for current build, null for all others
    public static String getHardCodedFleet() {
        String fleet = null;
        if ( isODOBuild() ) {
            // ODO builds use the flavor name itself as the fleet id.
            fleet = BuildConfig.FLAVOR;
        }
        else if ( is4MyCabRedTopBuild() ) {
            fleet = "R";
        }
        else if ( isFairfaxRedTopBuild() ) {
            fleet = "B";
        }
        else if ( isFairfaxYellowBuild() ) {
            fleet = "Y";
        }

        return fleet;
    }

    // the following methods determine which flavor the current build is
    public static boolean isASCBuild() {
        return( BuildConfig.FLAVOR.equals("ASC") );
    }

    public static boolean isBNLBuild() {
        return ( BuildConfig.FLAVOR.equals("4MyCabFL") );
    }

    public static boolean isCommodoreBuild() {
        return( BuildConfig.FLAVOR.equals("Commodore") );
    }

    public static boolean isODOBuild() {
        return( BuildConfig.FLAVOR.equals("ODO") );
    }

    public static boolean isTGIBuild() {
        return( isTGISelectBuild() || is4MyCabRedTopBuild() || isFairfaxRedTopBuild() || isFairfaxYellowBuild() );
    }

    public static boolean isTGISelectBuild() {
        return( isRedTopSelectBuild() || isRedSelectBuild() || isYellowSelectBuild() );
    }

    public static boolean isRedTopSelectBuild() {
        return( BuildConfig.FLAVOR.equals("RedTop") );
    }

    public static boolean isRedSelectBuild() {
        return( BuildConfig.FLAVOR.equals("RedSelect") );
    }

    public static boolean isYellowSelectBuild() {
        return( BuildConfig.FLAVOR.equals("YellowSelect") );
    }

    public static boolean is4MyCabRedTopBuild() {
        return( BuildConfig.FLAVOR.equals("4MyCabRedTop") );
    }

    public static boolean isFairfaxRedTopBuild() {
        return( BuildConfig.FLAVOR.equals("FairfaxRedTop") );
    }

    public static boolean isFairfaxYellowBuild() {
        return( BuildConfig.FLAVOR.equals("FairfaxYellow") );
    }

    public static boolean isRideUnitedBuild() {
        return( BuildConfig.FLAVOR.equals("RideUnited") );
    }

    // method determines whether specified fleet is in TGI_FLEETS (false unless isTGIBuild())
    public static boolean isTGIFleet(String fleet) {
        // Matching is a substring test on TGI_FLEETS, so this is meant for single-letter fleet
        // ids. A null fleet throws inside a TGI build.
        return( isTGIBuild() && TGI_FLEETS.contains(fleet) );
    }

    // converts keypad letters to digits and strips separators from phone number
    public static String phoneNbrStripExtra(String phoneNbr) {

        if (phoneNbr != null) {
            // Letters must become digits before stripping, because stripSeparators keeps only
            // dialable characters and would drop letters. Example: "1-800-FLOWERS" becomes
            // "18003569377". Null is returned as null.
            phoneNbr = PhoneNumberUtils.stripSeparators(
                    PhoneNumberUtils.convertKeypadLettersToDigits(phoneNbr));
        }

        return phoneNbr;
    }

    // method pads the specified string with spaces
    public static String padString(String text, int length) {
        StringBuilder sb = new StringBuilder();
        int i, j, k;

        if (text != null) {
            try {
                i = text.length();
                if (i < length) {
                    k = length - i;
                    // k / 2 is integer division, so the odd extra space goes on the left. Example:
                    // "abc" padded to 8 gives 3 spaces, "abc", 2 spaces. Null text gives "", and
                    // text at or over length is returned as is.
                    j = Math.round(k / 2);
                    k = k - j;
                    for (i=0; i<k; i++) {
                        sb.append(SPACE);
                    }
                    sb.append(text);
                    for (i=0; i<j; i++) {
                        sb.append(SPACE);
                    }
                }
                else {
                    sb.append(text);
                }
            }
            catch (Exception e2) {
                Common.logError(e2, "Common.padString");
            }
        }

        return sb.toString();
    }

    // method parses specified JSON formatted string into FleetData objects
    // and returns collection of found bookable objects
    public static ArrayList<FleetData> parseFleets(String fleetsJson) {

        ArrayList<FleetData> fleets = new ArrayList<FleetData>();

        try {
            // Null input throws, and the catch returns an empty list. An entry that fails to parse
            // stops the loop, but the bookable fleets found before it are kept.
            if (fleetsJson.trim().length() > 0) {
                JSONArray jArray = new JSONArray(fleetsJson);
                int count = jArray.length();
                for (int i = 0; i < count; i++) {
                    JSONObject jObj = jArray.getJSONObject(i);
                    FleetData fleet = FleetData.parseData(jObj);
                    if (fleet.isBookable()) {
                        fleets.add(fleet);
                    }
                }
            }
        }
        catch (Exception e) {
            logError(e, "Common.parseFleets");
        }

        return fleets;
    }

    // method converts the place prediction autocomplete object to an Android Address object
    public static Address placeToAddress(Place place) {
        Address addr = null;
        try {
            String[] addrStrings = place.getAddress().toString().split(",");
            // Needs at least four comma parts, counted from the end: city is third from last,
            // "state zip" second from last, and the last is skipped. Fewer parts return null. An
            // exception after the Address is created returns it partly filled, not null.
            if (addrStrings.length >= 4) {
                addr = new Address(Locale.getDefault());
                // first item should be address
                String s = addrStrings[0];
                // check for a hyphenated house number
                int ix = s.indexOf('-');
                // Handles a hyphenated house number such as "12-34 Main St". The part before the
                // hyphen becomes the sub-thoroughfare, and the line becomes "12 Main St". A hyphen
                // at the end of the string makes charAt throw.
                if (ix > 0 && Character.isDigit(s.charAt(ix-1)) && Character.isDigit(s.charAt(ix+1))) {
                    addr.setSubThoroughfare(s.substring(0, ix).trim());
                    s = s.substring(ix+1).trim();
                    ix = s.indexOf(' ');
                    if (ix > 0) {
                        s = addr.getSubThoroughfare() + s.substring(ix);
                    }
                }
                addr.setAddressLine(0, s);
                // third to last item should be city
                String city = addrStrings[addrStrings.length-3].trim();
                // and next to last item should be state and zip
                String[] stz = addrStrings[addrStrings.length-2].trim().split(" ");
                // we're only going to use state
                String state = stz[0];
                if (stz.length > 1) {
                    // set zip if present in string
                    addr.setPostalCode(stz[1]);
                }
                addr.setAddressLine(1, city + ", " + state);
                addr.setLatitude(place.getLatLng().latitude);
                addr.setLongitude(place.getLatLng().longitude);
            }
        }
        catch (Exception e) {
            logError(e, "Common.placeToAddress");
        }
        return addr;
    }

    // method returns true if specified coordinates are within bounds of specified view
    public static boolean pointWithinView(View view, float x, float y) {
        try {
            int width = view.getWidth();
            int height = view.getHeight();
            // Coordinates are in the view's own space. Points on the edges, including 0, count as
            // outside.
            if (x > 0 && x < width && y > 0 && y < height) {
                return true;
            }
        }
        catch (Exception e1) {
            logError(e1, "Common.pointWithinView");
        }
        return false;
    }

    // method to provide rounding of doubles to currency
    public static double roundMoney(double value) {
        String stringValue;

        // quick and dirty method to avoid complex rounding techniques
        stringValue = String.format(Locale.US, FORMAT_MONEY, value);

        // Locale.US keeps '.' as the decimal separator, so parseDouble can read the string back.
        // Rounds to 2 places, e.g. 1.006 becomes 1.01.
        return Double.parseDouble(stringValue);
    }

    // method to return a 4 digit code based on string value (not necessarily secure)
    public static String stringToCode(String text) {
        int len;
        int code;

        code = 0;
        len = text.length();
        for(int i=0; i<len; i++) {
            // Each char code is weighted by its 1-based position. Example: "AB" gives 65*1 + 66*2
            // = 197, formatted as "0197". The int sum is non-negative only while it does not
            // overflow. Null text throws.
            code += ((int) text.charAt(i) * (i+1));
        }
        code %= 10000;  // take last 4 digits

        return(String.format(Locale.US, "%04d", code));
    }

    // returns the specified log content (if any)
    public static String getLog() {
        return(_log);
    }

    // logs the specified byte array as hex values
    public static void logData(byte[] data) {
        logData(data, false);
    }
    public static void logData(byte[] data, boolean bAddToLog) {
        try {
            int i;
            StringBuilder sb = new StringBuilder(100);
            for(i=0; i<data.length; i++) {
                // & 0xFF prints bytes as unsigned, so -1 shows as "FF " rather than a
                // sign-extended value. A null array is caught and only noted in logcat.
                sb.append(String.format("%02X ", data[i] & 0xFF));
            }
            Log.d(APP_NAME, sb.toString());

            if (bAddToLog) {
                addToLog(sb.toString());
            }
        }
        catch (Exception e) {
            Log.e(APP_NAME,"Error in Common.logData");
        }
    }

    // logs detail info for specified exception
    public static void logError(Exception e, String source) {
        try {
            String msg = "Error in " + source + ": " + e.toString();
            Log.e(APP_NAME, msg);
            addToLog(msg);
        }
        catch (Exception e2) {
            Log.e(APP_NAME,"Error in Common.logError");
        }
    }

    // message logging is disabled
    public static void logMessage(String message) {
    }

    public static void logFirebaseSelectEvent(FirebaseAnalytics firebase, String id, String contentType) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, id);
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, contentType);
        firebase.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    // outputs log to file
    public static String saveLogToFile() {

        String status;
        try {

            // if external storage is not available, make note
            String state = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(state))  {

                // save log to file
                if (_log.length() > 0) {
                    // get current date and time
                    Calendar now = Calendar.getInstance();

                    // save to log directory
                    File baseFile = Environment.getExternalStorageDirectory();
                    File logFile = new File(baseFile.getPath(), "logs");
                    if (!logFile.exists()) {
                        if ( logFile.mkdir() ) {
                            Common.logMessage("Created logs folder...");
                        }
                        else {
                            Common.logMessage("Failed to create logs folder...");
                        }
                    }

                    // use date and time as file name
                    state = String.format(Locale.US, "%tF_%tT.log", now, now);
                    // ':' and '-' in the name become '_', giving the form yyyy_MM_dd_HH_mm_ss.log.
                    state = state.replace('-', '_').replace(':', '_');
                    logFile = new File(logFile, state);

                    // If the logs folder could not be created, this throws. The catch turns that
                    // into the error status.
                    FileOutputStream fileOut = new FileOutputStream(logFile);
                    try {
                        fileOut.write(_log.getBytes());
                    }
                    finally {
                        fileOut.close();
                    }

                    status = "Log successfully saved to file.";
                }
                else {
                    status = "Nothing to save to log.";
                }
            }
            else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                status = "Unable to save log, external storage is Read Only.";
            }
            else {
                status = "Unable to save log, external storage is not available.";
            }

        }
        catch (Exception e) {
            status = "An error occurred while trying to save log to file.";
            logError(e, "Common.saveLogToFile");
        }

        return(status);
    }

    // dims or restores the specified activity's screen brightness
    public static void setScreenDimmed(Activity screen, boolean dim) {
        try {
            Window w = screen.getWindow();
            WindowManager.LayoutParams lp = w.getAttributes();
            if (dim) {
                lp.screenBrightness = DIM_VALUE;
            }
            else  {
                // BRIGHTNESS_OVERRIDE_NONE hands brightness back to the system setting. The change
                // takes effect only once setAttributes is called.
                lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
            }
            w.setAttributes(lp);
        }
        catch (Exception e) {
            logError(e, "Common.dimScreen");
        }
    }

    // adds specified msg to log
    private static void addToLog(String msg) {
        // get current time
        Calendar now = Calendar.getInstance();

        try {
            // add time to message
            StringBuilder message = new StringBuilder();
            message.append(String.format("%tT ", now)).append(msg);
            // Newest entry first. When the cap is hit, the tail is cut, so the oldest text is
            // dropped, possibly in the middle of a line.
            if (_log.length() > 0) {
                // newest message first, followed by the older messages
                message.append('\n').append(_log);
            }

            // limit message list to 20,000 characters
            if (message.length() > LOG_LENGTH) {
                message.delete(LOG_LENGTH, message.length());
            }

            // set log to message list
            _log = message.toString();
        }
        catch (Exception e) {
            Log.e(APP_NAME, "Error in Common.logMessage");
        }

    }

    // adds coupon data to collection
    public void addCoupon(CouponData coupon) {
        _coupons.add(coupon);
    }

    public ArrayList<CouponData> getCoupons() {
        // Returns the live list, so changes by callers change the stored coupons.
        return _coupons;
    }

    public ArrayList<CouponData> getBuildIdCoupons() {
        return _buildIdCoupons;
    }

    // method parses the specified JSON formatted string into CouponData objects
    // and adds found objects to the coupon collection
    public void parseCouponData(String couponsJson, boolean clearData) {

        try {
            if (couponsJson != null && couponsJson.length() > 0) {
                JSONArray jArray = new JSONArray(couponsJson);
                // Clearing happens only after the JSON array parsed, so malformed input keeps the
                // existing coupons. Null or empty input never clears, even when clearData is true.
                if (clearData) {
                    _coupons.clear();
                }
                int count = jArray.length();
                for (int i = 0; i < count; i++) {
                    JSONObject jObj = jArray.getJSONObject(i);
                    CouponData couponData = CouponData.parseData(jObj);
                    if (couponData != null) {
                        _coupons.add(couponData);
                    }
                }
            }
        }
        catch (Exception e1) {
            logError(e1, "Common.parseCouponData");
        }
    }

    // method parses the specified JSON formatted string into CouponData objects
    // and adds found objects to the build id coupon collection
    public void parseBuildIdCouponData(String couponsJson) {

        // The list is created before parsing, even for null, empty or invalid input. After any
        // call shouldUpdateBuildIdCoupons returns false until resetBuildIdCoupons sets the list
        // back to null.
        if (_buildIdCoupons == null) {
            _buildIdCoupons = new ArrayList<CouponData>(5);
        }
        try {
            if (couponsJson != null && couponsJson.length() > 0) {
                JSONArray jArray = new JSONArray(couponsJson);
                int count = jArray.length();
                for (int i = 0; i < count; i++) {
                    JSONObject jObj = jArray.getJSONObject(i);
                    CouponData couponData = CouponData.parseData(jObj);
                    if (couponData != null) {
                        _buildIdCoupons.add(couponData);
                    }
                }
            }
        }
        catch (Exception e1) {
            logError(e1, "Common.parseBuildIdCouponData");
        }
    }

    // clears all stored coupon data
    public void resetCouponData() {
        _coupons.clear();
        // Resetting the time to 0 makes the next shouldUpdateCoupons call return true.
        _lastCouponUpdate = 0;
    }

    public void resetBuildIdCoupons() {
        if (_buildIdCoupons != null) {
            _buildIdCoupons.clear();
            _buildIdCoupons = null;
        }
    }

    // returns true if over time limit has passed since last update
    public boolean shouldUpdateCoupons() {
        boolean update = false;
        long nowTime = System.currentTimeMillis();
        // Zero is the "never updated" marker that resetCouponData restores. A true result also
        // stamps the current time, so the caller must do the refresh when it gets true, or the
        // next one is delayed 10 minutes.
        if (_lastCouponUpdate == 0) {
            // this is first update, store time and return true
            update = true;
            _lastCouponUpdate = nowTime;
        }
        else if (nowTime - _lastCouponUpdate > 600000L) {  // 10 mins.
            update = true;
            _lastCouponUpdate = nowTime;
        }
        return update;
    }

    public boolean shouldUpdateBuildIdCoupons() {
        // Null means not yet loaded. An empty list counts as loaded.
        return _buildIdCoupons == null;
    }
}

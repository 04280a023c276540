/*
 * Wraps the app's web-service calls. Most public methods fill a format template with a base URL
 * from Common (central, per-server ip or secure) and URL-encoded arguments, then pass it to
 * sendHTTPMsg, which does a GET and turns a 200 body into a WebResponse. Three calls (add payment
 * method, delete customer, delete payment method) instead POST a form body over HTTPS with a fresh
 * TLS socket factory and return an HttpsResponse. The shared instance from getInstance keeps two
 * pieces of state across calls: the socket-closed flag read by wasSocketClosed, and the per-phone
 * codes shared by sendVerifyCode and getVerifyCode. Most failures are logged through Common and
 * show up as null, empty or error-flagged results rather than thrown exceptions.
 */
package com.norrador.taxiapp.premium.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;

import com.norrador.taxiapp.premium.data.BookTripData;
import com.norrador.taxiapp.premium.data.DBUserData;
import com.norrador.taxiapp.premium.data.GenericHTTPResponse;
import com.norrador.taxiapp.premium.data.HttpsResponse;
import com.norrador.taxiapp.premium.data.RegistrationData;
import com.norrador.taxiapp.premium.data.StreetHailData;
import com.norrador.taxiapp.premium.data.WSGenericRespData;
import com.norrador.taxiapp.premium.data.WebResponse;
import com.norrador.taxiapp.premium.firebase.MyInstanceIDService;
import com.norrador.taxiapp.premtest.BuildConfig;
import com.norrador.taxiapp.premtest.Common;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONArray;
import org.json.JSONObject;

public class WSHelper {

    // Web Service Commands
    private static final String DATA_CANCEL_CHARGE = "transId=%s";
    /**
     * The DATA_ templates are form bodies for the HTTPS POSTs, written as the request body rather
     * than appended to a URL; their single %s gets an already URL-encoded value.
     */
    private static final String DATA_CUSTOMER_ID = "custId=%s";
    private static final String DATA_DELETE_PAYMENT = "paymentId=%s";
    /**
     * Query for the Google Directions service, filled with origin then destination as four %f
     * values, so each coordinate is sent with six decimals (26.1 becomes 26.100000). Its host
     * contains "googleapi", which is what sendHTTPMsg checks to keep the reply as raw text.
     */
    private static final String GOOGLE_ROUTE_URL = "http://maps.googleapis.com/maps/api/directions/json?origin=%f,%f&destination=%f,%f&sensor=false";
    /**
     * The two values getReservation chooses between for the Platform field, depending on its
     * bPremium argument.
     */
    private static final String PLATFORM_4MYCAB = "android";
    private static final String PLATFORM_PREMUIM = "android_premium";
    private static final String UTF_8 = "UTF-8";
    /**
     * Unlike the WS_ GET templates this has no placeholders; it is appended directly to
     * Common.getSecureWSUrl() to form the POST target.
     */
    private static final String WS_ADD_PAYMENT_METHOD = "AddPaymentMethod";
    /**
     * Every GET template starts with %s for the base URL, followed by the method name and query;
     * arguments must be given to String.format in exactly the placeholder order, and a %d or %f
     * given the wrong type throws, which the callers catch and turn into a null result.
     */
    private static final String WS_ADD_PREMIUM_CUST = "%sAddPremiumCustomerJson?data=%s";
    /**
     * The platform suffix is joined at compile time, so this template and the other suffixed ones
     * take one fewer argument than their query has fields.
     */
    private static final String WS_CANCEL_TRIP = "%sCancelTrip?confirmationNumber=%d&platform=" + PLATFORM_PREMUIM;
    private static final String WS_CHECK_COUPON_CODE = "%sCheckCouponCode?code=%s&custId=%s&phoneId=%s&fleetId=%s&siteId=%s";
    private static final String WS_CHECK_VERSION_GET_MSG = "%sCheckVersionGetMsg?buildId=%s&version=%d&isAndroid=true";
    private static final String WS_CREATE_CALL_PAX_MSG = "%sCreateCallPaxMsg?vehNbr=%d&fleetId=%s";
    private static final String WS_DEL_CUSTOMER = "DeleteCustomer";
    private static final String WS_DEL_PAYMENT_METHOD = "DeletePaymentMethod";
    private static final String WS_DO_STREET_HAIL = "%sDoStreetHail?data=%s";
    /**
     * The single-fleet and multi-fleet vehicle queries share the same trailing zip, lat, lon and
     * radius arguments, so getAvailVehicles can switch templates without reordering its values.
     */
    private static final String WS_GET_AVAIL_VEH = "%sAvailVehForLoc?fleetId=%s&zip=%s&lat=%f&lon=%f&radius=%d";
    private static final String WS_GET_AVAIL_VEH_FOR_FLEETS = "%sAvailVehForFleets?fleetIds=%s&zip=%s&lat=%f&lon=%f&radius=%d";
    private static final String WS_GET_COUPONS = "%sGetCouponsJson?data=%s";
    private static final String WS_GET_COUPONS_BY_BUILD = "%sGetCouponsByBuild?data=%s";
    private static final String WS_GET_DRIVER_PIC_URL = "%sGetDriverPicURL?tripNbr=%d";
    private static final String WS_GET_FLEET_INFO = "%sGetFleetInfo?fleetId=%s";
    private static final String WS_GET_GEOCODE = "%sGetGeocodeAddresses?street=%s&city=%s&state=%s";
    private static final String WS_GET_LOC_INFO = "%sGetLocationInfo?fleetID=%s&locID=%s";
    private static final String WS_GET_PLACES = "%sGetPlaces?placeType=%s&lat=%f&lon=%f&radius=%d";
    private static final String WS_GET_PLACES_BY_NAME = "%sGetPlacesByName?name=%s&lat=%f&lon=%f";
    private static final String WS_GET_PRICING_MATRIX = "%sGetPricingMatrix?fleetIds=%s";
    private static final String WS_GET_REV_GEOCODE = "%sGetReverseGeocodeAddresses?lat=%f&lon=%f";
    private static final String WS_GET_SERVICED_CITIES = "%sGetServicedCities?buildId=%s";
    private static final String WS_GET_SITE_AND_FLEET = "%sGetSiteAndFleet?zip=%s";
    private static final String WS_GET_SITE_COUPONS = "%sGetSiteCoupons?custId=%s";
    private static final String WS_GET_SITE_FLEET = "%sGetSiteFleet?site=%s&zip=%s";
    private static final String WS_GET_STREET_HAIL_TRIP = "%sGetStreetHailTrip?uuid=%s";
    private static final String WS_INSERT_TRIP = "%sInsertTripWithData?data=%s";
    private static final String WS_RATE_DRIVER = "%sRateDriver?tripNbr=%d&rating=%d&lat=%f&lon=%f&comments=%s&platform=" + PLATFORM_PREMUIM;
    private static final String WS_REQUEST_ESTIMATE = "%sRequestEstimate?fleetID=%s&pkupStreet=%s&pkupCity=%s&pkupState=%s&pkupZip=%s&pkupLat=%f&pkupLon=%f&destStreet=%s&destCity=%s&destState=%s&destZip=%s&destLat=%f&destLon=%f";
    private static final String WS_SEND_DRV_MSG = "%sSendMsgToDriver?tripNbr=%d&msg=%s&platform=" + PLATFORM_PREMUIM;
    private static final String WS_SEND_VERIFY_CODE = "%sSendVerifyCode?phoneNbr=%s&code=%s";
    private static final String WS_SET_TRIP_DESTINATION = "%sSetTripDestination?data=%s";
    private static final String WS_SET_TRIP_PAYMENT_METHOD = "%sSetTripPaymentMethod?tripNbr=%d&paymentToken=%s";
    private static final String WS_SET_TRIP_PROMO_CODE = "%sSetTripPromoCode?tripNbr=%d&couponId=%d";
    private static final String WS_SET_TRIP_TIP = "%sSetTripTip?tripNbr=%d&tipPercent=%s&tipAmount=%s";
    private static final String WS_TEST_CONNECTION = "%sTestConnection";
    private static final String WS_TRIP_STATUS = "%sGetTripStatus?confirmationNumber=%d&platform=" + PLATFORM_PREMUIM;
    private static final String WS_UPDATE_CUSTOMER = "%sUpdatePremiumCustomer?data=%s";
    private static final String WS_VERIFY_ACCOUNT = "%sVerifyAccount?account=%s&pin=%s&phone=%s";
    private static final String WS_VERIFY_AND_CHECK_PROMO_CODE = "%sVerifyAndCheckPromoCode?code=%s&buildId=%s&custId=%s&phoneNbr=%s&fleetId=%s&siteId=%s";
    private static final String WS_VERIFY_PROMO_CODE = "%sVerifyPromoCodeReturnData?code=%s&buildId=%s&phoneNbr=%s";

    /**
     * Lazily created by getInstance and then shared, so the flag and code map below are shared by
     * every caller in the process.
     */
    private static WSHelper _instance;
    /**
     * Reset to false at the start of each sendHTTPMsg call and set when an exception message
     * contains "socket closed", so it describes only the most recent request that went through
     * sendHTTPMsg.
     */
    private boolean _bSocketClosed = false;
    /**
     * Maps a phone number string to the four-digit code sent to it; the methods here add entries
     * but none removes them, so a number keeps its first code for the life of the instance.
     */
    private final HashMap<String, String> _verifyCodes = new HashMap<String, String>();

    /**
     * Private so that the only way to get an instance is getInstance.
     */
    private WSHelper() {}

    /**
     * Creates the instance on the first call and returns the same one afterwards.
     */
    public static WSHelper getInstance() {
        if (_instance == null) {
            _instance = new WSHelper();
        }
        return _instance;
    }

    /**
     * Static GET for callers that want a GenericHTTPResponse instead of a WebResponse. Timeouts
     * are the caller's, in milliseconds. A 200 body is read by GenericHTTPResponse.inputToText. A
     * 408, 504 or socket timeout gets getErrorInstance(true, false), and an exception whose
     * message contains "socket closed" gets getErrorInstance(false, true). Any other exception
     * gets getErrorInstance(false, false). Any other status code leaves resp null, so callers must
     * handle a null result. It never touches the instance's socket-closed flag.
     */
    public static GenericHTTPResponse sendHTTPRequest(final String strUrl, final int connectTimeout, final int readTimeout) {
        GenericHTTPResponse resp = null;
        HttpURLConnection conn = null;

        try {
            Common.logMessage(strUrl);
            URL url = new URL(strUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(connectTimeout);
            conn.setReadTimeout(readTimeout);
            // getResponseCode sends the request and waits for the status, so connect and read
            // timeouts must be set before this line to apply.
            int rc = conn.getResponseCode();
            if (rc == 200) {
                resp = GenericHTTPResponse.inputToText(conn.getInputStream());
                Common.logMessage(resp.ResponseText);
            }
            else if ((rc == 408) || (rc == 504)) {
                resp = GenericHTTPResponse.getErrorInstance(true, false);
            }
        }
        catch (SocketTimeoutException te) {
            Common.logError(te, "WSHelper.sendHTTPRequest(SocketTimeout)");
            resp = GenericHTTPResponse.getErrorInstance(true, false);
        }
        catch (Exception ex) {
            // The message is checked for null first because many exceptions carry none;
            // lowercasing with Locale.US keeps the match independent of the device language.
            if ((ex.getMessage() != null) && ex.getMessage().toLowerCase(Locale.US).contains("socket closed")) {
                resp = GenericHTTPResponse.getErrorInstance(false, true);
            }
            else {
                resp = GenericHTTPResponse.getErrorInstance(false, false);
            }
            Common.logError(ex, "WSHelper.sendHTTPRequest");
        }
        finally {
            // disconnect is wrapped in its own try so that a failure while closing cannot replace
            // the response already chosen above.
            try {
                if (conn != null) {
                    conn.disconnect();
                }
            }
            catch (Exception e) {}
        }

        return resp;
    }

    /**
     * Read after a call that went through sendHTTPMsg to tell a dropped socket apart from other
     * failures; since each new request resets it, it must be read before the next call on this
     * instance.
     */
    public boolean wasSocketClosed() {
        return _bSocketClosed;
    }

    /**
     * Registers a customer on the central service: the fields are packed into a JSON object, which
     * is URL-encoded into the data parameter. The phone is sent both as Phone and as PhoneId, and
     * BuildId is a fixed string. Returns null only if building the JSON or URL throws.
     */
    public WebResponse addPremiumCustomer(RegistrationData data, String custId) {
        WebResponse resp = null;

        try {
            JSONObject obj = new JSONObject();
            obj.put("Name", data.getFullName());
            obj.put("Email", data.getEmail());
            obj.put("Phone", data.getPhone());
            obj.put("CustId", custId);
            obj.put("PhoneId", data.getPhone());
            obj.put("BuildId", "4MyCabFL");
            String url = String.format(Locale.US, WS_ADD_PREMIUM_CUST, Common.getCentralWSUrl(), URLEncoder.encode(obj.toString(), UTF_8));
            resp = sendHTTPMsg(url);
        }
        catch (Exception e) {
            Common.logError(e, "WSHelper.addPremiumCustomer");
        }

        return resp;
    }

    /**
     * Cancels a trip on the server chosen by ip; Common.getBaseWSUrl(ip) supplies the base URL,
     * and tripNbr fills the confirmationNumber %d.
     */
    public WebResponse cancelTrip(int tripNbr, String ip) {
        WebResponse resp = null;

        try {
            String url = String.format(Locale.US, WS_CANCEL_TRIP, Common.getBaseWSUrl(ip), tripNbr);
            resp = sendHTTPMsg(url);
        }
        catch (Exception e) {
            Common.logError(e, "WSHelper.cancelTrip");
        }

        return resp;
    }

    /**
     * Sends the fixed build id and BuildConfig.VERSION_CODE (an int, hence %d) to the central
     * service.
     */
    public WebResponse checkAppVersion() {
        WebResponse resp = null;

        try {
            String url = String.format(Locale.US, WS_CHECK_VERSION_GET_MSG, Common.getCentralWSUrl(), "4MyCabFL", BuildConfig.VERSION_CODE);
            resp = sendHTTPMsg(url);
        }
        catch (Exception e) {
            Common.logError(e, "WSHelper.checkAppVersion");
        }

        return resp;
    }

    public WebResponse createCallPaxMsg(int vehNbr, String fleetId, String ip) {
        WebResponse resp = null;

        try {
            String url = String.format(Locale.US, WS_CREATE_CALL_PAX_MSG, Common.getBaseWSUrl(ip), vehNbr, fleetId);
            resp = sendHTTPMsg(url);
        }
        catch (Exception e) {
            Common.logError(e, "WSHelper.createCallPaxMsg");
        }

        return resp;
    }

    /**
     * Fetches an image with a plain GET and decodes it with BitmapFactory. Returns null when the
     * connection fails or the bytes are not a decodable image, since decodeStream returns null in
     * that case. It does not use sendHTTPMsg, so no timeouts or socket-closed flag apply here.
     */
    public Bitmap downloadImage(String link) {
        Bitmap bm = null;
        HttpURLConnection http = null;

        try {
            Common.logMessage("Downloading image: " + link);
            URL url = new URL(link);
            http = (HttpURLConnection)url.openConnection();
            http.setDoInput(true);
            http.connect();
            InputStream is = http.getInputStream();
            bm = BitmapFactory.decodeStream(is);
        }
        catch (Exception e) {
            Common.logError(e, "WSHelper.downloadImage");
        }
        finally {
            if (http != null) {
                http.disconnect();
            }
        }

        return bm;
    }

    /**
     * The server comes from data.ServerIp, and the whole request object goes as URL-encoded JSON
     * from data.toJSON().
     */
    public WebResponse doStreetHail(StreetHailData data) {
        WebResponse resp = null;

        try {
            String url = String.format(Locale.US, WS_DO_STREET_HAIL, Common.getBaseWSUrl(data.ServerIp), URLEncoder.encode(data.toJSON().toString(), UTF_8));
            resp = sendHTTPMsg(url);
        }
        catch (Exception e) {
            Common.logError(e, "WSHelper.doStreetHail");
        }

        return resp;
    }

    public WebResponse getStreetHailTrip(String uuid, String ip) {
        WebResponse resp = null;

        try {
            String url = String.format(Locale.US, WS_GET_STREET_HAIL_TRIP, Common.getBaseWSUrl(ip), uuid);
            resp = sendHTTPMsg(url);
        }
        catch (Exception e) {
            Common.logError(e, "WSHelper.getStreetHailTrip");
        }

        return resp;
    }

    /**
     * For fleets where Common.isTGIFleet is true, the query asks for several fleets at once: the
     * hard-coded fleet list from Common, or "R,P,K,Y,B" when that is null. The list is
     * URL-encoded, so that default is sent as R%2CP%2CK%2CY%2CB. Other fleets use the single-fleet
     * template with fleetId unencoded.
     */
    public WebResponse getAvailVehicles(String fleetId, String zip, double lat, double lon, int radius, String ip) {
        WebResponse resp = null;

        try {
            String url;
            if (Common.isTGIFleet(fleetId)) {
                String fleets = Common.getHardCodedFleet();
                if (fleets == null) {
                    fleets = "R,P,K,Y,B";
                }
                url = String.format(Locale.US, WS_GET_AVAIL_VEH_FOR_FLEETS, Common.getBaseWSUrl(ip), URLEncoder.encode(fleets, UTF_8), zip, lat, lon, radius);
            }
            else {
                url = String.format(Locale.US, WS_GET_AVAIL_VEH, Common.getBaseWSUrl(ip), fleetId, zip, lat, lon, radius);
            }
            resp = sendHTTPMsg(url);
        }
        catch (Exception e) {
            Common.logError(e, "WSHelper.getAvailVehicles");
        }

        return resp;
    }

    /**
     * Every string argument is URL-encoded; since URLEncoder.encode throws on null, a null
     * argument ends in the catch and the method returns null without sending anything.
     */
    public WebResponse checkCouponCode(String code, String custId, String phoneId, String fleetId, String siteId, String ip) {
        WebResponse resp = null;

        try {
            String url = String.format(Locale.US, WS_CHECK_COUPON_CODE, Common.getBaseWSUrl(ip), URLEncoder.encode(code, UTF_8), URLEncoder.encode(custId, UTF_8), URLEncoder.encode(phoneId, UTF_8), URLEncoder.encode(fleetId, UTF_8), URLEncoder.encode(siteId, UTF_8));
            resp = sendHTTPMsg(url);
        }
        catch (Exception e) {
            Common.logError(e, "WSHelper.checkCouponCode");
        }

        return resp;
    }

    /**
     * With a null ip the central service is used, otherwise the server at that ip. The body
     * carries the customer and phone ids, fleet and site, the activation date formatted by
     * Common.formatDateTime, the build id, and a GetAllForBuildId flag. verifiedCodes is copied
     * into a JSON array, so an empty list is sent as [].
     */
    public WebResponse getCoupons(DBUserData user, ArrayList<String> verifiedCodes, String fleetId, String siteId, String ip) {
        WebResponse resp = null;

        try {
            JSONObject obj = new JSONObject();
            obj.put("CustId", user.getCustomerId());
            // The phone goes through Common.getDigits before being used as PhoneId, the same as in
            // getCouponsByBuildId.
            obj.put("PhoneId", Common.getDigits(user.getUserPhone()));
            obj.put("FleetId", fleetId);
            obj.put("SiteId", siteId);
            obj.put("RegisteredDate", Common.formatDateTime(user.getActivatedDT()));
            obj.put("BuildId", "4MyCabFL");
            obj.put("GetAllForBuildId", true);
            obj.put("VerifiedCodes", new JSONArray(verifiedCodes));
            String url;
            if (ip == null) {
                url = Common.getCentralWSUrl();
            }
            else {
                url = Common.getBaseWSUrl(ip);
            }
            url = String.format(Locale.US, WS_GET_COUPONS, url, URLEncoder.encode(obj.toString(), UTF_8));
            resp = sendHTTPMsg(url);
        }
        catch (Exception e) {
            Common.logError(e, "WSHelper.getCoupons");
        }

        return resp;
    }

    /**
     * Same central-or-ip choice as getCoupons, but it sends only phone, build id, activation date
     * and verified codes, with no customer, fleet or site ids.
     */
    public WebResponse getCouponsByBuildId(DBUserData user, ArrayList<String> verifiedCodes, String ip) {
        WebResponse resp = null;

        try {
            JSONObject obj = new JSONObject();
            obj.put("PhoneId", Common.getDigits(user.getUserPhone()));
            obj.put("BuildId", "4MyCabFL");
            obj.put("RegisteredDate", Common.formatDateTime(user.getActivatedDT()));
            obj.put("VerifiedCodes", new JSONArray(verifiedCodes));
            String url;
            if (ip == null) {
                url = Common.getCentralWSUrl();
            }
            else {
                url = Common.getBaseWSUrl(ip);
            }
            url = String.format(Locale.US, WS_GET_COUPONS_BY_BUILD, url, URLEncoder.encode(obj.toString(), UTF_8));
            resp = sendHTTPMsg(url);
        }
        catch (Exception e) {
            Common.logError(e, "WSHelper.getCouponsByBuildId");
        }

        return resp;
    }

    /**
     * Same central-or-ip choice as getCoupons; only the URL-encoded customer id is sent.
     */
    public WebResponse getSiteCoupons(String custId, String ip) {
        WebResponse resp = null;

        try {
            String url;
            if (ip == null) {
                url = Common.getCentralWSUrl();
            }
            else {
                url = Common.getBaseWSUrl(ip);
            }
            url = String.format(Locale.US, WS_GET_SITE_COUPONS, url, URLEncoder.encode(custId, UTF_8));
            resp = sendHTTPMsg(url);
        }
        catch (Exception e) {
            Common.logError(e, "WSHelper.getCoupons");
        }

        return resp;
    }

    public WebResponse getDriverPicURL(int tripNbr, String ip) {
        WebResponse resp = null;

        try {
            String url = String.format(Locale.US, WS_GET_DRIVER_PIC_URL, Common.getBaseWSUrl(ip), tripNbr);
            resp = sendHTTPMsg(url);
        }
        catch (Exception e) {
            Common.logError(e, "WSHelper.getDriverPicURL");
        }

        return resp;
    }

    /**
     * Pickup and drop street, city and state are URL-encoded, while fleet id and zips go in as
     * given. Coordinates fill %f with Locale.US, so they always use a dot as decimal separator
     * whatever the device locale. The server is the one stored on the trip.
     */
    public WebResponse getFareEstimate(BookTripData trip) {
        WebResponse resp = null;

        try {
            String url = String.format(Locale.US, WS_REQUEST_ESTIMATE, Common.getBaseWSUrl(trip.getServerIP()),
                    trip.getFleetId(), URLEncoder.encode(trip.getPickupStreet(), UTF_8), URLEncoder.encode(trip.getPickupCity(), UTF_8),
                    URLEncoder.encode(trip.getPickupState(), UTF_8), trip.getPickupZip(), trip.getPickupLat(), trip.getPickupLon(),
                    URLEncoder.encode(trip.getDropStreet(), UTF_8), URLEncoder.encode(trip.getDropCity(), UTF_8),
                    URLEncoder.encode(trip.getDropState(), UTF_8), trip.getDropZip(), trip.getDropLat(), trip.getDropLon());
            resp = sendHTTPMsg(url);
        }
        catch (Exception e) {
            Common.logError(e, "WSHelper.getFareEstimate");
        }

        return resp;
    }

    public WebResponse getFleetInfo(String fleetId, String ip) {
        WebResponse resp = null;

        try {
            String url = String.format(Locale.US, WS_GET_FLEET_INFO, Common.getBaseWSUrl(ip), fleetId);
            resp = sendHTTPMsg(url);
        }
        catch (Exception e) {
            Common.logError(e, "WSHelper.getFleetInfo");
        }

        return resp;
    }

    /**
     * Geocoding always goes to the central service, with street, city and state each URL-encoded.
     */
    public WebResponse getGeocodeAddr(String addr, String city, String state) {
        WebResponse resp = null;

        try {
            String url = String.format(Locale.US, WS_GET_GEOCODE, Common.getCentralWSUrl(), URLEncoder.encode(addr, UTF_8),
                    URLEncoder.encode(city, UTF_8), URLEncoder.encode(state, UTF_8));
            resp = sendHTTPMsg(url);
        }
        catch (Exception e) {
            Common.logError(e, "WSHelper.getGeocodeAddr");
        }

        return resp;
    }

    /**
     * Only locID is URL-encoded; fleetID is inserted as given.
     */
    public WebResponse getLocationInfo(String fleetID, String locID, String ip) {
        WebResponse resp = null;

        try {
            String url = String.format(Locale.US, WS_GET_LOC_INFO, Common.getBaseWSUrl(ip), fleetID, URLEncoder.encode(locID, UTF_8));
            resp = sendHTTPMsg(url);
        }
        catch (Exception e) {
            Common.logError(e, "WSHelper.getLocationInfo");
        }

        return resp;
    }

    public WebResponse getPricingMatrix(String fleetIds, String ip) {
        WebResponse resp = null;

        try {
            String url = String.format(Locale.US, WS_GET_PRICING_MATRIX, Common.getBaseWSUrl(ip), fleetIds);
            resp = sendHTTPMsg(url);
        }
        catch (Exception e) {
            Common.logError(e, "WSHelper.getPricingMatrix");
        }

        return resp;
    }

    /**
     * Books the trip. It extends the trip's own JSON with the Firebase push token, the user's
     * phone, the fixed build id and a platform of "android_premium" or "android" chosen by
     * bPremium. The result is sent URL-encoded to the server stored on the trip.
     */
    public WebResponse getReservation(BookTripData trip, String userPhone, boolean bPremium, Context context) {
        WebResponse resp = null;

        try {
            Common.logMessage("Getting cab reservation from web service...");
            JSONObject jObj = trip.toJSON();
            jObj.put("PushToken", MyInstanceIDService.getFirebaseToken(context));
            jObj.put("UserPhone", userPhone);
            jObj.put("BuildId", "4MyCabFL");
            jObj.put("Platform", bPremium ? PLATFORM_PREMUIM : PLATFORM_4MYCAB);
            String url = String.format(Locale.US, WS_INSERT_TRIP, Common.getBaseWSUrl(trip.getServerIP()), URLEncoder.encode(jObj.toString(), UTF_8));
            resp = sendHTTPMsg(url);
        }
        catch (Exception e) {
            Common.logError(e, "WSHelper.getReservation");
        }

        return resp;
    }

    /**
     * A non-empty name selects the search by name, which ignores radius. An empty name selects the
     * search by place type, sending an empty placeType with the radius. A null name throws in
     * length() and ends in the catch with a null result.
     */
    public WebResponse getPlaces(String name, double lat, double lon, int radius) {
        WebResponse resp = null;

        try {
            String url;
            if (name.length() > 0) {
                url = String.format(Locale.US, WS_GET_PLACES_BY_NAME, Common.getCentralWSUrl(), URLEncoder.encode(name, UTF_8), lat, lon);
            }
            else {
                url = String.format(Locale.US, WS_GET_PLACES, Common.getCentralWSUrl(), name, lat, lon, radius);
            }
            resp = sendHTTPMsg(url);
        }
        catch (Exception e) {
            Common.logError(e, "WSHelper.getReverseGeocode");
        }

        return resp;
    }

    /**
     * Central service lookup of addresses for a coordinate; lat and lon are formatted with six
     * decimals.
     */
    public WebResponse getReverseGeocode(double lat, double lon) {
        WebResponse resp = null;

        try {
            String url = String.format(Locale.US, WS_GET_REV_GEOCODE, Common.getCentralWSUrl(), lat, lon);
            resp = sendHTTPMsg(url);
        }
        catch (Exception e) {
            Common.logError(e, "WSHelper.getReverseGeocode");
        }

        return resp;
    }

    public WebResponse getServicedCities() {
        WebResponse resp = null;

        try {
            // Clearing the flag here, as well as inside sendHTTPMsg, means a failure while
            // building the URL leaves it false rather than holding a value from an earlier call.
            _bSocketClosed = false;
            String url = String.format(Locale.US, WS_GET_SERVICED_CITIES, Common.getCentralWSUrl(), "4MyCabFL");
            resp = sendHTTPMsg(url);
        }
        catch (Exception e) {
            Common.logError(e, "WSHelper.getServicedCities");
        }

        return resp;
    }

    public WebResponse getSiteAndFleet(String zip) {
        WebResponse resp = null;

        try {
            _bSocketClosed = false;
            String url;
            // A build where Common.isTGIBuild() is true and a hard-coded fleet is set asks one
            // fixed server for the site and fleet. Every other build asks the central service.
            if (Common.isTGIBuild() && (Common.getHardCodedFleet() != null)) {
                url = String.format(Locale.US, WS_GET_SITE_AND_FLEET, Common.getBaseWSUrl("203.0.113.10"), zip);
            }
            else {
                url = String.format(Locale.US, WS_GET_SITE_AND_FLEET, Common.getCentralWSUrl(), zip);
            }
            resp = sendHTTPMsg(url);
        }
        catch (Exception e) {
            // This catch only sees failures raised before sendHTTPMsg runs, since sendHTTPMsg
            // catches its own exceptions and sets the flag itself.
            if ((e.getMessage() != null) && e.getMessage().toLowerCase(Locale.US).contains("socket closed")) {
                _bSocketClosed = true;
            }
            Common.logError(e, "WSHelper.getSiteAndFleet");
        }

        return resp;
    }

    /**
     * Same flag handling as getSiteAndFleet; site is URL-encoded and zip is inserted as given.
     */
    public WebResponse getSiteFleet(String ip, String site, String zip) {
        WebResponse resp = null;

        try {
            _bSocketClosed = false;
            String url = String.format(Locale.US, WS_GET_SITE_FLEET, Common.getBaseWSUrl(ip), URLEncoder.encode(site, UTF_8), zip);
            resp = sendHTTPMsg(url);
        }
        catch (Exception e) {
            if ((e.getMessage() != null) && e.getMessage().toLowerCase(Locale.US).contains("socket closed")) {
                _bSocketClosed = true;
            }
            Common.logError(e, "WSHelper.getSiteFleet");
        }

        return resp;
    }

    public WebResponse getTripStatus(int tripNbr, String ip) {
        WebResponse resp = null;

        try {
            String url = String.format(Locale.US, WS_TRIP_STATUS, Common.getBaseWSUrl(ip), tripNbr);
            resp = sendHTTPMsg(url);
        }
        catch (Exception e) {
            Common.logError(e, "WSHelper.getTripStatus");
        }

        return resp;
    }

    /**
     * The message text is URL-encoded so spaces and symbols survive in the query string.
     */
    public WebResponse sendDriverMsg(int tripNbr, String msg, String ip) {
        WebResponse resp = null;

        try {
            String url = String.format(Locale.US, WS_SEND_DRV_MSG, Common.getBaseWSUrl(ip), tripNbr, URLEncoder.encode(msg, UTF_8));
            resp = sendHTTPMsg(url);
        }
        catch (Exception e) {
            Common.logError(e, "WSHelper.sendDriverMsg");
        }

        return resp;
    }

    /**
     * Sends the rating over its own connection instead of sendHTTPMsg. Nothing is returned and the
     * body is never read: a non-200 status is only logged, and exceptions are logged in the catch.
     * The socket-closed flag is not touched here. Caching is turned off before getResponseCode
     * sends the request.
     */
    public void sendDriverRating(int tripNbr, int rating, double lat, double lon, String comments, String ip) {
        HttpURLConnection conn = null;

        try {
            String strUrl = String.format(Locale.US, WS_RATE_DRIVER, Common.getBaseWSUrl(ip), tripNbr, rating, lat, lon, URLEncoder.encode(comments, UTF_8));
            Common.logMessage(strUrl);
            URL url = new URL(strUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setUseCaches(false);
            if (conn.getResponseCode() != 200) {
                Common.logMessage("Send driver rating failed...");
            }
        }
        catch (Exception e) {
            Common.logError(e, "WSHelper.sendDriverRating");
        }
        finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Generates a code for the phone number and has the central service send it. The map lookup
     * and insert run inside one synchronized block, so two threads asking for the same number get
     * the same code. Only getVerifyCode reads the code back, to compare with what the user types.
     */
    public WebResponse sendVerifyCode(String phoneNbr) {
        WebResponse resp = null;

        try {
            String code;
            synchronized (this) {
                // a random code, made once for the number, so a resend sends the same one
                code = _verifyCodes.get(phoneNbr);
                if (code == null) {
                    // nextInt(10000) yields 0 to 9999 and %04d pads to four digits, so 7 becomes
                    // "0007" and every code has exactly four characters.
                    code = String.format(Locale.US, "%04d", new SecureRandom().nextInt(10000));
                    _verifyCodes.put(phoneNbr, code);
                }
            }
            String url = String.format(Locale.US, WS_SEND_VERIFY_CODE, Common.getCentralWSUrl(), phoneNbr, code);
            resp = sendHTTPMsg(url);
        }
        catch (Exception e) {
            Common.logError(e, "WSHelper.sendVerifyCode");
        }

        return resp;
    }

    // the code sent to this phone number, or null if none was sent
    public synchronized String getVerifyCode(String phoneNbr) {
        return _verifyCodes.get(phoneNbr);
    }

    /**
     * Rebuilds the user's registration from the local database and sends it through
     * updateCustomer. The customer id is included only when at least one card is stored. The
     * database is opened here and always closed in finally, even when a step throws.
     */
    public void sendRegistrationInfo(Context appContext) {
        RegistrationData data = new RegistrationData();
        DBAdapter db = null;

        try {
            db = DBAdapter.getInstance(appContext);
            db.open();
            DBUserData user = db.getUserInfo();
            data.setFirstName(user.getUserFirstName());
            data.setLastName(user.getUserLastName());
            data.setEmail(user.getUserEmail());
            data.setPhone(user.getUserPhone());
            if (db.getCardCount() > 0) {
                data.setCustId(user.getCustomerId());
            }
            data.setInstallId(user.getInstallId());

            WebResponse resp = updateCustomer(data, appContext);
            if ((resp != null) && (resp.getRespStatus() == 200)) {
                WSGenericRespData respData = WSGenericRespData.parseData(resp.getRespData());
                // On a 200 reply marked successful, and only when the stored install id and phone
                // are both empty, the reply's message field is saved as the new install id. A user
                // with either value already set is never changed.
                if (respData.isSuccess() && (user.getInstallId().length() == 0) && (user.getUserPhone().length() == 0)) {
                    user.setInstallId(respData.getErrorMsg());
                    db.updateUserInfo(user);
                }
            }
        }
        catch (Exception e) {
            Common.logError(e, "WSHelper.sendRegistrationInfo");
        }
        finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Reads the drop-off from an Android Address: the first address line as street, city and state
     * through Common helpers, plus postal code and coordinates. These go with the trip number as
     * URL-encoded JSON to the server at ip.
     */
    public WebResponse setTripDestination(int tripNbr, Address dropAddr, String ip) {
        WebResponse resp = null;

        try {
            JSONObject obj = new JSONObject();
            obj.put("DestStreet", dropAddr.getAddressLine(0));
            obj.put("DestCity", Common.getCity(dropAddr));
            obj.put("DestState", Common.getState(dropAddr));
            obj.put("DestZip", dropAddr.getPostalCode());
            obj.put("DestLat", dropAddr.getLatitude());
            obj.put("DestLon", dropAddr.getLongitude());
            obj.put("TripNbr", tripNbr);

            String url = String.format(Locale.US, WS_SET_TRIP_DESTINATION, Common.getBaseWSUrl(ip), URLEncoder.encode(obj.toString(), UTF_8));
            resp = sendHTTPMsg(url);
        }
        catch (Exception e) {
            Common.logError(e, "WSHelper.setTripDestination");
        }

        return resp;
    }

    /**
     * The payment token is inserted into the query without URL-encoding.
     */
    public WebResponse setTripPaymentMethod(int tripNbr, String token, String ip) {
        WebResponse resp = null;

        try {
            String url = String.format(Locale.US, WS_SET_TRIP_PAYMENT_METHOD, Common.getBaseWSUrl(ip), tripNbr, token);
            resp = sendHTTPMsg(url);
        }
        catch (Exception e) {
            Common.logError(e, "WSHelper.setTripPaymentMethod");
        }

        return resp;
    }

    /**
     * recId fills the couponId %d, so it must be an int id, not the code text.
     */
    public WebResponse setTripPromoCode(int tripNbr, int recId, String ip) {
        WebResponse resp = null;

        try {
            String url = String.format(Locale.US, WS_SET_TRIP_PROMO_CODE, Common.getBaseWSUrl(ip), tripNbr, recId);
            resp = sendHTTPMsg(url);
        }
        catch (Exception e) {
            Common.logError(e, "WSHelper.setTripPromoCode");
        }

        return resp;
    }

    /**
     * Tip percent and amount are strings inserted as given, so their format is whatever the caller
     * passes.
     */
    public WebResponse setTripTip(int tripNbr, String tipPercent, String tipAmount, String ip) {
        WebResponse resp = null;

        try {
            String url = String.format(Locale.US, WS_SET_TRIP_TIP, Common.getBaseWSUrl(ip), tripNbr, tipPercent, tipAmount);
            resp = sendHTTPMsg(url);
        }
        catch (Exception e) {
            Common.logError(e, "WSHelper.sendVerifyCode");
        }

        return resp;
    }

    /**
     * Sends the profile to the central service as URL-encoded JSON, adding the fixed build id, the
     * current Firebase push token and the app's version name. sendRegistrationInfo calls this and
     * reads the reply to set the install id.
     */
    public WebResponse updateCustomer(RegistrationData data, Context appContext) {
        WebResponse resp = null;

        try {
            JSONObject obj = new JSONObject();
            obj.put("Name", data.getFullName());
            obj.put("Email", data.getEmail());
            obj.put("Phone", data.getPhone());
            obj.put("CustId", data.getCustId());
            obj.put("InstallId", data.getInstallId());
            obj.put("BuildId", "4MyCabFL");
            obj.put("PushToken", MyInstanceIDService.getFirebaseToken(appContext));
            obj.put("AppVersion", Common.getAppVersionName(appContext));
            String url = String.format(Locale.US, WS_UPDATE_CUSTOMER, Common.getCentralWSUrl(), URLEncoder.encode(obj.toString(), UTF_8));
            resp = sendHTTPMsg(url);
        }
        catch (Exception e) {
            Common.logError(e, "WSHelper.updateCustomer");
        }

        return resp;
    }

    /**
     * Account number and PIN are URL-encoded, while the phone number is inserted as given.
     */
    public WebResponse verifyAccount(String accountNbr, String pin, String phoneNbr, String ip) {
        WebResponse resp = null;

        try {
            String url = String.format(Locale.US, WS_VERIFY_ACCOUNT, Common.getBaseWSUrl(ip), URLEncoder.encode(accountNbr, UTF_8), URLEncoder.encode(pin, UTF_8), phoneNbr);
            resp = sendHTTPMsg(url);
        }
        catch (Exception e) {
            Common.logError(e, "WSHelper.verifyAccount");
        }

        return resp;
    }

    /**
     * Like checkCouponCode but also sends the fixed build id, placed second to match the
     * template's buildId position.
     */
    public WebResponse verifyAndCheckPromoCode(String code, String custId, String phoneId, String fleetId, String siteId, String ip) {
        WebResponse resp = null;

        try {
            String url = String.format(Locale.US, WS_VERIFY_AND_CHECK_PROMO_CODE, Common.getBaseWSUrl(ip), URLEncoder.encode(code, UTF_8), "4MyCabFL", URLEncoder.encode(custId, UTF_8), URLEncoder.encode(phoneId, UTF_8), URLEncoder.encode(fleetId, UTF_8), URLEncoder.encode(siteId, UTF_8));
            resp = sendHTTPMsg(url);
        }
        catch (Exception e) {
            Common.logError(e, "WSHelper.verifyAndCheckPromoCode");
        }

        return resp;
    }

    /**
     * Only the code is URL-encoded; the fixed build id and phoneId are inserted as given.
     */
    public WebResponse verifyPromoCode(String code, String phoneId, String ip) {
        WebResponse resp = null;

        try {
            String url = String.format(Locale.US, WS_VERIFY_PROMO_CODE, Common.getBaseWSUrl(ip), URLEncoder.encode(code, UTF_8), "4MyCabFL", phoneId);
            resp = sendHTTPMsg(url);
        }
        catch (Exception e) {
            Common.logError(e, "WSHelper.verifyPromoCode");
        }

        return resp;
    }

    /**
     * Asks the Directions service for a route between the two points. The starting WebResponse is
     * replaced by whatever sendHTTPMsg returns. Because the URL contains "googleapi", the body is
     * stored as raw text rather than parsed as an app-service reply.
     */
    public WebResponse getGoogleRoute(double lat1, double lon1, double lat2, double lon2) {
        WebResponse resp = new WebResponse();

        try {
            String url = String.format(Locale.US, GOOGLE_ROUTE_URL, lat1, lon1, lat2, lon2);
            resp = sendHTTPMsg(url);
        }
        catch (Exception e) {
            Common.logError(e, "WSHelper.getGoogleRoute");
        }

        return resp;
    }

    /**
     * POSTs the customer and payment data to the secure service. The body is data= followed by the
     * URL-encoded JSON. A 200 reply is parsed as JSON. Any other status sets an error message,
     * including the server's reason phrase when one is present, and an exception sets a generic
     * message. The returned object is never null.
     */
    public HttpsResponse addPaymentMethod(RegistrationData data) {
        HttpsResponse resp = new HttpsResponse();
        HttpsURLConnection httpsConn = null;

        try {
            Common.logMessage("Https: adding payment method...");
            URL url = new URL(Common.getSecureWSUrl() + WS_ADD_PAYMENT_METHOD);
            httpsConn = (HttpsURLConnection) url.openConnection();
            // Timeouts are in milliseconds: 15 seconds to connect and 45 to read, the same values
            // sendHTTPMsg uses.
            httpsConn.setConnectTimeout(15000);
            httpsConn.setDoOutput(true);
            httpsConn.setReadTimeout(45000);
            httpsConn.setRequestMethod("POST");
            httpsConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            httpsConn.setSSLSocketFactory(getSSLSocketFactory());

            // getOutputStream opens the connection, so the method, headers and socket factory
            // above must be set first; changing them after this line throws IllegalStateException.
            OutputStream os = httpsConn.getOutputStream();

            JSONObject obj = new JSONObject();
            obj.put("FirstName", data.getFirstName());
            obj.put("LastName", data.getLastName());
            obj.put("Email", data.getEmail());
            obj.put("Phone", data.getPhone());
            obj.put("CustomerId", data.getUserId());
            obj.put("PaymentNonce", data.getPaymentNonce());
            obj.put("DeviceData", data.getDeviceData());

            String temp = obj.toString();
            temp = String.format(Locale.US, "data=%s", URLEncoder.encode(temp, UTF_8));
            os.write(temp.getBytes(UTF_8));
            // The body must be complete and the stream closed before getResponseCode, which sends
            // the request and waits for the status.
            os.close();

            if (httpsConn.getResponseCode() == 200) {
                resp.parseJSON(httpsConn.getInputStream());
            }
            else if (httpsConn.getResponseMessage() != null) {
                resp.setErrorMsg("Error connecting to processing server: " + httpsConn.getResponseMessage());
            }
            else {
                resp.setErrorMsg("An error occurred while trying to connect to the processing server.");
            }
        }
        catch (Exception e) {
            resp.setErrorMsg("An error occurred while creating connection to the processing server.");
            Common.logError(e, "WSHelper.addCustomer");
        }
        finally {
            if (httpsConn != null) {
                httpsConn.disconnect();
            }
        }

        return resp;
    }

    /**
     * Same POST sequence as addPaymentMethod, but the body is custId= followed by the URL-encoded
     * id, and a 200 reply is parsed as XML rather than JSON.
     */
    public HttpsResponse deleteCustomer(String custId) {
        HttpsResponse resp = new HttpsResponse();
        HttpsURLConnection httpsConn = null;

        try {
            Common.logMessage("Https: deleting customer...");
            URL url = new URL(Common.getSecureWSUrl() + WS_DEL_CUSTOMER);
            httpsConn = (HttpsURLConnection) url.openConnection();
            httpsConn.setConnectTimeout(15000);
            httpsConn.setDoOutput(true);
            httpsConn.setReadTimeout(45000);
            httpsConn.setRequestMethod("POST");
            httpsConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            httpsConn.setSSLSocketFactory(getSSLSocketFactory());

            OutputStream os = httpsConn.getOutputStream();
            os.write(String.format(Locale.US, DATA_CUSTOMER_ID, URLEncoder.encode(custId, UTF_8)).getBytes(UTF_8));
            os.close();

            if (httpsConn.getResponseCode() == 200) {
                resp.parseXML(httpsConn.getInputStream());
            }
            else if (httpsConn.getResponseMessage() != null) {
                resp.setErrorMsg("Error connecting to processing server: " + httpsConn.getResponseMessage());
            }
            else {
                resp.setErrorMsg("An error occurred while trying to connect to the processing server.");
            }
        }
        catch (Exception e) {
            resp.setErrorMsg("An error occurred while creating connection to the processing server.");
            Common.logError(e, "WSHelper.deleteCustomer");
        }
        finally {
            if (httpsConn != null) {
                httpsConn.disconnect();
            }
        }

        return resp;
    }

    /**
     * Same POST sequence as deleteCustomer, with paymentId= followed by the URL-encoded token as
     * the body, and a 200 reply parsed as XML.
     */
    public HttpsResponse deletePaymentMethod(String paymentToken) {
        HttpsResponse resp = new HttpsResponse();
        HttpsURLConnection httpsConn = null;

        try {
            Common.logMessage("Https: deleting payment method...");
            URL url = new URL(Common.getSecureWSUrl() + WS_DEL_PAYMENT_METHOD);
            httpsConn = (HttpsURLConnection) url.openConnection();
            httpsConn.setConnectTimeout(15000);
            httpsConn.setDoOutput(true);
            httpsConn.setReadTimeout(45000);
            httpsConn.setRequestMethod("POST");
            httpsConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            httpsConn.setSSLSocketFactory(getSSLSocketFactory());

            OutputStream os = httpsConn.getOutputStream();
            String temp = String.format(Locale.US, DATA_DELETE_PAYMENT, URLEncoder.encode(paymentToken, UTF_8));
            os.write(temp.getBytes(UTF_8));
            os.close();

            if (httpsConn.getResponseCode() == 200) {
                resp.parseXML(httpsConn.getInputStream());
            }
            else if (httpsConn.getResponseMessage() != null) {
                resp.setErrorMsg("Error connecting to processing server: " + httpsConn.getResponseMessage());
            }
            else {
                resp.setErrorMsg("An error occurred while trying to connect to the processing server.");
            }
        }
        catch (Exception e) {
            resp.setErrorMsg("An error occurred while creating connection to the processing server.");
            Common.logError(e, "WSHelper.deletePaymentMethod");
        }
        finally {
            if (httpsConn != null) {
                httpsConn.disconnect();
            }
        }

        return resp;
    }

    /**
     * Builds a new TLS context on every call. A failure is rethrown as AssertionError, an Error
     * rather than an Exception, so it passes through the catch (Exception) blocks of the three
     * HTTPS callers instead of becoming an error message.
     */
    private SSLSocketFactory getSSLSocketFactory() {
        try {
            // Null trust managers make the context use the platform's default certificate validation
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, null, null);
            return sslContext.getSocketFactory();
        }
        catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Shared GET for the WebResponse methods, with a 15 second connect and 45 second read timeout
     * and caching off. A 200 body is read line by line and joined without line breaks. That text
     * is stored raw for URLs containing "googleapi" and parsed by WebResponse.parseResponse
     * otherwise. A 408, 504 or socket timeout marks the response timed out. Any other status, or
     * an exception, returns the fresh, unfilled WebResponse, so the result is never null.
     */
    private WebResponse sendHTTPMsg(String strUrl) {
        WebResponse resp = new WebResponse();
        HttpURLConnection conn = null;

        try {
            // The flag is reset first so that wasSocketClosed reflects only this request.
            _bSocketClosed = false;
            Common.logMessage(strUrl);
            URL url = new URL(strUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(45000);
            conn.setUseCaches(false);
            int rc = conn.getResponseCode();
            if (rc == 200) {
                BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String temp;
                StringBuilder sb = new StringBuilder();
                while ((temp = in.readLine()) != null) {
                    sb.append(temp);
                }
                in.close();
                temp = sb.toString();
                Common.logMessage(temp);
                if (strUrl.contains("googleapi")) {
                    resp.setOtherWebServiceResp(temp);
                }
                else {
                    resp.parseResponse(temp);
                }
            }
            else if ((rc == 408) || (rc == 504)) {
                resp.setTimedOut();
            }
        }
        catch (SocketTimeoutException te) {
            Common.logError(te, "WSHelper.sendHTTPMsg(SocketTimeout)");
            resp.setTimedOut();
        }
        catch (Exception ex) {
            // Only an exception message containing "socket closed" (checked in lowercase) sets the
            // flag; other failures are just logged.
            if ((ex.getMessage() != null) && ex.getMessage().toLowerCase(Locale.US).contains("socket closed")) {
                _bSocketClosed = true;
            }
            Common.logError(ex, "WSHelper.sendHTTPMsg");
        }
        finally {
            try {
                if (conn != null) {
                    conn.disconnect();
                }
            }
            catch (Exception e) {}
        }

        return resp;
    }
}

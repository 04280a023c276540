/*
 * Builds a Google Distance Matrix request from the origins and destinations added so far, fetches
 * it on a background thread, and parses every origin–destination element into a list. While
 * parsing it tracks the entries with the shortest distance and the shortest duration. Callers add
 * origins and destinations, call getResults, then read ClosestResult, QuickestResult or
 * getObjAtIndex once the callback fires. Origins, destinations and results accumulate across calls
 * until resetParameters clears them; the constructor calls it once.
 */
package com.norrador.taxiapp.premium.util;

import com.norrador.taxiapp.premium.data.GenericHTTPResponse;
import com.norrador.taxiapp.premium.data.GoogleMatrixObj;
import com.norrador.taxiapp.premtest.Common;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class GoogleDistMatrix {

    private static final String GOOGLE_DIST_MATRIX_URL = "https://maps.googleapis.com/maps/api/distancematrix/json?origins=%s&destinations=%s&departure_time=now&key=YOUR_GOOGLE_API_KEY";
    private static final String UTF_8 = "UTF-8";

    private static final String TAG_ROOT_STATUS = "status";

    private static final String TAG_DEST_ADDRESSES = "destination_addresses";
    private static final String TAG_ORIG_ADDRESSES = "origin_addresses";
    private static final String TAG_ROWS = "rows";
    private static final String TAG_ELEMENTS = "elements";

    /**
     * Pipe-separated list in the form the API takes for several locations, for example
     * "40.500000,-73.250000|41.000000,-74.000000" after two coordinate origins.
     */
    private String _origins;
    private String _destinations;

    private ArrayList<GoogleMatrixObj> _results = new ArrayList<>();
    public GoogleMatrixObj ClosestResult;
    public GoogleMatrixObj QuickestResult;

    public GoogleDistMatrix(){
        resetParameters();
    }

    public void addOrigin(String addr, String city, String state) {
        // The first entry has no leading pipe; each later one appends "|addr,city,state".
        if (_origins.length() > 0)
            _origins = String.format("%s|%s,%s,%s", _origins, addr, city, state);
        else
            _origins = String.format("%s,%s,%s", addr, city, state);
    }

    public void addOrigin(double lat, double lon){
        // Locale.US keeps the decimal point a dot on devices whose locale uses commas, and %f
        // gives six decimals, so (40.5, -73.25) becomes "40.500000,-73.250000".
        if (_origins.length() > 0)
            _origins = String.format(Locale.US, "%s|%f,%f", _origins, lat, lon);
        else
            _origins = String.format(Locale.US, "%f,%f", lat, lon);
    }

    public void addDestination(String addr, String city, String state){
        if (_destinations.length() > 0)
            _destinations = String.format("%s|%s,%s,%s", _destinations, addr, city, state);
        else
            _destinations = String.format("%s,%s,%s", addr, city, state);
    }

    public void addDestination(double lat, double lon){
        if (_destinations.length() > 0)
            _destinations = String.format(Locale.US, "%s|%f,%f", _destinations, lat, lon);
        else
            _destinations = String.format(Locale.US, "%f,%f", lat, lon);
    }

    /**
     * Elements are stored row by row, so with 3 destinations the pair (origin 1, destination 2)
     * sits at index 1*3+2 = 5; an out-of-range index returns null.
     */
    public GoogleMatrixObj getObjAtIndex(int indx){
        if ((indx >= 0) && (indx < _results.size()))
            return _results.get(indx);
        return null;
    }

    public void getResults(final CallbackFunction<Boolean> cb){
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Each list is URL-encoded whole, so its pipe separators and commas are
                    // escaped inside the query string.
                    String requestURL = String.format(GOOGLE_DIST_MATRIX_URL, URLEncoder.encode(_origins, UTF_8), URLEncoder.encode(_destinations, UTF_8));
                    GenericHTTPResponse resp = WSHelper.sendHTTPRequest(requestURL, 5000, 10000);
                    // Only a non-empty body is parsed; the callback then gets true when the list
                    // holds at least one element, and it runs on this background thread, not the
                    // UI thread.
                    if (resp.ResponseText.length() > 0)
                        parseResults(resp.ResponseText);
                    if (cb != null)
                        cb.callback(_results.size() > 0);

                }
                catch (Exception ex) {
                    // A null response or any other failure lands here and is logged, and cb is not
                    // called in that case.
                    Common.logError(ex, "GoogleDistMatrix.getResults");
                }
            }
        });
        thread.start();
    }

    public void resetParameters(){
        ClosestResult = null;
        QuickestResult = null;
        _results.clear();
        _origins = "";
        _destinations = "";
    }

    private void parseResults(String data){
        try {
            JSONObject jsonObj = new JSONObject(data);
            // Any status other than "OK" adds nothing to the results.
            if (jsonObj.getString(TAG_ROOT_STATUS).equals("OK")) {

                JSONArray jArrayDistinations = jsonObj.getJSONArray(TAG_DEST_ADDRESSES);
                JSONArray jArrayOrigins = jsonObj.getJSONArray(TAG_ORIG_ADDRESSES);
                JSONArray jArrayRows = jsonObj.getJSONArray(TAG_ROWS);

                // Row i matches origin_addresses[i] and column j matches destination_addresses[j],
                // which is where each element gets its two address strings.
                for (int i = 0, n = jArrayRows.length(); i < n; i++) {
                    JSONObject jObjElement = jArrayRows.getJSONObject(i);
                    JSONArray jArrayCols = jObjElement.getJSONArray(TAG_ELEMENTS);

                    for (int j = 0, m = jArrayCols.length(); j < m; j++) {
                        JSONObject jObj = jArrayCols.getJSONObject(j);
                        GoogleMatrixObj obj = new GoogleMatrixObj();
                        obj.parseData(jObj);

                        obj.OriginAddr = jArrayOrigins.getString(i);
                        obj.DestinationAddr = jArrayDistinations.getString(j);

                        //keep track of closest result by mileage (an element that failed keeps -1)
                        if ((obj.Distance >= 0) && ((ClosestResult == null) || (ClosestResult.Distance > obj.Distance))){
                            // The strict comparison means equal distances keep the earlier
                            // element; the same holds for durations below.
                            ClosestResult = obj;
                        }

                        //keep track of the quickest result by duration
                        if ((obj.Duration >= 0) && ((QuickestResult == null) || (QuickestResult.Duration > obj.Duration))){
                            QuickestResult = obj;
                        }

                        _results.add(obj);
                    }
                }
            }
        }
        catch (Exception ex){
            // A malformed body or a missing array stops parsing here, and the elements added
            // before the failure stay in the list.
            Common.logError(ex, "GoogleDistMatrix.parseResults");
        }
    }
}

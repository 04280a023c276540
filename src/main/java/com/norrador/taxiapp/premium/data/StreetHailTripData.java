/*
 * Turns a JSON reply describing a street hail trip into public fields: fleet, site, address parts,
 * default tip, trip number and any error message. parseData is the only way to build one. Missing
 * keys give "" or 0 through optString and optInt.
 */
package com.norrador.taxiapp.premium.data;

import com.norrador.taxiapp.premtest.Common;

import org.json.JSONObject;

public class StreetHailTripData
{
    private static final String JSON_ERROR_MSG = "ErrorMsg";
    private static final String JSON_FLEET_ID = "FleetId";
    private static final String JSON_SITE = "Site";
    private static final String JSON_ADDRESS = "Address";
    private static final String JSON_CITY = "City";
    private static final String JSON_STATE = "State";
    private static final String JSON_ZIP = "Zip";
    private static final String JSON_DEFAULT_TIP = "DefaultTip";
    private static final String JSON_TRIP_NBR = "TripNbr";

    public String ErrorMsg = "";
    public String FleetId = "";
    public String Site = "";
    public String Address = "";
    public String City = "";
    /**
     * Unlike the other strings, State has no initializer, so it stays null if parsing fails before
     * reaching it; every other string is "" in that case.
     */
    public String State;
    public String Zip = "";
    public String DefaultTip = "";
    public int TripNbr = 0;


    private StreetHailTripData()
    {}

    /**
     * Never returns null. On bad JSON the error is logged and the partly filled object is
     * returned, so callers can tell that nothing was parsed only from the field values.
     */
    public static StreetHailTripData parseData(String data)
    {
        StreetHailTripData tripData = new StreetHailTripData();
        JSONObject jsonObj;

        try
        {
            jsonObj = new JSONObject(data);
            tripData.ErrorMsg = jsonObj.optString(JSON_ERROR_MSG);
            tripData.FleetId = jsonObj.optString(JSON_FLEET_ID);
            tripData.Site = jsonObj.optString(JSON_SITE);
            tripData.Address = jsonObj.optString(JSON_ADDRESS);
            tripData.City = jsonObj.optString(JSON_CITY);
            tripData.State = jsonObj.optString(JSON_STATE);
            tripData.Zip = jsonObj.optString(JSON_ZIP);
            tripData.DefaultTip = jsonObj.optString(JSON_DEFAULT_TIP);
            tripData.TripNbr = jsonObj.optInt(JSON_TRIP_NBR);
        }
        catch (Exception e)
        {
            Common.logError(e, "StreetHailTripData.parseData");
        }

        return tripData;
    }
}

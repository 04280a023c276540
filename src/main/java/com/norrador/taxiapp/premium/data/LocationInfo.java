/*
 * Builds a location record from one of two JSON shapes. One is a known location with ID, name and
 * comments; the other is a geolocation result, whose street number decides whether it is usable.
 * Both factories trim the text fields and default a missing latitude or longitude to 0.0. There
 * are no setters, so a record does not change after it is built.
 */
package com.norrador.taxiapp.premium.data;

import com.norrador.taxiapp.premtest.Common;

import org.json.JSONObject;

public class LocationInfo
{
    private String _id;
    private String _name;
    private String _addr;
    private String _city;
    private String _state;
    private String _zip;
    private String _comments;
    private double _lat;
    private double _lon;

    // JSON tags for Known Locations
    private static final String JSON_LOC_ID = "LocationId";
    private static final String JSON_LOC_NAME = "LocationName";
    private static final String JSON_ADDR = "Address";
    private static final String JSON_CITY = "City";
    private static final String JSON_STATE = "State";
    private static final String JSON_ZIP = "Zip";
    private static final String JSON_COMMENTS = "Comments";
    private static final String JSON_LAT = "Latitude";
    private static final String JSON_LON = "Longitude";

    // JSON tags for GeoLocation
    private static final String JSON_GEO_NAME = "Name";
    private static final String JSON_GEO_STREET_NBR = "StreetNumber";
    private static final String JSON_GEO_STREET_NAME = "StreetName";

    private LocationInfo()
    {
        _id = "";
        _name = "";
        _addr = "";
        _city = "";
        _state = "";
        _zip = "";
        _comments = "";
    }

    /**
     * Always returns an object. If an exception is thrown, fields not yet read keep their
     * empty-string defaults and the coordinates stay 0.0.
     */
    public static LocationInfo parseLocInfo(JSONObject obj)
    {
        LocationInfo loc = new LocationInfo();

        try
        {
            loc._id = obj.optString(JSON_LOC_ID);
            loc._name = obj.optString(JSON_LOC_NAME).trim();
            loc._addr = obj.optString(JSON_ADDR).trim();
            loc._city = obj.optString(JSON_CITY).trim();
            loc._state = obj.optString(JSON_STATE).trim();
            loc._zip = obj.optString(JSON_ZIP).trim();
            loc._comments = obj.optString(JSON_COMMENTS).trim();
            loc._lat = obj.optDouble(JSON_LAT, 0.0);
            loc._lon = obj.optDouble(JSON_LON, 0.0);
        }
        catch(Exception e)
        {
            Common.logError(e, "LocationInfo.parseLocInfo");
        }

        return loc;
    }

    /**
     * Returns null when the trimmed StreetNumber is missing or empty. Otherwise ID and comments
     * stay "", since this shape does not fill them.
     */
    public static LocationInfo parseGeoInfo(JSONObject obj)
    {
        LocationInfo loc = null;

        try
        {
            // The street number serves only this check and the range case below; in all other
            // cases the address comes from the Address field.
            String s = obj.optString(JSON_GEO_STREET_NBR).trim();

            if (s.length() > 0)
            {
                loc = new LocationInfo();
                loc._name = obj.optString(JSON_GEO_NAME).trim();
                loc._addr = obj.optString(JSON_ADDR).trim();
                loc._city = obj.optString(JSON_CITY).trim();
                loc._state = obj.optString(JSON_STATE).trim();
                loc._zip = obj.optString(JSON_ZIP).trim();
                loc._lat = obj.optDouble(JSON_LAT, 0.0);
                loc._lon = obj.optDouble(JSON_LON, 0.0);

                // If the street number is a range, strip off the dash and the numbers after it
                int i = s.indexOf('-');

                // Only a dash after at least one character counts as a range. For example,
                // "120-124" keeps "120", which goes through Common.getDigits and is then joined
                // with the untrimmed StreetName to replace the Address value. With no dash, or a
                // leading dash, the Address field stays as sent.
                if (i > 0)
                {
                    s = s.substring(0, i);
                    s = Common.getDigits(s);

                    String streetName = obj.optString(JSON_GEO_STREET_NAME);

                    loc._addr = s + " " + streetName;
                }
            }
        }
        catch(Exception e)
        {
            Common.logError(e, "LocationInfo.parseGeoInfo");
        }

        return loc;
    }

    public String getLocationId() { return _id; }
    public String getLocationName() { return _name; }
    public String getAddress() { return _addr; }
    public String getCity() { return _city; }
    public String getState() { return _state; }
    public String getZip() { return _zip; }
    public String getComments() { return _comments; }
    public double getLatitude() { return _lat; }
    public double getLongitdue() { return _lon; }

}

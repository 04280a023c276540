/*
 * Turns one cab-location JSON response into a read-only snapshot of the cab's number, speed,
 * heading, fleet, status text, distance to pickup and coordinates. Instances come only from
 * parseData, since the constructor is private, and afterwards the getters only read the fields it
 * filled.
 */
package com.norrador.taxiapp.premium.data;

import com.norrador.taxiapp.premtest.Common;

import java.util.Date;

import org.json.JSONObject;

public class CabLocData
{
    private static final String RESP_CAB_NBR = "CabNumber";
    private static final String RESP_CAB_SPEED = "CabSpeed";
    private static final String RESP_CAB_DIR = "CabDirection";
    private static final String RESP_FLEET_ID = "FleetID";
    private static final String RESP_FLEET_NAME = "FleetName";
    private static final String RESP_DISP_TXT = "DisplayText";
    private static final String RESP_STATUS = "Status";
    private static final String RESP_DIST_TO_PKUP = "DistToPickup";
    private static final String RESP_LAT = "Latitude";
    private static final String RESP_LON = "Longitude";

    private int _cabNbr;
    private int _cabSpeed;
    private int _cabDir;
    private String _fleetID = "";
    private String _fleetName = "";
    private String _dispText = "";
    private String _status = "";
    private double _distToPkup;
    private double _lat;
    private double _lon;
    /**
     * Nothing in this class assigns _timeStamp, so getTimeStamp returns null.
     */
    private Date _timeStamp = null;

    private CabLocData() { }

    /**
     * Missing keys fall back to 0, 0.0 or an empty string. Text that is not JSON is logged and a
     * default object is returned instead of null, so a caller cannot tell a failed parse from a
     * response with every key missing.
     */
    public static CabLocData parseData(String strData)
    {
        CabLocData cabLoc = new CabLocData();

        try
        {
            JSONObject jsonObj = new JSONObject(strData);
            // optInt also accepts numbers sent as text and drops fractions, so "12" and 12.7 both
            // give 12.
            cabLoc._cabNbr = jsonObj.optInt(RESP_CAB_NBR);
            cabLoc._cabSpeed = jsonObj.optInt(RESP_CAB_SPEED);
            cabLoc._cabDir = jsonObj.optInt(RESP_CAB_DIR);
            cabLoc._fleetID = jsonObj.optString(RESP_FLEET_ID);
            cabLoc._fleetName = jsonObj.optString(RESP_FLEET_NAME);
            cabLoc._dispText = jsonObj.optString(RESP_DISP_TXT);
            cabLoc._status = jsonObj.optString(RESP_STATUS);
            // The explicit 0 default also applies when the value is present but not numeric.
            cabLoc._distToPkup = jsonObj.optDouble(RESP_DIST_TO_PKUP, 0d);
            cabLoc._lat = jsonObj.optDouble(RESP_LAT, 0d);
            cabLoc._lon = jsonObj.optDouble(RESP_LON, 0d);
        }
        catch (Exception e)
        {
            Common.logError(e, "CabLocData.parseData");
        }

        return cabLoc;
    }

    public int getCabNbr() { return _cabNbr; }

    public int getCabSpeed() { return _cabSpeed; }

    public int getCabDirection() { return _cabDir; }

    public String getFleetID() { return _fleetID; }

    public String getFleetName() { return _fleetName; }

    public String getDisplayText() { return _dispText; }

    public String getStatus() { return _status; }

    public double getDistToPickup() { return _distToPkup; }

    public double getLatitude() { return _lat; }

    public double getLongitude() { return _lon; }

    public Date getTimeStamp() { return _timeStamp; }
}

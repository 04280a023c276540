/*
 * Turns one JSON status text about a trip into a read-only snapshot: the trip point, the assigned
 * cab's position, heading, speed and type, driver and plate details, status text, ETA, completion
 * flag and money amounts. parseData is the only way to build an instance, since the constructor is
 * private, and the getters just return what it stored. Missing keys fall back to the org.json opt
 * defaults: 0 for ints, an empty string for text, false for the flag and 0.0 for amounts.
 */
package com.norrador.taxiapp.premium.data;

import com.norrador.taxiapp.premtest.Common;

import org.json.JSONObject;

public class TripStatusData {
	//RESPONSE DATA FIELDS
	private static final String RESP_CAB_NBR = "CabNumber";
	private static final String RESP_LAT = "TripLatitude";
	private static final String RESP_LON = "TripLongitude";
	private static final String RESP_CAB_LAT = "CabLatitude";
	private static final String RESP_CAB_LON = "CabLongitude";
	private static final String RESP_CAB_DIR = "CabDirection";
	private static final String RESP_CAB_SPEED = "CabSpeed";
	private static final String RESP_CAB_TYPE = "CabType";
	private static final String RESP_FLEET_ID = "FleetID";
	private static final String RESP_STATUS = "Status";
	private static final String RESP_ETA = "ETA";
	private static final String RESP_DRIVER_NAME = "DriverName";
	private static final String RESP_PLATE_NBR = "PlateNbr";
	private static final String RESP_IS_COMPLETE = "IsComplete";
	private static final String RESP_COST = "TripCost";
	private static final String RESP_FARE = "TripFare";
	private static final String RESP_PAID = "TripPaid";
	private static final String RESP_NEW_TRIP_NBR = "NewTripNbr";

	//Data Fields
	private int _cabNbr;
	/**
	 * Trip and cab coordinates are held as ints and read with optInt, unlike the double
	 * coordinates in VehicleData.
	 */
	private int _lat;
	private int _lon;
	private int _cabLat;
	private int _cabLon;
	private int _cabDir;
	private int _cabSpeed;
	private int _cabType;
	/**
	 * Text fields start as empty strings, and optString never returns null, so these getters never
	 * return null, even when parsing fails.
	 */
	private String _fleetID = "";
	private String _status = "";
	private String _eta = "";
	private String _driverName = "";
	private String _plateNbr = "";
	private boolean _bComplete = false;
	private double _cost;
	private double _fare;
	private double _paid;
	private int _newTripNbr;
	
	private TripStatusData() {		
	}
	
	public static TripStatusData parseData(String data) {
		TripStatusData status = new TripStatusData();

		// If the text is not valid JSON, the JSONObject constructor throws before any field is
		// set. After logging, the caller still gets an object holding only defaults, never null.
		try {
			JSONObject jsonObj = new JSONObject(data);
			status._cabNbr = jsonObj.optInt(RESP_CAB_NBR);
			status._lat = jsonObj.optInt(RESP_LAT);
			status._lon = jsonObj.optInt(RESP_LON);
			status._cabLat = jsonObj.optInt(RESP_CAB_LAT);
			status._cabLon = jsonObj.optInt(RESP_CAB_LON);
			status._cabDir = jsonObj.optInt(RESP_CAB_DIR);
			status._cabSpeed = jsonObj.optInt(RESP_CAB_SPEED);
			status._cabType = jsonObj.optInt(RESP_CAB_TYPE);
			status._fleetID = jsonObj.optString(RESP_FLEET_ID);
			status._status = jsonObj.optString(RESP_STATUS);
			status._eta = jsonObj.optString(RESP_ETA);
			// Only the driver name is trimmed, so leading and trailing spaces are cut here while
			// the other strings keep theirs.
			status._driverName = jsonObj.optString(RESP_DRIVER_NAME).trim();
			status._plateNbr = jsonObj.optString(RESP_PLATE_NBR);
			status._bComplete = jsonObj.optBoolean(RESP_IS_COMPLETE);
			// Amounts default explicitly to 0.0, so an absent or non-numeric cost, fare or paid
			// value reads as zero rather than the NaN that one-argument optDouble would give.
			status._cost = jsonObj.optDouble(RESP_COST, 0.0);
			status._fare = jsonObj.optDouble(RESP_FARE, 0.0);
			status._paid = jsonObj.optDouble(RESP_PAID, 0.0);
			// Stays 0 when the response carries no new trip number.
			status._newTripNbr = jsonObj.optInt(RESP_NEW_TRIP_NBR);
		} catch (Exception e) {
			Common.logError(e, "TripStatusData.parseData");
		}
		return status;
	}

	public int getCabNbr() {
		return _cabNbr;
	}
	
	public int getTripLat() {
		return _lat;
	}
	
	public int getTripLon() {
		return _lon;
	}
	
	public int getCabLat() {
		return _cabLat;
	}
	
	public int getCabLon() {
		return _cabLon;
	}
	
	public int getCabDirection() {
		return _cabDir;
	}
	
	public int getCabSpeed() {
		return _cabSpeed;
	}
	
	public int getCabType() {
		return _cabType;
	}
	
	public int getNewTripNbr() {
		return _newTripNbr;
	}
	
	public String getFleetID() {
		return _fleetID;
	}
	
	public String getStatus() {
		return _status;
	}
	
	public String getETA() {
		return _eta;
	}

	public String getDriverName() {
		return _driverName;
	}
	
	public String getPlateNbr() {
		return _plateNbr;
	}
	
	public double getCost() {
		return _cost;
	}
	
	public double getFare() {
		return _fare;
	}
	
	public double getPaid() {
		return _paid;
	}
	
	public boolean isComplete() {
		return _bComplete;
	}
}

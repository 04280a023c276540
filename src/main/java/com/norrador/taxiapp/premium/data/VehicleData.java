/*
 * Builds a map vehicle record from one JSON object and derives its marker label. parseData reads
 * fleet, number, heading, speed, status, position, distance and type. In a TGI build it also caps
 * the speed and replaces the type with a code chosen by fleet, and getMarkerTitle then names the
 * vehicle from that possibly replaced type.
 */
package com.norrador.taxiapp.premium.data;

import com.norrador.taxiapp.premtest.Common;

import org.json.JSONObject;

public class VehicleData {
	private static final String JSON_NBR = "VehicleNbr";
	private static final String JSON_FLEET_ID = "FleetId";
	private static final String JSON_DIRECTION = "Direction";
	private static final String JSON_SPEED = "Speed";
	private static final String JSON_TYPE = "VehType";
	private static final String JSON_STATUS = "VehStatus";
	private static final String JSON_LAT = "Latitude";
	private static final String JSON_LON = "Longitude";
	private static final String JSON_DISTANCE = "Distance";

	private String _fleetId;
	private int _nbr = 0;
	private int _direction = 0;
	private int _speed = 0;
	private int _type = 0;
	private String _status = "";
	private double _lat = 0.0;
	private double _lon = 0.0;
	private double _distance = 0.0;
	
	public static VehicleData parseData(JSONObject obj) {
		VehicleData data = new VehicleData();
		
		try {
			data._fleetId = obj.optString(JSON_FLEET_ID);
			data._nbr = obj.optInt(JSON_NBR);
			data._direction = obj.optInt(JSON_DIRECTION);
			// Integer division halves the raw speed and drops any remainder, so 13 becomes 6.
			data._speed = obj.optInt(JSON_SPEED) / 2;

			// When Common.isTGIBuild() is true, any halved speed above 5 becomes 6, so a raw 20
			// gives 10 and then 6.
			if (Common.isTGIBuild() && data._speed > 5)
				data._speed = 6;
			data._status = obj.optString(JSON_STATUS);
			data._lat = obj.optDouble(JSON_LAT, 0.0);
			data._lon = obj.optDouble(JSON_LON, 0.0);
			data._distance = obj.optDouble(JSON_DISTANCE, 0.0);
			// The type must be read before the TGI block below, which overwrites it by fleet.
			data._type = obj.optInt(JSON_TYPE);
			//Change car images based on network in tgi build
			if (Common.isTGIBuild()) {
				// optString returns an empty string for a missing fleet, so these checks never see
				// null, and an unmatched fleet keeps the type from the JSON. Example: fleet "R"
				// with type 3 becomes 103, while fleet "R" with type 1 becomes 100.
				if (data._fleetId.equals("R") || data._fleetId.equals("B")) {// TGI Minivan or Regular Van
					if (data._type == 3)
						data._type = 103;
					else
						data._type = 100;
				}
				else if (data._fleetId.equals("P")) //TGI Sedan
					data._type = 101;
				else if (data._fleetId.equals("K")) //TGI Black
					data._type = 102;
				else if (data._fleetId.equals("Y")) //TGI Taxi
					data._type = 99;
			}
		} catch(Exception e) {
			Common.logError(e, "VehicleData.parseData");
		}
		
		return data;
	}
	
	/**
	 * Prefixes the vehicle number, so number 42 with type 103 gives "42 - Taxi Minivan", and a
	 * type not listed, such as 0, gives "42 - Car".
	 */
	public String getMarkerTitle() {
		StringBuilder sb = new StringBuilder();
		sb.append(_nbr).append(" - ");
		switch (_type) {
		case 2:
			sb.append("Black Car");
			break;
		case 3:
		case 103: //TGI
			sb.append("Taxi Minivan");
			break;
		case 99:
		case 100: //TGI
			sb.append("Taxi");
			break;
		case 101: //TGI
			sb.append("Sedan");
			break;
		case 102: //TGI
			sb.append("Black");
			break;
		default:
			sb.append("Car");
			break;
		}
		
		return sb.toString();
	}
	
	public String getFleetId() {
		return _fleetId;
	}

	public int getVehNbr() {
		return _nbr;
	}
	
	public int getDirection() {
		return _direction;
	}
	
	public int getSpeed() {
		return _speed;
	}
	
	public int getType() {
		return _type;
	}
	
	public String getStatus() {
		return _status;
	}
	
	public double getLatitude() {
		return _lat;
	}
	
	public double getLongitude() {
		return _lon;
	}
	
	public double getDistance() {
		return _distance;
	}
	
	/**
	 * The two setters overwrite the position that parseData read.
	 */
	public void setLatitude(double lat) {
		_lat = lat;
	}
	
	public void setLongitude(double lon) {
		_lon = lon;
	}
}

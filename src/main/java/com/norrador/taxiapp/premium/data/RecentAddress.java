/*
 * Stores an address the user has used, with a database id, a timestamp, a use count, street,
 * city/state text, zip, and coordinates as integers in millionths of a degree. It is built either
 * from an Android Address, splitting its lines into street and city/state, or from a stored id,
 * date, count and JSON object. toJSON writes the same five keys that the JSON constructor reads,
 * and toAddress turns the data back into an Address. Equality and hashing both use the "street,
 * cityState" text ignoring case, so entries differing only in zip, coordinates or id count as the
 * same.
 */
package com.norrador.taxiapp.premium.data;

import android.location.Address;

import com.norrador.taxiapp.premtest.Common;

import java.util.Locale;

import org.json.JSONObject;

public class RecentAddress
{
	//region Private Data

	private static final String JSON_STREET = "street";
	private static final String JSON_CITY_STATE = "cityState";
	private static final String JSON_ZIP = "zip";
	private static final String JSON_LAT = "lat";
	private static final String JSON_LON = "lon";

	/**
	 * Stays 0 for entries built from an Address until setDBId is called.
	 */
	private long _dbId;
	private long _dt;
	private String _street;
	private String _cityState;
	private String _zip;
	/**
	 * Degrees times one million, truncated: 40.712776 is stored as 40712776.
	 */
	private int _lat;
	private int _lon;
	private int _useCount;

	//endregion Private Data

	//region Setup

	public RecentAddress( Address addr )
	{
		try {
			if (addr != null) {
				_dt = System.currentTimeMillis();
				_cityState = "";
				_zip = "";
				// Stays null in the single-line case, which leaves the city/state empty.
				String cityLine = null;
				if (addr.getMaxAddressLineIndex() == 0) {
					_street = addr.getAddressLine(0);
					_cityState = "";
					if (addr.getPostalCode() == null) {
						_zip = "";
					} else {
						_zip = addr.getPostalCode();
					}
				} else if (addr.getMaxAddressLineIndex() > 2) {
					if ((addr.getSubThoroughfare() != null) && (addr.getThoroughfare() != null)) {
						_street = addr.getSubThoroughfare() + " " + addr.getThoroughfare();
					} else {
						_street = addr.getAddressLine(addr.getMaxAddressLineIndex() - 2);
					}
					cityLine = addr.getAddressLine(addr.getMaxAddressLineIndex() - 1);
				} else {
					_street = addr.getAddressLine(0);
					cityLine = addr.getAddressLine(1);
				}
				if (cityLine != null) {
					String zip = addr.getPostalCode();
					if ((zip != null) && (zip.length() > 0)) {
						_zip = zip;
						// The zip, the one character before it, and everything after it are cut
						// from the city line. With zip "62701", "Springfield, IL 62701" becomes
						// "Springfield, IL". A line that starts with the zip is kept whole.
						int i = cityLine.indexOf(zip);
						if (i > 0) {
							_cityState = cityLine.substring(0, i - 1).trim();
						} else {
							_cityState = cityLine.trim();
						}
					} else {
						_cityState = cityLine.trim();
					}
				}
				// A missing latitude or longitude leaves that coordinate at 0.
				if (addr.hasLatitude()) {
					_lat = (int) (addr.getLatitude() * 1e6);
				}
				if (addr.hasLongitude()) {
					_lon = (int) (addr.getLongitude() * 1e6);
				}
			} else {
				// For a null Address, the date, coordinates and use count all stay 0.
				_street = "";
				_cityState = "";
				_zip = "";
			}
		} catch (Exception e) {
			Common.logError(e, "RecentAddress(Address)");
		}
	}

	public RecentAddress( long id, long dt, int useCount, JSONObject obj )
	{
		try {
			_dbId = id;
			_dt = dt;
			_useCount = useCount;

			// Missing keys give "" for the strings and 0 for the coordinates.
			_street = obj.optString(JSON_STREET);
			_cityState = obj.optString(JSON_CITY_STATE);
			_zip = obj.optString(JSON_ZIP);
			_lat = obj.optInt(JSON_LAT);
			_lon = obj.optInt(JSON_LON);
		} catch (Exception e) {
			Common.logError(e, "RecentAddress(JSONObject)");
		}
	}

	//endregion Setup

	//region Overridden Functions

	@Override
	public boolean equals(Object o) {
		// Compares the toString text ignoring case, so "1 Main St, Springfield" equals "1 MAIN ST,
		// springfield".
		boolean retVal = false;
		try {
			if (this == o) {
				retVal = true;
			} else if (o instanceof RecentAddress) {
				String thisText = this.toString();
				String otherText = o.toString();
				if ((thisText.length() > 0) && (otherText.length() > 0)) {
					retVal = thisText.equalsIgnoreCase(otherText);
				}
			}
		} catch (Exception e) {
			Common.logError(e, "RecentAddress.equals");
		}
		return retVal;
	}

	@Override
	public int hashCode() {
		int iHash = 0;
		String temp = this.toString();
		if ((temp != null) && (temp.length() > 0)) {
			// Lowercases before hashing so that addresses equal under equalsIgnoreCase get the
			// same hash.
			iHash = temp.toLowerCase().hashCode();
		}
		return iHash;
	}

	@Override
	public String toString() {
		// Produces "street, cityState". A null field appears as the text "null".
		StringBuilder sb = new StringBuilder();
		try {
			sb.append(_street);
			sb.append(", ");
			sb.append(_cityState);
		} catch (Exception e) {
			Common.logError(e, "RecentAddress.toString");
		}
		return sb.toString();
	}

	//endregion Overridden Functions

	//region Export Functions

	public Address toAddress() {
		// Uses the device's default locale and divides the coordinates back, so 40712776 becomes
		// 40.712776.
		Address addr = new Address(Locale.getDefault());
		try {
			addr.setAddressLine(0, _street);
			addr.setAddressLine(1, _cityState);
			addr.setPostalCode(_zip);
			addr.setLatitude(_lat / 1e6);
			addr.setLongitude(_lon / 1e6);
		} catch (Exception e) {
			Common.logError(e, "RecentAddress.toAddress");
		}
		return addr;
	}

	public JSONObject toJSON() {
		JSONObject obj = new JSONObject();
		try {
			obj.put(JSON_STREET, _street);
			obj.put(JSON_CITY_STATE, _cityState);
			obj.put(JSON_ZIP, _zip);
			obj.put(JSON_LAT, _lat);
			obj.put(JSON_LON, _lon);
		} catch (Exception e) {
			Common.logError(e, "RecentAddress.toJSON");
		}
		return obj;
	}

	//endregion Export Functions

	//region Getter Functions

	public long getDBId() {
		return _dbId;
	}

	public long getDate() {
		return _dt;
	}

	public String getStreet() {
		return _street;
	}

	public String getCityState() {
		return _cityState;
	}

	public String getZip() {
		return _zip;
	}

	public int getLatitude() {
		return _lat;
	}

	public int getLongitude() {
		return _lon;
	}

	public int getUseCount() { return _useCount; }

	//endregion Getter Functions

	//region Setter Functions

	public void setDBId(long id) {
		_dbId = id;
	}

	public void incrementUseCount() { _useCount++; }

	//endregion Setter Functions
}

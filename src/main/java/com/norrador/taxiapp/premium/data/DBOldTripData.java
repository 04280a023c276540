/*
 * Keeps the record of one past or pending taxi trip: passenger contact, pickup and drop-off
 * addresses with integer coordinates, booking and due times, cab position, status text, cost and a
 * completion flag. It is a plain holder filled through setters. copyNew clones the reusable parts
 * of a trip into a fresh record, and createBookTrip turns a record into a BookTripData carrying
 * the same passenger and Android Address objects for pickup and drop-off.
 */
package com.norrador.taxiapp.premium.data;

import android.location.Address;

import com.norrador.taxiapp.premtest.Common;

import java.util.Calendar;
import java.util.Locale;

public class DBOldTripData 
{
	/**
	 * Status given to every new record and to every copy until setStatus changes it.
	 */
	private static final String DEFAULT_STATUS = "Processing...";
	
	private int _trpNbr;
	/**
	 * Coordinates are integers holding millionths of a degree; createBookTrip divides by
	 * 1,000,000, so 40712776 becomes 40.712776. A value of 0 counts as no location in
	 * hasPickupLocation, hasDropLocation and hasCabLocation.
	 */
	private int _pkupLat, _pkupLon, _dropLat, _dropLon;
	private int _updateFreq;
	private int _cabNbr, _cabLat, _cabLon;
	/**
	 * Booking and due times are epoch milliseconds; getBookDT and getDueDT wrap them in Calendar
	 * objects.
	 */
	private long _bookDT;
	private long _dueDT;
	private String _name;
	private String _phone;
	private String _pkupStreet;
	private String _pkupCityState;
	private String _dropStreet;
	private String _dropCityState;
	private String _notes;
	private String _status;
	private String _cabDispTxt;
	private String _eta;
	private String _fleetID;
	private double _cost;
	private boolean _bComplete;
	
	/**
	 * Booking time starts at the current clock reading; numeric fields keep Java's zero defaults,
	 * so a new record has no coordinates, a due time of 0 and no cost.
	 */
	public DBOldTripData()
	{
		_bookDT = Calendar.getInstance().getTimeInMillis();
		_name = "";
		_phone = "";
		_pkupStreet = "";
		_pkupCityState = "";
		_dropStreet = "";
		_dropCityState = "";
		_notes = "";
		_status = DEFAULT_STATUS;
		_cabDispTxt = "";
		_eta = "";
		_fleetID = "";
		_bComplete = false;
	}
	
	/**
	 * Copies only contact details, addresses, coordinates, notes and fleet. Trip number, cab
	 * details, ETA, cost and completion are not copied, so the copy gets a fresh booking time, a
	 * zero due time and the default status.
	 */
	public static DBOldTripData copyNew(DBOldTripData oldTrip)
	{
		DBOldTripData result = new DBOldTripData();
		result._pkupLat = oldTrip._pkupLat;
		result._pkupLon = oldTrip._pkupLon;
		result._dropLat = oldTrip._dropLat;
		result._dropLon = oldTrip._dropLon;
		result._name = oldTrip._name;
		result._phone = oldTrip._phone;
		result._pkupStreet = oldTrip._pkupStreet;
		result._pkupCityState = oldTrip._pkupCityState;
		result._dropStreet = oldTrip._dropStreet;
		result._dropCityState = oldTrip._dropCityState;
		result._notes = oldTrip._notes;
		result._fleetID = oldTrip._fleetID;
		result._status = DEFAULT_STATUS; 
		
		return result;
	}
	
	/**
	 * Always returns a BookTripData holding the name and phone; if building an address throws, the
	 * error is logged and the result keeps whatever was set before the failure.
	 */
	public BookTripData createBookTrip()
	{
		BookTripData result = new BookTripData(_name, _phone);
		try
		{
			Address addr = new Address(Locale.getDefault());
			addr.setAddressLine(0, _pkupStreet);
			addr.setAddressLine(1, _pkupCityState);
			addr.setLatitude(_pkupLat / 1000000.0);
			addr.setLongitude(_pkupLon / 1000000.0);
			result.setPickupAddr(addr);
			
			// Whether a drop-off is added depends on the street text alone, not on
			// hasDropLocation.
			if (_dropStreet.length() > 0)
			{
				Address dropAddr = new Address(Locale.getDefault());
				dropAddr.setAddressLine(0, _dropStreet);
				dropAddr.setAddressLine(1, _dropCityState);
				dropAddr.setLatitude(_dropLat / 1000000.0);
				dropAddr.setLongitude(_dropLon / 1000000.0);
				result.setDropAddr(dropAddr);
			}
			
			result.setAnswer(true); 
		}
		catch (Exception ex)
		{
			Common.logError(ex, "DBOldTripData.createBookTrip");
		}
		return result;
	}
	
	public int getTripNbr() {return _trpNbr;}
	public int getPickupLat() {return _pkupLat;}
	public int getPickupLon() {return _pkupLon;}
	public int getDropLat() {return _dropLat;}
	public int getDropLon() {return _dropLon;}
	public int getUpdateFrequency() {return _updateFreq;}
	public int getCabNbr() {return _cabNbr;}
	public int getCabLat() {return _cabLat;}
	public int getCabLon() {return _cabLon;}
	public long getBookDTInMillis() {return _bookDT;}
	public long getDueDTInMillis() {return _dueDT;}
	/**
	 * Returns a new Calendar on each call, so changing it does not alter the stored milliseconds.
	 */
	public Calendar getBookDT() 
	{
		Calendar result = Calendar.getInstance();
		result.setTimeInMillis(_bookDT);
		return result;
	}
	public Calendar getDueDT() 
	{
		Calendar result = Calendar.getInstance();
		result.setTimeInMillis(_dueDT);
		return result;
	}
	public String getName() {return _name;}
	public String getPhone() {return _phone;}
	public String getPickupStreet() {return _pkupStreet;}
	public String getPickupCityState() {return _pkupCityState;}
	/**
	 * Joins street and city/state with ", " even when either is empty; an empty street with
	 * "Springfield, IL" gives ", Springfield, IL".
	 */
	public String getPickupAddress() {return String.format("%s, %s", _pkupStreet, _pkupCityState);}
	public String getDropStreet() {return _dropStreet;}
	public String getDropCityState() {return _dropCityState;}
	public String getDropAddress() {return String.format("%s, %s", _dropStreet, _dropCityState);}
	public String getNotes() {return _notes;}
	public String getStatus() {return _status;}
	public String getCabDispText() {return _cabDispTxt;}
	public String getETA() {return _eta;}
	public String getFleetID() {return _fleetID;}
	public double getCost() {return _cost;}
	/**
	 * Requires both values to be nonzero, since 0 is the unset default.
	 */
	public boolean hasPickupLocation() {return (_pkupLat != 0 && _pkupLon != 0);}
	public boolean hasDropLocation() {return (_dropLat != 0 && _dropLon != 0);}
	public boolean hasCabLocation() {return (_cabLat != 0 && _cabLon != 0);}
	public boolean isComplete() {return _bComplete;} 
	/**
	 * A due time of 0, the default, marks a trip for now rather than a scheduled one.
	 */
	public boolean isNowTrip() {return _dueDT == 0;}
	
	public void setTripNbr(int tripNbr) {_trpNbr = tripNbr;}
	public void setPickupLat(int lat) {_pkupLat = lat;}
	public void setPickupLon(int lon) {_pkupLon = lon;}
	public void setDropLat(int lat) {_dropLat = lat;}
	public void setDropLon(int lon) {_dropLon = lon;}
	public void setUpdateFrequency(int freq) {_updateFreq = freq;}
	public void setCabNbr(int cabNbr) {_cabNbr = cabNbr;}
	public void setCabLat(int lat) {_cabLat = lat;}
	public void setCabLon(int lon) {_cabLon = lon;}
	public void setBookDT(long dt) {_bookDT = dt;}
	public void setDueDT(long dt) {_dueDT = dt;}
	public void setName(String name) {_name = name;}
	public void setPhone(String phone) {_phone = phone;}
	public void setPickupStreet(String street) {_pkupStreet = street;}
	public void setPickupCityState(String cityState) {_pkupCityState = cityState;}
	public void setDropStreet(String street) {_dropStreet = street;}
	public void setDropCityState(String cityState) {_dropCityState = cityState;}
	public void setNotes(String notes) {_notes = notes;}
	public void setStatus(String status) {_status = status;}
	public void setCabDispText(String text) {_cabDispTxt = text;}
	public void setCabETA(String eta) {_eta = eta;}
	public void setFleetID(String fleet) {_fleetID = fleet;}
	public void setCost(double cost) {_cost = cost;}
	public void setComplete(boolean b) {_bComplete = b;}
	
}

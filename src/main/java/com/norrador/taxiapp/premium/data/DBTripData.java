/*
 * Holds one taxi trip as the app keeps and shows it: pickup and drop addresses with coordinates
 * stored as whole millionths of a degree, booking and due times in epoch milliseconds, the
 * assigned cab and driver, and the money amounts. Server updates arrive through updateStatus,
 * which rewrites the status text and the cab fields. The derived checks then compare that status
 * with the private status texts. These checks are isActive, isCancelable, isPayable and
 * getStatusDispTxt. A status counts only when it matches one of those texts exactly. Two
 * timestamps throttle status polling and driver messages, and the checks that read them also write
 * them. Trips sort by due time, or by booking time when they have no due time.
 */
package com.norrador.taxiapp.premium.data;

import android.annotation.SuppressLint;
import android.location.Address;
import android.support.annotation.NonNull;

import com.norrador.taxiapp.premtest.Common;

import java.util.Calendar;
import java.util.Locale;

public class DBTripData implements Comparable<DBTripData>
{
	/**
	 * These texts are compared with equals, so only an exact, case-sensitive match counts; the
	 * last three are set only by updateStatus when Common.isASCBuild returns true.
	 */
	private static final String STATUS_CANCELED = "Trip canceled";
	private static final String STATUS_COMPLETE = "Trip complete";
	private static final String STATUS_NO_SHOW = "Passenger No Show";
	private static final String STATUS_NOT_FOUND = "Trip not found";
    private static final String STATUS_PICKED_UP = "Passenger picked up";
	private static final String STATUS_CANCEL_PENDING = "Cancel pending...";
	private static final String STATUS_DEFAULT = "Finding your driver";
	private static final String STATUS_ON_TRIP = "Trip in progress";
	private static final String STATUS_ASC_ENROUTE = "Your driver is enroute";
	private static final String STATUS_ASC_ARRIVING = "Your driver is now arriving";
	private static final String STATUS_ASC_ALMOST_HERE = "Your driver is almost here";


	/**
	 * Copies only the booking inputs: people, addresses, coordinates, notes, fleet, site and
	 * server. Trip number, cab, driver and amounts keep their defaults, and the booking time is
	 * the moment of the copy. The status is set to the same text as STATUS_DEFAULT.
	 */
	public static DBTripData copyNew(DBTripData srcTrip)
	{
		DBTripData trip = new DBTripData();
		trip._pkupLat = srcTrip._pkupLat;
		trip._pkupLon = srcTrip._pkupLon;
		trip._dropLat = srcTrip._dropLat;
		trip._dropLon = srcTrip._dropLon;
		trip._name = srcTrip._name;
		trip._phone = srcTrip._phone;
		trip._pkupStreet = srcTrip._pkupStreet;
		trip._pkupCityState = srcTrip._pkupCityState;
		trip._pkupZip = srcTrip._pkupZip;
		trip._dropStreet = srcTrip._dropStreet;
		trip._dropCityState = srcTrip._dropCityState;
		trip._notes = srcTrip._notes;
		trip._fleetID = srcTrip._fleetID;
		trip._site = srcTrip._site;
		trip._serverIP = srcTrip._serverIP;
		trip._status = "Finding your driver";
		return trip;
	}
	
	/**
	 * A trip with a due time of 0 is compared by its booking time instead, so an immediate trip
	 * booked at 10:00 sorts before one due at 10:30.
	 */
	@Override
	public int compareTo(@NonNull DBTripData otherTrip)
	{
		Calendar cal1 = (_dtDue == 0) ? getBookDT() : getDueDT();
		Calendar cal2 = (otherTrip._dtDue == 0) ? otherTrip.getBookDT() : otherTrip.getDueDT();
		return cal1.compareTo(cal2);
	}
	
	public BookTripData createBookTrip()
	{
		// creates booking trip data from these trip data
		BookTripData trip = new BookTripData(_name, _phone);
		// If any step throws, the error is logged and the partly filled trip is still returned, so
		// the caller always gets a BookTripData.
		try
		{
			Address addr = new Address(java.util.Locale.getDefault());
			addr.setAddressLine(0, _pkupStreet);
			addr.setAddressLine(1, _pkupCityState);
			// Coordinates are whole millionths of a degree, so a stored 40712776 becomes 40.712776
			// here.
			addr.setLatitude(_pkupLat / 1000000.0);
			addr.setLongitude(_pkupLon / 1000000.0);
			addr.setPostalCode(_pkupZip);
			trip.setPickupAddr(addr);
			// An empty drop street means there is no drop-off; unlike pickup, the drop address
			// gets no postal code.
			if (_dropStreet.length() > 0)
			{
				addr = new Address(java.util.Locale.getDefault());
				addr.setAddressLine(0, _dropStreet);
				addr.setAddressLine(1, _dropCityState);
				addr.setLatitude(_dropLat / 1000000.0);
				addr.setLongitude(_dropLon / 1000000.0);
				trip.setDropAddr(addr);
			}
			trip.setAnswer(true);
			trip.setFleetId(_fleetID);
			trip.setSite(_site);
			trip.setServerIP(_serverIP);
			trip.setNotes(_notes);
		}
		catch (Exception e)
		{
			Common.logError(e, "DBOldTripData.createBookTrip");
		}
		return trip;
	}
	
	public String getAddresses()
	{
		// Gives two lines (pickup street and city) or, when a drop street is set, four lines with
		// the drop street and city after them.
		return (_dropStreet.length() > 0) ? String.format("%s\n%s\n%s\n%s", _pkupStreet, _pkupCityState, _dropStreet, _dropCityState) : String.format("%s\n%s", _pkupStreet, _pkupCityState);
	}

	public Calendar getBookDT()
	{
		// Each call builds a new Calendar in the default time zone, so callers can change the
		// result without touching the trip.
		Calendar dt = Calendar.getInstance();
		dt.setTimeInMillis(_dtBook);
		return dt;
	}
	
	public Calendar getDueDT()
	{
		// A due time of 0 gives the epoch here, so callers check isNowTrip before showing it.
		Calendar dt = Calendar.getInstance();
		dt.setTimeInMillis(_dtDue);
		return dt;
	}

	@SuppressLint("DefaultLocale")
	public String getStatusDispTxt()
	{
		String strStatus;
		// The order of checks decides the text. An unpaid picked-up trip shows as in progress, and
		// any status containing "offered" in any case shows as still finding a driver. Any
		// positive paid amount shows as complete, and otherwise the stored status shows unchanged.
		// For example, "Passenger picked up" with 12.50 paid fails the first test and shows "Trip
		// complete".
		if ((_paid <= 0.0) && isPickedUp())
			strStatus = STATUS_ON_TRIP;
		else if (_status.toLowerCase().contains("offered"))
			strStatus = STATUS_DEFAULT;
		else if (_paid > 0.0)
			strStatus = STATUS_COMPLETE;
		else
			strStatus = _status;
		return strStatus;
	}

    public boolean isActive()
    {
        try
        {
            // The picked-up status still counts as active; only the five ended or cancel-pending
            // texts, or a positive paid amount, end it.
            return !_status.equals(DBTripData.STATUS_CANCEL_PENDING) &&
                   !_status.equals(DBTripData.STATUS_CANCELED) &&
                   !_status.equals(DBTripData.STATUS_COMPLETE) &&
                   !_status.equals(DBTripData.STATUS_NO_SHOW) &&
                   !_status.equals(DBTripData.STATUS_NOT_FOUND) &&
                   !(_paid > 0.0);
        }
        catch (Exception e)
        {
            Common.logError(e, "DBOldTripData.isActive");
        }
        // Reached when the check throws, for instance on a null status; the error is logged and
        // the trip is treated as active.
        return true;
    }
	
	public boolean isCancelable()
	{
		// Unlike isActive, this ignores the paid amount. It stays true if the status check throws.
		boolean bReturn = true;
		try
		{
			if (_status.equals(DBTripData.STATUS_PICKED_UP) ||
                _status.equals(DBTripData.STATUS_COMPLETE) ||
                _status.equals(DBTripData.STATUS_CANCELED) ||
                _status.equals(DBTripData.STATUS_NO_SHOW) ||
                _status.equals(DBTripData.STATUS_NOT_FOUND) ||
                _status.equals(DBTripData.STATUS_CANCEL_PENDING))
				bReturn = false;
		}
		catch (Exception e)
		{
			Common.logError(e, "DBOldTripData.isCancelable");
		}
		return bReturn;
	}

	public boolean isDriverMsgReady()
	{
		boolean bReady = false;
		// The first call and any call more than 30,000 ms after the last accepted one return true
		// and restart the window. A caller that asks without then sending a message still uses up
		// that slot.
		long dtNow = System.currentTimeMillis();
		if (_dtLastDriverMsg == 0)
		{
			bReady = true;
			_dtLastDriverMsg = dtNow;
		}
		else
		{
			if (dtNow - _dtLastDriverMsg > 30000)  // 30 secs
			{
				bReady = true;
				_dtLastDriverMsg = dtNow;
			}
		}
		return bReady;
	}
	
	public boolean isDueSoon()
	{
		// True when the due time is under 15 minutes away or already past, or when the shown text
		// contains "Trip booked". Due in 10 minutes gives now minus due = -600000, above -900000,
		// so it is true; due in 20 minutes gives -1200000, so it is false. A now trip has a due
		// time of 0, so it always counts as due soon.
		return getStatusDispTxt().contains("Trip booked") || (System.currentTimeMillis() - _dtDue > -900000); // 15 mins
	}
	
	public boolean isPayable()
	{
		// Needs a non-empty site and nothing paid yet, and the status must not be canceled,
		// cancel-pending, no-show or not-found. Complete and picked-up trips stay payable while
		// unpaid.
		return ((_site.length() != 0) && !(_paid > 0.0) && !_status.equals(DBTripData.STATUS_CANCEL_PENDING) && !_status.equals(DBTripData.STATUS_CANCELED) && 
				!_status.equals(STATUS_NO_SHOW) && !_status.equals(STATUS_NOT_FOUND));
	}
	
	public boolean isStatusUpdateReady(boolean bForMap)
	{
		boolean bReady = false;
		long dtNow = System.currentTimeMillis();
		// A last update of 0 makes the first call ready; setLastStatusUpdateDt(0) restores that.
		if (_dtLastStatusUpdate == 0)
		{
			bReady = true;
			_dtLastStatusUpdate = dtNow;
		}
		else if (_updateFreq > 0)
		{
			int freq;
			// Map polling with an assigned cab on an active trip uses a fixed 6-second window
			// instead of the configured seconds.
			if (bForMap && (_cabNbr > 0) && isActive())
				freq = 6;
			else
				freq = _updateFreq;
			// For example, with a frequency of 20 and the last update 15 s ago, 15000 > 20000 is
			// false; at 21 s it is true and the timestamp moves to now.
			if (dtNow - _dtLastStatusUpdate > freq * 1000)
			{
				bReady = true;
				_dtLastStatusUpdate = dtNow;
			}
		}
		return bReady;
	}

	public boolean showDetailsOnMap()
	{
		// Any non-zero cab number shows the details, unless a cancel is pending or done.
		return (_cabNbr != 0) && !_status.equals(DBTripData.STATUS_CANCEL_PENDING) && !_status.equals(DBTripData.STATUS_CANCELED);
	}
	
	public void updateStatus(TripStatusData status)
	{
		_status = status.getStatus();
		// A not-found status is stored, but nothing else is copied, so the earlier cab, fare and
		// location values remain.
		if (!isNotFound())
			{
			if (Common.isASCBuild())
			{
				// Lower-casing with Locale.US keeps the match the same whatever the device locale
				// is.
				if (_status.toLowerCase(Locale.US).contains("is on the way"))
					_status = STATUS_ASC_ENROUTE;
				else if (_status.toLowerCase(Locale.US).contains("is now arriving"))
					_status = STATUS_ASC_ARRIVING;
				else if (_status.toLowerCase(Locale.US).contains("one mile away"))
					_status = STATUS_ASC_ALMOST_HERE;
			}

			_fleetID = status.getFleetID();
			int oldCabNbr = _cabNbr;
			_cabNbr = status.getCabNbr();
			// A cab number of 0 or less clears the display text but keeps the previous cab type,
			// driver name and plate.
			if (_cabNbr > 0)
			{
				_cabType = status.getCabType();
				_cabDispTxt = "" + status.getCabNbr();
				// This sees the new status but the old paid amount, because _paid is only updated
				// further down.
				if (isActive())
				{
					_driverName = status.getDriverName();
					_plateNbr = status.getPlateNbr();
				}
				// Only a change between two assigned cabs sets the marker; a first assignment from
				// 0 does not.
				if ((oldCabNbr > 0) && ((oldCabNbr != _cabNbr)))
					_driverPicURL = "RESET"; // driver pic needs to be updated
			}
			else 
				_cabDispTxt = "";
			
			// A zero latitude or longitude counts as no position, so the stored pickup point is
			// kept; the cab position below follows the same rule.
			if ((status.getTripLat() != 0) && (status.getTripLon() != 0))
			{
				_pkupLat = status.getTripLat();
				_pkupLon = status.getTripLon();
			}
			
			// Cost always follows the server. A fare of 0 leaves the earlier fare in place. A
			// stored paid amount under 0.01 counts as unpaid, so a later, different paid value is
			// ignored.
			_cost = status.getCost();
			if (status.getFare() > 0)
				_fare = status.getFare();
			if (status.getPaid() > 0 && _paid < 0.01)
		    	_paid = status.getPaid(); // set paid amount just 1st time
			_bComplete = status.isComplete();
			
			// This sees the updated paid amount. Ended trips keep their last ETA and cab position
			// but have direction and speed set to zero.
			if (isActive())
			{
				_eta = status.getETA();
				if ((status.getCabLat() != 0) && (status.getCabLon() != 0))
				{
					_cabLat = status.getCabLat();
					_cabLon = status.getCabLon();
				}
				_cabDirection = status.getCabDirection();
				_cabSpeed = status.getCabSpeed();
			}
			else
			{
				_cabDirection = 0;
				_cabSpeed = 0;
			}
		}
	}
	
	public int getTripNbr()
	{
		return _trpNbr;
	}

	public int getPickupLat()
	{
		return _pkupLat;
	}

	public int getPickupLon()
	{
		return _pkupLon;
	}

	public int getDropLat()
	{
		return _dropLat;
	}

	public int getDropLon()
	{
		return _dropLon;
	}

	public int getUpdateFrequency()
	{
		return _updateFreq;
	}

	public int getCabNbr()
	{
		return _cabNbr;
	}

	public int getCabLat()
	{
		return _cabLat;
	}

	public int getCabLon()
	{
		return _cabLon;
	}

	public int getCabDirection()
	{
		return _cabDirection;
	}

	public int getCabSpeed()
	{
		return _cabSpeed;
	}

	public int getCabType()
	{
		return _cabType;
	}

	public int getDriverRating()
	{
		return _driverRating;
	}
	
	public int getNbrPax()
	{
		return _nbrPax;
	}

	public long getBookDTInMillis()
	{
		return _dtBook;
	}

	public long getDueDTInMillis()
	{
		return _dtDue;
	}

	public long getLastStatusUpdate()
	{
		return _dtLastStatusUpdate;
	}

	public String getName()
	{
		return _name;
	}

	public String getPhone()
	{
		return _phone;
	}
	
	public String getPickupStreet()
	{
		return _pkupStreet;
	}

	public String getPickupCityState()
	{
		return _pkupCityState;
	}

	public String getPickupZipCode()
	{
		return _pkupZip;
	}

	public String getPickupAddress()
	{
		return String.format("%s, %s", _pkupStreet, _pkupCityState);
	}
	
	public String getDropStreet()
	{
		return _dropStreet;
	}

	public String getDropCityState()
	{
		return _dropCityState;
	}

	public String getDropAddress()
	{
		return String.format("%s, %s", _dropStreet, _dropCityState);
	}
	
	public String getNotes()
	{
		return _notes;
	}
	
	public String getStatus()
	{
		return _status;
	}

	public String getCabDispText()
	{
		return _cabDispTxt;
	}
	
	public String getETA()
	{
		return _eta;
	}

	public String getFleetID()
	{
		return _fleetID;
	}
	
	public String getSite()
	{
		return _site;
	}
	
	public String getServerIP()
	{
		return _serverIP;
	}

	public String getTransactionId()
	{
		return _transId;
	}
	
	public String getDriverName()
	{
		return _driverName;
	}
	
	public String getDriverPicURL()
	{
		return _driverPicURL;
	}

	public String getPlateNbr()
	{
		return _plateNbr;
	}

	public String getTipDataJSON()
	{
		return _tipDataJSON;
	}

	public String getPaymentToken()
	{
		return _paymentToken;
	}

	public String getCouponDataJSON()
	{
		return _couponDataJSON;
	}

	public double getCost()
	{
		return _cost;
	}

	public double getFare()
	{
		return _fare;
	}

	public double getPaidAmt()
	{
		return _paid;
	}
	
	public double getBookingFee()
	{
		return _bookingFee;
	}
	
	public boolean hasPickupLocation()
	{
		// A zero in either coordinate means the location is unset, the same rule updateStatus
		// applies to incoming positions.
		return (_pkupLat != 0) && (_pkupLon != 0);
	}
	
	public boolean hasDropLocation()
	{
		return (_dropLat != 0) && (_dropLon != 0);
	}

	public boolean hasCabLocation()
	{
		return (_cabLat != 0) && (_cabLon != 0);
	}

	public boolean isComplete()
	{
		return _bComplete;
	}
	
	public boolean isNowTrip()
	{
		// A due time of 0 marks an immediate trip; compareTo and isDueSoon rely on the same rule.
		return _dtDue == 0;
	}

	public boolean isCanceled()
	{
		return _status.equals(STATUS_CANCELED);
	}

	public boolean isNoShow()
	{
		return _status.equals(STATUS_NO_SHOW);
	}
	
	public boolean isNotFound()
	{
		return _status.equals(STATUS_NOT_FOUND);
	}

	public boolean isPickedUp()
	{
		return _status.equals(STATUS_PICKED_UP);
	}

	public void setTripNbr(int tripNbr)
	{
		_trpNbr = tripNbr;
	}
	
	public void setPickupLat(int pickupLat)
	{
		_pkupLat = pickupLat;
	}

	public void setPickupLon(int pickupLon)
	{
		_pkupLon = pickupLon;
	}

	public void setDropLat(int dropLat)
	{
		_dropLat = dropLat;
	}

	public void setDropLon(int dropLon)
	{
		_dropLon = dropLon;
	}

	public void setUpdateFrequency(int freq)
	{
		_updateFreq = freq;
	}

	public void setCabNbr(int cabNbr)
	{
		_cabNbr = cabNbr;
	}

	public void setCabLat(int cabLat)
	{
		_cabLat = cabLat;
	}

	public void setCabLon(int cabLon)
	{
		_cabLon = cabLon;
	}

	public void setCabDirection(int cabDir)
	{
		_cabDirection = cabDir;
	}

	public void setCabSpeed(int cabSpeed)
	{
		_cabSpeed = cabSpeed;
	}

	public void setCabType(int cabType)
	{
		_cabType = cabType;
	}

	public void setDriverRating(int driverRating)
	{
		_driverRating = driverRating;
	}

	public void setNbrPax(int nbrPax)
	{
		_nbrPax = nbrPax;
	}

	public void setBookDT(long dt)
	{
		_dtBook = dt;
	}

	public void setDueDT(long dt)
	{
		_dtDue = dt;
	}

	public void setLastStatusUpdateDt(long dt)
	{
		_dtLastStatusUpdate = dt;
	}

	public void setName(String name)
	{
		_name = name;
	}

	public void setPhone(String phone)
	{
		_phone = phone;
	}
	
	public void setPickupStreet(String street)
	{
		_pkupStreet = street;
	}

	public void setPickupCityState(String cityState)
	{
		_pkupCityState = cityState;
	}

	public void setPickupZipCode(String zipCode)
	{
		_pkupZip = zipCode;
	}

	public void setDropStreet(String street)
	{
		_dropStreet = street;
	}

	public void setDropCityState(String dropCityState)
	{
		_dropCityState = dropCityState;
	}

	public void setNotes(String notes)
	{
		_notes = notes;
	}
	
	public void setStatus(String status)
	{
		_status = status;
	}
	
	public void setStatusToCancelled()
	{
		// Sets cancel-pending rather than canceled, so isCanceled stays false while isActive,
		// isCancelable, isPayable and showDetailsOnMap treat the trip as ended.
		_status = STATUS_CANCEL_PENDING;
	}

	public void setStatusToDefault()
	{
		_status = STATUS_DEFAULT;
	}

	public void setCabDispText(String dispText)
	{
		_cabDispTxt = dispText;
	}

	public void setCabETA(String eta)
	{
		_eta = eta;
	}

	public void setFleetID(String fleetID)
	{
		_fleetID = fleetID;
	}

	public void setSite(String site)
	{
		_site = site;
	}

	public void setServerIP(String serverIP)
	{
		_serverIP = serverIP;
	}
	
	public void setTransactionId(String transId)
	{
		_transId = transId;
	}
	
	public void setDriverName(String driverName)
	{
		_driverName = driverName;
	}
	
	public void setDriverPicURL(String url)
	{
		_driverPicURL = url;
	}

	public void setPlateNbr(String plate)
	{
		_plateNbr = plate;
	}
	
	public void setTipDataJSON(String tipDataJSON)
	{
		_tipDataJSON = tipDataJSON;
	}

	public void setPaymentToken(String paymentToken)
	{
		_paymentToken = paymentToken;
	}

	public void setCouponDataJSON(String couponDataJSON)
	{
		_couponDataJSON = couponDataJSON;
	}

	public void setCost(double cost)
	{
		_cost = cost;
	}

	public void setFare(double fare)
	{
		_fare = fare;
	}

	public void setPaidAmt(double paidAmt)
	{
		_paid = paidAmt;
	}

	public void setBookingFee(double fee)
	{
		_bookingFee = fee;
	}

	public void setComplete(boolean bComplete)
	{
		_bComplete = bComplete;
	}


	private int _trpNbr;
	/**
	 * Pickup, drop and cab coordinates are all whole millionths of a degree.
	 */
	private int _pkupLat;
	private int _pkupLon;
	private int _dropLat;
	private int _dropLon;
	/**
	 * Seconds between status polls, read by isStatusUpdateReady.
	 */
	private int _updateFreq;
	private int _cabNbr;
	private int _cabLat;
	private int _cabLon;
	private int _cabDirection;
	private int _cabSpeed;
	private int _cabType;
	private int _driverRating = -1;
	private int _nbrPax;
	
	/**
	 * Defaults to the moment the object is built.
	 */
	private long _dtBook = Calendar.getInstance().getTimeInMillis();
	/**
	 * 0 marks an immediate trip; any other value is the due time in epoch milliseconds.
	 */
	private long _dtDue;
	/**
	 * 0 means no check has been accepted yet, so the next readiness check returns true.
	 */
	private long _dtLastStatusUpdate;
	private long _dtLastDriverMsg;
	
	private String _name = "";
	private String _phone = "";
	private String _pkupStreet = "";
	private String _pkupCityState = "";
	private String _pkupZip = "";
	private String _dropStreet = "";
	private String _dropCityState = "";
	private String _notes = "";
	private String _status = STATUS_DEFAULT;
	private String _cabDispTxt = "";
	private String _eta = "";
	private String _fleetID = "";
	private String _site = "";
	private String _serverIP = "";
	private String _transId = "";
	private String _driverName = "";
	private String _driverPicURL = "";
	private String _plateNbr = "";
	private String _tipDataJSON = "";
	private String _paymentToken = "";
	private String _couponDataJSON = "";
	private double _cost;
	private double _fare;
	private double _paid;
	private double _bookingFee;
	private boolean _bComplete = false;
	
	public int ListIndex;

}

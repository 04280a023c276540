/*
 * Collects the details of a taxi booking (passenger, pickup and drop-off addresses, pickup time,
 * options, payment fields and client answers) and turns them into a JSON request body through
 * toJSON. Values drawn from the two Address objects are split into street, city, state, zip and
 * coordinates, with empty strings or zeros when an address or a part of it is missing. The
 * constructor seeds the pickup time from the current clock and marks the trip as immediate;
 * setDateTime and setNowTrip change that. A fare estimate and a reservation are parsed from server
 * text, and the estimate supplies the distance that is sent.
 */
package com.norrador.taxiapp.premium.data;

import android.location.Address;

import com.norrador.taxiapp.premtest.Common;

import java.util.Calendar;
import java.util.Locale;

import org.json.JSONObject;

public class BookTripData
{
    private String _name;
    private String _phone;
    private String _notes;
    private String _fleetId;
    private String _site;
    private String _serverIP;
    private String _wheelchair;
    private int _nbrPax;
    private Address _pkupAddr;
    private Address _dropAddr;

    /**
     * Pickup date and time as separate Calendar fields; _iMonth is zero-based like Calendar.MONTH,
     * and getDateTime treats a year of 0 as unset.
     */
    private int _iYear;
    private int _iMonth;
    private int _iDay;
    private int _iHour;
    private int _iMinute;

    private String _pickup;
    private FareEstimate _fareEst;
    /**
     * Not set by the constructor, so getReservation returns null until parseReservation runs.
     */
    private TripData _trip;
    /**
     * When true, the due date sent is the clock time at serialization and the stored date fields
     * are ignored.
     */
    private boolean _bNow;
    private String _clientInfo1;
    private String _clientInfo2;
    private String _clientInfo3;
    private String _clientInfo4;
    private String _clientInfo5;
    private String _clientInfo6;
    /**
     * Null until setAnswer stores "true" or "false"; toJSON sends it only when set.
     */
    private String _answer;
    private String _chargeNbr;
    private String _custId;
    private String _locId;
    private String _email;
    private String _paymentToken;
    /**
     * Defaults to 0, which toJSON treats as no coupon.
     */
    private int _couponId;
    private String _tipPercent;

    public BookTripData(String name, String phone)
    {
        _name = name;
        _phone = phone;
        _pickup = "";
        _notes = "";
        _fleetId = "";
        _site = "";
        _serverIP = "";
        _wheelchair = "";
        _nbrPax = 1;
        //Today's date by default
        Calendar today = Calendar.getInstance();
        setDateTime(today);

        _pkupAddr = null;
        _dropAddr = null;
        _fareEst = null;
        _bNow = true;
        _answer = null;
        _chargeNbr = null;
        _custId = "";
        _email = "";
        _locId = "";
        _paymentToken = "";
        _tipPercent = "";
        clearClientInfo();
    }

    public String getName() { return _name; }

    public String getPhone() { return _phone; }

    public String getNotes() { return _notes; }

    public String getFleetId() { return _fleetId; }

    public String getSite() { return _site; }

    public String getServerIP() { return _serverIP; }

    public String getWheelchair() { return _wheelchair; }

    public String getTipPercent() { return _tipPercent; }

    public int getYear() { return _iYear; }

    public int getNbrPax() { return _nbrPax; }

    public Address getPickupAddr() { return _pkupAddr; }

    public Address getDropAddr() { return _dropAddr; }

    public FareEstimate getFareEst() { return _fareEst; }

    public TripData getReservation() { return _trip; }

    public boolean isNowTrip() { return _bNow; }

    public String getPickupStreet() { return _pickup; }

    /**
     * City and state are cut from the text Common.getCityState returns for the address, at its
     * first comma.
     */
    public String getPickupCity() { return getCity(Common.getCityState(_pkupAddr)); }

    public String getPickupState() { return getState(Common.getCityState(_pkupAddr)); }

    public String getPickupCityState() { return Common.getCityState(_pkupAddr); }

    public String getDropCity() { return getCity(Common.getCityState(_dropAddr)); }

    public String getDropState() { return getState(Common.getCityState(_dropAddr)); }

    public String getDropCityState() { return Common.getCityState(_dropAddr); }

    /**
     * Notes "Gate 4" and wheelchair "folding" give "Gate 4  WC INFO - folding"; with empty notes,
     * trim removes the leading spaces.
     */
    public String getComments()
    {
        String temp = _notes;

        if(_wheelchair.length() > 0 )
        {
            temp += "  WC INFO - " + _wheelchair;
        }

        return temp.trim();
    }

    public Calendar getDateTime()
    {
        Calendar dateTime;

        if (_iYear == 0)
        {
            dateTime = null;
        }
        else
        {
            dateTime = Calendar.getInstance();
            // This set call changes only these five fields, so seconds and milliseconds keep the
            // current clock's values.
            dateTime.set(_iYear, _iMonth, _iDay, _iHour, _iMinute);
        }

        return dateTime;
    }

    public String getPickupLocName()
    {
        String locName = "";

        if (_pkupAddr != null && _pkupAddr.getFeatureName() != null)
            locName = _pkupAddr.getFeatureName();

        return locName;
    }

    public String getPickupZip()
    {
        String zip = "";

        if (_pkupAddr != null)
        {
            String temp = _pkupAddr.getPostalCode();
            if (temp != null)
                zip = temp;
        }

        return zip;
    }

    public double getPickupLat()
    {
        double lat = 0d;

        if (_pkupAddr != null && _pkupAddr.hasLatitude())
            lat = _pkupAddr.getLatitude();

        return lat;
    }

    public double getPickupLon()
    {
        double lon = 0d;

        if (_pkupAddr != null && _pkupAddr.hasLongitude())
            lon = _pkupAddr.getLongitude();

        return lon;
    }

    public String getDropLocName()
    {
        String locName = "";

        if (_dropAddr != null && _dropAddr.getFeatureName() != null)
            locName = _dropAddr.getFeatureName();

        return locName;
    }

    public String getDropStreet()
    {
        String street = "";

        // Only the first address line is used as the drop-off street.
        if (_dropAddr != null && _dropAddr.getMaxAddressLineIndex() >= 0)
            street = _dropAddr.getAddressLine(0);

        return street;
    }

    public String getDropZip()
    {
        String zip = "";

        if (_dropAddr != null)
        {
            String temp = _dropAddr.getPostalCode();
            if (temp != null)
                zip = temp;
        }

        return zip;
    }

    public double getDropLat()
    {
        double lat = 0d;

        if (_dropAddr != null && _dropAddr.hasLatitude())
            lat = _dropAddr.getLatitude();

        return lat;
    }

    public double getDropLon()
    {
        double lon = 0d;

        if (_dropAddr != null && _dropAddr.hasLongitude())
            lon = _dropAddr.getLongitude();

        return lon;
    }

    public String getDueDateString()
    {
        Calendar dueDate;

        if (_bNow) dueDate = Calendar.getInstance();
        else if (_iYear == 0) dueDate = Calendar.getInstance();
        else dueDate = getDateTime();

        // %tD %tR gives month/day/two-digit-year and 24-hour hour:minute, with Locale.US fixing
        // the digits used.
        return String.format(Locale.US, "%tD %tR", dueDate, dueDate);
    }

    public String getFirstName()
    {
        // Splits at the first space, so "Ann Lee Cole" gives "Ann"; a name with no space, or one
        // that starts with a space, is returned whole.
        int pos = _name.indexOf(' ');
        return (pos > 0) ? _name.substring(0, pos) : _name;
    }

    public String getLastName()
    {
        int pos = _name.indexOf(' ');
        // "Ann Lee Cole" gives "Lee Cole"; "Ann " with a single trailing space gives an empty last
        // name.
        return (pos > 0 && pos < _name.length() - 1) ? _name.substring(pos + 1) : "";
    }

    public void clearFareEst()
    {
        _fareEst = null;
    }

    public void setName(String name) { _name = name; }

    public void setPhone(String phone) { _phone = phone; }

    public void setNotes(String notes) { _notes = notes; }

    public void setFleetId(String fleetId) { _fleetId = fleetId; }

    public void setSite(String site) { _site = site; }

    public void setServerIP(String serverIP) { _serverIP = serverIP; }

    public void setWheelchair(String wc) { _wheelchair = wc; }

    public void setNbrPax(int nbrPax) { _nbrPax = nbrPax; }

    public void setDropAddr(Address addr) { _dropAddr = addr; }

    public void setNowTrip(boolean bNow) { _bNow = bNow; }

    /**
     * Stored as text so that toJSON can tell an unset answer (null) from false.
     */
    public void setAnswer(boolean answer) { _answer = String.valueOf(answer); }

    public void setChargeNbr(String chargeNbr) { _chargeNbr = chargeNbr; }

    public void setCustId(String custId) { _custId = custId; }

    public void setEmail(String value) { _email = value; }

    public void setLocId(String locId) { _locId = locId; }

    public void setPaymentToken(String token) { _paymentToken = token; }

    public void setCouponId(int couponId) { _couponId = couponId; }

    public void setTipPercent(String tipPercent) { _tipPercent = tipPercent; }

    public void setDateTime(Calendar cal)
    {
        _iMonth = cal.get(Calendar.MONTH);
        _iDay = cal.get(Calendar.DAY_OF_MONTH);
        _iYear = cal.get(Calendar.YEAR);
        _iHour = cal.get(Calendar.HOUR_OF_DAY);
        _iMinute = cal.get(Calendar.MINUTE);
    }

    public void setPickupAddr(Address addr)
    {
        // The first address line becomes the pickup street returned by getPickupStreet; an address
        // with no lines, or null, gives an empty street.
        if (addr != null && addr.getMaxAddressLineIndex() >= 0)
            _pickup = addr.getAddressLine(0);
        else
            _pickup = "";

        _pkupAddr = addr;
    }

    public void parseFareEstimate(String data) { _fareEst = FareEstimate.parseData(data); }

    /**
     * The parsed result is what getReservation returns afterwards.
     */
    public void parseReservation(String data) { _trip = TripData.parseData(data); }

    /**
     * Only the first six answers are kept, in order; extras are ignored and missing ones stay
     * null, and clearing first keeps answers from an earlier call from surviving.
     */
    public void setClientInfo(String[] answers)
    {
        clearClientInfo();

        if (answers == null)
            return;

        int limit = answers.length;

        for (int i = 0; i < limit; i++)
        {
            switch (i)
            {
                case 0:
                    _clientInfo1 = answers[i];
                    break;
                case 1:
                    _clientInfo2 = answers[i];
                    break;
                case 2:
                    _clientInfo3 = answers[i];
                    break;
                case 3:
                    _clientInfo4 = answers[i];
                    break;
                case 4:
                    _clientInfo5 = answers[i];
                    break;
                case 5:
                    _clientInfo6 = answers[i];
                    break;
            }
        }
    }

    /**
     * Optional fields are left out when null, and the coupon when not positive; any exception is
     * logged and the object built so far is returned.
     */
    public JSONObject toJSON()
    {
        JSONObject jObj = new JSONObject();

        try
        {
            jObj.put("FleetId", _fleetId);
            jObj.put("FirstName", getFirstName());
            jObj.put("LastName", getLastName());
            jObj.put("Phone", _phone);
            jObj.put("PkupComment", getComments());
            jObj.put("PkupDt", getDueDateString());
            jObj.put("IsNow", _bNow);
            jObj.put("PkupStreet", getPickupStreet());
            jObj.put("PkupCity", getPickupCity());
            jObj.put("PkupState", getPickupState());
            jObj.put("PkupZip", getPickupZip());
            jObj.put("PkupLat", getPickupLat());
            jObj.put("PkupLon", getPickupLon());
            jObj.put("DestStreet", getDropStreet());
            jObj.put("DestCity", getDropCity());
            jObj.put("DestState", getDropState());
            jObj.put("DestZip", getDropZip());
            jObj.put("DestLat", getDropLat());
            jObj.put("DestLon", getDropLon());
            jObj.put("NbrPass", _nbrPax);

            if (_answer != null)
                jObj.put("Answer", _answer);

            if (_chargeNbr != null)
                jObj.put("ChargeNbr", _chargeNbr);

            if (_clientInfo1 != null)
                jObj.put("ClientInfo1", _clientInfo1);

            if (_clientInfo2 != null)
                jObj.put("ClientInfo2", _clientInfo2);

            if (_clientInfo3 != null)
                jObj.put("ClientInfo3", _clientInfo3);

            if (_clientInfo4 != null)
                jObj.put("ClientInfo4", _clientInfo4);

            if (_clientInfo5 != null)
                jObj.put("ClientInfo5", _clientInfo5);

            if (_clientInfo6 != null)
                jObj.put("ClientInfo6", _clientInfo6);

            if (_locId != null)
                jObj.put("PkupLoc", _locId);

            jObj.put("CustId", _custId);

            jObj.put("PaymentToken", _paymentToken);

            jObj.put("PassEmail", _email);

            if (_couponId > 0)
                jObj.put("CouponId", _couponId);

            // Distance is the estimate's miles, or 0 when no estimate was parsed or clearFareEst
            // dropped it.
            double miles = 0d;

            if (_fareEst != null)
                miles = _fareEst.getEstMiles();

            jObj.put("Distance", miles);
            jObj.put("TipPercent", _tipPercent);
        }
        catch (Exception e)
        {
            Common.logError(e, "BookTripData.toJSON");
        }

        return jObj;
    }

    private void clearClientInfo()
    {
        _clientInfo1 = null;
        _clientInfo2 = null;
        _clientInfo3 = null;
        _clientInfo4 = null;
        _clientInfo5 = null;
        _clientInfo6 = null;
    }

    /**
     * "Reno, NV" gives "Reno"; text without a comma gives an empty city.
     */
    private String getCity(String cityState)
    {
        String city = "";

        if (cityState != null)
        {
            int commaPos = cityState.indexOf(',');

            if (commaPos != -1)
                city = cityState.substring(0, commaPos).trim();
        }

        return city;
    }

    private String getState(String cityState)
    {
        String state = "";

        if (cityState != null)
        {
            int commaPos = cityState.indexOf(',');

            // A comma at the very end of the text gives an empty state.
            if (commaPos != -1 && commaPos < cityState.length() - 1)
                state = cityState.substring(commaPos + 1).trim();
        }

        return state;
    }
}

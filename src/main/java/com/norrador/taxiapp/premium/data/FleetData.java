/*
 * Holds one fleet's settings as the server sends them: identifying text, contact details, flags
 * for booking, default choice and rating, and per-trip charges. parseData is the usual way in. It
 * maps each JSON key constant onto a field and falls back to "", false or 0.0 when a key is
 * absent, and the setters let callers change values afterward. Equality and hashing use only the
 * ID, so a FleetData built from just an ID can find the fully parsed fleet in a list or a
 * hash-based collection.
 */
package com.norrador.taxiapp.premium.data;

import com.norrador.taxiapp.premtest.Common;

import org.json.JSONObject;

public class FleetData
{
	private String		_id;
	private String		_name;
	private String		_desc;
	private String		_phone;
	private String		_url;
	private String		_merchantId;
	private boolean		_bCanBook;
	private boolean		_bIsDefault;
	private boolean		_bGetRating;
	private double		_bookingCharge;
	private double		_noshowCharge;
	private double		_transFeePerc;
	private double		_transFeeAmt;
	private double		_tipPercent;

	private static final String	RESP_ID					= "FleetID";
	private static final String	RESP_NAME				= "FleetName";
	private static final String	RESP_PHONE				= "CashPhone";
	private static final String	RESP_DESC				= "FleetDescription";
	private static final String	RESP_URL				= "Website";
	private static final String	RESP_MERCHANT_ID		= "MerchantId";
	private static final String	RESP_CANBOOK			= "CanBookTrip";
	private static final String	RESP_IS_DEFAULT			= "IsDefault";
	private static final String RESP_GET_DRIVER_RATING  = "GetCustomerRating";
	private static final String	RESP_BOOKING_FEE		= "BookingCharge";
	private static final String RESP_NOSHOW_FEE         = "NoshowCharge";
	private static final String RESP_TRANS_FEE_PERCENT  = "TransFeePercent";
	private static final String RESP_TRANS_FEE_AMOUNT   = "TransFeeAmount";
	private static final String RESP_TIP_PERCENT        = "TipPercent";


	/**
	 * Sets only the ID and leaves every other field empty, false or zero. Because equals compares
	 * IDs alone, such an instance still matches a fully parsed fleet with the same ID.
	 */
	public FleetData(String fleetID)
	{
		_id = fleetID;
		_name = "";
		_desc = "";
		_phone = "";
		_url = "";
		_merchantId = "";
		_bCanBook = false;
		_bIsDefault = false;
		_bGetRating = false;
		_bookingCharge = 0.0;
		_noshowCharge = 0.0;
		_transFeePerc = 0.0;
		_transFeeAmt = 0.0;
		_tipPercent = 0.0;
	}

	public static FleetData parseData(JSONObject jsonObj)
	{
		// Starts with an empty ID that is then overwritten from FleetID, so a missing key gives ""
		// as the ID.
		FleetData fleet = new FleetData("");

		try
		{
			fleet._id = jsonObj.optString(RESP_ID);
			fleet._name = jsonObj.optString(RESP_NAME);
			fleet._desc = jsonObj.optString(RESP_DESC);
			fleet._phone = jsonObj.optString(RESP_PHONE);
			fleet._url = jsonObj.optString(RESP_URL);
			// Only the merchant ID is trimmed; the other strings keep any surrounding whitespace
			// as sent.
			fleet._merchantId = jsonObj.optString(RESP_MERCHANT_ID).trim();
			// optString turns a JSON boolean into "true" or "false", so a boolean and a string
			// value both work here. parseBoolean gives true only for "true" in any letter case,
			// and anything else, a missing key included, gives false.
			fleet._bCanBook = Boolean.parseBoolean(jsonObj.optString(RESP_CANBOOK));
			fleet._bIsDefault = Boolean.parseBoolean(jsonObj.optString(RESP_IS_DEFAULT));
			fleet._bGetRating = Boolean.parseBoolean(jsonObj.optString( RESP_GET_DRIVER_RATING ));
			// optDouble falls back to 0.0 when the key is missing or the value is not a number, so
			// an absent charge reads as zero.
			fleet._bookingCharge = jsonObj.optDouble(RESP_BOOKING_FEE, 0.0);
			fleet._noshowCharge = jsonObj.optDouble(RESP_NOSHOW_FEE, 0.0);
			fleet._transFeePerc = jsonObj.optDouble(RESP_TRANS_FEE_PERCENT, 0.0);
			fleet._transFeeAmt = jsonObj.optDouble(RESP_TRANS_FEE_AMOUNT, 0.0);
			fleet._tipPercent = jsonObj.optDouble(RESP_TIP_PERCENT, 0.0);
		}
		catch(Exception e)
		{
			// The partly filled fleet is still returned, and any field not reached before the
			// exception keeps its constructor default.
			Common.logError(e, "FleetData.parseData");
		}

		return fleet;
	}

	@Override
	public boolean equals(Object o)
	{
		boolean bEquals = false;

		if (o != null && o instanceof FleetData)
			bEquals = ((FleetData) o)._id.equals(_id);

		return bEquals;
	}

	@Override
	public int hashCode()
	{
		return _id.hashCode();
	}

	public String getID()
	{
		return _id;
	}
	public String getName()
	{
		return _name;
	}
	public String getDescription()
	{
		return _desc;
	}
	public String getPhone()
	{
		return _phone;
	}
	public String getURL()
	{
		return _url;
	}
	public String getMerchantId() { return _merchantId; }
	public double getBookingCharge() { return _bookingCharge; }
	public double getNoshowCharge() { return _noshowCharge; }
	public double getTransFeePercent() { return _transFeePerc; }
	public double getTransFeeAmount() { return _transFeeAmt; }
	public double getTipPercent() { return _tipPercent; }
	public boolean isBookable()
	{
		return _bCanBook;
	}
	public boolean isDefault()
	{
		return _bIsDefault;
	}
	public boolean isGetRatingSet() { return _bGetRating; }

	public void setName(String name)
	{
		_name = name;
	}
	public void setDescription(String desc)
	{
		_desc = desc;
	}
	public void setPhone(String phone)
	{
		_phone = phone;
	}
	public void setURL(String url)
	{
		_url = url;
	}
	public void setMerchantId(String id) { _merchantId = id; }
	public void setBookable(boolean b)
	{
		_bCanBook = b;
	}
	public void setIsDefault(boolean b)
	{
		_bIsDefault = b;
	}
	public void setGetRating(boolean b) { _bGetRating = b; }
	/**
	 * setBookingFee and setNoshowFee write the same fields that getBookingCharge and
	 * getNoshowCharge read.
	 */
	public void setBookingFee(double fee) { _bookingCharge = fee; }
	public void setNoshowFee(double fee) { _noshowCharge = fee; }
	public void setTransFeePercent(double percent) { _transFeePerc = percent; }
	public void setTransFeeAmount(double amt) { _transFeeAmt = amt; }
	public void setTipPercent(double percent) { _tipPercent = percent; }

}

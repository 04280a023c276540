/*
 * Holds one coupon offer: a fixed dollar or percentage discount with an optional minimum ride
 * amount, expiry date and fleet, region and group details. Coupons are built from server JSON by
 * parseData, passed between Android components as a Parcelable, and turned back into JSON by
 * toJSON. All three paths share the same JSON tag constants, and the Parcel writer and reader must
 * keep one field order. The amount and description methods build display text, and equality and
 * hashing rest only on the coupon code. The background color and container view are screen-side
 * state that is neither parcelled nor put into JSON.
 */
package com.norrador.taxiapp.premium.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import com.norrador.taxiapp.premtest.Common;

import java.util.Calendar;
import java.util.Locale;

import org.json.JSONObject;

public class CouponData implements Parcelable
{
	//json tags
	private static final String JSON_REC_ID = "RecordId";
	private static final String JSON_DB_ID = "DatabaseId";
	private static final String JSON_DESC = "Description";
	private static final String JSON_FLEET_NAME = "FleetName";
	private static final String JSON_CODE = "CouponCode";
	private static final String JSON_AMOUNT = "Amount";
	private static final String JSON_PRECENT = "Percent";
	private static final String JSON_MIN_AMT = "MinimumRideAmount";
	private static final String JSON_EXP_DATE = "ExpiresDate";
	private static final String JSON_DETAILED_DESC = "DetailedDescription";
	private static final String JSON_REGION = "Region";
	private static final String JSON_FLEET_ID = "FleetId";
	private static final String JSON_SITE_ID = "SiteId";
	private static final String JSON_GROUP_NAME = "GroupName";
	private static final String JSON_IS_FOR_OTHER_FLEET = "IsForOtherFleet";
	
	private int _recId;
	private int _bgColor;
	private long _dbId;
	private String _desc;
	private String _fleetName;
	private String _code;
	private String _detailedDesc;
	private String _region;
	private String _fleetId;
	private String _siteId;
	private String _groupName;
	private double _amt;			//dollar amount
	private double _percent;		//percent: 0 to 1
	private double _minAmt;	
	private Calendar _expDate;
	/**
	 * Stored as a byte, 1 for true and 0 for false, so it can go through Parcel.writeByte;
	 * isForOtherFleet and toJSON test for exactly 1.
	 */
	private byte _bOtherFleet;
	private View _containerView;

	
	/**
	 * Builds an empty coupon whose only set value is the given database id.
	 */
	public CouponData(long dbId)
	{
		_dbId = dbId;
		initData();
	}
	
	/**
	 * Used by parseData, which then overwrites the fields it reads.
	 */
	private CouponData()
	{
		_dbId = 0;
		initData();
	}

	/**
	 * Returns null for a null object or when a required field is missing or not convertible.
	 * RecordId, Description, FleetName and CouponCode use the throwing getters, so their
	 * JSONException is caught, logged and turns the result into null. Every other field falls back
	 * to 0, an empty string or false, and DatabaseId to 0 when absent.
	 */
	public static CouponData parseData(JSONObject jobj)
	{
		CouponData result = null;
		if (jobj != null)
		{
			try
			{
				result = new CouponData();
				result._recId = jobj.getInt(JSON_REC_ID);
				result._dbId = jobj.optLong(JSON_DB_ID);
				// Description and fleet name are trimmed, but the code is stored untouched, and
				// equals and hashCode compare it character for character.
				result._desc = jobj.getString(JSON_DESC).trim();
				result._fleetName = jobj.getString(JSON_FLEET_NAME).trim();
				result._code = jobj.getString(JSON_CODE);
				result._amt = jobj.optDouble(JSON_AMOUNT, 0);
				result._percent = jobj.optDouble(JSON_PRECENT, 0);
				result._minAmt = jobj.optDouble(JSON_MIN_AMT, 0);
				
				// optString gives an empty string for a missing tag, and an empty string leaves
				// the expiry null instead of going to the date converter.
				String dt = jobj.optString(JSON_EXP_DATE);
				if (dt.length() > 0)
					result._expDate = Common.convertJsonDate(dt);
				result._detailedDesc = jobj.optString(JSON_DETAILED_DESC);
				result._region = jobj.optString(JSON_REGION);
				result._fleetId = jobj.optString(JSON_FLEET_ID);
				result._siteId = jobj.optString(JSON_SITE_ID);
				result._groupName = jobj.optString(JSON_GROUP_NAME);
				// Only true sets the flag; false or a missing tag keeps the 0 set by initData.
				boolean bFleet = jobj.optBoolean(JSON_IS_FOR_OTHER_FLEET);
				if (bFleet)
					result._bOtherFleet = 1;
			}
			catch (Exception ex)
			{
				Common.logError(ex, "CouponData.parseData");
				result = null;
			}
		}
		return result;
	}
	
	/**
	 * Android uses this creator to rebuild coupons from a Parcel through the private Parcel
	 * constructor.
	 */
	public static final Parcelable.Creator<CouponData> CREATOR = new Parcelable.Creator<CouponData>() 
	{
		public CouponData createFromParcel(Parcel in) {
			return new CouponData(in);
		}

		public CouponData[] newArray(int size) {
			return new CouponData[size];
		}
	};
	
	/**
	 * Reads fields in exactly the order writeToParcel writes them; changing one side without the
	 * other shifts every later value. initData is not called here, so _bgColor is 0 and
	 * _containerView is null on the rebuilt copy. A failure part way is logged and leaves the
	 * remaining fields at Java defaults.
	 */
	private CouponData(Parcel in)
	{
		try
		{
			_recId = in.readInt();
			_dbId = in.readLong();
			_desc = in.readString();
			_fleetName = in.readString();
			_code = in.readString();
			_detailedDesc = in.readString();
			_region = in.readString();
			_fleetId = in.readString();
			_siteId = in.readString();
			_groupName = in.readString();
			_amt = in.readDouble();
			_percent = in.readDouble();
			_minAmt = in.readDouble();
			// An empty string is the marker writeToParcel uses for a missing expiry, and it is
			// turned back into null.
			String dt = in.readString();
			if (dt.length() == 0)
				_expDate = null;
			else
				_expDate = Common.convertJsonDate(dt);
			_bOtherFleet = in.readByte();
		}
		catch (Exception ex)
		{
			Common.logError(ex, "CouponData(Parcel)");
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		try
		{
			dest.writeInt(_recId);
			dest.writeLong(_dbId);
			dest.writeString(_desc);
			dest.writeString(_fleetName);
			dest.writeString(_code);
			dest.writeString(_detailedDesc);
			dest.writeString(_region);
			dest.writeString(_fleetId);
			dest.writeString(_siteId);
			dest.writeString(_groupName);
			dest.writeDouble(_amt);
			dest.writeDouble(_percent);
			dest.writeDouble(_minAmt);
			// A null expiry is written as an empty string so the reader still finds a string at
			// this position.
			if (_expDate == null)
				dest.writeString("");
			else
				dest.writeString(Common.dateToJson(_expDate));
			dest.writeByte(_bOtherFleet);
		}
		catch (Exception ex)
		{
			Common.logError(ex, "CouponData.writeToParcel");
		}
	}
	
	public JSONObject toJSON()
	{
		JSONObject result = new JSONObject();
		
		try
		{
			result.put(JSON_REC_ID, _recId);
			result.put(JSON_DB_ID, _dbId);
			result.put(JSON_DESC, _desc);
			result.put(JSON_FLEET_NAME, _fleetName);
			result.put(JSON_CODE, _code);
			result.put(JSON_DETAILED_DESC, _detailedDesc);
			result.put(JSON_REGION, _region);
			result.put(JSON_FLEET_ID, _fleetId);
			result.put(JSON_SITE_ID, _siteId);
			result.put(JSON_GROUP_NAME, _groupName);
			result.put(JSON_AMOUNT, _amt);
			result.put(JSON_PRECENT, _percent);
			result.put(JSON_MIN_AMT, _minAmt);
			result.put(JSON_EXP_DATE, Common.dateToJson(_expDate));
			// The byte flag becomes a JSON boolean again, the form parseData reads.
			result.put(JSON_IS_FOR_OTHER_FLEET, _bOtherFleet == 1);
		}
		catch (Exception ex)
		{
			Common.logError(ex, "CouponDatq.toJSON");
		}
		return result;
	}
	
	/**
	 * Prefers the dollar amount; only when it is zero or less does the percent show, scaled from a
	 * 0 to 1 fraction and cut to a whole number. For example _amt 5 gives "$5.00", while _amt 0
	 * and _percent 0.25 give "25%"; with both at zero the result is empty. Locale.US keeps the
	 * decimal point a period.
	 */
	public String amountToShortString()
	{
		String result = "";
		if (_amt > 0)
			result = String.format(Locale.US, "$%.2f", _amt);
		else if (_percent > 0)
			result = String.format(Locale.US, "%d%%", (int)(_percent * 100));
		return result;
	}
	
	/**
	 * Same choice as amountToShortString with an " Off" suffix, so "$5.00 Off" or "25% Off".
	 */
	public String amountToString()
	{
		String result = "";
		if (_amt > 0)
			result = String.format(Locale.US, "$%.2f Off", _amt);
		else if (_percent > 0)
			result = String.format(Locale.US, "%d%% Off", (int)(_percent * 100));
		return result;
	}
	
	@Override
	public boolean equals(Object obj) 
	{
		// Two coupons are equal whenever their codes match, whatever their amounts or ids differ
		// in.
		boolean result = (obj != null) && (obj instanceof CouponData) && ((CouponData)obj)._code.equals(_code); 
		return result;
	}
	
	@Override
	public int hashCode() 
	{
		// Hashes the code so hash-based collections agree with equals; changing the code with
		// setCode while the coupon sits in such a collection leaves it under its old hash.
		return _code.hashCode();
	}
	
	/**
	 * Picks the first non-empty of region, a "Valid for" line built from the fleet name, and the
	 * code; an empty region with fleet name "Metro" gives "Valid for Metro".
	 */
	public String getRegionDesc()
	{
		String result;
		if (_region.length() > 0)
			result = _region;
		else if (_fleetName.length() > 0)
			result = String.format("Valid for %s", _fleetName);
		else 		
			result = _code;
		
		return result;
	}
	
	/**
	 * Builds code, short amount and expiry, so code "SAVE5" with _amt 5 gives "SAVE5 $5.00 exp. "
	 * followed by the expiry as formatted by Common.formatUSDate.
	 */
	public String toRequestRideString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(_code);
		sb.append(" ");
		sb.append(amountToShortString());
		sb.append(" exp. ");
		sb.append(Common.formatUSDate(_expDate));
		return sb.toString();
	}
	
	/**
	 * Joins the long amount text with the minimum amount, the expiry (%tF prints year-month-day)
	 * and the description, each after " | " and each only when set; _amt 5, _minAmt 20 and no
	 * expiry or description give "$5.00 Off | Minimum Amount: $20.00".
	 */
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(amountToString());
		if (_minAmt > 0)
			sb.append(String.format(" | Minimum Amount: $%.2f", _minAmt));
		if (_expDate != null)
			sb.append(String.format(" | Exp: %tF", _expDate));
		if (_desc.length() > 0)
		{
			sb.append(" | ");
			sb.append(_desc);
		}
		return sb.toString();
	}
	
	public int getRecId() {return _recId;}
	public int getBgColor() {return _bgColor;}
	public long getDbId() {return _dbId;}
	public String getDescription() {return _desc;}
	public String getFleetName() {return _fleetName;}
	public String getCode() {return _code;}
	public String getDetailedDesc() {return _detailedDesc;}
	public String getRegion() {return _region;}
	public String getFleetId() {return _fleetId;}
	public String getSiteId() {return _siteId;}
	public String getGroupName() {return _groupName;}
	public double getAmount() {return _amt;}
	public double getPercent() {return _percent;}
	public double getMinAmount() {return _minAmt;}
	public Calendar getExpDate() {return _expDate;}
	public boolean isForOtherFleet() {return _bOtherFleet == 1;}
	public View getContainerView() {return  _containerView;}
	
	public void setRecId(int id) {_recId = id;}
	public void setBgColor(int color) {_bgColor = color;}
	public void setDbId(long id) {_dbId = id;}
	public void setDescription(String desc) {_desc = desc;}
	public void setFleetName(String name) {_fleetName = name;}
	public void setCode(String code) {_code = code;}
	public void setDetailedDesc(String desc) {_detailedDesc = desc;}
	public void setRegion(String region) {_region = region;}
	public void setFleetId(String id) {_fleetId = id;}
	public void setSiteId(String id) {_siteId = id;}
	public void setGroupName(String name) {_groupName = name;}
	public void setAmount(double amt) {_amt = amt;}
	public void setPercent(double percent) {_percent = percent;}
	public void setMinAmount(double min) {_minAmt = min;}
	public void setExpDate(Calendar cal) {_expDate = cal;}
	public void setContainerView(View v) {_containerView = v;}
	
	/**
	 * Resets every field except _dbId; strings become empty rather than null, so getRegionDesc and
	 * toString can call length() on them without null checks.
	 */
	private void initData()
	{
		_recId = 0;
		_bgColor = 0;
		_desc = "";
		_fleetName = "";
		_code = "";
		_detailedDesc = "";
		_region = "";
		_fleetId = "";
		_siteId = "";
		_groupName = "";
		_amt = 0;
		_percent = 0;	
		_minAmt = 0;
		_expDate = null;
		_bOtherFleet = 0;
		_containerView = null;
	}
}

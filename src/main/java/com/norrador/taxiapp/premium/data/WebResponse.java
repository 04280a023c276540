/*
 * Collects a web service reply: its description, numeric status and raw data text, plus the server
 * address, used code and still-valid coupon lists that may come with it. A new instance starts as
 * a failure with status 400 and a default error text. parseResponse, setOtherWebServiceResp or
 * setTimedOut then update it, and the getters return the live lists.
 */
package com.norrador.taxiapp.premium.data;

import com.norrador.taxiapp.premtest.Common;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebResponse {
	public static final int STATUS_OK = 200;
	
	private static final String RESP_DESC = "ResponseDescription";
	private static final String RESP_STATUS = "ResponseStatus";
	private static final String RESP_DATA = "ResponseData";
	
	private static final String JSON_SERVER_IPS = "OtherServerIPs";
	private static final String JSON_USED_CODES = "UsedVerifiedCodes";
	private static final String JSON_STILL_VALID = "StillValidPromoCodes";
	
	//DEFAULT ERROR DESCRIPTION
	private static final String DESC_DEFAULT = "Failed to connect to web service, please try again later.";
	private static final String DESC_TIMED_OUT = "Request timed out, please try again later.";	
	
	//Data Fields
	private String _respDesc = DESC_DEFAULT;
	private String _respData = "";
	private String _extraInfo = "";
	private int _respStatus = 400;
	private ArrayList<String> _serverIPs;
	private ArrayList<String> _usedCodes;
	private ArrayList<CouponData> _stillValid;
	private boolean _bTimedOut;
	
	public WebResponse() {
		_serverIPs = new ArrayList<String>(2);
		_usedCodes = new ArrayList<String>(5);
		_stillValid = new ArrayList<CouponData>(5);
		_bTimedOut = false;
	}
	
	public String getRespDescription() {
		return _respDesc;
	}
	
	public String getRespData() {
		return _respData;
	}	
	
	public String getExtraInfo() {
		return _extraInfo;
	}
	
	public int getRespStatus() {
		return _respStatus;
	}
	
	public ArrayList<String> getServerIPs() {
		return _serverIPs;
	}
	
	public ArrayList<String> getUsedCodes() {
		return _usedCodes;
	}
	
	public ArrayList<CouponData> getStillValidCoupons() {
		return _stillValid;
	}
	
	public boolean isTimedOut() {
		return _bTimedOut;
	}
	
	/**
	 * Blank input keeps the defaults, and null input makes trim throw, which is logged.
	 */
	public void parseResponse(String strResp) {
		try {
			if (strResp.trim().length() > 0) {
				JSONObject jsonObj = new JSONObject(strResp);
				// The description is replaced first, by an empty string if the key is absent, so a
				// later failure still leaves it changed.
				_respDesc = jsonObj.optString(RESP_DESC);
				// The status is read as text and parsed, so 200 or "200" both give 200. A missing
				// key gives "" and a NumberFormatException, which skips the data and the lists.
				_respStatus = Integer.parseInt(jsonObj.optString(RESP_STATUS));
				_respData = jsonObj.optString(RESP_DATA);
				JSONArray jArray = jsonObj.optJSONArray(JSON_SERVER_IPS);
				// Lists are appended to and never cleared, so parsing twice into one instance
				// piles up entries.
				if (jArray != null) {
					for (int i=0; i<jArray.length(); i++) 
						_serverIPs.add(jArray.getString(i));
				}
				
				jArray = jsonObj.optJSONArray(JSON_USED_CODES);
				if (jArray != null) {
					for (int i=0; i<jArray.length(); i++)
						_usedCodes.add(jArray.getString(i));
				}
				
				jArray = jsonObj.optJSONArray(JSON_STILL_VALID);
				if (jArray != null) {					
					int n = jArray.length();
					for (int i=0; i<n; i++){
						CouponData coupon = CouponData.parseData(jArray.getJSONObject(i));
						// Coupons for which CouponData.parseData returns null are left out.
						if (coupon != null)
							_stillValid.add(coupon);
					}
				}
			}
		} catch(Exception e) {
			Common.logError(e, "WebResponse.parseResponse");
		}
	}
	
	public void setExtraInfo(String info) {
		_extraInfo = info;
	}
	
	/**
	 * Stores a reply that is not in this wrapper format and marks it as status 200, leaving the
	 * description as it was.
	 */
	public void setOtherWebServiceResp(String resp) {
		_respData = resp;
		_respStatus = STATUS_OK;
	}
	
	/**
	 * Only the flag and description change; the status stays as it was, which is 400 unless
	 * something set it earlier.
	 */
	public void setTimedOut() {
		_bTimedOut = true;
		_respDesc = DESC_TIMED_OUT;
	}
}

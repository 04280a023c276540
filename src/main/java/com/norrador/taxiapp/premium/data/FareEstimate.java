/*
 * Turns a JSON fare-estimate reply into a read-only object. parseData is the only way to build
 * one, because the constructor is private. It fills the fare range, miles, time and display text,
 * and uses zeros and empty text when the input is blank or malformed or a key is missing.
 */
package com.norrador.taxiapp.premium.data;

import com.norrador.taxiapp.premtest.Common;

import org.json.JSONObject;

public class FareEstimate
{
	private final static String RESP_MIN_EST = "MinEstFare";
	private final static String RESP_MAX_EST = "MaxEstFare";
	private final static String RESP_EST_MILES = "EstMiles";
	private final static String RESP_EST_TIME = "EstTime";
	private final static String RESP_DISP_TEXT = "DisplayText";


	private FareEstimate()
	{
	}
	
	public static FareEstimate parseData(String strData)
	{
		FareEstimate est = new FareEstimate();
		try
		{
			// Blank input skips parsing. A null string throws here and, like malformed JSON, is
			// logged and gives the all-zero estimate.
			if (strData.trim().length() > 0)
			{
				JSONObject jsonObj = new JSONObject(strData);
				est._minEst = jsonObj.optDouble(RESP_MIN_EST, 0);
				est._maxEst = jsonObj.optDouble(RESP_MAX_EST, 0);
				est._estMiles = jsonObj.optDouble(RESP_EST_MILES, 0.0);
				est._estTime = jsonObj.optDouble(RESP_EST_TIME, 0);
				// EstTime is divided by 60, so 900 becomes 15.0.
				est._estTime /= 60.0;
				est._dispText = jsonObj.optString(RESP_DISP_TEXT);
			}
		}
		catch (Exception e)
		{
			Common.logError(e, "FareEstimate.parseData");
		}
		return est;
	}
	
	public double getFareMinEst()
	{
		return _minEst;
	}
	
	public double getFareMaxEst()
	{
		return _maxEst;
	}
	
	public double getEstMiles()
	{
		return _estMiles;
	}
	
	public double getEstTime()
	{
		return _estTime;
	}
	
	public String getDisplayText()
	{
		return _dispText;
	}
	

	private double _minEst;
	private double _maxEst;
	private double _estMiles;
	private double _estTime;
	private String _dispText = "";

}

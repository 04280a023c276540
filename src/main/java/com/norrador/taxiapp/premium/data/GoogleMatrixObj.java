/*
 * Holds one origin-to-destination result with its distance and traffic-aware duration, and formats
 * them as miles and minutes. A -1 in either number means that value was not parsed.
 */
package com.norrador.taxiapp.premium.data;

import com.norrador.taxiapp.premtest.Common;

import java.util.Locale;

import org.json.JSONObject;

public class GoogleMatrixObj
{
	// JSON tags
	private static final String		TAG_DISTANCE				= "distance";
	private static final String		TAG_DURATION				= "duration_in_traffic";
	private static final String		TAG_VALUE					= "value";

	// Public vars
	public String	OriginAddr		= "";
	public String	DestinationAddr	= "";
	public int		Distance		= -1;
	public int		Duration		= -1;
	
	public String getDistanceText()
	{
		// Distance is in meters: 8047 gives 5.0002, which shows as "5.0 miles".
		double miles = Distance/1609.344;
		
		String s = (miles == 1.0) ? "1 mile" : String.format(Locale.US, "%.1f miles", miles);
		
		return s;
	}
	
	public String getDurationText()
	{
		// Seconds are rounded up to whole minutes: 125 gives 2.08, which shows as "3 min".
		double minutes = Math.ceil(Duration/60.0);
		
		return String.format(Locale.US, "%.0f min", minutes);
	}
	
	/**
	 * Fills only Distance and Duration; the caller sets the two address strings.
	 */
	public void parseData(JSONObject obj)
	{
		try
		{
			JSONObject objDist = obj.getJSONObject(TAG_DISTANCE);
			Distance = objDist.getInt(TAG_VALUE);
			
			JSONObject objDur = obj.getJSONObject(TAG_DURATION);
			Duration = objDur.getInt(TAG_VALUE);
		}
		catch(Exception e)
		{
			Common.logError(e, "GoogleMatrixObj.parseData");
		}
	}

}

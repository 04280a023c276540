/*
 * Pulls the distance and duration of the first leg of the first route out of a JSON route
 * response, and formats the duration as an ETA. parseResponse is the only way to get an instance.
 * It returns null unless every step succeeds.
 */
package com.norrador.taxiapp.premium.data;

import com.norrador.taxiapp.premtest.Common;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GoogleRouteData
{
	// Parsing routes object
	private static final String		TAG_ROOT_STATUS				= "status";
	private static final String		TAG_ROOT_ROUTES				= "routes";
	private static final String		TAG_ROUTES_LEGS				= "legs";
	private static final String		TAG_DISTANCE				= "distance";
	private static final String		TAG_DURATION				= "duration";
	private static final String		TAG_VALUE					= "value";

	public int	Distance	= 0;
	public int	Duration	= 0;

	private GoogleRouteData()
	{
	}
	
	public static GoogleRouteData parseResponse(String resp)
	{
		GoogleRouteData	data = null;
		
		try
		{
	        JSONObject jsonObj = new JSONObject(resp);

	        String status = jsonObj.getString(TAG_ROOT_STATUS);
	        
	        // Any status other than "OK", an empty routes or legs array, or a missing or
	        // non-integer value leaves data null, so callers must check for null.
	        if (status.equals("OK"))
	        {
		        JSONArray jArray = jsonObj.getJSONArray(TAG_ROOT_ROUTES);
		        
		        if (jArray.length() > 0)
		        {
			        JSONObject objFirstRoute = jArray.getJSONObject(0);
			        
			        jArray = objFirstRoute.getJSONArray(TAG_ROUTES_LEGS);
			        if (jArray.length() > 0)
			        {
			        	JSONObject objFirstLeg = jArray.getJSONObject(0);
			        	
			        	JSONObject obj = objFirstLeg.getJSONObject(TAG_DISTANCE);
			        	int dist = obj.getInt(TAG_VALUE);

			        	obj = objFirstLeg.getJSONObject(TAG_DURATION);
			        	int time = obj.getInt(TAG_VALUE);

			        	data = new GoogleRouteData();
			        	data.Distance = dist;
			        	data.Duration = time;
			        }
		        }
	        }
		}
		catch(Exception e)
		{
			Common.logError(e, "GoogleRouteData.parseData");
		}
		
		return data;
	}
	
	public String getETA()
	{
		String s = "";

		double minutes = Math.ceil(Duration/60.0);
		
		// Seconds are rounded up to whole minutes, so 61 becomes "2 min".
		s = String.format(Locale.US, "%.0f min", minutes);
		
		return s;
	}
	
	@Override
	public String toString()
	{
		return String.format(Locale.US, "Dist=%d, Dur=%d", Distance, Duration);
	}

}

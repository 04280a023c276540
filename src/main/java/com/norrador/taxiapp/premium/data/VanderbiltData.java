/*
 * Holds one shared, alphabetically sorted list of named locations and filters it by name; the list
 * is read as a JSON array from the Vanderbilt.txt asset. getInstance hands out the single
 * instance, and loadList must run with a Context before the list holds anything. getList then
 * returns either the whole shared list or a new list of case-insensitive name matches.
 */
package com.norrador.taxiapp.premium.data;

import android.annotation.SuppressLint;
import android.content.Context;

import com.norrador.taxiapp.premtest.Common;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

public class VanderbiltData {
	/**
	 * Created lazily on the first getInstance call and kept in this static field from then on.
	 */
	private static VanderbiltData _instance = null;
	private static final String FILE_NAME = "Vanderbilt.txt";
	
	private ArrayList<VanderbiltLoc> _list = new ArrayList<VanderbiltLoc>(235);
	
	private boolean _bLoaded = false;
	
	private VanderbiltData() {	
	}

	public static VanderbiltData getInstance() {
		if (_instance == null)
			_instance = new VanderbiltData();
		return _instance;
	}
	
	@SuppressLint("DefaultLocale")
	public ArrayList<VanderbiltLoc> getList(String subString) {
		ArrayList<VanderbiltLoc> list = new ArrayList<VanderbiltLoc>(25);
		
		try {
			for (VanderbiltLoc loc: _list)
				if (loc.Name.toLowerCase().contains(subString.toLowerCase())) 
					list.add(loc);
		} catch(Exception e) {
			Common.logError(e, "VanderbiltData.getList(String)");
		}
		
		return list;
	}
	
	/**
	 * Returns the shared list itself, so changes a caller makes to it are seen by every later
	 * caller.
	 */
	public ArrayList<VanderbiltLoc> getList() {
		return _list;
	}
	
	public boolean isFileLoaded() {
		return _bLoaded;
	}
	
	public void loadList(Context ctx) {
		StringBuffer sb = new StringBuffer(240);
		
		try {
			// The flag is set before the asset is opened, so isFileLoaded reports true even if
			// reading or parsing then fails.
			_bLoaded = true;
			BufferedReader buff = new BufferedReader(new InputStreamReader(ctx.getAssets().open(FILE_NAME)));
			String strLine;
			// Lines are joined with no separator before parsing, so the line breaks are dropped.
			while ((strLine = buff.readLine()) != null) 
				sb.append(strLine);
			buff.close();
			
			if (sb.length() > 0) {
				JSONArray jArray = new JSONArray(sb.toString());
				int n = jArray.length();
				// Each call appends to _list rather than replacing it, and the later sort uses
				// compareTo, so names order case-insensitively.
				for (int i=0; i<n; i++) {
					VanderbiltLoc loc = new VanderbiltLoc();
					loc.parseJson(jArray.getJSONObject(i));
					_list.add(loc);
				}
				Collections.sort(_list);
			}
		} catch(Exception e) {
			Common.logError(e, "VanderbiltData.loadList");
		}
	}
	
	public class VanderbiltLoc implements Comparable<VanderbiltLoc> {
		private static final String JSON_ID = "ID";
		private static final String JSON_NAME = "Building";
		private static final String JSON_ADDR = "Address";
		private static final String JSON_CITY = "City";
		private static final String JSON_ZIP = "Zip";
		private static final String JSON_LAT = "Latitude";
		private static final String JSON_LON = "Longitude";
		
		public String Code = "";
		public String Name = "";
		public String Address = "";
		public String City = "";
		public String Zip = "";
		public double Latitude = 0.0;
		public double Longitude = 0.0;
		
		/**
		 * getString throws when ID or Building is absent, so the entry keeps whatever was set
		 * before the throw, for example an ID with an empty Name, and loadList still adds it.
		 */
		public void parseJson(JSONObject obj) {
			try {
				Code = obj.getString(JSON_ID);
				Name = obj.getString(JSON_NAME);
				Address = obj.optString(JSON_ADDR);
				City = obj.optString(JSON_CITY);
				Zip = obj.optString(JSON_ZIP);
				Latitude = obj.optDouble(JSON_LAT, 0.0);
				Longitude = obj.optDouble(JSON_LON, 0.0);
			} catch(Exception e) { 
				Common.logError(e, "VanderbiltData.VanderbiltLoc.fromJson");
			}
		}
		
		@Override
		public int compareTo(VanderbiltLoc another) {
			return Name.compareToIgnoreCase(another.Name);
		}
		
		@Override
		public String toString() {
			return Name;
		}
	}
}

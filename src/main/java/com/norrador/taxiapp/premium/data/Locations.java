/*
 * Keeps one shared list of preset locations read from a pipe-delimited asset file. The list is
 * exposed as display names and as Android Address objects, both looked up by list position.
 * loadFile must run before the list has any entries. getLocNames and getAddress use the same
 * order, so a name's index picks its address.
 */
package com.norrador.taxiapp.premium.data;

import android.content.Context;
import android.location.Address;

import com.norrador.taxiapp.premtest.Common;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Locale;

public class Locations
{
	private static final String		FILE_NAME	= "locations.txt";

	private static Locations		_instance	= null;

	private ArrayList<LocData>		_locList;
	private boolean		            _bFileLoaded;

	private class LocData
	{
		private String	_name		= "";
		private String	_addr		= "";
		private String	_cityState	= "";
		private String	_zip		= "";
		double			_lat;
		double			_lon;

		public LocData()
		{
		}
	}

	public static Locations getInstance()
	{
		if (_instance == null)
		{
			_instance = new Locations();
		}
		return _instance;
	}

	private Locations()
	{
		try
		{
			_locList = new ArrayList<LocData>(4);
			_bFileLoaded = false;
		}
		catch(Exception e)
		{
			Common.logError(e, "Locations");
		}
	}
	
	public Address getAddress(int index)
	{
		Address addr = null;
		
		try
		{
			addr = new Address(Locale.getDefault());
			
			LocData loc = _locList.get(index);
			addr.setFeatureName(loc._name);
			addr.setAddressLine(0, loc._addr);
			addr.setAddressLine(1, loc._cityState);
			addr.setPostalCode(loc._zip);
			addr.setLatitude(loc._lat);
			addr.setLongitude(loc._lon);
		}
		catch(Exception e)
		{
			// An out-of-range index is caught here, and the already-created empty Address is
			// returned rather than null.
			Common.logError(e, "Locations.getAddress");
		}
		
		return addr;
	}

	public ArrayList<String> getLocNames()
	{
		ArrayList<String> names = new ArrayList<String>(4);

		for (LocData loc: _locList)
		{
			names.add(loc._name);
		}

		return names;
	}
	
	public boolean isFileLoaded()
	{
		return _bFileLoaded;
	}

	public void loadFile(Context context)
	{
		BufferedReader fileReader = null;
		
		try
		{
			_locList.clear();

			// Set before the asset is opened, so the flag reports that a load was attempted even
			// if opening or parsing failed. Clearing the list first keeps a reload from
			// duplicating entries.
			_bFileLoaded = true;
			
			fileReader = new BufferedReader(new InputStreamReader(context.getAssets().open(FILE_NAME)));
			
			String line;

			// Each line: name|address|city, state|zip|latitude|longitude
			while ((line = fileReader.readLine()) != null)
			{
				String[] parts = line.split("\\|");

				// Lines with fewer than six fields are skipped. A latitude or longitude that is
				// not a number throws and stops the load, and the entries added so far are kept.
				if (parts.length > 5)
				{
					LocData loc = new LocData();

					loc._name = parts[0].trim();
					loc._addr = parts[1].trim();
					loc._cityState = parts[2].trim();
					loc._zip = parts[3].trim();
					loc._lat = Double.parseDouble(parts[4]);
					loc._lon = Double.parseDouble(parts[5]);

					_locList.add(loc);
				}
			}

		}
		catch(Exception e)
		{
			Common.logError(e, "Locations.loadFile");
		}
		finally
		{
			// When opening the asset fails, the reader is still null; that call throws here and is
			// ignored, as is any close error.
			try { fileReader.close(); } catch(Exception e2) {}
		}
	}
}

/*
 * Holds the settings for one map screen: site, server address, fleet id, notes, a location id,
 * which view to show (pickup, drop or trip), a start flag and an estimate flag. It moves these
 * between Android components as a Parcelable. writeToParcel and the Parcel constructor must use
 * the same order: five strings, then the display type's int value, then the two flags as 1/0 ints.
 * DisplayType turns the int back into an enum through a static map, and copy() duplicates another
 * instance with the start flag cleared.
 */
package com.norrador.taxiapp.premium.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.norrador.taxiapp.premtest.Common;

import java.util.TreeMap;

public class MapData implements Parcelable {

	public static final Parcelable.Creator<MapData> CREATOR = new Parcelable.Creator<MapData>() {
		public MapData createFromParcel(Parcel in) {
	        return new MapData(in);
	    }

	    public MapData[] newArray(int size) {
	        return new MapData[size];
	    }
	};

	public enum DisplayType {
		PICKUP(0),
		DROP(1),
		TRIP(2);

		private final int _value;
		/**
		 * Filled once from values() in the static block below, so it holds exactly the three
		 * constants keyed 0, 1 and 2.
		 */
		private static TreeMap<Integer, DisplayType> _map = new TreeMap<>();

		static
		{
			for (DisplayType dt : DisplayType.values())
			{
				_map.put(dt._value, dt);
			}
		}

		DisplayType(int value)
		{
			this._value = value;
		}

		/**
		 * An int with no entry, such as 5, gets null from the TreeMap, so the caller's display
		 * type becomes null.
		 */
		private static DisplayType lookUp(int value)
		{
			return _map.get(value);
		}
	};

	//SiteItem
	private String _site;
	private String _serverIP;
	private String _fleetId;
	private String _vanderbiltLocId;

	//MapData
	private String _notes;
	private DisplayType _dispType;
	private boolean _bStart;
	private boolean _bDoEstimate;

	public MapData() {
		_site = "";
		_serverIP = "";
		_fleetId = "";
		_notes = "";
		_vanderbiltLocId = "";
		_dispType = DisplayType.PICKUP;
		_bStart = true;
		_bDoEstimate = false;
	}

	// copies the trip details; the copy is never marked as started
	public void copy(MapData md) {
		_site = md._site;
		_serverIP = md._serverIP;
		_fleetId = md._fleetId;
		_notes = md._notes;
		_vanderbiltLocId = md._vanderbiltLocId;
		_dispType = md._dispType;
		_bStart = false;
		_bDoEstimate = md._bDoEstimate;
	}

	/**
	 * Reads in the order writeToParcel writes. If a read throws, the error is logged and every
	 * field not yet read keeps its Java default of null or false.
	 */
	private MapData(Parcel in) {
		try {
			_site = in.readString();
			_serverIP = in.readString();
			_fleetId = in.readString();
			_notes = in.readString();
			_vanderbiltLocId = in.readString();
			_dispType = DisplayType.lookUp(in.readInt());
			// Only 1 becomes true; 0 and any other int read as false.
			_bStart = in.readInt() == 1;
			_bDoEstimate = in.readInt() == 1;
		} catch (Exception e) {
			Common.logError(e, "MapData(Parcel)");
	    }
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		try {
			dest.writeString(_site);
			dest.writeString(_serverIP);
			dest.writeString(_fleetId);
			dest.writeString(_notes);
			dest.writeString(_vanderbiltLocId);
			// Writes the enum's own int rather than its ordinal, which is the key lookUp expects
			// when reading it back.
			dest.writeInt(_dispType._value);
			if (_bStart)
				dest.writeInt(1);
			else
				dest.writeInt(0);
			if (_bDoEstimate)
				dest.writeInt(1);
			else
				dest.writeInt(0);
		} catch (Exception e) {
			Common.logError(e, "MapData.writeToParcel");
		}
	}

	public String getSite() { return _site; }
	public String getServerIP() { return _serverIP; }
	public String getFleetId() { return _fleetId; }
	public String getNotes() { return _notes; }
	public String getVanderbiltLocId() { return _vanderbiltLocId; }
	public DisplayType getDisplayType() { return _dispType; }
	public boolean isStart() { return _bStart; }
    public boolean isDoEstimateSet() { return _bDoEstimate; }

	public void setSite(String site) { _site = site; }
	public void setServerIP(String ip) { _serverIP = ip; }
	public void setFleetId(String id) { _fleetId = id; }
	public void setNotes(String notes) { _notes = notes; }
	public void setVanderbiltLocId(String id) { _vanderbiltLocId = id; }
	public void setDisplayType(DisplayType type) { _dispType = type; }
	public void setStart(boolean b) { _bStart = b; }
    public void setDoEstimate(boolean b) { _bDoEstimate = b; }

}

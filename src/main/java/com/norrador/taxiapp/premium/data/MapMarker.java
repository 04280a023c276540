/*
 * Tracks one point on a Google map (pickup, drop, cab or geo) with its position, title texts,
 * heading, speed and cab type, plus the Marker drawn for it once one is attached. updatePosition
 * moves both the stored LatLng and any attached Marker, then restamps the time.
 * getTimeSincePositionSet reports whole seconds since that stamp.
 */
package com.norrador.taxiapp.premium.data;

import com.norrador.taxiapp.premtest.Common;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

public class MapMarker
{
	public enum PointType {
		PICKUP,
		DROP,
		CAB,
		GEO,
	};

	private LatLng _pos;
	private String _title;
	private String _subtitle;
	private PointType _type;
	private long _dtPositionSet;
	private Marker _marker;
	private int _direction;
	private int _speed;
	private int _cabType;

	public MapMarker( String title, String subTitle, double lat, double lon, PointType type )
	{
		_title = title;
		_subtitle = subTitle;
		_pos = new LatLng( lat, lon );
		_type = type;
		_marker = null;
		_dtPositionSet = System.currentTimeMillis();
	}

	public int getTimeSincePositionSet() {
		long dtNow = System.currentTimeMillis();
		// The long division truncates, so 2500 ms since the last update gives 2 seconds.
		return (int) ((dtNow - _dtPositionSet) / 1000);
	}

	public boolean hasPosition() {
		// A zero in either coordinate counts as no position, so latitude 0.0 with longitude 12.5
		// still returns false.
		if ((_pos.latitude != 0.0) && (_pos.longitude != 0.0)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Stores the given type, then replaces it only for fleets Common.isTGIFleet accepts: R or B
	 * turn 3 into 103 and any other value into 100, P gives 101, K gives 102, Y gives 99. Any
	 * other fleet id keeps the given type.
	 */
	public void setCabType(int cabType, String fleetId) {
		_cabType = cabType;
		if (Common.isTGIFleet(fleetId)) {
			if ((fleetId.equals("R")) || (fleetId.equals("B"))) {
				if (cabType == 3) {
					_cabType = 103;
				} else {
					_cabType = 100; // Taxi
				}
			} else if (fleetId.equals("P")) {
				_cabType = 101;
			} else if (fleetId.equals("K")) {
				_cabType = 102;
			} else if (fleetId.equals("Y")) {
				_cabType = 99;
			}
		}
	}

	public void updatePosition(double lat, double lon)
	{
		_pos = new LatLng( lat, lon );
		// The marker stays null until setMarker is called, and then only the stored position
		// changes.
		if (_marker != null) {
			_marker.setPosition(_pos);
		}
		_dtPositionSet = System.currentTimeMillis();
	}

	public String getTitle() { return _title; }
	public String getSubtitle() { return _subtitle; }
	public LatLng getPosition() { return _pos; }
	public PointType getPointType() { return _type; }
	public int getDirection() { return _direction; }
	public int getSpeed() { return _speed; }
	public int getCabType() { return _cabType; }
	public Marker getMarker() { return _marker; }

	public void setDirection(int direction) {
		_direction = direction;
	}
	public void setSpeed(int speed) {
		_speed = speed;
	}
	public void setMarker(Marker m) { _marker = m; }
}

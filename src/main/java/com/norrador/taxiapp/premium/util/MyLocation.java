/*
 * Keeps one shared location helper that registers GPS and network listeners, keeps the best recent
 * fix, and answers requests through Android Handler messages. Each caller starts listener updates
 * with startLocUpdates, then waits on a background thread for a fix. The listener callback
 * updateLoc stores the fix in _currentLoc and wakes waiters through the shared _wait lock.
 * Listeners are removed on a good GPS fix, on stopLocUpdates, or when StopTask's 180-second timer
 * runs out. Forward and reverse geocoding also run on their own threads and post their
 * SearchResults to the caller's Handler.
 */
package com.norrador.taxiapp.premium.util;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.norrador.taxiapp.premium.data.SearchResults;
import com.norrador.taxiapp.premtest.Common;

import java.io.IOException;
import java.util.List;

public class MyLocation {
	/**
	 * Offset in degrees applied to both coordinates to form the four fallback points in
	 * getAddress; with lat 40.0 and lon -74.0, the first fallback is 39.9998, -74.0002.
	 */
	private static final double LOC_ADJUST = 0.0002;
	/**
	 * 120,000 ms. A stored fix older than this is replaced by any new reading, and it makes
	 * checkLocationCurrent ask for a fresh GPS fix.
	 */
	private static final int TWO_MINUTES = 1000 * 60 * 2;
	
	/**
	 * Placed in Message.what so a single Handler can tell which kind of request is answering.
	 */
	public static final int CALLBACK_REV_GEOCODE = 1;
	public static final int CALLBACK_GEOCODE = 2;
	public static final int CALLBACK_LOCATION = 3;
	
	/**
	 * Compared with Location.getAccuracy() in meters. A GPS fix strictly below it ends all
	 * updates; one at or above it wakes no waiter in GPS-only mode. It is static, so
	 * SetGPSAccuracy changes it for the shared instance.
	 */
	private static int _gpsAccuracy = 50;
	
	private static MyLocation _instance = null;
	
	private LocationManager _locManager;
	private LocUpdater _luGPS;
	private LocUpdater _luNetwork;
	/**
	 * True from listener registration until removeUpdates. While it is true, startLocUpdates does
	 * nothing, so the provider choice made at registration stays in force.
	 */
	private boolean _bUpdatesStarted;
	
	protected Location _currentLoc;
	protected Address _currentAddr;
	
	/**
	 * A thread that wants a fix sets this flag and waits on _wait. updateLoc and stopLocUpdates
	 * notify only while the flag is set.
	 */
	protected boolean _bWaiting;
	protected Object _wait;
	
	/**
	 * Read only at registration time in startLocUpdates, and on every reading in updateLoc.
	 */
	private boolean _bGPSOnly;
	/**
	 * Wall-clock time when _currentLoc was last stored by updateLoc, or 0 before the first fix.
	 * Ages are measured from this moment, not from the fix's own timestamp.
	 */
	private long _locTime;
	private StopTask _stopTask;
	
	private MyLocation() {
		try {
			_currentLoc = null;
			_currentAddr = null;
			
			_luGPS = new LocUpdater("gps");
			_luNetwork = new LocUpdater("network");
			_bUpdatesStarted = false;
			
			_bWaiting = false;
			_bGPSOnly = false;
			_locTime = 0;
			
			_wait = new Object();
			
			_stopTask = new StopTask();
		} catch(Exception exc) {
			Common.logError(exc, "MyLocation.MyLocation");
		}
	}
	
	/**
	 * Creates the instance on first use. Every caller then shares the same listeners, stored fix
	 * and wait lock.
	 */
	public static MyLocation getInstance() {
		if (_instance == null) {
			_instance = new MyLocation();
		}
		
		return _instance;
	}
	
	public static void SetGPSAccuracy(int accuracy) {
		_gpsAccuracy = accuracy;
	}
	
	/**
	 * Returns false when GPS is off and also when the lookup throws.
	 */
	public static boolean isGPSEnabled(Context context) {
		boolean bRes = false;
		
		try {
			LocationManager locMgr = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
			bRes = locMgr.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch(Exception exc) {
			Common.logError(exc, "MyLocation.isGPSEnabled");
		}
		
		return bRes;
	}
	
	/////////////////////////////////////////////////////////////////////////////////////////////////
	// checkLocationCurrent
	/////////////////////////////////////////////////////////////////////////////////////////////////
	public void checkLocationCurrent(Context context) {
		try {
			// _locTime stays 0 until a fix has been stored, so nothing happens before the first
			// fix.
			if (_locTime > 0) {
				long now = System.currentTimeMillis();
				
				// Check if more than 2 minutes old
				if (now - _locTime > TWO_MINUTES) {
					// Start a GPS-only update
					_bGPSOnly = true;
					// If listeners are already registered this call returns at once, and the
					// GPS-only flag set above takes effect only at the next registration.
					startLocUpdates(context);
				}
			}
			
		} catch(Exception exc) {
			Common.logError(exc, "MyLocation.checkLocationCurrent");
		}
	}
	
	/**
	 * Reverse-geocodes on a new thread and posts one CALLBACK_REV_GEOCODE message with the
	 * SearchResults as obj. arg1 is set to 1 if an exception escapes. With a null handler, nothing
	 * is sent.
	 */
	public void getAddress(final Context context, final double lat, final double lon, final Handler handler) {
		Thread t = new Thread() {
			public void run() {
				Message msg = Message.obtain();
				SearchResults results = new SearchResults();
				
				try {
					Common.logMessage("Getting address for location...");
					msg.what = CALLBACK_REV_GEOCODE;
					msg.obj = results;
					
					// First try to get address for location
					reverseGeocode(context, results, lat, lon);
					
					// If no results, try adjusting the location (a geocoder out of service won't do
					// better there)
					if ((results.getAddressCount() == 0) && !results.isServiceNotAvialable()) {
						// The fallbacks are the four corners of a square 2 * LOC_ADJUST wide,
						// centred on the point: (-,-), (-,+), (+,+), (+,-). They stop at the first
						// corner that yields an address, and each try is preceded by a one-second
						// pause.
						Thread.sleep(1000);		// Pause a second
						
						Common.logMessage("No results at location, trying adjusted point 1...");
						reverseGeocode(context, results, lat - LOC_ADJUST, lon - LOC_ADJUST);
						
						// If still no results, try the next adjusted point
						if (results.getAddressCount() == 0) {
							Thread.sleep(1000);		// Pause a second
							
							Common.logMessage("No results at point 1, trying adjusted point 2...");
							reverseGeocode(context, results, lat - LOC_ADJUST, lon + LOC_ADJUST);
							
							// If still no results, try the next adjusted point
							if (results.getAddressCount() == 0) {
								Thread.sleep(1000);		// Pause a second
								
								Common.logMessage("No results at point 2, trying adjusted point 3...");
								reverseGeocode(context, results, lat + LOC_ADJUST, lon + LOC_ADJUST);
								
								// If still no results, try the next adjusted point
								if (results.getAddressCount() == 0) {
									Thread.sleep(1000);		// Pause a second
									
									Common.logMessage("No results at point 3, trying adjusted point 4...");
									reverseGeocode(context, results, lat + LOC_ADJUST, lon - LOC_ADJUST);
								}
							}
						}
					}
					
				} catch(Exception exc) {
					// Marks failure for the Handler; this is the only place arg1 is set.
					msg.arg1 = 1;
					Common.logError(exc, "MyLocation.getAddress");
					
				} finally {
					if (handler != null) {
						msg.setTarget(handler);
						msg.sendToTarget();
					}
				}
			}
		};
		
		t.start();
	}
	
	public void getCurrentAddress(final Context context, final Handler handler) {
		Message msg = Message.obtain();
		
		try {
			if (_currentLoc != null) {
				// The answer arrives later, from getAddress's thread.
				getAddress(context, _currentLoc.getLatitude(), _currentLoc.getLongitude(), handler);
			} else if (handler != null) {
				// With no stored fix, the reply is sent at once from the calling thread with obj
				// left null.
				msg.what = CALLBACK_REV_GEOCODE;
				msg.setTarget(handler);
				msg.sendToTarget();
			}
		} catch(Exception exc) {
			Common.logError(exc, "MyLocation.getCurrentAddress");
		}
	}
	
	/////////////////////////////////////////////////////////////////////////////////////////////////
	// getCurrentLocation
	/////////////////////////////////////////////////////////////////////////////////////////////////
	public void getCurrentLocation(final Context context, final int timeout, final Handler handler, boolean bGPSOnly) {
		try {
			// Set before startLocUpdates because the flag decides which providers get registered.
			_bGPSOnly = bGPSOnly;
			
			startLocUpdates(context);
			
			Thread t = new Thread() {
				public void run() {
					Message msg = Message.obtain();
					
					try {
						msg.what = CALLBACK_LOCATION;
						
						synchronized(_wait) {
							// Clearing the stored fix means msg.obj ends up as a fix delivered
							// during this wait, or null on timeout. A timeout of 0 waits until
							// notified.
							_currentLoc = null;
							_currentAddr = null;
							_bWaiting = true;
							
							Common.logMessage("Waiting for location...");
							
							// Woken by updateLoc on a usable fix or by stopLocUpdates; the message
							// carries whatever _currentLoc holds at that moment.
							_wait.wait(timeout);
							
							Common.logMessage("Done waiting for location...");
							_bWaiting = false;
							
							msg.obj = _currentLoc;
						}
					} catch(Exception exc) {
						Common.logError(exc, "MyLocation.getCurrentLocation.run");
					} finally {
						msg.setTarget(handler);
						msg.sendToTarget();
					}
				}
			};
			
			t.start();
		} catch(Exception exc) {
			Common.logError(exc, "MyLocation.getCurrentLocation");
		}
	}
	
	/**
	 * May be null, including just after a wait has started, since the waiting threads clear it.
	 */
	public Location getLastLocation() {
		return _currentLoc;
	}
	
	/////////////////////////////////////////////////////////////////////////////////////////////////
	// getLocAndSendRating
	/////////////////////////////////////////////////////////////////////////////////////////////////
	public void getLocAndSendRating(Context context, final int tripId, final int rating,
			final String comments, final String ip) {
		// Just request GPS updates here
		_bGPSOnly = true;
		// In GPS-only mode, poor-accuracy GPS readings do not wake the wait below. It ends on a
		// good fix, on stopLocUpdates, or after 60 s.
		startLocUpdates(context);
		
		Thread t = new Thread() {
			public void run() {
				try {
					Location loc;
					synchronized(_wait) {
						_currentLoc = null;
						_bWaiting = true;
						
						Common.logMessage("Waiting for location...");
						
						_wait.wait(60000);		// Wait at most 1 minute
						
						Common.logMessage("Done waiting for location...");
						loc = _currentLoc;
					}
					
					// Sent outside the lock, so a fix arriving on the main thread meanwhile
					// does not wait for the network
					if (loc != null) {
						// If no fix arrived within the minute, no rating is sent.
						WSHelper.getInstance().sendDriverRating(tripId, rating, loc.getLatitude(), loc.getLongitude(), comments, ip);
					}
				} catch(Exception exc) {
					Common.logError(exc, "MyLocation.getLocAndSendRating");
				} finally {
					_bWaiting = false;
				}
			}
		};
		
		t.start();
	}
	
	/////////////////////////////////////////////////////////////////////////////////////////////////
	// getLocByAddress
	/////////////////////////////////////////////////////////////////////////////////////////////////
	public void getLocByAddress(final Context context, final String streetAddress,
			final String city, final String state, final SearchResults lastResults,
			final Handler handler) {
		// Start a thread to fetch address data
		Thread t = new Thread() {
			public void run() {
				Message msg = Message.obtain();
				SearchResults results = null;
				
				try {
					Common.logMessage("Getting location for address...");
					
					msg.what = CALLBACK_GEOCODE;
					Geocoder geo = new Geocoder(context);
					
					// Reusing lastResults keeps the caller's object. setAddresses runs only when
					// at least one match comes back, so on a miss a reused object keeps its
					// earlier addresses.
					if (lastResults == null) {
						results = new SearchResults();
					} else {
						results = lastResults;
					}
					
					// Reset the service flag before each search
					results.setServiceNotAvailable(false);
					
					msg.obj = results;
					
					// The query text is "street, city, state", and at most 5 matches are returned.
					List<Address> addresses = geo.getFromLocationName(
							String.format("%s, %s, %s", streetAddress, city, state), 5);
					
					if ((addresses != null) && (addresses.size() > 0)) {
						results.setAddresses(addresses);
					}
				} catch(IOException ioExc) {
					// A geocoder I/O failure is reported through the service flag rather than
					// logged.
					if (results != null) {
						results.setServiceNotAvailable(true);
					}
					
				} catch(Exception exc) {
					Common.logError(exc, "MyLocation.getLocByAddress");
				} finally {
					if (handler != null) {
						msg.setTarget(handler);
						msg.sendToTarget();
					}
				}
			}
		};
		
		t.start();
	}
	
	/////////////////////////////////////////////////////////////////////////////////////////////////
	// setCurrentLocation
	/////////////////////////////////////////////////////////////////////////////////////////////////
	public void setCurrentLocation(Location loc) {
		// Leaves _locTime untouched, so age checks still count from the last fix stored by a
		// listener.
		_currentLoc = loc;
	}
	
	/////////////////////////////////////////////////////////////////////////////////////////////////
	//	startLocUpdates
	/////////////////////////////////////////////////////////////////////////////////////////////////
	public void startLocUpdates(Context context) {
		try {
			if (!_bUpdatesStarted) {
				_locManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
				
				// If requested, only request updates from the GPS provider
				if (_bGPSOnly) {
					// Minimum time and distance of 0, so every fix the provider produces reaches
					// updateLoc.
					_locManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, _luGPS);
				} else {
					_locManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, _luGPS);
					_locManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, _luNetwork);
				}
				
				// Each registration also starts a thread running the shared StopTask. That thread
				// calls removeUpdates after 180 s unless resume wakes it sooner.
				_bUpdatesStarted = true;
				
				// Start a task which will automatically stop updates after 3 minutes
				new Thread(_stopTask).start();
			}
		} catch(Exception exc) {
			Common.logError(exc, "MyLocation.startLocUpdates");
		}
	}
	
	/////////////////////////////////////////////////////////////////////////////////////////////////
	// stopLocUpdates
	/////////////////////////////////////////////////////////////////////////////////////////////////
	public void stopLocUpdates() {
		try {
			// If we're waiting, allow any waiting task to complete
			synchronized(_wait) {
				if (_bWaiting) {
					// Woken waiters send whatever fix is stored, which may be null.
					_wait.notifyAll();
				}
			}
			
			// Stop receiving location updates
			removeUpdates();
		} catch(Exception exc) {
			Common.logError(exc, "MyLocation.stopLocUpdates");
		}
	}
	
	/////////////////////////////////////////////////////////////////////////////////////////////////
	// removeUpdates
	/////////////////////////////////////////////////////////////////////////////////////////////////
	private void removeUpdates() {
		try {
			if (_bUpdatesStarted) {
				_locManager.removeUpdates(_luGPS);
				_locManager.removeUpdates(_luNetwork);
				_bUpdatesStarted = false;
				// Wakes StopTask early. Its own later call to removeUpdates then finds the flag
				// false and does nothing.
				_stopTask.resume();
			}
		} catch(Exception exc) {
			Common.logError(exc, "MyLocation.removeUpdates");
		}
	}
	
	/////////////////////////////////////////////////////////////////////////////////////////////////
	// reverseGeocode
	/////////////////////////////////////////////////////////////////////////////////////////////////
	private void reverseGeocode(Context context, SearchResults results, double lat, double lon) {
		try {
			Geocoder geo = new Geocoder(context);
			
			// Up to five addresses. An empty or null answer leaves results unchanged.
			List<Address> addresses = geo.getFromLocation(lat, lon, 5);
			if ((addresses != null) && (addresses.size() > 0)) {
				results.setAddresses(addresses);
			}
		} catch(IOException ioExc) {
			// Sets the flag that getAddress checks before trying the fallback points.
			results.setServiceNotAvailable(true);
		} catch(Exception exc) {
			Common.logError(exc, "MyLocation.reverseGeocode");
		}
	}
	
	/////////////////////////////////////////////////////////////////////////////////////////////////
	// updateLoc
	/////////////////////////////////////////////////////////////////////////////////////////////////
	private void updateLoc(Location loc, String source) {
		try {
			boolean bDoNotify = true;
			
			Common.logMessage("updateLoc: Lat=" + Location.convert(loc.getLatitude(), Location.FORMAT_DEGREES) +
					", Lon=" + Location.convert(loc.getLongitude(), Location.FORMAT_DEGREES) + ", accuracy=" + loc.getAccuracy());
			
			// A network fix removes only the network listener and leaves _bUpdatesStarted true.
			// GPS keeps running until a good fix arrives or StopTask times out.
			if (source.equals("network")) {
				// Stop listening to network updates
				_locManager.removeUpdates(_luNetwork);
			} else if (source.equals("gps")) {
				// If this is a high accuracy GPS reading, stop listening to updates
				if (loc.getAccuracy() < _gpsAccuracy) {
					// Clears the started flag and wakes StopTask.
					removeUpdates();
				} else {
					// This is a poor accuracy GPS reading
					if (_bGPSOnly) {
						// Don't notify waiting threads of a poor accuracy GPS-only reading
						bDoNotify = false;
					}
				}
			}
			
			// Update current location (use this reading if no reading exists, or we have a more
			//	accurate reading, or the one we have is over two minutes old)
			if (_currentLoc == null) {
				_currentLoc = loc;
				_locTime = System.currentTimeMillis();
			} else if ((_currentLoc.getAccuracy() > loc.getAccuracy()) || (System.currentTimeMillis() - _locTime > TWO_MINUTES)) {
				_currentLoc = loc;
				_locTime = System.currentTimeMillis();
			}
			
			// Wake any thread waiting for a location
			if (bDoNotify) {
				// notifyAll wakes every waiter, as each waiting thread wants this reading.
				synchronized(_wait) {
					if (_bWaiting) {
						_wait.notifyAll();
					}
				}
			}
		} catch(Exception exc) {
			Common.logError(exc, "MyLocation.updateLoc");
		}
	}
	
	/////////////////////////////////////////////////////////////////////////////////////////////////
	// LocUpdater class
	/////////////////////////////////////////////////////////////////////////////////////////////////
	private class LocUpdater implements LocationListener {
		/**
		 * Either "gps" or "network"; updateLoc branches on this value.
		 */
		private String _source;
		
		public LocUpdater(String source) {
			_source = source;
		}
		
		public void onLocationChanged(Location location) {
			Common.logMessage("Received loc update from: " + _source);
			updateLoc(location, _source);
		}

		//////////////////////////////////////////////////////////////////////////////////////////
		// onProviderDisabled
		//////////////////////////////////////////////////////////////////////////////////////////
		public void onProviderDisabled(String provider) {
		}

		//////////////////////////////////////////////////////////////////////////////////////////
		// onProviderEnabled
		//////////////////////////////////////////////////////////////////////////////////////////
		public void onProviderEnabled(String provider) {
		}

		//////////////////////////////////////////////////////////////////////////////////////////
		// onStatusChanged
		//////////////////////////////////////////////////////////////////////////////////////////
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	}
	
	/////////////////////////////////////////////////////////////////////////////////////////////////
	// StopTask class
	/////////////////////////////////////////////////////////////////////////////////////////////////
	private class StopTask implements Runnable {
		/**
		 * A lock separate from the outer _wait. Its _bWaiting is the task's own flag, not the
		 * outer field.
		 */
		private Object _taskWait;
		private boolean _bWaiting;
		
		public StopTask() {
			_taskWait = new Object();
			_bWaiting = false;
		}

		/////////////////////////////////////////////////////////////////////////////////////////////
		// resume
		//	Allows the task to resume execution
		/////////////////////////////////////////////////////////////////////////////////////////////
		public void resume() {
			try {
				synchronized(_taskWait) {
					if (_bWaiting) {
						// Notifies only while run is inside its wait. A resume that comes earlier
						// has no effect on the timer.
						_taskWait.notify();
					}
				}
			} catch(Exception exc) {
				Common.logError(exc, "StopTask.resume");
			}
		}
		
		/////////////////////////////////////////////////////////////////////////////////////////////
		// run
		/////////////////////////////////////////////////////////////////////////////////////////////
		public void run() {
			try {
				Common.logMessage("Wait task started...");
				
				synchronized(_taskWait) {
					_bWaiting = true;
					_taskWait.wait(180000);		// 3 minutes (will break out of this if a wake-up call happens via "resume")
					_bWaiting = false;
					
					// If our updates have not been stopped for some reason, stop them here
					MyLocation.this.removeUpdates();
				}
				
				Common.logMessage("Wait task done...");
			} catch(Exception exc) {
				Common.logError(exc, "StopTask.run");
			}
		}
	}
}

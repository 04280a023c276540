/*
 * Home screen of the taxi app, offering a ride now, a ride later, a repeated ride and a street
 * hail. onResume reloads the user and the active trips from the local database, then calls
 * doNextTask, which shows at most one pending notice per call (rebrand, cards removed, GPS off,
 * New Year). Each notice's handler in onDialogAction calls doNextTask again, so the notices appear
 * one after another. When none is left and no version check is running, _updateStatusTask polls
 * trip status on _handler through WebServiceTask, writing each answer to the database and
 * reloading _activeTrips. onPause stops the polling.
 */
package com.norrador.taxiapp.premium.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;

import com.norrador.taxiapp.bnl.R;
import com.norrador.taxiapp.premium.data.DBTripData;
import com.norrador.taxiapp.premium.data.MapData;
import com.norrador.taxiapp.premium.data.MenuObj;
import com.norrador.taxiapp.premium.data.TripStatusData;
import com.norrador.taxiapp.premium.data.WebResponse;
import com.norrador.taxiapp.premium.dialog.DlgCardsRemoved;
import com.norrador.taxiapp.premium.dialog.DlgDateTimePicker;
import com.norrador.taxiapp.premium.dialog.DlgNewYear;
import com.norrador.taxiapp.premium.dialog.DlgOKCancel;
import com.norrador.taxiapp.premium.dialog.OnDateTimeSetListener;
import com.norrador.taxiapp.premium.firebase.MyInstanceIDService;
import com.norrador.taxiapp.premium.util.CheckVersionHelper;
import com.norrador.taxiapp.premium.util.DBAdapter;
import com.norrador.taxiapp.premium.util.MyLocManager;
import com.norrador.taxiapp.premium.util.WSHelper;
import com.norrador.taxiapp.premtest.Common;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class MainActivity extends BaseActivity implements OnDateTimeSetListener, CheckVersionHelper.CheckVersionListener
{
	/**
	 * onDialogAction switches on these ids, so each value selects one branch there; an id it does
	 * not list falls through to the base class.
	 */
	private static final int DLG_ID_SET_DATE_TIME = 1;
	private static final int DLG_ID_GPS_DISABLED = 2;
	private static final int DLG_ID_ACTIVE_RIDE = 3;
	private static final int DLG_ID_DEMO_OR_ENTER_PROFILE = 4;
	private static final int DLG_ID_DEMO_OR_ADD_CARD = 5;
	private static final int DLG_ID_NEW_YEARS = 6;
	private static final int DLG_ID_CARDS_DELETED = 7;
	private static final int DLG_ID_DELINED_PERMISSION = 8;
	private static final int DLG_ID_DELINED_NEVER_SHOW_AGAIN_PERMISSION = 9;
	private static final int DLG_ID_PROFILE_INCOMPLETE = 10;
	private static final int DLG_ID_APP_REBRANDED = 11;
	private static final int DLG_ID_STREET_HAIL_INFO = 12;
	private static final int DLG_ID_CARD_REQUIRED = 13;

	/**
	 * Matched in onRequestPermissionsResult to recognise the answer to requestLocationPermission.
	 */
	private static final int REQUEST_GPS_PERMISSION = 100;

	/**
	 * Remembers whether the last request came from the "later" button, so the demo branch of the
	 * warning dialogs resumes with the date picker instead of the map.
	 */
	private boolean _bLaterClicked;
	/**
	 * Set true in onCreate and cleared either when startUpdateTask finds no active trips or after
	 * the first successful status poll opens the map, so the map opens on its own at most once per
	 * activity instance.
	 */
	protected boolean _bShowActiveTrip;
	/**
	 * Set by onStart when location services are off and consumed by doNextTask, which turns it
	 * into the GPS dialog.
	 */
	private boolean _bShowGPSDisabled;
	/**
	 * Static, so the GPS-disabled notice is raised once per process and not again for each new
	 * MainActivity.
	 */
	private static boolean _bShowNoGPSDlg = true;
	/**
	 * Static for the same reason: the New Year dialog shows once per process.
	 */
	private static boolean _bShowNewYearsDlg = true;
	/**
	 * Filled in place by DBAdapter.populateTripLists; null if signup is incomplete and after
	 * onDestroy, which is why onDestroy and the polling code check for null.
	 */
	protected ArrayList<DBTripData> _activeTrips;

	/*==========  Activity Events  ==========*/

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		try
		{
			setContentView( R.layout.activity_main );

			findViewById( R.id.btnGetMeNow ).setOnClickListener( this );
			findViewById( R.id.btnGetMeLater ).setOnClickListener( this );
			findViewById( R.id.btnRepeatTrip ).setOnClickListener( this );
			findViewById( R.id.btnStreetHail ).setOnClickListener( this );
			findViewById( R.id.imgInfoIcon ).setOnClickListener( this );

			initMenus( false );

			// Finishing in onCreate sends Android straight to onDestroy, so the trip list is never
			// created on this path.
			if( !_user.isSignupComplete() )
				finish();
			else
			{
				_activeTrips = new ArrayList<>();
				_bShowActiveTrip = true;
				_bShowGPSDisabled = false;

				// Only whether a token exists is logged, not its value.
				String token = MyInstanceIDService.getFirebaseToken( getApplicationContext() );
				Common.logMessage( "Firebase token: " + (token != null ? "received" : "none") );
			}
		}
		catch( Exception ex )
		{
			Common.logError( ex, "MainActivity.onCreate" );
		}
	}

	@Override
	protected void onDestroy()
	{
		Common.logMessage( "MainActivity.onDestroy..." );

		super.onDestroy();

		if( _activeTrips != null )
		{
			_activeTrips.clear();
			_activeTrips = null;
		}

		// Stops the location updates that a granted permission starts in
		// onRequestPermissionsResult.
		MyLocManager.getInstance().stopUpdates();
	}

	@Override
	public void onStart()
	{
		super.onStart();

		try
		{
			// When location is on but not permitted, the request's answer arrives in
			// onRequestPermissionsResult. When location is off, the flag is raised once per
			// process. onStart runs before onResume, so doNextTask sees the flag.
			if( MyLocManager.isServiceEnabled( getApplicationContext() ) )
			{
				if( !MyLocManager.hasLocationServicePermission( this ) )
					requestLocationPermission();
			}
			else if( _bShowNoGPSDlg )
			{
				_bShowNoGPSDlg = false;
				_bShowGPSDisabled = true;
			}
		}
		catch( Exception ex )
		{
			Common.logError( ex, "MainActivity.onStart" );
		}
	}

	@Override
	protected void onPause()
	{
		try
		{
			// Stops status polling while hidden; onResume restarts it through doNextTask and
			// startUpdateTask.
			_handler.removeCallbacks( _updateStatusTask );
		}
		catch( Exception ex )
		{
			Common.logError( ex, "MainActivity.onPause" );
		}

		super.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		try
		{
			fb_setScreenName( "Home" );

			// User info and trips must be loaded before doNextTask, because it reads _user flags
			// and startUpdateTask reads _activeTrips.
			getUserInfo();
			populateTripList();

			doNextTask();
		}
		catch( Exception ex )
		{
			Common.logError( ex, "MainActivity.onResume" );
		}
	}

	@Override
	public void onRequestPermissionsResult( int requestCode, String permissions[], int[] grantResults )
	{
		if( requestCode == REQUEST_GPS_PERMISSION )
		{
			// An empty result array means the request was interrupted, and it is treated as a
			// denial.
			if( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
				// permission was granted
				MyLocManager.getInstance().startUpdates( getApplicationContext(), true );
			else // permission denied
			{
				// True means the user denied without choosing never to be asked again, so the
				// dialog can ask again; otherwise only the app settings screen can grant it.
				if( ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.ACCESS_FINE_LOCATION ) )
				{
					DlgOKCancel dlg = DlgOKCancel.getInstance( DLG_ID_DELINED_PERMISSION, true );
					dlg.setMessage( "Permission to access your devices location is used to determine your current address and enter it for you." );
					dlg.setTitle( "App Permission" );
					dlg.show( getFragmentManager(), "dlg_permission" );
				}
				else
				{
					DlgOKCancel dlg = DlgOKCancel.getInstance( DLG_ID_DELINED_NEVER_SHOW_AGAIN_PERMISSION, true );
					dlg.setPositiveBtnText( "Change Permission" );
					dlg.setMessage( "Permission to access your devices location is used to determine your current address and enter it for you. Go in to the app's permissions and turn on Location if this is something you want." );
					dlg.setTitle( "App Permission" );
					dlg.show( getFragmentManager(), "dlg_permission" );
				}
			}
		}
	}

	/*==========  Button Events  ==========*/

	@Override
	public void onClick( View v )
	{
		try
		{
			switch( v.getId() )
			{
				case R.id.btnGetMeNow:
				{
					// A "now" request, so the demo branch of the warning dialogs goes to the map.
					_bLaterClicked = false;

					String msg = null;
					// For a single trip the message depends on its state: picked up, then cab
					// assigned, then a now or soon-due trip. For example, a trip scheduled for
					// later with cab 0 that is not due soon leaves msg null, and the user goes
					// straight on to a new ride.
					if( _activeTrips.size() == 1 ) // one trip
					{
						DBTripData trip = _activeTrips.get( 0 );
						if( trip.isPickedUp() )
							msg = String.format( Locale.US,"You currently have a passenger that was picked up by car %d.  Do you want to request an additional car for another passenger?", trip.getCabNbr() );
						else if( trip.getCabNbr() > 0 )
							msg = String.format( Locale.US,"Car %d is on the way.  Do you want to request an additional car for additional passengers?", trip.getCabNbr() );
						else if( trip.isNowTrip() || trip.isDueSoon() )
							msg = String.format( "We are currently getting you a car for pickup at %s.  Do you want to request an additional car for additonal passengers?", trip.getPickupAddress() );
					}
					else if( _activeTrips.size() > 1 ) // multiple trips
					{
						msg = "You currently have active rides.  Do you want to request another car?";
					}

					// With no active-ride question, the account warning may still replace the map
					// with its own dialog.
					if( msg == null )
					{
						if( !checkShowTGIWarning() )
						{
							fb_logButtonEvent( "Home.Ride_Now.New_Ride" );
							Intent intent = new Intent( this, MapActivity.class );
							startActivity( intent );
						}
					}
					else
					{
						// Choosing Yes goes to the map through DLG_ID_ACTIVE_RIDE in
						// onDialogAction.
						DlgOKCancel dlg = DlgOKCancel.getInstance( DLG_ID_ACTIVE_RIDE, true );
						dlg.setTitle( "Active Ride" );
						dlg.setMessage( msg );
						dlg.setPositiveBtnText( R.string.btn_yes );
						dlg.setCancelBtnText( R.string.btn_no );
						dlg.show( getFragmentManager(), "dlg_active_ride" );
					}

					break;
				}

				case R.id.btnGetMeLater:
				{
					_bLaterClicked = true;

					if( !checkShowTGIWarning() )
					{
						fb_logButtonEvent( "Home.Ride_Later.Pick_Date" );
						// The picker reports the chosen time through onDateTimeSet.
						DlgDateTimePicker.getInstance( DLG_ID_SET_DATE_TIME, Calendar.getInstance() )
								.show( getFragmentManager(), "dlg_date_time" );
					}
					break;
				}

				case R.id.btnRepeatTrip:
				{
					fb_logButtonEvent( "Home.Repeat_Ride" );
					Intent intent = new Intent( this, TripListActivity.class );
					startActivity( intent );
					break;
				}

				case R.id.btnStreetHail:
				{
					// A street hail needs at least one saved card; otherwise the dialog offers
					// PaymentActivity.
					if( hasCards() )
					{
						fb_logButtonEvent( "Home.Street_Hail" );
						Intent intent = new Intent( this, StreetHailActivity.class );
						startActivity( intent );
					}
					else
					{
						DlgOKCancel dlg = DlgOKCancel.getInstance( DLG_ID_CARD_REQUIRED, true );
						dlg.setTitle( R.string.dlg_title_credit_card_req );
						dlg.setMessage( R.string.dlg_msg_street_hail_card_required );
						dlg.setPositiveBtnText( R.string.btn_add_card );
						dlg.setPositiveBtnTextColor( R.color.btn_text_green );
						dlg.setCancelBtnText( R.string.btn_nevermind );
						dlg.show( getFragmentManager(), "dlg_card_required" );
					}
					break;
				}

				case R.id.imgInfoIcon:
				{
					fb_logButtonEvent( "Home.Street_Hail_Info" );
					DlgOKCancel dlg = DlgOKCancel.getInstance( DLG_ID_STREET_HAIL_INFO, false );
					dlg.setTitle( R.string.dlg_title_about_street_hail );
					dlg.setMessage( R.string.dlg_msg_about_street_hail );
					dlg.setPositiveBtnText( R.string.btn_got_it );
					dlg.setPositiveBtnTextColor( R.color.btn_text_green );
					dlg.show( getFragmentManager(), "dlg_street_hail_info" );
					break;
				}

				// Ids not handled here go to BaseActivity.
				default:
					super.onClick( v );
					break;
			}
		}
		catch( Exception ex )
		{
			Common.logError( ex, "MainActivity.onClick" );
		}
	}

	@Override
	public void onDateTimeSet( int id, Calendar cal )
	{
		fb_logButtonEvent( "Home.Ride_Later.New_Ride" );

		// The chosen Calendar travels to MapActivity as an extra. The id is ignored because this
		// screen has only one picker.
		Intent intent = new Intent( this, MapActivity.class );
		intent.putExtra( "com.norrador.taxiapp.date", cal );
		startActivity( intent );
	}

	@Override
	public void checkVersionDone(){ doNextTask(); }

	/*==========  Dialog Events  ==========*/

	@Override
	protected MenuObj[] getMenuOptions()
	{
		// No menu entries on this screen, so handleMenuClicked has nothing to handle.
		return null;
	}

	@Override
	protected boolean handleMenuClicked( int id )
	{
		return false;
	}

	@Override
	public void onDialogAction( int id, int buttonId, int option )
	{
		switch( id )
		{
			case DLG_ID_DELINED_PERMISSION:
				// The user agreed after seeing the rationale, so the system prompt is shown again.
				if( buttonId == ACTION_OK )
					requestLocationPermission();
				break;

			case DLG_ID_DELINED_NEVER_SHOW_AGAIN_PERMISSION:
				if( buttonId == ACTION_OK )
				{
					// Opens this package's app details screen, where the location permission can
					// be switched on by hand.
					Intent intent = new Intent();
					intent.setAction( android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS );
					Uri uri = Uri.fromParts( "package", getPackageName(), null );
					intent.setData( uri );
					startActivity( intent );
				}
				break;

			case DLG_ID_APP_REBRANDED:
				// The flag is saved before moving on, so the rebrand notice does not return even
				// if the app stops now.
				_user.setRebrandMsgShown( true );
				saveUserInfo(); // make sure if app stops, this is not shown again
				doNextTask();
				break;

			case DLG_ID_NEW_YEARS:
				doNextTask(); // these events should only process one at a time
				break;

			case DLG_ID_GPS_DISABLED:
				// OK leaves for the location settings without calling doNextTask; the chain
				// continues when onResume runs again on return.
				if( buttonId == ACTION_OK )
				{
					Intent gpsOptionsIntent = new Intent( android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS );
					startActivity( gpsOptionsIntent );
				}
				else
					doNextTask(); // these events should only process one at a time
				break;

			case DLG_ID_PROFILE_INCOMPLETE:
				doNextTask();
				break;

			case DLG_ID_ACTIVE_RIDE:
				// No doNextTask here, because this dialog comes from a button press, not from the
				// notice chain.
				if( buttonId == ACTION_OK )
				{
					fb_logButtonEvent( "Home.Ride_Now.Active_Ride" );
					Intent intent = new Intent( this, MapActivity.class );
					startActivity( intent );
				}
				break;

			case DLG_ID_DEMO_OR_ENTER_PROFILE:
				// Button 0 is the positive "Demo App" button, and it continues what the user
				// started before the warning. Button 1 opens the screen that completes what is missing.
				if( buttonId == ACTION_OK ) // demo
				{
					if( _bLaterClicked )
					{
						DlgDateTimePicker.getInstance( DLG_ID_SET_DATE_TIME, Calendar.getInstance() )
								.show( getFragmentManager(), "dlg_date_time" );
					}
					else
					{
						Intent intent = new Intent( this, MapActivity.class );
						startActivity( intent );
					}
				}
				else if( buttonId == ACTION_CANCEL ) // enter profile or verify number
				{
					Intent intent = new Intent( this, ProfileActivity.class );
					startActivity( intent );
				}
				break;

			case DLG_ID_DEMO_OR_ADD_CARD:
				// Same as the branch above, except that the cancel button opens PaymentActivity.
				if( buttonId == ACTION_OK ) // demo
				{
					if( _bLaterClicked )
					{
						DlgDateTimePicker.getInstance( DLG_ID_SET_DATE_TIME, Calendar.getInstance() )
								.show( getFragmentManager(), "dlg_date_time" );
					}
					else
					{
						Intent intent = new Intent( this, MapActivity.class );
						startActivity( intent );
					}
				}
				else if( buttonId == ACTION_CANCEL ) // add card
				{
					Intent intent = new Intent( this, PaymentActivity.class );
					startActivity( intent );
				}
				break;

			case DLG_ID_CARDS_DELETED:
				if( buttonId == ACTION_OK )
				{
					// Adding a card needs a verified phone and an entered profile; otherwise an
					// explanation is shown, and its handler resumes the chain.
					if( _user.isDevicePhoneVerified() && _user.isProfileEntered() )
					{
						Intent intent = new Intent( this, PaymentActivity.class );
						startActivity( intent );
					}
					else
					{
						DlgOKCancel dlg = DlgOKCancel.getInstance( DLG_ID_PROFILE_INCOMPLETE, false );
						dlg.setMessage( R.string.dlg_msg_profile_incomplete );
						dlg.setTitle( R.string.title_profile );
						dlg.show( getFragmentManager(), "dlg_profile_incomplete" );
					}
				}
				else // doesn't matter when they press back or anything else
					doNextTask();
				break;

			case DLG_ID_CARD_REQUIRED:
				// Opens the payment screen so the user can add the card a street hail requires.
				if( buttonId == ACTION_OK )
				{
					Intent intent = new Intent( this, PaymentActivity.class );
					startActivity( intent );
				}
			    break;

			default:
				// Dialog ids not listed here are handled by BaseActivity.
				super.onDialogAction( id, buttonId, option );
		}
	}

	/*==========  Utilities  ==========*/

	private boolean checkShowTGIWarning()
	{
		boolean bShowWarning = false;
		String msg = null;

		// Only TGI select builds warn. The branches run from most missing to least missing.
		// Example: profile entered, phone not verified, no card matches the "verify phone and add
		// card" branch with id DLG_ID_DEMO_OR_ENTER_PROFILE, so its cancel button opens
		// ProfileActivity. Only a missing card alone switches the id to DLG_ID_DEMO_OR_ADD_CARD,
		// whose cancel opens PaymentActivity.
		if( Common.isTGISelectBuild() )
		{
			String cancelBtn = "";
			int id = DLG_ID_DEMO_OR_ENTER_PROFILE;
			boolean bProfileEntered = _user.isProfileEntered();
			boolean bPhoneVerified = _user.isDevicePhoneVerified();
			boolean bHasCard = hasCards();

			if( !bProfileEntered && !bPhoneVerified && !bHasCard )
			{
				msg = "In order to request a ride with us, you will need to finish entering your profile, verify your phone number, and add a credit card.  Would you like to demo the app or enter your profile?";
				cancelBtn = "Enter Profile";
			}
			else if( !bProfileEntered && !bPhoneVerified )
			{
				msg = "In order to request a ride with us, you will need to finish entering your profile and verify your phone number.  Would you like to demo the app or enter your profile?";
				cancelBtn = "Enter Profile";
			}
			else if( !bProfileEntered && !bHasCard )
			{
				msg = "In order to request a ride with us, you will need to finish entering your profile and add a credit card.  Would you like to demo the app or enter your profile?";
				cancelBtn = "Enter Profile";
			}
			else if( !bPhoneVerified && !bHasCard )
			{
				msg = "In order to request a ride with us, you will need to verify your phone number and add a credit card.  Would you like to demo the app or verify your phone number?";
				cancelBtn = "Verify Number";
			}
			else if( !bProfileEntered )
			{
				msg = "In order to request a ride with us, you will need to finish entering your profile.  Would you like to demo the app or enter your profile?";
				cancelBtn = "Enter Profile";
			}
			else if( !bPhoneVerified )
			{
				msg = "In order to request a ride with us, you will need to verify your phone number.  Would you like to demo the app or verify your phone number?";
				cancelBtn = "Verify Number";
			}
			else if( !bHasCard )
			{
				msg = "In order to request a ride with us, you will need to add a credit card.  Would you like to demo the app or add a credit card?";
				cancelBtn = "Add Card";
				id = DLG_ID_DEMO_OR_ADD_CARD;
			}

			if( msg != null )
			{
				bShowWarning = true;
				DlgOKCancel dlg = DlgOKCancel.getInstance( id, true );
				dlg.setTitle( "Request Ride" );
				dlg.setMessage( msg );
				dlg.setPositiveBtnText( "Demo App" );
				dlg.setCancelBtnText( cancelBtn );
				dlg.show( getFragmentManager(), "dlg_request_ride" );
			}
		}
		// True means a dialog was shown, and the caller must not start the ride itself; the
		// dialog's handler continues it.
		return bShowWarning;
	}

	/**
	 * Checks the pending notices in fixed priority and shows the first. Each one's flag is cleared
	 * before or by its handler, so the next call moves on to the next notice and finally to
	 * polling.
	 */
	private void doNextTask()
	{
		if( Common.isBNLBuild() && !_user.isRebrandMsgShown() )
		{
			DlgOKCancel dlg = DlgOKCancel.getInstance( DLG_ID_APP_REBRANDED, false );
			dlg.setTitle( R.string.dlg_title_app_rebranded );
			dlg.setMessage( R.string.dlg_msg_app_rebranded );
			// Not cancelable, so the user has to answer through a button and the handler that
			// records the flag runs.
			dlg.setCancelable( false );
			dlg.show( getFragmentManager(), "dlg_app_rebranded" );
		}
		else if( _user.isCardsDeleted() )
		{
			// Cleared and saved before the dialog appears, so it shows only once even if the
			// dialog is never answered.
			_user.setCardsDeleted( false );
			saveUserInfo();

			DlgCardsRemoved dlg = DlgCardsRemoved.getInstance( DLG_ID_CARDS_DELETED );
			dlg.setCancelable( false );
			dlg.show( getFragmentManager(), "dlg_cards_removed" );
		}
		else if( _bShowGPSDisabled )
		{
			_bShowGPSDisabled = false;

			DlgOKCancel dlg = DlgOKCancel.getInstance( DLG_ID_GPS_DISABLED, true );
			dlg.setTitle( R.string.dlg_title_gps_disabled );
			dlg.setMessage( R.string.dlg_msg_no_gps );
			dlg.setPositiveBtnText( R.string.title_settings );
			dlg.setCancelBtnText( R.string.btn_continue );
			dlg.show( getFragmentManager(), "dlg_gps_disabled" );
		}
		else if( shouldShowNewYearsDlg() )
			showNewYearsDlg();
		else if( !CheckVersionHelper.getInstance().IsCheckingVersion )
			startUpdateTask();
	}

	private boolean hasCards()
	{
		// Opens and closes the database on each call, returning true when at least one card is
		// stored.
		DBAdapter db = DBAdapter.getInstance( getApplicationContext() );
		db.open();

		boolean bHasCards = db.getCardCount() > 0;

		db.close();

		return bHasCards;
	}

	private void populateTripList()
	{
		try
		{
			DBAdapter db = DBAdapter.getInstance( getApplicationContext() );
			db.open();

			// Refills _activeTrips in place, so the list object shared with the polling task stays
			// the same.
			db.populateTripLists( _activeTrips, null );

			db.close();
		}
		catch( Exception ex )
		{
			Common.logError( ex, "TripListActivity.updateTripList" );
		}
	}

	private void requestLocationPermission()
	{
		ActivityCompat.requestPermissions( this, new String[]{ Manifest.permission.ACCESS_FINE_LOCATION }, REQUEST_GPS_PERMISSION );
	}

	private boolean shouldShowNewYearsDlg()
	{
		boolean bShow = false;

		if( _bShowNewYearsDlg ) // only show once
		{
			Calendar cal = Calendar.getInstance();
			int month = cal.get( Calendar.MONTH );
			int day = cal.get( Calendar.DAY_OF_MONTH );
			int hour = cal.get( Calendar.HOUR_OF_DAY );

			// The window runs from 16:00 on 31 December to 03:59 on 1 January, local time. At
			// 23:00 on 31 December the hour is 23 ≥ 16, so it shows; at 04:10 on 1 January the
			// hour is 4, not < 4, so it does not.
			if( (month == Calendar.DECEMBER) && (day == 31) && (hour >= 16) )
				bShow = true;
			if( (month == Calendar.JANUARY) && (day == 1) && (hour < 4) )
				bShow = true;
		}

		return bShow;
	}

	private void showNewYearsDlg()
	{
		// The static flag is cleared first, so the dialog shows once per process.
		_bShowNewYearsDlg = false;

		DlgNewYear.getInstance( DLG_ID_NEW_YEARS )
				.show( getFragmentManager(), "dlg_new_years" );
	}

	private void startUpdateTask()
	{
		// With no active trips, polling never starts and the automatic map opening is turned off;
		// otherwise the first poll runs after 1.5 seconds.
		if( (_activeTrips == null) || (_activeTrips.size() <= 0) )
			_bShowActiveTrip = false;
		else
			_handler.postDelayed( _updateStatusTask, 1500 );
	}

	/**
	 * Each tick sends at most one request, for the first trip whose isStatusUpdateReady(false) is
	 * true. It reschedules itself every 5 seconds while trips remain, so polling stops by itself
	 * once the list empties.
	 */
	private Runnable _updateStatusTask = new Runnable()
	{
		@Override
		public void run()
		{
			try
			{
				if( (_activeTrips != null) && (_activeTrips.size() > 0) )
				{
					for( DBTripData trip : _activeTrips )
					{
						if( trip.isStatusUpdateReady( false ) )
						{
							new WebServiceTask( trip, WebServiceTask.WS_TASK_STATUS ).execute( (Void)null );
							break;
						}
					}

					_handler.postDelayed( _updateStatusTask, 5000 );
				}
			}
			catch( Exception ex )
			{
				Common.logError( ex, "Main.updateStatusTask.run" );
			}
		}
	};

	/**
	 * Fetches one trip's status off the UI thread and applies it in onPostExecute, which runs on
	 * the UI thread and touches the database and _activeTrips.
	 */
	private class WebServiceTask extends AsyncTask<Void, Void, WebResponse>
	{
		private final static int WS_TASK_STATUS = 1;

		private final DBTripData _trip;
		private final int _task;

		public WebServiceTask( DBTripData trip, int task )
		{
			_trip = trip;
			_task = task;
		}

		@Override
		protected WebResponse doInBackground( Void... params )
		{
			WebResponse resp = null;

			try
			{
				WSHelper ws = WSHelper.getInstance();

				// Only the status task is defined; any other code leaves resp null.
				if( _task == WS_TASK_STATUS )
					resp = ws.getTripStatus( _trip.getTripNbr(), _trip.getServerIP() );
			}
			catch( Exception ex )
			{
				Common.logError( ex, "TripListActivity.WebServiceTask.doInBackground" );
			}

			// Null on failure, which onPostExecute ignores.
			return resp;
		}

		@Override
		protected void onPostExecute( WebResponse wr )
		{
			try
			{
				//////////// Status ///////////

				if( (wr != null) && (wr.getRespStatus() == 200) && (_task == WS_TASK_STATUS) )
				{
					// Only an HTTP 200 answer is parsed and applied to the trip.
					TripStatusData status = TripStatusData.parseData( wr.getRespData() );
					_trip.updateStatus( status );

					DBAdapter db = DBAdapter.getInstance( getApplicationContext() );
					db.open();

					// A canceled trip that the server replaced with a new number has its data
					// copied to that new trip; any other result is stored on the trip as is.
					if( _trip.isCanceled() && (status.getNewTripNbr() > 0) )
						db.copyToNewTrip( _trip, status.getNewTripNbr() );
					else
						db.updateTripInfo( _trip );

					// Reloads from the database so the list reflects the change, including any
					// replacement trip.
					db.populateTripLists( _activeTrips, null );

					db.close();

					// On the first successful poll in this activity instance, the map opens on the
					// first active trip by its trip number.
					if( _bShowActiveTrip && (_activeTrips.size() > 0) )
					{
						_bShowActiveTrip = false;

						Intent intent = new Intent( MainActivity.this, MapActivity.class );

						MapData data = new MapData();
						data.setDisplayType( MapData.DisplayType.TRIP );

						intent.putExtra( "com.norrador.taxiapp.mapdata", data );
						intent.putExtra( "com.norrador.taxiapp.tripnbr", _activeTrips.get( 0 ).getTripNbr() );
						startActivity( intent );
					}
				}
			}
			catch( Exception ex )
			{
				Common.logError( ex, "MainActivity.WebServiceTask.onPostExecute" );
			}
		}
	}
}

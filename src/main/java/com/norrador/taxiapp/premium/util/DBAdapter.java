/*
 * Keeps the app's local data in one SQLite database: one user row plus tables of cards, trips,
 * recent addresses, fleets, coupons and charge accounts. Callers share one adapter from
 * getInstance. open() loads the writable database into _db, and close() shuts it only when the
 * open count drops to zero. The data methods log their own exceptions through Common.logError, so
 * a failure yields 0, null, an empty list or nothing. An inner SQLiteOpenHelper builds every table
 * on install; on upgrade it rebuilds very old layouts or replays one schema step per version,
 * reusing the static user, card and trip overloads.
 */
package com.norrador.taxiapp.premium.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.norrador.taxiapp.premium.data.AccountInfo;
import com.norrador.taxiapp.premium.data.CouponData;
import com.norrador.taxiapp.premium.data.DBCCInfo;
import com.norrador.taxiapp.premium.data.DBOldTripData;
import com.norrador.taxiapp.premium.data.DBTripData;
import com.norrador.taxiapp.premium.data.DBUserData;
import com.norrador.taxiapp.premium.data.FleetData;
import com.norrador.taxiapp.premium.data.RecentAddress;
import com.norrador.taxiapp.premtest.Common;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Shared per process through getInstance. The instance data methods all go through _db, so they
 * need a prior open(). The static overloads take the database as an argument and work on whichever
 * handle they are given, which is how the upgrade code in DBHelper uses them.
 */
public class DBAdapter
{
	private static final String	DB_NAME				= "TaxiDB";
	/**
	 * Passed to the helper. When a device's stored version is lower, onUpgrade runs, and for
	 * stored versions from 9 on it calls doVersionChanges once for each number above the old one
	 * up to this value. Example: a database at 24 gets steps 25, 26 and 27. A new schema change
	 * needs this raised and a matching case added in doVersionChanges.
	 */
	private static final int	DB_VERSION			= 27;
	/**
	 * Holds a single row: initUserInfo inserts it right after the table is created, and
	 * updateUserInfo rewrites it with no WHERE clause.
	 */
	private static final String	DB_TABLE_USER_INFO	= "userInfo";
	private static final String DB_COL_USER_ID = "user_id";
	private static final String DB_COL_USER_FIRST_NAME = "user_first_name";
	private static final String DB_COL_USER_LAST_NAME = "user_last_name";
	private static final String DB_COL_USER_PHONE = "user_phone";
	private static final String DB_COL_USER_EMAIL = "user_email";
	private static final String DB_COL_USER_CC_NBR = "user_cc_nbr";
	private static final String DB_COL_USER_CC_TYPE = "user_cc_type";
	private static final String DB_COL_USER_ACTIVATED = "user_activated";
	private static final String DB_COL_USER_OPTED_OUT = "user_opted_out";
	private static final String DB_COL_USER_TOS_ACCEPTED = "user_tos_accepted";
	private static final String DB_COL_USER_PHONE_VERIFIED = "user_phone_verified";
	private static final String DB_COL_USER_PROFILE_ENTERED = "user_profile_entered";
	private static final String DB_COL_USER_PROMO_CODE = "user_promo_code";
	private static final String DB_COL_USER_SIGNUP_COMPLETE = "user_signup_complete";
	private static final String DB_COL_USER_DEFAULT_ID = "user_default_id";
	private static final String DB_COL_USER_CARDS_DELETED = "user_cards_deleted";
	private static final String DB_COL_USER_DEVICE_PHONE_VERIFIED = "user_device_phone_verified";
	private static final String DB_COL_USER_TIP_DATA = "user_tip_data";
	private static final String DB_COL_USER_INSTALL_ID = "user_install_id";
	private static final String DB_COL_USER_REBRAND_MSG_SHOWN = "user_rebrand_msg_shown";
	private static final String DB_COL_USER_CITY = "user_city";
	private static final String DB_COL_USER_ACTIVATED_DT = "user_activated_dt";
	private static final String DB_COL_USER_LAST_VERSION_CHECK_DT = "user_last_version_check_dt";
	private static final String	DB_TABLE_CARD_INFO	= "CardInfo";
	/**
	 * The stored column name is cust_id although the constant names a payment token. Rows already
	 * on devices are read by this string, so changing the string would leave existing rows
	 * unreadable under the new name.
	 */
	private static final String DB_COL_CARD_PAYMENT_TOKEN = "cust_id";
	private static final String DB_COL_CARD_NAME = "cc_name";
	private static final String DB_COL_CARD_NBR = "cc_nbr";
	private static final String DB_COL_CARD_EXP = "cc_exp";
	private static final String DB_COL_CARD_TYPE = "cc_type";
	private static final String DB_COL_CARD_NICKNAME = "nickName";
	private static final String	DB_TABLE_TRIPS		= "Trips";
	private static final String DB_COL_TRIP_NBR = "trp_nbr";
	private static final String DB_COL_TRIP_NAME = "trp_name";
	private static final String DB_COL_TRIP_PHONE = "trp_phone";
	private static final String DB_COL_TRIP_SITE = "trp_site";
	private static final String DB_COL_TRIP_SERVER_IP = "trp_server_ip";
	private static final String DB_COL_TRIP_PKUP_ST = "trp_pkup_street";
	private static final String DB_COL_TRIP_PKUP_CITY = "trp_pkup_city_state";
	private static final String DB_COL_TRIP_PKUP_ZIP = "trp_pkup_zip";
	private static final String DB_COL_TRIP_DROP_ST = "trp_drop_street";
	private static final String DB_COL_TRIP_DROP_CITY = "trp_drop_city_state";
	private static final String DB_COL_TRIP_FLEET_ID = "trp_fleet_id";
	/**
	 * Coordinates are kept as INTEGER columns and read back with getInt, so they must fit in an
	 * int.
	 */
	private static final String DB_COL_TRIP_PKUP_LAT = "trp_pkup_lat";
	private static final String DB_COL_TRIP_PKUP_LON = "trp_pkup_lon";
	private static final String DB_COL_TRIP_DROP_LAT = "trp_drop_lat";
	private static final String DB_COL_TRIP_DROP_LON = "trp_drop_lon";
	private static final String DB_COL_TRIP_BOOK_DT = "trp_book_dt";
	private static final String DB_COL_TRIP_DUE_DT = "trp_due_dt";
	private static final String DB_COL_TRIP_LAST_UPDATE_DT = "trp_last_update_dt";
	private static final String DB_COL_TRIP_NOTES = "trp_notes";
	private static final String DB_COL_TRIP_STATUS = "trp_status";
	private static final String DB_COL_TRIP_UPDATE_FREQ = "trp_update_freq";
	private static final String DB_COL_TRIP_COST = "trp_cost";
	private static final String DB_COL_TRIP_FARE = "trp_fare";
	private static final String DB_COL_TRIP_PAID = "trp_paid";
	private static final String DB_COL_TRIP_BOOKING_FEE = "trp_booking_fee";
	private static final String DB_COL_TRIP_COMPLETE = "trp_complete";
	private static final String DB_COL_TRIP_CAB_NBR = "trp_cab_nbr";
	private static final String DB_COL_TRIP_CAB_LAT = "trp_cab_lat";
	private static final String DB_COL_TRIP_CAB_LON = "trp_cab_lon";
	private static final String DB_COL_TRIP_CAB_DIR = "trp_cab_direction";
	private static final String DB_COL_TRIP_CAB_SPEED = "trp_cab_speed";
	private static final String DB_COL_TRIP_CAB_TYPE = "trp_cab_type";
	private static final String DB_COL_TRIP_CAB_DISP_TXT = "trp_cab_disp_txt";
	private static final String DB_COL_TRIP_CAB_ETA = "trp_cab_eta";
	private static final String DB_COL_TRIP_DRIVER_NAME = "trp_driver_name";
	private static final String DB_COL_TRIP_DRIVER_PIC_URL = "trp_driver_pic_url";
	private static final String DB_COL_TRIP_PLATE_NBR = "trp_plate_nbr";
	private static final String DB_COL_TRIP_DRIVER_RATING = "trp_driver_rating";
	private static final String DB_COL_TRIP_TRANS_ID = "trp_trans_id";
	private static final String DB_COL_TRIP_NBR_PAX = "trp_nbr_pax";
	private static final String DB_COL_TRIP_TIP_DATA = "trp_tip_data";
	private static final String DB_COL_TRIP_PAYMENT_TOKEN = "trp_payment_token";
	private static final String DB_COL_TRIP_COUPON_DATA = "trp_coupon_data";
	private static final String	DB_TABLE_RECENT_ADDR	= "RecentAddresses";
	private static final String DB_COL_RECENT_ADDR_ID = "addr_id";
	private static final String DB_COL_RECENT_ADDR_DT = "addr_dt";
	private static final String DB_COL_RECENT_ADDR_USE_COUNT = "addr_use_count";
	private static final String DB_COL_RECENT_ADDR_JSON = "addr_json";
	private static final String	DB_TABLE_FLEETS		= "Fleets";
	private static final String DB_COL_FLEET_ID = "fl_id";
	private static final String DB_COL_FLEET_NAME = "fl_name";
	private static final String DB_COL_FLEET_DESC = "fl_desc";
	private static final String DB_COL_FLEET_PHONE = "fl_phone";
	private static final String DB_COL_FLEET_URL = "fl_url";
	private static final String DB_COL_FLEET_MERCHANT_ID = "fl_merchant_id";
	private static final String DB_COL_FLEET_CAN_BOOK = "fl_can_book";
	private static final String DB_COL_FLEET_IS_DEFAULT = "fl_is_default";
	private static final String DB_COL_FLEET_GET_RATING = "fl_get_rating";
	private static final String DB_COL_FLEET_BOOKING_FEE = "fl_booking_fee";
	private static final String DB_COL_FLEET_NOSHOW_FEE = "fl_noshow_fee";
	private static final String DB_COL_FLEET_TRANS_FEE_PERC = "fl_trans_fee_perc";
	private static final String DB_COL_FLEET_TRANS_FEE_AMT = "fl_trans_fee_amt";
	private static final String DB_COL_FLEET_TIP_PERCENT = "fl_tip_percent";
	private static final String	DB_TABLE_COUPON_DATA	= "CouponData";
	/**
	 * AUTOINCREMENT ids start at 1, which lets addVerifiedCoupon and deleteVerifiedCoupon use 0 to
	 * mean that no stored row was found.
	 */
	private static final String DB_COL_COUPON_DB_ID = "db_id";
	private static final String DB_COL_COUPON_REC_ID = "rec_id";
	private static final String DB_COL_COUPON_DESC = "desc";
	private static final String DB_COL_COUPON_FLEET = "fleet_name";
	private static final String DB_COL_COUPON_CODE = "code";
	private static final String DB_COL_COUPON_EXP_DATE = "exp_date";
	private static final String DB_COL_COUPON_AMOUNT = "amount";
	private static final String DB_COL_COUPON_PERCENT = "percent";
	private static final String DB_COL_COUPON_MIN_AMT = "min_amt";
	private static final String DB_COL_COUPON_DETAILED_DESC = "detailed_desc";
	private static final String DB_COL_COUPON_REGION = "region";
	private static final String DB_COL_COUPON_FLEET_ID = "fleet_id";
	private static final String DB_COL_COUPON_SITE_ID = "site_id";
	private static final String DB_COL_COUPON_GROUP_NAME = "group_name";
	private static final String	DB_TABLE_ACCOUNT_INFO	= "AccountInfo";
	private static final String DB_COL_ACCOUNT_DB_ID = "db_id";
	private static final String DB_COL_ACCOUNT_CHARGE_NBR = "chargeNbr";
	private static final String DB_COL_ACCOUNT_NAME = "name";
	private static final String DB_COL_ACCOUNT_PHONE_NBR = "phoneNbr";
	private static final String DB_COL_ACCOUNT_SITE = "site";

	/**
	 * Format string whose %s is the table name. Every column is NOT NULL, so an insert must supply
	 * a non-null value for each one; initUserInfo does so with empty strings, false and 0. Columns
	 * added later by ALTER TABLE on upgraded databases carry a default instead of NOT NULL.
	 */
	private static final String	SQL_CREATE_USER_INFO = "CREATE TABLE %s (" +
		DB_COL_USER_ID + " TEXT NOT NULL, " + 
		DB_COL_USER_FIRST_NAME + " TEXT NOT NULL, " + 
		DB_COL_USER_LAST_NAME + " TEXT NOT NULL, " +
		DB_COL_USER_PHONE + " TEXT NOT NULL, " +
		DB_COL_USER_EMAIL + " TEXT NOT NULL, " +
		DB_COL_USER_CC_NBR + " TEXT NOT NULL, " +
		DB_COL_USER_CC_TYPE + " TEXT NOT NULL, " +
		DB_COL_USER_ACTIVATED + " INTEGER NOT NULL, " +
		DB_COL_USER_OPTED_OUT + " INTEGER NOT NULL, " +
		DB_COL_USER_TOS_ACCEPTED + " INTEGER NOT NULL, " +
		DB_COL_USER_ACTIVATED_DT + " INTEGER NOT NULL, " +
		DB_COL_USER_PHONE_VERIFIED + " INTEGER NOT NULL, " +
		DB_COL_USER_PROFILE_ENTERED + " INTEGER NOT NULL, " +
		DB_COL_USER_PROMO_CODE + " TEXT NOT NULL, " +
		DB_COL_USER_SIGNUP_COMPLETE + " INTEGER NOT NULL, " +
		DB_COL_USER_DEFAULT_ID + " TEXT NOT NULL, " +
		DB_COL_USER_CARDS_DELETED + " INTEGER NOT NULL, " +
		DB_COL_USER_DEVICE_PHONE_VERIFIED + " INTEGER NOT NULL, " +
		DB_COL_USER_LAST_VERSION_CHECK_DT + " INTEGER NOT NULL, " +
		DB_COL_USER_TIP_DATA + " TEXT NOT NULL, " + 
		DB_COL_USER_INSTALL_ID + " TEXT NOT NULL, " +
		DB_COL_USER_REBRAND_MSG_SHOWN + " INTEGER NOT NULL, " +
		DB_COL_USER_CITY + " TEXT NOT NULL)";

	/**
	 * trp_nbr is the primary key, so inserting a trip whose number is already stored fails;
	 * addTrip sees insert return -1 and logs a message. copyToNewTrip moves a trip to a new number
	 * under this key by inserting and then deleting.
	 */
	private static final String	SQL_CREATE_TRIP = "CREATE TABLE %s (" +
		DB_COL_TRIP_NBR + " INTEGER PRIMARY KEY NOT NULL, " + 
		DB_COL_TRIP_NAME + " TEXT NOT NULL, " + 
		DB_COL_TRIP_PHONE + " TEXT NOT NULL, " +
		DB_COL_TRIP_SITE + " TEXT NOT NULL, " +
		DB_COL_TRIP_SERVER_IP + " TEXT NOT NULL, " +
		DB_COL_TRIP_PKUP_ST + " TEXT NOT NULL, " +
		DB_COL_TRIP_PKUP_CITY + " TEXT NOT NULL, " +
		DB_COL_TRIP_PKUP_ZIP + " TEXT NOT NULL, " +
		DB_COL_TRIP_DROP_ST + " TEXT NOT NULL, " +
		DB_COL_TRIP_DROP_CITY + " TEXT NOT NULL, " +
		DB_COL_TRIP_FLEET_ID + " TEXT NOT NULL, " +
		DB_COL_TRIP_PKUP_LAT + " INTEGER NOT NULL, " +
		DB_COL_TRIP_PKUP_LON + " INTEGER NOT NULL, " +
		DB_COL_TRIP_DROP_LAT + " INTEGER NOT NULL, " +
		DB_COL_TRIP_DROP_LON + " INTEGER NOT NULL, " +
		DB_COL_TRIP_BOOK_DT + " INTEGER NOT NULL, " +
		DB_COL_TRIP_DUE_DT + " INTEGER NOT NULL, " +
		DB_COL_TRIP_LAST_UPDATE_DT + " INTEGER NOT NULL, " +
		DB_COL_TRIP_NOTES + " TEXT NOT NULL, " +
		DB_COL_TRIP_STATUS + " TEXT NOT NULL, " +
		DB_COL_TRIP_UPDATE_FREQ + " INTEGER NOT NULL, " +
		DB_COL_TRIP_COST + " REAL NOT NULL, " +
		DB_COL_TRIP_FARE + " REAL NOT NULL, " +
		DB_COL_TRIP_PAID + " REAL NOT NULL, " +
		DB_COL_TRIP_BOOKING_FEE + " REAL NOT NULL, " +
		DB_COL_TRIP_COMPLETE + " INTEGER NOT NULL, " +
		DB_COL_TRIP_CAB_NBR + " INTEGER NOT NULL, " +
		DB_COL_TRIP_CAB_LAT + " INTEGER NOT NULL, " +
		DB_COL_TRIP_CAB_LON + " INTEGER NOT NULL, " +
		DB_COL_TRIP_CAB_DIR + " INTEGER NOT NULL, " +
		DB_COL_TRIP_CAB_SPEED + " INTEGER NOT NULL, " +
		DB_COL_TRIP_CAB_DISP_TXT + " TEXT NOT NULL, " +
		DB_COL_TRIP_CAB_ETA + " TEXT NOT NULL, " +
		DB_COL_TRIP_DRIVER_NAME + " TEXT NOT NULL, " +
		DB_COL_TRIP_DRIVER_PIC_URL + " TEXT NOT NULL, " +
		DB_COL_TRIP_PLATE_NBR + " TEXT NOT NULL, " +
		DB_COL_TRIP_DRIVER_RATING + " INTEGER NOT NULL, " +
		DB_COL_TRIP_TRANS_ID + " TEXT NOT NULL, " +
		DB_COL_TRIP_CAB_TYPE + " INTEGER NOT NULL, " +
		DB_COL_TRIP_NBR_PAX + " INTEGER NOT NULL, " +
		DB_COL_TRIP_TIP_DATA + " TEXT NOT NULL, " +
		DB_COL_TRIP_PAYMENT_TOKEN + " TEXT NOT NULL, " +
		DB_COL_TRIP_COUPON_DATA + " TEXT NOT NULL)";

	/**
	 * The address itself is kept as JSON text. The date and use count sit in their own columns so
	 * populateRecentAddrList can order by them in SQL.
	 */
	private static final String	SQL_CREATE_RECENT_ADDR = "CREATE TABLE %s (" +
		DB_COL_RECENT_ADDR_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + 
		DB_COL_RECENT_ADDR_DT + " INTEGER NOT NULL, " + 
		DB_COL_RECENT_ADDR_USE_COUNT + " INTEGER NOT NULL, " +
		DB_COL_RECENT_ADDR_JSON + " TEXT NOT NULL)";

	/**
	 * fl_id is the primary key, so addFleet for an ID already stored makes insert return -1 and
	 * leaves the row unchanged. updateFleetData is the path that changes an existing fleet.
	 */
	private static final String	SQL_CREATE_FLEET = "CREATE TABLE %s (" +
		DB_COL_FLEET_ID + " TEXT PRIMARY KEY NOT NULL, " + 
		DB_COL_FLEET_NAME + " TEXT NOT NULL, " + 
		DB_COL_FLEET_DESC + " TEXT NOT NULL, " + 
		DB_COL_FLEET_PHONE + " TEXT NOT NULL, " + 
		DB_COL_FLEET_URL + " TEXT NOT NULL, " + 
		DB_COL_FLEET_MERCHANT_ID + " TEXT NOT NULL, " +
		DB_COL_FLEET_CAN_BOOK + " INTEGER NOT NULL, " +
		DB_COL_FLEET_IS_DEFAULT + " INTEGER NOT NULL, " +
		DB_COL_FLEET_GET_RATING + " INTEGER NOT NULL, " +
		DB_COL_FLEET_BOOKING_FEE + " REAL NOT NULL, " +
		DB_COL_FLEET_NOSHOW_FEE + " REAL NOT NULL, " +
		DB_COL_FLEET_TRANS_FEE_PERC + " REAL NOT NULL, " +
		DB_COL_FLEET_TRANS_FEE_AMT + " REAL NOT NULL," +
		DB_COL_FLEET_TIP_PERCENT + " REAL NOT NULL)";

	/**
	 * The token is the primary key, so insert refuses a second card with the same token. nickName
	 * is part of this layout, so tables created from it never need the ALTER in getCreditCards.
	 */
	private static final String	SQL_CREATE_CARD_INFO = "CREATE TABLE %s (" +
		DB_COL_CARD_PAYMENT_TOKEN + " TEXT PRIMARY KEY NOT NULL, " + 
		DB_COL_CARD_NAME + " TEXT NOT NULL, " + 
		DB_COL_CARD_NBR + " TEXT NOT NULL, " + 
		DB_COL_CARD_EXP + " TEXT NOT NULL, " + 
		DB_COL_CARD_TYPE + " TEXT NOT NULL, " + 
		DB_COL_CARD_NICKNAME + " TEXT NOT NULL)";

	/**
	 * Expiry is kept as TEXT produced by Common.dateToJson. An empty string there is read back as
	 * no expiry date.
	 */
	private static final String	SQL_CREATE_COUPON = "CREATE TABLE %s (" +
		DB_COL_COUPON_DB_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + 
		DB_COL_COUPON_REC_ID + " INTEGER NOT NULL, " + 
		DB_COL_COUPON_DESC + " TEXT NOT NULL, " + 
		DB_COL_COUPON_FLEET + " TEXT NOT NULL, " + 
		DB_COL_COUPON_CODE + " TEXT NOT NULL, " + 
		DB_COL_COUPON_EXP_DATE + " TEXT NOT NULL, " + 
		DB_COL_COUPON_AMOUNT + " REAL NOT NULL, " + 
		DB_COL_COUPON_PERCENT + " REAL NOT NULL, " +
		DB_COL_COUPON_MIN_AMT + " REAL NOT NULL, " +
		DB_COL_COUPON_DETAILED_DESC + " TEXT NOT NULL, " +
		DB_COL_COUPON_REGION + " TEXT NOT NULL, " +
		DB_COL_COUPON_FLEET_ID + " TEXT NOT NULL, " +
		DB_COL_COUPON_SITE_ID + " TEXT NOT NULL, " +
		DB_COL_COUPON_GROUP_NAME + " TEXT NOT NULL)";

	/**
	 * addAccount updates the matching row instead of inserting when a phone number already has
	 * that charge number, ignoring case.
	 */
	private static final String	SQL_CREATE_ACCOUNT = "CREATE TABLE %s (" +
		DB_COL_ACCOUNT_DB_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + 
		DB_COL_ACCOUNT_CHARGE_NBR + " TEXT NOT NULL, " + 
		DB_COL_ACCOUNT_NAME + " TEXT NOT NULL, " +
		DB_COL_ACCOUNT_PHONE_NBR + " TEXT NOT NULL, " +
		DB_COL_ACCOUNT_SITE + " TEXT NOT NULL)";

	/**
	 * The second %s takes a whole condition. Callers build it with String.format(Locale.US, "%s =
	 * %d", ...) so the number is written in ASCII digits whatever the device locale, which SQLite
	 * needs in order to parse it.
	 */
	private static final String	SQL_DELETE_FROM_TABLE = "DELETE FROM %s WHERE %s";
	private static final String	SQL_DROP_TABLE = "DROP TABLE IF EXISTS %s";
	/**
	 * Callers append a WHERE or ORDER BY to this, which is why SQL_ORDER_BY starts with a space.
	 */
	private static final String	SQL_SELECT_TABLE = "SELECT * FROM %s";
	private static final String	SQL_ORDER_BY = " ORDER BY %s";
	/**
	 * Created on the first getInstance call and kept for the life of the process. The helper
	 * inside is built from the context passed on that first call, and later contexts are ignored.
	 */
	private static DBAdapter	_instance = null;

	/**
	 * Set by open() and null before the first call. Instance methods that run earlier hit a
	 * NullPointerException inside their try blocks and return their empty defaults.
	 */
	private SQLiteDatabase		_db;
	private DBHelper			_helper;
	/**
	 * Number of open() calls not yet matched by close(). close() only decrements while the count
	 * is positive, so extra close() calls cannot drive it below zero.
	 */
	private int					_openCount = 0;


	/**
	 * Building the helper does not touch the database file; SQLiteOpenHelper creates or upgrades
	 * it on the first getWritableDatabase call in open(). If construction fails, the error is
	 * logged and _helper stays null.
	 */
	private DBAdapter(Context context)
	{
		try
		{
			_helper = new DBHelper(context);
		}
		catch (Exception ex)
		{
			Common.logError(ex, "DBAdapter.DBAdapter");
		}
	}


	/**
	 * Returns the same adapter on every call; the context argument matters only on the first one.
	 */
	public static DBAdapter getInstance(Context context)
	{
		if (_instance == null)
		{
			_instance = new DBAdapter(context);
		}

		return _instance;
	}



	/**
	 * Upsert keyed on charge number within the rows that share a phone number, compared ignoring
	 * case. Example: phone P already holds row 4 with charge number ab12. Adding AB12 for P
	 * rewrites row 4 with the new charge number text, name, phone and site and sets DatabaseId to
	 * 4, while AB12 for another phone inserts a new row. On return DatabaseId holds the row id, or
	 * -1 when the insert failed.
	 */
	public void addAccount(AccountInfo info)
	{
		try
		{
			// 0 means no match was found; AUTOINCREMENT ids start at 1, so 0 never names a real
			// row.
			long id = 0;
			ArrayList<AccountInfo> accounts = getAccounts(info.PhoneNbr);
			for (AccountInfo acctInfo : accounts)
			{
				if (info.ChargeNbr.equalsIgnoreCase(acctInfo.ChargeNbr))
				{
					id = acctInfo.DatabaseId;
					break;
				}
			}

			ContentValues values = new ContentValues();
			values.put(DB_COL_ACCOUNT_CHARGE_NBR, info.ChargeNbr);
			values.put(DB_COL_ACCOUNT_NAME, info.Name);
			values.put(DB_COL_ACCOUNT_PHONE_NBR, info.PhoneNbr);
			values.put(DB_COL_ACCOUNT_SITE, info.Site);
			if (id == 0)
			{
				id = _db.insert(DB_TABLE_ACCOUNT_INFO, null, values);
			}
			else
			{
				String qry = String.format("%s=?", DB_COL_ACCOUNT_DB_ID);
				_db.update(DB_TABLE_ACCOUNT_INFO, values, qry, new String[] {String.valueOf(id)});
			}

			info.DatabaseId = id;
		}
		catch (Exception ex)
		{
			Common.logError(ex, "DBAdapter.addAccount");
		}
	}


	/**
	 * The instance forms of addCard and addTrip delegate to the static overloads with _db, so
	 * normal use and the upgrade code share one implementation.
	 */
	public void addCard(DBCCInfo ccInfo)
	{
		addCard(ccInfo, _db);
	}


	public void addTrip(DBTripData trip)
	{
		addTrip(trip, _db);
	}


	/**
	 * Always inserts a new row, even for an address already stored. The generated id is written
	 * back through setDBId so updateRecentAddress can later target this row; the id is -1 when the
	 * insert fails.
	 */
	public void addRecentAddr(RecentAddress addr)
	{
		try
		{
			ContentValues values = new ContentValues();
			values.put(DB_COL_RECENT_ADDR_DT, addr.getDate());
			values.put(DB_COL_RECENT_ADDR_USE_COUNT, addr.getUseCount());
			values.put(DB_COL_RECENT_ADDR_JSON, addr.toJSON().toString());

			long id = _db.insert(DB_TABLE_RECENT_ADDR, null, values);
			addr.setDBId(id);
		}
		catch (Exception ex)
		{
			Common.logError(ex, "DBAdapter.addRecentAddr");
		}
	}


	/**
	 * Insert only. The boolean flags go in through ContentValues and are stored as 1 or 0, which
	 * populateFleetData turns back into true for any non-zero value.
	 */
	public void addFleet(FleetData fleet)
	{
		try
		{
			ContentValues values = new ContentValues();
			values.put(DB_COL_FLEET_ID, fleet.getID());
			values.put(DB_COL_FLEET_NAME, fleet.getName());
			values.put(DB_COL_FLEET_PHONE, fleet.getPhone());
			values.put(DB_COL_FLEET_URL, fleet.getURL());
			values.put(DB_COL_FLEET_DESC, fleet.getDescription());
			values.put(DB_COL_FLEET_MERCHANT_ID, fleet.getMerchantId());
			values.put(DB_COL_FLEET_CAN_BOOK, fleet.isBookable());
			values.put(DB_COL_FLEET_IS_DEFAULT, fleet.isDefault());
			values.put(DB_COL_FLEET_GET_RATING, fleet.isGetRatingSet());
			values.put(DB_COL_FLEET_BOOKING_FEE, fleet.getBookingCharge());
			values.put(DB_COL_FLEET_NOSHOW_FEE, fleet.getNoshowCharge());
			values.put(DB_COL_FLEET_TRANS_FEE_AMT, fleet.getTransFeeAmount());
			values.put(DB_COL_FLEET_TRANS_FEE_PERC, fleet.getTransFeePercent());
			values.put(DB_COL_FLEET_TIP_PERCENT, fleet.getTipPercent());
			
			_db.insert(DB_TABLE_FLEETS, null, values);
		}
		catch (Exception ex)
		{
			Common.logError(ex, "DBAdapter.addFleet");
		}
	}


	/**
	 * Upsert keyed on the exact, case-sensitive coupon code. The lookup goes through
	 * getVerifiedCoupons, which deletes expired rows as it reads. An expired coupon with the same
	 * code is therefore removed first, and the new data goes in as a fresh row with a new id;
	 * otherwise the matching row is updated in place. The resulting id is stored back on the
	 * coupon, or -1 if the insert failed.
	 */
	public void addVerifiedCoupon(CouponData coupon)
	{
		try
		{
			long dbId = 0;
			ArrayList<CouponData> coupons = getVerifiedCoupons();
			for (CouponData cd : coupons)
			{
				if (coupon.getCode().equals(cd.getCode()))
				{
					dbId = cd.getDbId();
					break;
				}
			}

			ContentValues values = new ContentValues();
			values.put(DB_COL_COUPON_REC_ID, coupon.getRecId());
			values.put(DB_COL_COUPON_DESC, coupon.getDescription());
			values.put(DB_COL_COUPON_FLEET, coupon.getFleetName());
			values.put(DB_COL_COUPON_CODE, coupon.getCode());
			// The date becomes text through Common.dateToJson here and is parsed back with
			// Common.convertJsonDate in getVerifiedCoupons, so both must agree on the format.
			values.put(DB_COL_COUPON_EXP_DATE, Common.dateToJson(coupon.getExpDate()));
			values.put(DB_COL_COUPON_AMOUNT, coupon.getAmount());
			values.put(DB_COL_COUPON_PERCENT, coupon.getPercent());
			values.put(DB_COL_COUPON_MIN_AMT, coupon.getMinAmount());
			values.put(DB_COL_COUPON_DETAILED_DESC, coupon.getDetailedDesc());
			values.put(DB_COL_COUPON_REGION, coupon.getRegion());
			values.put(DB_COL_COUPON_FLEET_ID, coupon.getFleetId());
			values.put(DB_COL_COUPON_SITE_ID, coupon.getSiteId());
			values.put(DB_COL_COUPON_GROUP_NAME, coupon.getGroupName());
			if (dbId == 0)
			{
				dbId = _db.insert(DB_TABLE_COUPON_DATA, null, values);
			}
			else
			{
				String qry = String.format("%s=?", DB_COL_COUPON_DB_ID);
				_db.update(DB_TABLE_COUPON_DATA, values, qry, new String[] {String.valueOf(dbId)});
			}

			coupon.setDbId(dbId);
		}
		catch (Exception ex)
		{
			Common.logError(ex, "DBAdapter.addVerifiedCoupon");
		}
	}


	/**
	 * Closes the helper's database once every open() has its close(): the screens and the
	 * background tasks share the one database. open() must run again before further use.
	 */
	public synchronized void close()
	{
		try
		{
			if ((_openCount > 0) && (--_openCount == 0))
				_helper.close();
		}
		catch (Exception ex)
		{
			Common.logError(ex, "DBAdapter.close");
		}
	}


	/**
	 * The old number is captured before setTripNbr overwrites it, because the delete that follows
	 * the insert needs it. The caller's DBTripData is changed in place and afterwards carries
	 * newTripNbr and the default status.
	 */
	public void copyToNewTrip(DBTripData trip, int newTripNbr)
	{
		try
		{
			int currTripNbr = trip.getTripNbr();
			trip.setTripNbr(newTripNbr);
			trip.setStatusToDefault();
			addTrip(trip);
			deleteTrip(currTripNbr);
		}
		catch (Exception ex)
		{
			Common.logError(ex, "DBAdapter.copyToNewTrip");
		}
	}


	/**
	 * Deletes by database id, put into the SQL with Locale.US. An id with no row deletes nothing
	 * and raises no error.
	 */
	public void deleteAccount(long id)
	{
		try
		{
			String qry = String.format(Locale.US, "%s = %d", DB_COL_ACCOUNT_DB_ID, id);
			String str = String.format(SQL_DELETE_FROM_TABLE, DB_TABLE_ACCOUNT_INFO, qry);
			_db.execSQL(str);
		}
		catch (Exception ex)
		{
			Common.logError(ex, "DBAdapter.deleteAccount");
		}
	}

	/**
	 * Removes every account row. AUTOINCREMENT still does not reuse earlier ids, so later inserts
	 * continue above the highest id ever used.
	 */
	public void deleteAllAccounts()
	{
		try
		{
			String qry = "DELETE FROM " + DB_TABLE_ACCOUNT_INFO;
			_db.execSQL(qry);
		}
		catch (Exception ex)
		{
			Common.logError(ex, "DBAdapter.deleteAllAccounts");
		}
	}


	/**
	 * Removes every stored card. The user row's flags, such as cards-deleted, are not touched
	 * here.
	 */
	public void deleteAllCards()
	{
		try
		{
			String qry = "DELETE FROM " + DB_TABLE_CARD_INFO;
			_db.execSQL(qry);
		}
		catch (Exception ex)
		{
			Common.logError(ex, "DBAdapter.deleteAllCards");
		}
	}


	/**
	 * Deletes by payment token passed as a bound argument, so the token text never becomes part of
	 * the SQL.
	 */
	public void deleteCard(String token)
	{
		try
		{
			_db.delete(DB_TABLE_CARD_INFO, DB_COL_CARD_PAYMENT_TOKEN + " = ?", new String[] {token});
		}
		catch (Exception ex)
		{
			Common.logError(ex, "DBAdapter.deleteCard");
		}
	}


	/**
	 * Deletes the row for one trip number. copyToNewTrip and the trimming in populateTripLists
	 * both go through here.
	 */
	public void deleteTrip(int tripNbr)
	{
		try
		{
			String qry = String.format(Locale.US, "%s = %d", DB_COL_TRIP_NBR, tripNbr);
			String str = String.format(SQL_DELETE_FROM_TABLE, DB_TABLE_TRIPS, qry);
			_db.execSQL(str);
		}
		catch (Exception ex)
		{
			Common.logError(ex, "DBAdapter.deleteTrip");
		}
	}


	/**
	 * Looks the code up among the results of getVerifiedCoupons, so expired coupons are purged as
	 * a side effect. The dbId > 0 check makes an unknown code, or one just purged as expired, a
	 * no-op.
	 */
	public void deleteVerifiedCoupon(String couponCode)
	{
		try
		{
			long dbId = 0;
			ArrayList<CouponData> coupons = getVerifiedCoupons();
			for (CouponData cd : coupons)
			{
				if (couponCode.equals(cd.getCode()))
				{
					dbId = cd.getDbId();
					break;
				}
			}

			if (dbId > 0)
			{
				String qry = String.format(Locale.US, "%s = %d", DB_COL_COUPON_DB_ID, dbId);
				String str = String.format(SQL_DELETE_FROM_TABLE, DB_TABLE_COUPON_DATA, qry);
				_db.execSQL(str);
			}			
		}
		catch (Exception ex)
		{
			Common.logError(ex, "DBAdapter.deleteVerifiedCoupon");
		}
	}


	/**
	 * Counts rows by running a full SELECT and reading the cursor's count. An error also returns
	 * 0.
	 */
	public int getAccountCount()
	{
		int count = 0;
		Cursor c = null;

		try
		{
			String qry = String.format(SQL_SELECT_TABLE, DB_TABLE_ACCOUNT_INFO);
			c = _db.rawQuery(qry, null);

			count = c.getCount();
		}
		catch (Exception ex)
		{
			Common.logError(ex, "DBAdapter.getAccountCount");
		}
		finally
		{
			if (c != null)
			{
				c.close();
			}
		}

		return count;
	}


	/**
	 * The phone number is a bound argument. The result is empty when nothing matches or the query
	 * fails, and rows come in whatever order SQLite returns them.
	 */
	public ArrayList<AccountInfo> getAccounts(String phoneNbr)
	{
		ArrayList<AccountInfo> list = new ArrayList<AccountInfo>();
		Cursor c = null;

		try
		{
			String qry = String.format(SQL_SELECT_TABLE, DB_TABLE_ACCOUNT_INFO);
			qry += String.format(" WHERE %s = ?", DB_COL_ACCOUNT_PHONE_NBR);
			c = _db.rawQuery(qry, new String[] {phoneNbr});

			if (c != null && c.moveToFirst())
			{
				do
				{
					AccountInfo info = new AccountInfo();
					populateAccountInfo(c, info);
					list.add(info);

				} while (c.moveToNext());
			}
		}
		catch (Exception ex)
		{
			Common.logError(ex, "DBAdapter.getAccounts(phoneNbr)");
		}
		finally
		{
			if (c != null)
			{
				c.close();
			}
		}

		return list;
	}


	/**
	 * Phone number and site must both match exactly, case included.
	 */
	public ArrayList<AccountInfo> getAccounts(String phoneNbr, String site)
	{
		ArrayList<AccountInfo> list = new ArrayList<AccountInfo>();
		Cursor c = null;

		try
		{
			String qry = String.format(SQL_SELECT_TABLE, DB_TABLE_ACCOUNT_INFO);
			qry += String.format(" WHERE %s = ? AND %s = ?", DB_COL_ACCOUNT_PHONE_NBR, DB_COL_ACCOUNT_SITE);
			c = _db.rawQuery(qry, new String[] {phoneNbr, site});

			if (c != null && c.moveToFirst())
			{
				do
				{
					AccountInfo info = new AccountInfo();
					populateAccountInfo(c, info);
					list.add(info);

				} while (c.moveToNext());
			}
		}
		catch (Exception ex)
		{
			Common.logError(ex, "DBAdapter.getAccounts(phoneNbr, site)");
		}
		finally
		{
			if (c != null)
			{
				c.close();
			}
		}

		return list;
	}


	public int getCardCount()
	{
		return getCardCount(_db);
	}


	public ArrayList<DBCCInfo> getCreditCards()
	{
		return getCreditCards(_db);
	}


	public DBUserData getUserInfo()
	{
		return getUserInfo(_db);
	}


	/**
	 * Returns null when no trip has that number or the query fails, so callers must check before
	 * use. The number is put into the SQL with Locale.US so it is written in ASCII digits.
	 */
	public DBTripData getTripInfo(int tripNbr)
	{
		DBTripData trip = null;
		Cursor c = null;

		try
		{
			String qry = String.format(Locale.US, SQL_SELECT_TABLE, DB_TABLE_TRIPS);
			qry += String.format(Locale.US, " WHERE %s = %d", DB_COL_TRIP_NBR, tripNbr);
			c = _db.rawQuery(qry, null);

			if (c != null && c.moveToFirst())
			{
				trip = new DBTripData();
				populateTripData(c, trip);
			}
		}
		catch (Exception ex)
		{
			Common.logError(ex, "DBAdapter.getTripInfo");
		}
		finally
		{
			if (c != null)
			{
				c.close();
			}
		}

		return trip;
	}


	/**
	 * The FleetData is built with the row's ID first, then populateFleetData fills in the rest.
	 * null means the ID is not stored or the query failed.
	 */
	public FleetData getFleetData(String fleetId)
	{
		FleetData fleet = null;
		Cursor c = null;

		try
		{
			String qry = String.format(SQL_SELECT_TABLE, DB_TABLE_FLEETS);
			qry += String.format(" WHERE %s = ?", DB_COL_FLEET_ID);
			c = _db.rawQuery(qry, new String[] {fleetId});

			if (c != null && c.moveToFirst())
			{
				fleet = new FleetData(c.getString(c.getColumnIndex(DB_COL_FLEET_ID)));
				populateFleetData(c, fleet);
			}
		}
		catch (Exception ex)
		{
			Common.logError(ex, "DBAdapter.getFleetData");
		}
		finally
		{
			if (c != null)
			{
				c.close();
			}
		}

		return fleet;
	}


	/**
	 * The initial capacity of 10 is only a size hint. Every stored fleet is returned, in the order
	 * SQLite yields them.
	 */
	public ArrayList<FleetData> getFleets()
	{
		ArrayList<FleetData> fleets = new ArrayList<FleetData>(10);
		Cursor c = null;

		try
		{
			String qry = String.format(SQL_SELECT_TABLE, DB_TABLE_FLEETS);
			c = _db.rawQuery(qry, null);

			if (c != null && c.moveToFirst())
			{
				do
				{
					FleetData fleet = new FleetData(c.getString(c.getColumnIndex(DB_COL_FLEET_ID)));
					populateFleetData(c, fleet);
					fleets.add(fleet);

				} while (c.moveToNext());
			}
		}
		catch (Exception ex)
		{
			Common.logError(ex, "DBAdapter.getFleets");
		}
		finally
		{
			if (c != null)
			{
				c.close();
			}
		}

		return fleets;
	}


	/**
	 * Reads every coupon and deletes expired ones as it goes, so this read also writes to the
	 * database, and addVerifiedCoupon and deleteVerifiedCoupon inherit that cleanup. Only
	 * unexpired coupons and those without a usable date are returned.
	 */
	public ArrayList<CouponData> getVerifiedCoupons()
	{
		ArrayList<CouponData> coupons = new ArrayList<CouponData>();
		Cursor c = null;

		try
		{
			String qry = String.format(SQL_SELECT_TABLE, DB_TABLE_COUPON_DATA);
			c = _db.rawQuery(qry, null);

			if (c != null && c.moveToFirst())
			{
				// Midnight at the start of today in the device's default time zone. A coupon
				// counts as expired only when its date is before this: any time yesterday is
				// removed, while today at 00:00 or later is kept.
				Calendar calNow = Calendar.getInstance(Locale.US);
				calNow.set(Calendar.HOUR_OF_DAY, 0);
				calNow.set(Calendar.MINUTE, 0);
				calNow.set(Calendar.SECOND, 0);
				calNow.set(Calendar.MILLISECOND, 0);

				do
				{
					CouponData coupon = new CouponData(c.getInt(c.getColumnIndex(DB_COL_COUPON_DB_ID)));
					coupon.setRecId(c.getInt(c.getColumnIndex(DB_COL_COUPON_REC_ID)));
					coupon.setDescription(c.getString(c.getColumnIndex(DB_COL_COUPON_DESC)));
					coupon.setFleetName(c.getString(c.getColumnIndex(DB_COL_COUPON_FLEET)));
					coupon.setCode(c.getString(c.getColumnIndex(DB_COL_COUPON_CODE)));
					coupon.setDetailedDesc(c.getString(c.getColumnIndex(DB_COL_COUPON_DETAILED_DESC)));
					coupon.setRegion(c.getString(c.getColumnIndex(DB_COL_COUPON_REGION)));
					coupon.setFleetId(c.getString(c.getColumnIndex(DB_COL_COUPON_FLEET_ID)));
					coupon.setSiteId(c.getString(c.getColumnIndex(DB_COL_COUPON_SITE_ID)));
					coupon.setGroupName(c.getString(c.getColumnIndex(DB_COL_COUPON_GROUP_NAME)));
					coupon.setAmount(c.getDouble(c.getColumnIndex(DB_COL_COUPON_AMOUNT)));
					coupon.setPercent(c.getDouble(c.getColumnIndex(DB_COL_COUPON_PERCENT)));
					coupon.setMinAmount(c.getDouble(c.getColumnIndex(DB_COL_COUPON_MIN_AMT)));

					Calendar cal = null;
					String tempDate = c.getString(c.getColumnIndex(DB_COL_COUPON_EXP_DATE));
					// An empty string leaves the expiry null, and a null expiry is never treated
					// as expired.
					if (tempDate.length() > 0)
					{
						cal = Common.convertJsonDate(tempDate);
					}
					coupon.setExpDate(cal);

					// remove coupons that have expired
					if ((cal != null && cal.get(Calendar.YEAR) > 1900) && cal.before(calNow))
					{
						// Dates in year 1900 or earlier are kept rather than deleted, as are null
						// ones.
						String whereQry = String.format(Locale.US, "%s = %d", DB_COL_COUPON_DB_ID, coupon.getDbId());
						String str = String.format(SQL_DELETE_FROM_TABLE, DB_TABLE_COUPON_DATA, whereQry);
						_db.execSQL(str);
						// In a do-while, continue jumps to the moveToNext() condition, so the loop
						// still advances past the deleted coupon, which is left out of the result.
						continue;
					}
					
					coupons.add(coupon);

				} while (c.moveToNext());
			}
		}
		catch (Exception ex)
		{
			Common.logError(ex, "DBAdapter.getVerifiedCoupons");
		}
		finally
		{
			if (c != null)
			{
				c.close();
			}
		}

		return coupons;
	}


	/**
	 * Each successful call must later be matched by close(). getWritableDatabase creates or
	 * upgrades the file on first use and throws SQLiteException when it cannot open it. The count
	 * is raised only after that succeeds, so a failed open owes no close().
	 */
	public synchronized void open() throws SQLiteException
	{
		_db = _helper.getWritableDatabase();
		_openCount++;
	}


	/**
	 * Appends to the caller's list without clearing it. Rows come most-used first and, among equal
	 * use counts, newest date first. Example: counts 7, 5 and 5, with the 5s dated t2 later than
	 * t1, come back as 7, then 5 at t2, then 5 at t1. A row whose JSON fails to parse stops the
	 * loop, but addresses added before it stay in the list.
	 */
	public void populateRecentAddrList(ArrayList<RecentAddress> addrList)
	{
		Cursor c = null;

		try
		{
			String qry = String.format(SQL_SELECT_TABLE, DB_TABLE_RECENT_ADDR);
			qry += String.format(SQL_ORDER_BY, DB_COL_RECENT_ADDR_USE_COUNT + " DESC, " + DB_COL_RECENT_ADDR_DT + " DESC");
			c = _db.rawQuery(qry, null);

			if (c != null && c.moveToFirst())
			{
				do
				{
					long id = c.getLong(c.getColumnIndex(DB_COL_RECENT_ADDR_ID));
					long date = c.getLong(c.getColumnIndex(DB_COL_RECENT_ADDR_DT));
					int useCount = c.getInt(c.getColumnIndex(DB_COL_RECENT_ADDR_USE_COUNT));
					String tempJson = c.getString(c.getColumnIndex(DB_COL_RECENT_ADDR_JSON));
					RecentAddress temp = new RecentAddress(id, date, useCount, new JSONObject(tempJson));
					addrList.add(temp);

				} while (c.moveToNext());
			}
		}
		catch (Exception ex)
		{
			Common.logError(ex, "DBAdapter.populateRecentAddrList");
		}
		finally
		{
			if (c != null)
			{
				c.close();
			}
		}
	}


	/**
	 * Clears both lists, reads every trip and files each one by isActive(). Both lists are sorted
	 * with Collections.reverseOrder(), the reverse of DBTripData's natural order. Either list may
	 * be null, in which case trips of that kind are read but dropped.
	 */
	public void populateTripLists(ArrayList<DBTripData> activeTrips, ArrayList<DBTripData> prevTrips)
	{
		Cursor c = null;

		try
		{
			if (activeTrips != null)
			{
				activeTrips.clear();
			}

			if (prevTrips != null)
			{
				prevTrips.clear();
			}

			String qry = String.format(SQL_SELECT_TABLE, DB_TABLE_TRIPS);
			// Rows numbered 0 or below are left out of both lists and are therefore never trimmed
			// by the step below.
			qry += String.format(" WHERE %s > 0", DB_COL_TRIP_NBR);
			c = _db.rawQuery(qry, null);

			if (c != null && c.moveToFirst())
			{
				do
				{
					DBTripData trip = new DBTripData();
					populateTripData(c, trip);

					if (trip.isActive())
					{
						if (activeTrips != null)
						{
							activeTrips.add(trip);
						}
					}
					else
					{
						if (prevTrips != null)
						{
							prevTrips.add(trip);
						}
					}

				} while (c.moveToNext());

				if (activeTrips != null)
				{
					Collections.sort(activeTrips, Collections.reverseOrder());
				}

				if (prevTrips != null)
				{
					Collections.sort(prevTrips, Collections.reverseOrder());
				}
			}

			// only keep last 10 previous trips
			if (prevTrips != null && prevTrips.size() > 10)
			{
				// n is fixed before any removal, and each pass deletes whatever sits at index 10,
				// both from the table and from the list. Example: 13 previous trips give passes
				// for i = 10, 11 and 12, so three deletions leave the first 10 in sorted order.
				for (int i = 10, n = prevTrips.size(); i < n; ++i)
				{
					deleteTrip(prevTrips.get(10).getTripNbr());
					prevTrips.remove(10);
				}
			}
		}
		catch (Exception ex)
		{
			Common.logError(ex, "DBAdapter.populateTripLists");
		}
		finally
		{
			if (c != null)
			{
				c.close();
			}
		}
	}


	/**
	 * Only the nickname changes; every other card column stays as stored. A token with no stored
	 * card updates nothing.
	 */
	public void updateCardInfo(DBCCInfo ccInfo)
	{
		try
		{
			ContentValues values = new ContentValues();
			values.put(DB_COL_CARD_NICKNAME, ccInfo.NickName);

			String qry = String.format("%s=?", DB_COL_CARD_PAYMENT_TOKEN);
			_db.update(DB_TABLE_CARD_INFO, values, qry, new String[] {String.valueOf(ccInfo.Token)});
		}
		catch (Exception ex)
		{
			Common.logError(ex, "DBAdapter.updateCardInfo");
		}
	}


	/**
	 * Only the use count is written. The date stays as first inserted, so among equal counts
	 * populateRecentAddrList keeps ordering by that original date. The row is found by the id set
	 * in addRecentAddr or read in populateRecentAddrList.
	 */
	public void updateRecentAddress(RecentAddress addr)
	{
		try
		{
			ContentValues values = new ContentValues();
			values.put(DB_COL_RECENT_ADDR_USE_COUNT, addr.getUseCount());

			String qry = String.format("%s=?", DB_COL_RECENT_ADDR_ID);
			_db.update(DB_TABLE_RECENT_ADDR, values, qry, new String[] {String.valueOf(addr.getDBId())});
		}
		catch (Exception ex)
		{
			Common.logError(ex, "DBAdapter.updateRecentAddress");
		}
	}


	public void updateUserInfo(DBUserData userInfo)
	{
		updateUserInfo(userInfo, _db);
	}


	/**
	 * Writes the fields that change while a trip is tracked. Name, phone, site, server IP, pickup
	 * street, city and zip, book and due dates, notes, update frequency, booking fee, transaction
	 * id and passenger count are left as stored; updateTripZipCode changes the zip. A trip number
	 * with no row updates nothing and reports no error.
	 */
	public void updateTripInfo(DBTripData trip)
	{
		try
		{
			ContentValues values = new ContentValues();
			values.put(DB_COL_TRIP_FLEET_ID, trip.getFleetID());
			values.put(DB_COL_TRIP_PKUP_LAT, trip.getPickupLat());
			values.put(DB_COL_TRIP_PKUP_LON, trip.getPickupLon());
			values.put(DB_COL_TRIP_DROP_ST, trip.getDropStreet());
			values.put(DB_COL_TRIP_DROP_CITY, trip.getDropCityState());
			values.put(DB_COL_TRIP_DROP_LAT, trip.getDropLat());
			values.put(DB_COL_TRIP_DROP_LON, trip.getDropLon());
			values.put(DB_COL_TRIP_LAST_UPDATE_DT, trip.getLastStatusUpdate());
			values.put(DB_COL_TRIP_STATUS, trip.getStatus());
			values.put(DB_COL_TRIP_COST, trip.getCost());
			values.put(DB_COL_TRIP_FARE, trip.getFare());
			values.put(DB_COL_TRIP_PAID, trip.getPaidAmt());
			values.put(DB_COL_TRIP_COMPLETE, trip.isComplete());
			values.put(DB_COL_TRIP_CAB_NBR, trip.getCabNbr());
			values.put(DB_COL_TRIP_CAB_LAT, trip.getCabLat());
			values.put(DB_COL_TRIP_CAB_LON, trip.getCabLon());
			values.put(DB_COL_TRIP_CAB_DIR, trip.getCabDirection());
			values.put(DB_COL_TRIP_CAB_SPEED, trip.getCabSpeed());
			values.put(DB_COL_TRIP_CAB_TYPE, trip.getCabType());
			values.put(DB_COL_TRIP_CAB_DISP_TXT, trip.getCabDispText());
			values.put(DB_COL_TRIP_CAB_ETA, trip.getETA());
			values.put(DB_COL_TRIP_DRIVER_NAME, trip.getDriverName());
			values.put(DB_COL_TRIP_DRIVER_PIC_URL, trip.getDriverPicURL());
			values.put(DB_COL_TRIP_PLATE_NBR, trip.getPlateNbr());
			values.put(DB_COL_TRIP_TIP_DATA, trip.getTipDataJSON());
			values.put(DB_COL_TRIP_PAYMENT_TOKEN, trip.getPaymentToken());
			values.put(DB_COL_TRIP_COUPON_DATA, trip.getCouponDataJSON());
			values.put(DB_COL_TRIP_DRIVER_RATING, trip.getDriverRating());

			String qry = String.format("%s=?", DB_COL_TRIP_NBR);
			_db.update(DB_TABLE_TRIPS, values, qry, new String[] {String.valueOf(trip.getTripNbr())});
		}
		catch (Exception ex)
		{
			Common.logError(ex, "DBAdapter.updateTripInfo");
		}
	}


	/**
	 * Changes only the pickup zip of one trip; the trip number goes in as a bound argument.
	 */
	public void updateTripZipCode(int tripNbr, String zipCode)
	{
		try
		{
			ContentValues values = new ContentValues();
			values.put(DB_COL_TRIP_PKUP_ZIP, zipCode);

			String qry = String.format("%s=?", DB_COL_TRIP_NBR);
			_db.update(DB_TABLE_TRIPS, values, qry, new String[] {String.valueOf(tripNbr)});
		}
		catch (Exception ex)
		{
			Common.logError(ex, "DBAdapter.updateTripZipCode");
		}
	}


	/**
	 * Writes every fleet column except the ID, which selects the row. An ID with no row updates
	 * nothing, so new fleets must go through addFleet.
	 */
	public void updateFleetData(FleetData fleet)
	{
		try
		{
			ContentValues values = new ContentValues();
			values.put(DB_COL_FLEET_NAME, fleet.getName());
			values.put(DB_COL_FLEET_PHONE, fleet.getPhone());
			values.put(DB_COL_FLEET_URL, fleet.getURL());
			values.put(DB_COL_FLEET_DESC, fleet.getDescription());
			values.put(DB_COL_FLEET_MERCHANT_ID, fleet.getMerchantId());
			values.put(DB_COL_FLEET_CAN_BOOK, fleet.isBookable());
			values.put(DB_COL_FLEET_IS_DEFAULT, fleet.isDefault());
			values.put(DB_COL_FLEET_GET_RATING, fleet.isGetRatingSet());
			values.put(DB_COL_FLEET_BOOKING_FEE, fleet.getBookingCharge());
			values.put(DB_COL_FLEET_NOSHOW_FEE, fleet.getNoshowCharge());
			values.put(DB_COL_FLEET_TRANS_FEE_AMT, fleet.getTransFeeAmount());
			values.put(DB_COL_FLEET_TRANS_FEE_PERC, fleet.getTransFeePercent());
			values.put(DB_COL_FLEET_TIP_PERCENT, fleet.getTipPercent());
			
			String qry = String.format("%s=?", DB_COL_FLEET_ID);
			_db.update(DB_TABLE_FLEETS, values, qry, new String[] {fleet.getID()});
		}
		catch (Exception ex)
		{
			Common.logError(ex, "DBAdapter.updateFleetData");
		}
	}


	// *************************************************************************
	// Local methods.
	// *************************************************************************


	public static void addCard(DBCCInfo ccInfo, SQLiteDatabase db)
	{
		try
		{
			// A token already in the table makes insert fail and return -1. That value is not
			// checked, so the existing card is left as it was.
			ContentValues cv = new ContentValues();
			cv.put(DB_COL_CARD_PAYMENT_TOKEN, ccInfo.Token);
			cv.put(DB_COL_CARD_NAME, ccInfo.CCName);
			cv.put(DB_COL_CARD_NBR, ccInfo.CCNbr);
			cv.put(DB_COL_CARD_EXP, ccInfo.CCExp);
			cv.put(DB_COL_CARD_TYPE, ccInfo.CCType);
			cv.put(DB_COL_CARD_NICKNAME, ccInfo.NickName);
			db.insert(DB_TABLE_CARD_INFO, null, cv);
		}
		catch (Exception ex)
		{
			Common.logError(ex, "DBAdapter.addCard(DBCCInfo, SQLiteDatabase)");
		}
	}


	/**
	 * Inserts every trip column, including the trip number as primary key, on whichever database
	 * it is given. checkForOldData calls it during an upgrade, before the adapter has opened
	 * anything.
	 */
	public static void addTrip(DBTripData trip, SQLiteDatabase db)
	{
		ContentValues values = new ContentValues();

		try
		{
			// Create a new row of values to add.
			values.put(DB_COL_TRIP_NBR, trip.getTripNbr());
			values.put(DB_COL_TRIP_NAME, trip.getName());
			values.put(DB_COL_TRIP_PHONE, trip.getPhone());
			values.put(DB_COL_TRIP_SITE, trip.getSite());
			values.put(DB_COL_TRIP_SERVER_IP, trip.getServerIP());
			values.put(DB_COL_TRIP_PKUP_ST, trip.getPickupStreet());
			values.put(DB_COL_TRIP_PKUP_CITY, trip.getPickupCityState());
			values.put(DB_COL_TRIP_PKUP_ZIP, trip.getPickupZipCode());
			values.put(DB_COL_TRIP_DROP_ST, trip.getDropStreet());
			values.put(DB_COL_TRIP_DROP_CITY, trip.getDropCityState());
			values.put(DB_COL_TRIP_FLEET_ID, trip.getFleetID());
			values.put(DB_COL_TRIP_PKUP_LAT, trip.getPickupLat());
			values.put(DB_COL_TRIP_PKUP_LON, trip.getPickupLon());
			values.put(DB_COL_TRIP_DROP_LAT, trip.getDropLat());
			values.put(DB_COL_TRIP_DROP_LON, trip.getDropLon());
			values.put(DB_COL_TRIP_BOOK_DT, trip.getBookDTInMillis());
			values.put(DB_COL_TRIP_DUE_DT, trip.getDueDTInMillis());
			values.put(DB_COL_TRIP_LAST_UPDATE_DT, trip.getLastStatusUpdate());
			values.put(DB_COL_TRIP_NOTES, trip.getNotes());
			values.put(DB_COL_TRIP_STATUS, trip.getStatus());
			values.put(DB_COL_TRIP_UPDATE_FREQ, trip.getUpdateFrequency());
			values.put(DB_COL_TRIP_COST, trip.getCost());
			values.put(DB_COL_TRIP_FARE, trip.getFare());
			values.put(DB_COL_TRIP_PAID, trip.getPaidAmt());
			values.put(DB_COL_TRIP_BOOKING_FEE, trip.getBookingFee());
			values.put(DB_COL_TRIP_COMPLETE, trip.isComplete());
			values.put(DB_COL_TRIP_CAB_NBR, trip.getCabNbr());
			values.put(DB_COL_TRIP_CAB_LAT, trip.getCabLat());
			values.put(DB_COL_TRIP_CAB_LON, trip.getCabLon());
			values.put(DB_COL_TRIP_CAB_DIR, trip.getCabDirection());
			values.put(DB_COL_TRIP_CAB_SPEED, trip.getCabSpeed());
			values.put(DB_COL_TRIP_CAB_TYPE, trip.getCabType());
			values.put(DB_COL_TRIP_CAB_DISP_TXT, trip.getCabDispText());
			values.put(DB_COL_TRIP_CAB_ETA, trip.getETA());
			values.put(DB_COL_TRIP_DRIVER_NAME, trip.getDriverName());
			values.put(DB_COL_TRIP_DRIVER_PIC_URL, trip.getDriverPicURL());
			values.put(DB_COL_TRIP_PLATE_NBR, trip.getPlateNbr());
			values.put(DB_COL_TRIP_TIP_DATA, trip.getTipDataJSON());
			values.put(DB_COL_TRIP_PAYMENT_TOKEN, trip.getPaymentToken());
			values.put(DB_COL_TRIP_COUPON_DATA, trip.getCouponDataJSON());
			values.put(DB_COL_TRIP_DRIVER_RATING, trip.getDriverRating());
			values.put(DB_COL_TRIP_TRANS_ID, trip.getTransactionId());
			values.put(DB_COL_TRIP_NBR_PAX, trip.getNbrPax());

			long id = db.insert(DB_TABLE_TRIPS, null, values);
			// insert reports failure by returning -1 instead of throwing, for example when the
			// trip number is already stored or a getter returned null for a NOT NULL column. This
			// message is the only sign here that the trip was not stored.
			if (id == -1)
			{
				Common.logMessage("*** Failed to add trip to DB...");
			}
		}
		catch (Exception ex)
		{
			Common.logError(ex, "DBAdapter.addTrip(trip, db)");
		}
	}


	/**
	 * Counts stored cards through a full SELECT and returns 0 on error. The upgrade steps use it
	 * on the database being upgraded.
	 */
	public static int getCardCount(SQLiteDatabase db)
	{
		int count = 0;
		Cursor c = null;

		try
		{
			String qry = String.format(SQL_SELECT_TABLE, DB_TABLE_CARD_INFO);
			c = db.rawQuery(qry, null);

			count = c.getCount();
		}
		catch (Exception ex)
		{
			Common.logError(ex, "DBAdapter.getCardCount(db)");
		}
		finally
		{
			if (c != null)
			{
				c.close();
			}
		}

		return count;
	}


	/**
	 * Reads every card. The nickname column is looked up by name because it may be missing from
	 * older tables; in that case the card keeps its default nickname, and the column is added with
	 * an empty default once the loop ends so later reads find it.
	 */
	public static ArrayList<DBCCInfo> getCreditCards(SQLiteDatabase db)
	{
		ArrayList<DBCCInfo> cards = new ArrayList<DBCCInfo>();
		Cursor c = null;

		try
		{
			String qry = String.format(SQL_SELECT_TABLE, DB_TABLE_CARD_INFO);
			c = db.rawQuery(qry, null);

			if (c != null && c.moveToFirst())
			{
				// Holds the nickname column index from the last row read. Every row shares the
				// cursor's columns, so -1 after the loop means the table lacks the column. With no
				// card rows this block never runs, so the ALTER waits until a card exists.
				int ndx = 0;

				do
				{
					DBCCInfo card = new DBCCInfo();
					card.Token = c.getString(c.getColumnIndex(DB_COL_CARD_PAYMENT_TOKEN));
					card.CCName = c.getString(c.getColumnIndex(DB_COL_CARD_NAME));
					card.CCNbr = c.getString(c.getColumnIndex(DB_COL_CARD_NBR));
					card.CCExp = c.getString(c.getColumnIndex(DB_COL_CARD_EXP));
					card.CCType = c.getString(c.getColumnIndex(DB_COL_CARD_TYPE));
					ndx = c.getColumnIndex(DB_COL_CARD_NICKNAME);
					if (ndx >= 0)
					{
						card.NickName = c.getString(ndx);
					}
					cards.add(card);

				} while (c.moveToNext());

				// add the nickname column if the table doesn't have it yet
				if (ndx == -1)
				{
					String alter = "ALTER TABLE %s ADD COLUMN %s TEXT DEFAULT ''";
					alter = String.format(alter, DB_TABLE_CARD_INFO, DB_COL_CARD_NICKNAME);
					db.execSQL(alter);
				}
			}
		}
		catch (Exception ex)
		{
			Common.logError(ex, "DBAdapter.getCreditCards");
		}
		finally
		{
			if (c != null)
			{
				c.close();
			}
		}

		return cards;
	}


	/**
	 * Reads only the first row. With no row, or on error, a fresh DBUserData with its own defaults
	 * comes back rather than null. Flag columns count as true only when they hold exactly 1.
	 */
	public static DBUserData getUserInfo(SQLiteDatabase db)
	{
		DBUserData data = new DBUserData();
		Cursor c = null;

		try
		{
			String qry = String.format(SQL_SELECT_TABLE, DB_TABLE_USER_INFO);
			c = db.rawQuery(qry, null);

			if (c != null && c.moveToFirst())
			{
				data.setCustomerId(c.getString(c.getColumnIndex(DB_COL_USER_ID)));
				data.setUserFirstName(c.getString(c.getColumnIndex(DB_COL_USER_FIRST_NAME)));
				data.setUserLastName(c.getString(c.getColumnIndex(DB_COL_USER_LAST_NAME)));
				data.setUserPhone(c.getString(c.getColumnIndex(DB_COL_USER_PHONE)));
				data.setUserEmail(c.getString(c.getColumnIndex(DB_COL_USER_EMAIL)));
				data.setCCNbr(c.getString(c.getColumnIndex(DB_COL_USER_CC_NBR)));
				data.setCCType(c.getString(c.getColumnIndex(DB_COL_USER_CC_TYPE)));
				data.setPromoCode(c.getString(c.getColumnIndex(DB_COL_USER_PROMO_CODE)));
				data.setDefaultPayment(c.getString(c.getColumnIndex(DB_COL_USER_DEFAULT_ID)));
				data.setTipDataJSON(c.getString(c.getColumnIndex(DB_COL_USER_TIP_DATA)));
				data.setInstallId(c.getString(c.getColumnIndex(DB_COL_USER_INSTALL_ID)));
				data.setCity(c.getString(c.getColumnIndex(DB_COL_USER_CITY)));

				int temp = c.getInt(c.getColumnIndex(DB_COL_USER_ACTIVATED));
				data.setActivated(temp == 1);

				temp = c.getInt(c.getColumnIndex(DB_COL_USER_OPTED_OUT));
				data.setOptedOut(temp == 1);

				temp = c.getInt(c.getColumnIndex(DB_COL_USER_TOS_ACCEPTED));
				data.setToSAccepted(temp == 1);

				temp = c.getInt(c.getColumnIndex(DB_COL_USER_PHONE_VERIFIED));
				data.setPhoneVerified(temp == 1);

				temp = c.getInt(c.getColumnIndex(DB_COL_USER_PROFILE_ENTERED));
				data.setProfileEntered(temp == 1);

				temp = c.getInt(c.getColumnIndex(DB_COL_USER_SIGNUP_COMPLETE));
				data.setSignupComplete(temp == 1);

				temp = c.getInt(c.getColumnIndex(DB_COL_USER_CARDS_DELETED));
				data.setCardsDeleted(temp == 1);

				temp = c.getInt(c.getColumnIndex(DB_COL_USER_DEVICE_PHONE_VERIFIED));
				data.setDevicePhoneVerified(temp == 1);

				temp = c.getInt(c.getColumnIndex(DB_COL_USER_REBRAND_MSG_SHOWN));
				data.setRebrandMsgShown(temp == 1);

				data.setActivatedDT(c.getLong(c.getColumnIndex(DB_COL_USER_ACTIVATED_DT)));
				data.setLastVersionCheck(c.getLong(c.getColumnIndex(DB_COL_USER_LAST_VERSION_CHECK_DT)));
			}
		}
		catch (Exception ex)
		{
			Common.logError(ex, "DBAdapter.getUserInfo(SQLiteDatabase)");
		}
		finally
		{
			if (c != null)
			{
				c.close();
			}
		}

		return data;
	}


	/**
	 * Updates with no WHERE clause, so every row of the user table gets these values; the single
	 * insert in initUserInfo is the only row there. Every column is written, so on an upgraded
	 * database each one must already exist, and the upgrade steps that call this run
	 * updateUserTable first. With no row present, nothing is written.
	 */
	public static void updateUserInfo(DBUserData data, SQLiteDatabase db)
	{
		try
		{
			ContentValues values = new ContentValues();
			values.put(DB_COL_USER_ID, data.getCustomerId());
			values.put(DB_COL_USER_FIRST_NAME, data.getUserFirstName());
			values.put(DB_COL_USER_LAST_NAME, data.getUserLastName());
			values.put(DB_COL_USER_PHONE, data.getUserPhone());
			values.put(DB_COL_USER_EMAIL, data.getUserEmail());
			values.put(DB_COL_USER_CC_NBR, data.getCCNbr());
			values.put(DB_COL_USER_CC_TYPE, data.getCCType());
			values.put(DB_COL_USER_PROMO_CODE, data.getPromoCode());
			values.put(DB_COL_USER_DEFAULT_ID, data.getDefaultPayment());
			values.put(DB_COL_USER_TIP_DATA, data.getTipDataJSON());
			values.put(DB_COL_USER_INSTALL_ID, data.getInstallId());
			values.put(DB_COL_USER_CITY, data.getCity());
			values.put(DB_COL_USER_ACTIVATED, data.isActivated());
			values.put(DB_COL_USER_OPTED_OUT, data.isOptedOut());
			values.put(DB_COL_USER_TOS_ACCEPTED, data.isToSAccepted());
			values.put(DB_COL_USER_PHONE_VERIFIED, data.isPhoneVerified());
			values.put(DB_COL_USER_PROFILE_ENTERED, data.isProfileEntered());
			values.put(DB_COL_USER_SIGNUP_COMPLETE, data.isSignupComplete());
			values.put(DB_COL_USER_CARDS_DELETED, data.isCardsDeleted());
			values.put(DB_COL_USER_DEVICE_PHONE_VERIFIED, data.isDevicePhoneVerified());
			values.put(DB_COL_USER_REBRAND_MSG_SHOWN, data.isRebrandMsgShown());
			values.put(DB_COL_USER_ACTIVATED_DT, data.getActivatedDTInMillis());
			values.put(DB_COL_USER_LAST_VERSION_CHECK_DT, data.getLastVersionCheckMillis());
			
			db.update(DB_TABLE_USER_INFO, values, null, null);
		}
		catch (Exception ex)
		{
			Common.logError(ex, "DBAdapter.updateLocationInfo(user, db)");
		}
	}

	/**
	 * Copies one account row from the cursor's current position. A failure partway is logged and
	 * leaves the later fields as they were.
	 */
	private void populateAccountInfo(Cursor c, AccountInfo info)
	{
		try
		{
			info.DatabaseId = c.getLong(c.getColumnIndex(DB_COL_ACCOUNT_DB_ID));
			info.ChargeNbr = c.getString(c.getColumnIndex(DB_COL_ACCOUNT_CHARGE_NBR));
			info.Name = c.getString(c.getColumnIndex(DB_COL_ACCOUNT_NAME));
			info.PhoneNbr = c.getString(c.getColumnIndex(DB_COL_ACCOUNT_PHONE_NBR));
			info.Site = c.getString(c.getColumnIndex(DB_COL_ACCOUNT_SITE));
		}
		catch (Exception ex)
		{
			Common.logError(ex, "DBAdapter.populateAccountInfo");
		}
	}


	/**
	 * Fills a DBTripData from the cursor's current row, reading the same columns addTrip writes. A
	 * failure partway is only logged here, so the caller still adds a trip whose later fields are
	 * at their defaults. The complete flag is true for any value above 0.
	 */
	private void populateTripData(Cursor c, DBTripData trip)
	{
		try
		{
			trip.setTripNbr(c.getInt(c.getColumnIndex(DB_COL_TRIP_NBR)));
			trip.setName(c.getString(c.getColumnIndex(DB_COL_TRIP_NAME)));
			trip.setPhone(c.getString(c.getColumnIndex(DB_COL_TRIP_PHONE)));
			trip.setSite(c.getString(c.getColumnIndex(DB_COL_TRIP_SITE)));
			trip.setServerIP(c.getString(c.getColumnIndex(DB_COL_TRIP_SERVER_IP)));
			trip.setPickupStreet(c.getString(c.getColumnIndex(DB_COL_TRIP_PKUP_ST)));
			trip.setPickupCityState(c.getString(c.getColumnIndex(DB_COL_TRIP_PKUP_CITY)));
			trip.setPickupZipCode(c.getString(c.getColumnIndex(DB_COL_TRIP_PKUP_ZIP)));
			trip.setDropStreet(c.getString(c.getColumnIndex(DB_COL_TRIP_DROP_ST)));
			trip.setDropCityState(c.getString(c.getColumnIndex(DB_COL_TRIP_DROP_CITY)));
			trip.setFleetID(c.getString(c.getColumnIndex(DB_COL_TRIP_FLEET_ID)));
			trip.setBookDT(c.getLong(c.getColumnIndex(DB_COL_TRIP_BOOK_DT)));
			trip.setDueDT(c.getLong(c.getColumnIndex(DB_COL_TRIP_DUE_DT)));
			trip.setLastStatusUpdateDt(c.getLong(c.getColumnIndex(DB_COL_TRIP_LAST_UPDATE_DT)));
			trip.setNotes(c.getString(c.getColumnIndex(DB_COL_TRIP_NOTES)));
			trip.setStatus(c.getString(c.getColumnIndex(DB_COL_TRIP_STATUS)));
			trip.setUpdateFrequency(c.getInt(c.getColumnIndex(DB_COL_TRIP_UPDATE_FREQ)));
			trip.setCost(c.getDouble(c.getColumnIndex(DB_COL_TRIP_COST)));
			trip.setFare(c.getDouble(c.getColumnIndex(DB_COL_TRIP_FARE)));
			trip.setPaidAmt(c.getDouble(c.getColumnIndex(DB_COL_TRIP_PAID)));
			trip.setBookingFee(c.getDouble(c.getColumnIndex(DB_COL_TRIP_BOOKING_FEE)));

			int iTemp = c.getInt(c.getColumnIndex(DB_COL_TRIP_COMPLETE));
			trip.setComplete(iTemp > 0 ? true : false);

			trip.setPickupLat(c.getInt(c.getColumnIndex(DB_COL_TRIP_PKUP_LAT)));
			trip.setPickupLon(c.getInt(c.getColumnIndex(DB_COL_TRIP_PKUP_LON)));
			trip.setDropLat(c.getInt(c.getColumnIndex(DB_COL_TRIP_DROP_LAT)));
			trip.setDropLon(c.getInt(c.getColumnIndex(DB_COL_TRIP_DROP_LON)));
			trip.setCabNbr(c.getInt(c.getColumnIndex(DB_COL_TRIP_CAB_NBR)));
			trip.setCabLat(c.getInt(c.getColumnIndex(DB_COL_TRIP_CAB_LAT)));
			trip.setCabLon(c.getInt(c.getColumnIndex(DB_COL_TRIP_CAB_LON)));
			trip.setCabDirection(c.getInt(c.getColumnIndex(DB_COL_TRIP_CAB_DIR)));
			trip.setCabSpeed(c.getInt(c.getColumnIndex(DB_COL_TRIP_CAB_SPEED)));
			trip.setCabType(c.getInt(c.getColumnIndex(DB_COL_TRIP_CAB_TYPE)));
			trip.setCabDispText(c.getString(c.getColumnIndex(DB_COL_TRIP_CAB_DISP_TXT)));
			trip.setCabETA(c.getString(c.getColumnIndex(DB_COL_TRIP_CAB_ETA)));
			trip.setDriverName(c.getString(c.getColumnIndex(DB_COL_TRIP_DRIVER_NAME)));
			trip.setDriverPicURL(c.getString(c.getColumnIndex(DB_COL_TRIP_DRIVER_PIC_URL)));
			trip.setPlateNbr(c.getString(c.getColumnIndex(DB_COL_TRIP_PLATE_NBR)));
			trip.setTipDataJSON(c.getString(c.getColumnIndex(DB_COL_TRIP_TIP_DATA)));
			trip.setPaymentToken(c.getString(c.getColumnIndex(DB_COL_TRIP_PAYMENT_TOKEN)));
			trip.setCouponDataJSON(c.getString(c.getColumnIndex(DB_COL_TRIP_COUPON_DATA)));
			trip.setDriverRating(c.getInt(c.getColumnIndex(DB_COL_TRIP_DRIVER_RATING)));
			trip.setTransactionId(c.getString(c.getColumnIndex(DB_COL_TRIP_TRANS_ID)));
			trip.setNbrPax(c.getInt(c.getColumnIndex(DB_COL_TRIP_NBR_PAX)));
		}
		catch (Exception ex)
		{
			Common.logError(ex, "DBAdapter.populateTripData");
		}
	}


	/**
	 * Only ever sets the three flags to true. A zero leaves each flag at whatever the FleetData
	 * already holds, which for getFleetData and getFleets is a freshly constructed object.
	 */
	private void populateFleetData(Cursor c, FleetData fleet)
	{
		try
		{
			fleet.setName(c.getString(c.getColumnIndex(DB_COL_FLEET_NAME)));
			fleet.setPhone(c.getString(c.getColumnIndex(DB_COL_FLEET_PHONE)));
			fleet.setURL(c.getString(c.getColumnIndex(DB_COL_FLEET_URL)));
			fleet.setDescription(c.getString(c.getColumnIndex(DB_COL_FLEET_DESC)));
			// Whitespace around the merchant id is removed on read only; the stored value keeps
			// it.
			fleet.setMerchantId(c.getString(c.getColumnIndex(DB_COL_FLEET_MERCHANT_ID)).trim());

			int temp = c.getInt(c.getColumnIndex(DB_COL_FLEET_CAN_BOOK));
			if (temp != 0)
			{
				fleet.setBookable(true);
			}

			temp = c.getInt(c.getColumnIndex(DB_COL_FLEET_IS_DEFAULT));
			if (temp != 0)
			{
				fleet.setIsDefault(true);
			}

			temp = c.getInt(c.getColumnIndex(DB_COL_FLEET_GET_RATING));
			if (temp != 0)
			{
				fleet.setGetRating(true);
			}

			fleet.setBookingFee(c.getDouble(c.getColumnIndex(DB_COL_FLEET_BOOKING_FEE)));
			fleet.setNoshowFee(c.getDouble(c.getColumnIndex(DB_COL_FLEET_NOSHOW_FEE)));
			fleet.setTransFeeAmount(c.getDouble(c.getColumnIndex(DB_COL_FLEET_TRANS_FEE_AMT)));
			fleet.setTransFeePercent(c.getDouble(c.getColumnIndex(DB_COL_FLEET_TRANS_FEE_PERC)));
			fleet.setTipPercent(c.getDouble(c.getColumnIndex(DB_COL_FLEET_TIP_PERCENT)));
		}
		catch (Exception ex)
		{
			Common.logError(ex, "DBAdapter.populateFleetData");
		}
	}
	
	
	// *************************************************************************
	// Helper class.
	// *************************************************************************
	
	private class DBHelper extends SQLiteOpenHelper
	{
		/**
		 * DB_VERSION is compared with the version stored in the file to decide whether onCreate,
		 * onUpgrade or neither runs when the database is first opened.
		 */
		public DBHelper(Context context)
		{
			super(context, DB_NAME, null, DB_VERSION);
		}


		/**
		 * On a fresh install, builds all seven tables in their current layout and inserts the
		 * single user row, so no version step runs. If one CREATE fails, the tables after it and
		 * the user row are skipped and the error is only logged.
		 */
		@Override
		public void onCreate(SQLiteDatabase db)
		{
			try
			{
				String sql = String.format(SQL_CREATE_USER_INFO, DB_TABLE_USER_INFO);
				db.execSQL(sql);

				sql = String.format(SQL_CREATE_TRIP, DB_TABLE_TRIPS);
				db.execSQL(sql);

				sql = String.format(SQL_CREATE_RECENT_ADDR, DB_TABLE_RECENT_ADDR);
				db.execSQL(sql);

				sql = String.format(SQL_CREATE_FLEET, DB_TABLE_FLEETS);
				db.execSQL(sql);

				sql = String.format(SQL_CREATE_CARD_INFO, DB_TABLE_CARD_INFO);
				db.execSQL(sql);

				sql = String.format(SQL_CREATE_COUPON, DB_TABLE_COUPON_DATA);
				db.execSQL(sql);

				sql = String.format(SQL_CREATE_ACCOUNT, DB_TABLE_ACCOUNT_INFO);
				db.execSQL(sql);

				// The user row goes in last, after all tables exist. updateUserInfo only updates,
				// so it depends on this row being there.
				initUserInfo(db);
			}
			catch (Exception ex)
			{
				Common.logError(ex, "DBAdapter.DBHelper.onCreate");
			}
		}


		/**
		 * Picks one of three paths by stored version. From 9 on, each later version's step is
		 * replayed in order. Below 9, the user table is always rebuilt. Then, if a PassInfo table
		 * exists, checkForOldData carries its passenger and trip data across and the other tables
		 * are created; otherwise the else branch below runs.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			try
			{
				// databases older than version 9 have a different user table layout, so
				// drop the previous user data and start over
				if (oldVersion < 9)
				{
					// drop old version of user info table and create the new one
					String sql = String.format(SQL_DROP_TABLE, DB_TABLE_USER_INFO);
					db.execSQL(sql);
					sql = String.format(SQL_CREATE_USER_INFO, DB_TABLE_USER_INFO);
					db.execSQL(sql);
					// The new user table needs its row before checkForOldData writes passenger
					// details into it through updateUserInfo, which only updates.
					initUserInfo(db);
				}

				// databases from version 9 on step through each schema change one at a time
				if (oldVersion >= 9)
				{
					// Example: a database at 9 runs steps 10 through 27. There is no case for 10,
					// so that step falls to default and changes nothing.
					for (int i = oldVersion + 1; i <= DB_VERSION; ++i)
					{
						doVersionChanges(db, i, oldVersion);
					}
				}
				else if (checkForOldData(db))
				{
					// Passenger data has been converted. Fleets are rebuilt empty, and the
					// remaining tables are created in their current layout.
					String sql = String.format(SQL_DROP_TABLE, DB_TABLE_FLEETS);
					db.execSQL(sql);
					sql = String.format(SQL_CREATE_FLEET, DB_TABLE_FLEETS);
					db.execSQL(sql);
					sql = String.format(SQL_CREATE_RECENT_ADDR, DB_TABLE_RECENT_ADDR);
					db.execSQL(sql);
					sql = String.format(SQL_CREATE_CARD_INFO, DB_TABLE_CARD_INFO);
					db.execSQL(sql);
					sql = String.format(SQL_CREATE_COUPON, DB_TABLE_COUPON_DATA);
					db.execSQL(sql);
					sql = String.format(SQL_CREATE_ACCOUNT, DB_TABLE_ACCOUNT_INFO);
					db.execSQL(sql);
				}
				else
				{
					// Without old passenger data, Trips is dropped and recreated empty, so stored
					// trips do not survive this path. The old version then decides which other
					// tables are created; the card, coupon and account tables are new to all.
					String sql = String.format(SQL_DROP_TABLE, DB_TABLE_TRIPS);
					db.execSQL(sql);
					sql = String.format(SQL_CREATE_TRIP, DB_TABLE_TRIPS);
					db.execSQL(sql);

					if (oldVersion < 6)
					{
						sql = String.format(SQL_CREATE_RECENT_ADDR, DB_TABLE_RECENT_ADDR);
						db.execSQL(sql);
						sql = String.format(SQL_CREATE_FLEET, DB_TABLE_FLEETS);
						db.execSQL(sql);
					}
					else if (oldVersion < 8)
					{
						// Versions 6 and 7 get only the fleet table; the recent-address table is
						// left as stored.
						sql = String.format(SQL_CREATE_FLEET, DB_TABLE_FLEETS);
						db.execSQL(sql);
					}
					else if (oldVersion == 8)
					{
						// Version 8 drops its fleet table and recreates it in the current layout,
						// discarding stored fleets.
						sql = String.format(SQL_DROP_TABLE, DB_TABLE_FLEETS);
						db.execSQL(sql);
						sql = String.format(SQL_CREATE_FLEET, DB_TABLE_FLEETS);
						db.execSQL(sql);
					}
					sql = String.format(SQL_CREATE_CARD_INFO, DB_TABLE_CARD_INFO);
					db.execSQL(sql);
					sql = String.format(SQL_CREATE_COUPON, DB_TABLE_COUPON_DATA);
					db.execSQL(sql);
					sql = String.format(SQL_CREATE_ACCOUNT, DB_TABLE_ACCOUNT_INFO);
					db.execSQL(sql);
				}
			}
			catch (Exception ex)
			{
				Common.logError(ex, "DBAdapter.DBHelper.onUpgrade");
			}
		}


		/**
		 * A SELECT with LIMIT 0 returns no rows, but its cursor still lists every column name, so
		 * getColumnIndex answers without reading data. An error returns false, which makes
		 * updateUserTable try the ALTER anyway.
		 */
		private boolean columnExists(String table, String column, SQLiteDatabase db)
		{
			boolean found = false;
			Cursor c = null;
			
			try
			{
				String sql = String.format(SQL_SELECT_TABLE + " LIMIT 0", table);
				c = db.rawQuery(sql, null);
				found = c.getColumnIndex(column) != -1;
			}
			catch (Exception ex)
			{
				Common.logError(ex, "DBAdapter.DBHelper.columnExists");
			}
			finally
			{
				if (c != null)
				{
					c.close();
				}
			}

			return found;
		}


		/**
		 * Has one case per target version. onUpgrade calls it once per number while counting up,
		 * so the steps run in version order. oldVersion lets a step skip columns that an earlier
		 * step in the same run already created in the current layout. Example: starting from 12,
		 * step 14 creates CardInfo with nickName, so step 16 skips the ALTER; starting from 14 or
		 * 15, the table predates this run and gets the column at step 16.
		 */
		private void doVersionChanges(SQLiteDatabase db, int version, int oldVersion)
		{
			switch (version)
			{
				case 11:	// added user agree to terms of service
				{
					String strUpdate = "ALTER TABLE %s ADD COLUMN %s INTEGER DEFAULT 0";
					strUpdate = String.format(strUpdate, DB_TABLE_USER_INFO, DB_COL_USER_TOS_ACCEPTED);
					db.execSQL(strUpdate);
					break;
				}

				case 12:	// added cab type and # of passengers to the trip table
				{
					String strUpdate = "ALTER TABLE %s ADD COLUMN %s INTEGER DEFAULT 0";
					strUpdate = String.format(strUpdate, DB_TABLE_TRIPS, DB_COL_TRIP_CAB_TYPE);
					db.execSQL(strUpdate);
					strUpdate = "ALTER TABLE %s ADD COLUMN %s INTEGER DEFAULT 0";
					strUpdate = String.format(strUpdate, DB_TABLE_TRIPS, DB_COL_TRIP_NBR_PAX);
					db.execSQL(strUpdate);
					break;
				}

				case 13:	// added activation date to user info
				{
					String strUpdate = "ALTER TABLE %s ADD COLUMN %s INTEGER DEFAULT 0";
					strUpdate = String.format(strUpdate, DB_TABLE_USER_INFO, DB_COL_USER_ACTIVATED_DT);
					db.execSQL(strUpdate);
					break;
				}

				case 14:	// added card info table and moved the user's card into it
				{
					// Adds any missing user columns first, since convertUserInfo below reads and
					// rewrites the full user row.
					updateUserTable(db);

					String sql = String.format(SQL_CREATE_CARD_INFO, DB_TABLE_CARD_INFO);
					db.execSQL(sql);
					
					// move the user's card to the card table, if applicable
					convertUserInfo(db);
					break;
				}

				case 15:	// added coupon data table
				{
					String sql = String.format(SQL_CREATE_COUPON, DB_TABLE_COUPON_DATA);
					db.execSQL(sql);
					break;
				}

				case 16:	// added card nick name and the account info table
				{
					String sql = String.format(SQL_CREATE_ACCOUNT, DB_TABLE_ACCOUNT_INFO);
					db.execSQL(sql);

					if (oldVersion >= 14)
					{
						String alter = "ALTER TABLE %s ADD COLUMN %s TEXT DEFAULT ''";
						alter = String.format(alter, DB_TABLE_CARD_INFO, DB_COL_CARD_NICKNAME);
						db.execSQL(alter);
					}
					break;
				}

				case 17:	// added driver name & pic url to the trip table
				{
					String alter = "ALTER TABLE %s ADD COLUMN %s TEXT DEFAULT ''";
					alter = String.format(alter, DB_TABLE_TRIPS, DB_COL_TRIP_DRIVER_NAME);
					db.execSQL(alter);
					alter = "ALTER TABLE %s ADD COLUMN %s TEXT DEFAULT ''";
					alter = String.format(alter, DB_TABLE_TRIPS, DB_COL_TRIP_DRIVER_PIC_URL);
					db.execSQL(alter);
					break;
				}

				case 18:
				{
					updateUserTable(db);

					String template = "ALTER TABLE %s ADD COLUMN %s TEXT DEFAULT ''";

					// Starting below 15, step 15 of this run created the coupon table with these
					// columns already, so they are added only to a table that predates the run.
					if (oldVersion >= 15)
					{
						String alter = String.format(template, DB_TABLE_COUPON_DATA, DB_COL_COUPON_DETAILED_DESC);
						db.execSQL(alter);
						alter = String.format(template, DB_TABLE_COUPON_DATA, DB_COL_COUPON_REGION);
						db.execSQL(alter);
						alter = String.format(template, DB_TABLE_COUPON_DATA, DB_COL_COUPON_FLEET_ID);
						db.execSQL(alter);
						alter = String.format(template, DB_TABLE_COUPON_DATA, DB_COL_COUPON_SITE_ID);
						db.execSQL(alter);
						alter = String.format(template, DB_TABLE_COUPON_DATA, DB_COL_COUPON_GROUP_NAME);
						db.execSQL(alter);
					}

					try
					{
						// mark the sign up as complete if user is previously signed in
						DBUserData user = getUserInfo(db);
						// Signup counts as complete once the phone is verified, the profile is
						// entered and at least one card is stored.
						if (user.isPhoneVerified() && user.isProfileEntered() && getCardCount(db) > 0)
						{
							user.setSignupComplete(true);
							updateUserInfo(user, db);
						}
					}
					catch (Exception ex)
					{
						Common.logError(ex, "DBAdapter.doVersionChanges(" + version + ")");
					}
					break;
				}

				case 19:
				{
					String alter = "ALTER TABLE %s ADD COLUMN %s TEXT DEFAULT ''";
					alter = String.format(alter, DB_TABLE_TRIPS, DB_COL_TRIP_PLATE_NBR);
					db.execSQL(alter);
					break;
				}

				case 20:
				{
					updateUserTable(db);

					// check for old customer id with account info
					try
					{
						// Example: customer id acct|A7 with two stored cards ends with default
						// payment acct|A7, an empty customer id, an empty card table and
						// cards-deleted set, all saved by a single update.
						boolean update = false;
						DBUserData user = getUserInfo(db);

						// move account info to default payment method
						if (user.getCustomerId().startsWith("acct|"))
						{
							user.setDefaultPayment(user.getCustomerId());
							user.setCustomerId("");
							update = true;
						}

						// delete stored cards and flag the user
						if (getCardCount(db) > 0)
						{
							db.execSQL("DELETE FROM " + DB_TABLE_CARD_INFO);
							user.setCustomerId("");
							user.setCardsDeleted(true);
							update = true;
						}

						if (update)
						{
							updateUserInfo(user, db);
						}
					}
					catch (Exception ex)
					{
						Common.logError(ex, "DBAdapter.doVersionChanges(" + version + ")");
					}
					break;
				}

				case 21:
				{
					updateUserTable(db);

					// check to see if user already verified their phone number using the device number
					DBUserData user = getUserInfo(db);
					// Runs only when the phone is marked verified and the device number is known.
					// Both numbers pass through Common.getDigits before the exact comparison, and
					// a match sets the device-verified flag.
					if (user.isPhoneVerified() && Common.DEVICE_PHONE_NBR.length() > 0)
					{
						String strUserPhone = Common.getDigits(user.getUserPhone());
						String strDevicePhone = Common.getDigits(Common.DEVICE_PHONE_NBR);
						if (strUserPhone.equals(strDevicePhone))
						{
							user.setDevicePhoneVerified(true);
							updateUserInfo(user, db);
						}
					}
					break;
				}

				case 22:	// added new user table columns
				{
					updateUserTable(db);
					break;
				}

				case 23:	// added tip data to the user & trips tables
				{
					// The trips table gets its tip column here, while the user table's tip column
					// comes from updateUserTable.
					String query = "ALTER TABLE %s ADD COLUMN %s TEXT DEFAULT ''";
					query = String.format(query, DB_TABLE_TRIPS, DB_COL_TRIP_TIP_DATA);
					db.execSQL(query);

					updateUserTable(db);
					break;
				}

				// Steps 24 and 25 share the same work. updateUserTable adds only columns still
				// missing, so running it again changes nothing already in place.
				case 24:	// added new user table columns
				case 25:
				{
					updateUserTable(db);
					break;
				}

				case 26:	// added payment token & coupon data to trips table
				{
					String query = "ALTER TABLE %s ADD COLUMN %s TEXT DEFAULT ''";
					query = String.format(query, DB_TABLE_TRIPS, DB_COL_TRIP_PAYMENT_TOKEN);
					db.execSQL(query);
					query = "ALTER TABLE %s ADD COLUMN %s TEXT DEFAULT ''";
					query = String.format(query, DB_TABLE_TRIPS, DB_COL_TRIP_COUPON_DATA);
					db.execSQL(query);
					break;
				}

				case 27:	// added user city
				{
					updateUserTable(db);
					break;
				}

				default:
					break;
			}
		}


		/**
		 * Non-activated users are left alone. For an activated user, activated is cleared and
		 * phone-verified and profile-entered are set before the card is inserted. The card's token
		 * is the user's customer id, and card fields not set here keep DBCCInfo's defaults.
		 */
		private void convertUserInfo(SQLiteDatabase db)
		{
			try
			{
				// copy an activated user's card into the card table and
				// mark the activation for re-entry
				DBUserData user = getUserInfo(db);
				if (user.isActivated())
				{
					user.setActivated(false);
					user.setPhoneVerified(true);
					user.setProfileEntered(true);
					updateUserInfo(user, db);

					DBCCInfo ccInfo = new DBCCInfo();
					ccInfo.Token = user.getCustomerId();
					ccInfo.CCNbr = user.getRight5CcNbr();
					ccInfo.CCType = user.getCCType();
					addCard(ccInfo, db);
				}
			}
			catch (Exception ex)
			{
				Common.logError(ex, "DBAdapter.DBHelper.convertUserInfo");
			}
		}


		/**
		 * Supplies a value for every NOT NULL user column: empty strings, false for the flags and
		 * 0 for the two dates. It is the only insert into the user table.
		 */
		private void initUserInfo(SQLiteDatabase db)
		{
			try
			{
				// Create a new row of values to insert.
				ContentValues values = new ContentValues();
				values.put(DB_COL_USER_ID, "");
				values.put(DB_COL_USER_FIRST_NAME, "");
				values.put(DB_COL_USER_LAST_NAME, "");
				values.put(DB_COL_USER_PHONE, "");
				values.put(DB_COL_USER_EMAIL, "");
				values.put(DB_COL_USER_CC_NBR, "");
				values.put(DB_COL_USER_CC_TYPE, "");
				values.put(DB_COL_USER_PROMO_CODE, "");
				values.put(DB_COL_USER_DEFAULT_ID, "");
				values.put(DB_COL_USER_TIP_DATA, "");
				values.put(DB_COL_USER_INSTALL_ID, "");
				values.put(DB_COL_USER_CITY, "");
				values.put(DB_COL_USER_ACTIVATED, false);
				values.put(DB_COL_USER_OPTED_OUT, false);
				values.put(DB_COL_USER_TOS_ACCEPTED, false);
				values.put(DB_COL_USER_PHONE_VERIFIED, false);
				values.put(DB_COL_USER_PROFILE_ENTERED, false);
				values.put(DB_COL_USER_SIGNUP_COMPLETE, false);
				values.put(DB_COL_USER_CARDS_DELETED, false);
				values.put(DB_COL_USER_DEVICE_PHONE_VERIFIED, false);
				values.put(DB_COL_USER_REBRAND_MSG_SHOWN, false);
				values.put(DB_COL_USER_ACTIVATED_DT, 0);
				values.put(DB_COL_USER_LAST_VERSION_CHECK_DT, 0);

				db.insert(DB_TABLE_USER_INFO, null, values);
			}
			catch (Exception ex)
			{
				Common.logError(ex, "DBAdapter.DBHelper.initUserInfo");
			}
		}


		// from here on down is code for converting databases with the old passenger table layout
		private boolean checkForOldData(SQLiteDatabase db)
		{
			boolean found = false;
			Cursor c = null;

			try
			{
				// sqlite_master lists every schema object with its table in tbl_name, so the scan
				// finds PassInfo if the file still has it.
				String qry = "SELECT tbl_name FROM sqlite_master";
				c = db.rawQuery(qry, null);

				if (c != null && c.moveToFirst())
				{
					do
					{
						if (c.getString(0).equals("PassInfo"))
						{
							found = true;
							break;
						}

					} while (c.moveToNext());
				}

				if (found)
				{
					// The scan cursor is closed and nulled before the next query, so the finally
					// block closes only the cursor still open.
					c.close();
					c = null;

					// copy passenger info to user info
					qry = "SELECT * FROM PassInfo";
					c = db.rawQuery(qry, null);
					if (c != null && c.moveToFirst())
					{
						// only the first and last name, phone and email are carried over
						DBUserData user = new DBUserData();
						user.setUserFirstName(c.getString(c.getColumnIndex("pass_first_name")));
						user.setUserLastName(c.getString(c.getColumnIndex("pass_last_name")));
						user.setUserPhone(c.getString(c.getColumnIndex("pass_phone")));
						user.setUserEmail(c.getString(c.getColumnIndex("pass_email")));
						// The user row inserted by onUpgrade is overwritten in full, and fields
						// other than these four take DBUserData's defaults. PassInfo is dropped
						// only when it had a row, so an empty PassInfo table stays.
						DBAdapter.updateUserInfo(user, db);
						qry = String.format(SQL_DROP_TABLE, "PassInfo");
						db.execSQL(qry);
					}

					// The old trips must be read before Trips is dropped below, because the drop
					// destroys them.
					ArrayList<DBOldTripData> trips = getOldTrips(db);

					// Drop the old table and create the new one.
					qry = String.format(SQL_DROP_TABLE, DB_TABLE_TRIPS);
					db.execSQL(qry);
					qry = String.format(SQL_CREATE_TRIP, DB_TABLE_TRIPS);
					db.execSQL(qry);

					// Create trips from the old data.
					if (trips.size() > 0)
					{
						for (DBOldTripData oldTrip : trips)
						{
							// Fields the old layout lacks are filled here: the server IP gets a
							// fixed value, the driver rating 0 and the passenger count 1. Site,
							// zip, fare and the rest keep DBTripData's defaults.
							DBTripData newTrip = new DBTripData();
							newTrip.setTripNbr(oldTrip.getTripNbr());
							newTrip.setName(oldTrip.getName());
							newTrip.setPhone(oldTrip.getPhone());
							newTrip.setPickupStreet(oldTrip.getPickupStreet());
							newTrip.setPickupCityState(oldTrip.getPickupCityState());
							newTrip.setPickupLat(oldTrip.getPickupLat());
							newTrip.setPickupLon(oldTrip.getPickupLon());
							newTrip.setDropStreet(oldTrip.getDropStreet());
							newTrip.setDropCityState(oldTrip.getDropCityState());
							newTrip.setDropLat(oldTrip.getDropLat());
							newTrip.setDropLon(oldTrip.getDropLon());
							newTrip.setFleetID(oldTrip.getFleetID());
							newTrip.setNotes(oldTrip.getNotes());
							newTrip.setStatus(oldTrip.getStatus());
							newTrip.setCabDispText(oldTrip.getCabDispText());
							newTrip.setCabETA(oldTrip.getETA());
							newTrip.setBookDT(oldTrip.getBookDTInMillis());
							newTrip.setDueDT(oldTrip.getDueDTInMillis());
							newTrip.setUpdateFrequency(oldTrip.getUpdateFrequency());
							newTrip.setCabNbr(oldTrip.getCabNbr());
							newTrip.setCabLat(oldTrip.getCabLat());
							newTrip.setCabLon(oldTrip.getCabLon());
							newTrip.setCost(oldTrip.getCost());
							newTrip.setComplete(oldTrip.isComplete());
							newTrip.setServerIP("203.0.113.10");
							newTrip.setDriverRating(0);
							newTrip.setNbrPax(1);
							DBAdapter.addTrip(newTrip, db);
						}
					}
				}
			}
			catch (Exception ex)
			{
				Common.logError(ex, "DBAdapter.DBHelper.checkForOldData");
			}
			finally
			{
				if (c != null)
				{
					c.close();
				}
			}

			// found stays true even if a later step throws, so onUpgrade takes the converted-data
			// branch whenever PassInfo existed.
			return found;
		}


		/**
		 * Reads the old trips in ascending trip number and keeps the last 10, deleting older ones
		 * from both the table and the list. Example: numbers 1 to 14 give n = 4, so 1, 2, 3 and 4
		 * are removed from index 0 in turn, leaving 5 to 14.
		 */
		private ArrayList<DBOldTripData> getOldTrips(SQLiteDatabase db)
		{
			Cursor c = null;
			ArrayList<DBOldTripData> trips = new ArrayList<DBOldTripData>(11);

			try
			{
				String qry = String.format(SQL_SELECT_TABLE, "Trips");
				qry += String.format(SQL_ORDER_BY, "trp_nbr");
				c = db.rawQuery(qry, null);

				if (c != null && c.moveToFirst())
				{
					do
					{
						DBOldTripData trip = new DBOldTripData();
						populateTripData(c, trip);
						trips.add(trip);

					} while (c.moveToNext());
				}

				// only keep last 10 trips
				if (trips.size() > 10)
				{
					for (int i = 0, n = trips.size() - 10; i < n; ++i)
					{
						String str = String.format("DELETE FROM %s WHERE %s", "Trips", String.format(Locale.US, "%s = %d", "trp_nbr", trips.get(0).getTripNbr())); 
						db.execSQL(str);
						trips.remove(0);
					}
				}
			}
			catch (Exception ex)
			{
				Common.logError(ex, "DBAdapter.DBHelper.getOldTrips");
			}
			finally
			{
				if (c != null)
				{
					c.close();
				}
			}

			return trips;
		}


		/**
		 * Overload for the old layout that reads only these columns. A failure partway is logged,
		 * and the later fields stay at their defaults.
		 */
		private void populateTripData(Cursor c, DBOldTripData trip)
		{
			try
			{
				trip.setTripNbr(c.getInt(c.getColumnIndex("trp_nbr")));
				trip.setName(c.getString(c.getColumnIndex("trp_name")));
				trip.setPhone(c.getString(c.getColumnIndex("trp_phone")));
				trip.setPickupStreet(c.getString(c.getColumnIndex("trp_pkup_street")));
				trip.setPickupCityState(c.getString(c.getColumnIndex("trp_pkup_city_state")));
				trip.setDropStreet(c.getString(c.getColumnIndex("trp_drop_street")));
				trip.setDropCityState(c.getString(c.getColumnIndex("trp_drop_city_state")));
				trip.setFleetID(c.getString(c.getColumnIndex("trp_fleet_id")));
				trip.setBookDT(c.getLong(c.getColumnIndex("trp_book_dt")));
				trip.setDueDT(c.getLong(c.getColumnIndex("trp_due_dt")));
				trip.setNotes(c.getString(c.getColumnIndex("trp_notes")));
				trip.setStatus(c.getString(c.getColumnIndex("trp_status")));
				trip.setUpdateFrequency(c.getInt(c.getColumnIndex("trp_update_freq")));
				trip.setCost(c.getDouble(c.getColumnIndex("trp_cost")));

				int iTemp = c.getInt(c.getColumnIndex("trp_complete"));
				trip.setComplete(iTemp > 0 ? true : false);

				trip.setPickupLat(c.getInt(c.getColumnIndex("trp_pkup_lat")));
				trip.setPickupLon(c.getInt(c.getColumnIndex("trp_pkup_lon")));
				trip.setDropLat(c.getInt(c.getColumnIndex("trp_drop_lat")));
				trip.setDropLon(c.getInt(c.getColumnIndex("trp_drop_lon")));
				trip.setCabNbr(c.getInt(c.getColumnIndex("trp_cab_nbr")));
				trip.setCabLat(c.getInt(c.getColumnIndex("trp_cab_lat")));
				trip.setCabLon(c.getInt(c.getColumnIndex("trp_cab_lon")));
				trip.setCabDispText(c.getString(c.getColumnIndex("trp_cab_disp_txt")));
				trip.setCabETA(c.getString(c.getColumnIndex("trp_cab_eta")));
			}
			catch (Exception ex)
			{
				Common.logError(ex, "DBAdapter.DBHelper.populateTripData");
			}
		}


		/**
		 * Adds each user column that is still missing and nothing else, so repeated upgrade steps
		 * can call it freely. Integer columns default to 0 and text columns to ''. Added columns
		 * carry that default but not NOT NULL, unlike the create statement. An error skips the
		 * remaining columns for this call, and a later call retries them.
		 */
		private void updateUserTable(SQLiteDatabase db)
		{
			try
			{
				String strUpdate = "ALTER TABLE %s ADD COLUMN %s INTEGER DEFAULT 0";

				if (!columnExists(DB_TABLE_USER_INFO, DB_COL_USER_PHONE_VERIFIED, db))
				{
					strUpdate = String.format(strUpdate, DB_TABLE_USER_INFO, DB_COL_USER_PHONE_VERIFIED);
					db.execSQL(strUpdate);
				}

				// The template is reset before each check because String.format replaced it with a
				// finished statement that has no %s left. Formatting that again would return the
				// previous column's statement unchanged.
				strUpdate = "ALTER TABLE %s ADD COLUMN %s INTEGER DEFAULT 0";
				if (!columnExists(DB_TABLE_USER_INFO, DB_COL_USER_PROFILE_ENTERED, db))
				{
					strUpdate = String.format(strUpdate, DB_TABLE_USER_INFO, DB_COL_USER_PROFILE_ENTERED);
					db.execSQL(strUpdate);
				}

				strUpdate = "ALTER TABLE %s ADD COLUMN %s TEXT DEFAULT ''";
				if (!columnExists(DB_TABLE_USER_INFO, DB_COL_USER_PROMO_CODE, db))
				{
					strUpdate = String.format(strUpdate, DB_TABLE_USER_INFO, DB_COL_USER_PROMO_CODE);
					db.execSQL(strUpdate);
				}

				strUpdate = "ALTER TABLE %s ADD COLUMN %s INTEGER DEFAULT 0";
				if (!columnExists(DB_TABLE_USER_INFO, DB_COL_USER_SIGNUP_COMPLETE, db))
				{
					strUpdate = String.format(strUpdate, DB_TABLE_USER_INFO, DB_COL_USER_SIGNUP_COMPLETE);
					db.execSQL(strUpdate);
				}

				strUpdate = "ALTER TABLE %s ADD COLUMN %s TEXT DEFAULT ''";
				if (!columnExists(DB_TABLE_USER_INFO, DB_COL_USER_DEFAULT_ID, db))
				{
					strUpdate = String.format(strUpdate, DB_TABLE_USER_INFO, DB_COL_USER_DEFAULT_ID);
					db.execSQL(strUpdate);
				}

				strUpdate = "ALTER TABLE %s ADD COLUMN %s INTEGER DEFAULT 0";
				if (!columnExists(DB_TABLE_USER_INFO, DB_COL_USER_CARDS_DELETED, db))
				{
					strUpdate = String.format(strUpdate, DB_TABLE_USER_INFO, DB_COL_USER_CARDS_DELETED);
					db.execSQL(strUpdate);
				}

				strUpdate = "ALTER TABLE %s ADD COLUMN %s INTEGER DEFAULT 0";
				if (!columnExists(DB_TABLE_USER_INFO, DB_COL_USER_DEVICE_PHONE_VERIFIED, db))
				{
					strUpdate = String.format(strUpdate, DB_TABLE_USER_INFO, DB_COL_USER_DEVICE_PHONE_VERIFIED);
					db.execSQL(strUpdate);
				}

				strUpdate = "ALTER TABLE %s ADD COLUMN %s INTEGER DEFAULT 0";
				if (!columnExists(DB_TABLE_USER_INFO, DB_COL_USER_LAST_VERSION_CHECK_DT, db))
				{
					strUpdate = String.format(strUpdate, DB_TABLE_USER_INFO, DB_COL_USER_LAST_VERSION_CHECK_DT);
					db.execSQL(strUpdate);
				}

				strUpdate = "ALTER TABLE %s ADD COLUMN %s TEXT DEFAULT ''";
				if (!columnExists(DB_TABLE_USER_INFO, DB_COL_USER_TIP_DATA, db))
				{
					strUpdate = String.format(strUpdate, DB_TABLE_USER_INFO, DB_COL_USER_TIP_DATA);
					db.execSQL(strUpdate);
				}

				strUpdate = "ALTER TABLE %s ADD COLUMN %s TEXT DEFAULT ''";
				if (!columnExists(DB_TABLE_USER_INFO, DB_COL_USER_INSTALL_ID, db))
				{
					strUpdate = String.format(strUpdate, DB_TABLE_USER_INFO, DB_COL_USER_INSTALL_ID);
					db.execSQL(strUpdate);
				}

				strUpdate = "ALTER TABLE %s ADD COLUMN %s INTEGER DEFAULT 0";
				if (!columnExists(DB_TABLE_USER_INFO, DB_COL_USER_REBRAND_MSG_SHOWN, db))
				{
					strUpdate = String.format(strUpdate, DB_TABLE_USER_INFO, DB_COL_USER_REBRAND_MSG_SHOWN);
					db.execSQL(strUpdate);
				}

				strUpdate = "ALTER TABLE %s ADD COLUMN %s TEXT DEFAULT ''";
				if (!columnExists(DB_TABLE_USER_INFO, DB_COL_USER_CITY, db))
				{
					strUpdate = String.format(strUpdate, DB_TABLE_USER_INFO, DB_COL_USER_CITY);
					db.execSQL(strUpdate);
				}
			}
			catch (Exception ex)
			{
				Common.logError(ex, "DBAdapter.DBHelper.updateUserTable");
			}
		}

	}	// end of DBHelper class

}

/*
 * Copies the user's profile, cards and accounts from the local database into a JSON text kept in a
 * private internal file, and can write that data back. doBackup reads from DBAdapter, fills the
 * fields, and saves them through toJSON. getBackup reads the file, while parseBackup takes a given
 * string; both fill the fields through fromJSON. doRestore then writes those fields into the
 * database, replacing all cards and accounts. The _jsonData text decides whether a restore runs:
 * it is null when nothing was loaded or when parsing failed.
 */
package com.norrador.taxiapp.premium.util;

import android.content.Context;

import com.norrador.taxiapp.premium.data.AccountInfo;
import com.norrador.taxiapp.premium.data.DBCCInfo;
import com.norrador.taxiapp.premium.data.DBUserData;
import com.norrador.taxiapp.premtest.Common;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProfileBackup {
	/**
	 * Name of the file in the app's private internal storage.
	 */
	private static final String BACKUP_FILE = "backup";
	
	/**
	 * Keys shared by toJSON and fromJSON. A key missing from the file restores as an empty string.
	 */
	private static final String JSON_CUST_ID = "custId";
	private static final String JSON_FIRST_NAME = "firstName";
	private static final String JSON_LAST_NAME = "lastName";
	private static final String JSON_PHONE = "phone";
	private static final String JSON_EMAIL = "email";
	private static final String JSON_CARD_LIST = "cardList";
	private static final String JSON_ACCOUNT_LIST = "accountList";
	private static final String JSON_DEF_PAYMENT_ID = "defPaymentId";
	
	private String _custId;
	private String _firstName;
	private String _lastName;
	private String _phone;
	private String _email;
	private String _defaultPaymentId;
	/**
	 * Text read from the file or passed to parseBackup. It is null when there was none or when
	 * parsing failed; doBackup does not change it.
	 */
	private String _jsonData;
	private ArrayList<DBCCInfo> _cards;
	private ArrayList<AccountInfo> _accounts;
	
	/**
	 * Private, so instances come only from getBackup or parseBackup. The lists start empty, which
	 * fromJSON relies on because it appends to them.
	 */
	private ProfileBackup() {
		_custId = "";
		_firstName = "";
		_lastName = "";
		_phone = "";
		_email = "";
		_defaultPaymentId = "";
		_jsonData = null;
		
		_cards = new ArrayList<DBCCInfo>();
		_accounts = new ArrayList<AccountInfo>();
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////
	// deleteBackup
	//////////////////////////////////////////////////////////////////////////////////////////////
	public static void deleteBackup(Context context) {
		try {
			context.deleteFile(BACKUP_FILE);
		} catch(Exception exc) {
			Common.logError(exc, "ProfileBackup.deleteBackup");
		}
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////
	// getBackup
	//////////////////////////////////////////////////////////////////////////////////////////////
	public static ProfileBackup getBackup(Context context) {
		// Never returns null. Without a file, the result's hasBackupData is false.
		ProfileBackup backup = new ProfileBackup();
		backup.loadBackup(context);
		
		return backup;
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////
	// parseBackup
	//////////////////////////////////////////////////////////////////////////////////////////////
	public static ProfileBackup parseBackup(String data) {
		ProfileBackup backup = new ProfileBackup();
		backup._jsonData = data;
		backup.fromJSON();
		
		return backup;
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////
	// doBackup
	//	Saves user information to internal storage for future restore
	//////////////////////////////////////////////////////////////////////////////////////////////
	public void doBackup(Context context) {
		try {
			// Reads the user row, cards and accounts, and closes the database before writing the
			// file. Accounts are looked up by the phone number passed through Common.getDigits. An
			// exception before saveBackup leaves the file untouched.
			DBAdapter db = DBAdapter.getInstance(context);
			db.open();
			
			DBUserData user = db.getUserInfo();
			_cards = db.getCreditCards();
			_accounts = db.getAccounts(Common.getDigits(user.getUserPhone()));
			db.close();
			
			_custId = user.getCustomerId();
			_firstName = user.getUserFirstName();
			_lastName = user.getUserLastName();
			_phone = user.getUserPhone();
			_email = user.getUserEmail();
			_defaultPaymentId = user.getDefaultPayment();
			
			saveBackup(context);
		} catch(Exception exc) {
			Common.logError(exc, "ProfileBackup.doBackup");
		}
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////
	// doRestore
	//	Restores previously saved user information
	//////////////////////////////////////////////////////////////////////////////////////////////
	public void doRestore(Context context) {
		try {
			// A backup text that did not parse whole restores nothing
			if (!hasBackupData()) {
				return;
			}
			
			// Overwrites the existing user row first, then replaces the cards and accounts.
			DBAdapter db = DBAdapter.getInstance(context);
			db.open();
			
			DBUserData user = db.getUserInfo();
			
			user.setCustomerId(_custId);
			user.setUserFirstName(_firstName);
			user.setUserLastName(_lastName);
			user.setUserPhone(_phone);
			user.setUserEmail(_email);
			user.setDefaultPayment(_defaultPaymentId);
			
			// Missing keys become empty strings, so they blank out the matching user fields.
			db.updateUserInfo(user);
			
			// Delete all previous credit cards
			db.deleteAllCards();
			
			for (DBCCInfo card : _cards) {
				db.addCard(card);
			}
			
			// Delete all previous accounts
			db.deleteAllAccounts();
			
			for (AccountInfo account : _accounts) {
				db.addAccount(account);
			}
			
			db.close();
		} catch(Exception exc) {
			Common.logError(exc, "ProfileBackup.doRestore");
		}
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////
	// getBackupData
	//////////////////////////////////////////////////////////////////////////////////////////////
	public String getBackupData() {
		return _jsonData;
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////
	// hasBackupData
	//////////////////////////////////////////////////////////////////////////////////////////////
	public boolean hasBackupData() {
		return ((_jsonData != null) && (_jsonData.length() > 0));
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////
	// loadBackup
	//////////////////////////////////////////////////////////////////////////////////////////////
	private void loadBackup(Context context) {
		try {
			// Throws when no backup file exists. The catch below logs it and leaves _jsonData
			// null.
			FileInputStream fis = context.openFileInput(BACKUP_FILE);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream(1024);
			
			while (true) {
				int byteVal = fis.read();
				
				if (byteVal == -1) {
					break;
				}
				
				bytes.write(byteVal);
			}
			
			fis.close();
			
			// Rebuild JSON
			if (bytes.size() > 0) {
				// Decoded with the platform default charset, the same one getBytes uses in
				// saveBackup.
				_jsonData = bytes.toString();
				
				fromJSON();
			}
		} catch(Exception exc) {
			Common.logError(exc, "ProfileBackup.loadBackup");
		}
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////
	// saveBackup
	//////////////////////////////////////////////////////////////////////////////////////////////
	private void saveBackup(Context context) {
		try {
			// Save backup data
			FileOutputStream fos = context.openFileOutput(BACKUP_FILE, Context.MODE_PRIVATE);
			
			try {
				fos.write(toJSON().getBytes());
			} finally {
				fos.close();
			}
		} catch(Exception exc) {
			Common.logError(exc, "ProfileBackup.saveBackup");
		}
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////
	// fromJSON
	//////////////////////////////////////////////////////////////////////////////////////////////
	private void fromJSON() {
		try {
			JSONObject json = new JSONObject(_jsonData);
			
			// optString yields an empty string when the key is absent.
			_custId = json.optString(JSON_CUST_ID);
			_firstName = json.optString(JSON_FIRST_NAME);
			_lastName = json.optString(JSON_LAST_NAME);
			_phone = json.optString(JSON_PHONE);
			_email = json.optString(JSON_EMAIL);
			_defaultPaymentId = json.optString(JSON_DEF_PAYMENT_ID);
			
			JSONArray cardList = json.optJSONArray(JSON_CARD_LIST);
			
			if (cardList != null) {
				for (int i = 0; i < cardList.length(); ++i) {
					// The lists are appended to, which assumes a fresh instance. An element that
					// is not an object stops the parse, which then drops the backup text.
					JSONObject jsonCard = cardList.getJSONObject(i);
					DBCCInfo ccInfo = new DBCCInfo(jsonCard);
					_cards.add(ccInfo);
				}
			}
			
			JSONArray acctList = json.optJSONArray(JSON_ACCOUNT_LIST);
			
			if (acctList != null) {
				for (int i = 0; i < acctList.length(); ++i) {
					JSONObject jsonAcct = acctList.getJSONObject(i);
					AccountInfo acctInfo = new AccountInfo(jsonAcct);
					_accounts.add(acctInfo);
				}
			}
		} catch(Exception exc) {
			// Clearing the text makes hasBackupData false, so doRestore writes nothing.
			_jsonData = null;
			Common.logError(exc, "ProfileBackup.fromJSON");
		}
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////
	// toJSON
	//////////////////////////////////////////////////////////////////////////////////////////////
	private String toJSON() {
		// If a put fails part way, the keys added before the failure are still returned.
		JSONObject json = new JSONObject();
		
		try {
			json.put(JSON_CUST_ID, _custId);
			json.put(JSON_FIRST_NAME, _firstName);
			json.put(JSON_LAST_NAME, _lastName);
			json.put(JSON_PHONE, _phone);
			json.put(JSON_EMAIL, _email);
			json.put(JSON_DEF_PAYMENT_ID, _defaultPaymentId);
			
			// Store the card JSON data
			JSONArray cardList = new JSONArray();
			
			for (DBCCInfo ccInfo : _cards) {
				cardList.put(ccInfo.toJSON());
			}
			
			json.put(JSON_CARD_LIST, cardList);
			
			// Store the account JSON data
			JSONArray acctList = new JSONArray();
			
			for (AccountInfo acctInfo : _accounts) {
				acctList.put(acctInfo.toJSON());
			}
			
			json.put(JSON_ACCOUNT_LIST, acctList);
		} catch(Exception exc) {
			Common.logError(exc, "ProfileBackup.toJSON");
		}
		
		return json.toString();
	}
}

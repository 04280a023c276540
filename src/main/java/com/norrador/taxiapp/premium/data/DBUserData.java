/*
 * Holds the customer's profile, stored card details, signup progress flags and two timestamps as
 * plain fields with getters and setters, none of which check their input. All strings start empty,
 * all flags false and both times 0, so a fresh object reads as a customer who has done none of the
 * signup steps. getUserName and getRight5CcNbr are the only getters that build a new value rather
 * than return a field.
 */
package com.norrador.taxiapp.premium.data;

import java.util.Calendar;

public class DBUserData
{
	public String getCustomerId()
	{
		return _id;
	}
	
	public String getUserFirstName()
	{
		return _firstName;
	}

	public String getUserLastName()
	{
		return _lastName;
	}

	public String getUserName()
	{
		// Joins the names with one space even when a part is empty, so an all-empty profile gives
		// " " rather than an empty string.
		return _firstName + " " + _lastName;
	}

	public String getUserPhone()
	{
		return _phone;
	}

	public String getUserEmail()
	{
		return _email;
	}
	
	public String getCCNbr()
	{
		return _ccNbr;
	}

	public String getRight5CcNbr()
	{
		// Keeps the last five characters of a longer number, so "123456789" gives "56789". A value
		// of five characters or fewer, including the empty default, comes back whole.
		return (_ccNbr.length() > 5) ? _ccNbr.substring(_ccNbr.length() - 5) : _ccNbr;
	}
	
	public String getCCType()
	{
		return _ccType;
	}
	
	public String getPromoCode()
	{
		return _promoCode;
	}
	
	public String getDefaultPayment()
	{
		return _defaultPayment;
	}
	
	public String getTipDataJSON()
	{
		return _tipDataJSON;
	}

	public String getInstallId()
	{
		return _installId;
	}
	
	public String getCity()
	{
		return _city;
	}

	public long getActivatedDTInMillis()
	{
		return _dtActivated;
	}
	
	public long getLastVersionCheckMillis()
	{
		return _dtLastAppVersionCheck;
	}
	
	public Calendar getActivatedDT()
	{
		// Each call builds a new Calendar in the default time zone; with the default of 0 it holds
		// the epoch, so callers check isActivated before showing it.
		Calendar dt = Calendar.getInstance();
		dt.setTimeInMillis(_dtActivated);
		return dt;
	}

	public boolean isActivated()
	{
		return _bActivated;
	}

	public boolean isOptedOut()
	{
		return _bOptedOut;
	}

	public boolean isToSAccepted()
	{
		return _bToSAccepted;
	}

	public boolean isPhoneVerified()
	{
		return _bPhoneVerified;
	}

	public boolean isProfileEntered()
	{
		return _bProfileEntered;
	}

	public boolean isSignupComplete()
	{
		return _bSignupComplete;
	}
	
	public boolean isCardsDeleted()
	{
		return _bCardsDeleted;
	}
	
	public boolean isDevicePhoneVerified()
	{
		return _bDevicePhoneVerified;
	}
	
	public boolean isRebrandMsgShown()
	{
		return _bRebrandMsgShown;
	}
	
	public void setCustomerId(String id)
	{
		_id = id;
	}

	public void setUserFirstName(String firstName)
	{
		_firstName = firstName;
	}

	public void setUserLastName(String lastName)
	{
		_lastName = lastName;
	}

	public void setUserPhone(String userPhone)
	{
		_phone = userPhone;
	}

	public void setUserEmail(String userEmail)
	{
		_email = userEmail;
	}

	public void setCCNbr(String ccNbr)
	{
		_ccNbr = ccNbr;
	}

	public void setCCType(String ccType)
	{
		_ccType = ccType;
	}

	public void setPromoCode(String promoCode)
	{
		_promoCode = promoCode;
	}
	
	public void setDefaultPayment(String defaultPayment)
	{
		_defaultPayment = defaultPayment;
	}

	public void setTipDataJSON(String tipDataJSON)
	{
		_tipDataJSON = tipDataJSON;
	}

	public void setInstallId(String installId)
	{
		_installId = installId;
	}

	public void setCity(String city)
	{
		_city = city;
	}

	public void setActivated(boolean bActivated)
	{
		_bActivated = bActivated;
	}

	public void setOptedOut(boolean bOptedOut)
	{
		_bOptedOut = bOptedOut;
	}

	public void setToSAccepted(boolean bAccepted)
	{
		_bToSAccepted = bAccepted;
	}

	public void setPhoneVerified(boolean bVerified)
	{
		_bPhoneVerified = bVerified;
	}

	public void setProfileEntered(boolean bEntered)
	{
		_bProfileEntered = bEntered;
	}

	public void setSignupComplete(boolean bComplete)
	{
		_bSignupComplete = bComplete;
	}

	public void setCardsDeleted(boolean bDeleted)
	{
		_bCardsDeleted = bDeleted;
	}
	
	public void setDevicePhoneVerified(boolean bVerified)
	{
		_bDevicePhoneVerified = bVerified;
	}
	
	public void setRebrandMsgShown(boolean bShown)
	{
		_bRebrandMsgShown = bShown;
	}
	
	public void setActivatedDT(long dt)
	{
		_dtActivated = dt;
	}
	
	public void setLastVersionCheck(long verInMillis)
	{
		_dtLastAppVersionCheck = verInMillis;
	}


	private String _id = "";
	private String _firstName = "";
	private String _lastName = "";
	private String _phone = "";
	/**
	 * The full number as given to setCCNbr; getRight5CcNbr derives the short form from it on each
	 * call.
	 */
	private String _ccNbr = "";
	private String _ccType = "";
	private String _email = "";
	private String _promoCode = "";
	private String _defaultPayment = "";
	private String _tipDataJSON = "";
	private String _installId = "";
	private String _city = "";
	/**
	 * _dtActivated is read as epoch milliseconds by getActivatedDT, so the default 0 stands for
	 * the epoch there.
	 */
	private long _dtActivated = 0;
	private long _dtLastAppVersionCheck = 0;
	private boolean _bActivated = false;
	private boolean _bOptedOut = false;
	private boolean _bToSAccepted = false;
	private boolean _bPhoneVerified = false;
	private boolean _bProfileEntered = false;
	private boolean _bSignupComplete = false;
	private boolean _bCardsDeleted = false;
	private boolean _bDevicePhoneVerified = false;
	private boolean _bRebrandMsgShown = false;

}

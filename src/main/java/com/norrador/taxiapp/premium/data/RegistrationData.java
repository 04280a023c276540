/*
 * Holds the details a user enters while registering (name, phone, email, card fields, zip code)
 * plus flags that track the phone-verification steps, and lets the whole object move between
 * Android components as a Parcelable. The public constructor starts every string at "" and every
 * flag at false. CREATOR rebuilds an instance through the private Parcel constructor, which reads
 * values back in exactly the order writeToParcel writes them. Callers fill and read the data only
 * through plain getters and setters, and nothing here checks or formats the values.
 */
package com.norrador.taxiapp.premium.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.norrador.taxiapp.premtest.Common;

public class RegistrationData implements Parcelable
{
    private String _userId;
    private String _firstName;
    private String _lastName;
    private String _phone;
    private String _email;
    private String _ccName;
    private String _ccNbr;
    private String _ccExp;
    private String _ccCVV;
    private String _zipCode;
    /**
     * Kept apart from _phone; nothing in this class links it to _phone or to _bPhoneVerified, so
     * callers keep the three consistent.
     */
    private String _verifiedPhone;
    private String _paymentNonce;
    private String _deviceData;
    private String _custId;
    private String _installId;
    private boolean _bPhoneVerified;
    private boolean _bAddCardSelected;
    private boolean _bCodeSent;
    private boolean _bDevicePhoneNbrSet;

    /**
     * Empty strings rather than null mean every getter returns "" until its setter is called, and
     * getFullName gives "" for a fresh object.
     */
    public RegistrationData()
    {
        _userId = "";
        _firstName = "";
        _lastName = "";
        _phone = "";
        _email = "";
        _ccName = "";
        _ccNbr = "";
        _ccExp = "";
        _ccCVV = "";
        _zipCode = "";
        _verifiedPhone = "";
        _paymentNonce = "";
        _deviceData = "";
        _custId = "";
        _installId = "";

        _bPhoneVerified = false;
        _bAddCardSelected = false;
        _bCodeSent = false;
        _bDevicePhoneNbrSet = false;
    }

    /**
     * Reads in the same sequence writeToParcel writes: eleven strings, then four ints turned into
     * flags. Reordering one side without the other shifts every later value into the wrong field.
     * If a read throws, the error is logged and the fields not yet read stay null or false.
     */
    private RegistrationData(Parcel in)
    {
        try
        {
            _userId = in.readString();
            _firstName = in.readString();
            _lastName = in.readString();
            _phone = in.readString();
            _email = in.readString();
            _ccName = in.readString();
            _ccNbr = in.readString();
            _ccExp = in.readString();
            _ccCVV = in.readString();
            _zipCode = in.readString();
            _verifiedPhone = in.readString();
            // Only exactly 1 maps to true; 0 or any other int gives false.
            _bPhoneVerified = (in.readInt() == 1);
            _bAddCardSelected = (in.readInt() == 1);
            _bCodeSent = (in.readInt() == 1);
            _bDevicePhoneNbrSet = (in.readInt() == 1);
        }
        catch (Exception e)
        {
            Common.logError(e, "RegistrationData(Parcel)");
        }
    }

    @Override
    public int describeContents()
    {
        // No file descriptors are written, so no special content flags are reported.
        return 0;
    }

    /**
     * Writes the strings first, then each flag as 1 or 0; this order is the contract with the
     * Parcel constructor. Errors are logged and swallowed, so a failed write leaves a partly
     * written parcel without telling the caller.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        try
        {
            dest.writeString(_userId);
            dest.writeString(_firstName);
            dest.writeString(_lastName);
            dest.writeString(_phone);
            dest.writeString(_email);
            dest.writeString(_ccName);
            dest.writeString(_ccNbr);
            dest.writeString(_ccExp);
            dest.writeString(_ccCVV);
            dest.writeString(_zipCode);
            dest.writeString(_verifiedPhone);
            if (_bPhoneVerified)
                dest.writeInt(1);
            else
                dest.writeInt(0);

            if (_bAddCardSelected)
                dest.writeInt(1);
            else
                dest.writeInt(0);

            if (_bCodeSent)
                dest.writeInt(1);
            else
                dest.writeInt(0);

            if (_bDevicePhoneNbrSet)
                dest.writeInt(1);
            else
                dest.writeInt(0);
        }
        catch (Exception e)
        {
            Common.logError(e, "RegistrationData.writeToParcel");
        }
    }

    /**
     * Android looks up this static field by name to rebuild instances from a parcel, so it must
     * stay public, static and named CREATOR.
     */
    public static final Parcelable.Creator<RegistrationData> CREATOR = new Parcelable.Creator<RegistrationData>()
    {
        public RegistrationData createFromParcel(Parcel in)
        {
            return new RegistrationData(in);
        }

        public RegistrationData[] newArray(int size)
        {
            return new RegistrationData[size];
        }
    };

    public String getUserId() { return _userId; }

    public String getFirstName() { return _firstName; }

    public String getLastName() { return _lastName; }

    /**
     * Joins first and last name with one space and trims the result, so a missing part leaves no
     * stray space: "Ann" and "" give "Ann", and both empty give "".
     */
    public String getFullName()
    {
        return (_firstName + " " + _lastName).trim();
    }

    public String getPhone() { return _phone; }

    public String getEmail() { return _email; }

    public String getCCName() { return _ccName; }

    public String getCCNumber() { return _ccNbr; }

    public String getCCExpDate() { return _ccExp; }

    public String getCCCVV() { return _ccCVV; }

    public String getZipCode() { return _zipCode; }

    public String getVerifiedPhone() { return _verifiedPhone; }

    public String getPaymentNonce() { return _paymentNonce; }

    public String getDeviceData() { return _deviceData; }

    public String getCustId() { return _custId; }

    public String getInstallId() { return _installId; }

    public boolean isPhoneVerified() { return _bPhoneVerified; }

    public boolean isAddCardSelected() { return _bAddCardSelected; }

    public boolean isCodeSent() { return _bCodeSent; }

    public boolean isDevicePhoneNbrSet() { return _bDevicePhoneNbrSet; }

    public void setUserId(String value)
    {
        _userId = value;
    }

    public void setFirstName(String value)
    {
        _firstName = value;
    }

    public void setLastName(String value)
    {
        _lastName = value;
    }

    public void setPhone(String value)
    {
        _phone = value;
    }

    public void setEmail(String value)
    {
        _email = value;
    }

    public void setCCName(String value)
    {
        _ccName = value;
    }

    public void setCCNumber(String value)
    {
        _ccNbr = value;
    }

    public void setCCExpDate(String value)
    {
        _ccExp = value;
    }

    public void setCCCVV(String value)
    {
        _ccCVV = value;
    }

    public void setZipCode(String value)
    {
        _zipCode = value;
    }

    public void setPaymentNonce(String value)
    {
        _paymentNonce = value;
    }

    public void setDeviceData(String value)
    {
        _deviceData = value;
    }

    public void setVerifiedPhone(String value)
    {
        _verifiedPhone = value;
    }

    public void setCustId(String custId)
    {
        _custId = custId;
    }

    public void setInstallId(String installId)
    {
        _installId = installId;
    }

    public void setPhoneVerified(boolean verified)
    {
        _bPhoneVerified = verified;

    }

    public void setAddCardSelected(boolean selected)
    {
        _bAddCardSelected = selected;
    }

    public void setCodeSent(boolean sent)
    {
        _bCodeSent = sent;
    }

    public void setDevicePhoneNbrSet(boolean set)
    {
        _bDevicePhoneNbrSet = set;
    }
}

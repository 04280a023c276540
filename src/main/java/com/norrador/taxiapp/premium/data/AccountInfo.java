/*
 * Holds a charge account's number, name, phone and site, and converts it to and from JSON, an
 * Android Parcel and a display string. The JSON form uses four keys shared by the JSON constructor
 * and toJSON and leaves out DatabaseId, so an account read from JSON has id 0. The Parcel form
 * carries all five fields in one fixed order that writeToParcel writes and the private Parcel
 * constructor reads back.
 */
package com.norrador.taxiapp.premium.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.norrador.taxiapp.premtest.Common;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountInfo implements Parcelable
{
    /**
     * getDefaultId puts this in front of the charge number, so charge number 123 gives "acct|123".
     */
    public static final String ID_PREFIX = "acct|";
    private static final String JSON_CHARGE_NBR = "chargeNbr";
    private static final String JSON_NAME = "name";
    private static final String JSON_PHONE = "phone";
    private static final String JSON_SITE = "site";

    public long DatabaseId;
    public String ChargeNbr;
    public String Name;
    public String PhoneNbr;
    public String Site;

    public AccountInfo()
    {
        DatabaseId = 0;
        ChargeNbr = "";
        Name = "";
        PhoneNbr = "";
        Site = "";
    }

    /**
     * optString gives an empty string for a missing key, so these fields are not null; DatabaseId
     * keeps its default 0.
     */
    public AccountInfo(JSONObject obj)
    {
        ChargeNbr = obj.optString(JSON_CHARGE_NBR);
        Name = obj.optString(JSON_NAME);
        PhoneNbr = obj.optString(JSON_PHONE);
        Site = obj.optString(JSON_SITE);
    }

    /**
     * Matches the whole address text exactly; any other value gives an empty site. ip must not be
     * null.
     */
    public static String getSiteByIP(String ip)
    {
        String site = "";

        if (ip.equals("203.0.113.36"))
            site = "ccsi";
        else if (ip.equals("192.168.198.11"))    //internal address
            site = "ccsi";
        else if (ip.equals("api.site-two.example"))
            site = "bnl";
        else if (ip.equals("203.0.113.148"))
            site = "tgi";

        return site;
    }

    public String getDefaultId()
    {
        return ID_PREFIX + ChargeNbr;
    }

    public JSONObject toJSON()
    {
        JSONObject obj = new JSONObject();

        try
        {
            obj.put(JSON_CHARGE_NBR, ChargeNbr);
            obj.put(JSON_NAME, Name);
            obj.put(JSON_PHONE, PhoneNbr);
            obj.put(JSON_SITE, Site);
        }
        catch (JSONException e)
        {
            Common.logError(e, "AccountInfo.toJSON");
        }

        return obj;
    }

    public String toString()
    {
        // Only Name is trimmed, and it must not be null.
        return String.format("%s (%s)", ChargeNbr, Name.trim());
    }

    //Parcelable implementation
    private AccountInfo(Parcel in)
    {
        try
        {
            // Reads must follow the order writeToParcel uses; if one fails the error is logged and
            // the later fields stay null or 0.
            DatabaseId = in.readLong();
            ChargeNbr = in.readString();
            Name = in.readString();
            PhoneNbr = in.readString();
            Site = in.readString();
        }
        catch (Exception e)
        {
            Common.logError(e, "AccountInfo(Parcel)");
        }
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        try
        {
            dest.writeLong(DatabaseId);
            dest.writeString(ChargeNbr);
            dest.writeString(Name);
            dest.writeString(PhoneNbr);
            dest.writeString(Site);
        }
        catch(Exception e)
        {
            Common.logError(e,"AccountInfo.writeToParcel");
        }
    }

    /**
     * Android uses this to rebuild accounts, and arrays of them, from parcels.
     */
    public static final Parcelable.Creator<AccountInfo> CREATOR = new Parcelable.Creator<AccountInfo>()
    {
        public AccountInfo createFromParcel(Parcel in) { return new AccountInfo(in); }

        public AccountInfo[] newArray(int size) { return new AccountInfo[size]; }
    };
}

/*
 * Gathers the customer, payment, tip and pickup-location details for a street hail and serializes
 * them into a JSONObject. Instances come only from createWithUserData, which copies the stored
 * user profile and the user's tip percent. FleetId, CabNbr, the coordinates and the address are
 * left for callers to fill, the address through setAddress, before toJSON is called.
 */
package com.norrador.taxiapp.premium.data;

import android.location.Address;

import com.norrador.taxiapp.premtest.Common;

import org.json.JSONObject;

public class StreetHailData
{
    public String BuildId;
    public String CustId;
    public String Email;
    public String FleetId;
    public String FirstName;
    public String LastName;
    public String Phone;
    public String PaymentToken;
    public String City;
    public String StreetAddr;
    public String State;
    public String Zip;
    public String TipPercent;
    public int CabNbr;
    public double Latitude;
    public double Longitude;
    public String ServerIp;


    /**
     * Private, so every instance goes through createWithUserData. Strings start as "" and the
     * numeric fields keep Java's default of 0.
     */
    private StreetHailData()
    {
        BuildId = "4MyCabFL";
        CustId = "";
        FleetId = "";
        FirstName = "";
        LastName = "";
        Email = "";
        Phone = "";
        PaymentToken = "";
        ServerIp = "";
        TipPercent = "";

        clearAddress();
    }

    public static StreetHailData createWithUserData(DBUserData user)
    {
        StreetHailData data = new StreetHailData();
        TipData tip = new TipData();

        data.CustId = user.getCustomerId();
        data.FirstName = user.getUserFirstName();
        data.LastName = user.getUserLastName();
        data.Email = user.getUserEmail();
        // Only the digits of the stored phone are kept, whatever formatting the profile holds.
        data.Phone = Common.getDigits(user.getUserPhone());
        data.PaymentToken = user.getDefaultPayment();

        // If the stored tip JSON is null or empty, parseJSON leaves TipPercent at "", and that is
        // what gets sent.
        tip.parseJSON(user.getTipDataJSON());
        data.TipPercent = tip.TipPercent;

        return data;
    }

    public void clearAddress()
    {
        StreetAddr = "";
        City = "";
        State = "";
        Zip = "";
    }

    public JSONObject toJSON()
    {
        JSONObject jObj = new JSONObject();

        try
        {
            jObj.put("BuildId", BuildId);
            jObj.put("CustId", CustId);
            jObj.put("Email", Email);
            jObj.put("FleetId", FleetId);
            jObj.put("FirstName", FirstName);
            jObj.put("LastName", LastName);
            jObj.put("Phone", Phone);
            jObj.put("PaymentToken", PaymentToken);
            // Platform is a constant and the only key not backed by a field.
            jObj.put("Platform", "android_premium");
            jObj.put("City", City);
            jObj.put("StreetAddr", StreetAddr);
            jObj.put("State", State);
            jObj.put("Zip", Zip);
            jObj.put("TipPercent", TipPercent);
            jObj.put("CabNbr", CabNbr);
            jObj.put("Latitude", Latitude);
            jObj.put("Longitude", Longitude);
        }
        catch (Exception e)
        {
            Common.logError(e, "BookTripData.toJSON");
        }

        return jObj;
    }

    /**
     * Sets City, State, StreetAddr and Zip together, and only when the Address has more than one
     * line and the city-state text splits on a comma into at least two parts; for example "Tampa,
     * FL" gives City "Tampa" and State "FL". Otherwise every address field keeps its earlier
     * value, so clearAddress is needed first to drop an old location.
     */
    public void setAddress(Address addr)
    {
        String temp;
        String[] cityState;

        if (addr.getMaxAddressLineIndex() > 0)
        {
            temp = Common.getCityState(addr);
            if (temp.length() > 0)
            {
                cityState = temp.split(",");
                if (cityState.length > 1)
                {
                    City = cityState[0].trim();
                    State = cityState[1].trim();
                    StreetAddr = addr.getAddressLine(0);
                    Zip = addr.getPostalCode();
                }
            }
        }
    }
}

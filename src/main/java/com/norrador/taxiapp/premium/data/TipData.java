/*
 * Holds a tip percent and a tip amount as strings and stores them as a small JSON object with the
 * keys tipPercent and tipAmount, both for saved data and for Parcelable transfer. writeToParcel
 * sends the toJSON output as a single string, and the Parcel constructor feeds that string back
 * through parseJSON. The JSON text is therefore the only parcel format.
 */
package com.norrador.taxiapp.premium.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.norrador.taxiapp.premtest.Common;

import org.json.JSONException;
import org.json.JSONObject;

public class TipData implements Parcelable
{
    private static final String JSON_PERCENT = "tipPercent";
    private static final String JSON_AMOUNT = "tipAmount";

    public String TipPercent;
    public String TipAmount;
    
    public TipData()
    {
        TipPercent = "";
        TipAmount = "";

    }

    /**
     * The fields are not preset here; if the parcel string is null or empty, parseJSON changes
     * nothing and both fields stay null.
     */
    protected TipData(Parcel in)
    {
        String data = in.readString();
        parseJSON(data);
    }

    /**
     * Null or empty input is ignored and the current values are kept. A missing key sets that
     * field to "" through optString. Malformed JSON throws before any field is set, so it is
     * logged and both fields stay as they were.
     */
    public void parseJSON(String data)
    {
        JSONObject obj;

        try
        {
            if (data != null && data.length() > 0)
            {
                obj = new JSONObject(data);
                TipPercent = obj.optString(JSON_PERCENT);
                TipAmount = obj.optString(JSON_AMOUNT);
            }
        }
        catch (JSONException e)
        {
            Common.logError(e, "TipData.parseJSON");
        }
    }

    public String toJSON()
    {
        JSONObject obj = new JSONObject();

        try
        {
            obj.put(JSON_PERCENT, TipPercent);
            obj.put(JSON_AMOUNT, TipAmount);
        }
        catch (JSONException e)
        {
            Common.logError(e, "TipData.toJSON");
        }

        return obj.toString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(toJSON());
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    public static final Creator<TipData> CREATOR = new Creator<TipData>()
    {
        @Override
        public TipData createFromParcel(Parcel in)
        {
            return new TipData(in);
        }

        @Override
        public TipData[] newArray(int size)
        {
            return new TipData[size];
        }
    };
}

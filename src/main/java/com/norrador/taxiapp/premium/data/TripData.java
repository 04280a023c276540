/*
 * Parses the server's reply to a trip booking into read-only fields and builds the confirmation
 * text shown to the user. parseData fills every value from one JSON object, including an optional
 * list of account questions. getTripConfirmationMsg later combines the trip number, the company
 * phone and the surcharge into one of two message templates. There are no setters, so every value
 * comes from parseData.
 */
package com.norrador.taxiapp.premium.data;

import com.norrador.taxiapp.premtest.Common;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class TripData
{
    private static final String RESP_SUCCESS = "Success";
    private static final String RESP_HAS_QUESTION = "HasQuestion";
    private static final String RESP_QUESTION = "Question";
    private static final String RESP_ERR_MSG = "ErrorMessage";
    private static final String RESP_COMPANY = "Company";
    private static final String RESP_PHONE_NBR = "PhoneNumber";
    private static final String RESP_DEFAULT_TIP = "DefaultTip";
    private static final String RESP_TRIP_NBR = "ConfirmationNumber";
    private static final String RESP_UPDATE_FREQ = "VehicleLocationUpdateFreq";
    private static final String RESP_ACCOUNT_QUESTIONS = "AccountQuestions";
    private static final String RESP_SURCHARGE = "Surcharge";
    /**
     * The second template adds the surcharge as a dollar amount with two decimals; the first has
     * only string slots.
     */
    private static final String TRIP_CONFIRM_MSG = "Your booking is confirmed. Confirmation #: %s. Please call %s if you need further assistance.";
    private static final String TRIP_CONFIRM_MSG_SURCHARGE = "Your booking is confirmed. Confirmation #: %s. A surcharge of $%.2f will be added for the type of vehicle you requested. Please call %s if you need further assistance.";


    private boolean _bSuccess = false;
    private boolean _bHasQuestion = false;
    private String _question = "";
    private String _errorMsg = "";
    private String _company = "";
    private String _companyPhone = "";
    private String _defaultTip = "";

    private double _surcharge;
    private int _tripNbr;
    private int _updateFreq;

    /**
     * Stays null unless the reply contains an AccountQuestions array; an empty array gives an
     * empty list, so callers must tell null from empty.
     */
    private ArrayList<String> _accountQuestions = null;

    /**
     * Always returns a TripData. On unparseable text the error is logged and the defaults come
     * back: not successful, empty strings, zero numbers and no question list. Each key is
     * optional, so a partial reply fills only what it has.
     */
    public static TripData parseData(String strData)
    {
        TripData trip = new TripData();
        JSONObject jsonObj;
        JSONArray jArray;
        int i;
        int count;

        try
        {
            jsonObj = new JSONObject(strData);
            trip._bSuccess = jsonObj.optBoolean(RESP_SUCCESS);
            trip._bHasQuestion = jsonObj.optBoolean(RESP_HAS_QUESTION);
            trip._question = jsonObj.optString(RESP_QUESTION);
            trip._errorMsg = jsonObj.optString(RESP_ERR_MSG);
            trip._company = jsonObj.optString(RESP_COMPANY);
            trip._companyPhone = jsonObj.optString(RESP_PHONE_NBR);
            trip._defaultTip = jsonObj.optString(RESP_DEFAULT_TIP);
            // optInt gives 0 when the key is absent, so 0 also means no trip number was sent.
            trip._tripNbr = jsonObj.optInt(RESP_TRIP_NBR);
            trip._updateFreq = jsonObj.optInt(RESP_UPDATE_FREQ);
            trip._surcharge = jsonObj.optDouble(RESP_SURCHARGE, 0);           // Default: 0.0

            // optJSONArray returns null both when the key is absent and when its value is not an
            // array.
            jArray = jsonObj.optJSONArray(RESP_ACCOUNT_QUESTIONS);
            if (jArray != null)
            {
                trip._accountQuestions = new ArrayList<>();
                count = jArray.length();
                for (i = 0; i < count; i++)
                {
                    // The questions are read last, so if one element fails, every scalar field is
                    // already set and the list keeps the questions read so far.
                    trip._accountQuestions.add(jArray.getString(i));
                }
            }
        }
        catch (Exception e)
        {
            Common.logError(e, "TripData.parseData");
        }

        return trip;
    }

    public String getQuestion()
    {
        return this._question;
    }

    public String getErrorMsg()
    {
        return this._errorMsg;
    }

    public String getCompany()
    {
        return this._company;
    }

    public String getCompanyPhone()
    {
        return this._companyPhone;
    }

    public String getDefaultTip()
    {
        return this._defaultTip;
    }

    /**
     * Uses the surcharge template only for a positive surcharge, formatted in the US locale so the
     * amount always has a dot decimal; for example 7.5 becomes "$7.50". A zero or negative
     * surcharge picks the plain template. The trip number and phone pass through the Common
     * formatters before they are inserted.
     */
    public String getTripConfirmationMsg()
    {
        if (_surcharge > 0)
        {
            return String.format(Locale.US, TripData.TRIP_CONFIRM_MSG_SURCHARGE, Common.formatTripNbr(_tripNbr), _surcharge, Common.formatPhoneNbr(_companyPhone));
        }

        return String.format(TripData.TRIP_CONFIRM_MSG, Common.formatTripNbr(_tripNbr), Common.formatPhoneNbr(_companyPhone));
    }

    /**
     * May be null (see _accountQuestions), and when present it is the live list, not a copy.
     */
    public ArrayList<String> getAccountQuestions()
    {
        return this._accountQuestions;
    }

    public int getTripNbr()
    {
        return this._tripNbr;
    }

    public int getUpdateFrequency()
    {
        return this._updateFreq;
    }

    public boolean isSuccess()
    {
        return this._bSuccess;
    }

    public boolean hasQuestion()
    {
        return this._bHasQuestion;
    }
}

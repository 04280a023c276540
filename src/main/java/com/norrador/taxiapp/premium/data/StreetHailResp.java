/*
 * Parses the server's reply to a street hail request into a success flag, an error message and a
 * UUID. Missing keys or unparseable text leave the defaults false, "" and "". A failed parse
 * therefore looks like an unsuccessful reply with no message.
 */
package com.norrador.taxiapp.premium.data;

import com.norrador.taxiapp.premtest.Common;

import org.json.JSONObject;

public class StreetHailResp
{
    private static final String JSON_SUCCESS = "Success";
    private static final String JSON_ERROR_MSG = "ErrorMsg";
    private static final String JSON_UUID = "UUID";

    public boolean Success = false;
    public String ErrorMsg = "";
    public String UUID = "";

    private StreetHailResp()
    {}

    public static StreetHailResp parseData(String data)
    {
        StreetHailResp resp = new StreetHailResp();
        JSONObject jsonObj;

        try
        {
            jsonObj = new JSONObject(data);
            resp.Success = jsonObj.optBoolean(JSON_SUCCESS);
            resp.ErrorMsg = jsonObj.optString(JSON_ERROR_MSG);
            resp.UUID = jsonObj.optString(JSON_UUID);
        }
        catch (Exception e)
        {
            Common.logError(e, "StreetHailResp.parseData");
        }

        return resp;
    }
}

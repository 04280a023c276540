/*
 * Reads a web service reply that carries only a success flag and an error message. parseData never
 * returns null, and on invalid JSON the result reports failure with an empty message.
 */
package com.norrador.taxiapp.premium.data;

import com.norrador.taxiapp.premtest.Common;

import org.json.JSONObject;

public class WSGenericRespData {
	//RESPONSE DATA FIELDS
	private static final String JSON_SUCCESS = "Success";
	private static final String JSON_ERROR_MSG = "ErrorMessage";

	//Data Fields
	private boolean _bSuccess = false;
	private String _errMsg = "";
	
	private WSGenericRespData() {
		
	}

	public static WSGenericRespData parseData(String data) {
		WSGenericRespData resp = new WSGenericRespData();
		
		try {
			JSONObject obj = new JSONObject(data);
			// An absent Success key also reads as false.
			resp._bSuccess = obj.optBoolean(JSON_SUCCESS);
			resp._errMsg = obj.optString(JSON_ERROR_MSG);
		} catch (Exception e) {
			Common.logError(e, "WSGenericRespData.parseData");
		}
		
		return resp;
	}
	
	public String getErrorMsg() {
		return _errMsg;
	}
	
	public boolean isSuccess() {
		return _bSuccess;
	}
}

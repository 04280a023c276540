/*
 * Holds one stored payment card entry as public strings: a token, cardholder name, card number,
 * expiry, card type and nickname. An entry is built empty, copied from another entry, read from
 * JSON, or rebuilt from a Parcel, and goes back out through toJSON or writeToParcel, which reuse
 * the same tag names and field order.
 */
package com.norrador.taxiapp.premium.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.norrador.taxiapp.premtest.Common;

import org.json.JSONException;
import org.json.JSONObject;

public class DBCCInfo implements Parcelable 
{
	//json tags
	private static final String JSON_TOKEN = "token";
	private static final String JSON_NAME = "name";
	private static final String JSON_NUMBER = "number";
	private static final String JSON_EXP = "expDate";
	private static final String JSON_TYPE = "type";
	private static final String JSON_NICKNAME = "nickname";
	
	public String Token;
	public String CCName;
	public String CCNbr;
	public String CCExp;
	public String CCType;
	public String NickName; 
	
	public DBCCInfo()
	{
		Token = "";
		CCName = "";
		CCNbr = "";
		CCExp = "";
		CCType = "";
		NickName = "";
	}
	
	/**
	 * Copies each string reference from the given entry, which must not be null.
	 */
	public DBCCInfo(DBCCInfo copyInfo)
	{
		Token = copyInfo.Token;
		CCName = copyInfo.CCName;
		CCNbr = copyInfo.CCNbr;
		CCExp = copyInfo.CCExp;
		CCType = copyInfo.CCType;
		NickName = copyInfo.NickName;
	}
	
	/**
	 * optString returns an empty string for a missing tag, so a missing key leaves that field
	 * empty here rather than throwing.
	 */
	public DBCCInfo(JSONObject obj)
	{
		Token = obj.optString(JSON_TOKEN);
		CCName = obj.optString(JSON_NAME);
		CCNbr = obj.optString(JSON_NUMBER);
		CCExp = obj.optString(JSON_EXP); 
		CCType = obj.optString(JSON_TYPE);
		NickName = obj.optString(JSON_NICKNAME);
	}
	
	public static final Parcelable.Creator<DBCCInfo> CREATOR = new Parcelable.Creator<DBCCInfo>()
	{
		public DBCCInfo createFromParcel(Parcel in)
		{
			return new DBCCInfo(in);
		}

		public DBCCInfo[] newArray(int size)
		{
			return new DBCCInfo[size];
		}
	};
	
	/**
	 * Reads in the same order writeToParcel writes; the two must change together or every later
	 * field is shifted.
	 */
	private DBCCInfo(Parcel in)
	{
		try
		{
			Token = in.readString();
			CCName = in.readString();
			CCNbr = in.readString();
			CCExp = in.readString();
			CCType = in.readString();
			NickName = in.readString();
		}
		catch(Exception ex)
		{
			Common.logError(ex, "DBCCInfo(Parcel)");
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		try
		{
			dest.writeString(Token);
			dest.writeString(CCName);
			dest.writeString(CCNbr);
			dest.writeString(CCExp);
			dest.writeString(CCType);
			dest.writeString(NickName);
		}
		catch(Exception ex)
		{
			Common.logError(ex, "DBCCInfo.writeToParcel");
		}
	}
	
	/**
	 * Writes every field under the tags the JSON constructor reads, so for non-null fields new
	 * DBCCInfo(toJSON()) gives back the same strings.
	 */
	public JSONObject toJSON()
	{
		JSONObject obj = new JSONObject();
		
		try
		{
			obj.put(JSON_NAME, CCName);
			obj.put(JSON_NUMBER, CCNbr);
			obj.put(JSON_EXP, CCExp);
			obj.put(JSON_TYPE, CCType);
			obj.put(JSON_TOKEN, Token);
			obj.put(JSON_NICKNAME, NickName);
		}
		catch (JSONException e)
		{
			Common.logError(e, "DBCCInfo.toJSON");
		}
		
		return obj;
	}
	
	/**
	 * Shows the card number alone, or followed by the nickname in parentheses when one is set, so
	 * nickname "Work" gives "<number> (Work)".
	 */
	@Override
	public String toString()
	{
		return NickName.length() > 0 ? String.format("%s (%s)", CCNbr, NickName) : CCNbr;
	}
}

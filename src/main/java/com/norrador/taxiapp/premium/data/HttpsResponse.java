/*
 * Holds the outcome of a server call: a success flag, an error message, and customer, payment and
 * card details. parseXML reads these from the children of a WS_RESPONSE element. parseJSON first
 * takes the text of a "string" element out of XML and then reads the same values from the JSON
 * inside it. Both paths share readTag, and both report any failure by clearing success and setting
 * a fixed error message, so callers check getSuccess and getErrorMsg instead of catching
 * exceptions.
 */
package com.norrador.taxiapp.premium.data;

import android.util.Xml;

import com.norrador.taxiapp.premtest.Common;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class HttpsResponse
{
	private boolean			_bSuccess;
	private String			_error;
	private String			_customerId;
	private String			_paymentId;
	private String			_cardNbr;
	private String			_cardType;
	
	private static final String XML_TAG_ROOT    = "WS_RESPONSE";
	private static final String XML_TAG_SUCCESS = "success";
	private static final String XML_TAG_ERROR   = "errorMsg";
    private static final String XML_TAG_CUST_ID = "customerId";
	private static final String XML_TAG_CARD_NBR = "cardNbr";
	private static final String XML_TAG_CARD_TYPE = "cardType";

	// JSON tags
	private static final String JSON_SUCCESS 	= "Success";
	private static final String JSON_ERROR    	= "ErrorMsg";
	private static final String JSON_CUST_ID  	= "CustomerId";
	private static final String JSON_PAYMENT_ID = "PaymentId";
	private static final String JSON_CARD_NBR 	= "CardNbr";
	private static final String JSON_CARD_TYPE	= "CardType";
	

	public HttpsResponse()
	{
		_bSuccess = false;
		_error = "";
        _customerId = "";
		_paymentId = "";
		_cardNbr = "";
		_cardType = "";
	}
	
	public void parseJSON(InputStream is)
	{
		try
		{
			// The JSON is embedded in the XML, so extract it first
			String data = getXMLRootValue(is, "string");
			
			JSONObject jObj = new JSONObject(data);
			
			_bSuccess = jObj.optBoolean(JSON_SUCCESS);
			_error = jObj.optString(JSON_ERROR);
			_customerId = jObj.optString(JSON_CUST_ID);
			_paymentId = jObj.optString(JSON_PAYMENT_ID);
			_cardNbr = jObj.optString(JSON_CARD_NBR);
			_cardType = jObj.optString(JSON_CARD_TYPE);
			
		}
		catch(Exception e)
		{
			// When the input has no "string" element, the extracted text is "". The JSONObject
			// constructor rejects that, so this case also ends up here.
			_bSuccess = false;
			_error = "Failed to parse response from server.";
			Common.logError(e, "HttpsResponse.parseJSON");
		}
	}

	public void parseXML(InputStream is)
	{
		try
		{
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(is, null);
			parser.nextTag(); // enter the root tag
			
			// Throws if the first element is not WS_RESPONSE, and the catch turns that into the
			// generic failure.
			parser.require(XmlPullParser.START_TAG, null, XML_TAG_ROOT);
			
			// readTag consumes each known child through its end tag; other children are passed over
			// up to the end of the document.
			while (parser.next() != XmlPullParser.END_DOCUMENT)
			{
				if (parser.getEventType() == XmlPullParser.START_TAG)
				{
					// No payment ID is read on this path, so getPaymentId keeps whatever value the
					// object already held.
					String name = parser.getName();
					
					if (name.equals(XML_TAG_SUCCESS))
					{
						String val = readTag(parser, XML_TAG_SUCCESS);
						
						// Only the exact text "true" sets success. Nothing in this loop sets it
						// back to false, so otherwise the flag keeps its earlier value.
						if (val.equals("true"))
							_bSuccess = true;
					}
					else if (name.equals(XML_TAG_ERROR))
					{
						_error = readTag(parser, XML_TAG_ERROR);
					}
					else if (name.equals(XML_TAG_CUST_ID))
					{
                        _customerId = readTag(parser, XML_TAG_CUST_ID);
					}
					else if (name.equals(XML_TAG_CARD_NBR))
					{
						_cardNbr = readTag(parser, XML_TAG_CARD_NBR);
					}
					else if (name.equals(XML_TAG_CARD_TYPE))
					{
						_cardType = readTag(parser, XML_TAG_CARD_TYPE);
					}
				}
			}
			
		}
		catch(Exception e)
		{
			_bSuccess = false;
			_error = "Failed to parse response from server.";
			Common.logError(e, "HttpsResponse.parseXML");
		}
	}
	
	/**
	 * Scans the whole document rather than just the root, and returns the text of the last element
	 * named rootName, or "" if there is none.
	 */
	private String getXMLRootValue(InputStream is, String rootName) throws XmlPullParserException, IOException
	{
		String value = "";
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(is, null);
		
		while (parser.next() != XmlPullParser.END_DOCUMENT)
		{
			if (parser.getEventType() == XmlPullParser.START_TAG)
			{
				String name = parser.getName();
				
				if (name.equals(rootName))
					value = readTag(parser, rootName);
			}
		}
		
		return value;
	}
	
	public void readError(InputStream is)
	{
		try
		{
			if (is != null)
			{
				// The \\A delimiter matches only at the start of input, so the next token is the
				// entire stream; an empty stream logs an empty status.
				Scanner s = new Scanner(is).useDelimiter("\\A");
				
				String status = s.hasNext() ? s.next() : "";
				
				Common.logMessage("Https error: " + status);
			}
		}
		catch(Exception e)
		{
			Common.logError(e, "HttpsResponse.readError");
		}
	}
	
	private String readTag(XmlPullParser parser, String tag) throws XmlPullParserException, IOException
	{
		String text = "";
		
		// Expects the parser to be on the tag's start. If the next event is text, it is captured
		// and nextTag moves to the end tag; an empty element goes straight to its end and yields
		// "". A nested element makes a require call fail and throws.
		parser.require(XmlPullParser.START_TAG, null, tag);
		
		if (parser.next() == XmlPullParser.TEXT)
		{
			text = parser.getText();
			parser.nextTag();
		}
		
		parser.require(XmlPullParser.END_TAG, null, tag);
		
		return text;
	}
	
	public boolean getSuccess() { return _bSuccess; }
	public String getErrorMsg() { return _error; }
    public String getCustomerId() { return _customerId; }
	public String getPaymentId() { return _paymentId; }
	public String getCardNbr() { return _cardNbr; }
	public String getCardType() { return _cardType; }

	public void setSuccess(boolean b) { _bSuccess = b; }
	public void setErrorMsg(String msg) { _error = msg; }
}

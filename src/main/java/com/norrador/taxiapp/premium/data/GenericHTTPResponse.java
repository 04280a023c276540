/*
 * Wraps an HTTP body read as text, together with two flags that say whether the read timed out or
 * the socket was closed. Instances come only from inputToText or getErrorInstance.
 */
package com.norrador.taxiapp.premium.data;

import com.norrador.taxiapp.premtest.Common;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.util.Locale;

public class GenericHTTPResponse
{
	public boolean TimedOut = false;
	public boolean SocketClosed = false;
	public String  ResponseText = "";
	
	private GenericHTTPResponse()
	{
	}
	
	public static GenericHTTPResponse inputToText(InputStream input)
	{
		GenericHTTPResponse resp = new GenericHTTPResponse();
		
		try
		{
			BufferedReader br = new BufferedReader(new InputStreamReader(input));
			StringBuilder sb = new StringBuilder();

			String temp;
			// readLine strips line endings and nothing adds them back, so a multi-line body comes
			// out as one joined string.
			while ((temp = br.readLine()) != null)
			{
				sb.append(temp);
			}

			br.close();
			
			// On a read failure this is skipped, leaving "" with the flags telling why.
			resp.ResponseText = sb.toString();
		}
		catch(Exception e)
		{
			resp.TimedOut = (e instanceof SocketTimeoutException);
			// Lower-casing with Locale.US keeps this match independent of the device's language
			// settings.
			resp.SocketClosed = (e.getMessage() != null) && e.getMessage().toLowerCase(Locale.US).contains("socket closed");
			Common.logError(e, "GenericHTTPResponse.inputToText");
		}
		
		return resp;
	}
	
	public static GenericHTTPResponse getErrorInstance(boolean bTimedOut, boolean bSocketClosed)
	{
		GenericHTTPResponse resp = new GenericHTTPResponse();
		resp.TimedOut = bTimedOut;
		resp.SocketClosed = bSocketClosed;
		return resp;
	}

}

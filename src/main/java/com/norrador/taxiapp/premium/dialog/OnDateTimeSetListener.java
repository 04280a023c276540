/*
 * Callback that receives a chosen pickup time and the id of its dialog.
 */
package com.norrador.taxiapp.premium.dialog;

import java.util.Calendar;

public interface OnDateTimeSetListener
{
	void onDateTimeSet(int dialogID, Calendar pickupTime);
}

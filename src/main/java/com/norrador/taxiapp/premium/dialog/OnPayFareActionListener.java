/*
 * Callback for the fare payment dialog, where action is ACTION_PAY or ACTION_COUPON and payment
 * details come with it.
 */
package com.norrador.taxiapp.premium.dialog;

import com.norrador.taxiapp.premium.data.PaymentInfo;

public interface OnPayFareActionListener {
	public static final int ACTION_PAY = 0;
	public static final int ACTION_COUPON = 1;
	
	public void onPayFareAction(int action, int dialogId, PaymentInfo paymentInfo);
}

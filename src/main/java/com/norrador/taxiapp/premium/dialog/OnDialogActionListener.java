/*
 * Callback for dialog outcomes, passing the dialog id, one of the ACTION_ codes below, and an
 * integer value.
 */
package com.norrador.taxiapp.premium.dialog;

public interface OnDialogActionListener {
	public static final int ACTION_OK = 0;
	public static final int ACTION_CANCEL = 1;
	public static final int ACTION_BACK = 2;
	public static final int ACTION_OPTION_SELECTED = 3;
	public static final int ACTION_EXTRA_BTN = 4;
	
	public void onDialogAction(int dialogId, int action, int value);
}

/*
 * Delivers the text entered in an input dialog, keyed by dialog id.
 */
package com.norrador.taxiapp.premium.dialog;

public interface OnInputDialogDoneListener {
	public void onInputDialogDone(int dialogId, String text);
}

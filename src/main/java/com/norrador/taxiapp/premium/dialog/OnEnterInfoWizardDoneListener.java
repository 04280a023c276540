/*
 * Reports a finished entry wizard by its dialog id, along with the strings it collected.
 */
package com.norrador.taxiapp.premium.dialog;

public interface OnEnterInfoWizardDoneListener {
	void enterInfoWizardDone(int dialogId, String[] data);
}

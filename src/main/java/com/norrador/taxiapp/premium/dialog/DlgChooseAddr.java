/*
 * Shows a single-choice list of address strings with OK, Cancel and an optional expand-search
 * button, and tells the hosting activity which entry was confirmed. getInstance fills the
 * arguments bundle with defaults, addOption, setExpandSearchBtnVisible and the setTitle overloads
 * edit that bundle, and onCreateDialog reads it back, so the setters take effect only when called
 * before the dialog is built. The checked row is tracked in _itemSelected and reported through
 * OnDialogActionListener with the id given to getInstance.
 */
package com.norrador.taxiapp.premium.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.norrador.taxiapp.bnl.R;

import java.util.ArrayList;

public class DlgChooseAddr extends DialogFragment implements DialogInterface.OnClickListener
{
	// Argument constants
	private static final String ARG_DLG_ID = "dlgId";
	private static final String ARG_OPTION_LIST = "optionList";
	private static final String ARG_BTN_EXPAND_VISIBLE = "expandVisible";
	private static final String ARG_TITLE_ID = "titleId";
	private static final String ARG_TITLE_TXT = "titleTxt";
	
	
	// Member variables
	private int _itemSelected;
	
	
	// Factory
	public static DlgChooseAddr getInstance(int id) {
		DlgChooseAddr dlg = new DlgChooseAddr();
		
		Bundle args = new Bundle();
		args.putInt(ARG_DLG_ID, id);
		args.putStringArrayList(ARG_OPTION_LIST, new ArrayList<String>());
		args.putBoolean(ARG_BTN_EXPAND_VISIBLE, false);
		args.putInt(ARG_TITLE_ID, 0);
		args.putString(ARG_TITLE_TXT, null);
		dlg.setArguments(args);
		
		return dlg;
	}
	
	
	// Methods
	public void addOption(String txt) {
		Bundle args = this.getArguments();
		// Options keep the order of the calls, which becomes the row order and the index reported
		// on OK.
		ArrayList<String> list = args.getStringArrayList(ARG_OPTION_LIST);
		list.add(txt);
		args.putStringArrayList(ARG_OPTION_LIST, list);
		this.setArguments(args);
	}
	
	
	public void setExpandSearchBtnVisible(boolean bVisible) {
		Bundle args = this.getArguments();
		args.putBoolean(ARG_BTN_EXPAND_VISIBLE, bVisible);
		this.setArguments(args);
	}
	
	
	public void setTitle(int titleId) {
		Bundle args = this.getArguments();
		args.putInt(ARG_TITLE_ID, titleId);
		this.setArguments(args);
	}
	
	
	public void setTitle(String title) {
		Bundle args = this.getArguments();
		args.putString(ARG_TITLE_TXT, title);
		this.setArguments(args);
	}
	
	
	
	// Lifecycle
	public DlgChooseAddr() {
	}
	
	
	
	// Event handlers
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        
		// Init
		Bundle args = this.getArguments();
		// Title text wins over a title resource id, which wins over the default string. An id of 0
		// counts as unset.
		String title = args.getString(ARG_TITLE_TXT);
		int titleId = args.getInt(ARG_TITLE_ID);
		ArrayList<String> list = args.getStringArrayList(ARG_OPTION_LIST);
		boolean bExpandBtn = args.getBoolean(ARG_BTN_EXPAND_VISIBLE);
		
		// SET DIALOG CONTENT
		if (title != null) builder.setTitle(title);
		else if (titleId > 0) builder.setTitle(titleId);
		else builder.setTitle(R.string.dlg_title_choose_addr);
		
		// The first row starts checked, so OK without a tap reports index 0, even when no options
		// were added.
		_itemSelected = 0;
		builder.setSingleChoiceItems(list.toArray(new String[list.size()]), _itemSelected, this);
		
		// Button - OK
		builder.setPositiveButton(android.R.string.ok, this);
		
		// Button - CANCEL
		builder.setNegativeButton(R.string.btn_cancel, this);
		
		// Button - (An alternate solution when matched addresses are not listed)
		if (bExpandBtn) builder.setNeutralButton(R.string.btn_expand_search, this);
		
		// Done
        return builder.create();
	}

	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// List rows arrive with which set to their index (0 and up), while the dialog buttons use
		// negative constants, so this test separates row taps from button presses. Cancel matches
		// no branch, so it only closes the dialog and sends no callback.
		if (which >= 0) {
			// Item is selected
			_itemSelected = which;
		}
		else if (which == DialogInterface.BUTTON_POSITIVE) {
			// OK
			try {
				// A failed cast or a missing activity is swallowed, and in that case no selection
				// is reported.
				int id = getArguments().getInt(ARG_DLG_ID);
				OnDialogActionListener listener = (OnDialogActionListener)getActivity();
				listener.onDialogAction(id, OnDialogActionListener.ACTION_OPTION_SELECTED, _itemSelected);
			} catch (Exception e) {
			}
		}
		else if (which == DialogInterface.BUTTON_NEUTRAL) {
			// EXPAND Search
			try {
				int id = getArguments().getInt(ARG_DLG_ID);
				OnDialogActionListener listener = (OnDialogActionListener)getActivity();
				listener.onDialogAction(id, OnDialogActionListener.ACTION_EXTRA_BTN, 0);
			} catch (Exception e) {
			}
		}
	}
}

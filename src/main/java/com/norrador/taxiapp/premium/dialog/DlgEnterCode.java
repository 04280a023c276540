/*
 * Collects a four-character code through a hidden EditText while four labels show each typed
 * character in its own box. A text watcher mirrors the hidden field into the labels and enables
 * Verify only once four characters are in. Verify hands the typed text to the activity's
 * OnInputDialogDoneListener with the id from getInstance, and Cancel only closes the dialog.
 */
package com.norrador.taxiapp.premium.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.norrador.taxiapp.bnl.R;

public class DlgEnterCode extends DialogFragment implements View.OnClickListener
{
	// Argument constants
	private static final String ARG_DLG_ID = "dlgId";
	
	// Member variables
	private TextView _lblDigit1;
	/**
	 * The label fields 1 to 4 mirror the characters of _txtHidden at positions 0 to 3.
	 */
	private TextView _lblDigit2;
	private TextView _lblDigit3;
	private TextView _lblDigit4;
	private EditText _txtHidden;
	private Button _btnVerify;
	
	
	// Factory
	public static DlgEnterCode getInstance(int id) {
		DlgEnterCode dlg = new DlgEnterCode();
		
		Bundle args = new Bundle();
		args.putInt(ARG_DLG_ID, id);
		dlg.setArguments(args);
		
		return dlg;
	}
	
	
	// Lifecycle
	public DlgEnterCode() {
	}
	
	
	@SuppressLint("InflateParams")
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    
	    // Get layout inflater for custom view
	    LayoutInflater inflater = getActivity().getLayoutInflater();
	    
	    // Inflate layout
	    View v = inflater.inflate(R.layout.dlg_enter_code, null);

	    // Init.
	    _lblDigit1 = (TextView)v.findViewById(R.id.txtDigit1);
	    _lblDigit2 = (TextView)v.findViewById(R.id.txtDigit2);
	    _lblDigit3 = (TextView)v.findViewById(R.id.txtDigit3);
	    _lblDigit4 = (TextView)v.findViewById(R.id.txtDigit4);
	    _txtHidden = (EditText)v.findViewById(R.id.txtHiddenCode);
	    _btnVerify = (Button)v.findViewById(R.id.btnVerify);
	    // The labels start blank, so the boxes show nothing until input arrives.
	    _lblDigit1.setText("");
	    _lblDigit2.setText("");
	    _lblDigit3.setText("");
	    _lblDigit4.setText("");
	    
		// Set event handlers
		v.findViewById(R.id.layoutPlaceHolders).setOnClickListener(this);
		v.findViewById(R.id.btnCancel).setOnClickListener(this);
		_btnVerify.setOnClickListener(this);
		_txtHidden.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Update UI for entering code or erasing code
				if (count > 0) {
					// Entering
					switch(s.length())
					{
					case 1:
						_lblDigit1.setText(String.valueOf(s.charAt(0)));
						break;
					case 2:
						_lblDigit2.setText(String.valueOf(s.charAt(1)));
						break;
					case 3:
						_lblDigit3.setText(String.valueOf(s.charAt(2)));
						break;
					case 4:
						_lblDigit4.setText(String.valueOf(s.charAt(3)));
						// Verify is enabled only when the fourth character lands. Lengths above
						// four change no box.
						_btnVerify.setEnabled(true);
						break;
					default:
						break;
					}
				}
				else {
					// Erasing
					_btnVerify.setEnabled(false);
					// After a deletion the length points one past the last kept character, so
					// going from 4 characters to 3 clears box 4. Any deletion disables Verify.
					switch(s.length())
					{
					case 0:
						_lblDigit1.setText("");
						break;
					case 1:
						_lblDigit2.setText("");
						break;
					case 2:
						_lblDigit3.setText("");
						break;
					case 3:
						_lblDigit4.setText("");
						break;
					default:
						break;
					}
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// Ignore this
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Ignore this
			}
		});
		
		// Set dialog layout and show
		builder.setView(v);
		AlertDialog dlg = builder.create();
		// Asks for the soft keyboard to be shown as soon as the dialog window opens.
		dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);		
		return dlg;
	}
	
	
	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
		case R.id.layoutPlaceHolders:
			// Tapping the boxes refocuses the hidden field and reopens the keyboard, since the
			// labels themselves take no input.
			_txtHidden.requestFocus();
			InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(_txtHidden, InputMethodManager.SHOW_IMPLICIT);
			break;
		case R.id.btnVerify:
			try {
				int id = this.getArguments().getInt(ARG_DLG_ID);
				OnInputDialogDoneListener listener = (OnInputDialogDoneListener)this.getActivity();
				// The dialog stays open after Verify. Only Cancel dismisses it here, and Cancel
				// sends no callback.
				listener.onInputDialogDone(id, _txtHidden.getText().toString());
			} catch (Exception e) {
			}
			break;
		case R.id.btnCancel:
			this.dismiss();
			break;
		}
	}
}

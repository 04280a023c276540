/*
 * Collects a tip as either a percentage or a dollar amount. An input filter checks and reformats
 * each edit, and Set passes the final text to the activity's OnTipAmountSetListener. For a trip
 * tip, percent and dollar toggle buttons are shown with percent selected. Otherwise the toggles
 * are hidden, the button fields stay null, and the input is treated as a percentage. In dollar
 * mode, digits are read as cents and the field is rewritten as formatted money.
 */
package com.norrador.taxiapp.premium.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.norrador.taxiapp.bnl.R;
import com.norrador.taxiapp.premtest.Common;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DlgTipAmount extends DialogFragment implements View.OnClickListener
{
	private static final String ARG_IS_TRIP_TIP = "IsTripTip";
	
	/**
	 * amount is the field's text as shown. bPct is true for a percentage and false for dollars.
	 */
	public interface OnTipAmountSetListener
	{
		public void onTipAmountSet(String amount, boolean bPct);
	}
	
	protected EditText _txtInput;
	
	private boolean _bIsTripTip;
	/**
	 * These stay null outside trip-tip mode, and a null _btnDollar is how the code detects
	 * percent-only input.
	 */
	protected Button _btnPercent;
	protected Button _btnDollar;

	public static DlgTipAmount getInstance(boolean bIsTripTip)
	{
		DlgTipAmount dlg = new DlgTipAmount();
		
		Bundle args = new Bundle();
		args.putBoolean(ARG_IS_TRIP_TIP, bIsTripTip);
		dlg.setArguments(args);
		
		return dlg;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		View v = getActivity().getLayoutInflater().inflate(R.layout.dlg_tip_amount, null);
		
		_bIsTripTip = getArguments().getBoolean(ARG_IS_TRIP_TIP, false);
		if (_bIsTripTip)
		{
			v.findViewById(R.id.txtPercent).setVisibility(View.GONE);
			_btnPercent = (Button)v.findViewById(R.id.btnTipPercent);
			_btnDollar = (Button)v.findViewById(R.id.btnTipDollar);
			_btnPercent.setOnClickListener(this);
			_btnDollar.setOnClickListener(this);
			_btnPercent.setSelected(true);
		}
		else
		{
			v.findViewById(R.id.layoutCircleBtns).setVisibility(View.GONE);
		}
		
		_txtInput = (EditText)v.findViewById(R.id.editTextAmount);
		// setFilters replaces any filters the layout set, so this filter alone limits the input.
		_txtInput.setFilters(new InputFilter[]{_inputFilter});
		
		// This runs after the toggles are set up, so the first hint and width match the selected
		// percent mode.
		resetInputText();
		
		v.findViewById(R.id.layoutEnterAmt).setOnClickListener(this);
		v.findViewById(R.id.btnCancel).setOnClickListener(this);
		v.findViewById(R.id.btnSet).setOnClickListener(this);
		
		builder.setView(v);
		
		AlertDialog dlg = builder.create();
		// The keyboard opens with the dialog, and a touch outside the dialog does not close it.
		dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		dlg.setCanceledOnTouchOutside(false);
		
		return dlg;
	}
	
	/**
	 * Decides each edit on the whole text that would result. Percent mode allows 0 to 99. Dollar
	 * mode allows up to five digits, read as cents.
	 */
	private InputFilter _inputFilter = new InputFilter()
	{
		private final Pattern PATTERN_5_DIGITS = Pattern.compile("^(\\d{0,5})$");
		// Matches empty, "0", or one or two digits with no leading zero, so "05" and "100" are
		// rejected.
		private final Pattern PATTERN_PERCENT = Pattern.compile("^(0?|[1-9]?\\d)$");
		
		private boolean _bSettingText = false;
				
	    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
	    {
	    	// Builds the text as it would look after the edit. For example, inserting "3" at the
	    	// end of "1.2" gives "1.23".
	    	String input = dest.subSequence(0, dstart) + source.toString() + dest.subSequence(dend, dest.length());
	    	
			boolean bDollar;
			if (_btnDollar != null)
				bDollar = _btnDollar.isSelected();
			else
				bDollar = false;
			
	    	try
	    	{
		    	// The setText call below runs this filter again. The flag lets that one nested
		    	// call through unchanged instead of formatting twice.
		    	if (_bSettingText)
		    	{
		    		_bSettingText = false;
		    		return null;
		    	}
		    	
				Matcher matcher;
				if (bDollar)
				{
					// Removing the period turns the shown amount back into cents: "1.234" becomes
					// "1234". Five digits caps the amount at 999.99.
					input = input.replace(".", "");
					matcher = PATTERN_5_DIGITS.matcher(input);
				}
				else
				{
					matcher = PATTERN_PERCENT.matcher(input);
				}
				
				if (!matcher.matches())
					return (source.length() == 0) ? dest.subSequence(dstart, dend).toString() : "";
				
				if (bDollar && input.length() > 0)
				{
					double amount = Double.parseDouble(input);
					
					_bSettingText = true;
					// The digits become dollars, so "1234" is formatted from 12.34. A deletion
					// that leaves zero, such as "0", clears the field instead.
					String formatted = (source.length() == 0 && amount == 0) ? "" : Common.formatMoney(amount / 100);
					_txtInput.setText(formatted);
					_txtInput.setSelection(formatted.length());
					
					// The field has already been rewritten by setText, so returning "" stops the
					// original edit from adding its characters on top.
					return "";
				}
			}
			catch (Exception e)
			{
				Common.logError(e, "DlgTipAmount.inputFilter.filter");
			}
			
			// Returning null accepts the edit as typed.
			return null;
	    }
	};
	
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.btnCancel:
			hideKeyboard();
			dismiss();
			break;
			
		case R.id.btnTipPercent:
			// Switching modes clears the field, because text valid in one mode can be invalid in
			// the other.
			if (!_btnPercent.isSelected())
			{
				_btnPercent.setSelected(true);
				_btnDollar.setSelected(false);
				resetInputText();
			}
			break;
			
		case R.id.btnTipDollar:
			if (!_btnDollar.isSelected())
			{
				_btnPercent.setSelected(false);
				_btnDollar.setSelected(true);
				resetInputText();
			}
			break;
			
		case R.id.layoutEnterAmt:
			_txtInput.requestFocus();
			InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(_txtInput, InputMethodManager.SHOW_IMPLICIT);
			break;
			
		case R.id.btnSet:
			String val = _txtInput.getText().toString();
			if (val.length() > 0)
			{
				try
				{
					OnTipAmountSetListener listener = (OnTipAmountSetListener)getActivity();
					// Dollar mode passes false for bPct. Percent mode, including the non-trip case
					// where _btnDollar is null, passes true.
					if (_btnDollar != null && _btnDollar.isSelected())
						listener.onTipAmountSet(val, false);
					else
						listener.onTipAmountSet(val, true);
				}
				catch (Exception e)
				{
					// Activity doesn't implement the interface
				}
				
				hideKeyboard();
				dismiss();
			}
			else
			{
				// An empty field keeps the dialog open and only shows a toast.
				Toast.makeText(getActivity(), "Please enter a tip amount.", Toast.LENGTH_SHORT).show();
			}
			break;
		}
	}
	
	protected void resetInputText()
	{
		Resources r = getResources();
		if (_btnDollar != null && _btnDollar.isSelected())
		{
			_txtInput.setHint(R.string.hint_amount);
			// Money gets a 55dp minimum width and percent gets 30dp, each converted to pixels for
			// this screen's density.
			float w = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 55f, r.getDisplayMetrics());
			_txtInput.setMinimumWidth((int)w);
		}
		else
		{
			_txtInput.setHint(R.string.hint_zero);
			float w = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30f, r.getDisplayMetrics());
			_txtInput.setMinimumWidth((int)w);
		}
		
		// Clearing also goes through the filter, which accepts empty text in both modes.
		_txtInput.setText("");
	}
	
	private void hideKeyboard()
	{
		try
		{
			InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(_txtInput.getWindowToken(), 0);
		}
		catch (Exception e)
		{
			// Any failure to hide the keyboard is logged rather than thrown, so dismiss still runs
			// after it.
			Common.logError(e, "AccountActivity.hideKeyboard");
		}
	}
}

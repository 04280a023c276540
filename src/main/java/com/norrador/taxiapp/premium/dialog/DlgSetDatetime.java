/*
 * Offers two choices in a custom view. Each button dismisses the dialog and reports
 * ACTION_OPTION_SELECTED to the host, with 0 for "now" and 1 for picking a date and time. Leaving
 * the dialog any other way reports nothing.
 */
package com.norrador.taxiapp.premium.dialog;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norrador.taxiapp.bnl.R;

public class DlgSetDatetime extends DialogFragment implements View.OnClickListener
{
	private static final String ARG_DLG_ID = "dlgId";
	
	public static DialogFragment getInstance(int dlgId)
	{
		DialogFragment dlg = new DlgSetDatetime();
		
		Bundle args = new Bundle();
		args.putInt(ARG_DLG_ID, dlgId);
		dlg.setArguments(args);
		
		return dlg;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.dlg_set_datetime, container);
		
		v.findViewById(R.id.btnDlgNow).setOnClickListener(this);
		v.findViewById(R.id.btnDlgDateTime).setOnClickListener(this);
		
		getDialog().setTitle(R.string.dlg_title_when);
		
		return v;
	}
	
	@Override
	public void onClick(View v)
	{
		int dlgId;
		
		switch (v.getId())
		{
		case R.id.btnDlgNow:
			// Dismissing first means the dialog closes even when the activity is not a listener
			// and the report is skipped.
			dismiss();
			try
			{
				dlgId = getArguments().getInt(ARG_DLG_ID);
				((OnDialogActionListener)getActivity()).onDialogAction(dlgId, OnDialogActionListener.ACTION_OPTION_SELECTED, 0);
			}
			catch (Exception e)
			{
				// Activity doesn't implement the interface
			}
			break;
			
		case R.id.btnDlgDateTime:
			dismiss();
			try
			{
				dlgId = getArguments().getInt(ARG_DLG_ID);
				((OnDialogActionListener)getActivity()).onDialogAction(dlgId, OnDialogActionListener.ACTION_OPTION_SELECTED, 1);
			}
			catch (Exception e)
			{
				// Activity doesn't implement the interface
			}
			break;
		}
	}
}

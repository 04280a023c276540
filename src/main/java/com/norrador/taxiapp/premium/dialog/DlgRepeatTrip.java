/*
 * Asks whether to repeat a trip now or at another time. OK reports ACTION_OPTION_SELECTED to the
 * host with 0 when the "now" radio button is checked and 1 otherwise. Cancel closes the dialog
 * without telling the host.
 */
package com.norrador.taxiapp.premium.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;

import com.norrador.taxiapp.bnl.R;

public class DlgRepeatTrip extends DialogFragment
{
	private static final String ARG_DLG_ID = "dlgId";
	
	private RadioButton _rbNow;
	
	public static DialogFragment getInstance(int dlgId)
	{
		DialogFragment dlg = new DlgRepeatTrip();
		
		Bundle args = new Bundle();
		args.putInt(ARG_DLG_ID, dlgId);
		dlg.setArguments(args);
		
		return dlg;
	}
	
	@SuppressLint("InflateParams")
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		View v = getActivity().getLayoutInflater().inflate(R.layout.dlg_repeat_trip, null);
		
		// Only the "now" button is kept, so any other state of the group, including nothing
		// checked, is reported as 1.
		_rbNow = (RadioButton)v.findViewById(R.id.rbRepeatNow);
		
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// A failed cast to the listener is swallowed, so OK simply closes the dialog with
				// no report.
				try
				{
					int dlgId = getArguments().getInt(ARG_DLG_ID);
					OnDialogActionListener listener = (OnDialogActionListener)getActivity();
					if (_rbNow.isChecked())
						listener.onDialogAction(dlgId, OnDialogActionListener.ACTION_OPTION_SELECTED, 0);
					else
						listener.onDialogAction(dlgId, OnDialogActionListener.ACTION_OPTION_SELECTED, 1);
				}
				catch (Exception e)
				{
					// Activity doesn't implement the interface
				}
			}
		});
		builder.setNegativeButton(R.string.btn_cancel, null);
		builder.setView(v);
		
		return builder.create();
	}
}

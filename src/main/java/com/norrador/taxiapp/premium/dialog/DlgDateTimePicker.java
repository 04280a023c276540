/*
 * Lets the user pick a date and a time in one dialog and hands the result to the hosting activity
 * as a Calendar. onCreateDialog copies the fields of the Calendar given to getInstance into its
 * own _cal and sets both pickers from it. The picker listeners then keep _cal current, and the
 * title shows the chosen date. Set passes _cal to OnDateTimeSetListener with the dialog id, and
 * Cancel closes with no callback.
 */
package com.norrador.taxiapp.premium.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.norrador.taxiapp.bnl.R;

import java.util.Calendar;

public class DlgDateTimePicker extends DialogFragment implements DatePicker.OnDateChangedListener, TimePicker.OnTimeChangedListener
{
	// Argument constant
	private static final String ARG_DLG_ID = "dlgId";
	private static final String ARG_CAL = "cal";

	
	// Date format
	private static final String FORMAT_DATE = "%ta, %tb %te, %tY";	// Sun, Jan 1, 2015
	
	
	// Member variables
	private Calendar _cal;
	/**
	 * Kept so that onDateChanged can retitle the dialog.
	 */
	private AlertDialog _dlg;
	
	
	// Factory
	public static DlgDateTimePicker getInstance(int id, Calendar cal) {
		DlgDateTimePicker dlg = new DlgDateTimePicker();
		
		Bundle args = new Bundle();
		args.putInt(ARG_DLG_ID, id);
		args.putSerializable(ARG_CAL, cal);
		dlg.setArguments(args);
		
		return dlg;
	}
	
	
	// Lifecycle
	public DlgDateTimePicker() {
	}
	
	
	// Event handlers
	@SuppressLint("InflateParams")
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = this.getArguments();
		
		// Init member variables
		Calendar cal = (Calendar)args.getSerializable(ARG_CAL);
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH);
		int day = cal.get(Calendar.DAY_OF_MONTH);
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int minute = cal.get(Calendar.MINUTE);
		
		// A fresh Calendar means picker edits never write into the object stored in the arguments.
		// Seconds are set to 0, so 14:30:45 becomes 14:30:00.
		_cal = Calendar.getInstance();
		_cal.set(year, month, day, hour, minute, 0);
		
		Activity activity = getActivity();
		AlertDialog.Builder dlg = new AlertDialog.Builder(activity);
		View v = activity.getLayoutInflater().inflate(R.layout.dlg_dt_picker, null);
		DatePicker dPicker = (DatePicker)v.findViewById(R.id.datePicker1);
		TimePicker tPicker = (TimePicker)v.findViewById(R.id.timePicker1);
		
		// Setup DatePicker
		dPicker.init(year, month, day, this);
		dPicker.setCalendarViewShown(false);
		
		// Setup TimePicker
		tPicker.setOnTimeChangedListener(this);
		// The picker shows a 12-hour clock, but onTimeChanged still receives hourOfDay from 0 to
		// 23, so _cal keeps 24-hour values.
		tPicker.setIs24HourView(false);
		tPicker.setCurrentHour(hour);
		tPicker.setCurrentMinute(minute);
		
		// Setup dialog details
		dlg.setTitle(String.format(FORMAT_DATE, _cal, _cal, _cal, _cal));
		dlg.setView(v);
		dlg.setNegativeButton(R.string.btn_cancel, null);
		dlg.setPositiveButton(R.string.btn_set, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					int id = getArguments().getInt(ARG_DLG_ID);
					OnDateTimeSetListener listener = (OnDateTimeSetListener)getActivity();
					listener.onDateTimeSet(id, _cal);
				} catch (Exception e) {
				}
			}
		});
		
		_dlg = dlg.create();
		return _dlg;
	}

	
	@Override
	public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
		// Only the hour and minute change here. The title shows the date alone, so it is not
		// redrawn.
		_cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
		_cal.set(Calendar.MINUTE, minute);
	}
	

	@Override
	public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		// monthOfYear is zero-based, like Calendar.MONTH, so it is stored unchanged.
		_cal.set(year, monthOfYear, dayOfMonth);
		_dlg.setTitle(String.format(FORMAT_DATE, _cal, _cal, _cal, _cal));
	}
}

/*
 * Shows a custom view for rating a driver with stars, and reports the result to the host activity
 * through OnDialogActionListener, tagged with the dialog id. Sending with at least one star
 * dismisses and reports the star count. With zero stars it opens a DlgOKCancel prompt and stays
 * open. The comment button reports ACTION_EXTRA_BTN without closing. Cancel dismisses and reports
 * ACTION_CANCEL.
 */
package com.norrador.taxiapp.premium.dialog;

import android.app.DialogFragment;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;

import com.norrador.taxiapp.bnl.R;
import com.norrador.taxiapp.premtest.Common;

public class DlgRateDriver extends DialogFragment implements View.OnClickListener
{
	private static final String ARG_DLG_ID = "dlgId";
	
	private ImageView _imgDriverPic;
	private RatingBar _rating;
	
	public static DlgRateDriver getInstance(int dlgId)
	{
		DlgRateDriver dlg = new DlgRateDriver();
		
		Bundle args = new Bundle();
		args.putInt(ARG_DLG_ID, dlgId);
		dlg.setArguments(args);

		return dlg;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.dlg_rate_driver, container);
		_imgDriverPic = (ImageView)v.findViewById(R.id.imgDriverPic);
		_rating = (RatingBar)v.findViewById(R.id.ratingDriver);
		v.findViewById(R.id.btnDlgSendRating).setOnClickListener(this);
		v.findViewById(R.id.btnDlgCancel).setOnClickListener(this);
		v.findViewById(R.id.btnRatingComment).setOnClickListener(this);
		getDialog().setTitle(R.string.dlg_title_rate_driver);
		
		return v;
	}
	
	@Override
	public void onClick(View v)
	{
		int dlgId = getArguments().getInt(ARG_DLG_ID);
		
		// If the activity is not a listener, the variable stays null: dismissals still happen but
		// no action is reported.
		OnDialogActionListener listener = null;
		try
		{
			listener = (OnDialogActionListener)getActivity();
		}
		catch (Exception e)
		{
			// Activity doesn't implement the interface
		}
		
		switch (v.getId())
		{
		case R.id.btnRatingComment:
			if (listener != null)
				listener.onDialogAction(dlgId, OnDialogActionListener.ACTION_EXTRA_BTN, 0);
			break;
			
		case R.id.btnDlgSendRating:
			// The rating is cut down to a whole number, so 3.5 sends 3 and 0.5 becomes 0, which
			// shows the prompt instead.
			int stars = (int)_rating.getRating();
			if (stars > 0)
			{
				// The dialog is dismissed before the host is told, so the host's handler runs with
				// this dialog already closing.
				dismiss();
				if (listener != null)
					listener.onDialogAction(dlgId, OnDialogActionListener.ACTION_OK, stars);
			}
			else
			{
				// Id 0: no host dialog uses it, so its OK reaches no host action.
				DlgOKCancel dlgOKCancel = DlgOKCancel.getInstance(0, false);
				dlgOKCancel.setTitle("Driver Rating");
				dlgOKCancel.setMessage("Please specify a driver rating.");
				dlgOKCancel.show(getFragmentManager(), "dlg_no_stars");
			}
			break;
			
		case R.id.btnDlgCancel:
			dismiss();
			if (listener != null)
				listener.onDialogAction(dlgId, OnDialogActionListener.ACTION_CANCEL, 0);
			break;
		}
	}

	public void setDriverImage(Bitmap bm)
	{
		// _imgDriverPic is set only in onCreateView. A call made before that fails and is logged,
		// not thrown.
		try
		{
			_imgDriverPic.setImageBitmap(bm);
		}
		catch (Exception e)
		{
			Common.logError(e, "DlgRateDriver.setDriverImage");
		}
	}
}

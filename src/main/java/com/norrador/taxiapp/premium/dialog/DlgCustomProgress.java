/*
 * Shows a progress dialog with a message and a spinner that can be swapped for a checkmark, plus a
 * cancel button that can appear after a delay. The factory arguments and the setters
 * autoShowCancelBtn and setMessage are read once in onCreateDialog, which also keeps the views in
 * fields. After that, autoHideAfterTimeout, showCheckmark and updateMessage act on the live
 * dialog. One Handler queues both the delayed cancel button and the timed close, and onDestroy
 * clears it. Outcomes go to the hosting activity through OnDialogActionListener, tagged with the
 * id from getInstance.
 */
package com.norrador.taxiapp.premium.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norrador.taxiapp.bnl.R;

public class DlgCustomProgress extends DialogFragment
{
	// Argument constants
	private static final String ARG_DLG_ID = "dlgId";
	private static final String ARG_MSG_ID = "msgId";
	private static final String ARG_MSG_TXT = "msgTxt";
	private static final String ARG_SHOW_CHECKMARK = "showCheckmark";
	private static final String ARG_SHOW_CANCEL_BTN_TIME = "showCancelBtnTime";
	
	
	// Member variables
	protected Button _btnCancel;
	/**
	 * Both delayed tasks go through this one Handler, which lets autoHideAfterTimeout cancel the
	 * pending button task before it queues its own.
	 */
	protected Handler _handler = new Handler();
	/**
	 * Reveals the cancel button once the delay set through autoShowCancelBtn has passed. Any
	 * exception, such as one from an unset button field, is ignored.
	 */
	private Runnable _showCancelBtnTask = new Runnable() {
		
		@Override
		public void run() {
			try {
				_btnCancel.setVisibility(View.VISIBLE);
			} catch (Exception e) {
			}
		}
	};
	private ProgressBar _pBar = null;
	private ImageView _imgCheckmark = null;
	private TextView _txtMsg = null;
	

	
	// Factory
	public static DlgCustomProgress getInstance(int id, boolean showCheckmark) {
		DlgCustomProgress dlg = new DlgCustomProgress();
		
		Bundle args = new Bundle();
		args.putInt(ARG_DLG_ID, id);
		args.putInt(ARG_MSG_ID, 0);
		args.putString(ARG_MSG_TXT, null);
		args.putBoolean(ARG_SHOW_CHECKMARK, showCheckmark);
		args.putInt(ARG_SHOW_CANCEL_BTN_TIME, 0);
		dlg.setArguments(args);
		
		return dlg;
	}
	
	
	// Methods
	public void autoShowCancelBtn(int seconds) {
		// The default of 0 from getInstance means the button never appears. The value is read only
		// in onCreateDialog.
		Bundle args = this.getArguments();
		args.putInt(ARG_SHOW_CANCEL_BTN_TIME, seconds);
		this.setArguments(args);
	}
	
	
	public void setMessage(int msgId) {
		Bundle args = this.getArguments();
		args.putInt(ARG_MSG_ID, msgId);
		this.setArguments(args);
	}
	
	
	/**
	 * Text set here takes priority over a resource id set through the other overload.
	 */
	public void setMessage(String msg) {
		Bundle args = this.getArguments();
		args.putString(ARG_MSG_TXT, msg);
		this.setArguments(args);
	}
	
	
	// Lifecycle
	public DlgCustomProgress() {
	}

	
	
	// Event Handlers
	@Override
	public void onCancel(DialogInterface dlg) {
		// Called when the dialog is cancelled rather than dismissed, for example by the back key,
		// and reports ACTION_BACK. It is not reached while setCancelable(false) is in force.
		try {
			int id = getArguments().getInt(ARG_DLG_ID);
			OnDialogActionListener listener = (OnDialogActionListener)getActivity();
			listener.onDialogAction(id, OnDialogActionListener.ACTION_BACK, 0);
		} catch (Exception e) {
		}
	}
	
	
	@SuppressLint("InflateParams")
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		// Get layout inflater for custom view
		LayoutInflater inflater = getActivity().getLayoutInflater();
        
		// Inflate and set the layout for the dialog
		View v = inflater.inflate(R.layout.dlg_progress, null);
		
		// Init
		Bundle args = getArguments();
		boolean bShowCheckmark = args.getBoolean(ARG_SHOW_CHECKMARK);
		int msgId = args.getInt(ARG_MSG_ID);
		String msgTxt = args.getString(ARG_MSG_TXT);
		// The views exist only after this method runs. The methods below do without them when
		// called earlier, as right after show().
		_pBar = (ProgressBar)v.findViewById(R.id.progressBar1);
		_imgCheckmark = (ImageView)v.findViewById(R.id.imgProgressCheckmark);
		_txtMsg = (TextView)v.findViewById(R.id.txtProgressMsg);
		_btnCancel = (Button)v.findViewById(R.id.btnProgressCancel);
		
		// Set message
		if (msgTxt != null) {
			_txtMsg.setText(msgTxt);
		}
		else if (msgId > 0) {
			// The resource id is used only when no text was set and the id is positive. Otherwise
			// the message is left blank.
			_txtMsg.setText(msgId);
		}
		else _txtMsg.setText("");
		
		// Hidden show checkmark OR Show progress bar?
		if (bShowCheckmark) {
			// INVISIBLE keeps the spinner's layout space while the checkmark is shown in its
			// place.
			_pBar.setVisibility(View.INVISIBLE);
			_imgCheckmark.setVisibility(View.VISIBLE);
		}
		
		// Auto show cancel button?
		int seconds = args.getInt(ARG_SHOW_CANCEL_BTN_TIME);
		if (seconds > 0) {
			// While a delayed cancel button is pending, back cannot cancel the dialog, so the user
			// has to wait for the button.
			this.setCancelable(false);
			_btnCancel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						// The button dismisses first and then reports ACTION_CANCEL with an extra
						// of 0.
						DlgCustomProgress.this.dismiss();
						int id = DlgCustomProgress.this.getArguments().getInt(ARG_DLG_ID);
						OnDialogActionListener listener = (OnDialogActionListener)DlgCustomProgress.this.getActivity();
						listener.onDialogAction(id, OnDialogActionListener.ACTION_CANCEL, 0);
					} catch (Exception e) {
					}
				}
				
			});
			// Converts seconds to milliseconds. autoShowCancelBtn(5) posts the task 5000 ms after
			// the dialog is built.
			_handler.postDelayed(_showCancelBtnTask, seconds * 1000);
		}
		
		// Set layout
		builder.setView(v);
        
        // Create the AlertDialog object and return it
        return builder.create();
	}
	
	
	/**
	 * Ends the progress on a timer. It drops any pending cancel-button task, hides the button if
	 * the views exist, then after millis dismisses the dialog and reports ACTION_OK.
	 * dismissAllowingStateLoss lets the close go ahead even if the activity has already saved its
	 * state.
	 */
	public void autoHideAfterTimeout(long millis) {
		_handler.removeCallbacks(_showCancelBtnTask);
		if (_btnCancel != null) {
			_btnCancel.setVisibility(View.INVISIBLE);
		}
		_handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				DlgCustomProgress.this.dismissAllowingStateLoss();
				int id = DlgCustomProgress.this.getArguments().getInt(ARG_DLG_ID);
				OnDialogActionListener listener = (OnDialogActionListener)DlgCustomProgress.this.getActivity();
				listener.onDialogAction(id, OnDialogActionListener.ACTION_OK, 0);
			}
			
		}, millis);
	}
	
	
	@Override
	public void onDestroy() {
		// A pending show-button or auto-hide task must not run once the dialog is gone.
		_handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
	
	
	/**
	 * Swaps in the checkmark on a dialog that is already showing. The factory's showCheckmark flag
	 * covers the case where the dialog has not been built yet.
	 */
	public void showCheckmark() {
		if (_pBar != null) {
			_pBar.setVisibility(View.INVISIBLE);
			_imgCheckmark.setVisibility(View.VISIBLE);
		}
	}
	
	
	/**
	 * Unlike setMessage, this changes only the visible text and leaves the arguments unchanged, so
	 * a recreated dialog shows the original message.
	 */
	public void updateMessage(String msg) {
		if (_txtMsg != null) {
			_txtMsg.setText(msg);
		}
	}
}

/*
 * Shows an indeterminate ProgressDialog whose whole setup is kept in the fragment's arguments
 * Bundle. getInstance writes every key with an unset value (0 for ids, null for text, centred
 * true). The setters overwrite single keys, and onCreateDialog reads them all back when the dialog
 * is built, so setter calls only show up in a dialog created after them. Button clicks and
 * cancellation go to the host activity as OnDialogActionListener actions tagged with the dialog
 * id. updateMessage is the one call that changes the dialog while it is showing.
 */
package com.norrador.taxiapp.premium.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.WindowManager;

public class DlgProgress extends DialogFragment
{
	private static final String ARG_ICON_ID = "iconId";
	private static final String ARG_DLG_ID = "dlgId";
	private static final String ARG_MSG_ID = "msgId";
	private static final String ARG_MSG_TXT = "msgTxt";
	private static final String ARG_TITLE_ID = "titleId";
	private static final String ARG_TITLE_TXT = "titleTxt";
	private static final String ARG_BTN_NEGATIVE_ID = "btnNegId";
	private static final String ARG_BTN_NEGATIVE_TXT = "btnNegTxt";
	private static final String ARG_BTN_POSITIVE_ID = "btnPosId";
	private static final String ARG_BTN_POSITIVE_TXT = "btnPosTxt";
	private static final String ARG_CENTER = "center";
	
	/**
	 * Every key is written here so that onCreateDialog reads defined values: an id of 0 means "no
	 * resource" and a null text means "no text".
	 */
	public static DlgProgress getInstance(int dlgId)
	{
		DlgProgress dlg = new DlgProgress();
		
		Bundle args = new Bundle();
		args.putInt(ARG_DLG_ID, dlgId);
		args.putInt(ARG_ICON_ID, 0);
		args.putInt(ARG_MSG_ID, 0);
		args.putString(ARG_MSG_TXT, null);
		args.putInt(ARG_TITLE_ID, 0);
		args.putString(ARG_TITLE_TXT, null);
		args.putInt(ARG_BTN_NEGATIVE_ID, 0);
		args.putString(ARG_BTN_NEGATIVE_TXT, null);
		args.putInt(ARG_BTN_POSITIVE_ID, 0);
		args.putString(ARG_BTN_POSITIVE_TXT, null);
		args.putBoolean(ARG_CENTER, true);
		dlg.setArguments(args);
		
		return dlg;
	}
	
	public int getDlgId()
	{
		return getArguments().getInt(ARG_DLG_ID);
	}
	
	public void setIcon(int id)
	{
		// The setters change the Bundle that getInstance attached and then store it again, so they
		// depend on the fragment having been made through getInstance.
		Bundle args = getArguments();
		args.putInt(ARG_ICON_ID, id);
		setArguments(args);
	}
	
	public void setMessage(int id)
	{
		Bundle args = getArguments();
		args.putInt(ARG_MSG_ID, id);
		setArguments(args);
	}
	
	public void setMessage(String text)
	{
		Bundle args = getArguments();
		args.putString(ARG_MSG_TXT, text);
		setArguments(args);
	}
	
	public void setTitle(int id)
	{
		Bundle args = getArguments();
		args.putInt(ARG_TITLE_ID, id);
		setArguments(args);
	}
	
	public void setTitle(String text)
	{
		Bundle args = getArguments();
		args.putString(ARG_TITLE_TXT, text);
		setArguments(args);
	}
	
	public void setNegativeBtnText(int id)
	{
		Bundle args = getArguments();
		args.putInt(ARG_BTN_NEGATIVE_ID, id);
		setArguments(args);
	}
	
	public void setNegativeBtnText(String text)
	{
		Bundle args = getArguments();
		args.putString(ARG_BTN_NEGATIVE_TXT, text);
		setArguments(args);
	}
	
	public void setPositiveBtnText(int id)
	{
		Bundle args = getArguments();
		args.putInt(ARG_BTN_POSITIVE_ID, id);
		setArguments(args);
	}
	
	public void setPositiveBtnText(String text)
	{
		Bundle args = getArguments();
		args.putString(ARG_BTN_POSITIVE_TXT, text);
		setArguments(args);
	}

	public void setCentered(boolean b)
	{
		Bundle args = getArguments();
		args.putBoolean(ARG_CENTER, b);
		setArguments(args);
	}
	
	@Override
	public void onCancel(DialogInterface dlg)
	{
		try
		{
			// Back press and other cancels report ACTION_BACK. If the activity does not implement
			// the listener, the failed cast is swallowed and nothing is reported.
			int dlgId = getArguments().getInt(ARG_DLG_ID);
			((OnDialogActionListener)getActivity()).onDialogAction(dlgId, OnDialogActionListener.ACTION_BACK, 0);
		}
		catch (Exception e)
		{
			// Activity doesn't implement the interface
		}
	}
	
	@Override
	public Dialog onCreateDialog(android.os.Bundle savedInstanceState)
	{
		Bundle args = getArguments();
		int iconId = args.getInt(ARG_ICON_ID);
		String msgTxt = args.getString(ARG_MSG_TXT);
		String posBtnTxt = args.getString(ARG_BTN_POSITIVE_TXT);
		String negBtnTxt = args.getString(ARG_BTN_NEGATIVE_TXT);
		int msgId = args.getInt(ARG_MSG_ID);
		String titleTxt = args.getString(ARG_TITLE_TXT);
		int titleId = args.getInt(ARG_TITLE_ID);
		int posBtnId = args.getInt(ARG_BTN_POSITIVE_ID);
		int negBtnId = args.getInt(ARG_BTN_NEGATIVE_ID);
		boolean bCenter = args.getBoolean(ARG_CENTER);
		
		ProgressDialog dlg = new ProgressDialog(getActivity());

		// Ids are only used when positive. For message and title, a non-null text wins over the
		// resource id.
		if (iconId > 0)
			dlg.setIcon(iconId);
		if (msgTxt != null)
			dlg.setMessage(msgTxt);
		else if (msgId > 0)
			dlg.setMessage(getResources().getString(msgId));
		if (titleTxt != null)
			dlg.setTitle(titleTxt);
		else if (titleId > 0)
			dlg.setTitle(titleId);
		
		// Button ids are turned into text first, so one null check below decides each button. For
		// example, with no positive text and a positive id of 5, the label becomes getString(5).
		if (posBtnTxt == null && posBtnId > 0)
			posBtnTxt = getString(posBtnId);
		
		if (negBtnTxt == null && negBtnId > 0)
			negBtnTxt = getString(negBtnId);
		
		// A button is added only when it has text or an id. With neither set, the progress dialog
		// has no buttons.
		if (posBtnTxt != null)
			dlg.setButton(DialogInterface.BUTTON_POSITIVE, posBtnTxt, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					try
					{
						int dlgId = getArguments().getInt(ARG_DLG_ID);
						((OnDialogActionListener)getActivity()).onDialogAction(dlgId, OnDialogActionListener.ACTION_OK, 0);
					}
					catch (Exception e)
					{
						// Activity doesn't implement the interface
					}
				}
			});
		
		if (negBtnTxt != null)
			dlg.setButton(DialogInterface.BUTTON_NEGATIVE, negBtnTxt, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					try
					{
						int dlgId = getArguments().getInt(ARG_DLG_ID);
						((OnDialogActionListener)getActivity()).onDialogAction(dlgId, OnDialogActionListener.ACTION_CANCEL, 0);
					}
					catch (Exception e)
					{
						// Activity doesn't implement the interface
					}
				}
			});
		
		dlg.setIndeterminate(true);
		
		// The fragment's cancelable flag is copied to the dialog, so a non-cancelable fragment
		// also blocks back-press cancel on the dialog itself.
		if (!isCancelable())
			dlg.setCancelable(false);
		
		// When not centred, the dialog is pinned to the top and pushed down by 200 in the window's
		// y offset, which LayoutParams measures in pixels.
		if (!bCenter)
		{
			WindowManager.LayoutParams lp = dlg.getWindow().getAttributes();
			lp.gravity = android.view.Gravity.TOP | android.view.Gravity.CENTER;
			lp.y = 200;
			dlg.getWindow().setAttributes(lp);
		}
		
		return dlg;
	}
	
	public void updateMessage(String msg)
	{
		// This changes only the live dialog and not the arguments, so a recreated dialog shows the
		// stored message again. It needs the dialog to exist already.
		ProgressDialog dlg = (ProgressDialog)getDialog();
		dlg.setMessage(msg);
	}
}

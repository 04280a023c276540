package com.norrador.taxiapp.premium.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Button;

/**
 * Dialog for showing an alert message with OK/Cancel buttons.
 * OnDialogActionListener interface must be implemented by the Activity
 * that is notified when done.
 * Call getInstance() to get an instance.
 * Show the dialog using:
   FragmentManager fm = getFragmentManager();
   dlg.show(fm, "tag");
 */
public class DlgOKCancel extends DialogFragment {

    // Keys for saved bundle data
    private static final String ARG_DLG_ID          = "dlgId";
    private static final String ARG_ICON_ID         = "iconId";
    private static final String ARG_TITLE_ID        = "titleId";
    private static final String ARG_MSG_ID          = "msgId";
    private static final String ARG_BTN_OK_ID       = "btnOkId";
    private static final String ARG_BTN_CANCEL_ID   = "btnCancelId";
    private static final String ARG_TITLE_TXT       = "titleTxt";
    private static final String ARG_MSG_TXT         = "msgTxt";
    private static final String ARG_BTN_OK_TXT      = "btnOkTxt";
    private static final String ARG_BTN_CANCEL_TXT  = "btnCancelTxt";
    private static final String ARG_SHOW_CANCEL     = "showCancel";
    private static final String ARG_CANCELABLE      = "cancelable";
    private static final String ARG_POSITIVE_TXT_COLOR = "positiveTxtColor";

    /**
     * Gets an instance of a dialog used to show an alert message
     * with OK/Cancel buttons.
     * @param 	dlgId	    Id of the instance to create
     * @param	bShowCancel	True to show a Cancel buttons, false to hide it
     * @return  Returns a dialog used to show an alert message
     *          with OK/Cancel buttons.
     */
    public static DlgOKCancel getInstance(int dlgId, boolean bShowCancel) {
        // IDs of 0 and null strings mean "use the default". Cancel is shown only when bShowCancel
        // is true, and the dialog starts out cancelable.
        DlgOKCancel dlg = new DlgOKCancel();
        Bundle args = new Bundle();
        args.putInt(ARG_DLG_ID,    dlgId);
        args.putInt(ARG_ICON_ID,   0);
        args.putInt(ARG_MSG_ID,    0);
        args.putInt(ARG_TITLE_ID,  0);
        args.putInt(ARG_BTN_OK_ID, 0);
        args.putInt(ARG_BTN_CANCEL_ID, 0);
        args.putInt(ARG_POSITIVE_TXT_COLOR, 0);
        args.putString(ARG_MSG_TXT,        null);
        args.putString(ARG_TITLE_TXT,      null);
        args.putString(ARG_BTN_OK_TXT,     null);
        args.putString(ARG_BTN_CANCEL_TXT, null);
        args.putBoolean(ARG_SHOW_CANCEL, bShowCancel);
        args.putBoolean(ARG_CANCELABLE,  true);
        dlg.setArguments(args);
        return dlg;
    }

    /**
     * Sets whether the dialog is cancelable or not.  The default is true.
     * @param   cancelable	True for cancelable, false for non-cancelable
     */
    @Override public void setCancelable(boolean cancelable) {
        // Stored in the arguments, which onCreateDialog passes to the builder, and given to
        // DialogFragment's own setter, which sets the shown dialog. Like the other setters, call it
        // before show().
        super.setCancelable(cancelable);
        Bundle args = getArguments();
        args.putBoolean(ARG_CANCELABLE, cancelable);
        setArguments(args);
    }

    /**
     * Sets the cancel button text.
     * @param   id  Resource ID of the text
     */
    public void setCancelBtnText(int id) {
    	Bundle args = getArguments();
    	args.putInt(ARG_BTN_CANCEL_ID, id);
    	setArguments(args);
    }

    /**
     * Sets the cancel button text.
     * @param   txt   Button text
     */
    public void setCancelBtnText(String txt) {
    	Bundle args = getArguments();
    	args.putString(ARG_BTN_CANCEL_TXT, txt);
    	setArguments(args);
    }

    /**
     * Sets the dialog's icon.
     * @param   id  Resource ID of the icon
     */
    public void setIcon(int id) {
    	Bundle args = getArguments();
    	args.putInt(ARG_ICON_ID, id);
    	setArguments(args);
    }

    /**
     * Sets the dialog's message text.
     * @param   msgId   Resource ID of the message
     */
    public void setMessage(int msgId) {
        Bundle args = getArguments();
        args.putInt(ARG_MSG_ID, msgId);
        setArguments(args);
    }

    /**
     * Sets the dialog's message text.
     * @param   msg Message text
     */
    public void setMessage(String msg) {
        Bundle args = getArguments();
        args.putString(ARG_MSG_TXT, msg);
        setArguments(args);
    }

    /**
     * Sets the OK button text.
     * @param   id  Resource ID of the text
     */
    public void setPositiveBtnText(int id) {
    	Bundle args = getArguments();
    	args.putInt(ARG_BTN_OK_ID, id);
    	setArguments(args);
    }

    /**
     * Sets the OK button text.
     * @param  txt  Button text
     */
    public void setPositiveBtnText(String txt) {
    	Bundle args = getArguments();
    	args.putString(ARG_BTN_OK_TXT, txt);
    	setArguments(args);
    }

    /**
     * Sets the OK button text color.
     * @param   colorId  Resource ID of the text color
     */
    public void setPositiveBtnTextColor(int colorId) {
        Bundle args = getArguments();
        args.putInt(ARG_POSITIVE_TXT_COLOR, colorId);
        setArguments(args);
    }

    /**
     * Sets the dialog's title text.
     * @param   titleId Resource ID of the text
     */
    public void setTitle(int titleId) {
        Bundle args = getArguments();
        args.putInt(ARG_TITLE_ID, titleId);
        setArguments(args);
    }

    /**
     * Sets the dialog's title text.
     * @param   title   Title text
     */
    public void setTitle(String title) {
        Bundle args = getArguments();
        args.putString(ARG_TITLE_TXT, title);
        setArguments(args);
    }

    /**
     * Back press or tapping outside reports action 2; the OK and Cancel buttons report 0 and 1.
     */
    @Override public void onCancel(DialogInterface dlg) {
        try {
            int dlgId = getArguments().getInt(ARG_DLG_ID);
            ((OnDialogActionListener) getActivity()).onDialogAction(
                           dlgId, OnDialogActionListener.ACTION_BACK, 0);
        }
        catch (Exception ignore) { }
    }

    /**
     * Text precedence throughout: explicit string, then positive resource ID, then the platform
     * default where one applies.
     */
    @Override public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Get bundle data
        Bundle args     = getArguments();
        String msg	    = args.getString(ARG_MSG_TXT);
        String title    = args.getString(ARG_TITLE_TXT);
        String btnOkTxt = args.getString(ARG_BTN_OK_TXT);
        String btnCancelTxt = args.getString(ARG_BTN_CANCEL_TXT);
        int msgId	 = args.getInt(ARG_MSG_ID);
        int titleId = args.getInt(ARG_TITLE_ID);
        int iconId  = args.getInt(ARG_ICON_ID);
        int btnOkId = args.getInt(ARG_BTN_OK_ID);
        int btnCancelId = args.getInt(ARG_BTN_CANCEL_ID);
        boolean bShowCancel = args.getBoolean(ARG_SHOW_CANCEL);
        boolean bCancelable = args.getBoolean(ARG_CANCELABLE);

        // Process the title
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if (title != null) {
        	builder.setTitle(title);
        }
        else if (titleId > 0) {
        	builder.setTitle(titleId);
        }

        // Process the message text
        if (msg != null) {
        	builder.setMessage(msg);
        }
        else if (msgId > 0) {
        	builder.setMessage(msgId);
        }

        // Process the icon
        if (iconId > 0) {
            builder.setIcon(iconId);
        }

        // Process the OK button text
        if (btnOkTxt == null) {
        	// Button labels always resolve to a string: explicit text, else the resource ID, else
        	// the platform's OK or Cancel.
        	if (btnOkId > 0) {
        		btnOkTxt = getString(btnOkId);
        	}
        	else {
        		btnOkTxt = getString(android.R.string.ok);
        	}
        }

        // Process the Cancel button text
        if (btnCancelTxt == null) {
        	if (btnCancelId > 0) {
        		btnCancelTxt = getString(btnCancelId);
        	}
        	else {
        		btnCancelTxt = getString(android.R.string.cancel);
        	}
        }

        // Set the click behaviors
        builder.setCancelable(bCancelable);
    	// OK reports action 0 with item 0. Exceptions, including a host that is not an
    	// OnDialogActionListener, are swallowed.
    	builder.setPositiveButton(btnOkTxt, new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                	try {
                    	int dlgId = getArguments().getInt(ARG_DLG_ID);
                    	((OnDialogActionListener) getActivity()).onDialogAction(
                                              dlgId, OnDialogActionListener.ACTION_OK, 0);
                	}
                	catch (Exception ignore) { }
                }
            });
        // Without bShowCancel no negative button is created, which onStart allows for.
        if (bShowCancel) {
        	builder.setNegativeButton(btnCancelTxt, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        try {
                            // Cancel reports action 1 with item 0.
                            int dlgId = getArguments().getInt(ARG_DLG_ID);
                            ((OnDialogActionListener) getActivity()).onDialogAction(
                                                   dlgId, OnDialogActionListener.ACTION_CANCEL, 0);
                        }
                        catch (Exception ignore) { }
                    }
                });
        }
        return builder.create();
    }

    @Override
    public void onStart() {
        // The buttons are created when the dialog is shown, so styling happens here, after
        // super.onStart().
        super.onStart();

        // Set the text color and size
        Button btn = ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_POSITIVE);
        // 0 leaves the theme's text color; a positive value is a color state list resource ID.
        int colorId = getArguments().getInt(ARG_POSITIVE_TXT_COLOR);
        if (colorId > 0) {
            btn.setTextColor(getResources().getColorStateList(colorId));
        }
        // 20 is in sp, the unit setTextSize(float) uses.
        btn.setTextSize(20);
        btn = ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE);
        // Null when the Cancel button was not added.
        if (btn != null) {
            btn.setTextSize(20);
        }
    }
}

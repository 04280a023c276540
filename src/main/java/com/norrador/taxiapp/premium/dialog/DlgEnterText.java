package com.norrador.taxiapp.premium.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.norrador.taxiapp.bnl.R;
import com.norrador.taxiapp.premtest.Common;

/**
 * Dialog for getting user input.
 * OnInputDialogDoneListener interface must be implemented by the Activity
 * that is notified when done.
 * Call getInstance() to get an instance.
 * Show the dialog using:
   <code>
   FragmentManager fm = getFragmentManager();
   dlg.show(fm, "tag");
   </code>
 */
public final class DlgEnterText extends DialogFragment implements TextView.OnEditorActionListener {

    // Keys for saved bundle data
    private static final String ARG_DLG_ID        = "dlgId";
    private static final String ARG_TITLE_ID      = "titleId";
    private static final String ARG_MSG_ID        = "msgId";
    private static final String ARG_HINT_ID       = "hintId";
    private static final String ARG_SUB_TXT_ID    = "subTxtId";
    private static final String ARG_TITLE_TXT     = "titleTxt";
    private static final String ARG_MSG_TXT       = "msgTxt";
    private static final String ARG_HINT_TXT      = "hintTxt";
    private static final String ARG_SUB_TXT       = "subTxt";
    private static final String ARG_INPUT_TYPE    = "inputType";
    private static final String ARG_ENTERED_TXT   = "enteredTxt";

    /**
     * Gets an instance of a dialog used to get user input.
     * @param   dlgId   Id of the instance to create
     * @return  Returns a dialog used to get user information.
     */
    public static DlgEnterText getInstance(int dlgId) {
        // Zero IDs and null strings mean "not set", and onCreateDialog then keeps the layout's own
        // text. The hint and sub-text keys are not added here, but Bundle returns the same 0 or
        // null for a missing key.
        DlgEnterText dlg = new DlgEnterText();
        Bundle args = new Bundle();
        args.putInt(ARG_DLG_ID,  dlgId);
        args.putInt(ARG_MSG_ID,   0);
        args.putInt(ARG_TITLE_ID, 0);
        args.putString(ARG_MSG_TXT,     null);
        args.putString(ARG_TITLE_TXT,   null);
        args.putString(ARG_ENTERED_TXT, null);
        args.putInt(ARG_INPUT_TYPE, 0);
        dlg.setArguments(args);
        return dlg;
    }

    /**
     * Assigned in onCreateDialog and used by the button, keyboard and selection code. Those
     * handlers depend on the dialog having been built first.
     */
    private EditText _txt;

    /**
     * Sets the dialog's input data type.
     * For accepted values, see InputType class.
     */
    public void setInputType(int inputType) {
        // Setters must run before show(), because setArguments throws once the fragment is active.
        // Each setter edits the same argument Bundle in place.
        Bundle args = getArguments();
        args.putInt(ARG_INPUT_TYPE, inputType);
        setArguments(args);
    }

    /**
     * Sets the initially entered text.
     * @param   enteredTxt  Initially-entered text
     */
    public void setEnteredText(String enteredTxt) {
        Bundle args = getArguments();
        args.putString(ARG_ENTERED_TXT, enteredTxt);
        setArguments(args);
    }

    /**
     * Sets the text field's hint text.
     * @param   hintId  Resource ID of the message
     */
    public void setHint(int hintId) {
        Bundle args = getArguments();
        args.putInt(ARG_HINT_ID, hintId);
        setArguments(args);
    }

    /**
     * Sets the text field's hint text.
     * @param   hint    Hint message text
     */
    public void setHint(String hint) {
        Bundle args = getArguments();
        args.putString(ARG_HINT_TXT, hint);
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
     * Sets the dialog's sub-text (just below edit box).
     * @param   subTxtId    Resource ID of the message
     */
    public void setSubText(int subTxtId) {
        Bundle args = getArguments();
        args.putInt(ARG_SUB_TXT_ID, subTxtId);
        setArguments(args);
    }

    /**
     * Sets the dialog's sub-text (just below edit box).
     * @param   subTxt  Message text
     */
    public void setSubText(String subTxt) {
        Bundle args = getArguments();
        args.putString(ARG_SUB_TXT, subTxt);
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
     * DialogFragment builds the dialog before this callback, so _txt is normally set here.
     * Selecting all lets the first keystroke replace the initial text.
     */
    @Override public void onActivityCreated(Bundle savedInstanceState) {
        // Select all text
        if (_txt != null) {
            _txt.selectAll();
        }
        super.onActivityCreated(savedInstanceState);
    }

    @SuppressLint("InflateParams")
    @Override public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Build the dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater li = getActivity().getLayoutInflater();
        final View v = li.inflate(R.layout.dlg_enter_txt, null);     // Passing root = null to avoid warning

        // Get bundle data
        Bundle args = getArguments();
        int msgId     = args.getInt(ARG_MSG_ID);
        int titleId   = args.getInt(ARG_TITLE_ID);
        int hintId    = args.getInt(ARG_HINT_ID);
        int subTxtId  = args.getInt(ARG_SUB_TXT_ID);
        int inputType = args.getInt(ARG_INPUT_TYPE);
        String msg     = args.getString(ARG_MSG_TXT);
        String title   = args.getString(ARG_TITLE_TXT);
        String hint    = args.getString(ARG_HINT_TXT);
        String subTxt  = args.getString(ARG_SUB_TXT);

        // Set the title
        if (title != null) {
            // A string set by the String overload wins over a resource ID. An ID is used only when
            // it is positive; the same rule applies to the message, sub-text and hint.
            builder.setTitle(title);
        }
        else if (titleId > 0) {
            builder.setTitle(titleId);
        }

        // Set the message
        if (msg != null) {
            // The label keeps its layout visibility unless a message string or ID is given.
            TextView txt = (TextView) v.findViewById(R.id.lblDlgInput);
            txt.setText(msg);
            txt.setVisibility(View.VISIBLE);
        }
        else if (msgId > 0) {
            TextView txt = (TextView) v.findViewById(R.id.lblDlgInput);
            txt.setText(msgId);
            txt.setVisibility(View.VISIBLE);
        }

        // Set the sub-text
        if (subTxt != null) {
            TextView txt = (TextView) v.findViewById(R.id.lblDlgSubText);
            txt.setText(subTxt);
            txt.setVisibility(View.VISIBLE);
        }
        else if (subTxtId > 0) {
            TextView txt = (TextView) v.findViewById(R.id.lblDlgSubText);
            txt.setText(subTxtId);
            txt.setVisibility(View.VISIBLE);
        }

        // Set the input type and hint text
        _txt = (EditText) v.findViewById(R.id.txtDlgInput);
        // 0 keeps the input type from the layout; pass InputType flags to override it.
        if (inputType > 0) {
            _txt.setInputType(inputType);
        }
        _txt.setOnEditorActionListener(this);
        if (hint != null) {
            _txt.setHint(hint);
        }
        else if (hintId > 0) {
            _txt.setHint(hintId);
        }

        // Set the initial text
        msg = args.getString(ARG_ENTERED_TXT);
        // msg is reused for the initial text, since the message label has already been filled.
        if (msg != null) {
            _txt.setText(msg);
        }

        // Set the click behaviors
        builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    // The keyboard is hidden first, while _txt is still attached to the window
                    // whose token it needs. If the Activity does not implement
                    // OnInputDialogDoneListener, the cast fails inside the try and no text is
                    // delivered.
                    @Override public void onClick(DialogInterface dialog, int which) {
                        try {
                            hideKeyboard();
                            OnInputDialogDoneListener listener = (OnInputDialogDoneListener) getActivity();
                            int dlgId = getArguments().getInt(ARG_DLG_ID);
                            listener.onInputDialogDone(dlgId, _txt.getText().toString());
                        }
                        catch (Exception ignore) { }
                    }
        });
        // Cancel only hides the keyboard; the Activity is not notified, and AlertDialog dismisses
        // itself.
        builder.setNegativeButton(R.string.btn_cancel,
                new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        hideKeyboard();
                    }
        });
        builder.setView(v);
        Dialog dlg = builder.create();
        // Opens the soft keyboard together with the dialog so the user can type at once.
        dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        // Return the dialog
        return dlg;
    }

    /**
     * Treats the keyboard's Done action like OK: it delivers the text, hides the keyboard, then
     * dismisses. Other actions return false so their default handling still runs.
     */
    @Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        // If Done selected
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            // Process the OK
            OnInputDialogDoneListener listener = (OnInputDialogDoneListener) getActivity();
            int dlgId = getArguments().getInt(ARG_DLG_ID);
            listener.onInputDialogDone(dlgId, _txt.getText().toString());
            // Hidden before dismiss() so _txt still has a window token.
            hideKeyboard();
            dismiss();
            handled = true;   // Consume the event
        } // end if Done selected
        return handled;
    }

    /**
     * Hide the soft keyboard
     */
    private void hideKeyboard() {
        // Failures, such as no attached Activity, are logged rather than thrown.
        try {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                   Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(_txt.getWindowToken(), 0);
        }
        catch (Exception ex) {
            Common.logError(ex, "DlgEnterText.hideKeyboard");
        }
    }
}

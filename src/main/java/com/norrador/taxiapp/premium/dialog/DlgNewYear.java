package com.norrador.taxiapp.premium.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.norrador.taxiapp.bnl.R;

/**
 * Dialog for showing a web page with an embedded OK button.
 * OnDialogActionListener interface must be implemented by the Activity
 * that is notified when done.
 * Call getInstance() to get an instance.
 * Show the dialog using:
   <code>
   FragmentManager fm = getFragmentManager();
   dlg.show(fm, "tag");
   </code>
 */
public class DlgNewYear extends DialogFragment implements View.OnClickListener {

    // Keys for saved bundle data
    private static final String ARG_DLG_ID      = "dlgId";

    /**
     * Gets an instance of a dialog used to show a web page
     * with an embedded OK button.
     * @param 	dlgId	    Id of the instance to create
     * @return  Returns the dialog.
     */
    public static DlgNewYear getInstance(int dlgId) {
        // Only the ID is stored; the page and the button come from the layout and the assets.
        DlgNewYear dlg = new DlgNewYear();
        Bundle args = new Bundle();
        args.putInt(ARG_DLG_ID,  dlgId);
        dlg.setArguments(args);
        return dlg;
    }

    @SuppressLint("InflateParams")
    @Override public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Build the dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final View v = getActivity().getLayoutInflater().inflate(R.layout.dlg_new_years, null);

        // Set the web page
        WebView wv = (WebView) v.findViewById(R.id.webView1);
        // Loads an HTML file packaged in the app's assets, so no network is needed.
        wv.loadUrl("file:///android_asset/new_years.html");

        // Set the view's click listener
        v.findViewById(R.id.btnOK).setOnClickListener(this);

        // No builder buttons are added. The layout's own OK button is the only way to answer,
        // apart from cancelling.
        builder.setView(v);

        // Return the dialog
        return builder.create();
    }

    @Override public void onClick(View v) {

        // Set up the listener
        int dlgId = getArguments().getInt(ARG_DLG_ID);
        // Stays null when the Activity is not an OnDialogActionListener. The dialog still closes,
        // just without a callback.
        OnDialogActionListener listener = null;
        try {
            listener = (OnDialogActionListener) getActivity();
        }
        catch (Exception ignore) { }

        // Process button clicks
        switch (v.getId()) {
            case R.id.btnOK:
                dismiss();
                if (listener != null) {
                    // Action 0 with item 0 signals OK.
                    listener.onDialogAction(dlgId, OnDialogActionListener.ACTION_OK, 0);
                }
                break;
        }
    }

}

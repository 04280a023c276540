package com.norrador.taxiapp.premium.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;

import com.norrador.taxiapp.bnl.R;

/**
 * Tells the rider how to file a complaint (call 311), with an OK button that closes it.
 * Call getInstance() to get an instance.
 * Show the dialog using:
   <code>
   FragmentManager fm = getFragmentManager();
   dlg.show(fm, "tag");
   </code>
 */
public class DlgODOComplaint extends DialogFragment implements View.OnClickListener {

    /**
     * Gets an instance of the complaint dialog.
     * @return  Returns the dialog.
     */
    public static DlgODOComplaint getInstance() {
        return new DlgODOComplaint();
    }

    @SuppressLint("InflateParams")
    @Override public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Build the dialog; the text comes from the layout
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final View v = getActivity().getLayoutInflater().inflate(R.layout.dlg_odo_complaint, null);

        v.findViewById(R.id.btnOK).setOnClickListener(this);
        builder.setView(v);

        // Return the dialog
        return builder.create();
    }

    @Override public void onClick(View v) {
        // OK is the only button, and nobody waits on the answer
        dismiss();
    }
}

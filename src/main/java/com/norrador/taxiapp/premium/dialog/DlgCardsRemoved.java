/*
 * Shows a two-button dialog built from the dlg_cards_removed layout and reports which button was
 * pressed to the hosting activity. The caller picks an id through getInstance, which is stored in
 * the arguments and passed back in each callback so that one activity can tell its dialogs apart.
 */
package com.norrador.taxiapp.premium.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.norrador.taxiapp.bnl.R;

public class DlgCardsRemoved extends DialogFragment implements View.OnClickListener
{
	private static final String ARG_DLG_ID = "dlgId";
	
	
	// Factory
	public static DlgCardsRemoved getInstance(int id) {
		DlgCardsRemoved dlg = new DlgCardsRemoved();
		
		Bundle args = new Bundle();
		args.putInt(ARG_DLG_ID, id);
		dlg.setArguments(args);
		
		return dlg;
	}
	
	
	// Lifecycle
	public DlgCardsRemoved() {
		
	}
	
	
	// Event handlers
	@SuppressLint("InflateParams")
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        
        // Get layout inflater for custom view
        LayoutInflater inflater = getActivity().getLayoutInflater();
        
        // Inflate and set the layout for the dialog
        View v = inflater.inflate(R.layout.dlg_cards_removed, null);
        
        // Add action buttons
        v.findViewById(R.id.btnDoLater).setOnClickListener(this);
		v.findViewById(R.id.btnAddCard).setOnClickListener(this);
        
		// Done
        builder.setView(v);
        return builder.create();
	}
	
	
	@Override
	public void onClick(View v) {
		// The id is read from the arguments, not from a field, so it is still there after the
		// fragment is recreated.
		int id = getArguments().getInt(ARG_DLG_ID);
		OnDialogActionListener listener = null;
		// If the activity does not implement OnDialogActionListener, the cast throws and listener
		// stays null, so the dialog still closes but no callback is sent.
		try {
			listener = (OnDialogActionListener)getActivity();
		} catch (Exception e) {
		}
		// Dismissing before the switch closes the dialog for both buttons, whether or not a
		// listener was found.
		this.dismiss();
		switch(v.getId())
		{
		case R.id.btnAddCard:
			if (listener != null) listener.onDialogAction(id, OnDialogActionListener.ACTION_OK, 0);
			break;
		case R.id.btnDoLater:
			if (listener != null) listener.onDialogAction(id, OnDialogActionListener.ACTION_CANCEL, 0);
			break;
		}
	}
}

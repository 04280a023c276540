package com.norrador.taxiapp.premium.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.norrador.taxiapp.bnl.R;

import java.util.ArrayList;

/**
 * Dialog for showing an alert message and then a list of selectable items.
 * OnDialogActionListener interface must be implemented by the Activity
 * that is notified when done.
 * Call getInstance() to get an instance.
 * Show the dialog using:
   <code>
     FragmentManager fm = getFragmentManager();
     DlgListView dlg = DlgListView.getInstance(DLG_EDIT, items, false);
     dlg.show(fm, "tag");
   </code>
 */
public class DlgListView extends DialogFragment {

    // Keys for saved bundle data
    private static final String ARG_DLG_ID    = "dlgId";
    private static final String ARG_TITLE_ID  = "titleId";
    private static final String ARG_MSG_ID    = "msgId";
    private static final String ARG_TITLE_TXT = "titleTxt";
    private static final String ARG_MSG_TXT   = "msgTxt";
    private static final String ARG_LIST      = "list";
    private static final String ARG_DISP_ONLY = "dispOnly";    // view-only, no radio buttons

    /**
     * Gets an instance of a dialog used to an alert message and then a list of
     * selectable items.
     * @param   dlgId   Id of the instance to create
     * @param   list    List of strings to be displayed
     * @param   bDispOnly	True if view only, false to enable radio buttons
     * @return  Returns a dialog used to show a list.
     */
    public static DlgListView getInstance(int dlgId, ArrayList<String> list,
                 boolean bDispOnly) {
        // Title and message start as "not set" (0 and null). The list and the display-only flag
        // are fixed here and have no setters.
        DlgListView dlg = new DlgListView();
        Bundle args = new Bundle();
        args.putInt(ARG_DLG_ID,  dlgId);
        args.putStringArrayList(ARG_LIST, list);
        args.putInt(ARG_TITLE_ID, 0);
        args.putString(ARG_TITLE_TXT, null);
        args.putInt(ARG_MSG_ID, 0);
        args.putString(ARG_MSG_TXT, null);
        args.putBoolean(ARG_DISP_ONLY, bDispOnly);
        dlg.setArguments(args);
        return dlg;
    }

    /**
     * Read again in onStart when OK is pressed, to get the checked row.
     */
    private ListView _listView;

    /**
     * Sets the dialog's message text.
     * @param   msgId   Resource ID of the message
     */
    public void setMessage(int msgId) {
        // Call setters before show(); setArguments throws once the fragment is active.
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
     * Back press or a touch outside reports action 2 with item 0. A host that is not an
     * OnDialogActionListener gets no callback, because the cast failure is caught.
     */
    @Override public void onCancel(DialogInterface dlg) {
        try {
            int dlgId = getArguments().getInt(ARG_DLG_ID);
            ((OnDialogActionListener) getActivity()).onDialogAction(
                           dlgId, OnDialogActionListener.ACTION_BACK, 0);
        }
        catch (Exception ignore) { }
    }

    @SuppressLint("InflateParams")
    @Override public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Build the dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final View v = getActivity().getLayoutInflater().inflate(
                       R.layout.dlg_list, null);     // Passing root = null to avoid warning

        // Get bundle data
        Bundle args   = getArguments();
        ArrayList<String> list = args.getStringArrayList(ARG_LIST);
        int titleId   = args.getInt(ARG_TITLE_ID);
        String title  = args.getString(ARG_TITLE_TXT);
        int msgId     = args.getInt(ARG_MSG_ID);
        String msg    = args.getString(ARG_MSG_TXT);
        boolean bDispOnly = args.getBoolean(ARG_DISP_ONLY);    // No radio buttons

        // Set the title
        if (title != null) {
            builder.setTitle(title);
        }
        else if (titleId > 0) {
            builder.setTitle(titleId);
        }

        // Set the message
        TextView txt = (TextView) v.findViewById(R.id.txtListMsg);
        // The label is removed from layout when neither text nor ID was given, so the list sits at
        // the top.
        if (msg != null) {
            txt.setText(msg);
        }
        else if (msgId > 0) {
            txt.setText(msgId);
        }
        else {
            txt.setVisibility(View.GONE);
        }

        // Set the data
        _listView = (ListView) v.findViewById(R.id.lvList);
        // Display-only lists use a plain row layout and get only a Close button, which reports
        // nothing to the Activity.
        if (bDispOnly) {
            _listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
            ListAdapter la = new ArrayAdapter<String>(getActivity(),
                  android.R.layout.simple_list_item_1, list);   // No 'RadioButton' version
            _listView.setAdapter(la);

            // Set the click behaviors
            builder.setNegativeButton(R.string.btn_close, null);
        }
        else {
            _listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            ListAdapter la = new ArrayAdapter<String>(getActivity(),
                   android.R.layout.simple_list_item_single_choice, list);
            _listView.setAdapter(la);

            // Setup the click listener
            _listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override public void onItemClick(AdapterView<?> parent, View item, int position, long id) {
                    // Checks the tapped row explicitly so its radio button follows the tap.
                    _listView.setItemChecked(position, true);
                }
            });

            // Set the positive click behaviors (handled in onStart)
            builder.setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        // Empty: the builder still adds the OK button, and onStart replaces its
                        // click handling so the dialog stays open until a row is chosen.
                        @Override public void onClick(DialogInterface dialog, int which) {
                        }
            });

            // Set the negative click behaviors
            builder.setNegativeButton(R.string.btn_cancel,
                    new DialogInterface.OnClickListener() {
                        // Cancel reports action 1 with item 0.
                        @Override public void onClick(DialogInterface dialog, int which) {
                            try {
                                int dlgId = getArguments().getInt(ARG_DLG_ID);
                                ((OnDialogActionListener) getActivity()).onDialogAction(
                                               dlgId, OnDialogActionListener.ACTION_CANCEL, 0);
                            }
                            catch (Exception ignore) { }
                        }
            });
        }
        builder.setView(v);

        // Return the dialog
        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();

        // AlertDialog buttons exist only once the dialog is shown, so the handler is attached here
        // rather than in onCreateDialog.
        AlertDialog d = (AlertDialog)getDialog();
        if (d != null) {
            Button positiveButton = d.getButton(DialogInterface.BUTTON_POSITIVE);
            // Setting a View listener directly stops AlertDialog from closing itself on OK. With
            // no row checked, getCheckedItemPosition returns -1 and the dialog stays open.
            // Otherwise the dialog closes and reports action 3 with the row index.
            positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Validate the selection
                        try {
                            int i = _listView.getCheckedItemPosition();
                            if (i >= 0) {
                                dismiss();
                                int dlgId = getArguments().getInt(ARG_DLG_ID);
                                ((OnDialogActionListener) getActivity()).onDialogAction(
                                               dlgId, OnDialogActionListener.ACTION_OPTION_SELECTED, i);
                            }
                        }
                        catch (Exception ignore) { }
                    }
                });
        }
    }
}

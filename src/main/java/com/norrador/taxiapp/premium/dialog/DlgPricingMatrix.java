package com.norrador.taxiapp.premium.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.norrador.taxiapp.bnl.R;
import com.norrador.taxiapp.premium.data.PricingData;
import com.norrador.taxiapp.premtest.Common;

import java.util.ArrayList;

/**
 * Shows a read-only table with one row per PricingData entry passed to getInstance.
 */
public class DlgPricingMatrix extends DialogFragment {

    private static final String ARG_MATRIX    = "matrix";

    /**
     * Gets an instance of the pricing matrix dialog.
     */
    public static DlgPricingMatrix getInstance(
                ArrayList<PricingData> matrix) {
        DlgPricingMatrix dlg = new DlgPricingMatrix();
        Bundle args = new Bundle();
        args.putParcelableArrayList(ARG_MATRIX, matrix);
        dlg.setArguments(args);
        return dlg;
    }

    @SuppressLint("InflateParams")
    @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder dlg = new AlertDialog.Builder(getActivity());
        try {
            // Inflate the table layout
            LayoutInflater li = getActivity().getLayoutInflater();
            // The first child of this layout is the header row. The removeViews call below keeps
            // it and clears anything after it.
            TableLayout table = (TableLayout) li.inflate(R.layout.table_pricing, null);

            // Retrieve the data
            ArrayList<PricingData> matrix = getArguments().getParcelableArrayList(ARG_MATRIX);

            // Remove any current rows
            table.removeViews(1, table.getChildCount() - 1);  // Skip header

            // Process each matrix row
            for (PricingData data : matrix) {

                // Inflate a new row and give it a little padding
                View row = li.inflate(R.layout.row_pricing, table, false);
                // The row was inflated against the table without attaching, so its layout params
                // are TableLayout.LayoutParams and this cast holds.
                TableLayout.LayoutParams lp = (TableLayout.LayoutParams)
                              row.getLayoutParams();
                // Adds 2 px above and below each row, keeping the side margins.
                lp.setMargins(lp.leftMargin, 2, lp.rightMargin, 2);
                row.setLayoutParams(lp);

                // Set the image
                ImageView img = (ImageView) row.findViewById(R.id.imgRowCar);
                // Fleet "P" and fleets "R" and "B" get their car icons. Any other ID keeps the
                // layout's default image.
                if (data.FleetId.equals("P")) {
                    img.setImageResource(R.drawable.car_pfleet_45);
                }
                else if (data.FleetId.equals("R") || data.FleetId.equals("B")) {
                    img.setImageResource(R.drawable.car_redtop_45);
                }

                // Set the car type
                TextView carType = (TextView) row.findViewById(R.id.txtRowCarType);
                carType.setText(data.getCarType());

                // Set the start amt
                TextView startAmt = (TextView) row.findViewById(R.id.txtRowStartAmt);
                startAmt.setText(Common.formatMoneyWithSign(data.DropCharge));

                // Set the rate text
                TextView rates = (TextView) row.findViewById(R.id.txtRowRates);
                rates.setText(data.getRatesText());

                // Add the row
                table.addView(row);

            } // end process each matrix row

            // Set the table
            dlg.setView(table);
        }
        catch (Exception ex) {
            // Any failure, such as a null list or a null field, is only logged. setView is then
            // skipped, so the dialog shows its title and OK without the table.
            Common.logError(ex, "DlgPricingMatrix.onCreateDialog");
        }

        // Configure the dialog
        dlg.setTitle("Rates");
        // A null listener lets OK simply dismiss the dialog.
        dlg.setPositiveButton(android.R.string.ok, null);
        return dlg.create();
    }

}

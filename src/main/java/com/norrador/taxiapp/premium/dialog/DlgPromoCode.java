/*
 * Shows a read-only table for a coupon passed in as a Parcelable, with a Close button that only
 * dismisses. Rows come from one row layout and are added in a fixed order: discount, minimum
 * amount, description, valid-for fleet, code, expiry. The discount and code rows always appear.
 * The others appear only when their value is positive, non-empty or non-null.
 */
package com.norrador.taxiapp.premium.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.norrador.taxiapp.bnl.R;
import com.norrador.taxiapp.premium.data.CouponData;
import com.norrador.taxiapp.premtest.Common;

import java.util.Locale;

public class DlgPromoCode extends DialogFragment
{
	private static final String ARG_DLG_DATA = "couponData";
	
	public static DlgPromoCode getInstance(CouponData couponData)
	{
		DlgPromoCode dlg = new DlgPromoCode();
		
		Bundle args = new Bundle();
		args.putParcelable(ARG_DLG_DATA, couponData);
		dlg.setArguments(args);

		return dlg;
	}
	
	@SuppressLint("InflateParams")
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		LayoutInflater li = getActivity().getLayoutInflater();
		View v = li.inflate(R.layout.dlg_promo_code, null);
		TableLayout table = (TableLayout)v.findViewById(R.id.tablePromoCode);
		
		// The coupon is used directly below, so the arguments must carry a non-null CouponData.
		CouponData couponData = getArguments().getParcelable(ARG_DLG_DATA);
		
		// Clears any rows the layout itself defines, so the table holds only the rows built here.
		table.removeAllViews();

		// Discount
		TableRow row = (TableRow)li.inflate(R.layout.row_promo_code, table, false);
		TextView txtLabel = (TextView)row.findViewById(R.id.txtPromoCodeLabel);
		txtLabel.setText(R.string.lbl_discount);
		TextView txtValue = (TextView)row.findViewById(R.id.txtPromoCodeValue);
		txtValue.setText(couponData.amountToString());
		table.addView(row);
		
		// Min. Amount
		if (couponData.getMinAmount() > 0)
		{
			TableRow row1 = (TableRow)li.inflate(R.layout.row_promo_code, table, false);
			TextView txtLabel1 = (TextView)row1.findViewById(R.id.txtPromoCodeLabel);
			txtLabel1.setText(R.string.lbl_min_amount);
			TextView txtValue1 = (TextView)row1.findViewById(R.id.txtPromoCodeValue);
			// The US locale keeps a period as the decimal mark. For example, 7.5 becomes "$7.50".
			txtValue1.setText(String.format(Locale.US, "$%.2f", couponData.getMinAmount()));
			table.addView(row1);
		}
		
		// Description
		if (couponData.getDescription().length() > 0)
		{
			TableRow row1 = (TableRow)li.inflate(R.layout.row_promo_code, table, false);
			TextView txtLabel1 = (TextView)row1.findViewById(R.id.txtPromoCodeLabel);
			txtLabel1.setText(R.string.lbl_description);
			TextView txtValue1 = (TextView)row1.findViewById(R.id.txtPromoCodeValue);
			txtValue1.setText(couponData.getDescription());
			table.addView(row1);
		}
		
		// Valid For
		if (couponData.getFleetName().length() > 0)
		{
			TableRow row1 = (TableRow)li.inflate(R.layout.row_promo_code, table, false);
			TextView txtLabel1 = (TextView)row1.findViewById(R.id.txtPromoCodeLabel);
			txtLabel1.setText(R.string.lbl_valid_for);
			TextView txtValue1 = (TextView)row1.findViewById(R.id.txtPromoCodeValue);
			txtValue1.setText(couponData.getFleetName());
			table.addView(row1);
		}

		// Code
		TableRow row1 = (TableRow)li.inflate(R.layout.row_promo_code, table, false);
		TextView txtValue1 = (TextView)row1.findViewById(R.id.txtPromoCodeValue);
		txtValue1.setText(couponData.getCode());
		table.addView(row1);
		
		// Expiration Date
		if (couponData.getExpDate() != null)
		{
			TableRow row2 = (TableRow)li.inflate(R.layout.row_promo_code, table, false);
			TextView txtLabel2 = (TextView)row2.findViewById(R.id.txtPromoCodeLabel);
			txtLabel2.setText(R.string.lbl_expires);
			TextView txtValue2 = (TextView)row2.findViewById(R.id.txtPromoCodeValue);
			txtValue2.setText(Common.formatUSDate(couponData.getExpDate()));
			table.addView(row2);
		}
		
		builder.setView(v);
		// A null listener means the Close button just dismisses the dialog.
		builder.setNegativeButton(R.string.btn_close, null);
		
		return builder.create();
	}
}

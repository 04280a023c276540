/*
 * Shows a list of strings passed in the intent, one row each, under an optional title, with a
 * close button that finishes the activity.
 */
package com.norrador.taxiapp.premium.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.norrador.taxiapp.bnl.R;
import com.norrador.taxiapp.premtest.Common;

import java.util.ArrayList;

public class ListActivity extends FragmentActivity implements View.OnClickListener {

	public static final String INTENT_EXTRA_LIST = "com.norrador.taxiapp.list";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			setContentView(R.layout.activity_list);

			ArrayList<String> list = getIntent().getStringArrayListExtra(INTENT_EXTRA_LIST);
			// Without the list extra the ListView is left with no adapter and shows nothing.
			if (list != null) {
				ListView lv = (ListView)findViewById(R.id.listView);
				// Each string becomes one row built from the li_text_view layout.
				ListAdapter la = new ArrayAdapter<>(this, R.layout.li_text_view, list);
				lv.setAdapter(la);
			}

			String title = getIntent().getStringExtra("com.norrador.taxiapp.title");
			if (title != null) {
				TextView txt = (TextView)findViewById(R.id.lblTitle);
				txt.setText(title);
			}

			findViewById(R.id.btnClose).setOnClickListener(this);

		} catch (Exception e) {
			Common.logError(e, "ListActivity.onCreate");
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnClose:
			finish();
			break;
		}
	}
}

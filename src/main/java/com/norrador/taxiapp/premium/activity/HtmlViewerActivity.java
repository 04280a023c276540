/*
 * Shows a bundled HTML asset in a WebView, titled from an optional intent extra, and reports the
 * screen to Firebase Analytics on resume. The close button finishes the activity.
 */
package com.norrador.taxiapp.premium.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.norrador.taxiapp.bnl.R;
import com.norrador.taxiapp.premtest.Common;
import com.google.firebase.analytics.FirebaseAnalytics;

public class HtmlViewerActivity extends FragmentActivity implements View.OnClickListener {

	public static final String INTENT_EXTRA_FILE_NAME = "com.norrador.taxiapp.filename";

	private FirebaseAnalytics _firebase = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			setContentView(R.layout.activity_html_viewer);

			findViewById(R.id.btnClose).setOnClickListener(this);

			String title = getIntent().getStringExtra("com.norrador.taxiapp.title");
			if (title != null) {
				TextView txt = (TextView)findViewById(R.id.lblTitle);
				txt.setText(title);
			}

			String fileName = getIntent().getStringExtra(INTENT_EXTRA_FILE_NAME);
			// Without a file name extra, the terms page asset is used.
			if (fileName == null)
				fileName = "ToS.html";

			WebView wv = (WebView)findViewById(R.id.webView1);
			wv.loadUrl(String.format("file:///android_asset/%s", fileName));

			_firebase = FirebaseAnalytics.getInstance(this);

		} catch (Exception e) {
			Common.logError(e, "HtmlViewerActivity.onCreate");
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		try {
			// _firebase stays null if onCreate failed before creating it. The screen is reported
			// as "ToS" whatever file is shown.
			if (_firebase != null)
				_firebase.setCurrentScreen(this, "ToS", null);

		} catch (Exception e) {
			Common.logError(e, "HtmlViewerActivity.onResume");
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

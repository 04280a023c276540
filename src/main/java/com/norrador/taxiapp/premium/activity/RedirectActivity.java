package com.norrador.taxiapp.premium.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.norrador.taxiapp.bnl.R;
import com.norrador.taxiapp.premtest.Common;

/**
 * Shown by the splash in place of sign-up when this app no longer signs riders up: a message and
 * a button that opens the service's website in the browser.
 */
public class RedirectActivity extends FragmentActivity implements View.OnClickListener {

	private static final String URL_WEBSITE = "http://taxiservice.example/";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_redirect);
		
		((TextView)findViewById(R.id.txtRedirect)).setText(R.string.msg_redirect);
		findViewById(R.id.btnGoToWebsite).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btnGoToWebsite:
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(URL_WEBSITE)));
				}
				catch (ActivityNotFoundException e) {
					Common.logError(e, "RedirectActivity.onClick");
				}
				break;
		}
	}
}

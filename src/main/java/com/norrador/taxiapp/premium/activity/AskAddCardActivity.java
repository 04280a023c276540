/*
 * Asks a signing-up user whether to add a card. Add Card records the choice in RegistrationData
 * and opens AddCardActivity for a result, which is passed straight back to this screen's caller.
 * Skip saves the user profile as signup complete, sends the registration info on a background
 * thread and finishes with RESULT_OK.
 */
package com.norrador.taxiapp.premium.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.norrador.taxiapp.bnl.R;
import com.norrador.taxiapp.premium.data.RegistrationData;
import com.norrador.taxiapp.premium.util.WSHelper;
import com.norrador.taxiapp.premtest.Common;

public class AskAddCardActivity extends NewBaseActivity
	implements View.OnClickListener
{
	private RegistrationData _data;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			setContentView(R.layout.activity_ask_add_card);
			
			_data = getIntent().getParcelableExtra("com.norrador.taxiapp.regdata");
			// Without the regdata extra, the data is rebuilt from the stored user, so both buttons
			// still have a name, email and phone to work with.
			if (_data == null)
			{
				_data = new RegistrationData();
				_data.setFirstName(_user.getUserFirstName());
				_data.setLastName(_user.getUserLastName());
				_data.setEmail(_user.getUserEmail());
				_data.setPhone(_user.getUserPhone());
				_data.setDevicePhoneNbrSet(_user.isDevicePhoneVerified());
			}
			
			findViewById(R.id.btnAddCard).setOnClickListener(this);
			findViewById(R.id.btnSkip).setOnClickListener(this);
		} catch (Exception e) {
			Common.logError(e, "AskAddCardActivity.onCreate");
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		fb_setScreenName("SignupAskAddCard");
	}

	/**
	 * Whatever AddCardActivity returns, including the regdata extra on cancel, is forwarded, and
	 * this screen closes.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		setResult(resultCode, data);
		finish();
	}

	@Override
	public void onBackPressed()
	{
		Intent intent = new Intent();
        intent.putExtra("com.norrador.taxiapp.regdata", _data);
		setResult(RESULT_CANCELED, intent);
		finish();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId())
		{
			case R.id.btnSkip:
				fb_logButtonEvent("SignupAskAddCard.Skip");
				doSkip();
				break;
			case R.id.btnAddCard:
				fb_logButtonEvent("SignupAskAddCard.Add_Card");
				_data.setAddCardSelected(true);	// remember choice
				Intent intent = new Intent(this, AddCardActivity.class);
		        intent.putExtra("com.norrador.taxiapp.regdata", _data);
				startActivityForResult(intent, 1);
				break;
		}
	}

	private void doSkip()
	{
		_user.setUserFirstName(_data.getFirstName());
		_user.setUserLastName(_data.getLastName());
		_user.setUserEmail(_data.getEmail());
		_user.setUserPhone(_data.getPhone());
		_user.setProfileEntered(true);

		_user.setPhoneVerified(true);
		_user.setDevicePhoneVerified(_data.isDevicePhoneNbrSet());
		_user.setSignupComplete(true);
		
		saveUserInfo();
		
      // The network call runs off the main thread and is not awaited; the screen finishes right
      // after starting it.
      Thread thread = new Thread(new Runnable() {
         @Override
         public void run()
         {
             WSHelper.getInstance().sendRegistrationInfo(getApplicationContext());
         }
      });
      thread.start();

     setResult(RESULT_OK);
		finish();
	}
}

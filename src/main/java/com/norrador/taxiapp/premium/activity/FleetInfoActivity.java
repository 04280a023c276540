/*
 * Shows the name, phone, URL and description of one fleet named by the intent's fleet id and
 * server address. onCreate looks the fleet up in the local database. If nothing is found, onResume
 * starts a WebServiceTask that fetches fleet info behind a progress dialog, merges every returned
 * fleet into the database and shows the first one. Backing out of the progress dialog cancels the
 * task and closes the screen. updateView blanks every field while _fleet is null.
 */
package com.norrador.taxiapp.premium.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.norrador.taxiapp.bnl.R;
import com.norrador.taxiapp.premium.data.FleetData;
import com.norrador.taxiapp.premium.data.WebResponse;
import com.norrador.taxiapp.premium.dialog.DlgProgress;
import com.norrador.taxiapp.premium.dialog.OnDialogActionListener;
import com.norrador.taxiapp.premium.util.DBAdapter;
import com.norrador.taxiapp.premium.util.WSHelper;
import com.norrador.taxiapp.premtest.Common;

import java.net.HttpURLConnection;
import java.util.ArrayList;

public class FleetInfoActivity
	extends NewBaseActivity
    implements OnDialogActionListener, View.OnClickListener {

	private static final int DLG_ID_PROGRESS = 1;

	private String _fleetId;
	private String _serverIp;
	private FleetData _fleet;
	private WebServiceTask _wsTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			setContentView(R.layout.activity_fleet_info);

			Intent intent = getIntent();
			_fleetId = intent.getStringExtra("com.norrador.taxiapp.fleetid");
			_serverIp = intent.getStringExtra("com.norrador.taxiapp.serverip");

			// With no id, _fleet stays null, and variablesSet also fails, so no fetch happens and
			// the screen stays blank.
			if (_fleetId == null || _fleetId.length() <= 0) {
				_fleet = null;
			} else {
				DBAdapter db = DBAdapter.getInstance(getApplicationContext());
				db.open();
				_fleet = db.getFleetData(_fleetId);
				db.close();
			}

			findViewById(R.id.btnClose).setOnClickListener(this);

			updateView();

		} catch (Exception e) {
			Common.logError(e, "FleetInfoActivity.onCreate");
		}
	}
	
	@Override
	protected void onResume() {
		try {
			fb_setScreenName("FleetInfo");

			// Checked on every resume, so a failed fetch is retried when the user returns. Once a
			// fleet is loaded, no more requests are made.
			if (_fleet == null && variablesSet()) {
				_wsTask = new WebServiceTask();
				_wsTask.execute((Void)null);
			}

		} catch (Exception e) {
			Common.logError(e, "FleetInfoActivity.onResume");
		}
		
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnClose:
			finish();
			break;
		}
	}

	@Override
	public void onDialogAction(int id, int action, int option) {
		switch (id) {
		case DLG_ID_PROGRESS:
			// action 2: the progress dialog was canceled
			if (action == ACTION_BACK) {
				// cancel(true) may interrupt the background request, and a canceled AsyncTask
				// skips onPostExecute, so the database is not touched.
				_wsTask.cancel(true);
				finish();
			}
			break;
		}
	}

	protected void updateView() {
		try {
			TextView tv = (TextView)findViewById(R.id.txtFleetName);
			// Each view is null-checked, so a layout lacking one of these fields still shows the
			// others.
			if (tv != null) {
				if (_fleet == null)
					tv.setText("");
				else
					tv.setText(_fleet.getName());
			}

			tv = (TextView)findViewById(R.id.txtFleetPhone);
			if (tv != null) {
				if (_fleet == null)
					tv.setText("");
				else
					tv.setText(Common.formatPhoneNbr(_fleet.getPhone()));
			}

			tv = (TextView)findViewById(R.id.txtFleetURL);
			if (tv != null) {
				if (_fleet == null)
					tv.setText("");
				else
					tv.setText(_fleet.getURL());
			}

			tv = (TextView)findViewById(R.id.txtFleetDesc);
			if (tv != null) {
				if (_fleet == null)
					tv.setText("");
				else
					tv.setText(_fleet.getDescription());
			}

		} catch (Exception e) {
			Common.logError(e, "FleetInfoActivity.updateView");
		}
	}

	private boolean variablesSet() {
		return (_fleetId != null && _serverIp != null && _fleetId.length() != 0 && _serverIp.length() != 0);
	}

	private class WebServiceTask extends AsyncTask<Void, Void, WebResponse> {
		private DlgProgress _pDlg = null;

		@Override
	    protected void onPreExecute() {
			try {
				_pDlg = DlgProgress.getInstance(DLG_ID_PROGRESS);
				_pDlg.setMessage("Getting fleet information...");
				_pDlg.show(getFragmentManager(), "dlg_progress");
			} catch (Exception e) {
				Common.logError(e, "FleetInfoActivity.WebServiceTask.onPreExecute");
			}
	    }

		@Override
		protected WebResponse doInBackground(Void... params) {
			WebResponse resp = null;
			try {
				// Errors are logged and null is returned; onPostExecute then shows nothing and
				// leaves _fleet null.
				resp = WSHelper.getInstance().getFleetInfo(_fleetId, _serverIp);
			} catch (Exception e) {
				Common.logError(e, "FleetInfoActivity.WebServiceTask.doInBackground");
			}
			return resp;
		}

		@Override
		protected void onPostExecute(final WebResponse wr) {
			try {
				if (_pDlg != null)
					_pDlg.dismiss();

				if (wr != null && wr.getRespStatus() == HttpURLConnection.HTTP_OK) {
					final ArrayList<FleetData> fleets = Common.parseFleets(wr.getRespData());
					if (fleets.size() > 0) {
						DBAdapter db = DBAdapter.getInstance(getApplicationContext());
						db.open();

						ArrayList<FleetData> dbFleets = db.getFleets();
						for (FleetData fleetData : fleets) {
							// Uses FleetData equality against the stored fleets: matches are
							// updated, new ones are added.
							if (dbFleets.contains(fleetData))
								db.updateFleetData(fleetData);
							else
								db.addFleet(fleetData);
						}

						db.close();

						// The first parsed fleet is displayed; any others are only stored.
						_fleet = fleets.get(0);
						updateView();
					}
				} else if (wr != null) {
					String title;
					if (wr.isTimedOut())
						title = "Poor Internet Connection";
					else
						title = "Get Fleet Info";

					showOkDlg(title, wr.getRespDescription());
				}
			} catch (Exception e) {
				Common.logError(e, "FleetInfoActivity.WebServiceTask.onPostExecute");
			}
		}
	}
}

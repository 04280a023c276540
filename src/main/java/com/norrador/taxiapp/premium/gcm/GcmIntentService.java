/*
 * Background worker for intents handed over by GcmBroadcastReceiver, releasing that receiver's
 * wake lock when handling ends. sendNotification reads msg, param1 (trip number) and param3 (paid
 * amount) from message extras and filters them through shouldIgnoreNotification. It then posts a
 * ride-update notification whose tap opens trip details for a payment, or the trip list otherwise.
 * shouldIgnoreNotification checks the trip's stored tip data via DBAdapter.
 */
package com.norrador.taxiapp.premium.gcm;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.norrador.taxiapp.bnl.R;
import com.norrador.taxiapp.premium.activity.TripDetailsActivity;
import com.norrador.taxiapp.premium.activity.TripListActivity;
import com.norrador.taxiapp.premium.data.DBTripData;
import com.norrador.taxiapp.premium.util.DBAdapter;
import com.norrador.taxiapp.premtest.Common;

public class GcmIntentService extends IntentService {
	public static final int NOTIFICATION_ID = 1;

	public GcmIntentService() {
		// The name labels the worker thread that IntentService runs onHandleIntent on.
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		if (!extras.isEmpty()) {
			
		}
		
	    // Release the wake lock provided by the WakefulBroadcastReceiver.
	    GcmBroadcastReceiver.completeWakefulIntent(intent);
	}
	
	private void sendNotification(Bundle extras) {
		String msg;
		// Zero defaults mean a missing or unparsable param1 skips the database check, and a
		// missing param3 opens the trip list.
		int tripNbr = 0;
		double amount = 0;
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        
        msg = extras.getString("msg");
		String temp = extras.getString("param1");
		if (!(temp == null || temp.length() == 0)) {
			try {
				tripNbr = Integer.parseInt(temp);
			} catch (Exception nex) { };
		}
        
		//should we ignore this notification?
		if (!shouldIgnoreNotification(msg, tripNbr)) {
			// param3 is read only after the message passes the filter, since the amount matters
			// just for routing the tap.
			temp = extras.getString("param3");
			if (!(temp == null || temp.length() == 0)) {
				try {
					amount = Double.parseDouble(temp);
				} catch (Exception nex) { }
			}
			
			//should we go straight to payment?
			if (amount > 0) {
				// For example, param3 of 8.75 opens TripDetailsActivity with the map shown, a
				// forced refresh and paid set to 8.75.
				stackBuilder.addParentStack(TripDetailsActivity.class);
                Intent intent = new Intent(this, TripDetailsActivity.class);
                intent.putExtra("com.norrador.taxiapp.tripnbr", tripNbr);
                intent.putExtra("com.norrador.taxiapp.showmap", true);
                intent.putExtra("com.norrador.taxiapp.forceupdate", true);
                intent.putExtra("com.norrador.taxiapp.paid", amount);
				stackBuilder.addNextIntent(intent);
			} else {
				// Otherwise the trip list opens for this trip number, and the shared
				// Common.SHOW_ACTIVE_TRIP flag is set.
				stackBuilder.addParentStack(TripListActivity.class);
                Intent intent = new Intent(this, TripListActivity.class);
                intent.putExtra("com.norrador.taxiapp.tripnbr", tripNbr);
                stackBuilder.addNextIntent(intent);
                Common.SHOW_ACTIVE_TRIP = true;
			}
			
			// With request code 0 and FLAG_UPDATE_CURRENT the same pending intent is reused and
			// its extras are overwritten by this message.
			PendingIntent pIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
			NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
	        
	        builder.setSmallIcon(R.drawable.app_icon_small)
	        	.setContentTitle("Ride Update")
	        	.setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
	        	.setContentText(msg);
	        builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
	        builder.setAutoCancel(true);
	        builder.setContentIntent(pIntent);
			// NOTIFICATION_ID is fixed, so a newer ride update replaces the one already shown.
			mNotificationManager.notify(NOTIFICATION_ID, builder.build());
		}
	}
	
	private boolean shouldIgnoreNotification(String msg, int tripNbr) {
		// Starts as ignore, and only a non-empty message other than silent can clear it. A trip
		// found locally with non-empty tip data then re-suppresses the exact thank-you message.
		// Database failures are logged and leave the message shown.
		boolean ignore = true;
		
		if (!(msg == null || msg.length() == 0 || msg.equals("silent")))
			ignore = false;
		
		if (!ignore && tripNbr > 0) {
			//check payment info
			try {
				DBAdapter db = DBAdapter.getInstance(this.getApplicationContext());
	    		db.open();
	    		DBTripData trip = db.getTripInfo(tripNbr);
	    		db.close();
	    		
	    		if (trip != null && trip.getTipDataJSON() != null && trip.getTipDataJSON().length() > 0) {
	    			if (msg.equals("Thank you for using our service."))
	    				ignore = true;
	    		}
			} catch (Exception e) {
				Common.logError(e, "GcmIntentService.shouldIgnoreNotification");
			}
		}
		
		return ignore;
	}
}

/*
 * Turns incoming Firebase data messages into ride-update notifications. onMessageReceived pulls
 * the message text, trip number and paid amount from the data map, then asks
 * shouldIgnoreNotification whether to suppress it. If not, it builds a back stack leading to
 * either the trip details or the trip list screen and posts the notification.
 * shouldIgnoreNotification consults the local trip database through DBAdapter, opening and closing
 * it around a single lookup.
 */
package com.norrador.taxiapp.premium.firebase;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.norrador.taxiapp.bnl.R;
import com.norrador.taxiapp.premium.activity.TripDetailsActivity;
import com.norrador.taxiapp.premium.activity.TripListActivity;
import com.norrador.taxiapp.premium.data.DBTripData;
import com.norrador.taxiapp.premium.util.DBAdapter;
import com.norrador.taxiapp.premtest.Common;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class MyMessagingService extends FirebaseMessagingService {

	@Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
		String msg;
		// Both stay zero when their keys are missing or fail to parse, which routes the tap to the
		// trip list.
		int tripNbr = 0;
		double amount = 0;
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
		
		try {
			Common.logMessage("Firebase message received...");
			Map<String, String> data = remoteMessage.getData();
	        
			if (data.size() > 0) {
				//simple format
				msg = data.get("msg");
				
				//special format (the new system)
				String temp = data.get("param1");
				if (!(temp == null || temp.length() == 0)) {
					try {
						// Non-numeric param1 is swallowed, leaving tripNbr 0, which also skips the
						// database check.
						tripNbr = Integer.parseInt(temp);
					} catch (Exception nex) { };
				}
				String amt = data.get("param3");
				if (!(amt == null || amt.length() == 0)) {
					try {
						amount = Double.parseDouble(amt);
					} catch (Exception nex) { }
				}
			} else {
				// An empty data map gives an empty message, which shouldIgnoreNotification always
				// suppresses.
				msg = "";
			}
			
			//should we ignore this notification?
			if (!shouldIgnoreNotification(msg, tripNbr)) {
				//should we go straight to payment?
				if (amount > 0) {
					// A positive amount, for example param3 of 12.50, opens trip details with the
					// map shown, a forced refresh and paid set to 12.5.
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
				
				// Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent, replacing its
				// extras with this message's trip data.
				PendingIntent pIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
				NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		        
		        builder.setSmallIcon(R.drawable.app_icon_small)
		        	.setContentTitle("Ride Update")
		        	.setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
		        	.setContentText(msg);
		        builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
		        builder.setAutoCancel(true);
		        builder.setContentIntent(pIntent);
				// The fixed id 1 makes each new notification replace the previous one rather than
				// stack beside it.
				mNotificationManager.notify(1, builder.build());
			}
		}
		catch (Exception e) {
			Common.logError(e, "MyMessagingService.onMessageReceived");
		}
	}
	
	private boolean shouldIgnoreNotification(String msg, int tripNbr) {
		// Suppresses null, empty or silent messages. For a known trip whose stored tip data is
		// non-empty, the exact thank-you text is suppressed too. A database error is logged and
		// the notification still shows.
		boolean ignore = true;
		
		if (!(msg == null || msg.length() == 0 || msg.equals("silent")))
			ignore = false;
		
		if (!ignore && tripNbr > 0) {
			//check payment info
			try {
				DBAdapter db = DBAdapter.getInstance(getApplicationContext());
	    		db.open();
	    		DBTripData trip = db.getTripInfo(tripNbr);
	    		db.close();
	    		
	    		if (trip != null && trip.getTipDataJSON() != null && trip.getTipDataJSON().length() > 0) {
	    			if (msg.equals("Thank you for using our service."))
	    				ignore = true;
	    		}
			} catch (Exception e) {
				Common.logError(e, "MyMessagingService.shouldIgnoreNotification");
			}
		}
		
		return ignore;
	}
}

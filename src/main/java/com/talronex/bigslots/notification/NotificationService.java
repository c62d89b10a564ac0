/*
 * Runs when an alarm from NotificationManagerJNI fires: it reads the title, message and id extras,
 * posts a notification under that id whose tap opens the app's preload activity, and then stops
 * itself.
 */
package com.talronex.bigslots.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.talronex.bigslots.R;

public class NotificationService extends Service {

	private final String LOADCLASSNAME = "com.talronex.bigslots.PreLoadActivity";
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		// The extras must be present; a null bundle throws here before anything is posted.
		Bundle bd = intent.getExtras();
		String msg = bd.getString("MSG");
		String title = bd.getString("TITLE");
		int id = bd.getInt("ID");
		int icon = R.drawable.icon;
		long when = System.currentTimeMillis();
		
		final Intent notificationIntent = new Intent(Intent.ACTION_MAIN);
		notificationIntent.setAction(Intent.ACTION_MAIN);
		notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		notificationIntent.setComponent(new ComponentName(getPackageName(), LOADCLASSNAME));
		// NEW_TASK is required when starting an activity from outside an activity context, and the
		// target is named by component rather than resolved.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
		Notification notification = new Notification.Builder(this).setSmallIcon(icon).setTicker(title).setWhen(when)
				.setContentTitle(title).setContentText(msg).setContentIntent(contentIntent).build();
		// Assigning rather than or-ing replaces whatever flags the builder set, leaving only
		// auto-cancel, so a tap dismisses the notification.
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		
		NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		notificationManager.notify(id, notification);
		// Each start posts a single notification, so the service stops itself at once.
		stopSelf();
	}

}

/*
 * Schedules and clears local notifications through Android's AlarmManager and NotificationManager,
 * using the activity in Slot.actInstance as context. Each registration packs title, message and id
 * into an Intent for NotificationService and arms an RTC_WAKEUP alarm that starts that service.
 * The same id becomes the PendingIntent request code and, in the service, the posted notification
 * id, so the cancel methods act on notifications by that id.
 */
package com.talronex.bigslots.notification;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;

import com.talronex.bigslots.Slot;

public class NotificationManagerJNI {

	/**
	 * triggerAfterTime is in seconds: 60 sets the alarm at the current wall-clock time plus 60000
	 * ms.
	 */
	public static void RegisterForLocalNotification(int id, String title, String msg, long triggerAfterTime) {
		AlarmManager alarmManager = getAlarmManager();
		
		Intent intent = new Intent(Slot.actInstance, NotificationService.class);
		intent.putExtra("TITLE", title);
		intent.putExtra("MSG", msg);
		intent.putExtra("ID", id);
		
		// With the id as request code and FLAG_UPDATE_CURRENT, registering the same id again
		// reuses the PendingIntent with the new extras, and AlarmManager replaces the earlier
		// alarm for it.
		PendingIntent pendingIntent = getPendingIntent(intent, id);
		alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+1000*triggerAfterTime, pendingIntent);
	}
	
	public static void RegisterRepeatingNotification(int id, String title, String msg, long triggerAfterTime, long repeatingIntervalTime) {
		AlarmManager alarmManager = getAlarmManager();
		
		Intent intent = new Intent(Slot.actInstance, NotificationService.class);
		intent.putExtra("TITLE", title);
		intent.putExtra("MSG", msg);
		intent.putExtra("ID", id);
		
		PendingIntent pendingIntent = getPendingIntent(intent, id);
		// Both values are seconds scaled to milliseconds: a delay of 10 and an interval of 3600
		// fire 10000 ms from now, then every 3600000 ms.
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+1000*triggerAfterTime, repeatingIntervalTime*1000, pendingIntent);
	}

	public static void canceLoacalNotification(int id) {
		NotificationManager notificationManager = getNotificationManager();
		
		if (notificationManager != null)
			notificationManager.cancel(id);
	}
	
	public static void cancelAllLocalNotifications() {
		NotificationManager notificationManager = getNotificationManager();
		
		if (notificationManager != null)
			notificationManager.cancelAll();
	}
	
	private static NotificationManager getNotificationManager() {
		return (NotificationManager)Slot.actInstance.getSystemService(Activity.NOTIFICATION_SERVICE);
	}
	
	private static AlarmManager getAlarmManager() {
		return (AlarmManager)Slot.actInstance.getSystemService(Activity.ALARM_SERVICE);
	}
	
	private static PendingIntent getPendingIntent(Intent intent, int id) {
		return PendingIntent.getService(Slot.actInstance, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
}

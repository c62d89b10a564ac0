/*
 * Calls the static JavaJniLibs and NotificationManagerJNI entry points with a live Slot built
 * before each test. Their effects are read back through Robolectric shadows: dialogs, started
 * intents, shared preferences, files, the killed process, alarms and posted notifications. Calls
 * that post work to the main thread are followed by ShadowLooper.idleMainLooper, so their effects
 * exist before the assertions. fireNextAlarm finishes the path a device would run: fire the alarm,
 * then start NotificationService with the intent it produced.
 */
package com.talronex.bigslots.googleplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Message;

import com.talronex.bigslots.PreLoadActivity;
import com.talronex.bigslots.R;
import com.talronex.bigslots.Slot;
import com.talronex.bigslots.notification.NotificationManagerJNI;
import com.talronex.bigslots.notification.NotificationService;
import com.talronex.bigslots.util.AccountManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Comparator;
import java.util.Locale;

import standin.DeviceRunner;

/**
 * The engine's calls into JavaJniLibs and NotificationManagerJNI, with Slot up.
 */
@RunWith(DeviceRunner.class)
public class BridgeTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private Slot slot;

	@Before
	public void setUp() {
		slot = Robolectric.buildActivity(Slot.class).setup().get();
	}

	@Test
	public void progressHudShowsAndHides() {
		// Idling after each call lets the queued dialog work run; isProcessDialogShow then reads 1
		// while the progress dialog shows and 0 once it is hidden.
		JavaJniLibs.showProgressDialog();
		ShadowLooper.idleMainLooper();
		assertEquals(1, JavaJniLibs.isProcessDialogShow());
		assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
		JavaJniLibs.hideProgressDialog();
		ShadowLooper.idleMainLooper();
		assertEquals(0, JavaJniLibs.isProcessDialogShow());
		assertFalse(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void openUrlStartsAViewIntent() {
		JavaJniLibs.openURL("https://example.com/help");
		ShadowLooper.idleMainLooper();
		Intent view = shadowOf(slot).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://example.com/help", view.getDataString());
	}

	@Test
	public void preferencesLiveInMain() {
		// A missing key reads as false. The value is written to the private Main preferences file,
		// and removing the key brings back the false default.
		assertFalse(JavaJniLibs.getBooleanValueInSharedPreferencesForKey("sound"));
		JavaJniLibs.setBooleanValueInSharedPreferences(true, "sound");
		assertTrue(app.getSharedPreferences("Main", Context.MODE_PRIVATE).getBoolean("sound", false));
		assertTrue(JavaJniLibs.getBooleanValueInSharedPreferencesForKey("sound"));
		JavaJniLibs.removeValueInSharedPreferencesForKey("sound");
		assertFalse(JavaJniLibs.getBooleanValueInSharedPreferencesForKey("sound"));
	}

	@Test
	public void formatMatchAndMacDigest() throws Exception {
		// Grouping separators depend on the default locale, so the locale is fixed first. The
		// first case also shows rounding: 1234567.6 gives 1,234,568.
		Locale.setDefault(Locale.US);
		assertEquals("1,234,568", JavaJniLibs.number2StringWithCommma(1234567.6));
		assertEquals("999", JavaJniLibs.number2StringWithCommma(999));
		// Matching covers the whole string: a.c spans all of abc, while b does not match even
		// though it occurs inside abc.
		assertTrue(JavaJniLibs.isStringMatchedByRegex("abc", "a.c"));
		assertFalse(JavaJniLibs.isStringMatchedByRegex("abc", "b"));

		// Recomputes the digest independently: MD5 over the bytes of the MAC string, printed as 32
		// lowercase hex digits, with %032x keeping leading zeros.
		byte[] digest = MessageDigest.getInstance("MD5").digest(JavaJniLibs.getMac().getBytes());
		String hex = String.format("%032x", new BigInteger(1, digest));
		assertEquals(hex, JavaJniLibs.getMacMD5());
		assertEquals("00000000000000000000000000000000".length(), JavaJniLibs.md5("").length());
	}

	@Test
	public void copyAssetResCopiesTheOutFolder() throws Exception {
		// copyAssetRes writes the asset files under this folder in the app's data directory. The
		// finally block deletes the whole data tree, children before parents through reverse path
		// order, so later tests start without it.
		File dest = new File("/data/data/com.talronex.bigslots/Application Support/com.talronex.bigslots");
		JavaJniLibs.copyAssetRes();
		ShadowLooper.idleMainLooper();
		try {
			assertTrue(new File(dest, "readme.txt").isFile());
			assertEquals("placeholder=1\n", new String(Files.readAllBytes(new File(dest, "config/settings.txt").toPath())));
		} finally {
			Files.walk(new File("/data/data/com.talronex.bigslots").toPath()).sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
		}
	}

	@Test
	public void userReportCallBackClosesBothScreensAndEndsTheProcess() {
		// A splash instance is built so the callback has both screens to close. The callback also
		// kills the current process; the shadow records this, and the record is cleared for later
		// tests.
		PreLoadActivity splash = Robolectric.buildActivity(PreLoadActivity.class).setup().get();
		JavaJniLibs.userReportCallBack();
		assertTrue(splash.isFinishing());
		assertTrue(slot.isFinishing());
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
		ShadowProcess.clearKilledProcesses();
	}

	@Test
	public void showDialogMessageShowsAnAlert() {
		DialogMessage dm = new DialogMessage();
		dm.title = "Bonus";
		dm.message = "You won 500 coins";
		// Sends a SHOW_DIALOG message straight to the bridge's handler. Once the looper idles, it
		// shows an alert built from the payload's title and message.
		Message msg = Message.obtain(JavaJniLibs.messageHandler, MessageHandler.SHOW_DIALOG, dm);
		msg.sendToTarget();
		ShadowLooper.idleMainLooper();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert.isShowing());
		assertEquals("Bonus", shadowOf(alert).getTitle());
		assertEquals("You won 500 coins", shadowOf(alert).getMessage());
	}

	@Test
	public void engineHooksOnlyPrintOrPassThrough() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		// Captures System.out to check that each call only prints one line. The fourth line, from
		// openIMEKeyboard, is labelled jniCpp2Java. The finally block puts the real stream back
		// even when a call throws.
		System.setOut(new PrintStream(out, true));
		try {
			JavaJniLibs.sendAneData();
			JavaJniLibs.fetchAllProducts("[\"coins_100\"]");
			JavaJniLibs.jniCpp2Java("x");
			JavaJniLibs.openIMEKeyboard();
			ShadowLooper.idleMainLooper();
		} finally {
			System.setOut(stdout);
		}
		assertEquals("sendAneData  java\nfetchAllProducts  java\njniCpp2Java  java\njniCpp2Java  openIMEKeyboard\n", out.toString());
		assertNull(shadowOf(slot).getNextStartedActivity());
	}

	/** Fires the next alarm as the device would: its PendingIntent starts NotificationService. */
	private ShadowAlarmManager.ScheduledAlarm fireNextAlarm() {
		// Firing the alarm under Robolectric records the PendingIntent's service start without
		// running it. The service is therefore built and started from that intent, which posts the
		// notification.
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		alarms.fireAlarm(alarm);
		Intent started = shadowOf(app).getNextStartedService();
		Robolectric.buildService(NotificationService.class, started).create().startCommand(0, 1);
		return alarm;
	}

	@Test
	public void localNotificationsArePostedReplacedAndCanceled() {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		long now = System.currentTimeMillis();
		// Schedules id 7 for 60 seconds ahead. The alarm is RTC_WAKEUP at about now plus 60000 ms,
		// with 5000 ms of slack for the time spent in between.
		NotificationManagerJNI.RegisterForLocalNotification(7, "Spins", "Free spins wait", 60);
		ShadowAlarmManager.ScheduledAlarm alarm = fireNextAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		assertTrue(Math.abs(alarm.triggerAtTime - (now + 60000)) < 5000);

		Notification posted = shadowOf(nm).getNotification(7);
		assertEquals("Spins", posted.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Free spins wait", posted.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(R.drawable.icon, posted.getSmallIcon().getResId());
		// The notification's tap intent opens PreLoadActivity, read from the PendingIntent's saved
		// intent.
		assertEquals(PreLoadActivity.class.getName(), shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());

		// Registering id 7 again as a repeating notification every 3600 seconds gives an interval
		// of 3600000 ms. It replaces the posted notification, so one notification remains, with
		// the new title.
		NotificationManagerJNI.RegisterRepeatingNotification(7, "Daily", "Daily bonus", 10, 3600);
		alarm = fireNextAlarm();
		assertEquals(3600000, alarm.interval);
		assertEquals(1, shadowOf(nm).size());
		assertEquals("Daily", shadowOf(nm).getNotification(7).extras.getString(Notification.EXTRA_TITLE));

		// Id 8 with zero delay is posted as well. Canceling 7 then leaves one notification, and
		// cancelAllLocalNotifications leaves none.
		NotificationManagerJNI.RegisterForLocalNotification(8, "Other", "Other", 0);
		fireNextAlarm();
		NotificationManagerJNI.canceLoacalNotification(7);
		assertNull(shadowOf(nm).getNotification(7));
		assertEquals(1, shadowOf(nm).size());
		NotificationManagerJNI.cancelAllLocalNotifications();
		assertEquals(0, shadowOf(nm).size());
	}

	@Test
	public void accountInfo() {
		assertEquals("1.0", AccountManager.getAppVersion());
		assertEquals("1000000", AccountManager.getResVersion());
		assertEquals("35", AccountManager.getSystemVersion());
	}
}

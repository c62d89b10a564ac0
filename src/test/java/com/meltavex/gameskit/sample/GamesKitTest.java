/*
 * Drives the sample activity under Robolectric and checks two things: what it shows in its status
 * text and what ReportServer received. Reports answer asynchronously, so the helpers poll with
 * DeviceRunner.await before reading the text or the last report. setUp clears ReportServer and
 * builds a fresh activity before each test. lastReport therefore sees only reports from the
 * current test, starting with the activate report sent while the activity is set up.
 */
package com.meltavex.gameskit.sample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.meltavex.gameskit.renren.RenRenGamesKitHttpService;
import com.talronex.bigslots.R;
import com.talronex.bigslots.Slot;
import com.talronex.bigslots.googleplay.JavaJniLibs;
import com.talronex.bigslots.util.AccountManager;
import com.talronex.bigslots.util.DeviceUuidFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

import standin.DeviceRunner;
import standin.server.ReportServer;

@RunWith(DeviceRunner.class)
public class GamesKitTest {

	private RenRenGamesKitSampleActivity sample;
	private TextView text;

	@Before
	public void setUp() {
		ReportServer.clear();
		sample = Robolectric.buildActivity(RenRenGamesKitSampleActivity.class).setup().get();
		// The status view; once the kit answers, its text starts with onSuccess or onFailure
		// followed by the report type.
		text = sample.findViewById(R.dimen.com_facebook_usersettingsfragment_profile_picture_height);
	}

	private boolean shows(String start) {
		// The result of DeviceRunner.await is passed back, and each caller asserts it, so a text
		// that never shows the prefix fails the test.
		return DeviceRunner.await(() -> text.getText().toString().startsWith(start));
	}

	/**
	 * Fails first when no report arrived, then checks that the newest report has the expected type
	 * before returning it for field checks.
	 */
	private static Map<String, String> lastReport(String type) {
		List<Map<String, String>> reports = ReportServer.reports();
		assertFalse(reports.isEmpty());
		Map<String, String> last = reports.get(reports.size() - 1);
		assertEquals(type, last.get("type"));
		return last;
	}

	@Test
	public void activateOnCreateAndLoginButtonAreReported() {
		assertTrue(text.getText().toString(), shows("onSuccess with type:activate"));
		assertEquals("com.renre.testappid", lastReport("activate").get("appid"));

		// Clearing the text keeps the next check from matching the earlier activate line, which
		// also starts with onSuccess.
		text.setText("");
		sample.findViewById(R.dimen.com_facebook_usersettingsfragment_profile_picture_width).performClick();
		assertTrue(shows("onSuccess with type:login"));
		assertEquals("testroleid", lastReport("login").get("roleid"));
	}

	@Test
	public void refusedReportShowsOnFailure() {
		// Lets the activate answer arrive first, so the text checked next comes from the login
		// report.
		assertTrue(shows("onSuccess"));
		// Empty values for all four fields get a failure answer, and its text echoes the request
		// path with the empty userid.
		RenRenGamesKitHttpService.getSharedInstance(sample).reportLoginEvent("", "", "", "");
		assertTrue(shows("onFailure with type:login"));
		assertTrue(text.getText().toString().contains("/report/login?userid=&"));
	}

	@Test
	public void getParamsShowsWhatSetParamsStored() {
		// Opening the test screen and closing it drives the application's active flag through
		// window focus. Focus gained on the second screen sets it, and focus lost on the sample
		// clears it.
		sample.findViewById(R.dimen.com_facebook_picker_divider_width).performClick();
		Intent next = shadowOf(sample).getNextStartedActivity();
		assertEquals(RenRenGamesKitTestActivity.class.getName(), next.getComponent().getClassName());
		RenRenGamesKitTestActivity second = Robolectric.buildActivity(RenRenGamesKitTestActivity.class, next).setup().get();
		RenRenGamesKitSampleApplication app = (RenRenGamesKitSampleApplication) RuntimeEnvironment.getApplication();
		second.onWindowFocusChanged(true);
		assertTrue(app.isActivityActive());
		second.findViewById(R.dimen.com_facebook_loginview_padding_right).performClick();
		assertTrue(second.isFinishing());
		sample.onWindowFocusChanged(false);
		assertFalse(app.isActivityActive());

		assertTrue(shows("onSuccess"));
		sample.findViewById(R.dimen.com_facebook_picker_place_image_size).performClick();
		// The stored parameters are shown one per line, 16 lines in all, and the assertions pick
		// fixed positions among them.
		String[] lines = text.getText().toString().split("\n");
		assertEquals(16, lines.length);
		assertEquals("appid:com.meltavex.testappid", lines[3]);
		assertEquals("devicetype:android", lines[5]);
		assertEquals("fvalue:0000000000", lines[13]);
		assertEquals("domain:testdomain", lines[14]);
		assertEquals("gameid:testgameid", lines[15]);
	}

	@Test
	public void gameReportsAndDeviceFactsGoThroughTheKit() {
		Robolectric.buildActivity(Slot.class).setup();
		JavaJniLibs.reportLoginEvent("u1", "r1", "g1", "p1");
		// Reports are matched by field value anywhere in the list rather than by position, because
		// reports sent during setup are in the list too.
		assertTrue(DeviceRunner.await(() -> ReportServer.reports().stream().anyMatch(r -> "u1".equals(r.get("userid")))));
		JavaJniLibs.reportActivateEvent("g1", "f1", "d1", "a1", "2.0");
		assertTrue(DeviceRunner.await(() -> ReportServer.reports().stream().anyMatch(r -> "a1".equals(r.get("appid")))));
		// The kit answers in order, so once the last report is shown none is left to arrive in a later test.
		assertTrue(DeviceRunner.await(() -> text.getText().toString().contains("appid=a1")));

		// A new DeviceUuidFactory on the same context must give the id that the bridge and
		// AccountManager return.
		String uuid = new DeviceUuidFactory(sample).getDeviceUuid().toString();
		assertEquals(uuid, JavaJniLibs.getUUID());
		assertEquals(uuid, AccountManager.getUUID());
		assertEquals("android", JavaJniLibs.getDeviceType());
		assertEquals("1.0", JavaJniLibs.getSDKVersion());
		assertEquals("Google Play", JavaJniLibs.getAppFValue());
		assertFalse(JavaJniLibs.getMac().isEmpty());
	}
}

/*
 * Drives the BeldaVia entry points from a plain host activity. Each call starts a PivotActivity,
 * which the test builds from the started intent, and Browser answers the web forms it loads
 * against OpenApiServer. OpenApiServer and the saved access token are reset before each test.
 * Listener callbacks are recorded as strings in events, and result waits for the pivot screen to
 * finish before reading its result code. Every controller is kept so tearDown can pause, stop and
 * destroy it.
 */
package me.beldavia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import me.beldavia.sdk.bean.AuthInfo;
import me.beldavia.sdk.bean.GooglePlayV3Result;
import me.beldavia.sdk.bean.PurchaseList;
import me.beldavia.sdk.bean.RechargeList;
import standin.Browser;
import standin.DeviceRunner;
import standin.ShadowPostWebView;
import standin.server.OpenApiServer;

@RunWith(DeviceRunner.class)
public class BeldaViaTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<ActivityController<?>> controllers = new ArrayList<>();
	private final List<String> events = new ArrayList<>();
	private Activity game;

	private final LoginListener loginListener = new LoginListener() {
		public void onSucceeded(String userName, String token) { events.add("login2 " + userName); }
		public void onSucceeded(String userName, String token, AuthInfo authInfo) { events.add("login3 " + userName); }
		public void onSucceeded(String userId, String userName, String token, AuthInfo authInfo) { events.add("login4 " + userName); }
		public void onCanceled() { events.add("login canceled"); }
		public void onFailed(int errCode) { events.add("login failed " + errCode); }
	};

	private final RechargeListener rechargeListener = new RechargeListener() {
		public void onSucceeded() { events.add("recharged"); }
		public void onCanceled() { events.add("recharge canceled"); }
		public void onFailed(int errCode) { events.add("recharge failed " + errCode); }
	};

	@Before
	public void setUp() {
		OpenApiServer.reset();
		Util.clearAccessToken(app);
		game = start(Robolectric.buildActivity(Activity.class));
	}

	@After
	public void tearDown() {
		for (ActivityController<?> c : controllers) {
			c.pause().stop().destroy();
		}
	}

	private <T extends Activity> T start(ActivityController<T> controller) {
		controllers.add(controller);
		return controller.setup().get();
	}

	/** The PivotActivity that the game started last. */
	private PivotActivity pivot() {
		// Consumes the next started intent, so each call must follow a BeldaVia call that started
		// one screen.
		Intent next = shadowOf(game).getNextStartedActivity();
		assertEquals(PivotActivity.class.getName(), next.getComponent().getClassName());
		return start(Robolectric.buildActivity(PivotActivity.class, next));
	}

	/**
	 * Reads the arguments two at a time, name then value; with no arguments it gives an empty
	 * form.
	 */
	private static Map<String, String> form(String... pairs) {
		Map<String, String> m = new HashMap<>();
		for (int i = 0; i < pairs.length; i += 2) {
			m.put(pairs[i], pairs[i + 1]);
		}
		return m;
	}

	/**
	 * Logs in without the web flow. The server issues a token valid for 3600 seconds and sets the
	 * balance, and the same token is saved locally with user id 1 and the current time as its
	 * issue time.
	 */
	private String loginAs(String user, int mcoins) {
		String token = OpenApiServer.issueToken(user, 3600);
		OpenApiServer.setBalance(user, mcoins);
		Util.saveAccessToken(app, "1", user, token, "3600", System.currentTimeMillis());
		return token;
	}

	private static int result(PivotActivity pivot) {
		assertTrue(DeviceRunner.await(pivot::isFinishing));
		return shadowOf(pivot).getResultCode();
	}

	@Test
	public void loginWithListenerSavesTokenAndReportsSuccess() {
		BeldaVia.login(game, loginListener);
		PivotActivity pivot = pivot();
		Browser.submit(form("user_name", "alice", "password", "pw"));

		// A single login records three callbacks, the two-argument onSucceeded among them.
		assertEquals(3, events.size());
		assertTrue(events.contains("login2 alice"));
		assertEquals(100, result(pivot));
		assertTrue(BeldaVia.isLogin(app));
		assertEquals("alice", BeldaVia.getUserName(app));
		assertFalse(BeldaVia.getUserId(app).isEmpty());
		assertEquals("alice", BeldaVia.getUserInfo(app).getName());
	}

	@Test
	public void loginForResultGivesResultCode100() {
		BeldaVia.loginForResult(game, 7);
		PivotActivity pivot = pivot();
		Browser.submit(form("user_name", "bob", "password", "pw"));
		assertEquals(BeldaVia.RESULT_CODE_LOGIN_SUCCESS, result(pivot));
		assertNotNull(BeldaVia.getToken(app));
	}

	@Test
	public void loginErrorCloseAndBackKey() {
		BeldaVia.login(game, loginListener);
		PivotActivity refused = pivot();
		// An empty password is refused with error 110 and RESULT_CODE_LOGIN_FAIL. Loading the
		// close redirect, and later the back key on the login dialog, each end as a cancel.
		Browser.submit(form("user_name", "carol", "password", ""));
		assertEquals(BeldaVia.RESULT_CODE_LOGIN_FAIL, result(refused));
		assertEquals("login failed 110", events.get(0));
		assertFalse(BeldaVia.isLogin(app));

		BeldaVia.login(game, loginListener);
		PivotActivity closed = pivot();
		Browser.load(Browser.webView(), ServerAPI.OPEN_API_URL + "sdk/redirect/close");
		assertEquals(BeldaVia.RESULT_CODE_CANCEL, result(closed));
		assertEquals("login canceled", events.get(1));

		BeldaVia.login(game, loginListener);
		PivotActivity back = pivot();
		ShadowDialog.getLatestDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(BeldaVia.RESULT_CODE_CANCEL, result(back));
		assertEquals("login canceled", events.get(2));
	}

	@Test
	public void tokenStateExpiresAndLogoutClearsIt() {
		String token = loginAs("dave", 0);
		assertTrue(BeldaVia.isLogin(app));
		assertEquals(token, BeldaVia.getToken(app));
		assertEquals("dave", BeldaVia.getUserName(app));
		assertEquals("1", BeldaVia.getUserId(app));
		BeldaVia.logout(app);
		assertFalse(BeldaVia.isLogin(app));
		assertEquals("", BeldaVia.getUserName(app));

		// A token saved with a 60-second lifetime and issued 61 seconds ago counts as expired
		// locally. getToken then returns null, and checkPurchase without a token gives 50000.
		Util.saveAccessToken(app, "1", "dave", token, "60", System.currentTimeMillis() - 61000);
		assertNull(BeldaVia.getToken(app));
		assertFalse(BeldaVia.isLogin(app));
		assertNull(BeldaVia.getAccountInfo(app));
		assertEquals(50000, BeldaVia.checkPurchase(app, "any"));
	}

	@Test
	public void rechargeWhileLoggedInAddsMcoins() {
		loginAs("erin", 0);
		BeldaVia.recharge(game, rechargeListener);
		PivotActivity pivot = pivot();
		Browser.submit(form("amount", "50"));

		assertEquals(List.of("recharged"), events);
		assertEquals(BeldaVia.RESULT_CODE_RECHARGE_SUCCESS, result(pivot));
		assertEquals(50, BeldaVia.getAccountInfo(app).getMcoins());
		RechargeList records = BeldaVia.getRechargeList(app, 1);
		assertEquals(1, records.getRechargeList().size());
		assertEquals(50, records.getRechargeList().get(0).getAmount());
	}

	@Test
	public void rechargeBeforeLoginIsQueuedBehindLogin() {
		BeldaVia.recharge(game, rechargeListener);
		PivotActivity pivot = pivot();
		// Without a saved token, the recharge first posts to the login page. The pivot stays open
		// after login and moves on to the recharge form, whose amount of 20 lands in the new
		// user's balance.
		assertTrue(((ShadowPostWebView) Shadow.extract(Browser.webView())).getPostedUrl().endsWith("topupapi/user_login/"));
		Browser.submit(form("user_name", "frank", "password", "pw"));
		assertFalse(pivot.isFinishing());
		Browser.submit(form("amount", "20"));

		assertEquals(List.of("recharged"), events);
		assertEquals(BeldaVia.RESULT_CODE_RECHARGE_SUCCESS, result(pivot));
		assertEquals(20, OpenApiServer.balance("frank"));
	}

	@Test
	public void payJoinsCustomParametersAndReturnsOrder() {
		loginAs("gina", 0);
		Map<String, String> custom = new LinkedHashMap<>();
		custom.put("server", "s1");
		custom.put("role", "r2");
		// Custom parameters are joined in map order as key=value pairs with &, so the
		// LinkedHashMap gives server=s1&role=r2. The overload without a map leaves custom out of
		// the ARGS extra.
		BeldaVia.pay(game, "sword", 1.99f, "USD", custom);
		// Peeking leaves the intent queued, so pivot can still consume it next.
		Intent started = shadowOf(game).peekNextStartedActivity();
		assertEquals("server=s1&role=r2", ((HashMap<?, ?>) started.getSerializableExtra("ARGS")).get("custom"));

		PivotActivity pivot = pivot();
		Browser.submit(form());
		assertEquals(BeldaVia.RESULT_CODE_PAY_SUCCESS, result(pivot));
		String orderId = shadowOf(pivot).getResultIntent().getStringExtra("order_id");
		assertEquals(200, BeldaVia.checkPurchase(app, orderId));

		BeldaVia.pay(game, "sword", 1.99f, "USD");
		assertFalse(((HashMap<?, ?>) shadowOf(game).getNextStartedActivity().getSerializableExtra("ARGS")).containsKey("custom"));
	}

	@Test
	public void purchaseSpendsMcoinsAndIsListed() {
		loginAs("hank", 100);
		BeldaVia.purchase(game, "gem", "Gem", 30);
		PivotActivity pivot = pivot();
		assertEquals(BeldaVia.RESULT_CODE_PURCHASE_SUCCESS, result(pivot));
		String orderId = shadowOf(pivot).getResultIntent().getStringExtra("order_id");

		// The price of 30 is taken from 100, leaving 70. checkPurchase gives 200 for the completed
		// order and 50000 for an unknown id.
		assertEquals(70, OpenApiServer.balance("hank"));
		assertEquals(200, BeldaVia.checkPurchase(app, orderId));
		assertEquals(50000, BeldaVia.checkPurchase(app, "no-such-order"));
		PurchaseList list = BeldaVia.getPurchaseList(app, 1);
		assertEquals(orderId, list.getPurchaseList().get(0).getOrderId());
		assertEquals(30, list.getPurchaseList().get(0).getMoney());
	}

	@Test
	public void purchaseWithTooFewMcoinsRechargesThenBuys() {
		loginAs("ivy", 10);
		BeldaVia.purchase(game, "gem", "Gem", 30);
		PivotActivity pivot = pivot();
		assertTrue(DeviceRunner.await(() -> Browser.webView() != null));
		// With 10 mcoins against a price of 30, a shortage toast shows and the recharge form
		// opens. Adding 100 makes 110, and the purchase then leaves 80.
		assertEquals("No enough MCoins.", ShadowToast.getTextOfLatestToast());
		Browser.submit(form("amount", "100"));

		assertEquals(BeldaVia.RESULT_CODE_PURCHASE_SUCCESS, result(pivot));
		assertEquals(80, OpenApiServer.balance("ivy"));
	}

	@Test
	public void purchaseBeforeLoginIsQueuedBehindLogin() {
		BeldaVia.purchase(game, "gem", "Gem", 5);
		PivotActivity pivot = pivot();
		// The balance is set before the login form is submitted because the queued purchase runs
		// right after login: 5 minus 5 leaves 0.
		OpenApiServer.setBalance("jack", 5);
		Browser.submit(form("user_name", "jack", "password", "pw"));
		assertEquals(BeldaVia.RESULT_CODE_PURCHASE_SUCCESS, result(pivot));
		assertEquals(0, OpenApiServer.balance("jack"));
	}

	@Test
	public void deviceIdIsMadeWithoutPhoneStatePermission() {
		// With the phone state permission denied, getUid still returns a canonical UUID string,
		// checked by a round trip through UUID.fromString.
		shadowOf(app.getSystemService(TelephonyManager.class)).setReadPhoneStatePermission(false);
		String id = Util.getUid(app);
		assertEquals(id, UUID.fromString(id).toString());
	}

	@Test
	public void loginStatusCheckReportsLoginOrExpiry() {
		String token = loginAs("kim", 0);
		final List<String> status = new ArrayList<>();
		LoginStatusListener listener = new LoginStatusListener() {
			public void isLogin() { status.add("login"); }
			public void onCanceled() { status.add("canceled"); }
			public void isExpired() { status.add("expired"); }
		};
		// The status check also goes through a pivot screen. A live token reports isLogin with
		// LOGIN_SUCCESS. Once the server expires it, the same check reports isExpired with
		// TOKEN_EXPIRED and clears the local login.
		BeldaVia.isLogin(game, listener);
		assertEquals(BeldaVia.RESULT_CODE_LOGIN_SUCCESS, result(pivot()));
		assertEquals(List.of("login"), status);
		assertEquals(BeldaVia.RESULT_CODE_LOGIN_SUCCESS, BeldaVia.checkToken(app));

		OpenApiServer.expire(token);
		assertEquals(BeldaVia.RESULT_CODE_TOKEN_EXPIRED, BeldaVia.checkToken(app));
		BeldaVia.isLogin(game, listener);
		assertEquals(BeldaVia.RESULT_CODE_TOKEN_EXPIRED, result(pivot()));
		assertEquals(List.of("login", "expired"), status);
		assertFalse(BeldaVia.isLogin(app));
	}

	@Test
	public void googlePlayOrderIsVerifiedOnce() throws Exception {
		// The order is created before any login, and checkPurchase gives 307 for it until it is
		// verified. The purchase JSON carries the order id as developerPayload. Verifying once
		// returns state 400 with the product id and makes checkPurchase give 200; verifying the
		// same purchase again returns 410.
		String orderId = BeldaVia.googlePlayOrder(app, "coins_100", 0.99f, "USD");
		assertFalse(orderId.isEmpty());
		loginAs("lena", 0);
		assertEquals(307, BeldaVia.checkPurchase(app, orderId));

		String json = "{\"orderId\":\"GPA.1\",\"productId\":\"coins_100\",\"purchaseTime\":1,"
				+ "\"developerPayload\":\"" + orderId + "\",\"purchaseToken\":\"t1\"}";
		me.beldavia.sdk.gpv3.Purchase purchase = new me.beldavia.sdk.gpv3.Purchase("inapp", json, "sig");
		GooglePlayV3Result accepted = BeldaVia.googleVerifyOrder(app, purchase);
		assertEquals(400, accepted.state);
		assertEquals("coins_100", accepted.productId);
		assertEquals(200, BeldaVia.checkPurchase(app, orderId));
		assertEquals(410, BeldaVia.googleVerifyOrder(app, purchase).state);
	}
}

// A plain stand-in for Google Play's billing service, not a rebuild of it. It runs on the device
// host only (tests and runs under Robolectric): install() makes the app's billing bind intent
// connect to it, and finishBuyFlow() plays the part of the Play purchase screen. Nothing is
// charged: a purchase flow ends with "user canceled" unless a test called markNextPurchasePaid().
package standin;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class BillingStandIn extends IInAppBillingService.Stub {

	static final int OK = 0;
	static final int USER_CANCELED = 1;
	static final int BILLING_UNAVAILABLE = 3;
	static final int ITEM_ALREADY_OWNED = 7;
	static final int ITEM_NOT_OWNED = 8;

	/** One owned purchase. */
	static final class Owned {
		final String json;
		final String signature;
		final String token;

		Owned(String json, String signature, String token) {
			this.json = json;
			this.signature = signature;
			this.token = token;
		}
	}

	// package name -> (sku -> purchase)
	private static final Map<String, Map<String, Owned>> OWNED = new HashMap<String, Map<String, Owned>>();
	private static boolean nextPurchasePaid = false;
	private static int orderCounter = 0;
	private static int requestCounter = 0;

	private static BillingStandIn instance;

	private final Application app;

	BillingStandIn(Application app) {
		this.app = app;
	}

	/**
	 * Makes the app's bind intent for the billing service connect to a shared stand-in.
	 */
	public static synchronized void install(Application app) {
		if (instance == null || instance.app != app) {
			instance = new BillingStandIn(app);
		}
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND")
				.setPackage("com.android.vending");
		Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), instance);
	}

	/** The next purchase flow ends paid instead of canceled. */
	public static synchronized void markNextPurchasePaid() {
		nextPurchasePaid = true;
	}

	/** Forgets all owned purchases and the paid flag. */
	public static synchronized void reset() {
		OWNED.clear();
		nextPurchasePaid = false;
	}

	/**
	 * Plays the Play purchase screen: delivers the outcome of the purchase flow the activity
	 * last started to its onActivityResult, under that flow's request code.
	 *
	 * @return false if the activity has no purchase flow waiting
	 */
	public static boolean finishBuyFlow(Activity activity) {
		ShadowActivity shadow = Shadows.shadowOf(activity);
		ShadowActivity.IntentSenderRequest request = shadow.getLastIntentSenderRequest();
		if (request == null || !(request.intentSender instanceof RoboIntentSender)) {
			return false;
		}
		PendingIntent pendingIntent = ((RoboIntentSender) request.intentSender).getPendingIntent();
		Intent saved = Shadows.shadowOf(pendingIntent).getSavedIntent();
		if (saved == null || saved.getExtras() == null) {
			return false;
		}
		// the flow is answered once
		ReflectionHelpers.setField(shadow, "lastIntentSenderRequest", null);

		Intent data = new Intent().putExtras(saved.getExtras());
		int response = data.getIntExtra("RESPONSE_CODE", USER_CANCELED);
		int resultCode = response == OK ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
		ReflectionHelpers.callInstanceMethod(activity, "onActivityResult",
				ClassParameter.from(int.class, request.requestCode), ClassParameter.from(int.class, resultCode),
				ClassParameter.from(Intent.class, data));
		return true;
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return "inapp".equals(type) || "subs".equals(type) ? OK : BILLING_UNAVAILABLE;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
			String developerPayload) {
		Bundle answer = new Bundle();
		Intent outcome = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending");
		int requestCode;
		synchronized (BillingStandIn.class) {
			Map<String, Owned> owned = ownedBy(packageName);
			if (owned.containsKey(sku)) {
				answer.putInt("RESPONSE_CODE", ITEM_ALREADY_OWNED);
				return answer;
			}
			if (nextPurchasePaid) {
				nextPurchasePaid = false;
				String token = UUID.randomUUID().toString();
				String json;
				try {
					JSONObject o = new JSONObject();
					o.put("orderId", String.format("GPA.3372-0000-0000-%05d", ++orderCounter));
					o.put("packageName", packageName);
					o.put("productId", sku);
					o.put("purchaseTime", System.currentTimeMillis());
					o.put("purchaseState", 0);
					o.put("developerPayload", developerPayload == null ? "" : developerPayload);
					o.put("purchaseToken", token);
					json = o.toString();
				} catch (JSONException e) {
					throw new IllegalStateException(e);
				}
				String signature = sign(json);
				owned.put(sku, new Owned(json, signature, token));
				outcome.putExtra("RESPONSE_CODE", OK);
				outcome.putExtra("INAPP_PURCHASE_DATA", json);
				outcome.putExtra("INAPP_DATA_SIGNATURE", signature);
			} else {
				outcome.putExtra("RESPONSE_CODE", USER_CANCELED);
			}
			requestCode = ++requestCounter;
		}
		PendingIntent buyIntent = PendingIntent.getActivity(app, requestCode, outcome,
				PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
		answer.putInt("RESPONSE_CODE", OK);
		answer.putParcelable("BUY_INTENT", buyIntent);
		return answer;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> skus = new ArrayList<String>();
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		if ("inapp".equals(type)) {
			synchronized (BillingStandIn.class) {
				for (Map.Entry<String, Owned> e : ownedBy(packageName).entrySet()) {
					skus.add(e.getKey());
					data.add(e.getValue().json);
					signatures.add(e.getValue().signature);
				}
			}
		}
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", OK);
		answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return answer;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		synchronized (BillingStandIn.class) {
			Map<String, Owned> owned = ownedBy(packageName);
			for (Map.Entry<String, Owned> e : owned.entrySet()) {
				if (e.getValue().token.equals(purchaseToken)) {
					owned.remove(e.getKey());
					return OK;
				}
			}
		}
		return ITEM_NOT_OWNED;
	}

	private static Map<String, Owned> ownedBy(String packageName) {
		Map<String, Owned> owned = OWNED.get(packageName);
		if (owned == null) {
			owned = new LinkedHashMap<String, Owned>();
			OWNED.put(packageName, owned);
		}
		return owned;
	}

	// A placeholder signature: base64 of the SHA-256 of the purchase data.
	private static String sign(String json) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(json.getBytes(StandardCharsets.UTF_8));
			return Base64.getEncoder().encodeToString(digest);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}

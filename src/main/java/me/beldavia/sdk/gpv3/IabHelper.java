/*
 * Wraps the billing service binder. startSetup binds the service and, once connected, checks
 * in-app support and stores the binder. Queries, consumes and purchases then get the binder
 * through service(), which fails with BILLING_UNAVAILABLE until setup has succeeded. Blocking
 * calls run on threads started for each call and answer through postToMain, which drops answers
 * after dispose. A purchase spans two calls: launchPurchaseFlow stores the request code and
 * listener, and handleActivityResult matches that code and reports once.
 */
package me.beldavia.sdk.gpv3;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender.SendIntentException;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;

/**
 * Talks to Google Play's in-app billing service (API version 3) for one-time products.
 * Signatures are not checked here: the server checks them when the order is verified.
 * Asynchronous calls answer their listeners on the main thread.
 */
public class IabHelper {
	static final String TAG = "IabHelper";

	static final int API_VERSION = 3;
	static final String ITEM_TYPE_INAPP = "inapp";
	static final String ITEM_TYPE_SUBS = "subs";

	// Billing response codes
	static final int RESULT_OK = 0;
	static final int RESULT_USER_CANCELED = 1;
	static final int RESULT_BILLING_UNAVAILABLE = 3;
	static final int RESULT_DEVELOPER_ERROR = 5;
	static final int RESULT_ERROR = 6;

	// Keys of the bundles and intents the service answers with
	static final String RESPONSE_CODE = "RESPONSE_CODE";
	static final String BUY_INTENT = "BUY_INTENT";
	static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
	static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	static final String INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

	/**
	 * Indexed by response code 0 to 8; getResponseDesc returns "Unknown" outside that range.
	 */
	private static final String[] RESPONSE_DESC = { "OK", "User Canceled", "Unknown", "Billing Unavailable",
			"Item unavailable", "Developer Error", "Error", "Item Already Owned", "Item not owned" };

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	private final Context mContext;
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private boolean mDebugLog = false;

	private ServiceConnection mServiceConn;
	/**
	 * True only after bindService succeeded, so dispose unbinds only a connection that exists.
	 */
	private boolean mBound = false;
	/**
	 * Written by the connection callbacks on the main thread and read by worker threads; volatile
	 * makes the change visible to them.
	 */
	private volatile IInAppBillingService mService;
	private volatile boolean mSetupDone = false;
	private volatile boolean mDisposed = false;
	/**
	 * Set during setup from the second isBillingSupported call; stays false until then, or if that
	 * call does not return OK.
	 */
	private boolean mSubscriptionsSupported = false;

	// The purchase flow waiting for its activity result
	private int mRequestCode = -1;
	/**
	 * Together with mRequestCode, this is the one pending purchase. Starting a second flow before
	 * the first result arrives overwrites both.
	 */
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context ctx, String base64PublicKey) {
		mContext = ctx;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	/**
	 * Binds the billing service and checks that it supports in-app products. The listener
	 * is told how that went.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		// Setup cannot be restarted once dispose has run.
		if (mDisposed) {
			throw new IllegalStateException("IabHelper was disposed of.");
		}
		final String packageName = mContext.getPackageName();
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				// A connection after a successful setup, or one that arrives after dispose,
				// returns without calling the listener again.
				if (mDisposed || mSetupDone) {
					return;
				}
				IInAppBillingService service = IInAppBillingService.Stub.asInterface(binder);
				IabResult result;
				if (service == null) {
					result = failure(RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device.");
				} else {
					try {
						// In-app support is required, while subscription support is only recorded.
						int response = service.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_INAPP);
						if (response != RESULT_OK) {
							result = failure(response, "Error checking for billing v3 support.");
						} else {
							mSubscriptionsSupported = service.isBillingSupported(API_VERSION, packageName,
									ITEM_TYPE_SUBS) == RESULT_OK;
							// service() requires both this field and mSetupDone, so operations
							// proceed only once both are set.
							mService = service;
							mSetupDone = true;
							result = new IabResult(RESULT_OK, "Setup successful.");
						}
					} catch (RemoteException e) {
						result = failure(RESULT_ERROR, "RemoteException while setting up in-app billing.");
					}
				}
				logDebug("Setup finished: " + result);
				if (listener != null) {
					listener.onIabSetupFinished(result);
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				logDebug("Billing service disconnected.");
				// Only the binder is dropped. Later operations fail in service() because it also
				// needs a non-null binder.
				mService = null;
			}
		};

		// setPackage makes the bind intent explicit, which newer Android releases require for
		// bindService.
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		boolean bound;
		try {
			bound = mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE);
		} catch (SecurityException e) {
			bound = false;
		}
		// A failed bind calls the listener synchronously, before startSetup returns. A successful
		// bind answers later from onServiceConnected.
		if (bound) {
			mBound = true;
		} else if (listener != null) {
			listener.onIabSetupFinished(failure(RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
		}
	}

	public boolean subscriptionsSupported() {
		return mSubscriptionsSupported;
	}

	/**
	 * Lists the owned in-app products on a background thread.
	 */
	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		// Each call starts its own thread, so concurrent queries run in parallel. The listener is
		// called without a null check.
		new Thread(new Runnable() {
			@Override
			public void run() {
				IabResult result;
				Inventory inv = null;
				try {
					inv = queryInventory();
					result = new IabResult(RESULT_OK, "Inventory refresh successful.");
				} catch (IabException e) {
					result = e.getResult();
				}
				final IabResult r = result;
				final Inventory i = inv;
				postToMain(new Runnable() {
					@Override
					public void run() {
						listener.onQueryInventoryFinished(r, i);
					}
				});
			}
		}, "IabHelper-query").start();
	}

	/**
	 * Blocks on the binder, so it must not run on the main thread; queryInventoryAsync calls it
	 * from its own thread.
	 */
	Inventory queryInventory() throws IabException {
		IInAppBillingService service = service("queryInventory");
		Inventory inv = new Inventory();
		String continueToken = null;
		try {
			// Pages through getPurchases, passing null first and then each continuation token,
			// until the token is null or empty.
			do {
				Bundle owned = service.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP,
						continueToken);
				int response = getResponseCode(owned);
				if (response != RESULT_OK) {
					throw new IabException(failure(response, "Error refreshing inventory (querying owned items)."));
				}
				ArrayList<String> dataList = owned.getStringArrayList(INAPP_PURCHASE_DATA_LIST);
				ArrayList<String> signatureList = owned.getStringArrayList(INAPP_DATA_SIGNATURE_LIST);
				// Signatures are paired with data by index. Extra signatures are ignored, and
				// fewer signatures than data entries abort the whole query.
				if (dataList == null || signatureList == null || signatureList.size() < dataList.size()) {
					throw new IabException(failure(RESULT_ERROR,
							"Bundle returned from getPurchases() doesn't contain required fields."));
				}
				for (int i = 0; i < dataList.size(); i++) {
					// A malformed data string makes this constructor throw JSONException, which
					// fails the whole query.
					inv.addPurchase(new Purchase(ITEM_TYPE_INAPP, dataList.get(i), signatureList.get(i)));
				}
				continueToken = owned.getString(INAPP_CONTINUATION_TOKEN);
			} while (continueToken != null && continueToken.length() > 0);
		} catch (RemoteException e) {
			throw new IabException(failure(RESULT_ERROR, "Remote exception while refreshing inventory."));
		} catch (JSONException e) {
			throw new IabException(failure(RESULT_ERROR, "Error parsing JSON response while refreshing inventory."));
		}
		return inv;
	}

	/**
	 * Consumes the purchase so the product can be bought again. Blocks on the service.
	 */
	public void consume(Purchase purchase) throws IabException {
		IInAppBillingService service = service("consume");
		// A missing token fails as a developer error before any remote call is made.
		String token = purchase.getToken();
		if (token == null || token.length() == 0) {
			throw new IabException(failure(RESULT_DEVELOPER_ERROR,
					"Purchase is missing token for sku: " + purchase.getSku()));
		}
		int response;
		try {
			response = service.consumePurchase(API_VERSION, mContext.getPackageName(), token);
		} catch (RemoteException e) {
			throw new IabException(failure(RESULT_ERROR, "Remote exception while consuming sku " + purchase.getSku()));
		}
		if (response != RESULT_OK) {
			throw new IabException(failure(response, "Error consuming sku " + purchase.getSku()));
		}
		logDebug("Consumed sku " + purchase.getSku());
	}

	/**
	 * Uses the same threading as queryInventoryAsync, and the listener gets the purchase back
	 * together with the result.
	 */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				IabResult result;
				try {
					consume(purchase);
					result = new IabResult(RESULT_OK, "Successful consume of sku " + purchase.getSku());
				} catch (IabException e) {
					result = e.getResult();
				}
				final IabResult r = result;
				postToMain(new Runnable() {
					@Override
					public void run() {
						listener.onConsumeFinished(purchase, r);
					}
				});
			}
		}, "IabHelper-consume").start();
	}

	/**
	 * Starts Google Play's purchase screen for the sku. The outcome comes back through
	 * {@link #handleActivityResult}, which the activity must call from onActivityResult.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		IabResult result;
		try {
			// If setup is not done, service() throws IabException, which the catch below turns
			// into a failure for the listener.
			IInAppBillingService service = service("launchPurchaseFlow");
			Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, mContext.getPackageName(), sku,
					ITEM_TYPE_INAPP, extraData);
			int response = getResponseCode(buyIntentBundle);
			// getResponseCode already maps a null bundle to RESULT_ERROR, so this null check only
			// guards getParcelable.
			PendingIntent pendingIntent = buyIntentBundle == null ? null
					: (PendingIntent) buyIntentBundle.getParcelable(BUY_INTENT);
			if (response != RESULT_OK) {
				result = failure(response, "Unable to buy item " + sku);
			} else if (pendingIntent == null) {
				result = failure(RESULT_ERROR, "No buy intent for item " + sku);
			} else {
				logDebug("Launching buy intent for " + sku + ", request code " + requestCode);
				// Stored before the screen starts so that handleActivityResult can match its
				// result.
				mRequestCode = requestCode;
				mPurchaseListener = listener;
				// The three zeros are flagsMask, flagsValues and extraFlags. Once the screen
				// starts, the listener hears from handleActivityResult, not from here.
				act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				return;
			}
		} catch (IabException e) {
			result = e.getResult();
		} catch (RemoteException e) {
			result = failure(RESULT_ERROR, "Remote exception while starting purchase flow.");
		} catch (SendIntentException e) {
			// The send failed after the pending state was stored, so that state is cleared to keep
			// a later result from matching it.
			mRequestCode = -1;
			mPurchaseListener = null;
			result = failure(RESULT_ERROR, "Failed to send intent.");
		}
		logDebug("Purchase flow not started: " + result);
		// Failures that happen before the screen opens reach the listener synchronously, with a
		// null purchase.
		if (listener != null) {
			listener.onIabPurchaseFinished(result, null);
		}
	}

	/**
	 * Hands the purchase screen's result to the waiting purchase listener.
	 *
	 * @return false if the result belongs to another request
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Because the pending state is reset once handled, a repeated result with the same code
		// returns false.
		if (requestCode != mRequestCode) {
			return false;
		}
		// The listener is taken before the fields are cleared, so it is called at most once per
		// launch.
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mRequestCode = -1;
		mPurchaseListener = null;

		// With no data the response counts as OK, so resultCode decides; for example,
		// RESULT_CANCELED with null data becomes a user cancel.
		int response = data == null ? RESULT_OK : getResponseCode(data.getExtras());
		IabResult result;
		Purchase purchase = null;
		// Both the activity result and the bundle's code must be OK. With resultCode OK and null
		// data, the check below reports an error.
		if (resultCode == Activity.RESULT_OK && response == RESULT_OK) {
			String purchaseData = data == null ? null : data.getStringExtra(INAPP_PURCHASE_DATA);
			String signature = data == null ? null : data.getStringExtra(INAPP_DATA_SIGNATURE);
			if (purchaseData == null) {
				result = failure(RESULT_ERROR, "No purchase data in the purchase result.");
			} else {
				try {
					purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData, signature);
					result = new IabResult(RESULT_OK, "Success");
				} catch (JSONException e) {
					result = failure(RESULT_ERROR, "Failed to parse purchase data.");
				}
			}
		} else if (resultCode == Activity.RESULT_CANCELED || response == RESULT_USER_CANCELED) {
			result = new IabResult(RESULT_USER_CANCELED, "User canceled.");
		} else {
			// Keeps the service's code when it has one, otherwise uses RESULT_ERROR. For example,
			// resultCode OK with response 7 fails with 7, which is described as "Item Already
			// Owned".
			result = failure(response != RESULT_OK ? response : RESULT_ERROR,
					"Problem purchasing item (result code " + resultCode + ").");
		}
		logDebug("Purchase result: " + result);
		if (listener != null) {
			listener.onIabPurchaseFinished(result, purchase);
		}
		return true;
	}

	/**
	 * Unbinds the billing service. Pending asynchronous answers are dropped.
	 */
	public void dispose() {
		// Setting this first makes postToMain drop answers still queued and makes a late
		// onServiceConnected return early.
		mDisposed = true;
		mSetupDone = false;
		if (mBound) {
			try {
				// unbindService throws IllegalArgumentException for a connection that is not
				// registered; that case is ignored.
				mContext.unbindService(mServiceConn);
			} catch (IllegalArgumentException e) {
				// not bound any more
			}
			mBound = false;
		}
		mService = null;
		mServiceConn = null;
		mPurchaseListener = null;
	}

	public static String getResponseDesc(int code) {
		if (code >= 0 && code < RESPONSE_DESC.length) {
			return RESPONSE_DESC[code];
		}
		return "Unknown";
	}

	// RESPONSE_CODE comes as an Integer or a Long; a missing one means OK.
	static int getResponseCode(Bundle b) {
		// A null bundle is an error, a missing code is OK, and a value of any type other than
		// Integer or Long is an error.
		if (b == null) {
			return RESULT_ERROR;
		}
		Object o = b.get(RESPONSE_CODE);
		if (o == null) {
			return RESULT_OK;
		} else if (o instanceof Integer) {
			return ((Integer) o).intValue();
		} else if (o instanceof Long) {
			// Long codes are narrowed to int.
			return (int) ((Long) o).longValue();
		}
		return RESULT_ERROR;
	}

	private IInAppBillingService service(String operation) throws IabException {
		// Read once into a local so the check and the return use the same binder, even if another
		// thread clears the field in between.
		IInAppBillingService service = mService;
		if (!mSetupDone || service == null) {
			throw new IabException(failure(RESULT_BILLING_UNAVAILABLE,
					"IAB helper is not set up. Can't perform operation: " + operation));
		}
		return service;
	}

	private static IabResult failure(int response, String message) {
		// For example, failure(3, "x") produces the message "x (response: 3:Billing Unavailable)".
		return new IabResult(response, message + " (response: " + response + ":" + getResponseDesc(response) + ")");
	}

	private void postToMain(final Runnable r) {
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				// Checked when the runnable runs, not when it is posted, so a dispose in between
				// suppresses the listener call.
				if (!mDisposed) {
					r.run();
				}
			}
		});
	}

	private void logDebug(String msg) {
		if (mDebugLog) {
			Log.d(TAG, msg);
		}
	}
}

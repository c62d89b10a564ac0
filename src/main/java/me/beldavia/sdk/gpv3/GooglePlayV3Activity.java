/*
 * Runs one Google Play in-app purchase of a single SKU in its own activity and reports the outcome
 * to a static PurchaseListener. onCreate reads the "sku" and "price" extras and starts billing
 * setup. Setup leads to an inventory query, which consumes any owned copy of the SKU and then
 * starts OrderTask to fetch an order id from the BeldaVia server. That id goes into the purchase
 * flow, whose purchase is consumed and then verified on a worker thread with limited retries.
 * Terminal paths report to the listener, dismiss the wait dialog and usually finish the activity.
 */
package me.beldavia.sdk.gpv3;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Window;
import android.widget.Toast;

import me.beldavia.sdk.BeldaVia;
import me.beldavia.sdk.PurchaseListener;
import me.beldavia.sdk.bean.GooglePlayV3Result;

public class GooglePlayV3Activity extends Activity {
	static final String TAG = "GooglePlayV3Activity";

	static final int RC_REQUEST = 10001;

	/**
	 * Static, so every instance shares it, and it must be set before the activity starts; each
	 * callback checks it for null before use.
	 */
	private static PurchaseListener mListener;

	public static void setPurchaseListener(PurchaseListener listener) {
		mListener = listener;
	}

	private ProgressDialog waiting = null;

	private String SKU;
	private float price;
	/**
	 * Stays null until OrderTask returns, so setup or order failures report a null order id.
	 */
	private String orderId;
	private Activity context;
	private OrderTask orderTask = null;

	private static final int RETRY_TIMES_LIMIT = 2;
	/**
	 * Counts timed-out verification attempts; it is reset to 0 only when the limit is reached.
	 */
	private int retryTimes = 0;

	// The helper object
	private IabHelper mHelper;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		int style = android.R.style.Theme_Translucent_NoTitleBar;
		// Below Honeycomb the translucent no-title theme is used; from Honeycomb on, Holo Light
		// gets a transparent window background instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			style = android.R.style.Theme_Holo_Light;
		}
		this.setTheme(style);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			Bitmap bmp = BitmapFactory.decodeResource(this.getResources(), android.R.color.transparent);
			this.getWindow().setBackgroundDrawable(new BitmapDrawable(this.getResources(), bmp));
		}

		context = this;
		Intent intent = getIntent();
		SKU = intent.getStringExtra("sku");
		// Missing price defaults to 0 and is sent as-is when the order is created.
		price = intent.getFloatExtra("price", 0);

		// compute your public key and store it in base64EncodedPublicKey
		String base64EncodedPublicKey = "";

		// Create the helper, passing it our context and the public key to
		// verify signatures with
		Log.d(TAG, "Creating IAB helper.");
		mHelper = new IabHelper(this, base64EncodedPublicKey);

		// enable debug logging (for a production application, you should set
		// this to false).
		mHelper.enableDebugLogging(false);

		// Start setup. This is asynchronous and the specified listener
		// will be called once setup completes.
		Log.d(TAG, "Starting setup.");
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				Log.d(TAG, "Setup finished.");

				// A setup failure ends the flow here; complain shows the message and finishes the
				// activity.
				if (!result.isSuccess()) {
					// Oh noes, there was a problem.
					complain("Problem setting up in-app billing: " + result);
					if (mListener != null) {
						mListener.onFailed(orderId, SKU, BeldaVia.RESULT_CODE_ERROR);
					}
					return;
				}

				// IAB is fully set up. Now, let's get an inventory of stuff we
				// own.
				Log.d(TAG, "Setup successful. Querying inventory.");
				mHelper.queryInventoryAsync(mGotInventoryListener);
			}
		});

	}

	// Listener that's called when we finish querying the items and
	// subscriptions we
	// own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result,
				Inventory inventory) {
			Log.d(TAG, "Query inventory finished.");

			if (result.isSuccess()) {
				Log.d(TAG, "Query inventory was successful.");

				// Consumes any already-owned copy of the SKU synchronously so it can be bought
				// again, then pauses one second on the delivering thread. A consume error is only
				// logged and the order still proceeds.
				Purchase premiumPurchase = inventory.getPurchase(SKU);
				if (premiumPurchase != null) {
					try {
						mHelper.consume(premiumPurchase);
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					} catch (IabException e) {
						Log.e(TAG,
								"consume purchase error, sku : "
										+ premiumPurchase.getSku()
										+ ", error info : " + e.getMessage());
					}
				}

				orderTask = new OrderTask(context, premiumPurchase);
				orderTask.execute();
			}

			// Shown whatever the query result; later terminal paths and onDestroy dismiss it.
			setWaitScreen(true);
			return;
		}
	};

	// Called when a purchase flow is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Log.d(TAG, "Purchase finished: " + result + ", purchase: "
					+ purchase);

			// Consumption is started before the result is checked, so a valid purchase is consumed
			// even if the flow reports a failure.
			if (purchase != null) {
				// check developer payload first
				if (verifyDeveloperPayload(purchase)) {
					mHelper.consumeAsync(purchase,
							mConsumeFinishedListener);
				}
			}

			if (result.isFailure()) {
				complain("Error purchasing: " + result);
				setWaitScreen(false);
				// A user cancel is reported through onCanceled; every other failure code goes to
				// onFailed with RESULT_CODE_ERROR.
				if (result.getResponse() == IabHelper.RESULT_USER_CANCELED) {
					if (mListener != null) {
						mListener.onCanceled(orderId, SKU);
					}
				} else if (mListener != null) {
					mListener.onFailed(orderId, SKU, BeldaVia.RESULT_CODE_ERROR);
				}
				// On success nothing more happens here; the flow continues in
				// mConsumeFinishedListener once consumeAsync completes.
				return;
			} else if (purchase != null && verifyDeveloperPayload(purchase)) {
				// successful purchase
				Log.d(TAG, "Purchase successful.");

			} else {
				complain("Error purchasing. Authenticity verification failed.");
				setWaitScreen(false);
				if (mListener != null) {
					mListener.onFailed(orderId, SKU, BeldaVia.RESULT_CODE_ERROR);
				}
				return;
			}
		}
	};

	/**
	 * Created with the activity on the main thread, so runnables posted from the verification
	 * thread run on the UI thread.
	 */
	final Handler handler = new Handler();

	// Called when consumption is complete
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			Log.d(TAG, "Consumption finished. Purchase: " + purchase
					+ ", result: " + result);

			if (result.isSuccess()) {
				Log.d(TAG, "Consumption successful. Provisioning.");
				Log.i(TAG, "Signature : " + purchase.getSignature());
				Log.i(TAG, "Original json : " + purchase.getOriginalJson());

				// Server-side verification runs only after a successful consume; it decides the
				// final success or failure.
				verify(purchase);
			} else {
				complain("Error while consuming: " + result);
				setWaitScreen(false);
				if (mListener != null) {
					mListener.onFailed(orderId, SKU, BeldaVia.RESULT_CODE_ERROR);
				}
			}
			Log.d(TAG, "End consumption flow.");
		}
	};

	// We're being destroyed. It's important to dispose of the helper here!
	@Override
	public void onDestroy() {
		super.onDestroy();
		setWaitScreen(false);
		Log.d(TAG, "Destroying helper.");
		try {
			// The helper is disposed only when it reports subscription support. Exceptions are
			// swallowed so teardown never throws, and the order task is cancelled so it cannot
			// launch a purchase afterwards.
			if (mHelper != null && mHelper.subscriptionsSupported()) {
				mHelper.dispose();
			}
			mHelper = null;
			if (orderTask != null) {
				orderTask.cancel(true);
				orderTask = null;
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Returns true only when payload, token and SKU are all non-null and non-empty. It does not
	 * compare the payload with the order id.
	 */
	boolean verifyDeveloperPayload(Purchase p) {
		if (p == null) {
			return false;
		}

		String payload = p.getDeveloperPayload();
		String token = p.getToken();
		String sku = p.getSku();
		Log.d(TAG, "verifyDeveloperPayload:" + payload + "|" + token + "|"
				+ sku);

		if (payload == null || "".equals(payload)) {
			return false;
		}

		if (token == null || "".equals(token)) {
			return false;
		}

		if (sku == null || "".equals(sku)) {
			return false;
		}

		return true;
	}

	/**
	 * Calls BeldaVia.googleVerifyOrder on a new thread and posts the outcome to the UI thread.
	 * Success, explicit failure and other states each notify the listener and finish the activity.
	 * Only a timeout leads to a retry.
	 */
	private synchronized void verify(final Purchase purchase) {
		Log.d(TAG, "verify times : " + retryTimes);
		new Thread(new Runnable() {
			@Override
			public void run() {
				final GooglePlayV3Result result = BeldaVia.googleVerifyOrder(context,
						purchase);
				switch (result.state) {
				case BeldaVia.RESULT_CODE_PURCHASE_SUCCESS:
					handler.post(new Runnable() {
						public void run() {
							if (mListener != null) {
								mListener.onSucceeded(result.orderId, result.productId);
							}
							setWaitScreen(false);
							GooglePlayV3Activity.this.finish();
						}
					});
					break;
				case BeldaVia.RESULT_CODE_TIMEOUT:
					// With a limit of 2: attempt one times out and retryTimes becomes 1, attempt
					// two makes it 2, and attempt three reaches the limit and reports a timeout,
					// so there are three attempts in all.
					if (retryTimes >= RETRY_TIMES_LIMIT) {
						retryTimes = 0;
						handler.post(new Runnable() {
							@Override
							public void run() {
								if (mListener != null) {
									mListener.onFailed(purchase.getOrderId(), purchase.getSku(), BeldaVia.RESULT_CODE_TIMEOUT);
								}
								setWaitScreen(false);
								GooglePlayV3Activity.this.finish();
							}
						});
						return;
					}
					try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {
					}
					retryTimes++;
					// Each retry re-enters verify after a two-second wait and starts a fresh
					// thread, so the current thread ends right after.
					verify(purchase);
					break;
				case BeldaVia.RESULT_CODE_PURCHASE_FAIL:
					handler.post(new Runnable() {
						public void run() {
							if (mListener != null) {
								mListener.onFailed(result.orderId, result.productId, BeldaVia.RESULT_CODE_PURCHASE_FAIL);
							}
							setWaitScreen(false);
							GooglePlayV3Activity.this.finish();
						}
					});
					break;
				default:
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (mListener != null) {
								mListener.onFailed(purchase.getOrderId(), purchase.getSku(),
										BeldaVia.RESULT_CODE_ERROR);
							}
							setWaitScreen(false);
							GooglePlayV3Activity.this.finish();
						}
					});
					break;
				}
			}
		}).start();
	}

	class OrderTask extends AsyncTask<Void, Void, String> {
		private ProgressDialog progressDialog;
		private Activity context;
		private Purchase purchase = null;

		public OrderTask(Activity context, Purchase purchase) {
			this.context = context;
			this.purchase = purchase;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (progressDialog == null) {
				// The dialog is created once and reused if the task's pre-execute step runs again.
				progressDialog = ProgressDialog.show(context, "", "Loading...");
			} else {
				progressDialog.show();
			}
		}

		@Override
		protected String doInBackground(Void... args) {
			// Runs off the UI thread; the currency is fixed to USD and the price comes from the
			// intent extra.
			return BeldaVia.googlePlayOrder(context, SKU, price, "USD");
		}

		@Override
		protected void onPostExecute(String orderId) {
			if (progressDialog != null) {
				progressDialog.cancel();
			}

			// Saved on the activity so that later purchase, consume and failure callbacks report
			// this order id.
			GooglePlayV3Activity.this.orderId = orderId;

			Log.i("GooGlePlayV3Activity", "order id : " + orderId);

			if (orderId == null) {
				Log.e(TAG, "Cannot get order id from server");
				Toast.makeText(context, "Cannot get order id from server", Toast.LENGTH_SHORT).show();
				setWaitScreen(false);
				if (mListener != null) {
					mListener.onFailed(GooglePlayV3Activity.this.orderId,
							SKU, BeldaVia.RESULT_CODE_ERROR);
				}
				GooglePlayV3Activity.this.finish();
				return;
			} else {
				// The order id is passed as the purchase's extra data; the flow's result comes
				// back through onActivityResult with RC_REQUEST.
				mHelper.launchPurchaseFlow(context, SKU, RC_REQUEST,
						mPurchaseFinishedListener, GooglePlayV3Activity.this.orderId);
			}
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + ","
				+ data);

		// Pass on the activity result to the helper for handling
		if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
			// not handled, so handle it ourselves (here's where you'd
			// perform any handling of activity results not related to in-app
			// billing...
			super.onActivityResult(requestCode, resultCode, data);
		} else {
			Log.d(TAG, "onActivityResult handled by IABUtil.");
		}
	}

	/**
	 * show loading screen or not
	 */
	void setWaitScreen(boolean set) {
		if (set) {
			// Each call creates a new dialog and overwrites the reference, so only the latest one
			// can be dismissed.
			waiting = ProgressDialog.show(context, "", "please wait...");
		} else {
			try {
				if (waiting != null) {
					waiting.dismiss();
					waiting = null;
				}
			} catch (Exception e) {

			}
		}
	}

	void complain(String message) {
		Log.d(TAG, "complain:" + message);

		 // Skips the alert when the activity is already finishing or the helper has been cleared
		 // in onDestroy.
		 if (context == null || context.isFinishing())return;
		 try {
			if (mHelper == null) {
				return;
			}
		} catch (Exception e) {
			return;
		}
		
		alert(message, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				try {
					if (context != null && !context.isFinishing()) {
						context.finish();
					}
				} catch (Exception e) {
				}
			}
		});
	}

	void alert(final String message, DialogInterface.OnClickListener listener) {
		// Billing callbacks may arrive off the UI thread, so the toast is posted to it; the
		// activity is finished right after the toast.
		context.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
				 if (context != null && !context.isFinishing()) {
					context.finish();
				}
			}
		});
	}

}

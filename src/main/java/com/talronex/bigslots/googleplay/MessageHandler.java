/*
 * Carries out the commands that JavaJniLibs posts, on the thread of the Looper given to the
 * constructor, by switching on Message.what. Most cases read string arguments from the Bundle and
 * then call the BeldaVia SDK, the RenRenGamesKitManager singleton, or the Slot activity stored by
 * setActivity. setActivity must run before any case that uses the activity is handled. The
 * progress dialog reference is the only state kept between messages, and isProgressHUDShow exposes
 * it to callers on other threads.
 */
package com.talronex.bigslots.googleplay;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.talronex.bigslots.Slot;

import me.beldavia.sdk.BeldaVia;
import me.beldavia.sdk.PurchaseListener;

public class MessageHandler  extends Handler {
	static final String TAG = "slotsecret";

	/**
	 * Codes must differ from each other and from RenRenGamesKitManager.SEND_ANE_DATA_COMMAND (9),
	 * because that constant is also a case label in this switch and a duplicate label would not
	 * compile.
	 */
	public static final int FETCH_ALL_PRODUCTS_COMMAND = 1;

	public static final int PURCHASE_PRODUCT_COMMAND = 2;

	public static final int SHOW_DIALOG = 4;
	public static final int SHOW_PROGRESSHUD = 5;
	public static final int HIDE_PROGRESSHUD = 6;
	public static final int OPENURL_COMMAND = 8;
	
	public static final int LOGIN_COMMAND = 10;
	public static final int ACTIVATE_COMMAND = 11;
	public static final int COPY_ASSETS_COMMAND = 12;


	private Slot activity;
	private ProgressDialog progressDialog;

	public MessageHandler(Looper looper) {
		super(looper);
	}

	public void setActivity(Slot activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case FETCH_ALL_PRODUCTS_COMMAND: {

			String productIDs = msg.getData().getString("jsonId");
		}

			break;

		case PURCHASE_PRODUCT_COMMAND: {

			String productID = msg.getData().getString("productID");
			String payload = msg.getData().getString("payload");

			// An exception thrown while starting the SDK call is printed, and the case then ends.
			try {

				// only channel 3 purchases through the BeldaVia SDK
				if (3 == Channel.channelID) {
					// The listener runs later, once the SDK reports a result, and forwards each
					// outcome to the matching native method.
					BeldaVia.googlePlayPurchase(activity, productID, 1.0F, new PurchaseListener() {
						@Override
						public void onSucceeded(String orderId, String itemId) {
							Log.d(TAG, "kunlun iap success");
							JavaJniLibs.nativeBeldaviaPurchaseCompleted(orderId, itemId);
						}

						@Override
						public void onFailed(String orderId, String itemId, int reasonCode) {
							Log.d(TAG, "kunlun iap failed");
							JavaJniLibs.nativeBeldaviaPurchaseError(orderId, itemId, reasonCode);
							activity.onResume();
						}

						@Override
						public void onCanceled(String orderId, String itemId) {
							// Shows a short toast with the canceled order and item IDs before
							// onResume is called.
							Toast.makeText(activity,
									"\u652f\u4ed8\u53d6\u6d88\uff0c\u8ba2\u5355ID : " + orderId
									+ "\uff0c\u5546\u54c1ID : " + itemId, Toast.LENGTH_SHORT).show();
							Log.d(TAG, "kunlun iap cancle");
							activity.onResume();
						}
					});
				}

			} catch (Exception e) {

				e.printStackTrace();
			}
		}

			break;

		case SHOW_DIALOG:
			// msg.obj must be a DialogMessage; any other object fails the cast with
			// ClassCastException.
			DialogMessage message = (DialogMessage) msg.obj;
			showDialog(message.title, message.message);
			break;
		case SHOW_PROGRESSHUD:
			// Hiding first dismisses and clears any existing dialog, so a repeated show request
			// replaces it instead of stacking a second one.
			hideProgressDialog_();
			showProgressDialog_();
			break;
		case HIDE_PROGRESSHUD:
			hideProgressDialog_();
			break;
		case OPENURL_COMMAND:
			String url = msg.getData().getString("url");
			Uri uri = Uri.parse(url);
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			activity.startActivity(it);
			break;
		case LOGIN_COMMAND:
			String userid = msg.getData().getString("userid");
			String roleid = msg.getData().getString("roleid");
			String gameid = msg.getData().getString("gameid");
			String platformid = msg.getData().getString("platformid");
			RenRenGamesKitManager.instance().reportLoginEvent(userid, roleid, gameid, platformid);
			break;
		case ACTIVATE_COMMAND:
			String gameid1 = msg.getData().getString("gameid");
			String f = msg.getData().getString("f");
			String domain = msg.getData().getString("domain");
			String appid = msg.getData().getString("appid");
			String versionid = msg.getData().getString("versionid");
			RenRenGamesKitManager.instance().reportActivateEvent(gameid1, f, domain, appid, versionid);
			break;
		case RenRenGamesKitManager.SEND_ANE_DATA_COMMAND:
			RenRenGamesKitManager.instance().initAneData();
			break;
		case COPY_ASSETS_COMMAND:
			// If the lookup fails, packageName stays empty and the target becomes
			// "/data/data//Application Support/"; for package a.b it is
			// "/data/data/a.b/Application Support/a.b".
			PackageManager manager = activity.getPackageManager();
			String packageName = "";
			try {
				packageName = manager.getPackageInfo(activity.getPackageName(), 0).packageName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			Utility.CopyAssets(activity, "OUT", "/data/data/" + packageName + "/Application Support/" + packageName);
			break;
		}

	}

	
	/**
	 * The dialog cannot be canceled by the user, so it stays up until a HIDE_PROGRESSHUD message
	 * arrives.
	 */
	private void showProgressDialog_() {
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(activity);
			progressDialog.setMessage("Please wait...");
			progressDialog.setCancelable(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.show();
		} else {
			progressDialog.show();
		}
	}
	/**
	 * A non-null reference means a dialog is up, because hideProgressDialog_ clears the field each
	 * time it dismisses one.
	 */
	public boolean isProgressHUDShow(){
		return progressDialog!=null;
	}
	private void hideProgressDialog_() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * The Ok listener can stay empty because AlertDialog buttons dismiss the dialog on their own.
	 */
	private void showDialog(String title, String message) {
		Dialog dialog = new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

					}
				}).create();
		dialog.show();
	}

}

/*
 * Holds one in-app purchase record. The constructor keeps the raw JSON text and the signature as
 * given and reads the order id, sku, token and payload out of the JSON once; the getters then only
 * return the stored strings. Malformed JSON makes the constructor throw JSONException, so no
 * object is returned.
 */
package me.beldavia.sdk.gpv3;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One in-app purchase as Google Play reports it: the purchase JSON and its signature.
 */
public class Purchase {
	String mItemType;
	String mOrderId;
	String mSku;
	String mToken;
	String mDeveloperPayload;
	String mOriginalJson;
	String mSignature;

	public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
		mItemType = itemType;
		mOriginalJson = jsonPurchaseInfo;
		mSignature = signature;
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		mOrderId = o.optString("orderId");
		mSku = o.optString("productId");
		// The token comes from purchaseToken; when that key is absent, the token key is used
		// instead, and an empty string when both are missing.
		mToken = o.optString("purchaseToken", o.optString("token"));
		mDeveloperPayload = o.optString("developerPayload");
	}

	public String getItemType() { return mItemType; }
	public String getOrderId() { return mOrderId; }
	public String getSku() { return mSku; }
	public String getToken() { return mToken; }
	public String getDeveloperPayload() { return mDeveloperPayload; }
	public String getOriginalJson() { return mOriginalJson; }
	public String getSignature() { return mSignature; }

	@Override
	public String toString() { return "PurchaseInfo(type:" + mItemType + "):" + mOriginalJson; }
}

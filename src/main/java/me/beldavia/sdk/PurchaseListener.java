package me.beldavia.sdk;

public interface PurchaseListener {

	void onSucceeded(String cp_itemId, String om_itemId);

	void onCanceled(String cp_itemId, String om_itemId);

	void onFailed(String cp_itemId, String om_itemId, final int errorcode);

}

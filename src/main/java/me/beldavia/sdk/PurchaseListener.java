/*
 * Callbacks reporting a purchase's outcome with its order and item ids.
 */
package me.beldavia.sdk;

public interface PurchaseListener {

	void onSucceeded(String orderId, String itemId);

	void onCanceled(String orderId, String itemId);

	void onFailed(String orderId, String itemId, final int reasonCode);

}

package me.beldavia.sdk.bean;

/**
 * The open API's verdict on a Google Play purchase: state 400 accepted, 410 refused, 3000
 * timeout, 1000 error.
 */
public class GooglePlayV3Result {
	public int state;
	public String orderId;
	public String productId;
	public String purchaseTime;
}

package me.beldavia.sdk;

/**
 * Receives the outcome of a recharge started with a listener.
 */
public interface RechargeListener {
	void onSucceeded();

	void onCanceled();

	void onFailed(int errCode);
}

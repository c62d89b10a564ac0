package com.meltavex.gameskit.renren;

/**
 * Receives the outcome of a report sent by RenRenGamesKitHttpService, on the main thread.
 */
public interface RenRenGamesKitNetworkCallback {

	void onSuccess(RenRenGamesKitHttpRequestItem request);

	void onFailure(RenRenGamesKitHttpRequestItem request);

	/**
	 * Outcomes are only delivered while this returns true.
	 */
	boolean isValid();
}

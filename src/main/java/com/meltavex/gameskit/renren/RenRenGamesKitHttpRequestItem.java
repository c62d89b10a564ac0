package com.meltavex.gameskit.renren;

/**
 * One report request: its type ("activate" or "login"), its URL and its outcome.
 */
public class RenRenGamesKitHttpRequestItem {

	private final String theType;
	private final String theURL;
	private String successMsg;
	private Exception failError;

	public RenRenGamesKitHttpRequestItem(String theType, String theURL) {
		this.theType = theType;
		this.theURL = theURL;
	}

	public String getTheType() {
		return theType;
	}

	public String getTheURL() {
		return theURL;
	}

	/**
	 * The response body of a successful request, null otherwise.
	 */
	public String getSuccessMsg() {
		return successMsg;
	}

	void setSuccessMsg(String successMsg) {
		this.successMsg = successMsg;
	}

	/**
	 * What made the request fail, null on success.
	 */
	public Exception getFailError() {
		return failError;
	}

	void setFailError(Exception failError) {
		this.failError = failError;
	}
}

package me.beldavia.sdk;

/**
 * Receives the result of checking the 1Mobile login status.
 */
public interface LoginStatusListener {
	/**
	 * Called if user is logged in
	 * in response to isLogin()
	 */
	void isLogin();
	
	/**
	 * Called if user is not logged in
	 * in response to isLogin()
	 */
	void onCanceled();
	
	/**
	 * Called if the specified user is inactive
	 * in response to isLogin()
	 */
	void isExpired();
}

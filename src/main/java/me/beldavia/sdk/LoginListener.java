package me.beldavia.sdk;

import me.beldavia.sdk.bean.AuthInfo;

/**
 * Provides a number of callbacks which could be invoked on the completion of logging in request.
 */
public interface LoginListener {
	/**
	 * Called if a user completes the process of login.
	 */
	void onSucceeded(String userName, String token);

    /**
     * Login success variant that also receives the AuthInfo.
     */
    void onSucceeded(String userName, String token, AuthInfo authInfo);

    /**
     * Login success variant that also receives the user id and AuthInfo.
     */
    void onSucceeded(String userId, String userName, String token, AuthInfo authInfo);
	
	/**
	 * Called if a user doesn't complete the process of login.
	 */
	void onCanceled();
	
	/**
	 * called if logging in failed.
	 */
	void onFailed(int errCode);
}

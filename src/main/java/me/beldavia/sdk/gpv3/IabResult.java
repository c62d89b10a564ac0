/*
 * Pairs a billing response code with a message; a null or blank message becomes IabHelper's
 * description of the code, and success means the code equals IabHelper.RESULT_OK.
 */
package me.beldavia.sdk.gpv3;

public class IabResult {
	int mResponse;
	String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		if (message == null || message.trim().length() == 0) {
			mMessage = IabHelper.getResponseDesc(response);
		} else {
			mMessage = message;
		}
	}
	
	public int getResponse() { return mResponse; }
	public String getMessage() { return mMessage; }
	public boolean isSuccess() { return mResponse == IabHelper.RESULT_OK; }
	public boolean isFailure() { return !isSuccess(); }
	public String toString() { return "" + getMessage(); };
}

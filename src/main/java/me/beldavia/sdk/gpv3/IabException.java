package me.beldavia.sdk.gpv3;

/**
 * A billing operation failed; the result says how.
 */
public class IabException extends Exception {
	private static final long serialVersionUID = 1L;

	IabResult mResult;

	public IabException(IabResult r) {
		super(r.getMessage());
		mResult = r;
	}

	public IabException(int response, String message) {
		this(new IabResult(response, message));
	}

	public IabResult getResult() { return mResult; }
}

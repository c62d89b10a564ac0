// Part of the device stand-in (the Robolectric host for tests and runs); not app code.
package standin;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Robolectric's WebView does not keep what postUrl was given; this shadow does, so the device
 * can open the posted page on the stand-in server.
 */
@Implements(WebView.class)
public class ShadowPostWebView extends ShadowWebView {

	private String postedUrl;
	private byte[] postedData;

	@Implementation
	protected void postUrl(String url, byte[] postData) {
		postedUrl = url;
		postedData = postData;
	}

	public String getPostedUrl() {
		return postedUrl;
	}

	public byte[] getPostedData() {
		return postedData;
	}
}

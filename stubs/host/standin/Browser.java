// Part of the device stand-in (the Robolectric host for tests and runs); not app code.
package standin;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.robolectric.Shadows;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.Map;

import standin.server.WebPages;

/**
 * Plays the person at the WebView: opens the page the app posted on the stand-in server, fills
 * and submits its form, and hands the callback URL it is sent to back to the WebView's client,
 * as a real WebView would when it starts loading that URL.
 */
public class Browser {

	/**
	 * The WebView of the newest dialog that holds one, or null.
	 */
	public static WebView webView() {
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (int i = dialogs.size() - 1; i >= 0; i--) {
			Dialog dialog = dialogs.get(i);
			if (dialog.getWindow() != null) {
				WebView found = find(dialog.getWindow().getDecorView());
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Submits the open page with these field values; returns the callback URL it ended in.
	 */
	public static String submit(Map<String, String> fill) {
		WebView view = webView();
		ShadowPostWebView shadow = Shadow.extract(view);
		String callback = WebPages.submit(shadow.getPostedUrl(), shadow.getPostedData(), fill);
		load(view, callback);
		return callback;
	}

	/**
	 * The WebView starts loading url: its client sees the page start, as on a device.
	 */
	public static void load(WebView view, String url) {
		Shadows.shadowOf(view).getWebViewClient().onPageStarted(view, url, null);
		ShadowLooper.idleMainLooper();
	}

	private static WebView find(View view) {
		if (view instanceof WebView) {
			return (WebView) view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				WebView found = find(group.getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}

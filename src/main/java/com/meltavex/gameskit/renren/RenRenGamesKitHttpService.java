/*
 * Builds activate and login report URLs, using each call argument or else the value stored by its
 * setter, and sends each URL as an HTTP GET on a single daemon worker thread. Reports therefore
 * run one at a time, in the order they were submitted. The worker records the body or the
 * exception in the request item, then posts the item to the main looper. There, deliver passes it
 * to the current network callback, but only if that callback says it is valid. The singleton keeps
 * the application context, and its configuration fields are volatile so that values set on one
 * thread are seen by report calls and by deliver on another.
 */
package com.meltavex.gameskit.renren;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One shared instance per application. Sends activate and login reports to the kit's report
 * server on a background thread and hands each outcome to the network callback on the main
 * thread.
 */
public class RenRenGamesKitHttpService {

	public static final String REPORT_URL = "http://gameskit.meltavex.example/report/";
	public static final String TYPE_ACTIVATE = "activate";
	public static final String TYPE_LOGIN = "login";

	private static final String TAG = "RenRenGamesKitHttpService";
	/**
	 * Used for both connecting and reading, so a stalled server can hold the worker, and every
	 * report queued behind it, for up to 10 s in each phase.
	 */
	private static final int TIMEOUT_MS = 10000;

	/**
	 * Created lazily under the class lock by getSharedInstance and never reset.
	 */
	private static RenRenGamesKitHttpService sharedInstance;

	private final Context context;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * One thread runs the reports in order. It is a daemon thread, so a report still pending does
	 * not keep the JVM running.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, TAG);
		t.setDaemon(true);
		return t;
	});

	/**
	 * Read once per delivery on the main thread, so replacing it affects only outcomes that have
	 * not yet been delivered.
	 */
	private volatile RenRenGamesKitNetworkCallback networkCallback;
	private volatile String appID;
	private volatile String domain;
	private volatile String f;
	private volatile String gameID;
	private volatile String platformID;
	private volatile String roleID;
	private volatile String userID;
	private volatile String versionID;

	private RenRenGamesKitHttpService(Context context) {
		this.context = context;
	}

	public static synchronized RenRenGamesKitHttpService getSharedInstance(Context context) {
		if (sharedInstance == null) {
			// Only the first caller's context is used, and later calls ignore their argument. The
			// passed context is kept only when getApplicationContext returns null.
			Context app = context.getApplicationContext();
			sharedInstance = new RenRenGamesKitHttpService(app != null ? app : context);
		}
		return sharedInstance;
	}

	public void setNetworkCallback(RenRenGamesKitNetworkCallback networkCallback) {
		this.networkCallback = networkCallback;
	}

	public void setAppID(String appID) {
		this.appID = appID;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public void setF(String f) {
		this.f = f;
	}

	public void setGameID(String gameID) {
		this.gameID = gameID;
	}

	public void setPlatformID(String platformID) {
		this.platformID = platformID;
	}

	public void setRoleID(String roleID) {
		this.roleID = roleID;
	}

	public void setUserID(String userID) {
		this.userID = userID;
	}

	public void setVersionID(String versionID) {
		this.versionID = versionID;
	}

	/**
	 * The app id set with setAppID, or the package name before any set.
	 */
	public String getAppID() {
		return appID != null ? appID : context.getPackageName();
	}

	public String getDomain() {
		return orEmpty(domain);
	}

	public String getF() {
		return orEmpty(f);
	}

	public String getGameID() {
		return orEmpty(gameID);
	}

	/**
	 * Reports an activation. A null argument is replaced by the value stored with its setter
	 * ("" if none was set).
	 */
	public void reportActivateEvent(String gameid, String f, String domain, String appid, String versionid) {
		// The device lookups for uuid and mac run on the calling thread before the report is
		// queued. Every value goes through encode, so a null becomes an empty parameter. For
		// example, gameid null after setGameID("7") sends gameid=7, and with neither set it sends
		// gameid=.
		String url = REPORT_URL + TYPE_ACTIVATE
				+ "?gameid=" + encode(pick(gameid, this.gameID))
				+ "&f=" + encode(pick(f, this.f))
				+ "&domain=" + encode(pick(domain, this.domain))
				+ "&appid=" + encode(pick(appid, this.appID))
				+ "&versionid=" + encode(pick(versionid, this.versionID))
				+ "&uuid=" + encode(RenRenGamesKitUtil.getUUID(context))
				+ "&mac=" + encode(RenRenGamesKitUtil.getMac(context))
				+ "&devicetype=" + encode(RenRenGamesKitUtil.getDeviceType())
				+ "&deviceversion=" + encode(RenRenGamesKitUtil.getDeviceVersion())
				+ "&sdkversion=" + encode(RenRenGamesKitUtil.getSDKVersion());
		send(new RenRenGamesKitHttpRequestItem(TYPE_ACTIVATE, url));
	}

	/**
	 * Reports a login. A null argument is replaced by the value stored with its setter ("" if
	 * none was set).
	 */
	public void reportLoginEvent(String userid, String roleid, String gameid, String platformid) {
		// Unlike activate, the only device value a login report carries is the uuid.
		String url = REPORT_URL + TYPE_LOGIN
				+ "?userid=" + encode(pick(userid, this.userID))
				+ "&roleid=" + encode(pick(roleid, this.roleID))
				+ "&gameid=" + encode(pick(gameid, this.gameID))
				+ "&platformid=" + encode(pick(platformid, this.platformID))
				+ "&uuid=" + encode(RenRenGamesKitUtil.getUUID(context));
		send(new RenRenGamesKitHttpRequestItem(TYPE_LOGIN, url));
	}

	private void send(final RenRenGamesKitHttpRequestItem item) {
		Log.i(TAG, "report " + item.getTheType() + ": " + item.getTheURL());
		executor.execute(() -> {
			boolean ok;
			try {
				// get throws for non-200 answers as well as for network errors, so both cases end
				// in onFailure.
				item.setSuccessMsg(get(item.getTheURL()));
				ok = true;
			} catch (Exception e) {
				item.setFailError(e);
				ok = false;
			}
			// Copied to an effectively final local because the lambda below cannot capture ok,
			// which is assigned in two places.
			final boolean success = ok;
			// The item is fully filled in on the worker before this post, so the main thread sees
			// the finished result.
			mainHandler.post(() -> deliver(item, success));
		});
	}

	private void deliver(RenRenGamesKitHttpRequestItem item, boolean success) {
		RenRenGamesKitNetworkCallback callback = networkCallback;
		// A callback can refuse outcomes by returning false from isValid. Refused outcomes are
		// logged and dropped, not retried.
		if (callback == null || !callback.isValid()) {
			Log.i(TAG, "no valid callback for " + item.getTheType() + " (success=" + success + ")");
			return;
		}
		if (success) {
			callback.onSuccess(item);
		} else {
			callback.onFailure(item);
		}
	}

	/**
	 * Returns the body of an HTTP 200 answer; anything else throws.
	 */
	private static String get(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setRequestMethod("GET");
			conn.setConnectTimeout(TIMEOUT_MS);
			conn.setReadTimeout(TIMEOUT_MS);
			conn.setUseCaches(false);
			// getResponseCode is what actually sends the request and waits for the status line.
			int code = conn.getResponseCode();
			if (code == HttpURLConnection.HTTP_OK) {
				return read(conn.getInputStream());
			}
			// getErrorStream may be null. read turns that into "", and the exception message then
			// ends at the URL.
			String body = read(conn.getErrorStream());
			throw new IOException("HTTP " + code + " from " + url + (body.isEmpty() ? "" : ": " + body));
		} finally {
			conn.disconnect();
		}
	}

	private static String read(InputStream in) throws IOException {
		if (in == null) {
			return "";
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			// The whole body is decoded as UTF-8, whatever charset the response declares.
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	private static String pick(String value, String stored) {
		// An explicit argument wins even when it is empty; only null falls back to the stored
		// value.
		return value != null ? value : orEmpty(stored);
	}

	private static String orEmpty(String value) {
		return value != null ? value : "";
	}

	private static String encode(String value) {
		try {
			// Form encoding turns spaces into '+' and escapes reserved characters; for example, "a
			// b&c" becomes "a+b%26c".
			return URLEncoder.encode(orEmpty(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Java guarantees UTF-8 support, so this branch does not run in practice.
			throw new IllegalStateException(e);
		}
	}
}

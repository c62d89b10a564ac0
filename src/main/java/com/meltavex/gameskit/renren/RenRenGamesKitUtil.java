/*
 * Static helpers that read device and app facts from Android system services and build constants.
 * The report service calls getUUID, getMac, getDeviceType, getDeviceVersion and getSDKVersion when
 * it builds report URLs. Several getters turn a missing value or a thrown exception into "", so
 * their results can be appended to URLs without null checks. getAppID, getDomain, getF and
 * getGameID go through the shared report service, so they return whatever its setters stored.
 */
package com.meltavex.gameskit.renren;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.talronex.bigslots.util.DeviceUuidFactory;

import java.io.File;
import java.util.Locale;
import java.util.UUID;

/**
 * Device and app facts used by the kit's reports. Every value is read again on each call.
 */
public class RenRenGamesKitUtil {

	/**
	 * Sent as the sdkversion parameter of activate reports.
	 */
	public static final String SDK_VERSION = "1.0";

	private static final String[] SU_DIRS = { "/system/bin", "/system/xbin", "/sbin" };

	private RenRenGamesKitUtil() {
	}

	/**
	 * "wifi", "mobile", another network type name in lower case, or "none" without an active
	 * network.
	 */
	public static String getConnectInfo(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing ConnectivityManager is treated the same as having no active network.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		if (info == null) {
			return "none";
		}
		if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			return "wifi";
		}
		if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
			return "mobile";
		}
		// Other network types fall back to their lower-cased type name; for example, "ETHERNET"
		// becomes "ethernet". Locale.US keeps the result independent of the device language.
		String name = info.getTypeName();
		return name == null ? "none" : name.toLowerCase(Locale.US);
	}

	public static String getDetailDeviceType() {
		return Build.MANUFACTURER + " " + Build.MODEL;
	}

	/**
	 * "1" if an su binary exists in a usual place, else "0".
	 */
	public static String isJailBroken() {
		// The three directories are checked in order, and the loop stops at the first one that
		// holds su.
		for (String dir : SU_DIRS) {
			if (new File(dir, "su").exists()) {
				return "1";
			}
		}
		return "0";
	}

	public static String getAppID(Context context) {
		// Creates the shared service on first use if nothing else has created it yet.
		return RenRenGamesKitHttpService.getSharedInstance(context).getAppID();
	}

	public static String getDomain(Context context) {
		return RenRenGamesKitHttpService.getSharedInstance(context).getDomain();
	}

	public static String getF(Context context) {
		return RenRenGamesKitHttpService.getSharedInstance(context).getF();
	}

	public static String getGameID(Context context) {
		return RenRenGamesKitHttpService.getSharedInstance(context).getGameID();
	}

	/**
	 * The versionName of this app, "" when unknown.
	 */
	public static String getAppVersion(Context context) {
		try {
			// Flag 0 requests no extra package details. Any failure, such as an unknown package
			// name, falls to the catch and gives "".
			PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return pi.versionName == null ? "" : pi.versionName;
		} catch (Exception e) {
			return "";
		}
	}

	public static String getDeviceType() {
		return "android";
	}

	public static String getDeviceVersion() {
		return Build.VERSION.RELEASE;
	}

	public static String getUUID(Context context) {
		// A null UUID from DeviceUuidFactory gives "".
		UUID uuid = new DeviceUuidFactory(context).getDeviceUuid();
		return uuid == null ? "" : uuid.toString();
	}

	public static String getUUID2(Context context) {
		// Returns the ANDROID_ID secure setting, or "" when the settings provider returns null.
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return id == null ? "" : id;
	}

	/**
	 * The telephony device id, "" when there is none or it is refused.
	 */
	public static String getIMEI(Context context) {
		try {
			// The catch also covers the SecurityException that getDeviceId throws when the
			// phone-state permission is missing.
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String id = tm == null ? null : tm.getDeviceId();
			return id == null ? "" : id;
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * The Wi-Fi MAC address, or the one DeviceUuidFactory reads when Wi-Fi gives none.
	 */
	public static String getMac(Context context) {
		String mac = null;
		try {
			// WifiManager is fetched through the application context. Any exception leaves mac
			// null so that the fallback below runs.
			WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wm == null ? null : wm.getConnectionInfo();
			mac = info == null ? null : info.getMacAddress();
		} catch (Exception e) {
			mac = null;
		}
		// An empty address counts as missing, just like null.
		if (mac == null || mac.isEmpty()) {
			mac = new DeviceUuidFactory(context).getMacAddress();
		}
		return mac == null ? "" : mac;
	}

	public static String getAppType() {
		return "android";
	}

	public static String getSDKVersion() {
		return SDK_VERSION;
	}
}

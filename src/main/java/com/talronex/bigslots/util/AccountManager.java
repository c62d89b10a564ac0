/*
 * Supplies version and device strings, logging each under the Slot class name: the app version
 * name from the package manager, a fixed resource version, the SDK level as text, and an id
 * delegated to JavaJniLibs.
 */
package com.talronex.bigslots.util;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.talronex.bigslots.Slot;
import com.talronex.bigslots.googleplay.JavaJniLibs;

public class AccountManager {
	
	private static final String TAG = Slot.class.getName();
	
	public static String getAppVersion() {
		String version = null;
		try {
			PackageManager pm = Slot.actInstance.getPackageManager();
			PackageInfo pi=pm.getPackageInfo(Slot.actInstance.getPackageName(), 0);
			version = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) { 
			e.printStackTrace();
		} 
		
		Log.i(TAG, "version = " + version);
		
		return version;
	}
	
	public static String getResVersion() {
		return "1000000";
	}
	
	public static String getSystemVersion() {
		int sysVersion = Build.VERSION.SDK_INT;
		Log.i(TAG, "sysVersion = " + sysVersion);
		return String.valueOf(sysVersion);
	}
	
	public static String getUUID() {
		String uuid = JavaJniLibs.getUUID();
		Log.i(TAG, "uuid = " + uuid);
		return uuid;
	}
}

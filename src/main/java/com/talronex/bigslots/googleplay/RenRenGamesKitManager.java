/*
 * Lazily created singleton that wraps the RenRenGamesKit helper classes and passes them the
 * Activity stored by setActivity. JavaJniLibs calls its getters directly, and MessageHandler calls
 * its report methods on the handler thread. setActivity must run before either path, or the
 * helpers receive a null Activity.
 */
package com.talronex.bigslots.googleplay;

import android.app.Activity;

import com.meltavex.gameskit.renren.RenRenGamesKitHttpService;
import com.meltavex.gameskit.renren.RenRenGamesKitUtil;

public class RenRenGamesKitManager {

	/**
	 * Must equal MessageHandler.COPY_ASSETS_COMMAND, because JavaJniLibs posts this value and the
	 * handler matches on its own constant; code 9 must stay distinct from every MessageHandler
	 * code, since both are case labels in one switch.
	 */
	public static final int COPY_ASSETS_COMMAND=12;
	public static final int SEND_ANE_DATA_COMMAND=9;
	
	private static RenRenGamesKitManager instance;

	private Activity activity;

	public void initAneData(){
		
	}
	/**
	 * Every call after the first returns the same object, so an Activity set once is seen by all
	 * callers.
	 */
	public static RenRenGamesKitManager instance() {
		if (instance == null) {
			instance = new RenRenGamesKitManager();
		}

		return instance;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}
	public void reportLoginEvent(String userid,String roleid,String gameid,String platformid) {
		RenRenGamesKitHttpService.getSharedInstance(activity).reportLoginEvent(userid, roleid, gameid, platformid);
	}
	public void reportActivateEvent(String gameid,String f,String domain,String appid ,String versionid) {
		RenRenGamesKitHttpService.getSharedInstance(activity).reportActivateEvent(gameid, f, domain, appid, versionid);
	}
	
	public String getUUID() {
		return RenRenGamesKitUtil.getUUID(activity);
	}
	
	public String getMac() {
		return RenRenGamesKitUtil.getMac(activity);
	}
	
	public String getIMEI() {
		return RenRenGamesKitUtil.getIMEI(activity);
	}

	public String getAppType() {
		return RenRenGamesKitUtil.getAppType();

	}
	public String getDeviceType() {
		return RenRenGamesKitUtil.getDeviceType();

	}
	
	public String getDeviceVersion() {
		return RenRenGamesKitUtil.getDeviceVersion();

	}
	
	public String getConnectType() {
		return RenRenGamesKitUtil.getConnectInfo(activity);

	}
	public String getDetailDeviceType() {

		return RenRenGamesKitUtil.getDetailDeviceType();

	}
	
	public String getAppVersion() {
		return RenRenGamesKitUtil.getAppVersion(activity);

	}
	
	public String getAppID() {
		return RenRenGamesKitUtil.getAppID(activity);

	}
	
	public String getSDKVersion()
	{
		return RenRenGamesKitUtil.getSDKVersion();
	}

	public String getAppFValue()
	{
		// Channel 1 gives "Google Play", 2 gives "Amazon Play", and any other value, such as 3,
		// falls back to "Google Play".
		return 1 == Channel.channelID ? "Google Play" : 2 == Channel.channelID ? "Amazon Play" : "Google Play";
	}
}

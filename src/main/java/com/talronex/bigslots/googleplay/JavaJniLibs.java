/*
 * Bridges the game's native code and the Android side through static methods. Calls from native
 * code are packed into a Message with a Bundle of string arguments and posted to the static
 * messageHandler, so the real work runs later on that handler's looper thread rather than the
 * caller's. Device queries go straight to the RenRenGamesKitManager singleton, and purchase
 * results return to native code through the native methods declared at the top. The messageHandler
 * and activity fields must be set before any method that uses them runs, or that call throws a
 * NullPointerException.
 */
package com.talronex.bigslots.googleplay;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.talronex.bigslots.PreLoadActivity;
import com.talronex.bigslots.Slot;

import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JavaJniLibs 
{
	
	public static native void nativeFetchAllProductsCompleted(String purchaseInfo); 
	public static native void nativePurchaseProductCompleted(String purchaseInfo);
	public static native void nativeConsumeProductCompleted(String jsProduct, String productID); 
	
	/**
	 * Called from the BeldaVia purchase listener in MessageHandler: success passes the order and
	 * item IDs, and failure also passes the SDK's reason code.
	 */
	public static native void nativeBeldaviaPurchaseCompleted(String orderID , String itemID);
	public static native void nativeBeldaviaPurchaseError(String orderID , String itemID , int reason ); 
	public static native void nativeConsumeProductError(int responseCode ,String message);
    public static native void nativeUserReport();
	public static void jniCpp2Java(String args)
	{
		System.out.println("jniCpp2Java  java");
	}
	
	public static void openIMEKeyboard()
	{
		System.out.println("jniCpp2Java  openIMEKeyboard");
	}
	
	public static void fetchAllProducts(String jsonProductIDs)
	{
		System.out.println("fetchAllProducts  java");
		Message msg = new Message();
		// That branch of MessageHandler reads the "jsonId" key.
		msg.what = MessageHandler.FETCH_ALL_PRODUCTS_COMMAND;
		Bundle bundle = new Bundle();
		bundle.putString("jsonId", jsonProductIDs);
		msg.setData(bundle);
		messageHandler.sendMessage(msg);
	}

	/**
	 * MessageHandler starts a purchase only when Channel.channelID is 3; on any other channel the
	 * message is consumed and nothing happens.
	 */
	public static void purchaseProduct(String productID, String payload)
	{
		System.out.println("purchaseProduct  java");
		Message msg = new Message();
		// The bundle keys must match the keys read in that branch of MessageHandler.
		msg.what = MessageHandler.PURCHASE_PRODUCT_COMMAND;
		Bundle bundle = new Bundle();
		bundle.putString("productID", productID);
		bundle.putString("payload", payload);
		msg.setData(bundle);
		messageHandler.sendMessage(msg);
	}
	
	public static void consumePurchase(String jsonPurchase)
	{
		System.out.println("consumePurchase  java");
		Message msg = new Message();
		msg.what = MessageHandler.PURCHASE_PRODUCT_COMMAND;
		Bundle bundle = new Bundle();
		bundle.putString("jsonPurchase", jsonPurchase);
		msg.setData(bundle);
		messageHandler.sendMessage(msg);
	}
	/**
	 * Posts code 9, defined in RenRenGamesKitManager; MessageHandler has a case for that same
	 * constant, which calls initAneData on the singleton.
	 */
	public static void sendAneData(){
		System.out.println("sendAneData  java");
		Message msg = new Message();
		msg.what = RenRenGamesKitManager.SEND_ANE_DATA_COMMAND;
		Bundle bundle = new Bundle();
		msg.setData(bundle);
		messageHandler.sendMessage(msg);
	}
	/**
	 * Posts code 12, which equals MessageHandler.COPY_ASSETS_COMMAND, so the handler's asset-copy
	 * case runs; the two constants must stay equal for this message to be handled.
	 */
	public static void copyAssetRes(){
		System.out.println("copyAssetRes  java");
		Message msg = new Message();
		msg.what = RenRenGamesKitManager.COPY_ASSETS_COMMAND;
		Bundle bundle = new Bundle();
		msg.setData(bundle);
		messageHandler.sendMessage(msg);
	}
	
	/**
	 * These getters run on the calling thread and read through RenRenGamesKitManager, whose
	 * activity must already be set.
	 */
	public static String getImei(){
		return RenRenGamesKitManager.instance().getIMEI();
		
	}
	public static String getMac(){
		return RenRenGamesKitManager.instance().getMac();	
	}
	
	public static String getAppId(){
		return null;
	}
	public static String getUUID(){
		return RenRenGamesKitManager.instance().getUUID();
	}
	public static String getAppFValue(){
		return RenRenGamesKitManager.instance().getAppFValue();
	}


	public static String getDeviceVersion(){
		return RenRenGamesKitManager.instance().getDeviceVersion();
	}
	
	
	public static String getDetailDeviceType(){
		return RenRenGamesKitManager.instance().getDetailDeviceType();
	}
	
	
	public static String getDeviceType(){
		return RenRenGamesKitManager.instance().getDeviceType();
	}
	
	public static String getSDKVersion(){
		return RenRenGamesKitManager.instance().getSDKVersion();
	}
	
	/**
	 * Always 1; the installed package's version code is not read.
	 */
	public static int getAppVersionCode(){
		return 1;
	}
	/**
	 * Each method that posts a Message dereferences this field without a null check, so it must be
	 * assigned before the first such call.
	 */
	public static MessageHandler messageHandler;
    public static Activity activity;
    protected static void printSystemInfo() {
        String info = "Debug-infos:";
        info += "\n OS Version: " + System.getProperty("os.version") + "(" + Build.VERSION.INCREMENTAL + ")";
        info += "\n OS API Level: " + Build.VERSION.SDK_INT;
        info += "\n Device: " + Build.DEVICE;
        info += "\n Model (and Product): " + Build.MODEL + " ("+ Build.PRODUCT + ")";
        
        Log.d("", info);
    }
    
	/**
	 * Groups digits in threes and keeps no fraction digits, so 1234567.6 becomes "1,234,568", and
	 * 1234567890 still groups as "1,234,567,890" because the pattern only fixes a group size of
	 * three.
	 */
	public static String number2StringWithCommma(double num) {

		if (numberFormatter == null) {
			numberFormatter = new DecimalFormat("###,###,###");
		}

		return numberFormatter.format(num);
	}
	private static NumberFormat numberFormatter = null;
	public static void showProgressDialog() {
		Message message = new Message();
		message.what = MessageHandler.SHOW_PROGRESSHUD;
		message.obj = null;
		messageHandler.sendMessage(message);
	}
	/**
	 * Show and hide are queued, so a call made right after showProgressDialog can still return 0
	 * until the handler has processed that message.
	 */
	public static int isProcessDialogShow(){
		return messageHandler.isProgressHUDShow()?1:0;
		}
	public static void hideProgressDialog() {
		Message message = new Message();
		message.what = MessageHandler.HIDE_PROGRESSHUD;
		message.obj = null;
		messageHandler.sendMessage(message);
	}
	  public static void openURL(String url){
	    	System.out.println("java openURL:" +url );
	        Message msg = new Message();
			msg.what = MessageHandler.OPENURL_COMMAND;
			Bundle bundle = new Bundle();
			bundle.putString("url", url);
			msg.setData(bundle);
			messageHandler.sendMessage(msg);
	     }
	/**
	 * The Bundle keys must match the names that the LOGIN_COMMAND case reads; a key renamed on one
	 * side only arrives as null.
	 */
	public static void reportLoginEvent(String userid,String roleid,String gameid,String platformid) {
		Message msg = new Message();
		msg.what = MessageHandler.LOGIN_COMMAND;
		Bundle bundle = new Bundle();
		bundle.putString("userid", userid);
		bundle.putString("roleid", roleid);
		bundle.putString("gameid", gameid);
		bundle.putString("platformid", platformid);
		msg.setData(bundle);
		messageHandler.sendMessage(msg);
	}
	public static void reportActivateEvent(String gameid,String f,String domain,String appid ,String versionid) {
	
		Message msg = new Message();
		msg.what = MessageHandler.ACTIVATE_COMMAND;
		Bundle bundle = new Bundle();
		bundle.putString("gameid", gameid);
		bundle.putString("f", f);
		bundle.putString("domain", domain);
		bundle.putString("appid", appid);
		bundle.putString("versionid", versionid);
		msg.setData(bundle);
		messageHandler.sendMessage(msg);
	}

	/**
	 * matches() requires the whole input to fit, so "abc" against "b" is false, while "abc"
	 * against ".*b.*" is true; an invalid regex throws PatternSyntaxException.
	 */
	public static boolean isStringMatchedByRegex(String inputString, String regex) {
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(inputString);

		return matcher.matches();
	}

	/**
	 * Reads the private "Main" preferences file; a key that was never set, or was removed, yields
	 * false.
	 */
	public static boolean getBooleanValueInSharedPreferencesForKey(String key) {
		SharedPreferences preferences = activity.getSharedPreferences("Main", Activity.MODE_PRIVATE);
		return preferences.getBoolean(key, false);
	}

	/**
	 * commit() writes synchronously on the calling thread before it returns.
	 */
	public static void setBooleanValueInSharedPreferences(boolean value, String key) {
		SharedPreferences preferences = activity.getSharedPreferences("Main", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}
	public static void removeValueInSharedPreferencesForKey(String key) {
		SharedPreferences preferences = activity.getSharedPreferences("Main", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.remove(key);
		editor.commit();

	}
	/**
	 * A null MAC makes md5 throw NullPointerException at getBytes.
	 */
	public static String getMacMD5() throws Exception {
        String macAddress = JavaJniLibs.getMac();
        Log.d(">>>>", "MAC Address : " + macAddress);

        return  md5(macAddress);
    }
    /**
     * Hashes the bytes of the platform default charset and returns the 16-byte digest as 32
     * lowercase hex characters.
     */
    protected static String md5( String s ) throws Exception {

        MessageDigest md = MessageDigest.getInstance("MD5");
        md.update( s.getBytes() );
        byte[] digest = md.digest();

        StringBuffer result = new StringBuffer();
        for( int i=0; i < digest.length; i++ ) {
            // The 0xFF mask treats each byte as 0–255, so byte -1 becomes "ff" instead of
            // "ffffffff"; each byte gives two digits, so 10 becomes "0a".
            result.append( String.format("%02x", 0xFF & digest[i]));
        }

        return result.toString();
    }
    /**
     * Finishes both activities through their static instances before killing the current process;
     * if either instance is null, the call throws before the kill.
     */
    public static void userReportCallBack(){
        Log.d("userReportCallBack:", "userReportCallBack5555:" + android.os.Process.myPid());
        PreLoadActivity.instance.finish();
        Slot.actInstance.finish();
        android.os.Process.killProcess(android.os.Process.myPid());

    }
}

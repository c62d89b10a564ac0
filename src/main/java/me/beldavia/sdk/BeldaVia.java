package me.beldavia.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import me.beldavia.sdk.bean.AccountInfo;
import me.beldavia.sdk.bean.GooglePlayV3Result;
import me.beldavia.sdk.bean.PurchaseList;
import me.beldavia.sdk.bean.RechargeList;
import me.beldavia.sdk.bean.UserInfo;
import me.beldavia.sdk.bean.WebRequest;
import me.beldavia.sdk.gpv3.GooglePlayV3Activity;
import me.beldavia.sdk.gpv3.Purchase;

/**
 * This class contains several static methods to wrap 1MobileAPI.
 */
public class BeldaVia {
    /**
     * Tag for the debug messages logged when a call is made before login.
     */
    private static final String TAG = "1MobileSDK";

    /**
     * This code represents an error.
     */
    public static final int RESULT_CODE_ERROR = 1000;

    /**
     * This code represents a canceled process. In this situation, user's operation is involved.
     */
    public static final int RESULT_CODE_CANCEL = 0;

    /**
     * This code represents timeout in network request.
     */
    public static final int RESULT_CODE_TIMEOUT = 3000;

    /**
     * This code represents successfully logged in 1MobileAPI.
     */
    public static final int RESULT_CODE_LOGIN_SUCCESS = 100;

    /**
     * This code represents unsuccessfully logged in 1MobileAPI.
     */
    public static final int RESULT_CODE_LOGIN_FAIL = 110;

    /**
     * This code represents successfully recharge by 1MobileAPI.
     */
    public static final int RESULT_CODE_RECHARGE_SUCCESS = 200;

    /**
     * This code represents unsuccessfully recharge by 1MobileAPI.
     */
    public static final int RESULT_CODE_RECHARGE_FAIL = 210;

    /**
     * This code represents the PAY API is SUCCESSFUL!
     */
    public static final int RESULT_CODE_PAY_SUCCESS = 300;

    /**
     * This code represents the failed to invoke the PAY API.
     */
    public static final int RESULT_CODE_PAY_FAIL = 310;

    /**
     * This code represents the the OAuth Token has EXPIRED.
     */
    public static final int RESULT_CODE_TOKEN_EXPIRED = 2000;

    /**
     * This code represents the PURCHASE API is SUCCESSFUL!
     */
    public static final int RESULT_CODE_PURCHASE_SUCCESS = 400;

    /**
     * This code represents the failed to invoke the PURCHASE API.
     */
    public static final int RESULT_CODE_PURCHASE_FAIL = 410;

    /**
     * Same as loginForResult with request code 0, so the result arrives in onActivityResult.
     */
    public static void login(Activity activity) {
        loginForResult(activity, 0);
    }

    /**
     * login 1MobileAPI. The logging result is returned in onActivityResult().
     *
     * @param activity the activity from which this method is invoked
     * @param requestCode The request code to assign to the started Activity.
     */
    public static void loginForResult(Activity activity, int requestCode) {
        login(activity, requestCode, null);
    }

    /**
     * login 1MobileAPI. The logging result is returned to the listener.
     *
     * @param activity the activity from which this method is invoked
     * @param loginL the object of LoginListener
     */
    public static void login(Activity activity, LoginListener loginL) {
        // Request code 0 is unused here, because a listener means startActivity is called.
        login(activity, 0, loginL);
    }

    /**
     * login 1MobileAPI. Without a listener the result is returned in onActivityResult().
     *
     * @param activity the activity from which this method is invoked
     * @param loginL the object of LoginListener
     * @param requestCode The request code to assign to the started Activity.
     */
    private static void login(Activity activity, int requestCode, LoginListener loginL) {
        // The listener is held statically rather than carried in the intent. It is set before the
        // activity starts, and also when loginL is null.
        PivotActivity.setLoginListener(loginL);
        Intent it = new Intent(activity, PivotActivity.class);
        // Every entry point passes its endpoint under the URL extra and its parameters under ARGS.
        it.putExtra("URL", ServerAPI.OPEN_API_URL + "topupapi/user_login/");
        ArgumentsMap args = new ArgumentsMap();
        args.put("language", Util.getLanguage(activity));
        args.put("device_id", Util.getDeviceId(activity));
        args.put("client_id", Util.getClientId(activity));
        args.put("client_secret", Util.getClientSecret(activity));
        it.putExtra("ARGS", args);
        // With a listener, the result goes to it and onActivityResult gets nothing. Without one,
        // the caller's requestCode comes back in onActivityResult.
        if (loginL != null) {
            activity.startActivity(it);
        } else {
            activity.startActivityForResult(it, requestCode);
        }
    }

    /**
     * get the userInfo from 1MobileAPI.
     * <p/>
     * If the Token has expired, it needs to login again.
     *
     * @param context the context from which this method is invoked
     * @return UserInfo
     */
    public static UserInfo getUserInfo(Context context) {
        // Stays null, with no server call, when not logged in; callers must handle null.
        UserInfo userInfo = null;
        if (Util.isLogin(context)) {
            String token = Util.getAccessToken(context);
            userInfo = ServerAPI.getUserInfo(token);
        } else {
            Log.d(TAG, "Could not complete before login");
        }
        return userInfo;
    }

    /**
     * get the accountInfoInfo from 1MobileAPI.
     * <p/>
     * If the Token has expired, it needs to login again.
     *
     * @param context the context from which this method is invoked
     * @return AccountInfo
     */
    public static AccountInfo getAccountInfo(Context context) {
        // Stays null, with no server call, when not logged in.
        AccountInfo accountInfo = null;
        if (Util.isLogin(context)) {
            String token = Util.getAccessToken(context);
            accountInfo = ServerAPI.getAccountInfo(token);
        } else {
            Log.d(TAG, "Could not complete before login");
        }
        return accountInfo;
    }

    /**
     * recharge with default charging method.
     *
     * @param activity the activity from which this method is invoked
     */
    public static void recharge(Activity activity) {
        // Charge type 0 is the default for every recharge overload that omits it.
        recharge(activity, 0);
    }

    /**
     * recharge.
     *
     * @param activity   the activity from which this method is invoked
     * @param chargeType charging method.
     */
    public static void recharge(Activity activity, int chargeType) {
        recharge(activity, chargeType, null);
    }

    /**
     * recharge with default charging method.
     *
     * @param activity   the activity from which this method is invoked
     * @param rechargeL the object of RechargeListener
     */
    public static void recharge(Activity activity, RechargeListener rechargeL) {
        recharge(activity, 0, rechargeL);
    }

    /**
     * recharge.
     *
     * @param activity   the activity from which this method is invoked
     * @param rechargeL the object of RechargeListener
     */
    public static void recharge(Activity activity, int chargeType, RechargeListener rechargeL) {
        // No item_id is sent when itemId is null.
        recharge(activity, chargeType, null, rechargeL);
    }

    /**
     * recharge. If the user is not logged in, the request is queued and login is started.
     *
     * @param activity   the activity from which this method is invoked
     * @param chargeType charging method.
     * @param rechargeL the object of RechargeListener
     */
    public static void recharge(Activity activity, int chargeType, String itemId, RechargeListener rechargeL) {
        // Stored before the login check, so the listener is in place on both paths.
        PivotActivity.setRechargeListener(rechargeL);
        Intent it = new Intent(activity, PivotActivity.class);
        it.putExtra("URL", ServerAPI.OPEN_API_URL + "topupapi/recharge/");
        ArgumentsMap args = new ArgumentsMap();
        String token = Util.getAccessToken(activity);
        args.put("language", Util.getLanguage(activity));
        args.put("device_id", Util.getDeviceId(activity));
        args.put("oauth_token", token);
        args.put("recharge_type", chargeType);
        if (itemId != null) {
            args.put("item_id", itemId);
        }
        it.putExtra("ARGS", args);
        // If logged in, the request starts now. Otherwise the same URL and args are queued with
        // request type 0. Login then starts with no listener, so its result returns with request
        // code 0.
        if (Util.isLogin(activity)) {
            if (rechargeL != null) {
                activity.startActivity(it);
            } else {
                // Without a listener, the recharge result always returns with request code 0.
                activity.startActivityForResult(it, 0);
            }
        } else {
            WebRequest request = new WebRequest();
            // The endpoint is read back from the intent, so the queued request targets the same
            // URL as the direct path.
            request.setUrl(it.getStringExtra("URL"));
            request.setArgs(args);
            request.setRequestType(0);
            Util.pushRequest(request);
            login(activity);
        }
    }

    /**
     * Allows application to purchase and sign some items in 1MobileAPI
     * The result code is returned onActivityResult
     * Results are:
     * 300 is SUCCESSFUL
     * 310 is FAIL
     */
    public static void pay(Activity activity, String itemId, float price, String currency) {
        // Defaults pay_type to 1, whereas purchase defaults recharge_type to 0.
        pay(activity, itemId, price, currency, 1, null);
    }

    /**
     * Allows application to purchase and sign some items in 1MobileAPI
     * The result code is returned onActivityResult
     * Results are:
     * 300 is SUCCESSFUL
     * 310 is FAIL
     */
    public static void pay(Activity activity, String itemId, float price, String currency, Map<String, String> custom) {
        pay(activity, itemId, price, currency, 1, custom);
    }

    /**
     * Allows application to purchase and sign some items in 1MobileAPI
     * The result code is returned onActivityResult
     * Results are:
     * 300 is SUCCESSFUL
     * 310 is FAIL
     */
    public static void pay(Activity activity, String itemId, float price, String currency, int rechargeType, Map<String, String> customArgs) {
        // Unlike purchase, pay has no login check and sends no oauth_token, only client_id. It
        // always reports to onActivityResult with request code 0.
        Intent it = new Intent(activity, PivotActivity.class);
        it.putExtra("URL", ServerAPI.OPEN_API_URL + "topupapi/payment/");
        ArgumentsMap args = new ArgumentsMap();
        args.put("client_id", Util.getClientId(activity));
        args.put("language", Util.getLanguage(activity));
        args.put("device_id", Util.getDeviceId(activity));
        args.put("item_id", itemId);
        // The float is boxed as a Float. Every value put into args must be Serializable to pass as
        // the ARGS extra.
        args.put("money", price);
        args.put("currency", currency);
        args.put("pay_type", rechargeType);
        // The emptiness check matters: substring(1) on an empty builder would throw. A null or
        // empty map leaves "custom" out of args entirely.
        if (customArgs != null && !customArgs.isEmpty()) {
            StringBuilder buffer = new StringBuilder();
            Set<Entry<String, String>> entrySet = customArgs.entrySet();
            for (Iterator<Entry<String, String>> it2 = entrySet.iterator(); it2.hasNext(); ) {
                Entry<String, String> entry = it2.next();
                buffer.append("&");
                buffer.append(entry.getKey());
                buffer.append("=");
                buffer.append(entry.getValue());
            }
            // Drops the leading "&" added before the first pair. For {a=1, b=2} this gives
            // "a=1&b=2", in map iteration order. Keys and values are appended exactly as given.
            args.put("custom", buffer.substring(1));
        }
        it.putExtra("ARGS", args);
        activity.startActivityForResult(it, 0);
    }

    /**
     * Allows application to purchase and sign some items in 1MobileAPI.
     * <p/>
     * Results are:
     * 400 is SUCCESSFUL!
     * 410 is FAIL
     */
    public static void purchase(Activity activity, String itemId, String itemName, int itemPrice) {
        // recharge_type defaults to 0, and no "custom" parameter is sent.
        purchase(activity, itemId, itemName, itemPrice, 0, null);
    }

    /**
     * Allows application to purchase and sign some items in 1MobileAPI.
     * <p/>
     * Results are:
     * 400 is SUCCESSFUL!
     * 410 is FAIL
     */
    public static void purchase(Activity activity, String itemId, String itemName, int itemPrice, Map<String, String> customParams) {
        purchase(activity, itemId, itemName, itemPrice, 0, customParams);
    }

    /**
     * Allows application to purchase and sign some items in 1MobileAPI.
     * If the user is not logged in, the request is queued and login is started.
     * <p/>
     * Results are:
     * 400 is SUCCESSFUL!
     * 410 is FAIL
     */
    public static void purchase(Activity activity, String itemId, String itemName, int itemPrice, int rechargeType, Map<String, String> customParams) {
        Intent it = new Intent(activity, PivotActivity.class);
        it.putExtra("URL", ServerAPI.OPEN_API_URL + "topupapi/purchase/");
        ArgumentsMap args = new ArgumentsMap();
        String token = Util.getAccessToken(activity);
        args.put("oauth_token", token);
        args.put("item_id", itemId);
        args.put("item_name", itemName);
        args.put("item_price", itemPrice);
        args.put("recharge_type", rechargeType);
        args.put("language", Util.getLanguage(activity));
        args.put("device_id", Util.getDeviceId(activity));
        // Same encoding as in pay: pairs joined with "&", leading separator stripped, and no
        // "custom" key for a null or empty map.
        if (customParams != null && !customParams.isEmpty()) {
            StringBuilder buffer = new StringBuilder();
            Set<Entry<String, String>> entrySet = customParams.entrySet();
            for (Iterator<Entry<String, String>> it2 = entrySet.iterator(); it2.hasNext(); ) {
                Entry<String, String> entry = it2.next();
                buffer.append("&");
                buffer.append(entry.getKey());
                buffer.append("=");
                buffer.append(entry.getValue());
            }
            args.put("custom", buffer.substring(1));
        }
        it.putExtra("ARGS", args);
        // REQUEST_TYPE 1 tags this as a purchase; the recharge and login intents set no such
        // extra.
        it.putExtra("REQUEST_TYPE", 1);
        if (Util.isLogin(activity)) {
            activity.startActivityForResult(it, 0);
        } else {
            WebRequest request = new WebRequest();
            request.setUrl(it.getStringExtra("URL"));
            request.setArgs(args);
            // Queued purchases use request type 1, matching the extra above; queued recharges use
            // 0.
            request.setRequestType(1);
            Util.pushRequest(request);
            login(activity);
        }
    }

    /**
     * To inquire about the status of the purchase of 1Mobile.
     * <p/>
     * Returns 50000 if the user is not logged in.
     *
     * @return errno
     */
    public static int checkPurchase(Context context, String orderId) {
        // Sentinel returned without any server call when not logged in.
        int errno = 50000;
        if (Util.isLogin(context)) {
            String token = Util.getAccessToken(context);
            errno = ServerAPI.checkPurchase(token, orderId);
        } else {
            Log.d(TAG, "Could not complete before login");
        }
        return errno;
    }

    /**
     * get the result of getting the list of recharge item from 1MobileAPI.
     * <p/>
     * If the Token has expired, it needs to login again.
     * <p/>
     * The recharging result wouldn't be returned by onActivityResult()
     *
     * @param context a context from which this method is invoked
     * @param page    the page number
     * @return RechargeList
     */
    public static RechargeList getRechargeList(Context context, int page) {
        // Null when not logged in; page is passed to the server unchecked.
        RechargeList rechargeList = null;
        if (Util.isLogin(context)) {
            String token = Util.getAccessToken(context);
            rechargeList = ServerAPI.getRechargeList(token, page);
        } else {
            Log.d(TAG, "Could not complete before login");
        }
        return rechargeList;
    }

    /**
     * get the result of the list of purchase item from 1MobileAPI.
     * <p/>
     * If the Token has expired, it needs to login again.
     * <p/>
     * The purchasing result wouldn't be returned by onActivityResult()
     *
     * @param context a context from which this method is invoked
     * @param page    the page number
     * @return PurchaseList
     */
    public static PurchaseList getPurchaseList(Context context, int page) {
        // Null when not logged in; page is passed to the server unchecked.
        PurchaseList purchaseRecordList = null;
        if (Util.isLogin(context)) {
            String token = Util.getAccessToken(context);
            purchaseRecordList = ServerAPI.getPurchaseList(token, page);
        } else {
            Log.d(TAG, "Could not complete before login");
        }
        return purchaseRecordList;
    }

    /**
     * to exit from the account in the current application
     */
    public static void logout(Context context) {
        Util.clearAccessToken(context);
    }

    /**
     * check whether user has login
     *
     * @return the result of checking
     */
    public static boolean isLogin(Context context) {
        return Util.isLogin(context);
    }

    /**
     * check whether user has logged in
     *
     * @param l       the instance of LoginStatusListener, the result is returned by callback methods.
     */
    public static void isLogin(Context context, LoginStatusListener l) {
        // Set statically before the activity starts, as with the login listener.
        PivotActivity.setLoginStatusListener(l);
        Intent it = new Intent(context, PivotActivity.class);
        it.putExtra("URL", ServerAPI.OPEN_API_URL + "topupapi/auth_check/");
        ArgumentsMap args = new ArgumentsMap();
        args.put("oauth_token", Util.getAccessToken(context));
        args.put("language", Util.getLanguage(context));
        args.put("device_id", Util.getDeviceId(context));
        it.putExtra("ARGS", args);
        // REQUEST_TYPE 2 marks the auth check. Since startActivity is used, only the
        // LoginStatusListener sees the result.
        it.putExtra("REQUEST_TYPE", 2);
        if (!(context instanceof Activity)) {
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(it);
    }

    /**
     * get user id from local cache
     *
     * @return user id
     */
    public static String getUserId(Context context) {
        // Returns "" when no user id is cached.
        return context.getSharedPreferences("me.beldavia.android.ACCESS_TOKEN", Context.MODE_PRIVATE).getString("user_id", "");
    }

    /**
     * get user name from local cache
     *
     * @return user name
     */
    public static String getUserName(Context context) {
        // Same preferences file as getUserId; returns "" when no user name is cached.
        return context.getSharedPreferences("me.beldavia.android.ACCESS_TOKEN", Context.MODE_PRIVATE).getString("user_name", "");
    }

    /**
     * get token from local cache.
     * <p/>
     * A token could be EXPIRED, the cache recorded locally may be INVALID.
     *
     * @return token
     */
    public static String getToken(Context context) {
        return Util.getAccessToken(context);
    }

    /**
     * check whether a token has been expired or not.
     *
     * @return RESULT_CODE_LOGIN_SUCCESS, RESULT_CODE_TOKEN_EXPIRED or RESULT_CODE_ERROR.
     */
    public static int checkToken(Context context) {
        // There is no isLogin check here, so the server is asked even when no token is cached.
        String token = Util.getAccessToken(context);
        String lang = Util.getLanguage(context);
        String deviceId = Util.getDeviceId(context);

        int errno = ServerAPI.checkAuth(token, lang, deviceId);
        // Server errno 200 maps to 100 and 20000 maps to 2000. Every other value becomes 1000.
        switch (errno) {
            case ServerAPI.ApiConstants.SUCCESS:
                return RESULT_CODE_LOGIN_SUCCESS;
            case ServerAPI.ApiConstants.TOKEN_EXPIRED:
                return RESULT_CODE_TOKEN_EXPIRED;
            default:
                return RESULT_CODE_ERROR;
        }
    }

    /**
     * get order id from the api.
     *
     * @return orderid
     */
    public static String googlePlayOrder(Context context, String itemId, float money, String currency) {
        String clientId = Util.getClientId(context);
        String deviceId = Util.getDeviceId(context);
        // No login check; the order is requested from client id, device id, item and amount alone.
        return ServerAPI.makeOrder(clientId, deviceId, itemId, money, currency);
    }

    /**
     * verify the purchase result.
     *
     * @return the result of verifying.
     */
    public static GooglePlayV3Result googleVerifyOrder(Context context, Purchase purchase) {
        GooglePlayV3Result result = ServerAPI.verifyPurchase(purchase);

        // Logs under a literal tag, not TAG.
        Log.d("BeldaVia", "googleVerifyOrder ===> Order:" + result.orderId + ", Product:" + result.productId + ", State:" + result.state);

        return result;
    }

    /**
     * purchase item from google play.
     *
     * @param googlePurchaseL the object of PurchaseListener
     */
    public static void googlePlayPurchase(Context context, String itemId, float money, PurchaseListener googlePurchaseL) {
        // The listener is set statically before the activity starts. sku and price go as extras,
        // with price stored as a float.
        GooglePlayV3Activity.setPurchaseListener(googlePurchaseL);
        Intent it = new Intent(context, GooglePlayV3Activity.class);
        it.putExtra("sku", itemId);
        it.putExtra("price", money);
        if (!(context instanceof Activity)) {
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(it);
    }
}

/*
 * Wraps the open API's endpoints as static calls, each turning one HTTP POST into a bean, a status
 * code or an order id. Every method builds a fresh client through createRESTClient, sets its
 * endpoint path and query pairs, posts, casts the parsed entity to a JSONObject and reads fields
 * mostly with the lenient opt* getters. Exceptions raised while posting or parsing are caught and
 * turned into null, SERVER_ERROR or an error state, so callers must check what comes back. The
 * class holds no mutable state; its SETTINGS_* keys name the preferences store that Util reads and
 * writes for the access token and user data.
 */
package me.beldavia.sdk;

import android.util.Log;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import me.beldavia.rest.client.sdk.EntityReaderImplJSON;
import me.beldavia.rest.client.sdk.MediaType;
import me.beldavia.rest.client.sdk.RESTClient;
import me.beldavia.rest.client.sdk.RequestEntityImplString;
import me.beldavia.rest.client.sdk.Response;
import me.beldavia.sdk.bean.AccountInfo;
import me.beldavia.sdk.bean.GooglePlayV3Result;
import me.beldavia.sdk.bean.Purchase;
import me.beldavia.sdk.bean.PurchaseList;
import me.beldavia.sdk.bean.Recharge;
import me.beldavia.sdk.bean.RechargeList;
import me.beldavia.sdk.bean.UserInfo;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every member is static, and every field is a constant, so calls share nothing but these values
 * and need no instance or call order.
 */
public class ServerAPI {
    
    /**
     * Base address handed to RESTClient.create; each method then sets its own endpoint path, such
     * as topupapi/userinfo/, on the client built from it.
     */
    public static final String OPEN_API_URL = "https://openapi.sdkvendor.example/";
    public static final String OPEN_API_HOST = "openapi.sdkvendor.example";
    
    /**
     * Log tag used by the Log.e call in verifyPurchase; the other methods print stack traces
     * instead.
     */
    private static final String TAG = "1MobileSDK";
    
    /**
     * 用户信息查询
     */
    private static final String USER_INFO_URL = "topupapi/userinfo/";
    
    /**
     * 账户信息查询
     */
    private static final String ACCOUNT_INFO_URL = "topupapi/accountinfo/";
    
    /**
     * 充值信息查询
     */
    private static final String RECHARGE_LIST_URL = "topupapi/recharge_record/";
    
    /**
     * 消费信息查询
     */
    private static final String PURCHASE_LIST_URL = "topupapi/consumer_record/";
    
    /**
     * 用戶消费接口
     */
    private static final String USER_PURCHASE_URL = "topupapi/purchase/";
    
    /**
     * 订单校验
     */
    private static final String CHECK_PURCHASE_URL = "api/order_check/";
    
    /**
     * 授权检查
     */
    private static final String CHECK_AUTH_URL = "topupapi/auth_check/";
    
    /**
     * 存取access token的空间
     */
    static final String SETTINGS_TOKEN_STORE = "me.beldavia.android.ACCESS_TOKEN";
    //获取登录用户userid的key（确定登录的有效性）
    static final String SETTINGS_USER_ID = "user_id";
    //获取access token的key
    static final String SETTINGS_TOKEN_KEY = "token";
    //获取access token过期年限的key
    static final String SETTINGS_TOKEN_EXPIRES = "expires";
    //获取access commit时间的key
    static final String SETTINGS_TOKEN_COMMIT = "token_time";
    /**
     * 登录用户昵称
     */
    static final String SETTINGS_USER_NAME = "user_name";
    /**
     * 登录用户头像URL
     */
    static final String SETTINGS_USER_ICON = "user_icon";
    /**
     * 登录类型
     */
    static final String SETTINGS_LOGIN_TYPE = "login_type";
    
    /**
     * 创建RESTClient
     * @return
     */
    static RESTClient createRESTClient() {
        // A new client is built for every request, so paths and query pairs set by one call never
        // carry into another. The JSON entity reader is why every caller casts getEntity() to
        // JSONObject, and requests are declared form-urlencoded and accept gzip.
        RESTClient restClient  = RESTClient.create(ServerAPI.OPEN_API_URL);
        restClient.setRequestEntity(new RequestEntityImplString());
        restClient.setEntityReader(new EntityReaderImplJSON());
        restClient.type(MediaType.APPLICATION_FORM_URLENCODED);
        restClient.acceptEncoding("gzip");
        return restClient;
    }

    /**
     * 获取登录用户信息
     * @param oauth_token
     * @return
     */
    static UserInfo getUserInfo(String oauth_token) {
        // Returns a filled UserInfo only when the reply's status equals SUCCESS (200); a null
        // entity, any other status or any exception yields null.
        RESTClient client = createRESTClient();
        client.path(ServerAPI.USER_INFO_URL);
        client.query("oauth_token", oauth_token);

        try {
            // Both the post and the cast below may throw, for example on a network failure or a
            // non-object entity; the catch turns either into a null result.
            Response res = client.post();
            JSONObject result = (JSONObject) res.getEntity();
            // optInt gives 0 when status is absent or not a number, and 0 never equals 200, so
            // such replies fall through to null.
            if (result != null && result.optInt("status") == ApiConstants.SUCCESS) {
                UserInfo ui = new UserInfo();
                // optString gives an empty string for a missing key, so absent name, icon or id
                // fields arrive as "" rather than null.
                ui.setName(result.optString("u_name"));
                ui.setIcon(result.optString("u_icon"));
                ui.setUid(result.optString("u_id"));
                return ui;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * 获取用户账号信息
     * @param oauth_token
     * @return
     */
    static AccountInfo getAccountInfo(String oauth_token) {
        // Same flow as getUserInfo; only the coin balance is copied into the AccountInfo.
        RESTClient client = createRESTClient();
        client.path(ServerAPI.ACCOUNT_INFO_URL);
        client.query("oauth_token", oauth_token);

        try {
            Response res = client.post();
            JSONObject result = (JSONObject) res.getEntity();
            if (result != null && result.optInt("status") == ApiConstants.SUCCESS) {
                AccountInfo ai = new AccountInfo();
                // A missing u_mcoins reads as 0, which looks the same as an empty balance.
                ai.setMcoins(result.optInt("u_mcoins"));
                return ai;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * 获取用户充值信息列表
     * @param oauth_token
     * @param page
     * @return
     */
    static RechargeList getRechargeList(String oauth_token, int page) {
        // Fetches one page of recharge records; page is sent as a query pair and total_page comes
        // back so the caller can tell how many pages exist.
        RESTClient client = createRESTClient();
        client.path(ServerAPI.RECHARGE_LIST_URL);
        client.query("oauth_token", oauth_token);
        client.query("page", page);
        
        try {
            Response res = client.post();
            JSONObject result = (JSONObject) res.getEntity();
            // getInt throws when status is missing or not numeric; that exception is caught below,
            // so the outcome is null, as with a non-success status.
            if (result != null && result.getInt("status") == ApiConstants.SUCCESS) {
                RechargeList rl = new RechargeList();
                rl.setTotalPage(result.optInt("total_page"));
                JSONArray rlObj = result.optJSONArray("recharge_record");
                // Without a recharge_record array the bean is returned with only its total page
                // set, and setRechargeList is never called.
                if (rlObj != null) {
                    Recharge recharge = null;
                    List<Recharge> rlList = new ArrayList<Recharge>();
                    for (int i = 0; i < rlObj.length(); i++) {
                        recharge = new Recharge();
                        // optJSONObject returns null for elements that are not objects, and those
                        // are skipped, so the list can be shorter than the array: three elements
                        // with one plain string give two Recharge entries.
                        JSONObject rlobj = rlObj.optJSONObject(i);
                        if (rlobj != null) {
                            recharge.setOrderId(rlobj.optString("order_id"));
                            recharge.setPayType(rlobj.optInt("pay_type"));
                            recharge.setCurrency(rlobj.optString("currency"));
                            recharge.setAmount(rlobj.optInt("amount"));
                            recharge.setMcoins(rlobj.optInt("mcoins"));
                            recharge.setExtraMcoins(rlobj.optInt("extra_mcoins"));
                            recharge.setMoreMcoins(rlobj.optInt("more_mcoins"));
                            recharge.setPayTime(rlobj.optLong("pay_time"));
                            recharge.setTitle(rlobj.optString("title"));
                            rlList.add(recharge);
                        }
                    }
                    rl.setRechargeList(rlList);
                    return rl;
                } else return rl;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * 获取用户消费信息列表
     * @param oauth_token
     * @param page
     * @return
     */
    static PurchaseList getPurchaseList(String oauth_token, int page) {
        // Mirrors getRechargeList for consumption records, reading consumer_record and the item
        // fields, and checks status with optInt.
        RESTClient client = createRESTClient();
        client.path(ServerAPI.PURCHASE_LIST_URL);
        client.query("oauth_token", oauth_token);
        client.query("page", page);
        
        try {
            Response res = client.post();
            JSONObject result = (JSONObject) res.getEntity();
            if (result != null && result.optInt("status") == ApiConstants.SUCCESS) {
                PurchaseList pl = new PurchaseList();
                pl.setTotalPage(result.optInt("total_page"));
                JSONArray plObj = result.optJSONArray("consumer_record");
                if (plObj != null) {
                    Purchase purchase = null;
                    List<Purchase> plList = new ArrayList<Purchase>();
                    for (int i = 0; i < plObj.length(); i++) {
                        purchase = new Purchase();
                        JSONObject plobj = plObj.optJSONObject(i);
                        if (plobj != null) {
                            purchase.setOrderId(plobj.optString("order_id"));
                            purchase.setItemId(plobj.optString("item_id"));
                            purchase.setItemName(plobj.optString("item_name"));
                            // The server's item_price field is stored through setMoney.
                            purchase.setMoney(plobj.optInt("item_price"));
                            purchase.setPayTime(plobj.optLong("pay_time"));
                            plList.add(purchase);
                        }
                    }
                    pl.setPurchaseList(plList);
                    return pl;
                } else return pl;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * 软币消费
     * @param oauthToken
     * @param itemId
     * @param itemName
     * @param itemPrice
     * @return
     */
    static Purchase purchase(String oauthToken, String itemId, String itemName, int itemPrice){
        // Passing null for custom means the custom query pair is left out of the request.
        return purchase(oauthToken, itemId, itemName, itemPrice, null);
    }
    
    /**
     * 软币消费
     * @param oauthToken
     * @param itemId
     * @param itemName
     * @param itemPrice
     * @return
     */
    static Purchase purchase(String oauthToken, String itemId, String itemName, int itemPrice, String custom) {
        // Returns a Purchase whenever the server answers with a JSON object, even if the purchase
        // failed, so the caller must read its status code; null comes back only for a null entity
        // or an exception.
        RESTClient client = createRESTClient();
        client.path(ServerAPI.USER_PURCHASE_URL);
        client.query("oauth_token", oauthToken);
        client.query("item_id", itemId);
        client.query("item_price", itemPrice);
        client.query("item_name", itemName);
        // custom is sent only when it is non-null and non-empty.
        if (!(custom == null || custom.length() <=0))
            client.query("custom", custom);
        try {
            Response res = client.post();
            JSONObject result = (JSONObject) res.getEntity();
            if (result != null) {
                Purchase purchase = new Purchase();
                purchase.setStatusCode(result.optInt("status"));
                // Only a successful reply fills in the order id; in both branches the item id and
                // price are echoed from the arguments rather than read from the reply.
                if (result.optInt("status") == ApiConstants.SUCCESS) {
                    purchase.setOrderId(result.optString("order_id"));
                    purchase.setItemId(itemId);
                    purchase.setMoney(itemPrice);
                    // The pay time is the device clock in milliseconds at the moment the reply is
                    // handled, not a time sent by the server.
                    purchase.setPayTime(System.currentTimeMillis());
                } else {
                    purchase.setItemId(itemId);
                    purchase.setMoney(itemPrice);
                    purchase.setPayTime(System.currentTimeMillis());
                }
                return purchase;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * Check the order state of an item.
     * @param oauthToken
     * @param itemId
     * @return
     */
    static int checkPurchase(String oauthToken, String itemId) {
        // Passes through only SUCCESS (200) and PAYMENT_NOT_COMPLETE (307); every other outcome
        // collapses to SERVER_ERROR (50000), so a reply with status 303 returns 50000 and the
        // specific code is lost.
        RESTClient client = createRESTClient();
        client.path(ServerAPI.CHECK_PURCHASE_URL);
        client.query("oauth_token", oauthToken);
        client.query("item_id", itemId);
        
        try {
            Response res = client.post();
            JSONObject result = (JSONObject) res.getEntity();
            if (result != null) {
                int status = result.optInt("status");
                if (status == ApiConstants.SUCCESS || status == ApiConstants.PAYMENT_NOT_COMPLETE) {
                    return result.optInt("status");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ApiConstants.SERVER_ERROR;
    }
    
    /**
     * 授权检查
     * @param oauthToken
     * @param language
     * @param deviceId
     * @return
     */
    static int checkAuth(String oauthToken, String language, String deviceId) {
        // Has three results: SUCCESS, TOKEN_EXPIRED for any other status the server sends (a 402
        // reply returns 20000), and SERVER_ERROR when there is no JSON object or an exception is
        // thrown.
        RESTClient client = createRESTClient();
        client.path(ServerAPI.CHECK_AUTH_URL);
        client.query("oauth_token", oauthToken);
        client.query("language", language);
        client.query("device_id", deviceId);
        try {
            Response res = client.post();
            JSONObject result = (JSONObject) res.getEntity();
            if (result != null) {
                int status = result.optInt("status");
                if (status == ApiConstants.SUCCESS)
                    return ApiConstants.SUCCESS;
                else
                    return ApiConstants.TOKEN_EXPIRED;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ApiConstants.SERVER_ERROR;
    }
    
    /**
     * Creates an order on the google/payment/ endpoint without an access token, identifying the
     * caller by client and device id instead.
     */
    public static String makeOrder(String clientId, String deviceId,
            String itemId, float money, String currency) {
        RESTClient client = createRESTClient();
        client.path("google/payment/");
        client.query("client_id", clientId);
        client.query("device_id", deviceId);
        client.query("item_id", itemId);
        client.query("money", money);
        client.query("currency", currency);
        client.query("pay_type", 9);

        try {
            Response res = client.post();
            JSONObject result = (JSONObject) res.getEntity();
            // Any JSON reply returns its orderId, whatever its status; optString makes a missing
            // key come back as "", while null means no reply or an exception.
            if (result != null)
                return result.optString("orderId");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Always returns a non-null result whose state tells success, failure, timeout or error apart;
     * the Play purchase's signature and original JSON are sent under the signture and data keys.
     */
    static GooglePlayV3Result verifyPurchase(me.beldavia.sdk.gpv3.Purchase purchase) {
        GooglePlayV3Result result = new GooglePlayV3Result();
        RESTClient client = createRESTClient();
        client.path("google/verify");
        client.query("signture", purchase.getSignature());
        client.query("data", purchase.getOriginalJson());
        try {
            Response res = client.post();
            JSONObject obj = (JSONObject) res.getEntity();
            if (obj != null) {
                String state = obj.optString("state");
                // The comparison ignores case, so "SUCCESS" also counts; any other value,
                // including a missing state, counts as a failed purchase.
                if ("success".equalsIgnoreCase(state))
                    result.state = BeldaVia.RESULT_CODE_PURCHASE_SUCCESS;
                else
                    result.state = BeldaVia.RESULT_CODE_PURCHASE_FAIL;
                // Order id, product id and purchase time are copied whether or not the state is
                // success; missing keys become "".
                result.orderId = obj.optString("orderId");
                result.productId = obj.optString("productId");
                result.purchaseTime = obj.optString("purchaseTime");
                return result;
            }
        } catch (Exception e) {
            Log.e(TAG, "Verify purchase error : " + e.getMessage());
            // A socket timeout is reported separately so callers can tell a slow network from
            // other errors.
            if (e instanceof SocketTimeoutException)
                result.state = BeldaVia.RESULT_CODE_TIMEOUT;
            else
                result.state = BeldaVia.RESULT_CODE_ERROR;
            return result;
        }
        // Reached only when the reply carries no entity.
        result.state = BeldaVia.RESULT_CODE_ERROR;
        return result;
    }
    
    /**
     * OpenAPI接口返回数据码
     *
     */
    static class ApiConstants {
        /**
         * Codes compared with the status field of replies; SERVER_ERROR and TOKEN_EXPIRED are also
         * produced locally by checkPurchase and checkAuth.
         */
        public static final int SUCCESS = 200;
        public static final int EMPTY_PARAM = 101;
        public static final int USERNAME_OR_PASSWORD_ERROR = 102;
        public static final int EMPTY_USER_ID = 104;
        public static final int EMAIL_SENT_FAILED = 105;
        public static final int EMAIL_FORMAT_ERROR = 202;
        public static final int USERNAME_FORMAT_ERROR = 203;
        public static final int PASSWORD_NOT_CONSISTANT = 204;
        public static final int EMAIL_EXIST = 205;
        public static final int USERNAME_EXIST = 206;
        public static final int DEV_ID_NOT_EXIST = 401;
        public static final int AUTHORIZATION_ERROR = 402;
        public static final int ORDER_GENERATED_FAILED = 302;
        public static final int ORDER_NOT_EXIST = 303;
        public static final int BILL_NOT_EXIST = 304;
        public static final int PAYMENT_FAILED = 305;
        public static final int ORDER_INVALID = 306;
        /**
         * checkPurchase passes this code through to its caller unchanged.
         */
        public static final int PAYMENT_NOT_COMPLETE = 307;
        public static final int EMPTY_ITEM_ID = 3010;
        public static final int EMPTY_ORDER_ID = 3012;
        /**
         * Returned by checkPurchase and checkAuth when no usable reply arrives.
         */
        public static final int SERVER_ERROR = 50000;
        public static final int INTERFACE_NOT_EXIST = 40000;
        /**
         * checkAuth maps every non-success status the server sends to this code.
         */
        public static final int TOKEN_EXPIRED = 20000;
        
        public static final int AUTH_FAILED = 10000;
        public static final int MCOIN_BALANCE_INSUFFICIENT = 2001;
        
    }
}

/*
 * Runs the SDK's web and network steps inside a translucent activity. onCreate reads a URL, an
 * argument map and a request type from the launching intent, then does one of three things: it
 * shows a web page in a full-screen dialog (type 0), runs a purchase call (type 1) or runs a login
 * check (type 2) behind a progress dialog. A web view client watches each page start; callback
 * pages on the open API host under "sdk/<business>/<operation>" go to handleCallback.
 * handleCallback reads the status query parameter, saves tokens or order ids, notifies the static
 * listeners and sets the activity result. After a successful step, doNext pops the next request
 * queued in Util's request stack and dispatches it by the same three types, and the activity
 * finishes only when nothing else is started.
 */
package me.beldavia.sdk;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import me.beldavia.rest.client.sdk.UriBuilder;
import me.beldavia.sdk.bean.AuthInfo;
import me.beldavia.sdk.bean.Purchase;
import me.beldavia.sdk.bean.WebRequest;

import org.apache.http.util.EncodingUtils;

/**
 * Pivot Activity to deal with I/O
 * 
 */
public class PivotActivity extends Activity implements DialogInterface.OnCancelListener, DialogInterface.OnKeyListener {
    /**
     * Log tag used for server status and page load errors.
     */
    private static final String TAG = "VendorSDK";

    /**
     * Values of the "status" query parameter on callback URLs; 200 marks success and the others
     * are turned into BeldaVia result codes by the redirect/error switch in handleCallback.
     */
    private static final int CALLBACK_STATUS_SUCCESS = 200;
    private static final int CALLBACK_STATUS_ILLEGAL_CLIENT_ID = 10000;
    private static final int CALLBACK_STATUS_TOKEN_EXPIRED = 20000;
    private static final int CALLBACK_STATUS_AUTHORIZATION_FAILED = 30000;
    private static final int CALLBACK_STATUS_RECHARGE_FAILED = 40000;
    private static final int CALLBACK_STATUS_PAYMENT_FAILED = 50000;

    /**
     * The web dialog most recently created by showWebView; each chained web step replaces it.
     */
    private WebViewDialog dialog;
    /**
     * Created lazily by the first background step, then reused and shown again by later purchase
     * or login-check steps.
     */
    private ProgressDialog progressDialog;

    private PurchaseTask purchaseTask;
    private CheckLoginTask checkLoginTask;

    /**
     * Static, so a caller can register before starting the activity; onDestroy sets all three back
     * to null, so they must be registered again before each launch.
     */
    private static LoginListener loginListener;
    private static RechargeListener rechargeListener;
    private static LoginStatusListener loginStatusListener;

    /**
     * The om_order_id query parameter from the latest page start in the web dialog, or null if
     * that page had none; finish copies it into the result when no order_id is already there.
     */
    private static String omOrderId;

    public static void setLoginListener(LoginListener listener) {
        loginListener = listener;
    }

    public static void setRechargeListener(RechargeListener listener) {
        rechargeListener = listener;
    }

    public static void setLoginStatusListener(LoginStatusListener listener) {
        loginStatusListener = listener;
    }

    public static String getOmOrderId() {
        return omOrderId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Translucent and untitled below API 11, Holo Light from API 11 on.
        int theme = android.R.style.Theme_Translucent_NoTitleBar;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            theme = android.R.style.Theme_Holo_Light;
        }
        this.setTheme(theme);

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // From API 11 the window gets a background built from the transparent color resource,
        // because the Holo theme chosen above is not the translucent one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
                    android.R.color.transparent);
            this.getWindow().setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap));
        }

        Intent it = getIntent();
        if (it == null) {
            finish();
        }

        // ARGS must be a serializable HashMap; REQUEST_TYPE defaults to 0, so an intent without it
        // opens the web view, and any value other than 0, 1 or 2 shows nothing.
        String url = it.getStringExtra("URL");
        HashMap<String, Object> args = (HashMap<String, Object>) it
                .getSerializableExtra("ARGS");
        int requestType = it.getIntExtra("REQUEST_TYPE", 0);

        // Example: REQUEST_TYPE 1 goes through showProgress and runs a PurchaseTask against URL
        // with ARGS.
        if (requestType == 0) {
            showWebView(url, args);
        } else if (requestType == 1) {
            showProgress(url, args);
        } else if (requestType == 2) {
            showCheckLoginProgress(url, args);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Empties the shared request stack so queued steps cannot carry over into the next launch.
        Util.clearRequestStack();

        // AsyncTask.cancel makes a pending task skip onPostExecute, which would otherwise call
        // doNext or finish on this destroyed activity.
        if (purchaseTask != null) {
            purchaseTask.cancel(true);
        }
        if (checkLoginTask != null) {
            checkLoginTask.cancel(true);
        }
        if (dialog != null) {
            dialog.dismiss();
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        // Clears the static listeners and the captured order id so they do not outlive this
        // activity.
        loginListener = null;
        rechargeListener = null;
        loginStatusListener = null;
        omOrderId = null;
    }

    public void showWebView(String url, HashMap<String, Object> args) {
        // Picks a plain untitled theme, switching to the light variant from API 11.
        int dialogTheme = android.R.style.Theme_NoTitleBar;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            dialogTheme = android.R.style.Theme_Light_NoTitleBar;
        }
        // show builds the web view and posts the arguments; only after that does Util resize the
        // window to fill the screen.
        dialog = new WebViewDialog(this, dialogTheme);
        dialog.show(url, args);
        Util.setDialogFillScreenAlways(dialog);
    }

    /**
     * cancel rather than dismiss, so the dialog's cancel listener (onCancel below, which does
     * nothing) is called.
     */
    public void hideWebView() {
        if (dialog != null) {
            dialog.cancel();
        }
    }

    /**
     * Handles a callback URL caught by the web dialog. redirect/return and redirect/close are
     * handled before the status is read. Every other callback needs a numeric "status" parameter:
     * on 200 it completes a login or payment, on redirect/error it maps the code to a failure, and
     * a missing or non-numeric status always finishes with RESULT_CODE_ERROR. The dialog is
     * cancelled before moving on to a queued step or finishing.
     */
    private void handleCallback(WebViewDialog dialog, String business, String operation, Uri uri) {
        if (business.equals("redirect")) {
            // "return" only steps back in the web view's history and leaves the activity open; on
            // the first page it does nothing.
            if (operation.equals("return")) {
                if (dialog.mWebView.canGoBack()) {
                    dialog.mWebView.goBack();
                }
                return;
            } else if (operation.equals("close")) {
                if (progressDialog != null) {
                    progressDialog.cancel();
                }
                if (dialog != null) {
                    dialog.cancel();
                }
                if (loginListener != null) {
                    loginListener.onCanceled();
                }
                if (rechargeListener != null) {
                    rechargeListener.onCanceled();
                }
                if (loginStatusListener != null) {
                    loginStatusListener.onCanceled();
                }
                finish(BeldaVia.RESULT_CODE_CANCEL, null);
                return;
            }
        }
        // Only the pay_cash branch fills this intent, with the order id.
        Intent data = new Intent();
        String status = uri.getQueryParameter("status");
        // Example: status=abc or no status at all skips both blocks below and reaches the
        // server-error branch.
        if (status != null && Util.isNumeric(status)) {
            int statusCode = Integer.parseInt(status);
            /* Business type status=200 handle */
            if (statusCode == CALLBACK_STATUS_SUCCESS) {
                if (business.equals("user")
                        && operation.equals("auth")) {
                    /* Login success, clear previous access token */
                    Util.clearAccessToken(this);
                    // The token, expiry, user fields and auth_* values all come from the callback
                    // URL's query string.
                    String token = uri.getQueryParameter("access_token");
                    String expires = uri.getQueryParameter("expires_in");
                    String userId = uri.getQueryParameter("user_id");
                    String userName = uri.getQueryParameter("user_name");
                    String authType = uri.getQueryParameter("auth_type");
                    String authId = uri.getQueryParameter("auth_id");
                    String authName = uri.getQueryParameter("auth_name");
                    String authPass = uri.getQueryParameter("auth_pass");
                    AuthInfo authInfo = new AuthInfo();
                    authInfo.setAuthType(authType);
                    authInfo.setAuthId(authId);
                    authInfo.setAuthName(authName);
                    authInfo.setAuthPass(authPass);

                    // The old token was already cleared above, so a missing or non-numeric
                    // expires_in leaves no saved token and ends the login as failed.
                    if (expires == null || expires.length() == 0 || !Util.isNumeric(expires)) {
                        if (loginListener != null) {
                            loginListener.onFailed(BeldaVia.RESULT_CODE_LOGIN_FAIL);
                        }
                        finish(BeldaVia.RESULT_CODE_LOGIN_FAIL, null);
                        return;
                    }
                    // Saved together with the token as the moment the login was received.
                    long commitTime = System.currentTimeMillis();
                    Util.saveAccessToken(this, userId, userName, token, expires, commitTime);
                    // The web dialog closes before a queued step may open a new one.
                    dialog.cancel();

                    // The new token is merged into the next queued request as oauth_token, so a
                    // step waiting on this login runs with it; only when nothing is queued is the
                    // login reported and the activity finished.
                    ArgumentsMap args = new ArgumentsMap();
                    args.put("oauth_token", token);
                    if (!doNext(args)) {
                        /* Normal login */
                        if (loginListener != null) {
                            // Calls each of the three onSucceeded overloads one after another.
                            loginListener.onSucceeded(userId, userName, token, authInfo);
                            loginListener.onSucceeded(userName, token);
                            loginListener.onSucceeded(userName, token, authInfo);
                        }
                        finish(BeldaVia.RESULT_CODE_LOGIN_SUCCESS, null);
                    }
                } else if (business.equals("payment")) {
                    dialog.cancel();
                    // recharge resumes the queued step with the stored token. This is how a
                    // purchase that PurchaseTask pushed back for lack of coins runs again after
                    // recharging.
                    if (operation.equals("recharge")) {
                        ArgumentsMap args = new ArgumentsMap();
                        String token = Util.getAccessToken(this);
                        args.put("oauth_token", token);
                        if (!doNext(args)) {
                            if (rechargeListener != null) {
                                rechargeListener.onSucceeded();
                            }
                            finish(BeldaVia.RESULT_CODE_RECHARGE_SUCCESS, null);
                        }
                    } else if (operation.equals("pay_cash")) {
                        // The order id is passed back in the result; finish keeps it instead of
                        // the captured om_order_id.
                        String order_id = uri.getQueryParameter("order_id");
                        data.putExtra("order_id", order_id);
                        finish(BeldaVia.RESULT_CODE_PAY_SUCCESS, data);
                    }
                }
            }
            /* Business type redirect and operation type error handle */
            if (business.equals("redirect") && operation.equals("error")) {
                // Runs for any numeric status on redirect/error. Example: status=40000 maps to
                // RESULT_CODE_RECHARGE_FAIL, and an unlisted value such as 12345 maps to
                // RESULT_CODE_ERROR.
                int errorCode;
                switch (statusCode) {
                    case CALLBACK_STATUS_ILLEGAL_CLIENT_ID:
                        errorCode = BeldaVia.RESULT_CODE_ERROR;
                        break;
                    case CALLBACK_STATUS_TOKEN_EXPIRED:
                        errorCode = BeldaVia.RESULT_CODE_TOKEN_EXPIRED;
                        break;
                    case CALLBACK_STATUS_AUTHORIZATION_FAILED:
                        errorCode = BeldaVia.RESULT_CODE_LOGIN_FAIL;
                        break;
                    case CALLBACK_STATUS_RECHARGE_FAILED:
                        errorCode = BeldaVia.RESULT_CODE_RECHARGE_FAIL;
                        break;
                    case CALLBACK_STATUS_PAYMENT_FAILED:
                        errorCode = BeldaVia.RESULT_CODE_PAY_FAIL;
                        break;
                    default:
                        errorCode = BeldaVia.RESULT_CODE_ERROR;
                        break;
                }
                // Login and recharge listeners both get the same mapped code; the login-status
                // listener is not told.
                if (loginListener != null) {
                    loginListener.onFailed(errorCode);
                }
                if (rechargeListener != null) {
                    rechargeListener.onFailed(errorCode);
                }
                finish(errorCode, null);
            }
        } else {
            Log.e(TAG, "Status is null or not numeric, Server Error, return status code : 1000");
            if (loginListener != null) {
                loginListener.onFailed(BeldaVia.RESULT_CODE_ERROR);
            }
            if (rechargeListener != null) {
                rechargeListener.onFailed(BeldaVia.RESULT_CODE_ERROR);
            }
            finish(BeldaVia.RESULT_CODE_ERROR, null);
        }
    }

    /**
     * Starts the next queued step, if any, and returns true when one was started, so callers skip
     * finishing the activity. The popped request's own argument map gets the extra arguments
     * merged in, overwriting keys already there. The request type dispatches like onCreate's, and
     * an unknown type still returns true.
     */
    private boolean doNext(ArgumentsMap moreArgs) {
        boolean next;
        if (Util.isRequestStackEmpty()) {
            next = false;
        } else {
            WebRequest request = Util.popRequest();
            String url = request.getUrl();
            ArgumentsMap args = request.getArgs();
            // Example: a queued purchase stored with an old oauth_token gets the fresh one from
            // moreArgs in its place.
            if (moreArgs != null && !moreArgs.isEmpty()) {
                args.putAll(moreArgs);
            }
            switch (request.getRequestType()) {
                case 0:
                    showWebView(url, args);
                    break;
                case 1:
                    showProgress(url, args);
                    break;
                case 2:
                    showCheckLoginProgress(url, args);
                    break;
            }
            next = true;
        }
        return next;
    }

    /**
     * Sets the activity result and closes everything. An order_id already in the given intent
     * wins; otherwise a non-empty captured om_order_id is added. Example: a login success passes
     * null, so the result carries om_order_id if a page supplied one.
     */
    public void finish(int resultCode, Intent intent) {
        String callbackOrderId = null;
        if (intent == null) {
            intent = new Intent();
        } else {
            callbackOrderId = intent.getStringExtra("order_id");
        }
        if (callbackOrderId == null || callbackOrderId.length() == 0) {
            String orderId = getOmOrderId();
            if (orderId != null && orderId.length() > 0) {
                intent.putExtra("order_id", orderId);
            }
        }
        setResult(resultCode, intent);
        hideWebView();
        finish();
    }

    /**
     * A back key on the web dialog is treated like redirect/close: it cancels the dialog that got
     * the key and the progress dialog, notifies all listeners of cancellation, and finishes with
     * the cancel code. Returning false leaves the key event unconsumed.
     */
    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (progressDialog != null) {
                progressDialog.cancel();
            }
            if (dialog != null) {
                dialog.cancel();
            }
            if (loginListener != null) {
                loginListener.onCanceled();
            }
            if (rechargeListener != null) {
                rechargeListener.onCanceled();
            }
            if (loginStatusListener != null) {
                loginStatusListener.onCanceled();
            }
            finish(BeldaVia.RESULT_CODE_CANCEL, null);
        }
        return false;
    }

    /**
     * Registered as the web dialog's cancel listener; the cancel calls made elsewhere in this
     * class have no further effect through it.
     */
    @Override
    public void onCancel(DialogInterface dialog) {// do nothing
    }

    /**
     * The loading text is looked up by name in the host app's string resources and falls back to
     * "Loading..." when absent. The dialog is shown before the PurchaseTask starts, and the task
     * cancels it when done.
     */
    public void showProgress(String url, HashMap<String, Object> args) {
        if (progressDialog == null) {
            int res_loading_id = getResources().getIdentifier("beldavia_sdk_loading", "string",
                    getPackageName());
            progressDialog = ProgressDialog.show(this, "",
                    res_loading_id == 0 ? "Loading..." : getString(res_loading_id));
        } else {
            progressDialog.show();
        }
        purchaseTask = new PurchaseTask(this, progressDialog, url, args);
        purchaseTask.execute();
    }

    /**
     * Same progress handling as showProgress, but starts a CheckLoginTask for the login check.
     */
    public void showCheckLoginProgress(String url, HashMap<String, Object> args) {
        if (progressDialog == null) {
            int res_loading_id = getResources().getIdentifier("beldavia_sdk_loading", "string",
                    getPackageName());
            progressDialog = ProgressDialog.show(this, "",
                    res_loading_id == 0 ? "Loading..." : getString(res_loading_id));
        } else {
            progressDialog.show();
        }
        checkLoginTask = new CheckLoginTask(this, progressDialog, url, args);
        checkLoginTask.execute();
    }

    /**
     * Calls the purchase API off the main thread, then on the main thread chains the next step,
     * opens recharge on low balance, or finishes with the result.
     */
    private static class PurchaseTask extends AsyncTask<Void, Void, Purchase> {
        private PivotActivity activity;
        private ProgressDialog progressDialog;
        private String url;
        private HashMap<String, Object> args;

        public PurchaseTask(PivotActivity activity, ProgressDialog progressDialog, String url,
                HashMap<String, Object> args) {
            this.activity = activity;
            this.progressDialog = progressDialog;
            this.url = url;
            this.args = args;
        }

        @Override
        protected Purchase doInBackground(Void... params) {
            // Reads the stored access token used to authorize the purchase call.
            String token = Util.getAccessToken(activity);
            Purchase result = null;

            /* URL mapping */
            String basePurchaseUrl = ServerAPI.OPEN_API_URL.concat("topupapi/purchase/");
            // Only the exact purchase URL leads to a call; any other URL returns null, and
            // onPostExecute finishes with an error.
            if (basePurchaseUrl.equals(url)) {
                String itemId = (String) args.get("item_id");
                String itemName = (String) args.get("item_name");
                // item_price must be stored as an Integer in args, because it is cast and unboxed
                // here.
                int sum = (Integer) args.get("item_price");
                String custom = (String) args.get("custom");
                // Without a non-empty custom value the overload without it is used.
                if (custom == null || custom.length() <= 0) {
                    result = ServerAPI.purchase(token, itemId, itemName, sum);
                } else {
                    result = ServerAPI.purchase(token, itemId, itemName, sum, custom);
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Purchase purchase) {
            // Cancels the shared progress dialog first, whatever the outcome.
            progressDialog.cancel();
            if (purchase != null) {
                int status = purchase.getStatusCode();
                // A copy of the task's arguments, so doNext and the pushed request merge into it
                // instead of the task's own map.
                ArgumentsMap reqArgs = new ArgumentsMap();
                reqArgs.putAll(args);
                switch (status) {
                    case ServerAPI.ApiConstants.SUCCESS:
                        // On success a queued step may continue; otherwise the order id is
                        // returned in the result.
                        if (!activity.doNext(reqArgs)) {
                            Intent data = new Intent();
                            data.putExtra("order_id", purchase.getOrderId());
                            activity.finish(BeldaVia.RESULT_CODE_PURCHASE_SUCCESS, data);
                            return;
                        }
                        break;
                    // On low balance a toast is shown, the same purchase is pushed back as a type
                    // 1 request, and the recharge page opens with the purchase arguments plus the
                    // token. After a successful recharge callback, doNext pops and retries the
                    // purchase.
                    case ServerAPI.ApiConstants.MCOIN_BALANCE_INSUFFICIENT:
                        int res_id = activity.getResources().getIdentifier(
                                "beldavia_sdk_no_enough_coins", "string", activity.getPackageName());
                        String s = res_id == 0 ? "No enough MCoins." : activity.getString(res_id);
                        Toast.makeText(activity, s, Toast.LENGTH_LONG).show();

                        WebRequest request = new WebRequest();
                        request.setUrl(url);
                        request.setArgs(reqArgs);
                        request.setRequestType(1);
                        Util.pushRequest(request);
                        String baseRechargeUrl = ServerAPI.OPEN_API_URL + "topupapi/recharge/";
                        ArgumentsMap rechargeArgs = new ArgumentsMap();
                        String token = Util.getAccessToken(activity);
                        rechargeArgs.putAll(args);
                        rechargeArgs.put("oauth_token", token);
                        rechargeArgs.put("recharge_type",
                                args.get("recharge_type"));
                        activity.showWebView(baseRechargeUrl, rechargeArgs);
                        return;
                    default:
                        break;
                }
            }
            // A null result or any status not handled above finishes with RESULT_CODE_ERROR.
            activity.finish(BeldaVia.RESULT_CODE_ERROR, null);
        }
    }

    /**
     * Checks the stored login against the server off the main thread, then reports logged-in or
     * expired and continues with the queued steps.
     */
    private static class CheckLoginTask extends AsyncTask<Void, Void, Integer> {
        private PivotActivity activity;
        private ProgressDialog progressDialog;
        private String url;
        private HashMap<String, Object> args;

        public CheckLoginTask(PivotActivity activity, ProgressDialog progressDialog, String url,
                HashMap<String, Object> args) {
            this.activity = activity;
            this.progressDialog = progressDialog;
            this.url = url;
            this.args = args;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            String token = Util.getAccessToken(activity);
            // Starts as token-expired, so a URL other than the auth-check one is handled as an
            // expired login.
            int statusCode = CALLBACK_STATUS_TOKEN_EXPIRED;
            /* URL mapping */
            String baseCheckUrl = ServerAPI.OPEN_API_URL.concat("topupapi/auth_check/");
            if (baseCheckUrl.equals(url)) {
                String language = (String) args.get("language");
                String deviceId = (String) args.get("device_id");
                // Returns the server's status, compared against the callback status constants in
                // onPostExecute.
                statusCode = ServerAPI.checkAuth(token, language, deviceId);
            }
            return statusCode;
        }

        @Override
        protected void onPostExecute(Integer status) {
            progressDialog.cancel();
            if (status != null) {
                ArgumentsMap reqArgs = new ArgumentsMap();
                reqArgs.putAll(args);
                switch (status) {
                    case CALLBACK_STATUS_SUCCESS:
                        // When already logged in, a user_login request at the top of the stack is
                        // dropped so the login page is skipped, and any other request is pushed
                        // back. Example: with [user_login, purchase] queued, the purchase runs
                        // next.
                        if (!Util.isRequestStackEmpty()) {
                            WebRequest req = Util.popRequest();
                            if (!req.getUrl().equals(
                                    ServerAPI.OPEN_API_URL + "topupapi/user_login/")) {
                                Util.pushRequest(req);
                            }
                        }
                        if (loginStatusListener != null) {
                            loginStatusListener.isLogin();
                        }
                        if (!activity.doNext(reqArgs)) {
                            activity.finish(BeldaVia.RESULT_CODE_LOGIN_SUCCESS, null);
                        }
                        return;
                    // An expired token is cleared and the next queued step, such as a login page,
                    // still runs; only when nothing is queued does the activity finish with
                    // RESULT_CODE_TOKEN_EXPIRED.
                    case CALLBACK_STATUS_TOKEN_EXPIRED:
                        if (loginStatusListener != null) {
                            loginStatusListener.isExpired();
                        }
                        Util.clearAccessToken(activity);
                        if (!activity.doNext(reqArgs)) {
                            activity.finish(BeldaVia.RESULT_CODE_TOKEN_EXPIRED, null);
                        }
                        return;
                    // Any other status reports the login as expired, then finishes with
                    // RESULT_CODE_ERROR.
                    default:
                        if (loginStatusListener != null) {
                            loginStatusListener.isExpired();
                        }
                        break;
                }
            }
            activity.finish(BeldaVia.RESULT_CODE_ERROR, null);
        }
    }

    /**
     * Full-screen dialog holding a web view with a centered spinner. Its client sends callback
     * URLs to the activity, opens browser=1 links externally, and finishes the activity when a
     * page fails to load.
     */
    private static class WebViewDialog extends Dialog {
        private PivotActivity activity;
        private WebView mWebView;
        private LinearLayout layout_progress;

        protected WebViewDialog(PivotActivity activity, int theme) {
            super(activity, theme);
            this.activity = activity;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            // Resizes the dialog when the soft keyboard opens, so it does not cover form fields.
            this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

            RelativeLayout contentView = getContentView();
            contentView.setGravity(Gravity.CENTER);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // 20-pixel side margins; these are raw pixels, not density-scaled.
            layoutParams.setMargins(20, 0, 20, 0);
            this.setContentView(contentView, layoutParams);

            // Touches outside and back presses do not cancel the dialog itself; back keys still
            // reach the activity's onKey through the key listener.
            setCanceledOnTouchOutside(false);
            setCancelable(false);
            setOnCancelListener(activity);
            setOnKeyListener(activity);
        }

        /**
         * super.show() must come first: it runs onCreate, which builds mWebView, and loadURL needs
         * it.
         */
        public void show(String url, HashMap<String, Object> args) {
            super.show();
            loadURL(url, args);
        }

        /**
         * Sends the arguments as a UTF-8 form body in a POST to url; with null or empty args the
         * body holds whatever the builder assembles with no parameters.
         */
        private void loadURL(String url, HashMap<String, Object> args) {
            UriBuilder uriBuilder = new UriBuilder(null);
            if (args != null && args.size() > 0) {
                Set<String> keys = args.keySet();
                Iterator<String> iter = keys.iterator();
                while (iter.hasNext()) {
                    String key = iter.next();
                    uriBuilder.addQuery(key, args.get(key));
                }
            }
            mWebView.postUrl(url, EncodingUtils.getBytes(uriBuilder.assambleParams(), "utf-8"));
        }

        private RelativeLayout getContentView() {
            RelativeLayout contentView = new RelativeLayout(activity);

            mWebView = new WebView(activity);
            mWebView.setVerticalScrollBarEnabled(true);
            mWebView.setHorizontalScrollBarEnabled(true);
            // JavaScript is on; password saving and all caching are off, so each page is fetched
            // fresh.
            mWebView.getSettings().setJavaScriptEnabled(true);
            mWebView.getSettings().setSavePassword(false);
            mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            mWebView.getSettings().setAppCacheEnabled(false);
            mWebView.setWebViewClient(new CustomWebViewClient());

            LinearLayout.LayoutParams layoutParamsInProgress = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParamsInProgress.gravity = Gravity.CENTER;
            // The spinner gets large top and bottom margins, 120 pixels each.
            layoutParamsInProgress.setMargins(20, 120, 20, 120);
            layout_progress = new LinearLayout(activity);
            layout_progress.addView(new ProgressBar(activity), layoutParamsInProgress);

            RelativeLayout.LayoutParams layoutParam_webView = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
            contentView.addView(mWebView, layoutParam_webView);
            // The spinner sits centered above the web view, which fills the layout.
            RelativeLayout.LayoutParams layoutParam_Progress = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.FILL_PARENT);
            layoutParam_Progress.addRule(RelativeLayout.CENTER_IN_PARENT);
            contentView.addView(layout_progress, layoutParam_Progress);

            return contentView;
        }

        private class CustomWebViewClient extends WebViewClient {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The spinner shows for every page start; for callback URLs it is hidden again and
                // the base handling is skipped.
                layout_progress.setVisibility(View.VISIBLE);
                if (interceptor(url)) {
                    layout_progress.setVisibility(View.GONE);
                } else {
                    super.onPageStarted(view, url, favicon);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Links with browser=1 open outside the web view and are not loaded in it.
                if (interceptor_privacy(url)) {
                    return true;
                } else {
                    return super.shouldOverrideUrlLoading(view, url);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Hides the spinner when a page finishes, then asks the web view to lay out again.
                if (layout_progress.getVisibility() == View.VISIBLE) {
                    layout_progress.setVisibility(View.GONE);
                }
                mWebView.requestLayout();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                    String failingUrl) {
                // Logs the failure, then finishes the activity with an error.
                super.onReceivedError(view, errorCode, description, failingUrl);
                Log.d(TAG, "errorCode : " + errorCode);
                Log.d(TAG, "description : " + description);
                Log.d(TAG, "failingUrl : " + failingUrl);

                interceptor_notAvailable(failingUrl);
            }
        }

        /**
         * Records om_order_id from every page start, overwriting it with null when absent, then
         * matches callback URLs. Example: a URL on OPEN_API_HOST with path
         * /sdk/user/auth?status=200 gives business "user" and operation "auth", goes to
         * handleCallback, and returns true.
         */
        private boolean interceptor(String url) {
            Uri uri = Uri.parse(url);
            if (uri == null || uri.getScheme() == null) {
                return false;
            }
            omOrderId = uri.getQueryParameter("om_order_id");

            if (ServerAPI.OPEN_API_HOST.equals(uri.getHost())) {
                List<String> paths = uri.getPathSegments();
                if (paths != null && paths.size() >= 3 && paths.get(0).equals("sdk")) {
                    String business = paths.get(1);
                    String operation = paths.get(2);
                    if (business != null && operation != null) {
                        activity.handleCallback(this, business, operation, uri);
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Returns true only when the query has browser=1, after handing the URL to an external
         * viewer.
         */
        private boolean interceptor_privacy(String url) {
            Uri uri = Uri.parse(url);
            if (uri == null || uri.getScheme() == null) {
                return false;
            }
            String browsers = uri.getQueryParameter("browser");
            if (browsers != null && "1".equals(browsers)) {
                openUri(uri);
                return true;
            }
            return false;
        }

        private void openUri(Uri uri) {
            // ACTION_VIEW lets the system pick an app, typically a browser, for the URL.
            Intent privatePolicyIntent = new Intent(Intent.ACTION_VIEW, uri);
            activity.startActivity(privatePolicyIntent);
        }

        /**
         * Any page load error ends the activity with RESULT_CODE_ERROR; the url is not used.
         */
        private void interceptor_notAvailable(String url) {
            activity.finish(BeldaVia.RESULT_CODE_ERROR, null);
        }
    }
}

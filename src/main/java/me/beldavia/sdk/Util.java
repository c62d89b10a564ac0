/*
 * Device, locale, manifest and login helpers shared by the SDK. The device id is a UUID built from
 * telephony and Android identifiers and cached in a static field for the life of the process. The
 * access token, its lifetime and its commit time live in the SharedPreferences store named by
 * ServerAPI's SETTINGS_* keys: saveAccessToken writes them, getAccessToken and isLogin read them,
 * and clearAccessToken wipes them. A static LinkedList serves as a last-in-first-out stack of
 * WebRequest objects, and three methods resize a dialog's window.
 */
package me.beldavia.sdk;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.WindowManager.LayoutParams;

import java.util.LinkedList;
import java.util.Locale;
import java.util.UUID;

import me.beldavia.sdk.bean.WebRequest;

/**
 * All members are static, so the cached device id, the language and the request stack are shared
 * by every caller in the process.
 */
public final class Util {
    /**
     * 设备唯一ＩＤ信息
     */
    private static String deviceId;
    /**
     * 语言信息
     */
    private static String language;
    
    /**
     * Web请求队列
     */
    private static LinkedList<WebRequest> requestStack = new LinkedList<WebRequest>();

    /**
     * 获取设备唯一ID（UUID）
     * @param context
     * @return
     */
    static String getDeviceId(Context context) {
        // The id is computed once and reused; since getUid always returns a UUID string, the cache
        // never stays empty after the first call.
        if (deviceId == null || deviceId.length() == 0) {  //deviceId初始化为空
            deviceId = getUid(context);
        }
        return deviceId;
    }

    /**
     * 生产设备的UUID
     * @param ctx
     * @return
     */
    static String getUid(Context ctx) {
        // The UUID is derived from device identifiers rather than generated at random, so the same
        // inputs give the same string on every run.
        TelephonyManager tm = (TelephonyManager) ctx
                .getSystemService(Context.TELEPHONY_SERVICE);

        String tmDevice = "", tmSerial = "", androidId;
        // getDeviceId and getSimSerialNumber can throw, for example without phone-state
        // permission. tmDevice and tmSerial then keep their initial values, and the UUID is still
        // built.
        try {
            // String concatenation turns a null result into the text "null" instead of throwing,
            // so a missing value is still hashed.
            tmDevice = "" + tm.getDeviceId();
            tmSerial = "" + tm.getSimSerialNumber();
        } catch (Exception e) {
            //ignore
        }

        // The same concatenation keeps a null Android ID from throwing.
        androidId = "" + Settings.Secure.getString(
                ctx.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        // The most significant 64 bits come from the androidId hash. The least significant 64 bits
        // put the tmDevice hash in the upper half and the tmSerial hash, taken unsigned, in the
        // lower half. For example, with hashes 0x12 and 0x34, the low half is 0x0000001200000034.
        UUID deviceUuid = new UUID(androidId.hashCode(),
                ((long)tmDevice.hashCode() << 32) | (tmSerial.hashCode() & 0xffffffffL));
        // UUID.toString yields the 36-character hyphenated hexadecimal form.
        return deviceUuid.toString();
    }

    /**
     * 获取用户语言版本
     * @param ctx
     * @return
     */
    static String getLanguage(Context ctx) {
        // ctx is not used; the default Locale is read on each call, giving forms such as "en_US",
        // and overwrites the cached field.
        language = Locale.getDefault().toString();
        return (language == null || language.length() == 0) ? "" : language;
    }
    
    /**
     * 判断字符串是否为数字字符串
     * @param str    判段的字符串
     * @return
     */
    static boolean isNumeric(String str) {
        // Accepts one or more ASCII digits only: "3600" passes, while "-1", "1.5" and "" fail.
        // Digit strings beyond int range also pass.
        return (str != null && str.length() > 0 && str.matches("\\d*"));
    }
    
    /**
     * 获取包中CLIENT_ID信息
     * @param context
     * @return
     */
    static String getClientId(Context context) {
        // Three outcomes: the meta-data value, real null when meta-data exists but lacks the key,
        // or the literal string "null" when the package lookup fails or there is no meta-data.
        ApplicationInfo ai;
        try {
            ai = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            if (ai.metaData != null) {
                return ai.metaData.getString("me.beldavia.sdk.CLIENT_ID");   //返回获取的id值，不解析
            }
        } catch (NameNotFoundException e) {
            //ignore
        }
        return "null";
    }
    
    /**
     * 获取包中OAuth Client Secret
     * @param context
     * @return
     */
    static String getClientSecret(Context context) {
        // Same lookup and fallbacks as getClientId, for the secret key.
        ApplicationInfo ai;
        try {
            ai = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            if (ai.metaData != null) {
                return ai.metaData.getString("me.beldavia.sdk.CLIENT_SECRET");
            }
        } catch (NameNotFoundException e) {
            //ignore
        }
        return "null";
    }
    
    
    /**
     * 获取access token
     * 
     * @param ctx
     * @return 返回null 说明没有token或者token已经过期
     */
    static String getAccessToken(Context ctx) {
        // The token counts as valid while whole seconds elapsed since the commit are fewer than
        // expires. With expires 3600, 3,599,999 ms gives 3599 and returns the token, and 3,600,000
        // ms gives 3600 and returns null. With nothing stored, expires defaults to 0, so null
        // comes back.
        SharedPreferences spf = ctx.getSharedPreferences(
                ServerAPI.SETTINGS_TOKEN_STORE, Context.MODE_PRIVATE);
        int expires = spf.getInt(ServerAPI.SETTINGS_TOKEN_EXPIRES, 0);
        long commitTime = spf.getLong(ServerAPI.SETTINGS_TOKEN_COMMIT, 0);
        // 判断token是否过期

        boolean notExpired = ((System.currentTimeMillis() - commitTime) / 1000) < expires;

        return notExpired ? spf.getString(ServerAPI.SETTINGS_TOKEN_KEY, null) : null;
    }
    
    /**
     * 获取access token
     * 支持token过期验证
     * @param ctx
     * @return 返回null 说明没有token或者token已经过期
     */
    static String getAccessTokenByServer(Context ctx) {

        // Performs the same local expiry check as getAccessToken; it makes no network request.
        SharedPreferences spf = ctx.getSharedPreferences(
                ServerAPI.SETTINGS_TOKEN_STORE, Context.MODE_PRIVATE);
        int expires = spf.getInt(ServerAPI.SETTINGS_TOKEN_EXPIRES, 0);
        long commitTime = spf.getLong(ServerAPI.SETTINGS_TOKEN_COMMIT, 0);
        // 判断token是否过期
        boolean notExpired = ((System.currentTimeMillis() - commitTime) / 1000) < expires;

        return notExpired ? spf.getString(ServerAPI.SETTINGS_TOKEN_KEY, null)
                : null;
    }

    /**
     * 保存user信息到ｓｐ中
     * 
     * @param ctx
     * @param userid
     * @param username
     * @param token
     * @param expireTime
     * @param commitTime
     */
    static void saveAccessToken(Context ctx, String userid, String username, String token,
            String expireTime, long commitTime) {
        // Null or empty arguments leave the stored values untouched, so callers can update fields
        // one at a time. commitTime must be in milliseconds to match the clock used by
        // getAccessToken: saving "7200" with the current time keeps the token valid for two hours.
        SharedPreferences sp = ctx.getSharedPreferences(
                ServerAPI.SETTINGS_TOKEN_STORE, Context.MODE_PRIVATE);
        Editor editor = sp.edit();
        if (userid != null && userid.length() > 0) {
            editor.putString(ServerAPI.SETTINGS_USER_ID, userid);
        }
        if (username != null && username.length() > 0) {
            editor.putString(ServerAPI.SETTINGS_USER_NAME, username);
        }
        if (token != null && token.length() > 0) {
            editor.putString(ServerAPI.SETTINGS_TOKEN_KEY, token);
        }
        if (expireTime != null && isNumeric(expireTime)) {
            // A digit string beyond int range passes isNumeric but makes Integer.parseInt throw
            // NumberFormatException here, before anything is committed.
            editor.putInt(ServerAPI.SETTINGS_TOKEN_EXPIRES,
                    Integer.parseInt(expireTime));
        }
        // The commit time is always written, so a call carrying only a new time restarts the
        // expiry window of the token already stored.
        editor.putLong(ServerAPI.SETTINGS_TOKEN_COMMIT, commitTime);
        // commit writes synchronously and returns a success flag, which is not checked here.
        editor.commit();
    }
    
    
    /**
     * 清除token
     */
    static void clearAccessToken(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences(
                ServerAPI.SETTINGS_TOKEN_STORE, Context.MODE_PRIVATE);
        Editor editor = sp.edit();
        // Removes every key in the store, including the user id, name, icon and login type, not
        // only the token.
        editor.clear();
        editor.commit();
    }

    /**
     * 判断是否是登录状态
     * @return
     */
    static boolean isLogin(Context ctx){
        // Decides login from local state alone: true only if an unexpired, non-empty token is
        // stored.
        String accessToken = getAccessToken(ctx);
        if (accessToken != null && accessToken.length() > 0) {
            return true;
        }
        return false;
    }
    
    /**
     * 设置消息栈
     * @param webRequest 要入栈的Web请求
     */
    static void pushRequest(WebRequest webRequest) {
        // Adding at the head and removing from the head below makes the list behave as a
        // last-in-first-out stack.
        requestStack.addFirst(webRequest);
    }
    
    /**
     * 后进先出获得元素
     * @return
     */
    static WebRequest popRequest() {
        // removeFirst throws NoSuchElementException on an empty list, so check isRequestStackEmpty
        // first.
        return requestStack.removeFirst();
    }
    
    /**
     * 判断消息栈是否为空
     * @return
     */
    static boolean isRequestStackEmpty() {
        return requestStack.isEmpty();
    }
    
    /**
     * 清空消息栈
     */
    static void clearRequestStack() {
        if (requestStack != null && !requestStack.isEmpty()) {
            requestStack.clear();
        }
    }
    
    /**
     * 设置Dialog全屏
     * @param dlg
     */
    static void setDialogFillScreenAlways(Dialog dlg) {
        // copyFrom keeps the window's other attributes, such as gravity and flags, and only width
        // and height are replaced; FILL_PARENT is the older name for MATCH_PARENT.
        LayoutParams params = new LayoutParams();
        params.copyFrom(dlg.getWindow().getAttributes());
        params.width = LayoutParams.FILL_PARENT;
        params.height = LayoutParams.FILL_PARENT;
        dlg.getWindow().setAttributes(params);
    }
    
    /**
     * 设置Dialog充满屏幕宽度
     * @param dlg
     */
    static void setDialogFillScreen(Dialog dlg) {
        // Fills the screen width while the height wraps the content.
        LayoutParams params = new LayoutParams();
        params.copyFrom(dlg.getWindow().getAttributes());
        params.width = LayoutParams.FILL_PARENT;
        params.height = LayoutParams.WRAP_CONTENT;
        dlg.getWindow().setAttributes(params);
    }
    
    /**
     * 设置Dialog为默认值
     * @param dlg
     */
    static void setDialogDefault(Dialog dlg) {
        // Both dimensions wrap the content, undoing either of the fill settings above.
        LayoutParams params = new LayoutParams();
        params.copyFrom(dlg.getWindow().getAttributes());
        params.width = LayoutParams.WRAP_CONTENT;
        params.height = LayoutParams.WRAP_CONTENT;
        dlg.getWindow().setAttributes(params);
    }

}

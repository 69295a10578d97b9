/*
 * Bridges native Android callers to a React Native login layer. Request methods store the caller's
 * AuthActionCallback, and usually the activity, then send a named event with a WritableMap through
 * AuthReactEventModule. The matching on* method later passes the reply to that stored callback and
 * usually closes the login view. Only one callback field exists, so a reply goes to whichever
 * request stored its callback most recently. initAuthService must run first, because the LoginView
 * it builds supplies the ReactContext that every event is sent through. Events saved with setEvent
 * are sent once initSuccessed(true) is reported, and a successful login also passes the user id to
 * the analytics and crash plugins held by AgentManger.
 */
package com.brirenex.kms.auth;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.view.KeyEvent;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.belsalix.module.util.deviceinfo;
import com.belsalix.xsdk.AgentManger;
import com.belsalix.xsdk.InterfaceAnalytics;
import com.belsalix.xsdk.InterfaceCrash;
import com.belsalix.xsdk.InterfaceUser;
import com.belsalix.xsdk.PluginWrapper;
import com.brirenex.kms.auth.module.AuthReactEventModule;
import com.brirenex.kms.auth.module.XsdkActionCallback;
import com.brirenex.kms.auth.view.LoginView;
import com.brirenex.kms.core.CoreWrapper;
import com.brirenex.toolkits.android.SaveSignatureCode;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthService {
    /**
     * Created on the first getInstance call and returned unchanged afterwards, so every field
     * below is shared by all callers.
     */
    static AuthService mAuthService = null;
    /**
     * Built when the class is initialized, so it is bound to the looper of the thread that first
     * loaded AuthService; work posted here runs on that thread, not on the caller's.
     */
    private static Handler handler = new Handler();
    private String mOAuthToken = "";
    private Activity mActivity;
    private boolean isInitSuccess = false;
    /**
     * Events waiting for initialization to succeed, keyed by event name; calling setEvent again
     * with the same name replaces the earlier params rather than adding a second entry.
     */
    private HashMap<String, WritableMap> events = new HashMap<String, WritableMap>();
    String mDeviceId;
    String mSpm = "";
    String mPromoterCode = "";
    String mBackgroundColor = "";
    /**
     * Set true only by refreshOAuthToken; most login and link entry points clear it, and
     * onLoginSuccess clears it at its end when a callback is present.
     */
    boolean mRefreshingToken = false;

    boolean isLogining = false;
    /**
     * 登录成功的标记
     */
    public boolean isLogin = false;

    private String loginChannel = "";

    /**
     * Channel name to logged-in flag; thirdLogout(callback) sends a logout only when at least one
     * entry is true.
     */
    public HashMap<String, Boolean> channelLogin = new HashMap<>();
    /**
     * Static so the static isNewBie can read it; while it stays empty, isNewBie always returns
     * false.
     */
    static private String strRegisterTime = "";

    /**
     * initPermission requests both entries together whenever either one is missing.
     */
    String[] permissions = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };

    List<String> mPermissionList = new ArrayList<>();
    /**
     * The permission result reaches the activity's onRequestPermissionsResult tagged with this
     * request code, 100.
     */
    private final int mRequestCode = 100;
    /**
     * Stays empty until setRegisterEventId finds the developer-info key, and doRegisterEvent logs
     * nothing while it is empty.
     */
    private String strRegisterEventId = "";

    public static AuthService getInstance() {
        if (mAuthService == null) {
            mAuthService = new AuthService();
        }
        return mAuthService;
    }

    LoginView mLoginView;

    /**
     * The login view is built first because getCurrentReactContext reads it, and every event send
     * depends on that context. The activity is stored before deviceinfo and initPermission use it.
     * The permission check runs only on API 23 and above, where runtime permissions exist.
     */
    public void initAuthService(final Activity activity) {
        mLoginView = new LoginView(activity);
        mLoginView.initLoginView(activity);
        initXsdkActionCallback();

        this.mActivity = activity;
        //初始化deviceinfo
        deviceinfo.getInstance().initDeviceInfo(mActivity);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            initPermission();
        }
    }

    public void initXsdkActionCallback() {
        PluginWrapper.addCallback(new XsdkActionCallback());
    }

    /**
     * A single slot shared by all requests; starting a second request before the first one's reply
     * arrives replaces the callback, so the earlier reply goes to the newer caller.
     */
    AuthActionCallback mCallback;

    /**
     * Sends only the url; the headers come back through onHeaderInfos, which passes them to the
     * callback stored here.
     */
    public void getHeaderInfos(final String url, final AuthActionCallback callback) {
        this.mCallback = callback;
        WritableMap params = Arguments.createMap();
        params.putString("url", url);
        AuthReactEventModule.sendEvent(getCurrentReactContext(), "AUTH_GET_HEADERS", params);
    }

    /**
     * bodies and queries are added only when non-empty, and their values pass through
     * getWritableMap, so only Integer, Double and String values reach the script side.
     */
    public void getHeaderInfos(final String url, final HashMap bodies, final HashMap queries, final AuthActionCallback callback) {
        this.mCallback = callback;
        WritableMap params = Arguments.createMap();
        if (bodies.size() > 0) {
            params.putMap("bodies", getWritableMap(bodies));
        }
        if (queries.size() > 0) {
            params.putMap("queries", getWritableMap(queries));
        }
        params.putString("url", url);
        AuthReactEventModule.sendEvent(getCurrentReactContext(), "AUTH_GET_HEADERS", params);
    }

    /**
     * Copies only Integer, Double and String values and skips the rest without error; keys become
     * their toString. For example {a=1, b=true, c="x"} yields a:1 and c:"x", and b is dropped.
     */
    private WritableMap getWritableMap(HashMap hashMap) {
        WritableMap params = Arguments.createMap();
        for (Object key : hashMap.keySet()) {
            if (hashMap.get(key) instanceof Integer) {
                params.putInt(key.toString(), Integer.parseInt(hashMap.get(key).toString()));
            } else if (hashMap.get(key) instanceof Double) {
                params.putDouble(key.toString(), Double.parseDouble(hashMap.get(key).toString()));
            } else if (hashMap.get(key) instanceof String) {
                params.putString(key.toString(), hashMap.get(key).toString());
            }
        }
        return params;
    }

    /**
     * Sends an empty request and leaves mCallback as it is.
     */
    public void getLoginHeaders() {
        WritableMap params = Arguments.createMap();
        AuthReactEventModule.sendEvent(getCurrentReactContext(), "AUTH_NATIVE_GET_LOGIN_HEADERS", params);
    }

    /**
     * Same as the three-map overload with an extra "headers" map; each map is sent only when it
     * has entries, so an empty map and a missing map look the same to the receiver.
     */
    public void getHeaderInfos(final String url, final HashMap bodies, final HashMap queries,
                               final HashMap headers, final AuthActionCallback callback) {
        this.mCallback = callback;
        WritableMap params = Arguments.createMap();
        if (bodies.size() > 0) {
            params.putMap("bodies", getWritableMap(bodies));
        }
        if (queries.size() > 0) {
            params.putMap("queries", getWritableMap(queries));
        }
        if (headers.size() > 0) {
            params.putMap("headers", getWritableMap(headers));
        }
        params.putString("url", url);
        AuthReactEventModule.sendEvent(getCurrentReactContext(), "AUTH_GET_HEADERS", params);
    }

    /**
     * Sends the url plus bodies when non-empty; no queries key is ever sent from this overload.
     */
    public void getHeaderInfos(final String url, final HashMap bodies, final AuthActionCallback callback) {
        this.mCallback = callback;
        WritableMap params = Arguments.createMap();
        if (bodies.size() > 0) {
            params.putMap("bodies", getWritableMap(bodies));
        }
        params.putString("url", url);
        AuthReactEventModule.sendEvent(getCurrentReactContext(), "AUTH_GET_HEADERS", params);
    }

    /**
     * Resets mRefreshingToken and sends the unlink request for the channel without the mLoginView
     * check that doLogin makes.
     */
    public void doQiuckUnlinkAccount(Activity activity, String channel, AuthActionCallback callback) {
        this.mActivity = activity;
        this.mCallback = callback;
        mRefreshingToken = false;
        quickUnlinkAccount(channel);
    }

    public void doQiuckLinkAccount(Activity activity, String channel, AuthActionCallback callback) {
        this.mActivity = activity;
        this.mCallback = callback;
        mRefreshingToken = false;
        quickLinkAccount(channel);
    }

    /**
     * If initAuthService has not run, mLoginView is null and the method returns before any event
     * is sent. Otherwise the view is shown first and then the auto-login event carries the flag.
     */
    public void doLogin(Activity activity, AuthActionCallback callback, boolean autoLogin) {
        this.mActivity = activity;
        this.mCallback = callback;
        mRefreshingToken = false;
        this.mAutoLogin = autoLogin;
        isLogining = true;
        if (mLoginView == null) {
            return;
        }
        mLoginView.showLoginView(activity);
        isLogining = false;
        autoLogin(autoLogin);
    }

    /**
     * Does nothing until initAuthService has built the login view; otherwise the key and data go
     * to uploadUserData.
     */
    public void doUploadUserData(Activity activity, AuthActionCallback callback, String key, HashMap<Object, Object> data) {
        this.mActivity = activity;
        this.mCallback = callback;
        if (mLoginView == null) {
            return;
        }
        uploadUserData(key, data);
    }

    /**
     * Shows the login view before sending the phone-login event with the AutoLogin flag; unlike
     * doLogin it leaves mRefreshingToken as it is.
     */
    public void doMobileLogin(Activity activity, boolean autoLogin, AuthActionCallback callback) {
        this.mActivity = activity;
        this.mCallback = callback;
        isLogining = true;
        if (mLoginView == null) {
            isLogining = false;
            return;
        }
        isLogining = false;
        mLoginView.showLoginView(activity);
        mobileLogin(autoLogin);
    }

    /**
     * The channel is sent under the key "Loginchannel"; outcomes are handled by
     * onMultipleLoginSuccessed and onMultipleLoginFailed.
     */
    public void doMultipleLogin(Activity activity, String channel, AuthActionCallback callback) {
        this.mActivity = activity;
        this.mCallback = callback;
        if (mLoginView == null) {
            return;
        }
        mRefreshingToken = false;
        WritableMap params = Arguments.createMap();
        params.putString("Loginchannel", channel);
        AuthReactEventModule.sendEvent(getCurrentReactContext(), "AUTH_NATIVE_MULTIPLE_LOGIN", params);
    }

    /**
     * Returns without sending anything if the login view does not exist yet.
     */
    public void doDeleteCloundUserData(Activity activity, AuthActionCallback callback, String key) {
        this.mActivity = activity;
        this.mCallback = callback;
        if (mLoginView == null) {
            return;
        }
        deleteUserData(key);
    }

    public void doGetCloundUserData(Activity activity, AuthActionCallback callback, String keys) {
        this.mActivity = activity;
        this.mCallback = callback;
        if (mLoginView == null) {
            return;
        }
        getUserData(keys);
    }

    /**
     * Unlike doLogin, this neither checks for nor shows the login view before sending the
     * quick-login event.
     */
    public void doQuickLogin(Activity activity, AuthActionCallback callback) {
        this.mActivity = activity;
        this.mCallback = callback;
        mRefreshingToken = false;
        isLogining = true;
        isLogining = false;
        quickLogin();
    }

    public void doLoginBinding(Activity activity, AuthActionCallback callback) {
        this.mActivity = activity;
        this.mCallback = callback;
        mRefreshingToken = false;
        isLogining = true;
        if (mLoginView == null) {
            return;
        }
        mLoginView.showLoginView(activity);
        isLogining = false;
        loginBinding();
    }

    public void doLoginUnBinding(Activity activity, AuthActionCallback callback) {
        this.mActivity = activity;
        this.mCallback = callback;
        mRefreshingToken = false;
        isLogining = true;
        if (mLoginView == null) {
            return;
        }
        mLoginView.showLoginView(activity);
        isLogining = false;
        loginUnBinding();
    }

    /**
     * loginChannel is also set again inside thirdQuickLogin, so either entry point records the
     * channel.
     */
    public void doThirdQuickLogin(Activity activity, String channel, AuthActionCallback callback) {
        this.loginChannel = channel;
        this.mActivity = activity;
        this.mCallback = callback;
        mRefreshingToken = false;
        isLogining = true;
        isLogining = false;
        thirdQuickLogin(channel);
    }

    /**
     * Leaves mCallback as it is; the flag stays true until a login entry point or onLoginSuccess
     * clears it.
     */
    public void refreshOAuthToken(String id) {
        mRefreshingToken = true;
        WritableMap params = Arguments.createMap();
        params.putString("UserId", id);
        AuthReactEventModule.sendEvent(getCurrentReactContext(), "AUTH_NATIVE_REFRESH_TOKEN", params);
    }

    /**
     * The new thread only posts to the static handler, so the close itself runs on the handler's
     * looper thread.
     */
    public void tryCloseLoginView() {
        new Thread(() -> handler.post(() -> mLoginView.tryCloseLoginView())).start();
    }

    /**
     * Does nothing unless both the view and an activity have been stored.
     */
    public void tryShowLoginView() {
        if (mLoginView != null) {
            if (mActivity != null) {
                mLoginView.showLoginView(mActivity);
            }
        }
    }

    /**
     * Reorders ARGB into #RRGGBBAA. Example: 0x80FF0000 formats as "80ff0000"; substring(2,8)
     * gives "ff0000", substring(0,2) gives "80", and the result is "#ff000080".
     */
    public void setBackgroundColor(int color) {
        // ARGB -> #RRGGBBAA, padded so colours with a small alpha keep 8 digits
        String strColor = String.format("%08x", color);
        mBackgroundColor = "#" + strColor.substring(2, 8) + strColor.substring(0, 2);
    }

    /**
     * Stores the value and also passes it to every analytics plugin as a shared property under
     * "spm".
     */
    public void setSpm(String spm) {
        this.mSpm = spm;
        Hashtable<String, String> props = new Hashtable<>();
        props.put("spm", spm);
        setShareProperties(props);
    }

    public String getSpm() {
        return mSpm;
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    public boolean isInitSuccess() {
        return isInitSuccess;
    }

    AuthInitCallback mInitCallback;

    /**
     * A null argument keeps the previously stored callback. If initialization has already
     * succeeded, the callback fires at once; otherwise initSuccessed(true) fires it later.
     */
    public boolean isInitSuccess(AuthInitCallback authInitCallback) {
        if (authInitCallback != null) {
            mInitCallback = authInitCallback;
        }
        if (isInitSuccess) {
            mInitCallback.onInitSuccessed();
        }
        return isInitSuccess;
    }

    /**
     * Every sendEvent call in this class goes through this method, so it requires initAuthService
     * to have created mLoginView.
     */
    public ReactContext getCurrentReactContext() {
        return mLoginView.getCurrentReactContext();
    }

    boolean mAutoLogin;

    public void autoLogin(boolean autoLogin) {
        WritableMap params = Arguments.createMap();
        params.putBoolean("AutoLogin", autoLogin);
        AuthReactEventModule.sendEvent(getCurrentReactContext(), "AUTH_NATIVE_AUTO_LOGIN", params);

    }

    public void quickLinkAccount(String channel) {
        WritableMap params = Arguments.createMap();
        params.putString("Channel", channel);
        AuthReactEventModule.sendEvent(getCurrentReactContext(), "AUTH_NATIVE_LINK_ACCOUNT", params);
    }

    public void quickUnlinkAccount(String channel) {
        WritableMap params = Arguments.createMap();
        params.putString("Channel", channel);
        AuthReactEventModule.sendEvent(getCurrentReactContext(), "AUTH_NATIVE_UNLINK_ACCOUNT", params);
    }

    public void getUserData(String keys) {
        WritableMap params = Arguments.createMap();
        params.putString("Keys", keys);
        AuthReactEventModule.sendEvent(getCurrentReactContext(), "AUTH_NATIVE_GET_USER_DATA", params);
    }

    public void deleteUserData(String key) {
        WritableMap params = Arguments.createMap();
        params.putString("Key", key);
        AuthReactEventModule.sendEvent(getCurrentReactContext(), "AUTH_NATIVE_DELETE_USER_DATA", params);
    }

    /**
     * Every value is sent as its toString, so a number 3 arrives on the script side as "3".
     */
    public void uploadUserData(String key, HashMap<Object, Object> data) {
        WritableMap params = Arguments.createMap();
        params.putString("Key", key);
        WritableMap dataWM = Arguments.createMap();
        for (Map.Entry<Object, Object> entry : data.entrySet()) {
            dataWM.putString(entry.getKey().toString(), entry.getValue().toString());
        }
        params.putMap("Data", dataWM);
        AuthReactEventModule.sendEvent(getCurrentReactContext(), "AUTH_NATIVE_UPLOAD_USER_DATA", params);
    }

    public void quickLogin() {
        WritableMap params = Arguments.createMap();
        AuthReactEventModule.sendEvent(getCurrentReactContext(), "AUTH_NATIVE_QUICK_LOGIN", params);
    }

    public void thirdQuickLogin(String channel) {
        this.loginChannel = channel;
        WritableMap params = Arguments.createMap();
        params.putString("Loginchannel", channel);
        AuthReactEventModule.sendEvent(getCurrentReactContext(), "AUTH_NATIVE_THIRD_QUICK_LOGIN", params);
    }

    public void mobileLogin(boolean autoLogin) {
        WritableMap params = Arguments.createMap();
        params.putBoolean("AutoLogin", autoLogin);
        AuthReactEventModule.sendEvent(getCurrentReactContext(), "AUTH_NATIVE_PHONE_LOGIN", params);
    }

    public void featureCodeLogin(final AuthActionCallback callback) {
        this.mCallback = callback;
        WritableMap params = Arguments.createMap();
        AuthReactEventModule.sendEvent(getCurrentReactContext(), "AUTH_NATIVE_FEATURE_CODE_LOGIN", params);
    }

    /**
     * Counts channels whose flag is true. Example: {google=false, fb=true} gives a count of 1, so
     * the logout event is sent. An all-false or empty map reports "User is not Login Success"
     * instead.
     */
    public void thirdLogout(final AuthActionCallback callback) {
        this.mCallback = callback;
        if (channelLogin != null) {
            int count = 0;
            for (Map.Entry<String, Boolean> b : channelLogin.entrySet()) {
                boolean isLogin = b.getValue();
                if (isLogin) {
                    count++;
                }
            }
            if (count != 0) {
                WritableMap params = Arguments.createMap();
                AuthReactEventModule.sendEvent(getCurrentReactContext(), "AUTH_NATIVE_THIRD_LOGOUT", params);
            } else {
                mCallback.onLogoutFailed("User is not Login Success");
            }
        } else {
            callback.onLogoutFailed("User is not Login Success");
        }
    }

    /**
     * Only "google" is renamed, to "googleplay"; every other channel is sent unchanged under
     * "Logoutchannel".
     */
    public void thirdLogout(String channel, final AuthActionCallback callback) {
        this.mCallback = callback;
        String logoutChannel = channel;
        if (channel.equals("google")) {
            logoutChannel = "googleplay";
        }
        WritableMap params = Arguments.createMap();
        params.putString("Logoutchannel", logoutChannel);
        AuthReactEventModule.sendEvent(getCurrentReactContext(), "AUTH_NATIVE_THIRD_LOGOUT_WITHNAME", params);
    }

    public void loginBinding() {
        WritableMap params = Arguments.createMap();
        AuthReactEventModule.sendEvent(getCurrentReactContext(), "AUTH_NATIVE_LOGIN_BINDING", params);
    }

    public void loginUnBinding() {
        WritableMap params = Arguments.createMap();
        AuthReactEventModule.sendEvent(getCurrentReactContext(), "AUTH_NATIVE_LOGIN_UNBINDING", params);
    }

    /**
     * isLogin is set before the callback check, so it becomes true even when no callback is
     * stored; everything after the check runs only with a callback.
     */
    public void onLoginSuccess(HashMap hashMap) {
        isLogin = true;
        if (mCallback == null) {
            return;
        }
        mCallback.onLoginSuccessed(hashMap);
        tryCloseLoginView();

        // Must run before doRegisterEvent, which reads the id this loads.
        setRegisterEventId();
        if (hashMap.containsKey("is_register")) {
            // The value must be a Boolean for this cast to work; every entry of the reply,
            // including is_register itself, is copied as a string into the event properties.
            boolean is_register = (boolean) hashMap.get("is_register");
            Hashtable<Object, Object> props = new Hashtable<>(hashMap);
            Hashtable<String, String> event_props = new Hashtable<>();
            for (Object key : props.keySet()) {
                event_props.put(key.toString(), props.get(key).toString());
            }
            doRegisterEvent(is_register, event_props);
        }

        if (hashMap.containsKey("user_id")) {

            // The cast requires a Double. The fractional part is truncated, so 123456.0 becomes
            // the string "123456" before it goes to the analytics and crash plugins.
            double d = (double) hashMap.get("user_id");
            int iUserId = (int) d;
            String userId = String.valueOf(iUserId);
            loginAnalytics(userId);
        }
        mRefreshingToken = false;
    }

    /**
     * Reports to the callback and closes the view, but sends no analytics or registration event.
     */
    public void onMultipleLoginSuccessed(HashMap hashMap) {
        isLogin = true;
        if (mCallback == null) {
            return;
        }
        mCallback.onMultipleLoginSuccessed(hashMap);
        tryCloseLoginView();
    }

    /**
     * Logs only for a new registration with a non-empty event id. Both plugin keys are checked
     * separately, so a plugin under each key would receive the event twice.
     */
    private void doRegisterEvent(boolean isRegister, Hashtable<String, String> hashtable) {
        String eventId = getRegisterEventId();
        if (isRegister && !eventId.equals("")) {
            Hashtable<String, InterfaceAnalytics> plugins = AgentManger.getInstance().getAnalyticsPlugins();
            if (plugins.containsKey("Adjust")) {
                plugins.get("Adjust").logEvent(getRegisterEventId(), hashtable);
            }
            if (plugins.containsKey("adjust")) {
                plugins.get("adjust").logEvent(getRegisterEventId(), hashtable);
            }
        }
    }

    public void getBindingInfo(final AuthActionCallback callback) {
        this.mCallback = callback;
        WritableMap params = Arguments.createMap();
        AuthReactEventModule.sendEvent(getCurrentReactContext(), "AUTH_NATIVE_EVENT_GET_BINDING_INFO", params);
    }

    /**
     * Turns a numeric "x-k7-userid" into an integer string, for example 1024.0 into "1024".
     * Replacing the value of an existing key does not change the HashMap's structure, so the key
     * iteration continues normally.
     */
    public void onHeaderInfos(HashMap hashMap) {
        if (mCallback != null) {
            for (Object key : hashMap.keySet()) {
                Object value = hashMap.get(key);
                if (value instanceof Double) {
                    if (key.equals("x-k7-userid")) {
                        int iuserId = (int) ((Double) value).doubleValue();
                        String userId = String.valueOf(iuserId);
                        hashMap.put(key, userId);
                    }
                }
            }
            mCallback.onHeaderInfos(hashMap);
        }
    }

    /**
     * Unlike the success path, this closes the view whenever it exists, even with no stored
     * callback.
     */
    public void onLoginFailed(int errorCode, String errorMsg) {
        isLogin = false;
        if (mCallback != null) {
            mCallback.onLoginFailed(errorCode, errorMsg);
        }
        if (mLoginView != null) {
            tryCloseLoginView();
        }
    }

    /**
     * The view close depends only on mLoginView, not on whether a callback was stored.
     */
    public void onMultipleLoginFailed(int errorCode, String errorMsg) {
        isLogin = false;
        if (mCallback != null) {
            mCallback.onMultipleLoginFailed(errorCode, errorMsg);
        }
        if (mLoginView != null) {
            tryCloseLoginView();
        }
    }

    /**
     * Without a stored callback the login view stays open.
     */
    public void onBindingSuccess(HashMap hashMap) {
        if (mCallback == null) {
            return;
        }
        mCallback.onBindingSuccessed(hashMap);
        tryCloseLoginView();
    }

    public void onGetBindInfoCallBack(HashMap hashMap) {
        if (mCallback == null) {
            return;
        }
        mCallback.onGetBindInfoCallback(hashMap);
        tryCloseLoginView();

    }

    public void onUploadUserDataSuccessed(HashMap hashMap) {
        if (mCallback == null) {
            return;
        }
        mCallback.onUploadUserDataSuccessed(hashMap);
        tryCloseLoginView();
    }

    public void onUploadUserDataFailed(HashMap hashMap) {
        if (mCallback == null) {
            return;
        }
        mCallback.onUploadUserDataFailed(hashMap);
        tryCloseLoginView();
    }

    public void onGetUserDataSuccessed(HashMap hashMap) {
        if (mCallback == null) {
            return;
        }
        mCallback.onGetUserDataSuccessed(hashMap);
        tryCloseLoginView();
    }

    public void onGetUserDataFailed(HashMap hashMap) {
        if (mCallback == null) {
            return;
        }
        mCallback.onGetUserDataFailed(hashMap);
        tryCloseLoginView();
    }

    public void onDeleteUserDataSuccessed(HashMap hashMap) {
        if (mCallback == null) {
            return;
        }
        mCallback.onDeleteUserDataSuccessed(hashMap);
        tryCloseLoginView();
    }

    public void onDeleteUserDataFailed(HashMap hashMap) {
        if (mCallback == null) {
            return;
        }
        mCallback.onDeleteUserDataFailed(hashMap);
        tryCloseLoginView();
    }

    /**
     * Closes the view even when no callback is stored, provided the view exists.
     */
    public void onBindingFailed(HashMap hashMap) {
        if (mCallback != null) {
            mCallback.onBindingFailed(hashMap);
        }
        if (mLoginView != null) {
            tryCloseLoginView();
        }
    }

    /**
     * The close is reached only when a callback exists, and then only if the view exists.
     */
    public void onUnbindingSuccess(HashMap hashMap) {
        if (mCallback == null) {
            return;
        }
        mCallback.onUnbindingSuccessed(hashMap);
        if (mLoginView != null) {
            tryCloseLoginView();
        }

    }

    public void onUnbindingFailed(HashMap hashMap) {
        if (mCallback != null) {
            mCallback.onUnbindingFailed(hashMap);
        }
        if (mLoginView != null) {
            tryCloseLoginView();
        }
    }

    /**
     * Clears isLogin even when no callback is stored; the login view is not closed here.
     */
    public void onLogoutSuccessed() {
        isLogin = false;
        if (mCallback != null) {
            mCallback.onLogoutSuccessed();
        }
    }

    public void onLogoutFailed(String msg) {
        if (mCallback != null) {
            mCallback.onLogoutFailed(msg);
        }
    }

    /**
     * 实名检测回调
     *
     * @param isPassed  是否已实名
     * @param eventData 回调数据
     */
    public void onCheckRealNameSuccess(boolean isPassed, HashMap eventData) {
        // The view is closed before the callback runs, and it is closed even when no callback is
        // stored.
        tryCloseLoginView();
        if (mCallback != null) {
            mCallback.onRealNameChecked(isPassed, eventData);
        }
    }

    public void setEvent(String event, WritableMap params) {
        events.put(event, params);
    }

    public void setDeviceId(String deviceId) {
        mDeviceId = deviceId;
    }

    /**
     * A successful result sends every saved event and notifies the init callback. The GAID step
     * below runs on failure as well.
     */
    public void initSuccessed(boolean isSuccess) {
        this.isInitSuccess = isSuccess;
        if (isSuccess) {
            AuthReactEventModule.sendEvents(getCurrentReactContext(), events);
            if (mInitCallback != null) {
                mInitCallback.onInitSuccessed();
            }
        }

        Hashtable<String, Object> props = new Hashtable<>();
        String gaid = deviceinfo.getInstance().getGAID(mActivity);
        // An empty GAID means no user property is set; otherwise it is sent to the analytics
        // plugins under the "user_set" type.
        if (gaid.equals("")) {
            return;
        }
        props.put("gaid", gaid);
        setUserProperties("user_set", props);
    }

    public String getBackgroundColor() {
        return mBackgroundColor;
    }

    public void clearEvents() {
        events.clear();
    }


    /**
     * Copies the "auth" module parameters as strings; a missing config gives an empty map.
     */
    public WritableMap getParams() {
        WritableMap params = Arguments.createMap();

        JSONObject json = CoreWrapper.getModuleParams("auth");

        if (null == json) {
            return params;
        }

        Iterator<String> iterator = json.keys();

        String key = "";
        while (iterator.hasNext()) {
            try {
                // JSONObject.getString converts non-string values to text, so numbers and booleans
                // also arrive as strings.
                key = iterator.next();
                String val = json.getString(key);
                params.putString(key, val);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return params;
    }

    /**
     * Values are turned into strings by concatenation, so a null value becomes the text "null".
     */
    public WritableMap getKmsConfig() {
        WritableMap params = Arguments.createMap();
        HashMap config = CoreWrapper.getKmsConfig();
        if(null != config && config.size() > 0) {
            for(String key : (Set<String>)config.keySet()) {
                params.putString(key, ""+config.get(key));
            }
        }
        return params;
    }

    /**
     * finish ends the activity and then System.exit(0) ends the whole process, so no code after
     * this call runs.
     */
    public void tryExitApp() {
        mActivity.finish();
        System.exit(0);
    }

    public void setPromoterCode(String code) {
        mPromoterCode = code;
    }

    public String getPromoterCode() {
        return mPromoterCode;
    }

    /**
     * Works only when a "googleplay" user plugin exists and reports support for "feedback";
     * otherwise it returns silently.
     */
    public void feedback() {
        InterfaceUser user = AgentManger.getInstance().getUserPlugin("googleplay");
        if (user == null || !user.isSupportFunction("feedback"))
            return;
        try {
            // getDeclaredMethod finds only methods declared on the plugin's own class, not
            // inherited ones; lookup and call errors are printed and ignored.
            Method method = user.getClass().getDeclaredMethod("feedback");
            method.invoke(user);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    /**
     * Title, message and each button are added only when their text is non-empty, so a map without
     * button texts shows a dialog with no buttons.
     */
    public void showAlertDialog(HashMap params, final Callback callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

        String title = (String)params.get("title");
        if(null != title && !title.isEmpty()) {
            builder.setTitle(title);
        }

        String message = (String)params.get("msg");
        if(null != message && !message.isEmpty()) {
            builder.setMessage(message);
        }

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                    case DialogInterface.BUTTON_POSITIVE:
                    case DialogInterface.BUTTON_NEUTRAL:
                        // which is the platform constant for the button: -1 for positive, -2 for
                        // negative, -3 for neutral. It is passed to the script callback along with
                        // "buttonClicked".
                        callback.invoke("buttonClicked", which);
                        break;
                }
            }
        };

        String btnText = (String)params.get("buttonPositive");
        if(null != btnText && !btnText.isEmpty()) {
            builder.setPositiveButton(btnText, listener);
        }
        btnText = (String)params.get("buttonNegative");
        if(null != btnText && !btnText.isEmpty()) {
            builder.setNegativeButton(btnText, listener);
        }
        btnText = (String)params.get("buttonNeutral");
        if(null != btnText && !btnText.isEmpty()) {
            builder.setNeutralButton(btnText, listener);
        }

        AlertDialog alertDialog = builder.create();
        // The back key is handled by the key listener below, which closes the activity without
        // invoking the callback.
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if(KeyEvent.KEYCODE_BACK == keyCode) {
                    mActivity.finish();
                    dialog.dismiss();
                }
                // Returning false leaves the key event unconsumed, so the dialog's default
                // handling still runs after the activity is finished.
                return false;
            }
        });
        alertDialog.show();
    }

    /**
     * Collects the permissions that are not granted; the list stays empty when all are granted,
     * and then nothing is requested.
     */
    private void initPermission() {
        mPermissionList.clear();
        //判断哪些权限未授予
        for (int i = 0; i < permissions.length; i++) {
            if (ContextCompat.checkSelfPermission(mActivity, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                mPermissionList.add(permissions[i]);
            }
        }
        if (mPermissionList.size() > 0) {
            //有权限没有通过，需要申请
            ActivityCompat.requestPermissions(mActivity, permissions, mRequestCode);
        }
    }

    /**
     * Returns an empty string on API 30 and above; callers must handle "" instead of a path.
     */
    public String getStorageDirectoryPath() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return Environment.getExternalStorageDirectory().getAbsolutePath();
        } else {
            return "";
        }
    }

    /**
     * Returns an empty map when no activity is stored; each code value must be a String for the
     * cast.
     */
    public WritableMap getFeatureCodeList() {
        WritableMap all = Arguments.createMap();

        if(null != mActivity) {
            HashMap codes  = SaveSignatureCode.getCodeList(mActivity);
            for(String key : (Set<String>)codes.keySet()) {
                all.putString(key, (String)codes.get(key));
            }
        }

        return all;
    }

    /**
     * 读取注册事件id
     */
    private void setRegisterEventId() {
        // If the key is absent, any previously loaded id is kept rather than cleared.
        Hashtable<String, String> hashtable = PluginWrapper.getDeveloperInfo();
        if (hashtable.containsKey("AdjustRegistEventId")) {
            strRegisterEventId = hashtable.get("AdjustRegistEventId");
        }
    }

    /**
     * 获取注册事件id
     */
    public String getRegisterEventId() {
        return strRegisterEventId;
    }

    public void setRegisterTime(String registerTime) {
        strRegisterTime = registerTime;
    }

    /**
     * Returns nothing; it only sends the request event.
     */
    public void getRegisterTime() {
        WritableMap params = Arguments.createMap();
        AuthReactEventModule.sendEvent(getCurrentReactContext(), "AUTH_NATIVE_GET_REGISTER_TIME", params);
    }

    /**
     * True when the registration time is less than one day old. Example: 2 hours ago gives
     * 7,200,000 ms / 86,400,000 = 0 days, so true; 30 hours gives 1, so false. A registration time
     * in the future gives a negative difference and also counts as new, and a parse error gives
     * false.
     */
    public static boolean isNewBie() {
        if (!strRegisterTime.equals("")) {
            Date curDate = new Date();
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String str = format.format(curDate);
            try {
                long diff = dateDiff(strRegisterTime, str, "yyyy-MM-dd HH:mm:ss");
                long days = diff / (1000 * 60 * 60 * 24);
                if (days < 1) {
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * 计算时间差
     */
    private static long dateDiff(String beforeTime, String afterTime, String pattern) throws Exception {
        // Both strings must match the pattern; the result is positive when afterTime is later, and
        // a parse error is thrown to the caller.
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        long after = format.parse(afterTime).getTime();
        long before = format.parse(beforeTime).getTime();
        return after - before;
    }

    /**
     * 登录后设置其他平台封装
     *
     * @param userId
     */
    private void loginAnalytics(String userId) {
        // Every analytics plugin receives the login, and the crash plugin, if one exists, gets the
        // same id.
        Hashtable<String, InterfaceAnalytics> analyticsPlugins = AgentManger.getInstance().getAnalyticsPlugins();
        for (String s : analyticsPlugins.keySet()) {
            analyticsPlugins.get(s).login(userId);
        }
        InterfaceCrash crashPlugin = AgentManger.getInstance().getCrashPlugin();
        if (crashPlugin != null) {
            crashPlugin.setUserIdentifier(userId);
        }
    }

    /**
     * 封装设置其他平台全局属性
     *
     * @param props
     */
    public void setShareProperties(Hashtable<String, String> props) {
        // Only plugins that report support for setSharedProperties are called, through a method
        // declared on their own class.
        Hashtable<String, InterfaceAnalytics> analyticsPlugins = AgentManger.getInstance().getAnalyticsPlugins();
        if (analyticsPlugins.size() > 0) {
            for (Object key : analyticsPlugins.keySet()) {
                InterfaceAnalytics analytics = analyticsPlugins.get(key);
                if (analytics.isSupportFunction("setSharedProperties")) {
                    try {
                        Method method = analytics.getClass().getDeclaredMethod("setSharedProperties", String.class, Hashtable.class);
                        // The first argument is always an empty string here; only the properties
                        // table varies.
                        method.invoke(analytics, "", props);
                    } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * 封装设置其他平台自定义用户属性
     *
     * @param type
     * @param props
     */
    private void setUserProperties(String type, Hashtable<String, Object> props) {
        // Same reflective pattern as setShareProperties, but the type argument is passed through,
        // for example "user_set" from initSuccessed.
        Hashtable<String, InterfaceAnalytics> analyticsPlugins = AgentManger.getInstance().getAnalyticsPlugins();
        if (analyticsPlugins.size() > 0) {
            for (Object key : analyticsPlugins.keySet()) {
                InterfaceAnalytics analytics = analyticsPlugins.get(key);
                if (analytics.isSupportFunction("setUserProperties")) {
                    try {
                        Method method = analytics.getClass().getDeclaredMethod("setUserProperties", String.class, Hashtable.class);
                        method.invoke(analytics, type, props);
                    } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    //获取渠道信息
    public String getChannelPlatform() {
        // Falls back to "release" when the manifest has no meta-data or no APP_CHANNEL entry,
        // since getString then returns null.
        String platform = "release";
        try {
            ApplicationInfo appInfo = mActivity.getPackageManager().getApplicationInfo(mActivity.getPackageName(), PackageManager.GET_META_DATA);
            if (appInfo.metaData != null) {
                platform = appInfo.metaData.getString("APP_CHANNEL");
            }
            if (platform != null) {
                return platform;
            } else {
                return "release";
            }
        } catch (PackageManager.NameNotFoundException e) {
            // The package being looked up is the app's own, and the failure is rethrown unchecked
            // rather than returned as a default.
            throw new RuntimeException(e);
        }
    }

    //获取渠道
    public String getPlatformType() {
        // Returns an empty string when there is no user plugin, the plugin does not support
        // "getPlatform", or the reflective call fails.
        InterfaceUser user = AgentManger.getInstance().getUserPlugin();
        String platform = "";
        if (user != null && user.isSupportFunction("getPlatform")) {
            try {
                Method method = user.getClass().getDeclaredMethod("getPlatform");
                platform = (String) method.invoke(user);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                e.printStackTrace();
            }
        }
        return platform;
    }
}

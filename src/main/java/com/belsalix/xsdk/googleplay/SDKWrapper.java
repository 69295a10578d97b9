/*
 * Connects a plugin host to Google Play sign-in, billing, install referrer and in-app review
 * through one shared instance. initSDK must run first: it stores the activity and settings, builds
 * and connects the billing client, registers a lifecycle listener and creates the local order
 * table. A payment runs payInSDK → product query → billing flow → purchaseResult → acknowledge or
 * consume → form POST to the notify URL. Each stage upserts the order's status in SQLite, so an
 * interrupted order can be fed back through replaceOrder. Current order number, user, notify URL
 * and consumable flag are fields overwritten per payment, so the asynchronous callbacks assume one
 * purchase at a time.
 */
package com.belsalix.xsdk.googleplay;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.firebase.crashlytics.buildtools.reloc.com.google.common.collect.ImmutableList;
import com.belsalix.xsdk.AgentManger;
import com.belsalix.xsdk.ILoginCallback;
import com.belsalix.xsdk.InterfaceAnalytics;
import com.belsalix.xsdk.InterfaceIAP;
import com.belsalix.xsdk.InterfaceUser;
import com.belsalix.xsdk.PluginHelper;
import com.belsalix.xsdk.PluginListener;
import com.belsalix.xsdk.PluginWrapper;
import com.belsalix.xsdk.XSDKSQLiteOpenHelper;
import com.belsalix.xsdk.plugins.googleplay.R;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Meant to be reached through getInstance; purchase callbacks also touch mInstance directly, so
 * the fields of this one object are the only store of login, order and billing state.
 */
public class SDKWrapper {
    
    private static SDKWrapper mInstance = null;
    /**
     * LOG_TAG 日志输出标签
     */
    private static final String LOG_TAG = "googleplay.SDKWrapper";

    /**
     * PLUGIN_NAME 插件名称，工程编译生成的插件（即 .jar 文件）的名称，不包含版本号
     */
    private static final String PLUGIN_NAME = "googleplay";

    /**
     * PLUGIN_VERSION 插件版本，这是工程编译生成的插件（即 .jar 文件）的名称中包含的版本号
     */
    private static final String PLUGIN_VERSION = "19.2.0";

    /**
     * SDK_VERSION 渠道SDK版本，这是渠道SDK的版本，在渠道SDK更新时，同步修改这个值
     */
    private static final String SDK_VERSION = "0.1.0";
    /**
     * Request code sent with the sign-in intent in userLogin and matched in onActivityResult, so
     * the sign-in result can be told apart from other activity results.
     */
    private int RC_SIGN_IN = 7777;
    private static final int RC_LEADERBOARD_UI = 9004;
    private GoogleSignInClient mGoogleSignInClient;
    private Activity mActivity;
    ReviewManager mReviewManager;
    /**
     * Set true when a sign-in account arrives, in handleSignInResult or the onResume fallback, and
     * false when sign-out completes.
     */
    private boolean isLogged = false;
    /**
     * Counts server-notification retries for the current purchase. purchaseResult resets it to 0
     * for each purchase, and callbackToService allows another attempt while it is at most 5, so up
     * to six retries follow the first post.
     */
    private int retryCount = 0;
    /**
     * Order number of the purchase in progress. Table rows are keyed by it, and it is cleared once
     * server delivery succeeds or finally fails.
     */
    private String mOrderNo = "";
    private String mPayUserId; // 充值用户id
    private String mIAPCallbackURL;
    /**
     * Read from the "consumable" pay field. A missing value parses as false, which sends the
     * purchase down the acknowledge path instead of the consume path.
     */
    private boolean isConsumable = true; // 是否可消耗型

    // 订单在XSDK数据库中的状态
    public static int IAP_STATUS_RECHARGED = 1; // 已从google购买成功，尚未消耗
    /**
     * For a consumable the status moves 0 → 1 → 4 → 2: payInSDK writes 0, a PURCHASED purchase
     * writes 1 and a successful consume writes 4. Server confirmation, a missing notify URL or an
     * ITEM_NOT_OWNED consume writes 2.
     */
    public static int IAP_STATUS_FINISH = 2; // 订单处理完成（已发货或无需再处理）
    public static int IAP_STATUS_CANCEL = 3; // google 支付中取消
    public static int IAP_STATUS_CONSUMED = 4; // 已经从google扣费，同时内购的东西已经消耗
    public static int IAP_STATUS_START_RECHARGE = 0; // 开始充值

    /**
     * The billing client built in initIAP sends every purchase update through this listener into
     * purchaseResult, whether it comes from a launched flow or an item that is already owned.
     */
    private PurchasesUpdatedListener mPurchasesUpdatedListener;
    private BillingClient mBillingClient;
    private InstallReferrerClient referrerClient;
    private String mClientId;
    private String mToken;
    private String mUserId;

    ILoginCallback mListener;

    /**
     * Boxed value parsed from developerInfo, where a missing setting gives false. It is cleared
     * when the referrer service reports the feature unsupported or unavailable, after which
     * getParamsFromReferrer returns "".
     */
    private Boolean supportInstallReferrer;

    /**
     * True from launching the sign-in intent until a result is handled. This lets onResume detect
     * a finished sign-in whose result did not come through onActivityResult.
     */
    private boolean isLogining = false;

    /**
     * Collects purchase details across steps for the purchase analytics event: price fields from
     * the product query, and transaction and order ids from handlePurchase or reconsume. Entries
     * are overwritten between purchases, never cleared.
     */
    private Hashtable analyticsPayInfo = new Hashtable<String, String>();

    /**
     * Query parameters of the install referrer, lower-cased. The map is filled asynchronously
     * after initInstallReferrer connects and stays empty until then.
     */
    private HashMap<String, String> installReferrerParams = new HashMap<>();

    /**
     * When true, success is reported to the game right after acknowledge or consume.
     * callbackToService then skips its own success report, so the game hears success only once.
     */
    private boolean isSinglePay = false; // 不需要检测是否发货，google成功购买就回调

    private String TABLE_NAME = "\"order\""; //Table 的名字是 订单关键字，所以需要加引号注明是table的名字，如果不加，当插入时，则无法插入就因为和关键字格式不一致，导致插不进去，所以这里必须这样

    /**
     * With no primary key, addValue2Db keeps one row per order itself: it queries for an existing
     * order_no before choosing update or insert.
     */
    private String sql_create_table = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " " +
            "(order_no varchar(64)," +
            "user_id varchar(32)," +
            "call_url varchar(128)," +
            "google_order_id varchar(128)," +
            "package_name varchar(64)," +
            "product_id varchar(64)," +
            "purchase_time int," +
            "purchase_state int," +
            "purchase_token varchar(256)," +
            "quantity int," +
            "acknowledged int," +
            "status int)"; //不设主键和唯一性限制

    /**
     * 客户信息
     */
    private Hashtable<String, String> developerInfo = new Hashtable<>();

    /**
     * 获取单例
     * @return SDKWrapper
     */
    public static SDKWrapper getInstance(){
        // Creates the instance on the first call and returns that same object on every later call.
        if(mInstance == null){
            mInstance = new SDKWrapper();
        }
        return mInstance;
    }


    /**
     * initSDK picks these by interface type from the object it is given; both stay null until
     * then. The payment callbacks report results through mIAPAdapter.
     */
    private UserAdapter mUserAdapter = null;
    private IAPAdapter mIAPAdapter;
    /**
     * initSDK
     * @param context 当前Activity
     *
     * @param developerInfo 开发者配置信息
     * @param iap 用户或支付插件适配器
     * @param callback 登录回调（未使用）
     */
    public boolean initSDK(Activity context, Hashtable<String, String> developerInfo, Object iap, ILoginCallback callback) {

        // Adapters are registered before the mInited check, so a second call passing the other
        // adapter, user or IAP, still registers it while the rest of the setup runs only once. The
        // order of setup matters: the activity is stored first because initInstallReferrer,
        // initIAP and the database path all use it. initIAP must build the billing client before
        // connectGooglePlay starts it. Always returns true.
        logD("start init SDK ");

        if(iap instanceof InterfaceUser){
            mUserAdapter = (UserAdapter)iap;
        }

        if(iap instanceof InterfaceIAP){
            mIAPAdapter = (IAPAdapter)iap;
        }

        if(mInited){
            return true;
        }

        mActivity = context;
        mInited = false;
        // 客户初始化信息
        this.developerInfo = developerInfo;
        mDebug = PluginHelper.getDebugMode();
        // userLogin builds its sign-in options from this default template and adds an ID-token
        // request for mClientId.
        loginType = GoogleSignInOptions.DEFAULT_SIGN_IN;

        mClientId = developerInfo.get("GoogleClientId");
        // Boolean.valueOf gives false for null or for any text other than "true" in any case, so
        // the referrer lookup runs only when the setting is explicitly true.
        supportInstallReferrer = Boolean.valueOf(developerInfo.get("SupportInstallReferrer"));

        if(supportInstallReferrer){
            initInstallReferrer();
        }

        initIAP();

        connectGooglePlay();

        mReviewManager = ReviewManagerFactory.create(context);

        setPluginListener();

        logD("init SDK finish");

        // The order table lives in the database file named "xsdk" in the app's database directory.
        // Every later order read or write reopens it through the same helper and path.
        String dbPath = context.getDatabasePath("xsdk").getAbsolutePath();
        XSDKSQLiteOpenHelper xsdkSQLiteOpenHelper = XSDKSQLiteOpenHelper.getInstance(context, dbPath);
        XSDKSQLiteOpenHelper.getInstance(context, dbPath).getWritableDatabase();

        xsdkSQLiteOpenHelper.createDb(sql_create_table); // 创表
        xsdkSQLiteOpenHelper.close();


        // containsKey is checked first because get returns null for an absent key. Only the exact
        // lower-case string "true" turns on single-pay mode.
        if(developerInfo.containsKey("isSinglePay") && developerInfo.get("isSinglePay").equals("true")){
            isSinglePay = true;
        }

        mInited = true;
        return true;
    }

    /**
     * Pending purchases are enabled on the client, so Play may report purchases in a PENDING
     * state; handlePurchase acts only on PURCHASED ones.
     */
    private void initIAP(){
        // 购买结果回调，非消耗型或者消耗型都会调用这里
        mPurchasesUpdatedListener = new PurchasesUpdatedListener(){
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                purchaseResult(billingResult,purchases);
            }
        };
        mBillingClient = BillingClient.newBuilder(mActivity)
                .setListener(mPurchasesUpdatedListener)
                .enablePendingPurchases()
                .build();
    }

    /**
     * 初始化安装推广获取参数
     */
    private void initInstallReferrer(){
        // Reads the referrer once per initSDK. On OK the referrer string is fetched, split into
        // parameters that replace the whole map, and the connection is ended. A RemoteException
        // leaves the previous map in place.
        referrerClient = InstallReferrerClient.newBuilder(mActivity).build();
        referrerClient.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                // Response codes other than the three listed leave the support flag true and the
                // map empty, so lookups still return "".
                switch (responseCode) {
                    case InstallReferrerClient.InstallReferrerResponse.OK:
                        // Connection established.
                        try {
                            ReferrerDetails response = referrerClient.getInstallReferrer();
                            String referrerUrl = response.getInstallReferrer();
                            installReferrerParams = URLRequest(referrerUrl);
                        }catch (RemoteException exception){
                            exception.printStackTrace();
                        }
                        referrerClient.endConnection();
                        break;
                    case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                        // API not available on the current Play Store app.
                        supportInstallReferrer = false;
                        break;
                    case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                        // Connection couldn't be established.
                        supportInstallReferrer = false;
                        break;
                }
            }

            @Override
            public void onInstallReferrerServiceDisconnected() {
            }
        });
    }



    /**
     * 将 url 的参数转换成 hashmap
     * @param url
     * @return HashMap<String ,String>
     */
    public static HashMap<String ,String> URLRequest(String url) {
        // Splits the query part on "&" and each pair on "=". Example: "p?utm_source=Ads&flag" is
        // lower-cased to "utm_source=ads&flag", which gives {utm_source: "ads", flag: ""}. For
        // "a=1=2" only the first two parts count, so a → "1". Text without "?" gives an empty map.
        HashMap<String ,String> mapRequest = new HashMap<>();

        String strUrlParam = TruncateUrlPage(url);
        if (strUrlParam == null) {
            return mapRequest;
        }
        // 每个键值为一组
        String[] arrSplit = strUrlParam.split("[&]");
        for (String strSplit : arrSplit) {
            String[] arrSplitEqual = strSplit.split("[=]");

            // 解析出键值
            if (arrSplitEqual.length > 1) {
                // 正确解析
                mapRequest.put(arrSplitEqual[0], arrSplitEqual[1]);

            } else {
                // Empty segments are skipped rather than stored under an empty key. For "a=1&&b=2"
                // the middle segment splits to [""] and is dropped.
                if (!"".equals(arrSplitEqual[0])) {
                    // 只有参数没有值，值记为空串
                    mapRequest.put(arrSplitEqual[0], "");
                }
            }
        }

        return mapRequest;
    }

    /**
     * 去掉url中的路径，留下请求参数部分
     * @param strURL
     * @return url 中的请求参数
     */
    private static String TruncateUrlPage(String strURL) {
        // Lower-cases the whole string, so keys and values both come out lower-case. It returns
        // the text between the first "?" and any second one, for example "b" from "a?b?c". It
        // returns null when there is no "?", when nothing follows it, or when the trimmed string
        // is a single character.
        String strAllParam = null;

        strURL = strURL.trim().toLowerCase();

        String[] arrSplit = strURL.split("[?]");
        if (strURL.length() > 1) {
            if (arrSplit.length > 1) {
                if (arrSplit[1] != null) {
                    strAllParam = arrSplit[1];
                }
            }
        }

        return strAllParam;
    }

    /**
     * Receives every result of a launched billing flow. OK, and ITEM_ALREADY_OWNED with a purchase
     * list, both go through handlePurchase, the latter so an owned but unconsumed item is still
     * delivered and consumed. Any other code, including ITEM_ALREADY_OWNED with a null list, logs
     * environment 0 and reports through onBillingResult, but only when an IAP adapter is
     * registered.
     */
    private void purchaseResult(BillingResult billingResult, List<Purchase> purchases){
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                && purchases != null) {
            for (Purchase purchase : purchases) {
                mInstance.retryCount = 0;
                handlePurchase(purchase);
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED && purchases != null) {
            //该商品已在用户的谷歌账户中，意味着需要调用检查，发货，消耗
            for (Purchase purchase : purchases) {
                mInstance.retryCount = 0;
                handlePurchase(purchase);
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            // Handle an error caused by a user cancelling the purchase flow.
            if(mIAPAdapter != null){
                purchaseEnvLogEvent(0);
                onBillingResult(billingResult.getResponseCode());
            }
        } else {
            if(mIAPAdapter != null){
                purchaseEnvLogEvent(0);
                onBillingResult(billingResult.getResponseCode());
            }
        }
    }

    /**
     * 谷歌服务连接
     */
    private void connectGooglePlay(){
        if(mBillingClient == null && !mBillingClient.isReady()){
            initIAP();
            return;
        }
        // The connection is started from a new HandlerThread by posting an empty message to its
        // looper. Each call to connectGooglePlay starts another such thread.
        HandlerThread mHandlerThread = new HandlerThread("mBillingClient.startConnection");
        mHandlerThread.start();
        Handler mHandler = new Handler(mHandlerThread.getLooper()) {

            @Override
            public void handleMessage(Message msg) {
                mBillingClient.startConnection(new BillingClientStateListener() {
                    @Override
                    public void onBillingSetupFinished(BillingResult billingResult) {
                        // A setup failure reaches the game as payResult code 6, with the billing
                        // response code in the text. Success is silent, and later product queries
                        // assume the client is connected.
                        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            if(mIAPAdapter != null){
                                mIAPAdapter.payResult(6,"Code: "+billingResult.getResponseCode());
                            }
                        }
                    }

                    @Override
                    public void onBillingServiceDisconnected() {
                        if (mBillingClient.isReady()) {
                            connectGooglePlay();
                        }
                    }
                });
            }
        };
        mHandler.sendEmptyMessage(1);
    }

    /**
     * 付费
     * @param skuList
     */
    private void getSkuList(final List<String> skuList) {

        // Only the first id in the list is queried, as a one-time INAPP product. For each detail
        // returned, the billing flow is launched at once and price data is then stored for
        // analytics. Price example: 1990000 micros → 1.99 → "1.99". 500000 micros formats as ".50"
        // because "#" allows no leading digit, and the decimal separator follows the default
        // locale.
        final String skuId = skuList.get(0);

        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(
                                ImmutableList.of(
                                        QueryProductDetailsParams.Product.newBuilder()
                                                .setProductId(skuId)
                                                .setProductType(BillingClient.ProductType.INAPP)
                                                .build()))
                        .build();

        mBillingClient.queryProductDetailsAsync(
                queryProductDetailsParams,
                      new ProductDetailsResponseListener() {
                          public void onProductDetailsResponse(BillingResult billingResult,
                                                               List<ProductDetails> productDetailsList) {
                              // An unknown product comes back as an empty list with no error code,
                              // so this branch turns it into failure code 1 itself. It calls
                              // mIAPAdapter directly, so an IAP adapter must be registered.
                              if(null != productDetailsList && productDetailsList.size()> 0) {
                                  for (ProductDetails productDetails : productDetailsList) {
                                      payForProduct(productDetails);

                                      if(productDetails.getOneTimePurchaseOfferDetails() != null){
                                          String eventId = getPayEventId();
                                          long priceMicros = productDetails.getOneTimePurchaseOfferDetails().getPriceAmountMicros();
                                          String currencyCode = productDetails.getOneTimePurchaseOfferDetails().getPriceCurrencyCode();
                                          String value = new DecimalFormat("#" + ".00").format(priceMicros / 1000000.d);
                                          analyticsPayInfo.put("eventId",eventId);
                                          analyticsPayInfo.put("currency",currencyCode);
                                          analyticsPayInfo.put("value",value);
                                          analyticsPayInfo.put("product_id",skuId);
                                      }
                                  }
                              }else {
                                  // 没有查到 sku 信息时不会有失败的回调，这里要把该情况当作失败处理才有提示
                                  purchaseEnvLogEvent(0);
                                  mIAPAdapter.payResult(1, mActivity.getString(R.string.google_pay_result_no_sku_info));
                              }
                          }
                      });
    }

    /**
     * getPayEventId。用于兼容已有统计的项目。
     */
    private String getPayEventId() {
        // Returns the configured pay event id, or "" when developerInfo has none; the result
        // becomes the eventId of the purchase analytics event.
        if (developerInfo.containsKey("AdjustPayEventId"))
            return developerInfo.get("AdjustPayEventId");
        return "";
    }

    /**
     * Maps recharge_id to Play product id for the current getSkuInfo call. proIds keeps the
     * recharge_ids in request order, so the price list comes out in that order.
     */
    HashMap skuMap = new HashMap();
    private ArrayList proIds = new ArrayList();
    /**
     * 无支付 sku信息
     */
    private void getSkuListWithoutPay(final List<String> skuList) {

        // Clears earlier prices, then fires one independent asynchronous query per id.
        // getProductDetail completes the set and reports once every price is in.
        proMap.clear();
        for (int i = 0; i < skuList.size(); i++){
            getProductDetail(skuList.get(i));
        }
    }

    /**
     * Set per payment from the "newbie" pay field; when the field is absent, the previous
     * payment's value stays. When true, the consume callbacks send extra newbie analytics events.
     */
    boolean isNewBie = false;

    /**
     * Maps recharge_id to the formatted price from Play, filled as each query answers. Its size is
     * compared with skuMap to know when all prices have arrived.
     */
    Hashtable<Object, String> proMap = new Hashtable<>();

    /**
     * 获取价格
     * @param pro
     */
    private void getProductDetail(String pro){
        // Queries one product per call. The answer's product id is matched against every skuMap
        // value, so two recharge ids that share a Play id both get their price from one answer.
        // Once proMap has as many entries as skuMap, the prices are listed in proIds order and
        // sent as payResult code 9, e.g. "[$0.99, $4.99]" from List.toString. An empty answer
        // returns early, so that id never reaches proMap and the size check is not met for this
        // round.
        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(
                                ImmutableList.of(
                                        QueryProductDetailsParams.Product.newBuilder()
                                                .setProductId(pro)
                                                .setProductType(BillingClient.ProductType.INAPP)
                                                .build()))
                        .build();

        mBillingClient.queryProductDetailsAsync(
                queryProductDetailsParams,
                new ProductDetailsResponseListener() {
                    public void onProductDetailsResponse(BillingResult billingResult,
                                                         List<ProductDetails> productDetailsList) {

                        if (productDetailsList.size() == 0){
                            return;
                        }

                        String proId = productDetailsList.get(0).getProductId();

                        for (Object key : skuMap.keySet()){
                            if (skuMap.get(key).equals(proId)){
                                logD("key: "+ key +","+productDetailsList.get(0).getOneTimePurchaseOfferDetails().getFormattedPrice());
                                proMap.put(key, productDetailsList.get(0).getOneTimePurchaseOfferDetails().getFormattedPrice());
                            }
                        }

                        if (proMap.size() == skuMap.size()){
                            List priceList = new LinkedList();
                            for (int i = 0; i < proIds.size(); i++){
                                priceList.add(proMap.get(proIds.get(i)));
                            }
                            mIAPAdapter.payResult(9, priceList.toString());
                        }

                    }}
        );
    }


    /**
     * google账号 支付
     * @param productDetails
     */
    private void payForProduct(ProductDetails productDetails){
        // launchBillingFlow returns at once; OK only means the Play purchase screen was shown, and
        // the real outcome arrives later in purchaseResult. Any other code is reported here with
        // the same mapping as onBillingResult: user cancel → 2, timeout → 3, anything else → 1.
        // Each carries the localized string named "google_pay_result_" plus the absolute code.
        ImmutableList productDetailsParamsList =
                ImmutableList.of(
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(productDetails)
                                .build()
                );

        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .build();
        // Launch the billing flow
        BillingResult billingResult = mBillingClient.launchBillingFlow(mActivity, billingFlowParams);
        if(billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK){
            purchaseEnvLogEvent(0);
            int result = billingResult.getResponseCode();
            if(result == BillingClient.BillingResponseCode.USER_CANCELED){
                mIAPAdapter.payResult(2,getValue("google_pay_result_" + result));
            }else if(result == BillingClient.BillingResponseCode.SERVICE_TIMEOUT){
                mIAPAdapter.payResult(3,getValue("google_pay_result_" + Math.abs(result)));
            }else {
                mIAPAdapter.payResult(1,getValue("google_pay_result_" + Math.abs(result)));
            }
        }

    }

    /**
     * 支付
     * @param payInfo
     */
    public void payInSDK(final Hashtable<String, String> payInfo){

        // Runs on the main thread. The order's number, user, notify URL and consumable flag
        // overwrite those of any earlier order. A status-0 row is written before the product
        // query, so the table records the attempt even if billing then fails.
        PluginWrapper.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                List skuList = new ArrayList<>();

                String productId = payInfo.get("product_id");
                mIAPCallbackURL = payInfo.get("notify_url");
                mOrderNo = payInfo.get("recharge_order_no");
                isConsumable = Boolean.valueOf(payInfo.get("consumable"));
                mPayUserId = payInfo.get("user_id");

                addOrderInfo2Db(mOrderNo, mPayUserId,null, mIAPCallbackURL,IAP_STATUS_START_RECHARGE); // 开始充值状态写入

                if(payInfo.containsKey("newbie")){
                    isNewBie = Boolean.valueOf(payInfo.get("newbie"));
                }

                skuList.add(productId);
                getSkuList(skuList);

            }
        });
    }

    /**
     * 获取错误信息字段
     * @param id
     * @return
     */
    private String getValue(String id) {
        // Looks up a string resource by name at run time. A name with no matching resource gives
        // identifier 0, for which getString throws Resources.NotFoundException. Example: code 4
        // reads "google_pay_result_4".
        int strID = mActivity.getApplication().getResources().getIdentifier(
                id,
                "string",
                mActivity.getApplication().getPackageName());
        return mActivity.getApplication().getString(strID);
    }

    /**
     * 处理购买，consumeParam 安卓官方文档解释：
     * 将此购买代币的商品标记为已消费，以便用户日后可以购买同一件商品。
     * 消费需要经过一个 Play 结算库消费功能，应确保其能够在消费商品前提供用户权益，
     * 并在消费失败时优雅地处理其所有可能抛出的附加错误代码（构成可处理的错误）。
     * 强烈建议远程执行授权验证
     * 购买和消费通知以避免发生 80% 的常见攻击。更多信息，请点击此处：
     * https://developer.android.com/google/play/billing/billing_library_overview#Verify
     * @param purchase
     */
    void handlePurchase(final Purchase purchase) {
        // Only purchases in PURCHASED state are handled; PENDING or unspecified ones fall through
        // with no row written and nothing reported. The status-1 row records the Play purchase
        // before acknowledge or consume, so an order interrupted between the two can later be
        // reconsumed through replaceOrder.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            addOrderInfo2Db(mOrderNo,mPayUserId,purchase,mIAPCallbackURL,IAP_STATUS_RECHARGED); // 已购买 一次性 写入

            analyticsPayInfo.put("transaction_id",purchase.getOrderId());
            analyticsPayInfo.put("order_id",mOrderNo);

            // Non-consumables are acknowledged instead of consumed. One that is already
            // acknowledged produces no report and no server notification here.
            if (!isConsumable) {
                //非消耗性商品
                if (!purchase.isAcknowledged()) {
                    AcknowledgePurchaseResponseListener acknowledgeListener = new AcknowledgePurchaseResponseListener() {
                        @Override
                        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                // Single-pay mode reports success before the server is notified,
                                // because callbackToService skips its own success report in this
                                // mode.
                                if(isSinglePay){
                                    // 没有消耗的操作，所以这里比较特殊
                                    mIAPAdapter.payResult(0, " Msg: success");
                                }
                                callbackToService(purchase);
                            } else {
                                purchaseEnvLogEvent(0);

                                onBillingResult(billingResult.getResponseCode());
                            }
                        }
                    };

                    AcknowledgePurchaseParams acknowledgePurchaseParams =
                            AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken())
                                    .build();
                    mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgeListener);
                }

            } else {
                //消耗性商品
                ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                // On success the row moves to status 4 before analytics and server notification,
                // so if delivery fails, replaceOrder can resend the order without consuming again.
                // Newbie events run only when the matching developerInfo keys exist. The two plain
                // events go to the analytics plugin, looked up first by its lower-case name and
                // then by its capitalized one, and are skipped if neither is found.
                ConsumeResponseListener listener = new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                            addOrderInfo2Db(mOrderNo,mPayUserId,purchase,mIAPCallbackURL,IAP_STATUS_CONSUMED); // 已消耗写入

                            // 购买统计事件
                            PluginHelper.shareProperties("Analytics",
                                    "purchaseLogEvent",
                                    analyticsPayInfo);

                            if(isNewBie){
                                if(developerInfo.containsKey("AdjustNewbiePayAmountEventId")){
                                    // A copy is made so that replacing eventId leaves the shared
                                    // analyticsPayInfo, just sent with the normal pay event id,
                                    // unchanged.
                                    Hashtable hashtable = new Hashtable<String, String>();
                                    hashtable.putAll(analyticsPayInfo);
                                    String eventId = developerInfo.get("AdjustNewbiePayAmountEventId");

                                    hashtable.put("eventId",eventId);

                                    PluginHelper.shareProperties("Analytics",
                                            "purchaseLogEvent",
                                            hashtable);
                                }

                                if(developerInfo.containsKey("AdjustNewbiePayEventId")){
                                    InterfaceAnalytics analytics = AgentManger.getInstance().getAnalyticsPlugin("adjust");

                                    if(analytics == null){
                                        analytics = AgentManger.getInstance().getAnalyticsPlugin("Adjust");
                                    }
                                    String eventId = developerInfo.get("AdjustNewbiePayEventId");
                                    if (analytics != null){
                                        analytics.logEvent(eventId);
                                    }
                                }

                                if(developerInfo.containsKey("AdjustNewbiePayOnceEventId")){
                                    InterfaceAnalytics analytics = AgentManger.getInstance().getAnalyticsPlugin("adjust");

                                    if(analytics == null){
                                        analytics = AgentManger.getInstance().getAnalyticsPlugin("Adjust");
                                    }

                                    String id = developerInfo.get("AdjustNewbiePayOnceEventId");

                                    if (analytics != null){
                                        analytics.logEvent(id);
                                    }
                                }
                            }
                            if(isSinglePay){
                                mIAPAdapter.payResult(0, " Msg: success");
                            }

                            callbackToService(purchase);

                        } else {
                            purchaseEnvLogEvent(0);

                            onBillingResult(billingResult.getResponseCode());
                            // ITEM_NOT_OWNED means Play holds no such item to consume, so the row
                            // is closed as finished. Other failures leave it at status 1 for a
                            // later reconsume.
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_NOT_OWNED){
                                addOrderInfo2Db(mOrderNo, mPayUserId, purchase, mIAPCallbackURL, IAP_STATUS_FINISH);
                            }
                        }
                    }
                };
                mBillingClient.consumeAsync(consumeParams, listener);
            }
        }
    }

    /**
     * Notifies the game server so it can deliver the item. The URL falls back from the current
     * notify URL to the map's "call_url". With neither, delivery is skipped, success is reported
     * unless single-pay already did so, and the row is marked finished. Otherwise the fields are
     * posted as a form asynchronously, and the response decides between success, retry and
     * failure.
     */
    private void callbackToService(HashMap<String,String> purchase){
        try {
            if(mIAPCallbackURL == null || mIAPCallbackURL.equals("")){
                mIAPCallbackURL = purchase.get("call_url");
            }
            if(mIAPCallbackURL == null || mIAPCallbackURL.equals("")){
                if(!isSinglePay){
                    mIAPAdapter.payResult(0,  " Msg: success");
                }
                purchaseEnvLogEvent(0);
                addOrderInfo2Db(purchase, IAP_STATUS_FINISH); //没有发货地址，跳过发货，直接写入完成
                return;
            }
            OkHttpClient client = new OkHttpClient();// 创建OkHttpClient对象
            // "order_id" carries the Play order id while the game's own number goes as "order_no".
            // "acknowledged" is parsed with Boolean.valueOf, so only the text "true", in any case,
            // posts true.
            FormBody formBody = new FormBody
                    .Builder()
                    .add("order_id", purchase.get("google_order_id")) // (必填)google序列号
                    .add("package_name", purchase.get("package_name")) // (必填)包名
                    .add("product_id", purchase.get("product_id"))//(必填)商品ID
                    .add("purchase_time", String.valueOf(purchase.get("purchase_time")))//(必填)毫秒
                    .add("purchase_token", purchase.get("purchase_token"))//(必填)购买代币
                    .add("quantity", String.valueOf(purchase.get("quantity"))) //(必填)商品数量
                    .add("acknowledged", String.valueOf(Boolean.valueOf(purchase.get("acknowledged"))))//是否已确认
                    .add("order_no", purchase.get("order_no"))//订单号
                    .build();
            Request request = new Request.Builder().url(mIAPCallbackURL).post(formBody).build();// 构造请求
            Call call = client.newCall(request);// 通过request的对象去构造得到一个Call对象
            // 发送异步请求，并监听请求结果回调
            call.enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // 请求失败
                    if (retryCount <= 5){
                        retryCount += 1;
                        try{
                            Looper.prepare();
                            Thread.sleep(retryCount - 1);
                            callbackToService(purchase);
                            Looper.loop();
                        } catch (Exception e2) {
                            e2.printStackTrace();
                        }
                    }else {
                        purchaseEnvLogEvent(0);

                        mIAPAdapter.payResult(1, mActivity.getString(R.string.google_pay_result_fail_to_distribute));
                        mOrderNo = "";
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // 请求成功，获取接口的返回值
                    String result = response.body().string();
                    IAPAdapter.logD("Pay Result: "+result+"Pay Message : " + response.message());
                    if (result.isEmpty()){
                        // 没有返回结果，视为失败
                        purchaseEnvLogEvent(0);

                        mIAPAdapter.payResult(2, " ");
                        mOrderNo = "";
                    }else {
                        boolean isSuccess = false;
                        try{
                            JSONObject jsonObject = new JSONObject(result);
                            if(jsonObject.has("is_success")){
                                isSuccess = jsonObject.getBoolean("is_success");
                            }else {
                                isSuccess = false;
                            }

                            int paymentEnv = 0;
                            if(jsonObject.has("payment_env")){
                                paymentEnv = jsonObject.getInt("payment_env");
                            }

                            purchaseEnvLogEvent(paymentEnv);
                        }catch (JSONException e){
                            Log.e("", e.toString());
                        }

                        // Success clears the order number and marks the row finished. A false
                        // result retries under the same six-attempt limit and then reports code 1.
                        if (isSuccess){
                            mOrderNo = "";
                            if(!isSinglePay){
                                mIAPAdapter.payResult(0, " Msg: success");
                            }
                            addOrderInfo2Db(purchase, IAP_STATUS_FINISH); // 发货成功，写入完成状态
                        }else {
                            if (retryCount <= 5){
                                retryCount += 1;
                                callbackToService(purchase);
                            }else {
                                mIAPAdapter.payResult(1, mActivity.getString(R.string.google_pay_result_fail_to_distribute));
                                mOrderNo = "";
                            }

                        }

                    }
                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 支付失败原因描述
     * @param result
     */
    private void onBillingResult(int result) {
        // Maps a billing response code to a game result code and localized text. Examples: 1 →
        // payResult(2, "google_pay_result_1"); -3 → payResult(3, "google_pay_result_3"), because
        // the name uses the absolute value; 4 → payResult(1, "google_pay_result_4"). Requires
        // mIAPAdapter to be registered.
        if (result == BillingClient.BillingResponseCode.USER_CANCELED) { // 1
            mIAPAdapter.payResult(2, getValue("google_pay_result_" + result));
        } else if (result == BillingClient.BillingResponseCode.SERVICE_TIMEOUT){ // -3
            mIAPAdapter.payResult(3, getValue("google_pay_result_" + Math.abs(result)));
        }else {
            mIAPAdapter.payResult(1, getValue("google_pay_result_" + Math.abs(result)));
        }
    }

    // 将购买信息转换为订单信息后通知服务器发货
    private void callbackToService(Purchase purchase) {

        // Turns a live Play purchase into the same map shape that getOrderList and
        // getOrderInfoByOrderNo return, so fresh and restored orders share one delivery path. Only
        // the first product id is kept. The order number and user come from the current order
        // fields and are left out when null.
        HashMap<String, String> purchaseInfoMap = new HashMap<String, String>();

        if(mOrderNo != null){
            purchaseInfoMap.put("order_no", mOrderNo);
        }

        if(mPayUserId != null){
            purchaseInfoMap.put("user_id",mPayUserId);
        }

        if (purchase != null) {
            purchaseInfoMap.put("google_order_id", purchase.getOrderId());
            purchaseInfoMap.put("package_name", purchase.getPackageName());
            purchaseInfoMap.put("product_id", purchase.getProducts().get(0));
            purchaseInfoMap.put("purchase_time", String.valueOf(purchase.getPurchaseTime()));
            purchaseInfoMap.put("purchase_state", String.valueOf(purchase.getPurchaseState()));
            purchaseInfoMap.put("purchase_token", purchase.getPurchaseToken());
            purchaseInfoMap.put("quantity", String.valueOf(purchase.getQuantity()));
            purchaseInfoMap.put("acknowledged", String.valueOf(purchase.isAcknowledged()));
        }

        callbackToService(purchaseInfoMap);
    }

    /**
     * 设置插件监听器
     */
    private void setPluginListener(){
        // Registers one listener with PluginWrapper, which forwards the host activity's results
        // and lifecycle. Only activity results and onResume do anything here, and initSDK
        // registers the listener once, behind its mInited check.
        logD("setPluginListener");
        PluginWrapper.addListener(new PluginListener() {
            /**
             * PluginWrapper.onActivityResult() 方法被调用时被调用
             * @param requestCode 请求码
             * @param resultCode 结果码
             * @param data 携带的数据
             */
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                // handleSignInResult reports success or failure. The second getResult only logs
                // the message of an ApiException that has already been reported as failure code 5.
                // Clearing isLogining first keeps onResume from reporting the same sign-in again.
                if (requestCode == RC_SIGN_IN) {
                    isLogining = false;
                    Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                    handleSignInResult(task);

                    try {

                        task.getResult(ApiException.class);

                    } catch (ApiException e) {
                        logD(e.getMessage());
                    }
                }
            }

            /**
             * PluginWrapper.onRequestPermissionsResult 被调用时被调用
             * @param requestCode 请求码
             * @param permissions 权限
             * @param grantResults 结果
             */
            @Override
            public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            }

            /**
             * PluginWrapper.onNewIntent() 方法被调用时被调用
             * @param intent
             */
            @Override
            public void onNewIntent(Intent intent) {
            }

            /**
             * 游戏界面显示之后被调用
             */
            @Override
            public void onResume() {

                // Fallback for a sign-in whose result did not reach onActivityResult. If a login
                // is still marked pending when the game resumes and Google has a last signed-in
                // account, that account is taken as success code 2.
                if(isLogining){
                    GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(mActivity);
                    if(account != null){
                        mToken = account.getIdToken();
                        mUserId = account.getId();
                        isLogged = true;

                        mListener.onSuccessed(2, "");

                        isLogining = false;
                    }

                }
            }

            /**
             * 游戏界面不再显示时被调用
             */
            @Override
            public void onPause() {

            }

            /**
             * 游戏界面重新显示时被调用
             */
            @Override
            public void onRestart() {
            }

            /**
             * 游戏界面被销毁时被调用
             */
            @Override
            public void onDestroy() {
            }

            /**
             * 游戏界面停止显示时被调用
             */
            @Override
            public void onStop() {
            }

        });

    }

    /**
     * getResult throws ApiException when sign-in failed or was cancelled. On success the ID token
     * and account id are stored for getAccessToken and getUserId and code 2 is reported; on
     * failure code 5 is reported with the status code.
     */
    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);

            mToken = account.getIdToken();
            mUserId = account.getId();
            isLogged = true;


            mListener.onSuccessed(2, "");
        } catch (ApiException e) {
            // The ApiException status code indicates the detailed failure reason.
            // Please refer to the GoogleSignInStatusCodes class reference for more information.
            logD("signInResult:failed code=" + e.getStatusCode() + ":" + e.getStatus());

            mListener.onFailed(5, "signInResult:failed code=" + e.getStatusCode());
        }

    }

    private boolean mInited;
    private boolean mDebug;
    /**
     * 是否初始化过了
     */
    public boolean isInited() {
        return mInited;
    }

    /**
     * 是否已经登录过
     */
    public boolean isLogged() {
        return isLogged;
    }

    private static GoogleSignInOptions loginType;

    /**
     * 用户登录
     */
   public void userLogin(final Activity activity, final ILoginCallback listener) {
        // Runs on the main thread. The listener is saved first because both the activity result
        // and the onResume fallback report through it. The sign-in client is rebuilt on every
        // call, with the ID-token request for mClientId, and kept for userLogout. The intent
        // starts from the activity stored by initSDK, so initSDK must run first.
        PluginWrapper.runOnMainThread(new Runnable() {
            @Override
            public void run() {

                logD("login invoked!");

                mListener = listener;
                GoogleSignInOptions gso = new GoogleSignInOptions.Builder(loginType)
                        .requestIdToken(mClientId)
                        .build();
                mGoogleSignInClient = GoogleSignIn.getClient(mActivity, gso);


                GoogleSignIn.getLastSignedInAccount(mActivity);
                Intent signInIntent = mGoogleSignInClient.getSignInIntent();
                mActivity.startActivityForResult(signInIntent, RC_SIGN_IN);

                isLogining = true;
            }
        });

    }

    /**
     * Uses the client created by userLogin, so a login call must come first. isLogged is cleared
     * when sign-out completes, whether or not it succeeded, and the token and user id keep their
     * last values.
     */
    public void userLogout() {

        mGoogleSignInClient.signOut()
                .addOnCompleteListener(mActivity, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        isLogged = false;
                    }
                });
    }

    /**
     * Requests review info, then launches the in-app review flow on the stored activity. Play does
     * not say whether a review was given, so a finished flow is reported as action code 24, and a
     * failed request or launch as code 23. Needs mUserAdapter registered through initSDK.
     */
    public void gotoReview(){
        com.google.android.play.core.tasks.Task<ReviewInfo> request = mReviewManager.requestReviewFlow();
        request.addOnCompleteListener(task ->{
            if(task.isSuccessful()){
                ReviewInfo info = task.getResult();
                com.google.android.play.core.tasks.Task<Void> flow = mReviewManager.launchReviewFlow(mActivity,info);

                flow.addOnCompleteListener(task1 -> {
                    //这里不完成表示出现了错误，并不是评论成功或失败
                    if(!task1.isComplete()){
                        mUserAdapter.actionResult(23, "goto review error");
                    }
                });

                flow .addOnSuccessListener(result -> {
                    // The flow has finished. The API does not indicate whether the user
                    // reviewed or not, or even whether the review dialog was shown. Thus, no
                    // matter the result, we continue our app flow.
                    mUserAdapter.actionResult(24, "goto review error");
                });

                flow.addOnFailureListener(error -> {
                   mUserAdapter.actionResult(23, error.getMessage());
                });
            }else{
                //出现了错误
                mUserAdapter.actionResult(23, "goto review error");
            }
        });
    }

    /**
     * Returns "" unless referrer support is on, the referrer has been parsed and the name is
     * present. Keys were lower-cased in TruncateUrlPage, so names must be passed in lower case:
     * "utm_source" matches but "UTM_SOURCE" does not. A call made before the asynchronous referrer
     * answer arrives also returns "".
     */
    public String getParamsFromReferrer(String paramName){
        String value="";
        if(supportInstallReferrer && installReferrerParams != null && !installReferrerParams.isEmpty()){
            if(installReferrerParams.get(paramName) != null){
                value = installReferrerParams.get(paramName);
            }
        }
        return value;
    }

    /**
     * 获取通行令牌
     */
    public String getAccessToken(){
        return mToken;
    }

    /**
     * 获取用户ID
     */
    public String getUserId(){
        return mUserId;
    }

    /**
     * 输出错误日志
     */
    protected void logE(String msg, Exception e) {
        // Chooses the logging overload by whether an exception was given.
        if (e == null) {
            PluginHelper.logE(LOG_TAG, msg);
        } else {
            PluginHelper.logE(LOG_TAG, msg, e);
        }
    }

    /**
     * 输出调试日志
     */
    protected void logD(String msg) {
        // A failure inside the logger is routed to logE instead of reaching the caller.
        try {
            PluginHelper.logD(LOG_TAG, msg);
        } catch (Exception e) {
            logE("logD error", e);
        }
    }

    /**
     * 输出提示日志
     */
    protected void logI(String msg) {
        try {
            PluginHelper.logI(LOG_TAG, msg);
        } catch (Exception e) {
            logE("logD error", e);
        }
    }

    /**
     * 获取Sku信息包括价格,非调付款
     */
    public void getSkuInfo(List<HashMap> hashMapList){
        // Looks up prices without paying. Each map needs "google_recharge_id", the Play id, and
        // "recharge_id", the game id; entries with a null or empty Play id are dropped. The order
        // and mapping from any previous call are reset, and the prices arrive later as payResult
        // code 9. An empty list sends no query and so no result.
        List<String> skuList = new LinkedList<>();
        proIds.clear();
        skuMap.clear();

        for(HashMap hashMap: hashMapList){
            String google_recharge_id = (String) hashMap.get("google_recharge_id");
            if (google_recharge_id != null && !google_recharge_id.isEmpty()){
                skuList.add(google_recharge_id);
                proIds.add(hashMap.get("recharge_id"));
                skuMap.put(hashMap.get("recharge_id"), hashMap.get("google_recharge_id"));
            }
        }

        getSkuListWithoutPay(skuList);
    }

    /**
     * 写入订单信息到XSDK数据库中
     *
     * @param purchase
     */
    public void addOrderInfo2Db(String orderNo, String user_id, Purchase purchase, String call_url, int status){
        // Builds the row from the current order and an optional Play purchase, then upserts it by
        // order number. Nothing happens before initSDK has stored an activity. Any exception is
        // swallowed, so a database error does not stop the purchase flow.
        try {
            if(mActivity == null)return;
            ContentValues contentValues = getContentValues(orderNo, user_id, purchase, call_url, status);
            addValue2Db(orderNo, contentValues);
        }catch (Exception e){
        }
    }

    // 待发货的原始订单 需要把所有的最新信息，都插入过去
    public void addOrderInfo2Db(HashMap<String , String> purchaseInfoMap, int status){
        // Used for restored or posted order maps: the order number comes from the map's "order_no"
        // key, and exceptions are swallowed as above.
        try {
            if(mActivity == null)return;
            ContentValues contentValues = getContentValues(purchaseInfoMap, status);
            String orderNo = purchaseInfoMap.get("order_no");
            addValue2Db(orderNo, contentValues);
        }catch (Exception e){

        }
    }

    // 待发货的原始订单 需要把所有的最新信息，都插入过去
    private void addValue2Db(String orderNo, ContentValues contentValues){
        // Updates every row with the same order_no, or inserts one new row when there is none. An
        // update changes only the columns present in the ContentValues: a status-0 write for a
        // reused order number replaces user, URL and status but keeps the earlier Play columns.
        // Each call opens and closes the database through the shared helper.
        try {
            String path = mActivity.getDatabasePath("xsdk").getAbsolutePath();
            SQLiteDatabase db = XSDKSQLiteOpenHelper.getInstance(mActivity, path).getWritableDatabase();
            Cursor cursor_exits = db.rawQuery("select * from " +TABLE_NAME + " where order_no = ?", new String[]{String.valueOf(orderNo)});
            int cur_count = cursor_exits.getCount();
            if(cur_count > 0){
                /**
                 * 说明有旧订单数据
                 */

                db.update(TABLE_NAME, contentValues, "order_no=?", new String[]{orderNo});
                db.close();
            }else {
                /**
                 * 说明没有旧订单数据
                 */
                db.insert(TABLE_NAME, null, contentValues);
                db.close();
            }

        }catch (Exception e){

        }
    }

    /**
     * With a null purchase, as in the status-0 write from payInSDK, the Play columns are left out.
     * acknowledged is put as a Boolean, which SQLite stores as 1 or 0, and purchase time goes in
     * as a long of milliseconds.
     */
    private static ContentValues getContentValues(String orderNo,String user_id, Purchase purchase, String call_url, int status){

        ContentValues values = new ContentValues();
        values.put("order_no", orderNo);
        values.put("user_id",user_id);
        values.put("call_url",call_url);
        if(purchase != null){

            values.put("google_order_id",purchase.getOrderId());
            values.put("package_name", purchase.getPackageName());
            values.put("product_id", purchase.getProducts().get(0));
            values.put("purchase_time",purchase.getPurchaseTime());
            values.put("purchase_state", purchase.getPurchaseState());
            values.put("purchase_token",purchase.getPurchaseToken());
            values.put("quantity",purchase.getQuantity());
            values.put("acknowledged",purchase.isAcknowledged());

        }
        values.put("status",status);

        return values;
    }

    /**
     * Every value arrives as a string from the map. SQLite converts numeric text into the
     * int-declared columns through their integer type affinity.
     */
    private static ContentValues getContentValues(HashMap<String, String> purchaseInfoMap, int status) {
        ContentValues values = new ContentValues();
        values.put("order_no", purchaseInfoMap.get("order_no"));
        values.put("user_id", purchaseInfoMap.get("user_id"));
        values.put("call_url", purchaseInfoMap.get("call_url"));
        if (purchaseInfoMap != null) {
            values.put("google_order_id", purchaseInfoMap.get("google_order_id"));
            values.put("package_name", purchaseInfoMap.get("package_name"));
            values.put("product_id", purchaseInfoMap.get("product_id"));
            values.put("purchase_time", purchaseInfoMap.get("purchase_time"));
            values.put("purchase_state", purchaseInfoMap.get("purchase_state"));
            values.put("purchase_token", purchaseInfoMap.get("purchase_token"));
            values.put("quantity", purchaseInfoMap.get("quantity"));
            values.put("acknowledged", purchaseInfoMap.get("acknowledged"));
        }
        values.put("status", status);

        return values;
    }

    /**
     * 获取订单列表
     *
     */
    public Vector<HashMap<String, String>> getOrderList(String userId){
        // Returns every row for the user, finished ones included, as string maps with the keys
        // that callbackToService and replaceOrder expect; acknowledged comes back as "1" or "0".
        // An unknown user gives an empty Vector, because an empty cursor already reports
        // isAfterLast.
        String path = mActivity.getDatabasePath("xsdk").getAbsolutePath();
        SQLiteDatabase db = XSDKSQLiteOpenHelper.getInstance(mActivity, path).getWritableDatabase();

        Cursor cursor_exist = db.rawQuery("select * from " + TABLE_NAME + " where user_id = ?", new String[]{String.valueOf(userId)});

        cursor_exist.moveToFirst();
        Vector<HashMap<String, String>> purchaseArray = new Vector<>(); // 比列表用vector会简单一点
        while (!cursor_exist.isAfterLast()){
            HashMap<String, String > map = new HashMap<String, String>();
            String _order_no = cursor_exist.getString(cursor_exist.getColumnIndex("order_no"));
            String _user_id = cursor_exist.getString(cursor_exist.getColumnIndex("user_id"));
            String _google_order_id = cursor_exist.getString(cursor_exist.getColumnIndex("google_order_id"));
            String _package_name = cursor_exist.getString(cursor_exist.getColumnIndex("package_name"));
            String _product_id = cursor_exist.getString(cursor_exist.getColumnIndex("product_id"));
            int _purchase_time = cursor_exist.getInt(cursor_exist.getColumnIndex("purchase_time"));
            int _purchase_state = cursor_exist.getInt(cursor_exist.getColumnIndex("purchase_state"));
            String _purchase_token = cursor_exist.getString(cursor_exist.getColumnIndex("purchase_token"));
            int _quantity = cursor_exist.getInt(cursor_exist.getColumnIndex("quantity"));
            int _acknowledged = cursor_exist.getInt(cursor_exist.getColumnIndex("acknowledged"));
            int _status = cursor_exist.getInt(cursor_exist.getColumnIndex("status"));
            String _call_url = cursor_exist.getString(cursor_exist.getColumnIndex("call_url"));


            map.put("order_no", _order_no);
            map.put("google_order_id", _google_order_id);
            map.put("package_name", _package_name);
            map.put("product_id", _product_id);
            map.put("purchase_time",String.valueOf(_purchase_time));
            map.put("purchase_state",String.valueOf(_purchase_state));
            map.put("purchase_token",String.valueOf(_purchase_token));
            map.put("quantity", String.valueOf(_quantity));
            map.put("acknowledged", String.valueOf(_acknowledged));
            map.put("user_id", _user_id);
            map.put("call_url", _call_url);
            map.put("status",String.valueOf(_status));

            purchaseArray.add(map);
            cursor_exist.moveToNext();
        }

        cursor_exist.close();

        db.close();

        return purchaseArray;
    }

    /**
     * 根据订单号获取订单信息
     *
     * @param orderNo
     * @return HashMap
     */
    public HashMap<String, String> getOrderInfoByOrderNo(String orderNo){
        // Returns the first row with that order number as a string map, or an empty map when none
        // exists. The purchase time is read as a long.
        HashMap<String, String> map = new HashMap<String, String>();
        String path = mActivity.getDatabasePath("xsdk").getAbsolutePath();
        int cur_count;
        SQLiteDatabase db = XSDKSQLiteOpenHelper.getInstance(mActivity, path).getWritableDatabase();
        Cursor cursor_exist = db.rawQuery("select * from "+ TABLE_NAME + " where order_no = ?", new String[]{String.valueOf(orderNo)});
        cur_count = cursor_exist.getCount();
        if(cur_count > 0){
            cursor_exist.moveToFirst();

            String _order_no = cursor_exist.getString(cursor_exist.getColumnIndex("order_no"));
            String _user_id = cursor_exist.getString(cursor_exist.getColumnIndex("user_id"));
            String _google_order_id = cursor_exist.getString(cursor_exist.getColumnIndex("google_order_id"));
            String _package_name = cursor_exist.getString(cursor_exist.getColumnIndex("package_name"));
            String _product_id = cursor_exist.getString(cursor_exist.getColumnIndex("product_id"));
            long _purchase_time = cursor_exist.getLong(cursor_exist.getColumnIndex("purchase_time"));
            int _purchase_state = cursor_exist.getInt(cursor_exist.getColumnIndex("purchase_state"));
            String _purchase_token = cursor_exist.getString(cursor_exist.getColumnIndex("purchase_token"));
            int _quantity = cursor_exist.getInt(cursor_exist.getColumnIndex("quantity"));
            int _acknowledged = cursor_exist.getInt(cursor_exist.getColumnIndex("acknowledged"));
            int _status = cursor_exist.getInt(cursor_exist.getColumnIndex("status"));
            String _call_url = cursor_exist.getString(cursor_exist.getColumnIndex("call_url"));


            map.put("order_no", _order_no);
            map.put("google_order_id", _google_order_id);
            map.put("package_name", _package_name);
            map.put("product_id", _product_id);
            map.put("purchase_time",String.valueOf(_purchase_time));
            map.put("purchase_state",String.valueOf(_purchase_state));
            map.put("purchase_token",String.valueOf(_purchase_token));
            map.put("quantity", String.valueOf(_quantity));
            map.put("acknowledged", String.valueOf(_acknowledged));
            map.put("user_id", _user_id);
            map.put("call_url", _call_url);
            map.put("status",String.valueOf(_status));

            cursor_exist.close();
        }

        db.close();

        return map;
    }


    /**
     * 重登老用户的订单补发
     *
     * @param obj
     */
    public void replaceOrder( HashMap<String,String> obj){

        // Resumes an order taken from the table. Status 1, bought but not consumed, is reconsumed
        // first; status 4, consumed but delivery unconfirmed, is posted again to its stored
        // call_url. Other statuses are ignored. A missing or non-numeric status throws
        // NumberFormatException, which is caught and printed.
        try {
            int status = Integer.valueOf(obj.get("status"));
            if(status == IAP_STATUS_RECHARGED){
                // 出现这种情况主要是消耗不成功，但是订单最起码是生成了，所以可以重新消耗
                reconsume(obj);
            }else if( status == IAP_STATUS_CONSUMED){
                mIAPCallbackURL = obj.get("call_url");
                callbackToService(obj);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    //重新消耗
    private void reconsume(HashMap<String, String> purchase){
        // Restores the user and notify URL from the row so callbackToService posts to the right
        // place, then consumes the stored token. On success it writes status 4, sends the same
        // analytics and newbie events as handlePurchase and posts the order. isNewBie and the
        // analytics price fields are those left by the last payment. A failure reports through
        // onBillingResult and leaves the row at status 1.
        ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.get("purchase_token")).build();
        mPayUserId = purchase.get("user_id");
        mIAPCallbackURL = purchase.get("call_url");
        analyticsPayInfo.put("transaction_id",purchase.get("google_order_id"));
        ConsumeResponseListener listener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                    addOrderInfo2Db(purchase, IAP_STATUS_CONSUMED);

                    // 购买统计事件
                    PluginHelper.shareProperties("Analytics",
                            "purchaseLogEvent",
                            analyticsPayInfo);

                    if(isNewBie){
                        if(developerInfo.containsKey("AdjustNewbiePayAmountEventId")){
                            Hashtable hashtable = new Hashtable<String, String>();
                            hashtable.putAll(analyticsPayInfo);
                            String eventId = developerInfo.get("AdjustNewbiePayAmountEventId");

                            hashtable.put("eventId",eventId);

                            PluginHelper.shareProperties("Analytics",
                                    "purchaseLogEvent",
                                    hashtable);
                        }

                        if(developerInfo.containsKey("AdjustNewbiePayEventId")){
                            InterfaceAnalytics analytics = AgentManger.getInstance().getAnalyticsPlugin("adjust");

                            if(analytics == null){
                                analytics = AgentManger.getInstance().getAnalyticsPlugin("Adjust");
                            }
                            String eventId = developerInfo.get("AdjustNewbiePayEventId");
                            if (analytics != null){
                                analytics.logEvent(eventId);
                            }
                        }

                        if(developerInfo.containsKey("AdjustNewbiePayOnceEventId")){
                            InterfaceAnalytics analytics = AgentManger.getInstance().getAnalyticsPlugin("adjust");

                            if(analytics == null){
                                analytics = AgentManger.getInstance().getAnalyticsPlugin("Adjust");
                            }

                            String id = developerInfo.get("AdjustNewbiePayOnceEventId");

                            if (analytics != null){
                                analytics.logEvent(id);
                            }
                        }
                    }
                    callbackToService(purchase);

                } else {
                    purchaseEnvLogEvent(0);

                    onBillingResult(billingResult.getResponseCode());

                }
            }
        };
        mBillingClient.consumeAsync(consumeParams, listener);

    }

    /**
     * Sends the completion event with a JSON parameter holding the environment value, for example
     * {"kms_recharge_environment":0}. The value is 0 on every failure or no-URL path, and the
     * server's "payment_env" after a parsable response. Errors are swallowed.
     */
    private void purchaseEnvLogEvent(int env){
        try {
            JSONObject json = new JSONObject();
            json.put("kms_recharge_environment",env);
            Hashtable<String , Object> params = new Hashtable<>();
            params.put("eventId","kms_complete_recharge");
            params.put("eventParam",json.toString());

            PluginHelper.shareProperties("Analytics",
                    "logEventWithJsonString",
                    params);
        }catch (Exception e){

        }
    }

    /**
     * Gives English descriptions for billing response codes -3 through 8. Any other code,
     * including 0 for OK, gives "".
     */
    private String getErrorMsg(int code){
        String codeMessage = "";
        switch (code){
            case -3:
                codeMessage = "The request has reached the maximum timeout before Google Play responds.";
                break;
            case -2:
                codeMessage = "Requested feature is not supported by Play Store on the current device.";
                break;
            case -1:
                codeMessage = "Play Store service is not connected now - potentially transient state.";
                break;
            case 1:
                codeMessage = "User pressed back or canceled a dialog.";
                break;
            case 2:
                codeMessage = "Network connection is down.";
                break;
            case 3:
                codeMessage = "Billing API version is not supported for the type requested.";
                break;
            case 4:
                codeMessage = "Requested product is not available for purchase.";
                break;
            case 5:
                codeMessage = "Invalid arguments provided to the API.";
                break;
            case 6:
                codeMessage = "Fatal error during the API action.";
                break;
            case 7:
                codeMessage = "Failure to purchase since item is already owned.";
                break;
            case 8:
                codeMessage = "Failure to consume since item is not owned.";
                break;
            default:
                codeMessage = "";
                break;

        }
        return codeMessage;
    }

    /**
     * The name, plugin version and channel SDK version come from the constants above and are fixed
     * when the plugin is built.
     */
    public String getPluginName() {
        return PLUGIN_NAME;
    }

    public String getPluginVersion() {
        return PLUGIN_VERSION;
    }

    public String getSDKVersion() {
        return SDK_VERSION;
    }


}

/*
 * Drives payments end to end through the payment view's JS module. A pay request enters through
 * IAPBridgeHelper.doPay or IAPService and waits until JS reports init success; payInSDK then hands
 * the order to the googleplay plugin. The outcome is read back as IAP_NATIVE_PAY_RESULT events,
 * Unity messages and proxy callback calls. Each order's progress is checked by reading its status
 * row straight from the xsdk SQLite database. Notify delivery goes to local MockWebServer
 * instances whose replies and request counts are asserted. Every observation comes from
 * AppTestBase's log readers, so each check follows an idle() or waitFor() that lets posted and
 * background work run first.
 */
package com.brirenex.kms.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.android.billingclient.api.BillingClient;
import com.belsalix.xsdk.XSDKSQLiteOpenHelper;
import com.belsalix.xsdk.googleplay.SDKWrapper;
import com.belsalix.xsdk.plugins.googleplay.R;
import com.brirenex.kms.auth.AuthService;
import com.brirenex.kms.bridge.IAPBridgeHelper;
import com.brirenex.kms.iap.module.IAPReactJavaModule;
import com.brirenex.kms.web.WebService;
import com.brirenex.kms.web.module.WebReactJavaModule;
import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.fenvitra.iris.adventure.AppTestBase;

import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** Payments: doPay from Unity, the payment bundle's calls, the googleplay plugin, the billing stand-in. */
public class IAPServiceTest extends AppTestBase {
    /**
     * Holds each IAPActionCallback call as its method name plus its arguments, for example
     * onPayFailed[2, canceled]. The list is synchronized because waitFor lets background work run
     * while the test thread reads it.
     */
    private final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    /**
     * A dynamic proxy implements every callback method the same way, so calls can be compared as
     * plain strings. A null argument array, as for a method with no arguments, becomes [], so such
     * a call is logged as onReplaceOrderSuccessed[].
     */
    private final IAPActionCallback callback = (IAPActionCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[]{IAPActionCallback.class}, (p, m, a) -> calls.add(m.getName() + Arrays.toString(a == null ? new Object[0] : a)));

    @Test
    public void unpaidPurchaseReachesUnityAsFailure() throws Exception {
        // The product is registered but approveNextPurchase is not called, so the store answers
        // this purchase as unpaid.
        BillingClient.addProduct("gem_1", 990000, "USD", "$0.99");
        // The empty note is dropped before the request reaches JS, as the assertion on payIn
        // shows.
        IAPBridgeHelper.doPay("{\"product_id\":\"gem_1\",\"recharge_order_no\":\"A1\",\"user_id\":\"u1\",\"note\":\"\"}");
        idle();
        // The view is attached at once, but the pay event is held back until JS reports init
        // success.
        assertTrue(iapViewShown());
        assertTrue(jsEvents("IAP_NATIVE_PAY_IN_KMS").isEmpty());
        js().onKMSIAPInitSuccess(true);
        JSONObject payIn = new JSONObject(jsEvents("IAP_NATIVE_PAY_IN_KMS").get(0));
        assertEquals("A1", payIn.getString("recharge_order_no"));
        assertFalse(payIn.has("note"));

        // The order row already exists with status 0 when payInSDK returns; the store's answer
        // only arrives on the next idle.
        js().payInSDK("googleplay", payInfo("A1", "gem_1", "http://127.0.0.1:1/notify", true));
        assertEquals(0, status("A1"));
        idle();
        JSONObject result = payResult(0);
        // Code 2 with the google_pay_result_1 text is the plugin's report for the unpaid purchase.
        assertEquals(2, result.getInt("code"));
        assertEquals(activity.getString(R.string.google_pay_result_1), result.getString("msg"));
        // map stores every number as a double, so Ret goes in as 2.0 and must reach Unity as the
        // integer code 2 together with the message.
        js().onKMSPayFailed(map("Ret", 2.0, "Message", "canceled"));
        JSONObject toUnity = unity("java_KMSIAPMessage").get(0);
        assertFalse(toUnity.getBoolean("isSuccess"));
        assertEquals(2, toUnity.getInt("code"));
        assertEquals("canceled", toUnity.getString("msg"));

        js().tryCloseIAPView();
        // Closing may finish in later posted work, so the check polls instead of asserting once.
        assertTrue(waitFor(() -> !iapViewShown()));
    }

    @Test
    public void approvedPurchaseIsConsumedDeliveredAndReported() throws Exception {
        MockWebServer server = server();
        // A single success reply. Its payment_env of 1 later shows up as kms_recharge_environment
        // in the kms_complete_recharge analytics record.
        server.enqueue(new MockResponse().setBody("{\"is_success\":true,\"payment_env\":1}"));
        BillingClient.addProduct("gem_1", 990000, "USD", "$0.99");
        // The next purchase comes back paid, so the flow goes on to consume and deliver.
        BillingClient.approveNextPurchase();
        pay("B1", "gem_1", server.url("/notify").toString(), true);
        assertEquals(0, payResult(0).getInt("code"));
        String body = server.takeRequest().getBody().readUtf8();
        // The notify body must carry key=value pairs for the product, a quantity of 1 and the
        // order number; the body itself is the failure message.
        assertTrue(body, body.contains("product_id=gem_1") && body.contains("quantity=1") && body.contains("order_no=B1"));
        // The status becomes IAP_STATUS_FINISH on background work, hence waitFor.
        assertTrue(waitFor(() -> status("B1") == SDKWrapper.IAP_STATUS_FINISH));
        assertEquals(1, analytics("kms_complete_recharge").get(0).getJSONObject("properties").getInt("kms_recharge_environment"));
        js().onKMSPaySuccess();
        // Unity receives the bare success payload only after JS confirms with onKMSPaySuccess.
        assertEquals("{\"isSuccess\":true}", unity("java_KMSIAPMessage").get(0).toString());
        server.shutdown();
    }

    @Test
    public void payUrlOpensTheWebBox() throws Exception {
        // No product is named here; the payUrl in the payInSDK map sends the pay to the web box
        // instead of the store.
        IAPBridgeHelper.doPay("{\"recharge_order_no\":\"W1\"}");
        js().onKMSIAPInitSuccess(true);
        js().payInSDK("googleplay", map("recharge_order_no", "W1", "payUrl", "https://pay.example/w1"));
        idle();
        // The web box's own event is also held until the web module reports init success.
        WebService.getInstance().getCurrentReactContext().getNativeModule(WebReactJavaModule.class).onViewInitSuccess(true);
        assertEquals("https://pay.example/w1", new JSONObject(jsEvents("WEB_NATIVE_SHOW_WEBBOX").get(0)).getString("URL"));
        // -1 means no order row was written for the web payment.
        assertEquals(-1, status("W1"));
    }

    @Test
    public void skuPricesComeFromTheStore() throws Exception {
        IAPService.getInstance().setIAPCallback(callback);
        // The channel google is passed to JS as googlepay, as the expected JSON shows.
        IAPService.getInstance().getSkuInfo("r1,r2", "google");
        js().onKMSIAPInitSuccess(true);
        assertEquals("{\"recharge_ids\":\"r1,r2\",\"channel\":\"googlepay\"}", jsEvents("IAP_EVENT_HANDLE_GET_SKU_INFO").get(0));
        // Products are registered in the opposite order to the list below. Prices still come back
        // in recharge_id order, r1 then r2, because each entry is matched by its
        // google_recharge_id.
        BillingClient.addProduct("gem_2", 1990000, "USD", "$1.99");
        BillingClient.addProduct("gem_1", 990000, "USD", "$0.99");
        WritableArray list = Arguments.createArray();
        list.pushMap(map("recharge_id", "r1", "google_recharge_id", "gem_1"));
        list.pushMap(map("recharge_id", "r2", "google_recharge_id", "gem_2"));
        js().skuResult(true, list);
        idle();
        assertEquals(Arrays.asList("onGetSKUSuccessed[true, [$0.99, $1.99]]"), calls);
    }

    @Test
    public void subscriptionInfoGoesToJsAndBack() throws Exception {
        HashMap<String, String> user = new HashMap<>();
        user.put("user_id", "u1");
        // The user map is wrapped under userInfo in the JS event.
        IAPService.getInstance().getSubscriptionInfo(callback, user);
        js().onKMSIAPInitSuccess(true);
        assertEquals("{\"userInfo\":{\"user_id\":\"u1\"}}", jsEvents("IAP_EVENT_HANDLE_GET_SUBSCRIPTION_INFO").get(0));
        WritableArray subs = Arguments.createArray();
        subs.pushMap(map("product_id", "vip"));
        js().subscriptioResult(true, subs, "");
        // A failed result hands the callback an empty list, although the array passed in holds an
        // entry, as the second expected call shows.
        js().subscriptioResult(false, subs, "error");
        assertEquals(Arrays.asList("onGetSubscriptioResult[true, [{product_id=vip}]]", "onGetSubscriptioResult[false, []]"), calls);
    }

    /** Error paths keep the order in the database (status rules), from where replaceOrder finishes it. */
    @Test
    public void failedDeliveriesAreKeptAndReplaced() throws Exception {
        BillingClient.addProduct("gem_1", 990000, "USD", "$0.99");
        // gem_9 was never registered, so the plugin reports code 1 with the no_sku_info text, and
        // the row stays at status 0.
        pay("U1", "gem_9", "http://127.0.0.1:1/notify", true);
        idle();
        assertEquals(1, payResult(0).getInt("code"));
        assertEquals(activity.getString(R.string.google_pay_result_no_sku_info), payResult(0).getString("msg"));
        assertEquals(0, status("U1"));

        MockWebServer server = server();
        // Seven failing replies. The request count asserted below shows delivery is tried exactly
        // seven times before the pay result reports fail_to_distribute.
        for (int i = 0; i < 7; i++) {
            server.enqueue(new MockResponse().setBody("{\"is_success\":false}"));
        }
        BillingClient.approveNextPurchase();
        pay("C1", "gem_1", server.url("/notify").toString(), true);
        assertEquals(activity.getString(R.string.google_pay_result_fail_to_distribute), payResult(1).getString("msg"));
        assertEquals(7, server.getRequestCount());
        // The purchase was consumed but not delivered, so the row rests at IAP_STATUS_CONSUMED.
        assertEquals(SDKWrapper.IAP_STATUS_CONSUMED, status("C1"));

        // A server that was started and then shut down leaves a URL on a port that no longer
        // accepts connections.
        MockWebServer closed = server();
        String closedUrl = closed.url("/notify").toString();
        closed.shutdown();
        BillingClient.approveNextPurchase();
        // With consumable false and an unreachable notify URL, the row is left at
        // IAP_STATUS_RECHARGED rather than CONSUMED.
        pay("D1", "gem_1", closedUrl, false);
        assertEquals(1, payResult(2).getInt("code"));
        assertEquals(SDKWrapper.IAP_STATUS_RECHARGED, status("D1"));

        // One more success reply. Replaying C1 takes exactly one further request (count 7 to 8)
        // and gives code 0 as the fourth pay result.
        server.enqueue(new MockResponse().setBody("{\"is_success\":true}"));
        IAPService.getInstance().replaceOrder("google", "C1", callback);
        assertEquals(0, payResult(3).getInt("code"));
        assertEquals(8, server.getRequestCount());
        js().onKMSPaySuccess();
        // delivered checks both the finished status and that the delivery thread has closed the
        // shared database.
        assertTrue(waitFor(() -> delivered("C1")));

        // A new server on the closed server's port makes D1's stored notify URL reachable again.
        MockWebServer reopened = new MockWebServer();
        reopened.enqueue(new MockResponse().setBody("{\"is_success\":true}"));
        reopened.start(InetAddress.getByName("127.0.0.1"), closed.getPort());
        // Both google and googleplay are accepted as channel names for replaceOrder.
        IAPService.getInstance().replaceOrder("googleplay", "D1", callback);
        assertEquals(0, payResult(4).getInt("code"));
        assertTrue(waitFor(() -> delivered("D1")));
        js().onKMSPaySuccess();

        // An unknown channel, and then an order number without a row, each fail with code 1. The
        // two successes in the expected list come from the C1 and D1 replays.
        IAPService.getInstance().replaceOrder("huawei", "C1", callback);
        IAPService.getInstance().replaceOrder("google", "none", callback);
        assertEquals(Arrays.asList("onReplaceOrderSuccessed[]", "onReplaceOrderSuccessed[]",
                "onReplaceOrderFailed[1, replaceOrder not support this channel]",
                "onReplaceOrderFailed[1, orderInfo has not value]"), calls);
        server.shutdown();
        reopened.shutdown();
    }

    /** After a replace order that failed early, a pay reports to the pay callbacks; null fields pass as null or are left out. */
    @Test
    public void payAfterAFailedReplaceOrderWithNullFields() throws Exception {
        BillingClient.addProduct("gem_1", 990000, "USD", "$0.99");
        // This replace fails at once, and the later pay's failure must go to onPayFailed, as the
        // final list shows.
        IAPService.getInstance().replaceOrder("huawei", "C1", callback);
        HashMap<String, Object> payInfo = new HashMap<>();
        payInfo.put("recharge_order_no", "P1");
        // A null note is passed to JS as JSON null instead of being dropped.
        payInfo.put("note", null);
        IAPService.getInstance().doPay(activity, callback, payInfo);
        js().onKMSIAPInitSuccess(true);
        assertTrue(new JSONObject(jsEvents("IAP_NATIVE_PAY_IN_KMS").get(0)).isNull("note"));
        // Unlike payInfo, this map has no notify_url or consumable. map stores the null note
        // through its array branch, because null is neither a String, a Boolean nor a Number.
        js().payInSDK("googleplay", map("product_id", "gem_1", "recharge_order_no", "P1", "user_id", "u1", "note", null));
        assertEquals(2, payResult(0).getInt("code")); // the plugin was asked, and the store answered unpaid
        js().onKMSPayFailed(map("Ret", 2.0, "Message", "canceled"));
        assertEquals(Arrays.asList("onReplaceOrderFailed[1, replaceOrder not support this channel]", "onPayFailed[2, canceled]"), calls);
    }

    @Test
    public void newbieFlagComesFromPayInfoElseFromRegisterTime() throws Exception {
        try {
            String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date());
            AuthService.getInstance().setRegisterTime(now);
            // An explicit newbie flag in the pay JSON wins over a register time of now.
            IAPBridgeHelper.doPay("{\"recharge_order_no\":\"N1\",\"newbie\":\"false\"}");
            js().payInSDK("googleplay", payInfo("N1", "gem_1", "", true));
            // isNewBie is read by reflection from the SDKWrapper singleton after each payInSDK.
            assertFalse((Boolean) ReflectionHelpers.getField(SDKWrapper.getInstance(), "isNewBie"));
            IAPBridgeHelper.doPay("{\"recharge_order_no\":\"N2\"}");
            // Without the flag, a register time of now makes the user count as new.
            js().payInSDK("googleplay", payInfo("N2", "gem_1", "", true));
            assertTrue((Boolean) ReflectionHelpers.getField(SDKWrapper.getInstance(), "isNewBie"));
            // Without the flag, an old register time makes the user not new.
            AuthService.getInstance().setRegisterTime("2020-01-01 00:00:00");
            IAPBridgeHelper.doPay("{\"recharge_order_no\":\"N3\"}");
            js().payInSDK("googleplay", payInfo("N3", "gem_1", "", true));
            assertFalse((Boolean) ReflectionHelpers.getField(SDKWrapper.getInstance(), "isNewBie"));
        } finally {
            // The register time is cleared even when an assertion fails.
            AuthService.getInstance().setRegisterTime("");
        }
    }

    @Test
    public void jsQueriesAndAlertDialog() throws Exception {
        IAPReactJavaModule js = js();
        // googleplay is the only payment channel offered.
        assertEquals("[googleplay]", js.getPaymentInfo().toArrayList().toString());
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        // getSystemTime is formatted in GMT+8, so it is parsed in that zone and must lie within 5
        // seconds of the current clock.
        assertTrue(Math.abs(format.parse(js.getSystemTime()).getTime() - System.currentTimeMillis()) < 5000);
        assertEquals("{currency=USD}", js.getModuleParams().toHashMap().toString());
        assertEquals("http://127.0.0.1:8091", js.getKmsConfig().getString("Host"));
        assertEquals("release", js.getKmsConfig().getString("Stage"));

        List<Object> clicked = new ArrayList<>();
        // The JS callback is a lambda that collects its arguments; the negative button is given an
        // empty label.
        js.showAlertDialog(map("title", "Pay", "msg", "Retry?", "buttonPositive", "OK", "buttonNegative", ""),
                args -> clicked.addAll(Arrays.asList(args)));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // idle runs any work the click posted before the arguments are checked.
        idle();
        // The callback receives the string buttonClicked followed by the button constant.
        assertEquals(Arrays.asList("buttonClicked", DialogInterface.BUTTON_POSITIVE), clicked);
    }

    /**
     * Runs a whole pay. doPay queues the request, init success releases IAP_NATIVE_PAY_IN_KMS, and
     * payInSDK hands the order to the googleplay plugin. The outcome is read later through
     * payResult.
     */
    private void pay(String orderNo, String productId, String notifyUrl, boolean consumable) throws Exception {
        IAPBridgeHelper.doPay("{\"product_id\":\"" + productId + "\",\"recharge_order_no\":\"" + orderNo + "\"}");
        js().onKMSIAPInitSuccess(true);
        js().payInSDK("googleplay", payInfo(orderNo, productId, notifyUrl, consumable));
    }

    /**
     * Builds the payInSDK map these tests use, always with user u1.
     */
    private static ReadableMap payInfo(String orderNo, String productId, String notifyUrl, boolean consumable) {
        return map("product_id", productId, "recharge_order_no", orderNo, "notify_url", notifyUrl, "user_id", "u1",
                "consumable", consumable);
    }

    private static IAPReactJavaModule js() {
        // The IAP module of the payment view's current React context.
        return IAPService.getInstance().getCurrentReactContext().getNativeModule(IAPReactJavaModule.class);
    }

    /** The index-th pay result sent to JS, waiting for background work. */
    private static JSONObject payResult(int index) throws Exception {
        // Pay results are emitted from background work, so this polls until index + 1 results
        // exist; index 0 is the first result of the test.
        assertTrue(waitFor(() -> jsEvents("IAP_NATIVE_PAY_RESULT").size() > index));
        return new JSONObject(jsEvents("IAP_NATIVE_PAY_RESULT").get(index));
    }

    private static MockWebServer server() throws Exception {
        MockWebServer server = new MockWebServer();
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        return server;
    }

    /** The order's status in the XSDK database, -1 without a row. */
    private int status(String orderNo) {
        // Opens a separate read-only connection per call and closes it with try-with-resources.
        // order is quoted because it is an SQL keyword.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(activity.getDatabasePath("xsdk").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
             Cursor row = db.rawQuery("select status from \"order\" where order_no = ?", new String[]{orderNo})) {
            return row.moveToFirst() ? row.getInt(0) : -1;
        }
    }

    /** The order is finished and the delivery thread has closed the shared XSDK database after writing it. */
    private boolean delivered(String orderNo) {
        // The helper's mDatabase field is read by reflection; a null or closed value counts as
        // released.
        SQLiteDatabase shared = ReflectionHelpers.getField(XSDKSQLiteOpenHelper.getInstance(activity,
                activity.getDatabasePath("xsdk").getAbsolutePath()), "mDatabase");
        return status(orderNo) == SDKWrapper.IAP_STATUS_FINISH && (shared == null || !shared.isOpen());
    }

    private static boolean iapViewShown() {
        // The view counts as shown while its React root view has a parent.
        ReactRootView view = ReflectionHelpers.getField(IAPService.getInstance().mMainView, "mReactRootView");
        return view.getParent() != null;
    }
}

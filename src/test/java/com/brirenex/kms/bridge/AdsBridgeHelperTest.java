/*
 * Drives ads the way Unity does, through AdsBridgeHelper.showAd with a JSON request. It then
 * checks the coded results sent to Unity and the analytics events for each ad type. extra selects
 * the action. For banner, 0 shows at the bottom, 1 at the top and 2 hides. For interstitial and
 * rewardVideo, 0 loads and 1 shows. Loads complete as the main looper runs, so results can be read
 * right after showAd. showAd, results and AD_ID are shared with AdServiceTest.
 */
package com.brirenex.kms.bridge;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;

import com.belsalix.xsdk.admob.splash.Admob_SplashActivity;
import com.belsalix.xsdk.admob_banner.R;
import com.fenvitra.iris.adventure.AppTestBase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Ads, from AdsBridgeHelper.showAd as Unity calls it. */
public class AdsBridgeHelperTest extends AppTestBase {
    /**
     * Ad unit id used for successful loads; errorsReachUnity uses altered forms of it to force
     * failures.
     */
    public static final String AD_ID = "ca-app-pub-3940256099942544/1033173712";

    /** Sends Unity's request {adType, extra, instanceid, adId (left out when null), adScene} and runs the main looper. */
    public static void showAd(String adType, String extra, String instanceid, String adId) throws Exception {
        // putOpt skips a null adId, leaving no adId key; errorsReachUnity relies on this to get
        // "adId is null".
        AdsBridgeHelper.showAd(new JSONObject().put("adType", adType).put("extra", extra).put("instanceid", instanceid)
                .putOpt("adId", adId).put("adScene", "shop").toString());
        idle();
    }

    /** Each ads message to Unity as "code adType instanceid". */
    public static List<String> results() throws Exception {
        List<String> results = new ArrayList<>();
        for (JSONObject message : unity("java_XSDKADSMessage")) {
            JSONObject data = message.getJSONObject("data");
            // A message with an empty adType gives "1  unknown", with two spaces, because the
            // empty string sits between them.
            results.add(message.getInt("code") + " " + data.getString("adType") + " " + data.getString("instanceid"));
        }
        return results;
    }

    static String msg(int index) throws Exception {
        return unity("java_XSDKADSMessage").get(index).getString("msg");
    }

    static JSONObject event(String name, int index) throws Exception {
        return analytics(name).get(index).getJSONObject("properties");
    }

    @Test
    public void bannerShowsAtBottomOrTopAndHides() throws Exception {
        for (String extra : new String[]{"0", "1"}) {
            if (extra.equals("1")) { // the banner view is built once per process
                // Clearing the logs lets results and event(…, 0) read only the second pass's
                // messages.
                ShadowLog.reset();
                launch();
            }
            showAd("banner", extra, "b1", AD_ID);
            // The container is expected to hold the ad view as its second child, whose layout
            // rules record the position.
            RelativeLayout container = activity.findViewById(R.id.banner_view);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) container.getChildAt(1).getLayoutParams();
            int rule = extra.equals("0") ? RelativeLayout.ALIGN_PARENT_BOTTOM : RelativeLayout.ALIGN_PARENT_TOP;
            assertEquals(RelativeLayout.TRUE, params.getRules()[rule]);
            // extra "2" hides the container rather than removing it, leaving it INVISIBLE.
            showAd("banner", "2", "b1", AD_ID);
            assertEquals(View.INVISIBLE, container.getVisibility());
            // 13 is the banner's successful load and 14 its close. Showing and hiding send no
            // other messages.
            assertEquals(asList("13 banner b1", "14 banner b1"), results());
            JSONObject preload = event("kms_preload_ad", 0);
            assertEquals("banner", preload.getString("kms_ad_type"));
            assertTrue(preload.getBoolean("kms_is_success"));
            assertEquals(AD_ID, preload.getString("kms_ad_id"));
            assertEquals("shop", preload.getString("kms_ad_scenes"));
            assertTrue(event("kms_close_ad", 0).getBoolean("kms_is_fully_display"));
            JSONObject revenue = event("kms_get_ad_value", 0);
            // The paid event reports a value of 5.0E-4 in USD with precision ESTIMATED.
            assertEquals("banner USD ESTIMATED 5.0E-4", revenue.getString("kms_ad_type") + " "
                    + revenue.getString("kms_ad_value_currency_code") + " "
                    + revenue.getString("kms_ad_value_precision_type") + " " + revenue.getDouble("kms_ad_value"));
        }
    }

    @Test
    public void interstitialLoadsThenShows() throws Exception {
        // Loading alone answers 25. Showing then answers 20 shown, 23 dismissed, and 25 again from
        // the automatic reload.
        showAd("interstitial", "0", "i1", AD_ID);
        assertEquals(asList("25 interstitial i1"), results());
        showAd("interstitial", "1", "i1", AD_ID);
        // dismissal starts the next load
        assertEquals(asList("25 interstitial i1", "20 interstitial i1", "23 interstitial i1", "25 interstitial i1"), results());
        assertTrue(event("kms_preload_ad", 0).getBoolean("kms_is_success"));
        assertTrue(event("kms_show_ad", 0).getBoolean("kms_is_success"));
        assertEquals("interstitial", event("kms_show_ad", 0).getString("kms_ad_type"));
        assertTrue(event("kms_close_ad", 0).getBoolean("kms_is_fully_display"));
        assertEquals("interstitial", event("kms_get_ad_value", 0).getString("kms_ad_type"));
        assertEquals(0.0025, event("kms_get_ad_value", 0).getDouble("kms_ad_value"), 1e-9);
        assertEquals(AD_ID, event("kms_get_ad_value", 0).getString("kms_ad_id"));
    }

    @Test
    public void rewardedLoadsThenShowsWithRewardAndCountsTheViewing() throws Exception {
        showAd("rewardVideo", "0", "", AD_ID);
        // The show request is sent without adScene and without idle, so the looper can be stepped
        // by hand. One task shows the ad, then the pause puts 1.5 s on the viewing clock before
        // the rest runs.
        AdsBridgeHelper.showAd(new JSONObject().put("adType", "rewardVideo").put("extra", "1")
                .put("instanceid", "").put("adId", AD_ID).toString());
        shadowOf(Looper.getMainLooper()).runOneTask(); // shown
        Thread.sleep(1500);
        idle(); // paid, reward, dismissed
        // 36 is the load, 30 the show, 35 the reward marking full display and 32 the dismissal.
        // The 1.5 s on screen gives total_ad_time 1.
        assertEquals(asList("36 rewardVideo rewardVideo", "30 rewardVideo rewardVideo", "35 rewardVideo rewardVideo",
                "32 rewardVideo rewardVideo"), results());
        assertEquals(1, analytics("kms_fully_display_ad").size());
        assertTrue(event("kms_close_ad", 0).getBoolean("kms_is_fully_display"));
        assertEquals("rewardVideo", event("kms_get_ad_value", 0).getString("kms_ad_type"));
        assertEquals(0.005, event("kms_get_ad_value", 0).getDouble("kms_ad_value"), 1e-9);
        List<JSONObject> adds = analytics("user_add");
        assertEquals(1, adds.get(0).getJSONObject("properties").getInt("total_ad_num"));
        assertEquals(1, adds.get(1).getJSONObject("properties").getInt("total_ad_time"));
    }

    @Test
    public void splashActivityShowsTheAppOpenAd() throws Exception {
        showAd("splash", "0", "sp", AD_ID);
        // Splash opens Admob_SplashActivity by intent. The test builds that activity itself from
        // the intent, since starting it only records the intent.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Admob_SplashActivity.class.getName(), intent.getComponent().getClassName());
        Admob_SplashActivity splash = Robolectric.buildActivity(Admob_SplashActivity.class, intent).setup().get();
        idle();
        assertTrue(splash.isFinishing());
        // The ad loads, shows, is dismissed, then the splash completes; the reload after it is not shown.
        assertEquals(asList("58 splash sp", "50 splash sp", "57 splash sp", "56 splash sp"), results());
        assertEquals("splash", event("kms_close_ad", 0).getString("kms_ad_type"));
        assertEquals("splash", event("kms_get_ad_value", 0).getString("kms_ad_type"));

        // With an invalid unit the load fails with 59, and the splash still finishes with 56.
        // subList skips the four results of the first run.
        showAd("splash", "0", "sp2", "bad-unit");
        splash = Robolectric.buildActivity(Admob_SplashActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        idle();
        assertTrue(splash.isFinishing());
        assertEquals(asList("59 splash sp2", "56 splash sp2"), results().subList(4, 6));
    }

    @Test
    public void errorsReachUnity() throws Exception {
        // An empty adType and a missing adId each answer code 1, with the reason in msg. With no
        // type, the instance id is reported as "unknown".
        showAd("", "0", "e1", AD_ID);
        showAd("interstitial", "0", "e2", null);
        assertEquals(asList("1  unknown", "1 interstitial e2"), results());
        assertEquals("adType is null", msg(0));
        assertEquals("adId is null", msg(1));

        ShadowLog.reset();
        // The same id with '-' in place of '/' is refused at load. 24 is the failed load and 22
        // the failed show, after which the load is retried and fails again.
        String refused = "ca-app-pub-3940256099942544-1033173712";
        showAd("interstitial", "0", "e3", refused);
        showAd("interstitial", "1", "e3", refused); // not loaded: reported, then loaded again
        assertEquals(asList("24 interstitial e3", "22 interstitial e3", "24 interstitial e3"), results());
        assertTrue(msg(0).startsWith("onAdFailedToLoad"));
        assertEquals("InterstitialAds is not load yet", msg(1));
        JSONObject failedLoad = event("kms_preload_ad", 0);
        assertFalse(failedLoad.getBoolean("kms_is_success"));
        // The preload event carries error id 12 and the same onAdFailedToLoad message that Unity
        // received.
        assertEquals(12, failedLoad.getInt("kms_error_id"));
        assertEquals(msg(0), failedLoad.getString("kms_error_reason"));
        assertFalse(event("kms_show_ad", 0).getBoolean("kms_is_success"));

        ShadowLog.reset();
        showAd("rewardVideo", "1", "e4", AD_ID); // no rewarded ad loaded yet
        // The toast appears, and nothing is sent to Unity when no rewarded ad has been loaded.
        assertEquals("请先加载视频广告", ShadowToast.getTextOfLatestToast());
        assertEquals(0, results().size());
        showAd("rewardVideo", "0", "e4", AD_ID);
        showAd("rewardVideo", "1", "e4", AD_ID);
        showAd("rewardVideo", "1", "e4", AD_ID); // the ad was used: reported, then loaded again
        assertEquals(asList("36 rewardVideo e4", "30 rewardVideo e4", "35 rewardVideo e4", "32 rewardVideo e4",
                "33 rewardVideo e4", "36 rewardVideo e4"), results());
        // msg(4) is the fifth message: code 33, sent when the used ad is shown again.
        assertEquals("The video advertisement has not been loaded", msg(4));

        ShadowLog.reset();
        showAd("rewardVideo", "0", "e5", "ca-app-pub-1"); // shorter than 17 characters (the debug config loads its test unit)
        assertEquals(asList("36 rewardVideo e5"), results());
    }
}

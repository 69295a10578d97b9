/*
 * Exercises AdService directly. onVideoResult turns numeric result codes into analytics events,
 * and one instance id follows an ad from preload through show and close. Time on screen is summed
 * only while the app is in the foreground. The helpers from AdsBridgeHelperTest drive the real
 * request path and read back the messages sent to Unity.
 */
package com.brirenex.kms.ads;

import static com.brirenex.kms.bridge.AdsBridgeHelperTest.AD_ID;
import static com.brirenex.kms.bridge.AdsBridgeHelperTest.results;
import static com.brirenex.kms.bridge.AdsBridgeHelperTest.showAd;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.fenvitra.iris.adventure.AppTestBase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/** The rules behind the ad results: code to analytics event, instance ids, viewing time. */
public class AdServiceTest extends AppTestBase {

    @Test
    public void resultCodesMapToAdEvents() throws Exception {
        // Each row is "code event adType [property value]". For example, "12 kms_show_ad banner
        // kms_error_id 12" means code 12 must give a kms_show_ad event with kms_ad_type banner and
        // kms_error_id 12. The error id is not always the code: 54 reports 55. Code 32 appears
        // twice because its kms_is_fully_display depends on what came before. It is false at first
        // and true once code 35 has marked the rewarded ad as fully shown.
        String[] rows = {
                "10 kms_show_ad banner kms_is_success true", "11 kms_click_ad banner", "12 kms_show_ad banner kms_error_id 12",
                "13 kms_preload_ad banner kms_is_success true", "14 kms_close_ad banner kms_is_fully_display true",
                "20 kms_show_ad interstitial kms_is_success true", "21 kms_click_ad interstitial",
                "22 kms_show_ad interstitial kms_error_id 12", "23 kms_close_ad interstitial kms_is_fully_display true",
                "24 kms_preload_ad interstitial kms_error_id 12", "25 kms_preload_ad interstitial kms_is_success true",
                "30 kms_show_ad rewardVideo kms_is_success true", "31 kms_click_ad rewardVideo",
                "32 kms_close_ad rewardVideo kms_is_fully_display false", "33 kms_preload_ad rewardVideo kms_error_id 12",
                "35 kms_fully_display_ad rewardVideo", "32 kms_close_ad rewardVideo kms_is_fully_display true",
                "36 kms_preload_ad rewardVideo kms_is_success true",
                "50 kms_show_ad splash kms_is_success true", "51 kms_click_ad splash",
                "52 kms_close_ad splash kms_is_fully_display false", "53 kms_show_ad splash kms_error_id 53",
                "54 kms_show_ad splash kms_error_id 55", "55 kms_preload_ad splash kms_error_id 55",
                "56 kms_close_ad splash kms_is_fully_display true"};
        for (String row : rows) {
            String[] f = row.split(" ");
            // Clearing the logs before each row makes analytics(f[1]).get(0) read this row's
            // event, not one with the same name from an earlier row.
            ShadowLog.reset();
            AdService.getInstance().onVideoResult("x", Integer.parseInt(f[0]), "why");
            JSONObject p = analytics(f[1]).get(0).getJSONObject("properties");
            assertEquals(row, f[2], p.getString("kms_ad_type"));
            // Rows with only three fields, such as the click events, check just the ad type.
            if (f.length > 3) {
                assertEquals(row, f[4], p.getString(f[3]));
            }
            // Every failure row must also mark kms_is_success false and carry a kms_error_reason.
            if (row.contains("kms_error_id")) {
                assertFalse(row, p.getBoolean("kms_is_success"));
                assertTrue(row, p.has("kms_error_reason"));
            }
        }
    }

    @Test
    public void instanceIdsComeFromTheAdIdAndLastFromLoadToShow() throws Exception {
        showAd("interstitial", "0", "", AD_ID);
        showAd("interstitial", "1", "", AD_ID);
        // The pause separates the third load from the first, so its id, checked at
        // preloads.get(2), can differ.
        Thread.sleep(2);
        showAd("interstitial", "0", "", AD_ID);
        assertEquals("25 interstitial interstitial", results().get(0)); // an empty instanceid becomes the adType
        List<String> preloads = ids("kms_preload_ad");
        String first = preloads.get(0);
        // The expected prefix repeats the last sixteen digits of AD_ID and is followed by thirteen
        // more digits. Preload, show and close all share this id, and the reload after dismissal
        // reuses it.
        assertTrue(first, first.matches("9425441033173712\\d{13}"));
        assertEquals(asList(first), ids("kms_show_ad"));
        assertEquals(asList(first), ids("kms_close_ad"));
        assertEquals(first, preloads.get(1)); // the plugin's own reload after dismissal
        assertNotEquals(first, preloads.get(2)); // a new load request
    }

    @Test
    public void viewingTimeCountsWhileShownAndInTheForeground() throws Exception {
        AdService ads = AdService.getInstance();
        // Code 30 starts the viewing clock and 32 stops it. About 1.5 s pass while shown, 1 s
        // while stopped, then 1 s shown again. The second user_add therefore reports 2: the second
        // in the background is left out, and 2.5 s of foreground time counts as 2.
        ads.onVideoResult("v", 30, "");
        Thread.sleep(1500);
        controller.pause().stop();
        Thread.sleep(1000);
        controller.restart().resume();
        Thread.sleep(1000);
        ads.onVideoResult("v", 32, "");
        // The first user_add record counts the ad (total_ad_num 1), and the second adds its
        // viewing time.
        List<JSONObject> adds = analytics("user_add");
        assertEquals(1, adds.get(0).getJSONObject("properties").getInt("total_ad_num"));
        assertEquals(2, adds.get(1).getJSONObject("properties").getInt("total_ad_time"));
    }

    /**
     * Collects kms_ad_instance_id from every record of one event, in log order.
     */
    private static List<String> ids(String event) throws Exception {
        List<String> ids = new ArrayList<>();
        for (JSONObject record : analytics(event)) {
            ids.add(record.getJSONObject("properties").getString("kms_ad_instance_id"));
        }
        return ids;
    }
}

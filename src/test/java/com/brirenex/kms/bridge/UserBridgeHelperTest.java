/*
 * Calls UserBridgeHelper's static methods directly and checks their effects: the review result
 * through a PluginWrapper callback, mail intents through the shadow activity's started activities,
 * and vibration through ShadowVibrator.
 */
package com.brirenex.kms.bridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;

import com.belsalix.xsdk.InterfaceUser;
import com.belsalix.xsdk.PluginCallback;
import com.belsalix.xsdk.PluginWrapper;
import com.fenvitra.iris.adventure.AppTestBase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowVibrator;

/** Unity's user calls: review, e-mail, vibrate (exitApp ends the process: not run). */
public class UserBridgeHelperTest extends AppTestBase {

    @Test
    public void gotoReviewReportsTheReviewFlowDoneThroughTheUserPlugin() {
        List<String> results = new ArrayList<>();
        // The callback records plugin name and code for every action result; once the main looper
        // idles, exactly one must have arrived, from googleplay with code 24.
        PluginWrapper.addCallback(new PluginCallback() {
            @Override
            public void onActionResult(InterfaceUser plugin, int code, String msg) {
                results.add(plugin.getPluginName() + " " + code);
            }
        });
        UserBridgeHelper.gotoReview();
        idle();
        assertEquals(Collections.singletonList("googleplay 24"), results);
    }

    @Test
    public void sendEmailOpensAMailIntentUnlessTheAddressIsEmpty() {
        // Clears earlier started activities so that a null next activity proves the empty address
        // started none.
        shadowOf(activity).clearNextStartedActivities();
        UserBridgeHelper.sendEmail("", "Hi", "Text");
        assertNull(shadowOf(activity).getNextStartedActivity());
        UserBridgeHelper.sendEmail("help@example.com", "Hi", "Text");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The mail goes out as a mailto URI with subject and body as query parameters.
        assertEquals("mailto:help@example.com?subject=Hi&body=Text", intent.getDataString());
        UserBridgeHelper.sendEmail("help@example.com", "Q&A #1", "50% off?\nyes");
        // Subject and body are percent-encoded: "&" becomes %26, a space %20, "#" %23, "%" %25,
        // "?" %3F and the newline %0A, so none of them can break the query.
        assertEquals("mailto:help@example.com?subject=Q%26A%20%231&body=50%25%20off%3F%0Ayes",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void vibratorOneShotAndPatternOnlyWithAVibrator() {
        ShadowVibrator vibrator = shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE));
        // A single duration is a one-shot vibration; the pattern call passes its array and repeat
        // index through as given.
        UserBridgeHelper.Vibrator(300L);
        assertEquals(300L, vibrator.getMilliseconds());
        UserBridgeHelper.Vibrator(new long[]{0, 100, 50, 100}, 2);
        assertArrayEquals(new long[]{0, 100, 50, 100}, vibrator.getPattern());
        assertEquals(2, vibrator.getRepeat());

        // Without a vibrator both calls are skipped, so the shadow still holds the earlier pattern
        // and repeat.
        vibrator.setHasVibrator(false);
        UserBridgeHelper.Vibrator(500L);
        UserBridgeHelper.Vibrator(new long[]{0, 700}, -1);
        assertEquals(2, vibrator.getRepeat());
        assertArrayEquals(new long[]{0, 100, 50, 100}, vibrator.getPattern());
    }
}

/*
 * Tests AppManagerBridgeHelper and AppManagerService against a MockWebServer that serves the
 * version manifest. serve queues the responses and points the KMS Host config at the server. The
 * bridge call then fetches the manifest off the test thread. reply waits for the next
 * java_KMSAPPManagerMessage to Unity, checks its code and returns its parsed data. The seen
 * counter consumes replies in order, so each test must read them in the order they are sent.
 * Dialogs and started intents are read back through Robolectric shadows.
 */
package com.brirenex.kms.appmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.brirenex.kms.bridge.AppManagerBridgeHelper;
import com.brirenex.kms.core.CoreWrapper;
import com.fenvitra.iris.adventure.AppTestBase;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTrafficStats;

/** App manager: update check, notice, store, page, mail, net speed; errors; version order. */
public class AppManagerTest extends AppTestBase {
    /**
     * JUnit builds a new instance for each test, so each test gets its own server. It is shut down
     * after the test, and one test shuts it early to make the host unreachable.
     */
    private final MockWebServer server = new MockWebServer();
    private final AppManagerBridgeHelper bridge = AppManagerBridgeHelper.getInstance();
    /**
     * Index of the next unread Unity reply. reply advances it, so a reply is never read twice.
     */
    private int seen;

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    private void serve(MockResponse... responses) throws Exception {
        for (MockResponse response : responses) {
            server.enqueue(response);
        }
        // server.url("") ends with a trailing '/', which is cut off so the configured host has
        // none.
        String url = server.url("").toString();
        // Must run before the bridge call, because the manifest request is built from this host.
        CoreWrapper.modifyKMSConfig("Host", url.substring(0, url.length() - 1));
    }

    private static MockResponse manifest(String body) {
        return new MockResponse().setBody(body);
    }

    /** The data of the next reply to Unity, checking its code. */
    private JSONObject reply(int code) throws Exception {
        // The fetch finishes on another thread, so the test waits for a reply beyond those already
        // read. The assert fails if none arrives.
        assertTrue(waitFor(() -> count() > seen));
        JSONObject payload = unity("java_KMSAPPManagerMessage").get(seen++);
        assertEquals(code, payload.getInt("code"));
        return new JSONObject(payload.getString("data"));
    }

    /**
     * Wraps the checked exception so count can be used inside the lambda given to waitFor.
     */
    private int count() {
        try {
            return unity("java_KMSAPPManagerMessage").size();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The most recently shown dialog, or null when none has been shown.
     */
    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private Intent started() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void checkUpdateWithNewerVersionRemindsAndOffersStore() throws Exception {
        // The app's version is 1.3.3, so a manifest version of 1.3.4 is newer. Code 800600 reports
        // hasNewVersion true, and a reminder dialog offers the store.
        serve(manifest("{\"version\":\"1.3.4\"}"));
        bridge.checkUpdate();
        assertTrue(reply(800600).getBoolean("hasNewVersion"));
        assertEquals("/release/version_manifest.json", server.takeRequest().getPath());
        assertEquals("A new version (1.3.4) is available.", shadowOf(dialog()).getMessage().toString());
        // The positive button opens the store page; idle runs the work the click posted before the
        // intent is read.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.fenvitra.iris.adventure"), started().getData());
    }

    @Test
    public void checkUpdateWithoutNewerVersion() throws Exception {
        serve(manifest("{\"version\":\"1.3.3\"}"));
        bridge.checkUpdate();
        // Equal versions are not newer, so no dialog is shown at all.
        assertFalse(reply(800600).getBoolean("hasNewVersion"));
        assertNull(dialog());
    }

    @Test
    public void showNoticeInfoShowsNoticeAndConfirmReachesUnity() throws Exception {
        // The notice's title and content come from the manifest's notice object. 800400 reports
        // that a notice exists, and confirming it sends 800500 with confirm true.
        serve(manifest("{\"version\":\"1.3.3\",\"notice\":{\"title\":\"Maintenance\",\"content\":\"Back at 10\"}}"));
        bridge.showNoticeInfo();
        assertTrue(reply(800400).getBoolean("hasNoticeMsg"));
        assertEquals("Maintenance", shadowOf(dialog()).getTitle().toString());
        assertEquals("Back at 10", shadowOf(dialog()).getMessage().toString());
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(reply(800500).getBoolean("confirm"));
    }

    @Test
    public void noticeCloseAndCancelReachOnCloseClick() throws Exception {
        String notice = "{\"version\":\"1.3.3\",\"notice\":{\"title\":\"t\",\"content\":\"c\"}}";
        serve(manifest(notice), manifest(notice));
        List<String> calls = new ArrayList<>();
        // A dynamic proxy records the name of every callback method in call order, so the test
        // sees exactly which callbacks run and how often.
        AppManagerCallback callback = (AppManagerCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{AppManagerCallback.class}, (proxy, method, args) -> calls.add(method.getName()));
        AppManagerService service = AppManagerService.getInstance();
        // Each round fetches the manifest again, so two responses are queued. Waiting for the
        // callback ensures the notice is known before doShowNoticeView runs.
        service.doCheckVersionManifest(callback);
        assertTrue(waitFor(() -> calls.size() == 1));
        service.doShowNoticeView();
        // Both the negative button and cancelling the dialog are expected to reach
        // onCloseClickCallback.
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        service.doCheckVersionManifest(callback);
        assertTrue(waitFor(() -> calls.size() == 3));
        service.doShowNoticeView();
        dialog().cancel();
        idle();
        assertEquals(Arrays.asList("onNoticeInfoCallBack", "onCloseClickCallback", "onNoticeInfoCallBack",
                "onCloseClickCallback"), calls);
    }

    @Test
    public void openGoogleMarketUsesStoreAppWhereOneHandlesMarket() throws Exception {
        // With no app resolving the market intent, the store page is opened as a web URI.
        bridge.openGoogleMarket();
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.fenvitra.iris.adventure"), started().getData());
        // Registering a resolver for the market: view intent makes the next call open the market:
        // URI instead.
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "com.android.vending";
        store.activityInfo.name = "com.android.vending.Details";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=com.fenvitra.iris.adventure")), store);
        bridge.openGoogleMarket();
        Intent intent = started();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("market://details?id=com.fenvitra.iris.adventure"), intent.getData());
    }

    @Test
    public void openFacebookOpensThePage() throws Exception {
        bridge.openFacebook("https://www.facebook.com/somegame");
        Intent intent = started();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("https://www.facebook.com/somegame"), intent.getData());
    }

    @Test
    public void sendMailStartsMailIntent() throws Exception {
        // Expects ACTION_SENDTO with a mailto: URI, and the subject and body as extras.
        bridge.sendMail("help@example.com", "Bug", "It broke");
        Intent intent = started();
        assertEquals(Intent.ACTION_SENDTO, intent.getAction());
        assertEquals(Uri.parse("mailto:help@example.com"), intent.getData());
        assertEquals("Bug", intent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("It broke", intent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void netSpeedIsReportedEachSecondUntilStopped() throws Exception {
        // Watching starts at 10,000 received bytes. Each second the speed is the bytes received
        // since the last sample: 15,000 − 10,000 = 5000, then 15,300 − 15,000 = 300.
        ShadowTrafficStats.setTotalRxBytes(10_000);
        bridge.startWatchNetSpeed();
        ShadowTrafficStats.setTotalRxBytes(15_000);
        idleFor(1000);
        assertEquals("5000", reply(101010).getString("speed"));
        ShadowTrafficStats.setTotalRxBytes(15_300);
        idleFor(1000);
        assertEquals("300", reply(101010).getString("speed"));
        // After stopping, three more seconds bring no further reply, so the count stays at the two
        // already read.
        bridge.stopWatchNetSpeed();
        idleFor(3000);
        assertEquals(2, count());
    }

    @Test
    public void unreachableServerOrBadManifestMeansNoVersionAndNoNotice() throws Exception {
        // Three failures in order: a body that is not JSON, truncated JSON, and a 404 whose body
        // would otherwise hold a newer version. Each must answer false. After shutdown the host
        // refuses connections, and the answers are still false.
        serve(manifest("not json"), manifest("{\"notice\":"), new MockResponse().setResponseCode(404).setBody("{\"version\":\"9.0\"}"));
        bridge.checkUpdate();
        assertFalse(reply(800600).getBoolean("hasNewVersion"));
        bridge.showNoticeInfo();
        assertFalse(reply(800400).getBoolean("hasNoticeMsg"));
        bridge.checkUpdate();
        assertFalse(reply(800600).getBoolean("hasNewVersion"));
        server.shutdown();
        bridge.checkUpdate();
        assertFalse(reply(800600).getBoolean("hasNewVersion"));
        bridge.showNoticeInfo();
        assertFalse(reply(800400).getBoolean("hasNoticeMsg"));
        // None of the failure cases shows a reminder or notice dialog.
        assertNull(dialog());
    }

    @Test
    public void versionComparison() {
        assertTrue(AppManagerService.isNewerVersion("1.3.4", "1.3.3"));
        assertTrue(AppManagerService.isNewerVersion("1.10.0", "1.9.9"));
        assertTrue(AppManagerService.isNewerVersion("2", "1.3.3"));
        assertTrue(AppManagerService.isNewerVersion("1.3.3.1", "1.3.3"));
        assertFalse(AppManagerService.isNewerVersion("1.3.3", "1.3.3"));
        assertFalse(AppManagerService.isNewerVersion("1.3", "1.3.0"));
        assertFalse(AppManagerService.isNewerVersion("1.3.2", "1.3.3"));
        assertFalse(AppManagerService.isNewerVersion("1.2.10", "1.3.3"));
        assertFalse(AppManagerService.isNewerVersion("", "1.3.3"));
        assertFalse(AppManagerService.isNewerVersion("1.4.beta", "1.3.3"));
    }
}

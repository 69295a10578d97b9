/*
 * Opens web content the way the native bridge does, then checks the web view and the events it
 * sends to JS. An open attaches the React root view under the activity's content view at once, but
 * holds its event until WebReactJavaModule.onViewInitSuccess(true). Stored events are sent once,
 * and opens after init go out directly. The view's root view, its React instance manager and
 * CoreWrapper's listener list are read by reflection, so the checks depend on those field names.
 */
package com.brirenex.kms.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.brirenex.kms.bridge.WebBridgeHelper;
import com.brirenex.kms.core.CoreWrapper;
import com.brirenex.kms.iap.IAPService;
import com.brirenex.kms.web.module.WebReactJavaModule;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.common.LifecycleState;
import com.fenvitra.iris.adventure.AppTestBase;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

/** Web: open calls, init, close, buttons, analytics, lifecycle; the store-and-send rule. */
public class WebTest extends AppTestBase {

    /**
     * WebBridgeHelper's method is looked up by name and made accessible, then invoked with a null
     * target because it is static. idle runs the view work it posts.
     */
    private static void bridge(String method, String url) throws Exception {
        Method m = WebBridgeHelper.class.getDeclaredMethod(method, String.class);
        m.setAccessible(true);
        m.invoke(null, url);
        idle();
    }

    private WebReactJavaModule module() {
        return WebService.getInstance().getCurrentReactContext().getNativeModule(WebReactJavaModule.class);
    }

    private View rootView() {
        // The parent of this view shows whether the web view is attached and where.
        return ReflectionHelpers.getField(WebService.getInstance().mMainView, "mReactRootView");
    }

    /** The view is attached and the event waits for init, then carries the URL. */
    private void assertOpened(String event, String url) throws Exception {
        // The view must sit directly under android.R.id.content of the current activity.
        assertSame(activity.findViewById(android.R.id.content), rootView().getParent());
        // Nothing is sent before init success; afterwards the event's params carry the URL under
        // the key URL.
        assertEquals(Collections.emptyList(), jsEvents(event));
        module().onViewInitSuccess(true);
        assertEquals(url, new JSONObject(jsEvents(event).get(0)).getString("URL"));
    }

    @Test
    public void showWebScene() throws Exception {
        bridge("showWebScene", "https://example.com/scene");
        assertOpened("WEB_NATIVE_SHOW_WEB_SCENE", "https://example.com/scene");
    }

    @Test
    public void openWebLink() throws Exception {
        bridge("openWebLink", "https://example.com/link");
        assertOpened("WEB_NATIVE_OPEN_LINK", "https://example.com/link");
    }

    @Test
    public void payInWebViewShowsWebBox() throws Exception {
        // A web payment started from IAPService goes through the web module and shows up as a web
        // box.
        IAPService.getInstance().payInWebView("https://example.com/pay");
        idle();
        assertOpened("WEB_NATIVE_SHOW_WEBBOX", "https://example.com/pay");
    }

    @Test
    public void tryCloseViewDetachesAndViewReopens() throws Exception {
        bridge("openWebLink", "https://example.com/a");
        // Closing detaches the root view on the next idle; a later open attaches it again.
        module().tryCloseView();
        idle();
        assertNull(rootView().getParent());
        bridge("showWebScene", "https://example.com/b");
        assertSame(activity.findViewById(android.R.id.content), rootView().getParent());
    }

    /** Shown in another activity: the view moves there and the old React instance is released, with no second listener. */
    @Test
    public void showInAnotherActivityMovesTheView() throws Exception {
        bridge("showWebScene", "https://example.com/a");
        View first = rootView();
        ReactInstanceManager firstManager = ReflectionHelpers.getField(WebService.getInstance().mMainView, "mReactInstanceManager");
        // The listener count is saved to show that showing the view in a second activity adds no
        // listener.
        int listeners = ((List<?>) ReflectionHelpers.getStaticField(CoreWrapper.class, "mListeners")).size();
        // Changing UnityPlayer.currentActivity makes the next open target the newly built
        // activity.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        bridge("showWebScene", "https://example.com/b");
        assertNull(first.getParent());
        assertSame(UnityPlayer.currentActivity.findViewById(android.R.id.content), rootView().getParent());
        // A released React instance manager has no current context.
        assertNull(firstManager.getCurrentReactContext());
        assertEquals(listeners, ((List<?>) ReflectionHelpers.getStaticField(CoreWrapper.class, "mListeners")).size());
    }

    @Test
    public void onViewButtonClickedSendsCoreEvent() throws Exception {
        // Init success comes first, so the button event is sent at once instead of being stored.
        module().onViewInitSuccess(true);
        module().onViewButtonClicked("notice", "ok");
        JSONObject params = new JSONObject(jsEvents("KMS_CORE_VIEW_BUTTON_CLICKED").get(0));
        assertEquals("notice", params.getString("Key"));
        assertEquals("ok", params.getString("BtnKey"));
    }

    @Test
    public void analyticsLogEventWithJsonReachesAnalytics() throws Exception {
        module().analyticsLogEventWithJson("kms_web_open", "{\"page\":\"news\"}");
        assertEquals("news", analytics("kms_web_open").get(0).getJSONObject("properties").getString("page"));
    }

    /** Activity results and intents are driven too, but the stand-in manager drops them unseen. */
    @Test
    public void lifecycleReachesReactInstance() throws Exception {
        // The activity is driven through the controller, and the React instance manager's
        // lifecycle state is checked after each step.
        ReactInstanceManager manager = ReflectionHelpers.getField(WebService.getInstance().mMainView, "mReactInstanceManager");
        controller.pause();
        // A pause moves the manager to BEFORE_RESUME and a resume back to RESUMED.
        assertEquals(LifecycleState.BEFORE_RESUME, manager.getLifecycleState());
        controller.resume();
        assertEquals(LifecycleState.RESUMED, manager.getLifecycleState());
        controller.newIntent(new Intent("open"));
        activity.startActivityForResult(new Intent("pick"), 7);
        shadowOf(activity).receiveResult(new Intent("pick"), Activity.RESULT_OK, new Intent());
        controller.pause().stop().destroy();
        // Destroying the activity brings the manager back to BEFORE_CREATE and clears the
        // context's current activity.
        assertEquals(LifecycleState.BEFORE_CREATE, manager.getLifecycleState());
        assertNull(manager.getCurrentReactContext().getCurrentActivity());
    }

    @Test
    public void eventsAreStoredUntilInitSuccessThenSentOnce() throws Exception {
        // Two opens before init: both events are stored.
        bridge("showWebScene", "https://example.com/1");
        bridge("openWebLink", "https://example.com/2");
        // A false init sends nothing.
        module().onViewInitSuccess(false);
        assertTrue(jsEvents("WEB_NATIVE_SHOW_WEB_SCENE").isEmpty());
        module().onViewInitSuccess(true);
        assertEquals(1, jsEvents("WEB_NATIVE_SHOW_WEB_SCENE").size());
        assertEquals(1, jsEvents("WEB_NATIVE_OPEN_LINK").size());
        // A second init success does not send the stored events again.
        module().onViewInitSuccess(true);
        assertEquals(1, jsEvents("WEB_NATIVE_OPEN_LINK").size());
        bridge("openWebLink", "https://example.com/3");
        // After init, a new open is sent directly and becomes the second OPEN_LINK event.
        assertEquals("https://example.com/3", new JSONObject(jsEvents("WEB_NATIVE_OPEN_LINK").get(1)).getString("URL"));
    }
}

/*
 * Singleton that owns the web MainView and the web JS side's event queue. initWebService builds
 * the view and keeps the activity. Events raised before the JS side reports init are held in the
 * events map, and initSuccessed(true) flushes them. The show and open calls pass straight to the
 * view, and tryCloseView hops to the UI thread before detaching it.
 */
package com.brirenex.kms.web;

import android.app.Activity;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.brirenex.kms.core.CoreWrapper;
import com.brirenex.kms.web.module.WebReactEventModule;
import com.brirenex.kms.web.view.MainView;

import java.util.HashMap;

/**
 * Service for web views: web scene, link and web box, all shown in one React Native web view.
 */
public class WebService {
    private boolean isInitSuccess = false;
    /**
     * Keyed by event name, so a second event with the same name before init replaces the first.
     */
    private HashMap<String, WritableMap> events = new HashMap<String, WritableMap>();
    //MainView
    MainView mMainView;
    //SingleObject
    static WebService mWebService = null;
    //Activity
    private Activity mActivity;

    public static WebService getInstance() {
        if (mWebService == null) {
            mWebService = new WebService();
        }
        return mWebService;
    }

    public void initWebService(Activity activity) {
        // Every call builds a new MainView, dropping the earlier one. mActivity is set only
        // afterwards, so tryCloseView fails before the first init.
        mMainView = new MainView(activity);
        mMainView.initWebBrowserView(activity);
        mActivity = activity;
    }

    public void initSuccessed(boolean isInitSuccessed) {
        // A false value only records the state; stored events stay queued until a later true.
        this.isInitSuccess = isInitSuccessed;
        if (isInitSuccessed) {
            // sendEvents clears the stored events once they are sent.
            WebReactEventModule.sendEvents(getCurrentReactContext(), events);
        }
    }

    public void showWebScene(Activity activity, String url) {
        mMainView.showWebScene(activity, url);
    }

    public void openWebLink(Activity activity, String url) {
        mMainView.openWebLink(activity, url);
    }

    public void showWebBox(Activity activity, String url) {
        // The two nulls fill the view's remaining arguments; the web box is opened with the URL
        // alone.
        mMainView.showWebBox(activity, url, null, null);
    }

    /**
     * A button of the web view was clicked: the other modules' JavaScript is told through a core
     * event carrying the view's key and the button's key.
     */
    public void onViewButtonClicked(String key, String btnKey) {
        HashMap<String, String> params = new HashMap<>();
        params.put("Key", key);
        params.put("BtnKey", btnKey);
        // sendCoreEvent goes to the auth, IAP and web JS sides, including this module's own.
        CoreWrapper.sendCoreEvent("KMS_CORE_VIEW_BUTTON_CLICKED", params);
    }

    /**
     * Called from JavaScript, off the UI thread; the view is detached on the UI thread.
     */
    public void tryCloseView() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mMainView.tryCloseWebBrowserView();
            }
        });
    }

    public ReactContext getCurrentReactContext() {
        // Null before initWebService, so events raised that early are stored rather than emitted.
        if (mMainView == null) {
            return null;
        }
        return mMainView.getCurrentReactContext();
    }

    public boolean isInitSuccess() {
        return isInitSuccess;
    }

    public void setEvent(String eventsName, WritableMap event) {
        this.events.put(eventsName, event);
    }

    public void clearEvents() {
        this.events.clear();
    }
}

/*
 * One interface covers every AppManagerService result. A caller implements all the methods even if
 * it uses only one call, and each call answers through its matching method.
 */
package com.brirenex.kms.appmanager;

import java.util.HashMap;
import java.util.Map;

/**
 * Results of AppManagerService, delivered on the main thread.
 */
public interface AppManagerCallback {
    void onDownloaderCallback(int code, Map<String, Object> data);

    /** data: received bytes per second, as text. */
    void onNetSpeedCallback(int code, String data);

    /**
     * Called when the notice dialog's OK button is pressed.
     */
    void onNoticeConfirmCallback();

    /**
     * Called by the notice dialog's Close button, and also when the dialog is cancelled, for
     * example with back.
     */
    void onCloseClickCallback();

    /** data: "is_success" (a notice was found) and, with a notice, its "title" and "content". */
    void onNoticeInfoCallBack(HashMap<String, Object> data);

    /** dic: "version" holds the newer version; empty when none is newer or none could be read. */
    void onCheckUpdate(HashMap<String, String> dic);
}

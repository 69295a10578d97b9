/*
 * A lazily created singleton that must get its activity through initAppManagerService before any
 * dialog, intent or version call. Both manifest calls go through requestVersionManifest, which
 * fetches on an OkHttp thread and posts the parsed manifest, or null, back through a main-looper
 * handler. checkUpdate compares the manifest version with the installed versionName.
 * doCheckVersionManifest stores the notice and its callback for a later doShowNoticeView. The net
 * speed watcher uses the same handler to run a task that posts itself again every second.
 */
package com.brirenex.kms.appmanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.brirenex.kms.core.CoreWrapper;

import java.io.IOException;
import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Update check and notice, store page, web page, mail and net speed.
 * The latest version and the notice come from the version manifest that the KMS server serves at
 * Host + "/" + Stage + "/version_manifest.json" (Host and Stage from the KMS config):
 * {"version": "1.3.4", "notice": {"title": "...", "content": "..."}}, "notice" left out when
 * there is none. An unreachable server or a malformed manifest means no new version and no notice.
 * Results reach the callbacks on the main thread.
 */
public class AppManagerService {
    private static final String LOG_TAG = "AppManagerService";
    public static final String VERSION_MANIFEST = "version_manifest.json";

    static AppManagerService mAppManagerService = null;
    private Activity mActivity;
    /**
     * One client for all requests, so OkHttp's connection pool and threads are shared between
     * checks.
     */
    private final OkHttpClient mClient = new OkHttpClient();
    /**
     * Everything posted here runs on the main thread: manifest results and net speed ticks alike.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    // The notice of the last manifest read, and who is told of its view's buttons
    private JSONObject mNotice;
    /**
     * Overwritten by every doCheckVersionManifest, so the dialog reports to the most recent
     * caller.
     */
    private AppManagerCallback mNoticeCallback;

    private AppManagerCallback mNetSpeedCallback;
    /**
     * The TrafficStats total at the previous tick; each tick's difference is measured from it.
     */
    private long mLastRxBytes;
    private final Runnable mNetSpeedTask = new Runnable() {
        @Override
        public void run() {
            long rxBytes = TrafficStats.getTotalRxBytes();
            // Over the one-second interval the difference is bytes per second. For example, totals
            // of 5000000 and then 5250000 give 250000; a device that returns -1 (unsupported) on
            // both reads gives 0.
            long speed = rxBytes - mLastRxBytes;
            mLastRxBytes = rxBytes;
            // Posted before the callback, so that a stop from the callback holds.
            handler.postDelayed(this, 1000);
            // The code is always 0, and the speed is sent as decimal text.
            mNetSpeedCallback.onNetSpeedCallback(0, String.valueOf(speed));
        }
    };

    /**
     * Lets requestVersionManifest serve both checkUpdate and doCheckVersionManifest; the listener
     * bodies always run on the main thread.
     */
    private interface ManifestListener {
        /** manifest: null when it could not be read. */
        void onManifest(JSONObject manifest);
    }

    public static AppManagerService getInstance() {
        if (mAppManagerService == null) {
            mAppManagerService = new AppManagerService();
        }
        return mAppManagerService;
    }

    public void initAppManagerService(Activity activity) {
        mActivity = activity;
    }

    /**
     * onCheckUpdate gets {"version": latest} when the manifest's version is newer than the
     * installed one, an empty map otherwise.
     */
    public void checkUpdate(final AppManagerCallback callback) {
        requestVersionManifest(manifest -> {
            HashMap<String, String> dic = new HashMap<>();
            // Example: a manifest version of "1.3.4" against an installed "1.3" gives {"version":
            // "1.3.4"}. A missing "version" becomes "" through optString, and the numeric check in
            // isNewerVersion rejects it.
            if (manifest != null && isNewerVersion(manifest.optString("version"), getInstalledVersion())) {
                dic.put("version", manifest.optString("version"));
            }
            // Called exactly once per checkUpdate, on the main thread, with an empty map on any
            // failure.
            callback.onCheckUpdate(dic);
        });
    }

    /**
     * onNoticeInfoCallBack gets {"is_success": true, "title", "content"} with a notice,
     * {"is_success": false} without.
     */
    public void doCheckVersionManifest(final AppManagerCallback callback) {
        requestVersionManifest(manifest -> {
            // optJSONObject gives null when "notice" is missing or is not an object. A failed read
            // also clears any notice stored earlier.
            mNotice = manifest == null ? null : manifest.optJSONObject("notice");
            mNoticeCallback = callback;
            HashMap<String, Object> data = new HashMap<>();
            // Missing "title" or "content" fields reach the callback as empty strings through
            // optString.
            data.put("is_success", mNotice != null);
            if (mNotice != null) {
                data.put("title", mNotice.optString("title"));
                data.put("content", mNotice.optString("content"));
            }
            callback.onNoticeInfoCallBack(data);
        });
    }

    /** Shows the notice of the last doCheckVersionManifest. */
    public void doShowNoticeView() {
        // Copied into a local, so the buttons report to the callback that was current when the
        // dialog opened, even if a later check replaces mNoticeCallback.
        final AppManagerCallback callback = mNoticeCallback;
        // Needs a notice stored by doCheckVersionManifest, and must be called on the main thread,
        // since it builds and shows a dialog.
        new AlertDialog.Builder(mActivity)
                .setTitle(mNotice.optString("title"))
                .setMessage(mNotice.optString("content"))
                .setPositiveButton(android.R.string.ok, (dialog, which) -> callback.onNoticeConfirmCallback())
                .setNegativeButton("Close", (dialog, which) -> callback.onCloseClickCallback())
                .setOnCancelListener(dialog -> callback.onCloseClickCallback())
                .show();
    }

    public void doShowRemindView(String newVersion) {
        // Update opens the store page and cancel only dismisses; no callback is told of either
        // choice.
        new AlertDialog.Builder(mActivity)
                .setMessage("A new version (" + newVersion + ") is available.")
                .setPositiveButton("Update", (dialog, which) -> openMarket("googleplay"))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Opens the app's page in the store app where one handles market://, the store's web page
     * otherwise. Google Play is the only store this app ships to, whatever the name.
     */
    public void openMarket(String marketName) {
        String packageName = mActivity.getPackageName();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        if (intent.resolveActivity(mActivity.getPackageManager()) == null) {
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
        }
        mActivity.startActivity(intent);
    }

    /** Opens the page. */
    public void sendMessage(String url) {
        // The url is parsed as given, and the system picks the handler from its scheme.
        mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public void sendEmail(String email, String subject, String body) {
        // ACTION_SENDTO with a mailto: URI limits the handlers to mail apps; the subject and body
        // go in as extras.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        mActivity.startActivity(intent);
    }

    /** Reports the bytes received in each second, once a second, until stopWatchNetSpeed. */
    public void startWatchNetSpeed(AppManagerCallback callback) {
        // Removing any pending tick first keeps a second start from running two loops at once; the
        // new callback replaces the old one.
        handler.removeCallbacks(mNetSpeedTask);
        mNetSpeedCallback = callback;
        // A fresh baseline, so the first report counts only bytes received after the start.
        mLastRxBytes = TrafficStats.getTotalRxBytes();
        // The first report comes about a second after the start.
        handler.postDelayed(mNetSpeedTask, 1000);
    }

    public void stopWatchNetSpeed() {
        // Does nothing when no tick is pending; the callback stays set until the next start
        // replaces it.
        handler.removeCallbacks(mNetSpeedTask);
    }

    /**
     * Compares dotted numeric versions part by part, a missing part counting as 0. A version that
     * is not dotted numbers is never newer.
     */
    static boolean isNewerVersion(String version, String installed) {
        // Rejects "", "1.3-beta" and "v2"; only digits joined by single dots pass.
        if (!version.matches("\\d+(\\.\\d+)*")) {
            return false;
        }
        String[] parts = version.split("\\.");
        // installed is not checked by the pattern. Its parts are parsed one at a time as the loop
        // reaches them, so "2.0" against "1.2-debug" returns true at the first part, before the
        // bad part is reached.
        String[] installedParts = installed.split("\\.");
        try {
            for (int i = 0; i < Math.max(parts.length, installedParts.length); i++) {
                // A part too large for an int, such as "99999999999", throws NumberFormatException
                // and the result is false.
                int part = i < parts.length ? Integer.parseInt(parts[i]) : 0;
                int installedPart = i < installedParts.length ? Integer.parseInt(installedParts[i]) : 0;
                if (part != installedPart) {
                    // The first unequal part decides, and the comparison is numeric: "1.10"
                    // against "1.9" compares 10 with 9 and is newer.
                    return part > installedPart;
                }
            }
        } catch (NumberFormatException e) {
            return false;
        }
        // Every part is equal once the shorter version is padded with zeros, for example "1.3.0"
        // against "1.3".
        return false;
    }

    private String getInstalledVersion() {
        try {
            return mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // The empty string makes the first installed part fail to parse, so isNewerVersion
            // reports no update.
            return "";
        }
    }

    /** Reads the manifest off the main thread and hands it, or null, to the listener on the main thread. */
    private void requestVersionManifest(final ManifestListener listener) {
        HashMap<String, String> config = CoreWrapper.getKmsConfig();
        // HttpUrl.parse returns null when Host lacks an http or https scheme, including a missing
        // Host that concatenates as "null".
        HttpUrl url = HttpUrl.parse(config.get("Host") + "/" + config.get("Stage") + "/" + VERSION_MANIFEST);
        if (url == null) {
            Log.e(LOG_TAG, "no valid Host in the KMS config");
            // Posted instead of called directly, so the listener always runs on the main thread
            // and after this method returns, as on the network path.
            handler.post(() -> listener.onManifest(null));
            return;
        }
        mClient.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(LOG_TAG, "cannot read " + url, e);
                // Covers connection errors, timeouts and cancellation; the listener still gets
                // exactly one call.
                handler.post(() -> listener.onManifest(null));
            }

            @Override
            public void onResponse(Call call, Response response) {
                JSONObject manifest = null;
                try {
                    // string() reads and closes the body, so the response is released on both the
                    // success path and the error path.
                    String body = response.body().string();
                    if (response.isSuccessful()) {
                        // A body that is a JSON array or plain text throws JSONException and
                        // leaves the manifest null.
                        manifest = new JSONObject(body);
                    } else {
                        Log.e(LOG_TAG, "cannot read " + url + ": HTTP " + response.code());
                    }
                } catch (IOException | JSONException e) {
                    Log.e(LOG_TAG, "malformed " + url, e);
                }
                final JSONObject result = manifest;
                // onResponse runs on an OkHttp thread, so the result is posted over to the main
                // thread.
                handler.post(() -> listener.onManifest(result));
            }
        });
    }
}

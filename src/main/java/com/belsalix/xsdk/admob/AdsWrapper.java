/*
 * A lazily created singleton. initSDK stores the activity and, on Android P or later, schedules a
 * read of the display cutout's top safe inset into notchheight; showMsg shows a toast only in
 * debug. Because the inset is read in a post, notchheight stays 0 until the decor view has run
 * that runnable. It also stays 0 below P, or when no insets or no cutout are reported.
 */
package com.belsalix.xsdk.admob;

import android.app.Activity;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;
import android.widget.Toast;


import java.util.Hashtable;

/**
 * Admob SDK 初始化，保存Activity和刘海高度
 */
public class AdsWrapper {

    private static AdsWrapper mInstance = null;

    private Activity mActivity = null;

    /**
     * 刘海高度（像素），顶部banner下移这个距离；无刘海时为0
     */
    public int notchheight = 0;

    public static AdsWrapper getInstance() {
        if (mInstance == null) {
            mInstance = new AdsWrapper();
        }
        return mInstance;
    }

    public void initSDK(Activity activity, AdsAdapter adsAdapter, Hashtable<String, String> devInfo) {
        mActivity = activity;
        // The cutout is known only once the decor view is attached, so it is read in a post.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            final View decorView = mActivity.getWindow().getDecorView();
            decorView.post(new Runnable() {
                @Override
                public void run() {
                    // getRootWindowInsets is null while the view is detached, so a post that runs
                    // early leaves notchheight unchanged.
                    WindowInsets insets = decorView.getRootWindowInsets();
                    if (insets != null) {
                        DisplayCutout cutout = insets.getDisplayCutout();
                        if (cutout != null) {
                            notchheight = cutout.getSafeInsetTop();
                        }
                    }
                }
            });
        }
    }

    public void showMsg(String msg, boolean isDebug) {
        if (isDebug) {
            // The toast uses the activity that initSDK stored.
            Toast.makeText(mActivity, msg, Toast.LENGTH_SHORT).show();
        }
    }
}

/*
 * Sends this adapter's show and hide calls to the shared BannerWrapper singleton; showing passes
 * along the activity, this adapter, the config and the debug flag.
 */
package com.belsalix.xsdk.admob.banner;

import android.content.Context;

import com.belsalix.xsdk.admob.AdmobAdapter;

import java.util.Hashtable;

/**
 * banner广告，一个实例id对应一个adapter，展示和关闭交给BannerWrapper
 */
public class BannerAdapter extends AdmobAdapter {
    public BannerAdapter(Context context) {
        super(context);
    }

    @Override
    public void showAds(int adsType, Hashtable<String, String> config) {
        BannerWrapper.getInstance().initBanner(mActivity, this, config, isDebug);
    }

    @Override
    public void hideAds() {
        BannerWrapper.getInstance().CloseBanner();
    }
}

/*
 * Routes JSON ad requests to the ads plugin returned by AgentManger, and turns result codes into
 * caller callbacks, analytics events and user properties. showAd parses the request, stores the
 * caller's AdCallback under the instance id, records ad_id and ad_scene, then dispatches by adType
 * to a load, show or close helper. onVideoResult collects results. It forwards each code to the
 * stored callback and logs an event through onAdsLogEvent. On codes 30 and 32 it starts or stops a
 * one-second counter that is reported as total ad time, which onStop and onRestart pause and
 * resume. Interstitials and reward videos must be loaded before they are shown, because showing
 * uses the plugin that the matching load stored in hashAds.
 */
package com.brirenex.kms.ads;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.belsalix.xsdk.AgentManger;
import com.belsalix.xsdk.InterfaceAds;
import com.belsalix.xsdk.PluginWrapper;
import com.brirenex.kms.bridge.AnalyticsBridgeHelper;
import com.brirenex.kms.bridge.SDKWrapper;

import java.util.HashMap;
import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lazily created singleton whose fields are shared by every request, so each new request
 * overwrites ad_id, ad_scene and the per-type plugin fields.
 */
public class AdService {
    static AdService mAdsService;
    /**
     * key为广告实例id，value为调用方callback
     */
    HashMap<String,AdCallback> hashCallBack = new HashMap<>();
    /**
     * key为广告实例id，value为对应的广告插件
     */
    HashMap<String,InterfaceAds> hashAds = new HashMap<>();
    /**
     * 本次展示广告的广告id
     */
    String ad_id = "";
    /**
     * 广告的场景id
     */
    String ad_scene = "";
    /**
     * 广告界面打开时间计时器，单位（秒）
     */
    int showTime = 0;
    /**
     * 广告是否正在展示
     */
    boolean isShowAds=false;
    /**
     * 广告计时器是否进行
     */
    boolean isTimer=false;
    /**
     * Analytics instance id per ad type, keyed by "banner", "interstitial" or "rewardVideo" and
     * read by onAdsLogEvent; splash requests never set one.
     */
    private Hashtable<String,String> adsInstanceId = new Hashtable<String, String>();

    /**
     * Plugin references last fetched for each type; closeBanner relies on mBannerAds from an
     * earlier showBanner, and showRewardVideo on mVideoAds from an earlier loadRewardVideo.
     */
    InterfaceAds mBannerAds;
    InterfaceAds mInterAds;
    InterfaceAds mVideoAds;
    /**
     * 广告是否完全展示
     */
    boolean isfullshow = false;
    /**
     * Set to the current time in milliseconds when code 30 is logged.
     */
    long videoBeginTime = 0;
    long videoEndTime = 0;

    /**
     * Not synchronized; the first caller creates the instance and later callers share it.
     */
    public static AdService getInstance() {
        if (mAdsService == null)
            mAdsService = new AdService();
        return mAdsService;
    }

    public void initAdService(Activity context) {
        initXsdkAdCallback();
    }

    public void initXsdkAdCallback() {
        PluginWrapper.addCallback(new XsdkAdCallback());
    }

    public void onResume() {
    }

    public void onRestart() {
        /**
         * 后台返回，还继续展示还继续计时
         */
        if (isShowAds) {
            // Only the flag changes; the thread from startTimer keeps running while isShowAds is
            // true, so counting resumes on its next tick.
            isTimer=true;
        }
    }

    public void onPause() {
    }

    public void onStop() {
        /**
         * 切换到后台的时候广告页面暂停计时
         */
        if (isShowAds) {
            // Clearing isTimer does not end the timer thread; it keeps waking each second but
            // skips the increment until onRestart sets the flag again.
            isTimer=false;
        }
    }

    public void onDestroy() {
    }

    /**
     * 启动计时器线程
     * @return 无
     */
    private void startTimer() {
        // Each call starts a new thread, which exits on the first tick after isShowAds turns
        // false, as onVideoResult does on code 32.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        // Sleeping before checking counts whole seconds: ticks at 1s and 2s add
                        // one each, an ad closed at 2.5s is seen at the 3s tick, and showTime ends
                        // at 2.
                        Thread.sleep(1000);
                        if(!isShowAds){
                            break;
                        }
                        if(isTimer){
                            showTime=showTime+1;
                        }
                    }
                } catch (InterruptedException e) {
                    // An interrupt ends the loop and is only logged, so counting stops for that
                    // thread.
                    Log.e("AdService",e.toString());
                }
            }
        }).start();
    }

    /**
     * 展示广告入口方法。
     * @param context 程序运行上下文
     * @param adjson  包含adType、extra、instanceid、adId，可选adScene；插屏和视频extra为"0"时加载，否则展示；banner的extra为"2"时关闭
     * @param back    举例，当为视频时，展示回调为30，关闭回调为32，刷新预加载回调为36
     * @return 无
     */
    public void showAd(Activity context,String adjson,AdCallback back) {
        System.out.println("java: adjson"+adjson);
        try {
            // A missing adType, extra or instanceid key throws JSONException. The caller then gets
            // code 1 under "unknown", as for an empty adType.
            JSONObject json = new JSONObject(adjson);
            String adType = json.getString("adType");
            if(adType.equals("")){
                System.out.println("java: adType is null");
                // The callback is stored under "unknown" so that onVideoResult can find it and
                // deliver code 1 to this caller.
                hashCallBack.put("unknown",back);
                onVideoResult("unknown",1,"adType is null");
                return;
            }
            String extra = json.getString("extra");
            String instanceid = json.getString("instanceid");
            // An empty instanceid falls back to the adType, so requests of one type without ids
            // share one callback and one hashAds entry.
            if(instanceid.equals("")){
                instanceid=adType;
            }
            // Stored before the adId check so that the code-1 error for a missing adId still
            // reaches this caller.
            hashCallBack.put(instanceid,back);
            String adCode;
            if(json.has("adId")){
                adCode = json.getString("adId");
            }else{
                // Returns before ad_id is updated, so the event logged for this code carries the
                // previous request's ad_id.
                onVideoResult(instanceid,1,"adId is null");
                return;
            }
            // Without adScene, ad_scene keeps the scene of the previous request.
            if(json.has("adScene")){
                ad_scene = json.getString("adScene");
            }
            ad_id=adCode;
            // An adType that matches no case does nothing, and the caller gets no callback.
            switch (adType){
                case "interstitial":
                    if(extra.equals("0")) {
                        loadInterstitial(context, adCode,instanceid);
                    }else{
                        showInterstitial(context, adCode,instanceid);
                    }
                    break;
                // Splash ignores extra and always shows.
                case "splash":
                    showSplash(context,adCode,instanceid);
                    break;
                case "rewardVideo":
                    if(extra.equals("0")) {
                        loadRewardVideo(context, adCode,instanceid);
                    }else{
                        showRewardVideo(context, adCode,instanceid);
                    }
                    break;
                case "banner":
                    showBanner(context, adCode,extra,instanceid);
                    break;
                default:
                    break;
            }
        } catch (JSONException e) {
            System.out.println(e.getMessage());
            e.printStackTrace();
            hashCallBack.put("unknown",back);
            onVideoResult("unknown",1,e.getMessage());
        }
    }
    /**
     * 展示 banner，extra为"2"时关闭banner，为"1"时bannerposition为1，否则为0
     *
     * @param bannerCode
     */
    private void showBanner (Activity context, String bannerCode, String extra,String instanceid){
        if(extra.equals("2")){
            // Closing uses mBannerAds from an earlier showBanner; if none was fetched, nothing
            // happens.
            closeBanner(context,bannerCode,instanceid);
            return;
        }
        mBannerAds = AgentManger.getInstance().getAdsPlugin();
        // The analytics instance id is the last 17 characters of the ad code with any "/" removed,
        // followed by the current time in milliseconds. If the code ends in "ab/cdefghijklmnop",
        // this gives "abcdefghijklmnop" plus the timestamp. A shorter code is used whole.
        String uuid = bannerCode.substring(Math.max(0, bannerCode.length()-17)).replace("/","")+System.currentTimeMillis();
        // Every banner show replaces the banner analytics id, so later banner events are logged
        // under the newest one.
        adsInstanceId.put("banner",uuid);
        if (mBannerAds != null) {
            mBannerAds.setDebugMode(SDKWrapper.getInstance().getDebug());
            Hashtable<String, String> info = new Hashtable<>();
            info.put("bannerId", bannerCode);
            // showAd never passes an empty instanceid because it substitutes the adType, but the
            // check keeps the key out of info if another caller does.
            if(!instanceid.equals("")){
                info.put("instanceId", instanceid);
            }
            // Only "1" selects position 1; any other extra, including "0", selects 0.
            if(extra.equals("1")){
                info.put("bannerposition", "1");
            }else{
                info.put("bannerposition", "0");
            }
            mBannerAds.showAds(2, info);
        }
    }

    /**
     * 加载 插屏
     * @param interCode
     */
    private void loadInterstitial (Activity context, String interCode,String instanceid){
        mInterAds = AgentManger.getInstance().getAdsPlugin();
        // Every load makes a new analytics id, so the load's events and the later show's events
        // share it.
        String uuid = interCode.substring(Math.max(0, interCode.length()-17)).replace("/","")+System.currentTimeMillis();
        adsInstanceId.put("interstitial",uuid);
        if (mInterAds != null) {
            mInterAds.setDebugMode(SDKWrapper.getInstance().getDebug());
            // The plugin is kept under this instance id; showInterstitial shows only when such an
            // entry exists.
            hashAds.put(instanceid,mInterAds);
            Hashtable<String, String> info = new Hashtable<String, String>();
            info.put("interstitialId", interCode);
            if(!instanceid.equals("")){
                info.put("instanceId", instanceid);
            }
            hashAds.get(instanceid).preloadAds(3, info);
        }
    }

    /**
     * 展示 插屏
     */
    private void showInterstitial (Activity context, String interCode,String instanceid){
        mInterAds = AgentManger.getInstance().getAdsPlugin();
        // A new id is made only if no load made one, so a show after a load is logged under the
        // load's id.
        if(!adsInstanceId.containsKey("interstitial")) {
            String uuid = interCode.substring(Math.max(0, interCode.length()-17)).replace("/","")+System.currentTimeMillis();
            adsInstanceId.put("interstitial", uuid);
        }
        if (mInterAds != null) {
            mInterAds.setDebugMode(SDKWrapper.getInstance().getDebug());
            Hashtable<String, String> info = new Hashtable<String, String>();
            info.put("interstitialId", interCode);
            if(!instanceid.equals("")){
                info.put("instanceId", instanceid);
            }
            // Without an earlier load for this instance id nothing is shown and no callback is
            // made.
            if(hashAds.get(instanceid)!= null) {
                hashAds.get(instanceid).showAds(3, info);
            }
        }
    }

    /**
     * 展示开屏
     */

    private void showSplash(Activity context, String video,String instanceid) {
        // Splash uses a local plugin reference and records no analytics instance id, and its
        // events are logged without kms_ad_instance_id.
        InterfaceAds mXSAds = AgentManger.getInstance().getAdsPlugin();
        if(mXSAds!= null) {
            mXSAds.setDebugMode(SDKWrapper.getInstance().getDebug());
            Hashtable<String, String> info = new Hashtable<String, String>();
            info.put("splashId", video);
            if(!instanceid.equals("")){
                info.put("instanceId", instanceid);
            }
            mXSAds.showAds(1, info);
        }
    }

    /**
     * 加载视频
     * 插件不可用时回调调用方，code为33
     */
    private void loadRewardVideo(Activity context, String videoCode,String instanceid) {
        mVideoAds = AgentManger.getInstance().getAdsPlugin();
        String uuid = videoCode.substring(Math.max(0, videoCode.length()-17)).replace("/","")+System.currentTimeMillis();
        adsInstanceId.put("rewardVideo",uuid);
        if (mVideoAds != null) {
            mVideoAds.setDebugMode(SDKWrapper.getInstance().getDebug());
            hashAds.put(instanceid,mVideoAds);
            Hashtable<String, String> info = new Hashtable<String, String>();
            info.put("rewardVideoId", videoCode);
            if(!instanceid.equals("")){
                info.put("instanceId", instanceid);
            }
            hashAds.get(instanceid).preloadAds(7, info);
        } else {
            System.out.println("java: mVideoAds == null");
            // Code 33 reaches onAdsLogEvent as a failed kms_preload_ad with error id 12 and this
            // message.
            onVideoResult(instanceid,33,"AdPlugin initFailed");
        }
    }

    /**
     * 关闭 Banner
     */
    private void closeBanner(Activity context, String videoCode,String instanceid) {
        if (mBannerAds != null) {
            // The instance id given here is the one showBanner placed in info as "instanceId".
            mBannerAds.hideAds(instanceid);
        }
    }

    /**
     * 展示视频
     * 未加载视频时提示先加载
     */
    private void showRewardVideo(Activity context, String videoCode,String instanceid) {
        // Kept only when a load has not already set the id, as in showInterstitial.
        if(!adsInstanceId.containsKey("rewardVideo")) {
            String uuid = videoCode.substring(Math.max(0, videoCode.length()-17)).replace("/","")+System.currentTimeMillis();
            adsInstanceId.put("rewardVideo", uuid);
        }
        // mVideoAds is set only by loadRewardVideo, so a show with no load in this process reaches
        // the toast; if it is set but this instance id was never loaded, nothing happens.
        if (mVideoAds != null) {
            mVideoAds.setDebugMode(SDKWrapper.getInstance().getDebug());
            Hashtable<String, String> info = new Hashtable<String, String>();
            info.put("rewardVideoId", videoCode);
            if(!instanceid.equals("")){
                info.put("instanceId", instanceid);
            }
            if(hashAds.get(instanceid)!= null) {
                hashAds.get(instanceid).showAds(7,info);
            }
        } else {
            Toast.makeText(context,"请先加载视频广告",Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * 广告侧回调事件处理。
     * @param code 回调结果code，例如code为30为视频展示成功
     * @param msg  返回的提示信息
     * @return 无
     */
    public void onVideoResult(String instanceid,int code, String msg) {
        // Callbacks stay in hashCallBack after use, so every later result for the same id reaches
        // the same caller.
        if(hashCallBack.get(instanceid)!= null) {
            hashCallBack.get(instanceid).onVideoResult(instanceid,code,msg);
        }
        /**
         * 广告埋点需要
         */
        onAdsLogEvent(code,msg);
        try {
            JSONObject json = new JSONObject();
            // On show success the counter restarts from zero in a new timer thread, and
            // total_ad_num is sent as 1 for the property layer to add.
            if(code==30){
                isShowAds=true;
                isTimer=true;
                showTime=0;
                startTimer();
                json.put("total_ad_num",1);
                setUserProperties("user_add",json.toString());
            }
            /**
             * 广告界面返回事件
             */
            if(code==32){
                isShowAds=false;
                isTimer=false;
                // Read before resetting: an ad counted for 5 seconds sends {"total_ad_time":5}
                // under "user_add".
                int currentShowTime = showTime;
                showTime=0;
                json.put("total_ad_time",currentShowTime);
                setUserProperties("user_add",json.toString());
            }
        }catch(JSONException e){
            e.printStackTrace();
        }
    }
    /**
     * Wraps the data as a string field, e.g.
     * {"xsdkName":"","eventType":"user_add","eventParam":"{\"total_ad_num\":1}"}.
     */
    private  void setUserProperties(String action,String eventData){
        JSONObject sendJson = new JSONObject();
        try {
            sendJson.put("xsdkName","");
            sendJson.put("eventType",action);
            sendJson.put("eventParam",eventData);
            AnalyticsBridgeHelper.setUserProperties(sendJson.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
    /**
     * 按回调code上报广告埋点：10-19为banner，20-29为插屏，30-39为激励视频，50-59为开屏
     */
    private void onAdsLogEvent(int code,String message){
        // One event is sent per call; a code outside the four ranges, or an unlisted code inside
        // one, such as 34 or 15, still sends an event with only kms_ad_id and kms_ad_scenes and no
        // eventType.
        try {
            JSONObject sendJson = new JSONObject();
            JSONObject params = new JSONObject();
            sendJson.put("xsdkName","");
            params.put("kms_ad_id",ad_id);
            params.put("kms_ad_scenes",ad_scene);
            if(code<20&&code>=10){
                params.put("kms_ad_type", "banner");
                // The id comes from the latest banner show, or null if none happened.
                params.put("kms_ad_instance_id",adsInstanceId.get("banner"));
                switch (code){
                    case 10:
                        sendJson.put("eventType","kms_show_ad");
                        params.put("kms_is_success",true);
                        break;
                    case 11:
                        sendJson.put("eventType","kms_click_ad");
                        break;
                    case 12:
                        sendJson.put("eventType","kms_show_ad");
                        params.put("kms_is_success",false);
                        // Banner, interstitial and reward video failures all report error id 12;
                        // splash uses 53 and 55.
                        params.put("kms_error_id",12);
                        params.put("kms_error_reason",message);
                        break;
                    case 13:
                        sendJson.put("eventType","kms_preload_ad");
                        params.put("kms_is_success",true);
                        break;
                    case 14:
                        sendJson.put("eventType","kms_close_ad");
                        // A banner close always reports full display.
                        params.put("kms_is_fully_display",true);
                        break;
                }
            }
            if(code<30&&code>=20){
                params.put("kms_ad_type", "interstitial");
                // The id is the one made by the latest interstitial load, or by a show without a
                // load.
                params.put("kms_ad_instance_id",adsInstanceId.get("interstitial"));
                switch (code){
                    case 20:
                        sendJson .put("eventType","kms_show_ad");
                        params.put("kms_is_success",true);
                        break;
                    case 21:
                        sendJson .put("eventType","kms_click_ad");
                        break;
                    case 22:
                        sendJson.put("eventType","kms_show_ad");
                        params.put("kms_is_success",false);
                        params.put("kms_error_id",12);
                        params.put("kms_error_reason",message);
                        break;
                    case 23:
                        sendJson.put("eventType","kms_close_ad");
                        params.put("kms_is_fully_display",true);
                        break;
                    case 24:
                        sendJson.put("eventType","kms_preload_ad");
                        params.put("kms_is_success",false);
                        params.put("kms_error_id",12);
                        params.put("kms_error_reason",message);
                        break;
                    case 25:
                        sendJson.put("eventType","kms_preload_ad");
                        params.put("kms_is_success",true);
                        break;
                }
            }
            if(code<40&&code>=30){
                params.put("kms_ad_type", "rewardVideo");
                params.put("kms_ad_instance_id",adsInstanceId.get("rewardVideo"));
                switch (code){
                    case 30:
                        sendJson.put("eventType","kms_show_ad");
                        params.put("kms_is_success",true);
                        // Show success stamps the start time alongside the show event.
                        videoBeginTime=System.currentTimeMillis();
                        break;
                    case 31:
                        sendJson.put("eventType","kms_click_ad");
                        break;
                    case 32:
                        sendJson.put("eventType","kms_close_ad");
                        // isfullshow reflects whether code 35 arrived after the last 34; it is not
                        // reset on close.
                        if(!isfullshow){
                            params.put("kms_is_fully_display",false);
                        }else{
                            params.put("kms_is_fully_display",true);
                        }
                        break;
                    case 33:
                        sendJson.put("eventType","kms_preload_ad");
                        params.put("kms_is_success",false);
                        params.put("kms_error_id",12);
                        params.put("kms_error_reason",message);
                        break;
                    case 34:
                        // Code 34 only clears the flag; the event sent for it has no eventType.
                        isfullshow=false;
                        break;
                    case 35:
                        isfullshow=true;
                        sendJson.put("eventType","kms_fully_display_ad");
                        break;
                    case 36:
                        sendJson.put("eventType","kms_preload_ad");
                        params.put("kms_is_success",true);
                        break;
                }
            }
            // Splash events carry no kms_ad_instance_id.
            if(code<60&&code>=50){
                params.put("kms_ad_type", "splash");
                switch (code){
                    case 50:
                        sendJson.put("eventType","kms_show_ad");
                        params.put("kms_is_success",true);
                        break;
                    case 51:
                        sendJson.put("eventType","kms_click_ad");
                        break;
                    case 52:
                        sendJson.put("eventType","kms_close_ad");
                        params.put("kms_is_fully_display",false);
                        break;
                    case 53:
                        sendJson.put("eventType","kms_show_ad");
                        params.put("kms_is_success",false);
                        params.put("kms_error_id",53);
                        params.put("kms_error_reason",message);
                        break;
                    case 54:
                        sendJson.put("eventType","kms_show_ad");
                        params.put("kms_is_success",false);
                        params.put("kms_error_id",55);
                        params.put("kms_error_reason","ads timeout");
                        break;
                    case 55:
                        sendJson.put("eventType","kms_preload_ad");
                        params.put("kms_is_success",false);
                        params.put("kms_error_id",55);
                        params.put("kms_error_reason","no ads");
                        break;
                    case 56:
                        sendJson.put("eventType","kms_close_ad");
                        params.put("kms_is_fully_display",true);
                        break;
                }
            }
            // params is nested as a JSON string, not as an object.
            sendJson.put("eventParam",params.toString());
            Log.d("unity_bridge", "onAdsLogEvent: "+sendJson.toString());

            // Sent whether or not a case above set eventType.
            AnalyticsBridgeHelper.logEvent(sendJson.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}

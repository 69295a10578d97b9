/*
 * Adapts the plugin analytics interface onto the ThinkingData Android SDK. The constructor stores
 * the context as an Activity, records the adapter in mInstance and runs configDeveloperInfo. That
 * method takes the main SDK instance from AnalyticsWrapper, registers a dynamic super-properties
 * tracker backed by jDynamic, pushes app info and default properties as super properties, and
 * tracks an initialization event. Many calls come in two forms: one aimed at the main instance,
 * which does nothing while that instance is null, and one taking an instance name looked up in
 * mThinkingDataTable, which setNewInstance fills. Event methods share one rule: a "track_update"
 * property is removed and used as the ID of an updatable event.
 */
package com.belsalix.xsdk.thinkingdata;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import cn.thinkingdata.android.TDConfig;
import cn.thinkingdata.android.TDUpdatableEvent;
import cn.thinkingdata.android.ThinkingAnalyticsSDK;

import com.belsalix.xsdk.AnalyticsEventId;
import com.belsalix.xsdk.InterfaceAnalytics;
import com.belsalix.xsdk.PluginHelper;
import com.belsalix.xsdk.PluginWrapper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsAdapter implements InterfaceAnalytics
{
	/**
	 * Each constructed adapter overwrites this, so it refers to the most recently created one.
	 */
	static AnalyticsAdapter mInstance = null;
	Activity mActivity = null;
	static String LOG_TAG = "ThinkingData.AnalyticsAdapter";
	ThinkingAnalyticsSDK mThinkingData;
	/**
	 * Named secondary SDK instances, filled only by setNewInstance; login and logout reach all of
	 * them, while instance-aware methods look one up by name and do nothing if it is missing.
	 */
	Hashtable<String,ThinkingAnalyticsSDK> mThinkingDataTable= new Hashtable<String, ThinkingAnalyticsSDK>();
	/**
	 * Cached distinct ID, read during configuration; getDistinctId refreshes it from the SDK only
	 * while it is empty.
	 */
	String distinct_id = "";
	String plugin_version = "0.0.2";
	String plugin_name = "thinkingdata";
    /**
     * Mutable object returned by the dynamic super-properties tracker; the shared and dynamic
     * property setters merge into it, and a later put replaces an earlier value for the same key.
     */
    JSONObject jDynamic = new JSONObject();
	public AnalyticsAdapter(Context context)
	{
		// The cast throws ClassCastException if the context is not an Activity; setNewInstance
		// later hands this Activity to TDConfig.
		mActivity = (Activity)context;
		mInstance = this;
		// Configuration runs inside the constructor, so AnalyticsWrapper must already hold a
		// ThinkingData instance, because the distinct ID is read from it below without a null
		// check.
		configDeveloperInfo(PluginWrapper.getDeveloperInfo());
	}
	public boolean isValid()
	{
		return false;
	}
	@Override
	public void configDeveloperInfo(Hashtable<String, String> devInfo) {

		mThinkingData = AnalyticsWrapper.getInstance().getThinkingData();
		distinct_id = mThinkingData.getDistinctId();
//设置动态公共属性
        mThinkingData.setDynamicSuperPropertiesTracker(new ThinkingAnalyticsSDK.DynamicSuperPropertiesTracker() {
            @Override
            public JSONObject getDynamicSuperProperties() {
                    return jDynamic;
            }
        });
		// Developer-info keys are renamed to property names, e.g. AppId becomes app_id and AppSpm
		// becomes spm; keys that are absent are skipped.
		Hashtable<String,Object> spp=new Hashtable<String ,Object>();
		if(devInfo.containsKey("AppId"))
		{
			spp.put("app_id",devInfo.get("AppId"));
		}
		if(devInfo.containsKey("Area"))
		{
			spp.put("area",devInfo.get("Area"));
		}
		if(devInfo.containsKey("AppType"))
		{
			spp.put("app_type",devInfo.get("AppType"));
		}
		if(devInfo.containsKey("AppName"))
		{
			spp.put("app_name",devInfo.get("AppName"));
		}
		if(devInfo.containsKey("AppSpm"))
		{
			spp.put("spm",devInfo.get("AppSpm"));
		}
		//得到默认属性值
		if(DefaultProperties.getDefaultProperties() != null)
		{
			if(!DefaultProperties.getDefaultProperties().isEmpty())
			{
				Hashtable<String, Object> dp = DefaultProperties.getDefaultProperties();
				for (String key : dp.keySet()) {
					spp.put(key, dp.get(key));
				}
			}
		}
		// 设置公共属性
		if (!spp.isEmpty()) {
			setSuperProperties(spp);
		}
		// The initialization event goes through the main instance with the plugin name and
		// version; any failure is only logged.
		try {
			JSONObject j = new JSONObject();
			j.put("kms_module", plugin_name);
			j.put("kms_version", plugin_version);
			j.put("kms_is_success", true);
			logEventWithJsonString("kms_initialization_end", j.toString());
		} catch (Exception e) {
			Log.d(LOG_TAG, e.toString());
		}
	}
	@Override
	public void setDebugMode(boolean isDebugMode) {
		
	}
	@Override
	public void setCaptureUncaughtException(boolean isEnabled) {

	}
	@Override
	public void startSession(String gameServer)
	{
		
	}
	@Override
	public void stopSession()
	{
		
	}
	@Override
	public void setSessionContinueMillis(int millis)
	{
		
	}
	/**
	 * Builds a separate SDK instance for another app ID and server URL and stores it under the
	 * given name; reusing a name replaces the earlier entry in the table.
	 */
	public void setNewInstance(String instance, String Appid, String url)
    {
		TDConfig mConfig = TDConfig.getInstance(mActivity, Appid, url);
        ThinkingAnalyticsSDK ta = ThinkingAnalyticsSDK.sharedInstance(mConfig);
		mThinkingDataTable.put(instance,ta);
    }
	
	@SuppressWarnings("unchecked")
	@Override
	@Deprecated
	public void setDefaultProperties(Hashtable<String, String> defaultProperties) {
		if(mThinkingData != null)
		{
			// The whole map is sent as super properties; nothing happens while the main instance
			// is null.
			JSONObject jsonObject = new JSONObject(defaultProperties);
			mThinkingData.setSuperProperties(jsonObject);
		}
	}

	@Override
	@Deprecated
	public void logEvent(String eventName, Hashtable<String, String> paramMap, int defaultParams) {
	}

	@SuppressWarnings("unchecked")
	public void setUserInfo(Hashtable<String, String> userInfo)
	{
	}

	public String getDistinctId()
	{
		// With a main instance, each call also tracks kms_ta_get_ta_distinct_id carrying the ID,
		// so reading the ID always emits an event; without it the cached value is returned
		// unchanged.
		if (mThinkingData != null) {
			if(distinct_id.equals("")) distinct_id = mThinkingData.getDistinctId();
			try {
				JSONObject j = new JSONObject();
				j.put("ta_distinct_id", distinct_id);
				logEventWithJsonString("kms_ta_get_ta_distinct_id", j.toString());
			} catch (Exception e) {
				Log.d(LOG_TAG, e.toString());
			}
		return distinct_id;
		} else {
			return distinct_id;
		}
	}

	@Override
	public void login(String accountID) {
		if (mThinkingData != null) {
			mThinkingData.login(accountID);
		}
		// Every named instance logs in with the same account ID, and each also gets
		// enableThirdPartySharing with 4, which the main instance does not receive.
		if (!mThinkingDataTable.isEmpty() && mThinkingDataTable.size()>0) {
			Iterator it = mThinkingDataTable.keySet().iterator();
			while(it.hasNext()){
				Object key = it.next();
				ThinkingAnalyticsSDK ts = mThinkingDataTable.get(key);
				if(ts!=null){
					ts.login(accountID);
					ts.enableThirdPartySharing(4);
				}
			}
		}
	}
	public void logout()
	{
		if (mThinkingData != null) {
			mThinkingData.logout();
		}
		// Logout mirrors login across the main instance and every named instance, without the
		// sharing call.
		if (!mThinkingDataTable.isEmpty() && mThinkingDataTable.size()>0) {
			Iterator it = mThinkingDataTable.keySet().iterator();
			while(it.hasNext()){
				Object key = it.next();
				ThinkingAnalyticsSDK ts = mThinkingDataTable.get(key);
				if(ts!=null){
					ts.logout();
				}
			}
		}
	}
	@SuppressWarnings("unchecked")
	public void logError(String paramString1, String paramString2)
	{
	}
	@SuppressWarnings("unchecked")
	@Deprecated
	public void purchaseLogEvent(String argString, Hashtable<String,String> event)
	{
	}
	@SuppressWarnings("unchecked")
	@Deprecated
	public void purchaseLogEvent(Hashtable<String,String>not_in_use)
	{
	}
	public void logEvent(String instance, String event_name)
	{
		// A null or empty instance name returns at once; an unknown name finds no entry and also
		// tracks nothing.
		if (!(instance != null && !instance.isEmpty())) {
			return;
		}
		ThinkingAnalyticsSDK ta = mThinkingDataTable.get(instance);
		if (ta != null) {
			ta.track(event_name);
		}
	}
	@SuppressWarnings("unchecked")
	public void logEvent(String instance, String event_name, Hashtable<String, String> paramMap)
	{
		if (!(instance != null && !instance.isEmpty())) {
			return;
		}
		ThinkingAnalyticsSDK ta = mThinkingDataTable.get(instance);
		if (ta != null) {
		try{
			// Example: {"track_update":"u1","level":"3"} tracks an updatable event with ID u1 and
			// properties {"level":"3"}; without that key all entries are sent as plain properties.
			JSONObject j = new JSONObject(paramMap);
				if(j.has("track_update")){
					String trackUpdate = j.get("track_update").toString();
					j.remove("track_update");
					ta.track(new TDUpdatableEvent(
							event_name, // 更新事件的事件名称
							j, // 属性
							trackUpdate // 可更新事件的 ID
					));
				}else{
					ta.track(event_name,j);
				}
		} catch (Exception e) {
			// Failures are logged with an empty tag and the event is dropped.
			Log.e("",e.toString());
		}
		}
	}

	@SuppressWarnings("unchecked")
	public void reportLogEvent(String event_name, Hashtable<String, Object> paramMap){
		if (mThinkingData != null) {

		try{
			// Same track_update rule on the main instance, with values of any type; failures go to
			// logE with LOG_TAG passed as the message.
			JSONObject j = new JSONObject(paramMap);
			if(j.has("track_update")){
				String trackUpdate = j.get("track_update").toString();
				j.remove("track_update");
				mThinkingData.track(new TDUpdatableEvent(
						event_name, // 更新事件的事件名称
						j, // 属性
						trackUpdate // 可更新事件的 ID
				));
			}else{
				mThinkingData.track(event_name,j);
			}
	} catch (Exception e) {
		logE(LOG_TAG, e);
	}
		}

	}
	@SuppressWarnings("unchecked")
	public void reportLogEvent(String eventName, Hashtable<String,Object> paramMap, int paramInt)
	{

	}
	@SuppressWarnings("unchecked")
	public void reportPurchaseEvent(String event, Hashtable<String,Object> prop)
	{

	}
	@SuppressWarnings("unchecked")
	public void reportPurchaseEvent(Hashtable<String,Object> not_in_use)
	{
	}

	/**
	 * Plain event on the main instance with no properties of its own; super and dynamic properties
	 * still apply.
	 */
	public void logEvent(String eventName)
	{
		if (mThinkingData != null) {
		mThinkingData.track(eventName);
		}
	}
	@Deprecated
	public void logEvent(String eventName,Hashtable<String,String>paramMap)
	{
		if (mThinkingData != null) {
			try {
				JSONObject j = new JSONObject(paramMap);
				if (j.has("track_update")) {
					String trackUpdate = j.get("track_update").toString();
					j.remove("track_update");
					mThinkingData.track(new TDUpdatableEvent(
							eventName, // 更新事件的事件名称
							j, // 属性
							trackUpdate // 可更新事件的 ID
					));
				} else {
					mThinkingData.track(eventName, j);
				}
			}catch (Exception e ){
				Log.e("",e.toString());
			}
		}

	}
	
	public void logTimedEventWithLabelBegin(JSONObject paramJSONObject){}
	public void logTimedEventWithLabelEnd(JSONObject paramJSONObject){}
	
	/**
	 * Starts timing on the named instance; the matching end call is a plain track of the same
	 * event name on the same instance, which the SDK pairs with this timeEvent, so both calls must
	 * name the same instance.
	 */
	public void logTimedEventBegin(String instance,String argsString)
	{
		if (!(instance != null && !instance.isEmpty())) {
            return;
        }
		ThinkingAnalyticsSDK ta = mThinkingDataTable.get(instance);
		if (ta != null) {
			ta.timeEvent(argsString);
		}
    }
    public void logTimedEventEnd(String instance,String argsString)
	{
        if (!(instance != null && !instance.isEmpty())) {
            return;
        }
        ThinkingAnalyticsSDK ta = mThinkingDataTable.get(instance);
		if (ta != null) {
			ta.track(argsString);
		}
    }

	/**
	 * Main-instance counterpart: timeEvent here, then a track of the same name in
	 * logTimedEventEnd.
	 */
	public void logTimedEventBegin(String event_name)
	{
		if (mThinkingData != null) {
		mThinkingData.timeEvent(event_name);
		}
	}
	public void logTimedEventEnd(String event_name)
	{
		if (mThinkingData != null) {
		mThinkingData.track(event_name);
		}
	}
	public void logTimedKVEventBegin(JSONObject param)
	{
	
	}
	public void logTimedKVEventEnd(JSONObject param)
	{
	
	}
	
	public void logEventWithLabel(JSONObject param)
	{

	}
	
	public void logEventWithDurationLabel(JSONObject param)
	{

	}

	public void logEventWithDurationParams(JSONObject paramJSONObject)
	{
	
	}

	public void logEventWithDuration(JSONObject args)
	{

	}
	

	
	public String getPluginVersion()
	{
        return plugin_version;
	}
	
	public String getPluginName()
	{
        return plugin_name;
	}
	
	/**
	 * Reflection over public methods includes inherited ones such as those of Object and matches
	 * by name only, so any overload, including one with an empty body, counts as supported.
	 */
	public boolean isSupportFunction(String funcName)
	{
		Method method[] = AnalyticsAdapter.class.getMethods();
		for (int i = 0; i < method.length; i++) {
			if (method[i].getName().equals(funcName)) {
				return true;
			}
		}
		return false;
		
	}
	protected static void logE(String msg, Exception e) {
		PluginHelper.logE(LOG_TAG, msg, e);
	}

	protected static void logD(String msg) {
		PluginHelper.logD(LOG_TAG, msg);
	}

	protected static void logI(String msg) {
		PluginHelper.logI(LOG_TAG, msg);
	}

	protected static void logW(String msg) {
		Log.w(LOG_TAG, msg);
	}

	/**
	 * The param argument is not read; every entry is merged into jDynamic as a string value.
	 */
	@Deprecated
	public void setSharedProperties(String param,Hashtable<String, String> up)
    {
		for (Map.Entry<String, String> item : up.entrySet())
		{
			try {
				jDynamic.put(item.getKey(), item.getValue());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
    }
	/**
	 * The map is converted to JSON and passed to the main instance; nothing happens while that
	 * instance is null.
	 */
	public void setSuperProperties(Hashtable<String, Object> up)
    {
		if (mThinkingData != null) {

			JSONObject j = new JSONObject(up);
			mThinkingData.setSuperProperties(j);
		}
    }
	/**
	 * Entries go into jDynamic rather than the SDK, so they are read through the tracker at each
	 * later event and can change between events.
	 */
	public void setDynamicSuperProperties(Hashtable<String,Object> up)
    {       
        for (Map.Entry<String, Object> item : up.entrySet())
        {
            try {
                jDynamic.put(item.getKey(), item.getValue());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Every key of the parsed object is merged into jDynamic; invalid JSON fails at parsing, is
     * logged, and leaves jDynamic unchanged.
     */
    public void setSharedPropertiesWithJsonString(String up)
    {
        try
        {
            JSONObject j = new JSONObject(up);
            for (Iterator<String> it = j.keys(); it.hasNext(); )
            {
                String key = it.next();
                jDynamic.put(key,j.get(key));
            }
        }catch (Exception e ){
			logE("Exception in setSharedPropertiesWithJsonString", e);
		}
    }
	
	/**
	 * String-parameter form of the track_update rule for a named instance; invalid JSON is logged
	 * and the event is dropped.
	 */
	public void logEventWithJsonString(String instance, String event_name, String jsonParams)
	{
        if (!(instance != null && !instance.isEmpty())) {
            return;
        }
        ThinkingAnalyticsSDK ta = mThinkingDataTable.get(instance);
		if (ta != null) {
			try {

				JSONObject j = new JSONObject(jsonParams);
				if (j.has("track_update")) {
					String trackUpdate = j.getString("track_update");
					j.remove("track_update");
					ta.track(new TDUpdatableEvent(
							event_name, // 更新事件的事件名称
							j, // 属性
							trackUpdate // 可更新事件的 ID
					));
				} else {
					ta.track(event_name, j);
				}
			}catch (Exception e ){
				logE("Exception in logEventWithJsonString", e);
			}
        }

    }
    /**
     * Main-instance form, also used internally by configDeveloperInfo, getDistinctId and
     * sendAdRevenue to send their own events.
     */
    public void logEventWithJsonString(String event_name, String jsonParams)
    {
		if (mThinkingData != null) {
		try{

				JSONObject j = new JSONObject(jsonParams);
				if(j.has("track_update")){
					String trackUpdate = j.getString("track_update");
					j.remove("track_update");
					mThinkingData.track(new TDUpdatableEvent(
							event_name, // 更新事件的事件名称
							j, // 属性
							trackUpdate // 可更新事件的 ID
					));
				}else{
					mThinkingData.track(event_name,j);
				}
		} catch (Exception e) {
			logE("Exception in logEventWithJsonString", e);
		}
		}
    }
	public void setUserProperties(String instance, String type, Hashtable<String,Object> paramMap)
	{
        // The map is converted before the instance check; k keeps the keys so user_unset can
        // remove them by name, and a null map yields an empty object and no keys.
        JSONObject j = new JSONObject();
        List<String> k = new ArrayList<String>();
        if(paramMap != null)
        {
            for (Map.Entry<String, Object> item : paramMap.entrySet())
            {
                try {
                    j.put(item.getKey(), item.getValue());
                    k.add(item.getKey());
                } catch (JSONException e) {
                    logE("Exception in setUserProperties", e);
                }
            }
        }
        if (!(instance != null && !instance.isEmpty())) {
            return;
        }
        ThinkingAnalyticsSDK ta = mThinkingDataTable.get(instance);
		if (ta != null) {
			// A null type throws NullPointerException from the string switch; an unrecognized type
			// does nothing, and user_delete ignores the map entirely.
			switch(type)
			{
                case "user_set":
                    ta.user_set(j);
                    break;
                case "user_unset":
                    String[] ks = k.toArray(new String[0]);
                    ta.user_unset(ks);
                    break;
                case "user_add":
                    ta.user_add(j);
                    break;
                case "user_delete":
                    ta.user_delete();
                    break;
                case "user_append":
                    ta.user_append(j);
                    break;
                case "user_uniqAppend":
                    ta.user_uniqAppend(j);
                    break;
                case "user_setOnce":
                    ta.user_setOnce(j);
                    break;
				default:
					break;
            }
        }
	}
	public void setUserProperties(String type, Hashtable<String,Object> paramMap)
	{
		// Main-instance counterpart; the map is converted even when the main instance is null and
		// then discarded.
		JSONObject j = new JSONObject();
        List<String> k = new ArrayList<String>();
        if(paramMap != null)
        {
            for (Map.Entry<String, Object> item : paramMap.entrySet())
            {
                try {
                    j.put(item.getKey(), item.getValue());
                    k.add(item.getKey());
                } catch (JSONException e) {
                    logE("Exception in setUserProperties", e);
                }
            }
        }
		if (mThinkingData != null) {

		switch(type)
			{
                case "user_set":
                    mThinkingData.user_set(j);
                    break;
                case "user_unset":
                    String[] ks = k.toArray(new String[0]);
                    mThinkingData.user_unset(ks);
                    break;
                case "user_add":
                    mThinkingData.user_add(j);
                    break;
                case "user_delete":
                    mThinkingData.user_delete();
                    break;
                case "user_append":
                    mThinkingData.user_append(j);
                    break;
                case "user_uniqAppend":
                    mThinkingData.user_uniqAppend(j);
                    break;
                case "user_setOnce":
                    mThinkingData.user_setOnce(j);
                    break;
				default:
					break;
            }

		}
	}
	public void sendAdRevenue(Hashtable<String, Object> adRevenue) {
		try {
			JSONObject j = new JSONObject();
			// Only the channel values Admob and admob produce an event; any other channel, or
			// none, returns without tracking.
			if ((adRevenue.containsKey("channel")) && ((String.valueOf(adRevenue.get("channel")).equals("Admob")) || (String.valueOf(adRevenue.get("channel")).equals("admob")))) {
				if (adRevenue.containsKey("value")) {
					// The value is taken as micro-units: 1500000 gives kms_ad_value 1.5. A
					// non-integer value throws NumberFormatException, caught below, so no event is
					// sent.
					long value = Long.valueOf(adRevenue.get("value").toString());
					j.put("kms_ad_value", value * 1e-06);
				}
				if (adRevenue.containsKey("adType")) j.put("kms_ad_type", adRevenue.get("adType").toString());

				if (adRevenue.containsKey("adInstanceId")) j.put("kms_ad_instance_id", adRevenue.get("adInstanceId").toString());
				if (adRevenue.containsKey("adId")) j.put("kms_ad_id", adRevenue.get("adId").toString());
				// precisionType and currencyCode keep their original objects, while the other
				// fields are stored as strings.
				if (adRevenue.containsKey("precisionType")) j.put("kms_ad_value_precision_type", adRevenue.get("precisionType"));
				if (adRevenue.containsKey("currencyCode")) j.put("kms_ad_value_currency_code", adRevenue.get("currencyCode"));
				logEventWithJsonString("kms_get_ad_value", j.toString());
			}
		}  catch (Exception e) {
			Log.d("Thinkingdata", e.toString());
		}
	}

	/**
	 * The instance-aware form has an empty body, so ad revenue is reported only through the main
	 * instance.
	 */
	public void sendAdRevenue(String instance,Hashtable<String, Object> adRevenue) {}

	@Override
	public AnalyticsEventId getEventIdList() {
		return null;
	}
	@Override
	public String getSDKVersion() {

		// Fixed string, independent of plugin_version, which getPluginVersion returns.
		return "2.8.2";
	}
}

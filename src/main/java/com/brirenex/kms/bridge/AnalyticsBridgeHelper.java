/*
 * Routes Unity analytics requests to analytics plugins from AgentManger. Each request is a JSON
 * string with eventType, xsdkName and eventParam. An empty xsdkName selects every plugin;
 * otherwise only the plugin with that name is used. logEvent and the timed-event methods pick
 * their targets on the calling thread, then call each plugin from the UI thread using a cloned
 * table. The two property setters run on the calling thread. Each plugin's isSupportFunction gates
 * the reflective calls, which are then made on the plugin's concrete class.
 */
package com.brirenex.kms.bridge;

import com.belsalix.xsdk.AgentManger;
import com.belsalix.xsdk.InterfaceAnalytics;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 打点服务只负责发送数据，不会有任何回调，因此不存在数据获取返回值的消息。
 */

public class AnalyticsBridgeHelper {

    /**
     * 发送自定义事件,eventParam 不为空时调用logEventWithJson,整个就是一个通用接口
     *
     * @param param(eventType,xsdkName,eventParam) strXsdkName = xsdkName; eventType = eventName; eventParam = JSON格式;
     */
    public static void logEvent(String param) {
        // org.json getString throws when a key is missing, so eventType, xsdkName and eventParam
        // are all required here. A missing key lands in the catch below, and nothing is logged.
        try {
            JSONObject jsonObject = new JSONObject(param);
            String eventId = jsonObject.getString("eventType");
            if (eventId == null) {
                return;
            }
            String strXsdkName = jsonObject.getString("xsdkName");
            Hashtable<String, String> eventInfo = new Hashtable<>();
            String strEventParam = jsonObject.getString("eventParam");


            Hashtable<String, InterfaceAnalytics> hashTableServices = new Hashtable<>();
            // A name that AgentManger does not know ends the call silently; no plugin is used in
            // its place.
            if (!strXsdkName.equals("")) {//指定统计服务
                InterfaceAnalytics analyticsService = AgentManger.getInstance().getAnalyticsPlugin(strXsdkName);
                if (analyticsService == null) {
                    return;
                }
                hashTableServices.put(strXsdkName, analyticsService);
            } else {//全部统计服务
                hashTableServices = AgentManger.getInstance().getAnalyticsPlugins();
            }//没有统计服务直接返回
            // With no plugins at all, the method returns before posting any work to the UI thread.
            if (hashTableServices.size() <= 0) {
                return;
            }
            // The runnable iterates its own shallow copy, so later changes to the table
            // AgentManger returned do not affect this dispatch.
            final Hashtable<String, InterfaceAnalytics> _analyticsPlugins = (Hashtable<String, InterfaceAnalytics>) hashTableServices.clone();
            final Hashtable<String, String> _eventInfo = (Hashtable<String, String>) eventInfo.clone();

            // Plugins are called after logEvent has already returned. An exception thrown inside
            // run is not caught by this method's try block.
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    System.out.println("java: start logEvent");
                    Set<String> plugsSet = _analyticsPlugins.keySet();

                    Iterator<String> iterator = plugsSet.iterator();

                    while ((iterator.hasNext())) {
                        String key = iterator.next();
                        InterfaceAnalytics service = _analyticsPlugins.get(key);

                        // Plugins keyed "Adjust" or "adjust", and every plugin when eventParam is
                        // empty, get the two-argument logEvent with the table. The others get the
                        // raw JSON string. Example: with eventParam {"level":"3"} and plugins
                        // "Adjust" and "X", Adjust gets logEvent(eventId, table) and X gets
                        // logEventWithJsonString(eventId, "{\"level\":\"3\"}").
                        if (key.equals("Adjust") || key.equals("adjust") || strEventParam.equals("")) {
                            service.logEvent(eventId, _eventInfo);//old方式
                        } else {
                            logEventWithJson(service, eventId, strEventParam);//new方式
                        }
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 用反射调用统计服务的“logEventWithJsonString”接口
     *
     * @param interfaceAnalytics 统计服务
     * @param strEventName       脚本回调参数
     * @param strJson            脚本json参数
     */
    private static void logEventWithJson(InterfaceAnalytics interfaceAnalytics, String strEventName, String strJson) {
        //动态反射调用XSDK那边存在的接口“logEventWithJsonString”
        try {
            // A plugin that does not report support is skipped without any message.
            // getDeclaredMethod searches only the plugin's own class, not its superclasses, so the
            // (String, String) method must be declared there. Reflection failures are printed and
            // swallowed.
            if (interfaceAnalytics.isSupportFunction("logEventWithJsonString")) {
                Method m = interfaceAnalytics.getClass().getDeclaredMethod("logEventWithJsonString", new Class[]{String.class, String.class});
                m.invoke(interfaceAnalytics, strEventName, strJson);
            }
        } catch (InvocationTargetException | NoSuchMethodException | IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts a timed event on the selected plugins. Targets are chosen as in logEvent, but only
     * eventId is passed on to the plugins.
     */
    public static void logTimedEventBegin(String param) {
        try {
            JSONObject jsonObject = new JSONObject(param);
            String eventId = jsonObject.getString("eventType");
            if (eventId == null) {
                return;
            }
            String strXsdkName = jsonObject.getString("xsdkName");
            Hashtable<String, String> eventInfo = new Hashtable<>();
            // A non-empty eventParam must parse as a JSON object. If it does not, the
            // JSONException ends the call before any plugin is reached.
            if (!jsonObject.getString("eventParam").equals("")) {
                JSONObject jsonEventParam = new JSONObject(jsonObject.getString("eventParam"));
                Iterator<String> iterator = jsonEventParam.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    eventInfo.put(key, jsonEventParam.getString(key));
                }
            }
            Hashtable<String, InterfaceAnalytics> hashTableServices = new Hashtable<>();
            if (!strXsdkName.equals("")) {//指定统计服务
                InterfaceAnalytics analyticsService = AgentManger.getInstance().getAnalyticsPlugin(strXsdkName);

                if (analyticsService == null) {
                    return;
                }
                hashTableServices.put(strXsdkName, analyticsService);
            } else {//全部统计服务
                hashTableServices = AgentManger.getInstance().getAnalyticsPlugins();
            }
            if (hashTableServices.size() <= 0) {
                return;
            }
            final Hashtable<String, InterfaceAnalytics> _analyticsPlugins = (Hashtable<String, InterfaceAnalytics>) hashTableServices.clone();

            // Each selected plugin receives logTimedEventBegin(eventId) on the UI thread.
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    System.out.println("java: start logEvent");
                    Set<String> plugsSet = _analyticsPlugins.keySet();
                    Iterator<String> iter = plugsSet.iterator();

                    while ((iter.hasNext())) {
                        String key = iter.next();
                        InterfaceAnalytics service = _analyticsPlugins.get(key);
                        service.logTimedEventBegin(eventId);

                    }
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //需要同logTimedEventBegin(String strEventName)方法配合使用，不可单独调用；其作用是：记录特定事件的结束，并将该事件的历经时长发送并统计。
    public static void logTimedEventEnd(String param) {
        // Parses and selects targets the same way as logTimedEventBegin, so the end call reaches
        // the same plugins only if the same xsdkName is sent. Only JSONException is caught; any
        // other runtime failure propagates to the caller.
        try {
            JSONObject jsonObject = new JSONObject(param);
            String eventId = jsonObject.getString("eventType");
            if (eventId == null) {
                return;
            }
            String strXsdkName = jsonObject.getString("xsdkName");
            Hashtable<String, String> eventInfo = new Hashtable<>();
            if (!jsonObject.getString("eventParam").equals("")) {
                JSONObject jsonEventParam = new JSONObject(jsonObject.getString("eventParam"));
                Iterator<String> iterator = jsonEventParam.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    eventInfo.put(key, jsonEventParam.getString(key));
                }
            }


            Hashtable<String, InterfaceAnalytics> hashTableServices = new Hashtable<>();
            if (!strXsdkName.equals("")) {//指定统计服务
                InterfaceAnalytics analyticsService = AgentManger.getInstance().getAnalyticsPlugin(strXsdkName);
                if (analyticsService == null) {
                    return;
                }
                hashTableServices.put(strXsdkName, analyticsService);
            } else {//全部统计服务
                hashTableServices = AgentManger.getInstance().getAnalyticsPlugins();
            }
            if (hashTableServices.size() <= 0) {
                return;
            }
            final Hashtable<String, InterfaceAnalytics> _analyticsPlugins = (Hashtable<String, InterfaceAnalytics>) hashTableServices.clone();

            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    System.out.println("java: start logEvent");
                    Set<String> plugsSet = _analyticsPlugins.keySet();
                    Iterator<String> iter = plugsSet.iterator();

                    while ((iter.hasNext())) {
                        String key = iter.next();
                        InterfaceAnalytics service = _analyticsPlugins.get(key);
                        // Only the event id is passed, so the plugin matches this end to its begin
                        // by eventType alone.
                        service.logTimedEventEnd(eventId);
                    }
                }
            });


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //设置用户属性
    public static void setUserProperties(String strInfo) {
        try {
            // Loads every plugin first and filters by name inside the loop, instead of looking up
            // one plugin. The whole method runs synchronously on the calling thread.
            Hashtable<String, InterfaceAnalytics> hashTableServices = AgentManger.getInstance().getAnalyticsPlugins();
            JSONObject jsonObject = new JSONObject(strInfo);


            String strEventType = jsonObject.getString("eventType");
            if (strEventType == null) {
                return;
            }

            // Unlike in logEvent, xsdkName and eventParam are optional here and default to empty;
            // eventType is still required.
            String strXsdkName = jsonObject.has("xsdkName") ? jsonObject.getString("xsdkName") : "";
            String strParam = jsonObject.has("eventParam") ? jsonObject.getString("eventParam") : "";

            if (hashTableServices.size() <= 0) {
                return;
            }

            for (Object key : hashTableServices.keySet()) {
                // An empty name matches every plugin; otherwise only the key equal to the name
                // matches.
                if (strXsdkName.equals("")||strXsdkName.equals(key)) {
                    InterfaceAnalytics service = hashTableServices.get(key);
                    if (service.isSupportFunction("setUserProperties")) {
                        Hashtable<String, String> eventInfo = new Hashtable<>();

                        // With no eventParam, the whole request becomes the property set,
                        // including its eventType and any xsdkName keys. Example:
                        // {"eventType":"login","level":"5"} yields the table {eventType=login,
                        // level=5}. The JSON is parsed again for each matching plugin.
                        JSONObject jsonEventParam = strParam.equals("") ? new JSONObject(strInfo) : new JSONObject(strParam);
                        Iterator<String> iterator = jsonEventParam.keys();
                        while (iterator.hasNext()) {
                            String _key = iterator.next();
                            // Keys whose value is an empty string are dropped from the property
                            // table.
                            if (jsonEventParam.getString(_key) != null && !jsonEventParam.getString(_key).equals("")) {
                                eventInfo.put(_key, jsonEventParam.getString(_key));
                            }
                        }
                        // The method is looked up with the exact parameter types (String,
                        // Hashtable) on the plugin's concrete class.
                        Method m = service.getClass().getDeclaredMethod("setUserProperties", new Class[]{String.class, Hashtable.class});
                        // eventType goes to the plugin as the first argument.
                        m.invoke(service, strEventType, eventInfo);
                    }
                }
            }

        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //设置全局属性接口
    public static void setSharedProperties(String strInfo) {

        try {
            // Works like setUserProperties, except that eventType is neither read nor required,
            // and the plugin receives an empty string as its first argument.
            Hashtable<String, InterfaceAnalytics> hashTableServices = AgentManger.getInstance().getAnalyticsPlugins();
            JSONObject jsonObject = new JSONObject(strInfo);
            String strXsdkName = jsonObject.has("xsdkName") ? jsonObject.getString("xsdkName") : "";
            String strParam = jsonObject.has("eventParam") ? jsonObject.getString("eventParam") : "";
            // With no plugins, the method completes without doing anything.
            if (hashTableServices.size() > 0) {

                for (Object key : hashTableServices.keySet()) {
                    if (strXsdkName.equals("") || strXsdkName.equals(key)) {
                        InterfaceAnalytics service = hashTableServices.get(key);
                        if (service.isSupportFunction("setSharedProperties")) {
                            Hashtable<String, String> eventInfo = new Hashtable<>();
                            // As in setUserProperties, an absent eventParam makes the whole
                            // request object the property set.
                            JSONObject jsonEventParam = strParam.equals("") ? new JSONObject(strInfo) : new JSONObject(strParam);
                            Iterator<String> iterator = jsonEventParam.keys();
                            while (iterator.hasNext()) {
                                String _key = iterator.next();
                                if (jsonEventParam.getString(_key) != null && !jsonEventParam.getString(_key).equals("")) {
                                    eventInfo.put(_key, jsonEventParam.getString(_key));
                                }
                            }
                            Method m = service.getClass().getDeclaredMethod("setSharedProperties", new Class[]{String.class, Hashtable.class});
                            m.invoke(service, "", eventInfo);
                        }
                    }
                }
            }
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}

/*
 * Singleton that picks one device identifier and passes it to native methods from the library
 * loaded at class load, which turn it into a v2 ID, a v3 ID or a device sign. Candidates are an
 * OAID field, a GAID that initDeviceInfo fetches on a worker thread, the UTDID from UTDevice, and
 * the telephony device ID read by getUUId. Until initDeviceInfo's lookup has finished, the GAID is
 * absent and the ID methods fall back to later candidates. getDeviceInfo gathers the identifiers,
 * the sign, Build properties, screen size, a MAC string, a network code and the operator name into
 * one string map.
 */
package com.belsalix.module.util;

import android.Manifest;
import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.ta.utdid2.device.UTDevice;

import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class deviceinfo {

    /**
     * Type codes passed as the first native argument so the native side knows which kind of
     * identifier it receives; getDeviceIDv3 and getDeviceSign share them.
     */
    public static int type_utdid = 0;
    public static int type_uuid = 1;
    public static int type_oaid = 2;
    public static int type_gaid = 3;

    // for debug
    private boolean mDebug = false;

    /**
     * Created lazily by getInstance; the static helpers setDebugModel and getDeviceInfo reach
     * instance state only through it.
     */
    private static deviceinfo mInstance;
    private String strUtdid;
    private String strOAID;
    /**
     * Volatile because the executor thread in initDeviceInfo writes it while callers read it on
     * their own thread.
     */
    private volatile String strGAID;

    /**
     * Runs once at class load, before any native method on this class can be called.
     */
    static
    {
        try {
            System.loadLibrary("native-lib");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The flag is forwarded as the last argument of every native call made afterwards.
     */
    public static void setDebugModel(boolean debug)
    {
        getInstance().mDebug = debug;
    }

    public static deviceinfo getInstance() {
        if (mInstance == null) {
            mInstance = new deviceinfo();
        }
        return mInstance;
    }

    /**
     * Returns at once; strGAID stays null or empty until Google's lookup returns, and any failure
     * there is only printed, so callers that need the GAID must wait for the lookup to finish.
     */
    public void initDeviceInfo(Context context){
        try {
            ExecutorService threadPool = Executors.newSingleThreadExecutor();
            threadPool.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        strGAID = AdvertisingIdClient.getGoogleAdId(context);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            // The worker thread ends once the lookup is done.
            threadPool.shutdown();
        } catch (Exception e) {
        }
    }

    /**
     * Tries the UTDID, then the telephony ID, and returns null when both are empty; no native call
     * is made.
     */
    public String getOriginalDeviceID(Context context){
        String ret;

        ret = getUtdid(context);
        if(!ret.isEmpty())
            return ret;

        ret = getUUId(context);
        if(!ret.isEmpty())
            return ret;

        return null;
    }

    /**
     * Priority is OAID, then GAID, then UTDID, then telephony ID; for example, an empty OAID and a
     * GAID of "abc" give getV3DeviceIDFromJNI(3, "abc", debug). getOAID and getGAID store "" in
     * place of null, so those fields are never null after this call.
     */
    public String getDeviceIDv3(Context context){
        String utdid = getUtdid(context);
        String oaid = getOAID(context);
        String gaid = getGAID(context);

        if(oaid != null && !oaid.isEmpty()) {
            return getV3DeviceIDFromJNI(type_oaid, oaid, mDebug);
        }

        if(gaid != null && !gaid.isEmpty()) {
            return getV3DeviceIDFromJNI(type_gaid, gaid, mDebug);
        }

        if(!utdid.isEmpty()) {
            return getV3DeviceIDFromJNI(type_utdid, utdid, mDebug);
        }

        String uuid = getUUId(context);
        if(!uuid.isEmpty()) {
            return getV3DeviceIDFromJNI(type_uuid, uuid, mDebug);
        }

        return null;
    }

    /**
     * Same priority as getDeviceIDv3, but it reads the OAID and GAID fields directly, so it leaves
     * them as they are and checks each for null itself.
     */
    public String getDeviceSign(Context context){
        if((strOAID != null) && !strOAID.isEmpty())
        {
            return getDeviceSignFromJNI(type_oaid, strOAID, mDebug);
        }

        if(strGAID != null && !strGAID.isEmpty())
        {
            return getDeviceSignFromJNI(type_gaid, strGAID, mDebug);
        }

        String utdid = getUtdid(context);
        if(!utdid.isEmpty())
        {
            return getDeviceSignFromJNI(type_utdid, utdid, mDebug);
        }

        String uuid = getUUId(context);
        if(!uuid.isEmpty())
        {
            return getDeviceSignFromJNI(type_uuid, uuid, mDebug);
        }

        return null;
    }

    /**
     * The telephony ID wins whenever it is non-empty; only when it is empty do OAID, then GAID,
     * replace it as the first argument. Otherwise the call on the last line gets the telephony ID,
     * possibly "", together with the UTDID.
     */
    public String getDeviceIDv2(Context context){
        String uuid = getUUId(context);
        if(uuid.isEmpty())
        {
            if((strOAID != null) && !strOAID.isEmpty())
            {
                return getV2DeviceIDFromJNI(strOAID, getUtdid(context), mDebug);
            }

            if(strGAID != null && !strGAID.isEmpty())
            {
                return getV2DeviceIDFromJNI(strGAID, getUtdid(context), mDebug);
            }
        }

        // Calls getUUId a second time, so the telephony service is queried again here.
        return getV2DeviceIDFromJNI(getUUId(context), getUtdid(context), mDebug);
    }

    /**
     * Caches the latest value in strUtdid and returns "" when UTDevice throws, which is what lets
     * callers test isEmpty.
     */
    public String getUtdid(Context context) {
        try {
            strUtdid = UTDevice.getUtdid(context);
            return strUtdid;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * get UUID
     */
    public String getUUId(Context context) {
        // Starts as "" so a null context yields an empty string rather than null.
        String phoneIMEI = "";
        try {
            if (context != null) {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if (tm != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE);
                }
                // throws when the manager is missing or the permission is not granted
                phoneIMEI = tm.getDeviceId();
            }
        } catch (Exception e) {
            phoneIMEI = "";
        }

        // Both a null result and the literal text "null" become "", keeping the isEmpty checks in
        // callers uniform.
        if (phoneIMEI == null || "null".equals(phoneIMEI)) {
            phoneIMEI = "";
        }

        return phoneIMEI;
    }

    /**
     * get OAID
     */
    public String getOAID(Context context) {
        // Replaces null with "" and stores it.
        if (strOAID == null) {
            strOAID = "";
        }

        return strOAID;
    }

    /**
     * get GAID
     */
    public String getGAID(Context context) {
        // Writes "" into the shared field when the background lookup has not set it; a later write
        // from that lookup overwrites it.
        if (strGAID == null) {
            strGAID = "";
        }
        return strGAID;
    }

    /**
     * get Device Info
     */
    public static HashMap<String, String> getDeviceInfo(Context context){
        // Entries go in one by one, so an exception partway through returns the map with only the
        // keys added before it.
        HashMap<String, String> map = new HashMap<String, String>();
        try {
            map.put("utdid", getInstance().getUtdid(context));
            map.put("uuid", getInstance().getUUId(context));
            map.put("oaid", getInstance().getOAID(context));
            map.put("gaid", getInstance().getGAID(context));
            // Computes the sign with the same priority as getDeviceSign at this moment, so calling
            // before the GAID lookup ends can give a sign based on a different identifier.
            map.put("device_sign", getInstance().getDeviceSign(context));

            map.put("device_name", getDeviceName());
            map.put("device_brand", getDeviceBrand());
            map.put("device_model", getDeviceModel());
            map.put("device_display_model", getDeviceDisplayModel());
            map.put("cpu_abi", getCPUAbi());
            map.put("display_info", getDisplayInfo(context));

            map.put("os_name", getOSName());
            map.put("os_version", getOSVersion());
            map.put("os_api", getOSAPIVersion());
            map.put("mac_address", getMacAddress());

            // Stored as the decimal form of the code from getNetworkType, for example LTE gives
            // "17" and an unknown type gives "0".
            map.put("telephony_network", String.valueOf(getNetworkType(context))); // int
            map.put("telephony_operator", getSimOperator(context));

            map.put("connectivity_wifi", String.valueOf(getWifiConnectivity())); // bool
            map.put("os_type", String.valueOf(getOSType())); // number 
        } catch (Exception e) {
            e.printStackTrace();
        }
        return map;
    }

    /**
     * Get System Language
     */
    public static String getSystemLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * Get System Version
     */
    public static String getSystemVersion() {
        return android.os.Build.VERSION.RELEASE;
    }

    /**
     * Get Device display Model
     */
    public static String getDeviceDisplayModel() {
        return android.os.Build.MODEL;
    }

    /**
     * Get Device Name
     */
    public static String getDeviceName() {
        return android.os.Build.DEVICE;
    }

    /**
     * Get Device Brand
     */
    public static String getDeviceBrand() {
        return android.os.Build.BRAND;
    }

    /**
     * Get Device Model
     */
    public static String getDeviceModel() {
        return android.os.Build.BOARD;
    }

    /**
     * Get Device Manufacturer
     */
    public static String getDeviceManufacturer() {
        return android.os.Build.MANUFACTURER;
    }

    /**
     * Every ABI is followed by a comma, the last included, for example two ABIs give
     * "arm64-v8a,armeabi-v7a,".
     */
    public static String getCPUAbi() {
        String[] abis;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            abis = Build.SUPPORTED_ABIS;
        } else {
            // Devices before Lollipop expose only two fields, both always appended even when the
            // second is empty, giving a value ending in ",,".
            abis = new String[]{Build.CPU_ABI, Build.CPU_ABI2};
        }

        StringBuilder cputype = new StringBuilder();
        for (String abi : abis) {
            cputype.append(abi).append(',');
        }

        return cputype.toString();
    }

    /**
     * Width and height come from the current display metrics in pixels; a null context gives null.
     */
    public static String getDisplayInfo(Context context) {
        if (context != null)
        {
            int width = context.getResources().getDisplayMetrics().widthPixels;
            int height = context.getResources().getDisplayMetrics().heightPixels;

            // "1280x720"
            return String.valueOf(width) + "x" + String.valueOf(height);
        }
        return null;
    }

    /**
     * Get OS Name
     */
    public static String getOSName() {
        return "Android";
    }

    /**
     * Get OS Version
     */
    public static String getOSVersion() {
        return String.valueOf(android.os.Build.VERSION.RELEASE);
    }

    /**
     * Get API level
     */
    public static String getOSAPIVersion() {
        return String.valueOf(android.os.Build.VERSION.SDK_INT);
    }

    /**
     * Get Mac address
     */
    public static String getMacAddress() {
        // Returned as is when no interface is named wlan0 or when listing interfaces throws.
        String macAddress = "02:00:00:00:00:00";
        try {
            ArrayList<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : all) {
                if (nif.getName().equalsIgnoreCase("wlan0")) {
                    byte[] macBytes = nif.getHardwareAddress();

                    if (macBytes == null) {
                        // A wlan0 interface without a readable hardware address returns null
                        // instead of the default.
                        return null;
                    }

                    StringBuilder mac = new StringBuilder();
                    for (byte b : macBytes) {
                        // Each byte becomes two uppercase hex digits and a colon, so six bytes
                        // give 18 characters before the trailing colon is removed.
                        mac.append(String.format("%02X:", b));
                    }

                    if (mac.length() > 0) {
                        mac.deleteCharAt(mac.length() - 1);
                    }
                    return mac.toString();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return macAddress;
    }

    /**
     * Get Network type
     */
    public static int getNetworkType(Context context) {
        // Only SecurityException is caught and turned into 0; other exceptions, such as from a
        // null context, propagate to the caller.
        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Maps each TelephonyManager constant to this class's own code in the range 1 to 17;
            // any other type falls through to 0.
            switch (manager.getNetworkType()) {
                case TelephonyManager.NETWORK_TYPE_GPRS:
                    return 2;
                case TelephonyManager.NETWORK_TYPE_EDGE:
                    return 3;
                case TelephonyManager.NETWORK_TYPE_UMTS:
                    return 8;
                case TelephonyManager.NETWORK_TYPE_CDMA:
                    return 5;
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    return 6;
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    return 7;
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                    return 4;
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                    return 10;
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                    return 11;
                case TelephonyManager.NETWORK_TYPE_HSPA:
                    return 13;
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    return 14;
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    return 15;
                case TelephonyManager.NETWORK_TYPE_LTE:
                    return 17;
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                    return 16;
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                    return 12;
                case TelephonyManager.NETWORK_TYPE_GSM:
                    return 1;
                case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                    return 9;
                default:
                    break;
            }
        } catch (SecurityException e) {
        }
        return 0;
    }

    /**
     * Get Sim Operator
     */
    public static String getSimOperator(Context context) {
        // Nothing is caught here; getDeviceInfo's handler absorbs failures from a missing context
        // or manager.
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getSimOperatorName();
    }

    /**
     * Get OS Type
     */
    public static int getOSType() {
        // Fixed code reported as os_type.
        return 3;
    }

    /**
     * 获取WIFI信息
     */
    public static boolean getWifiConnectivity() {
        // Always true; no connectivity state is queried.
        return true;
    }

    /**
     * Implemented in native-lib; receives the telephony ID or the replacement chosen in
     * getDeviceIDv2, plus the UTDID.
     */
    public native String getV2DeviceIDFromJNI(String uuid, String utdid, boolean debug);

    public native String getV3DeviceIDFromJNI(int type, String uniqueID, boolean debug);

    public native String getDeviceSignFromJNI(int type, String uniqueID, boolean debug);
}

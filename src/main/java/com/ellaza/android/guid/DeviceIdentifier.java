/*
 * Collects several hardware and account identifiers from the device and joins them into one
 * string. GUIDController uses that string as the salt when it has to create a new GUID. Each
 * getter catches its own exceptions and returns null, so a missing service or permission never
 * stops buildDeviceId.
 */
package com.ellaza.android.guid;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.lang.reflect.Method;

/**
 * 采集用户设备上的唯一标示符<br/>
 * 采集MAC、IMEI、IMSI、设备序列号、ANDROID_ID<br/>
 */
public final class DeviceIdentifier {

    /**
     * 获取手机mac地址。
     * 
     * @param context
     * @return wifi MAC地址
     */
    private static String getWifiMac(Context context) {
        // Any exception, for example from a null WifiManager or WifiInfo, is caught and turns into
        // a null result.
        try {
            WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wi = wm.getConnectionInfo();
            return wi.getMacAddress();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 获取手机的IMEI序列号。
     * 
     * @return 手机IMEI
     */
    private static String getImei(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            return tm.getDeviceId();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 获取SIM卡的IMSI序列号。
     * 
     * @return SIM卡IMSI
     */
    private static String getImsi(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            return tm.getSubscriberId();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 通过系统属性ro.serialno获取设备序列号
     * 
     * @return 设备序列号
     */
    private static String getSerialNumber() {
        try {
            // SystemProperties is reached by reflection. Its static get is invoked with the class
            // as receiver, which a static invocation ignores.
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            return (String) get.invoke(c, "ro.serialno");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 构造字符串作为加盐操作的盐<br/>
     * 
     * @param context
     */
    protected static String buildDeviceId(Context context) {
        // Parts are joined with underscores in a fixed order: MAC, IMEI, IMSI, serial, ANDROID_ID.
        // A null part is appended as the text "null", so a device without a SIM gives "_null_" in
        // the IMSI slot.
        StringBuilder builder = new StringBuilder();
        builder.append(getWifiMac(context)).append("_");
        // 获取手机imei码
        builder.append(getImei(context)).append("_");
        // 获取手机imsi码
        builder.append(getImsi(context)).append("_");
        // 获取设备序列号
        builder.append(getSerialNumber()).append("_");
        // 获取ANDROID_ID
        builder.append(Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID));

        String id = builder.toString();

        if (DebugLog.isEnabled()) {
            DebugLog.log("获得设备唯一id，sid=" + id);
        }
        return id;
    }

}

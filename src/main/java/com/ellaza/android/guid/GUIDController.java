/*
 * Keeps one GUID per device in memory and resolves it lazily. The first call loads a signed copy
 * from the internal file, the external file or shared preferences, and builds a new one from the
 * device identifiers, the time and a random number only when none passes the sign check. All
 * public entry points are synchronized on the class and share cachedGuid, which also carries the
 * comma-separated list of callers recorded by firstUse. Any change to the GUID or the caller list
 * is saved back through GuidStore, which re-signs it.
 */
package com.ellaza.android.guid;

import android.content.Context;
import android.text.TextUtils;

/**
 * 控制GUID生成的类
 */
public class GUIDController {

    /**
     * Null until initGuid runs. Since initGuid always leaves it non-null and is only called while
     * it is null, later calls reuse it.
     */
    private static GuidInfo cachedGuid;

    /**
     * 初始化GUID，即从文件中读取，若没有找到则重新创建。 <br/>
     * 
     * @param context
     * @return GUID
     */
    public static synchronized String getRandomGUID(Context context) {
        long start = 0;
        if (DebugLog.isEnabled()) {
            start = System.currentTimeMillis();
        }

        if (cachedGuid == null) {
            initGuid(context);
        }

        if (DebugLog.isEnabled()) {
            DebugLog.log("获取GUID耗时" + (System.currentTimeMillis() - start) + "毫秒");
        }
        return cachedGuid.guid;
    }

    /**
     * 初始化GUID信息
     * 
     * @param context
     */
    private static synchronized void initGuid(Context context) {
        cachedGuid = GuidStore.loadGuidFromInternal(context);

        // A store is used only when its copy passes isGuidValid. When the internal copy fails,
        // whichever copy is finally chosen is saved again to all three stores, so missing or
        // altered copies are rewritten.
        if (cachedGuid == null || !isGuidValid(cachedGuid)) {
            cachedGuid = GuidStore.loadGuidFromExternal(context);
            if (cachedGuid == null || !isGuidValid(cachedGuid)) {
                cachedGuid = GuidStore.loadGuidFromPrefs(context);
                if (cachedGuid == null || !isGuidValid(cachedGuid)) {
                    String salt = DeviceIdentifier.buildDeviceId(context);
                    StringBuilder builder = new StringBuilder();
                    builder.append(salt).append(":");
                    builder.append(Long.toString(System.currentTimeMillis())).append(":");
                    builder.append(Double.toString(Math.random()));
                    // The uppercased hash is cut into 8-4-4-4-rest groups, so it needs at least 20
                    // characters. A 32-character hash gives the 8-4-4-4-12 layout.
                    String hash = HashUtil.hash(builder.toString()).toUpperCase();
                    builder.delete(0, builder.length());
                    String guid = builder.append(hash.substring(0, 8)).append("-")
                            .append(hash.substring(8, 12)).append("-").append(hash.substring(12, 16))
                            .append("-").append(hash.substring(16, 20)).append("-")
                            .append(hash.substring(20)).toString();

                    // The new record has no callers and no sign yet; saveGuid below computes the
                    // sign.
                    cachedGuid = new GuidInfo(guid, null, null);

                    if (DebugLog.isEnabled()) {
                        DebugLog.log("生成新的GUID,guid=" + cachedGuid.guid);
                    }
                }
            }
            // 保存GUID
            GuidStore.saveGuid(context, cachedGuid);
        }
    }

    /**
     * 开启生成guid时的调试信息输出
     */
    public static void enableDebug() {
        DebugLog.setEnabled(true);
    }

    /**
     * 判断是否是应用第一次使用
     * 
     * @param context
     * @param caller
     */
    public static synchronized boolean isFirstUsed(Context context, String caller) {
        boolean isFirstUsed = false;
        // An empty caller returns false without loading the GUID.
        if (!TextUtils.isEmpty(caller)) {
            if (cachedGuid == null) {
                initGuid(context);
            }

            if (TextUtils.isEmpty(cachedGuid.callerId)) {
                isFirstUsed = true;
            } else if (("," + cachedGuid.callerId + ",").contains("," + caller + ",")) {
                isFirstUsed = false;
            } else {
                isFirstUsed = true;
            }

            if (DebugLog.isEnabled()) {
                DebugLog.log((isFirstUsed ? "是" : "不是") + "第一次使用");
            }
        }
        return isFirstUsed;
    }

    /**
     * 将应用使用信息写入本地
     * 
     * @param context
     * @param caller
     */
    public static synchronized void firstUse(Context context, String caller) {
        if (!TextUtils.isEmpty(caller)) {
            if (cachedGuid == null) {
                initGuid(context);
            }

            if (TextUtils.isEmpty(cachedGuid.callerId)) {
                cachedGuid.callerId = caller;
                GuidStore.saveGuid(context, cachedGuid);
            } else {
                // An entry already present is not added twice. saveGuid re-signs the record
                // because the sign covers callerId.
                if (!("," + cachedGuid.callerId + ",").contains("," + caller + ",")) {
                    StringBuilder builder = new StringBuilder(cachedGuid.callerId);
                    builder.append(",").append(caller);
                    cachedGuid.callerId = builder.toString();
                    GuidStore.saveGuid(context, cachedGuid);
                }
            }
        }
    }

    /**
     * 判断之前保存的GUID是否可以用（是否由本机生成并且没有被修改）
     * 
     * @param guidInfo
     */
    private static boolean isGuidValid(GuidInfo guidInfo) {
        if (guidInfo == null)
            return false;

        // The sign is the hash of guid, callerId (empty when null) and the salt, built the same
        // way as in GuidStore.saveGuid. If the two ever differ, every stored copy fails and a new
        // GUID is generated. A missing sign never matches.
        StringBuilder builder = new StringBuilder();
        builder.append(guidInfo.guid);
        builder.append(guidInfo.callerId == null ? "" : guidInfo.callerId);
        builder.append(GuidStore.getSalt());
        String correctSign = HashUtil.hash(builder.toString());
        boolean result = correctSign.equals(guidInfo.sign);

        if (DebugLog.isEnabled()) {
            if (result) {
                DebugLog.log("判断结果：GUID是本机生成，且没有被修改");
            } else {
                DebugLog.log("判断结果：GUID被修改或者不是本机生成，需要重新生成");
            }
        }
        return result;
    }

}

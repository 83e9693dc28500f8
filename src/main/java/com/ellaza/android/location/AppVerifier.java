/*
 * Static holder for the address search check. It has a package lookup that returns the
 * ApplicationInfo with its meta-data, and a check method that returns false for every input.
 */
package com.ellaza.android.location;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * 地址搜索的授权检查（AddressSearcher 创建时填写并判断）
 */
final class AppVerifier {

    /** 是否已通过验证 */
    static boolean b = false;
    /** 应用签名摘要 */
    static String c;
    /** 应用信息 */
    static ApplicationInfo d;
    /** 应用包名 */
    static String e;

    /**
     * @return 包的应用信息（含meta-data），找不到时为null
     */
    static ApplicationInfo a(PackageManager pm, String packageName) {
        try {
            // GET_META_DATA fills info.metaData, which is otherwise left null.
            return pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException ex) {
            // An unknown package gives null instead of an exception.
            return null;
        }
    }

    /**
     * 判断应用是否获得授权。
     * The rule that accepts a licensed package is not part of this code, so every package is
     * refused.
     */
    static boolean a(ApplicationInfo info) {
        return false;
    }
}

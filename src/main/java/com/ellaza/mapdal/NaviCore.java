package com.ellaza.mapdal;

/**
 * 导航核心功能类。提供了获取引擎版本号和引擎数据变更版本，获取指定ID导航地图数据的元数据，设置语种等功能。
 */
public final class NaviCore {
    /** 类行为日志标识 */
    private static final String TAG = "[NaviCore]";
    
    /**
     * 语种类型
     */
    public static class LanguageType {
        /** 中文 */
        public final static int chs = 0;
        /** 英文 */
        public final static int enu = 1;
    }

    /**
     * 获取引擎版本。
     * @return 引擎版本
     */
    private static native String nativeGetVersion();
    
    /**
     * 获取最后一次数据变更的版本号。
     * @return
     *          返回数据变更版本号
     */
    private static native int nativeGetLastDataChangeVersion();

    /**
     * 获取数据元数据。
     * @param dataId 指定的数据id
     * @return 数据的元数据
     */
    private static native NaviDataMetadata nativeGetNaviDataMetadata(String dataId);

    /**
     * 设置当前的语种。
     * @param type 语种的类型，参见{@link LanguageType}
     */
    private static native void nativeSetLanguage(int type);
    /**
     * 获取当前的语种。
     * @return 返回当前的语种类型，参见{@link LanguageType}
     */
    private static native int nativeGetLanguage();

    // 外部接口
    /**
     * 获取引擎版本号
     * @return 返回引擎版本号
     */
    public static String getVersion() {
        // Each of these methods calls into native code on every call; nothing is cached on the
        // Java side.
        return nativeGetVersion();
    }

    /**
     * 获取最后一次数据变更的版本号
     * @return
     *          数据变更版本号
     */
    public static int getLastDataChangeVersion() {
        return nativeGetLastDataChangeVersion();
    }

    /**
     * 获取导航数据的元数据。
     * @param dataId 指定的数据Id
     * @return 返回元数据
     */
    public static NaviDataMetadata getNaviDataMetadata(String dataId) {
        // dataId is passed through unchanged, and the metadata object is returned as the native
        // call produced it.
        return nativeGetNaviDataMetadata(dataId);
    }

    /**
     * 设置语言类型。
     * @param type 语言种类，参见{@link NaviCore.LanguageType}
     */
    public static void setLanguage(int type) {
        // The type is passed on unchecked. Valid values are those in LanguageType: 0 for Chinese,
        // 1 for English.
        nativeSetLanguage(type);
    }
    /**
     * 获得当前的语言种类
     * @return 返回语言的种类，参见{@link NaviCore.LanguageType}
     */
    public static int getLanguage() {
        return nativeGetLanguage();
    }
}

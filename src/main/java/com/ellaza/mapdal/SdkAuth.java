/*
 * Exposes the license state kept by native code (update time, expiry time and permission bitmask)
 * through one process-wide instance, and turns error codes and permission masks into readable
 * text. Each public getter and both string helpers first ask NativeEnv.isInited(). Only then do
 * they call native code or build text. Otherwise they log a warning and return a neutral value: an
 * all-zero DateTime, 0, "Uninitialized!" or "". The package-private URL and enable calls go
 * straight to native code without that check. ErrorCode and Permission hold the constants that the
 * two helpers switch and mask on.
 */
package com.ellaza.mapdal;

public class SdkAuth {
    private static final String TAG = "[SdkAuth]";

    /**
     * Only read by isInited(). It is separate from NativeEnv.isInited(), which is the flag the
     * getters and helpers actually test.
     */
    private static boolean mInited = false;

    // ---------------- singleton -------------------
    private static class SingletonHolder {
        /**
         * The holder class is initialized on the first getInstance() call. The instance is
         * therefore built lazily, and JVM class initialization ensures it is built once even with
         * concurrent callers.
         */
        public static final SdkAuth instance = new SdkAuth();
    }

    /**
     * Private, so getInstance() is the only way to get the object.
     */
    private SdkAuth() {

    }

    // 获取单实例对象
    public static SdkAuth getInstance() {
        // Every call returns the same object.
        return SingletonHolder.instance;
    }

    // --------------------- get --------------------------
    /**
     * 是否初始化
     * 
     * @return 初始化返回true; 否则返回false
     */
    public boolean isInited() {
        return mInited;
    }

    /**
     * 获取升级时间
     * 
     * @return 升级时间，如果没有获取到，返回的所有字段都为0
     */
    public DateTime getUpdateTime() {
        // The native call is made only once NativeEnv reports it is ready. Otherwise control falls
        // through to the zero DateTime below.
        if (NativeEnv.isInited()) {
            DateTime time = nativeGetUpdateTime();
            Logger.d(1, TAG, "[getUpdateTime] -> time is " + time.toString());
            return time;
        } else {
            Logger.w(TAG, "[getUpdateTime] -> NativeEnv is Uninitialized!");
        }
        // The fallback has all six fields set to zero, as the doc comment promises. Callers test
        // the fields for zero rather than testing the result for null.
        return new DateTime((short)0, (short)0, (short)0, (short)0, (short)0, (short)0);
    }

    /**
     * 获取sdk所拥有的权限
     * 
     * @return 权限
     */
    public int getPermissions() {
        // Returns the raw bitmask. Decode it with the Permission constants or with
        // permissionsToString().
        if (NativeEnv.isInited()) {
            int permission = nativeGetPermissions();
            Logger.d(1, TAG, "[getPermissions] -> permission = " + permission);
            return permission;
        } else {
            Logger.w(TAG, "[getPermission] -> NativeEnv is Uninitialized!");
        }
        // 0 has no Permission bit set, so permissionsToString(0) would give "No Permissions".
        return 0;
    }

    /**
     * 获取key过期时间
     * 
     * @return 过期时间，如果没有获取到，返回的所有字段都为0
     */
    public DateTime getExpiredTime() {
        if (NativeEnv.isInited()) {
            DateTime time = nativeGetExpiredTime();
            Logger.d(1, TAG, "[getExpiredTime] -> expired time is " + time.toString());
            return time;
        } else {
            Logger.w(TAG, "[getExpiredTime] -> NativeEnv is Uninitialized!");
        }
        return new DateTime((short)0, (short)0, (short)0, (short)0, (short)0, (short)0);
    }

    // ---------------------- Internals ---------------------------------
    @Internal
    void setServerUrlBase(String url) {
        // Passed to native code without the NativeEnv.isInited() check that the public getters
        // use.
        nativeSetServerUrlBase(url);
    }
    @Internal
    void setTimeServerUrlBase(String url) {
        nativeSetTimeServerUrlBase(url);
    }
    @Internal
    void enable(boolean enable) {
        // Forwards the flag unchanged. isEnable() reads it back from native code.
        nativeEnable(enable);
    }
    @Internal
    public boolean isEnable() {
        return nativeIsEnable();
    }

    // ---------------------- Helper ---------------------------------
    /**
     * 将错误代码转换为特定的字符串
     * 
     * @param errorCode 错误码
     * @return 错误码对应的字符串
     */
    public String errorCodeToString(int errorCode) {
        // The mapping is a fixed switch, but it still runs only after NativeEnv is ready. Before
        // that, every code maps to "Uninitialized!".
        if (NativeEnv.isInited()) {
            StringBuilder builder = new StringBuilder();
            // Codes not listed, including gaps such as 202 or 310, fall to the default and give
            // "Unknown Error".
            switch (errorCode) {
                case ErrorCode.none:
                    builder.append("None");
                    break;
                case ErrorCode.keyIsMismatch:
                    builder.append("Key is mismatch");
                    break;
                case ErrorCode.netWorkIsUnavailable:
                    builder.append("Network is unavaliable");
                    break;
                case ErrorCode.expired:
                    builder.append("License is expired");
                    break;
                case ErrorCode.keyIsInvalid:
                    builder.append("Key is invalid");
                    break;
                case ErrorCode.noPermission:
                    builder.append("No permission");
                    break;

                case ErrorCode.licenseMissing:
                    builder.append("License is missing");
                    break;
                    
                case ErrorCode.deviceIdReaderError:
                    builder.append("Error on reading device ID");
                    break;
                
                case ErrorCode.licenseIoError:
                    builder.append("Error on reading/writing license");
                    break;
                
                case ErrorCode.licenseFormatError:
                    builder.append("The format of license is error");
                    break;
                
                case ErrorCode.licenseDeviceIdMismatch:
                    builder.append("Device ID is mismatch");
                    break;
                    
                case ErrorCode.otherError:
                    builder.append("Other error");
                    break;
                case ErrorCode.networkContentError:
                    builder.append("Content from internet is error");
                    break;
                    
                case ErrorCode.keyUpLimit:
                    builder.append("Activation limit reached");
                    break;

                default:
                    builder.append("Unknown Error");
                    break;
            }
            Logger.d(1, TAG, "[errorCodeToString] -> errorCode = " + errorCode + ", string is " + builder.toString());
            return builder.toString();
        } else {
            Logger.w(TAG, "[errorCodeToString] -> NativeEnv is Uninitialized!");
        }
        // Reached only when NativeEnv is not initialized.
        return "Uninitialized!";
    }
    
    /**
     * 将授权码转换为特定的字符串
     * 
     * @param permission 授权码
     * @return 授权码对应的字符串
     */
    public String permissionsToString(int permission) {
        // Each bit is tested on its own, and names are appended in the order location, navigation,
        // map, POI, bus rather than in bit order. Example: 5 (map 1 | navi 4) builds
        // "Navigation,Map," and ends up as "Navigation,Map".
        if (NativeEnv.isInited()) {
            StringBuilder builder = new StringBuilder();
            // 定位服务
            if ((permission & Permission.location) == Permission.location) {
                builder.append("LocationServices,");
            }
            // 导航
            if ((permission & Permission.navi) == Permission.navi) {
                builder.append("Navigation,");
            }
            // 地图
            if ((permission & Permission.map) == Permission.map) {
                builder.append("Map,");
            }
            // poi查询
            if ((permission & Permission.poiquery) == Permission.poiquery) {
                builder.append("POIQuery,");
            }
            //公交查询
            if ((permission & Permission.bus) == Permission.bus) {
                // No trailing comma is added, since bus is the last name that can be appended.
                builder.append("BusQuery");
            }

            // 判断最后一个是否为字符",". 是, 则将最后一个字符删除.
            if (builder.length() > 1) {
                // Any appended name is longer than one character, so length > 1 separates "some
                // bit set" from "none". Only then is a single trailing comma trimmed.
                char lastPoint = builder.charAt(builder.length() - 1);
                if (lastPoint == ',') {
                    builder.setLength(builder.length() - 1);
                }
            } else {
                // Reached when no known bit was set, for example for 0 or for a mask holding only
                // bits above bus (32 and up).
                builder.append("No Permissions");
            }
            Logger.d(1, TAG, "[permissionsToString] -> permission = " + permission + ", string is " + builder.toString());
            return builder.toString();
        } else {
            Logger.w(TAG, "[permissionsToString] -> NativeEnv is Uninitialized!");
        }
        // Empty string here, unlike the "Uninitialized!" that errorCodeToString returns in the
        // same case.
        return "";
    }

    // -------------------- error code --------------------------------
    public class ErrorCode {
        // 无错误
        final static public int none = 0;
        // 密钥不匹配，请联系供应商。
        final static public int keyIsMismatch = 201;
        // 网络不可用，请检查网络。
        final static public int netWorkIsUnavailable = 301;
        // 密钥已过期。
        final static public int expired = 302;
        // 密钥无效。
        final static public int keyIsInvalid = 303;
        // 你无权使用该密钥。
        final static public int noPermission = 304;
        // 缺少授权文件
        final static public int licenseMissing = 305;
        // 验证模块获取设备ID出错
        final static public int deviceIdReaderError = 306;
        // 读写授权文件失败
        final static public int licenseIoError = 307;
        // 授权文件格式错误
        final static public int licenseFormatError = 308;
        // 授权文件与设备ID不匹配
        final static public int licenseDeviceIdMismatch = 309;
        // 其他错误。
        final static public int otherError = 400;
        // 网络内容错误。
        final static public int networkContentError = 401;
        // 在线激活数量达到上限。
        final static public int keyUpLimit = 402;

    }

    // ------------------------ permission ----------------------------
    public class Permission {
        // 地图
        final static public int map = 1 << 0;
        // poi查询
        final static public int poiquery = 1 << 1;
        // 导航
        final static public int navi = 1 << 2;
        // 定位服务
        final static public int location = 1 << 3;
        // 公交查询
        final static public int bus = 1 << 4;
    }

    // ------------------------ native methods ------------------------
    private static native void nativeSetServerUrlBase(String url);
    private static native void nativeSetTimeServerUrlBase(String url);
    private static native void nativeEnable(boolean enable);
    private static native boolean nativeIsEnable();
    /**
     * The getters call this only after NativeEnv reports ready, and they log the result through
     * toString().
     */
    private static native DateTime nativeGetUpdateTime();
    private static native int nativeGetPermissions();
    private static native DateTime nativeGetExpiredTime();
    
    
}

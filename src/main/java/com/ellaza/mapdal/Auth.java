/*
 * Exposes native license checks as a singleton whose public methods forward to JNI calls. Most
 * methods first check the static mInited flag. When it is set, they enforce the main thread
 * through NativeEnv, call the matching native method, log the result and return it. When it is not
 * set, they log an error and return a fixed default instead. init and cleanup always throw in this
 * mode, and enable and isEnabled skip the mInited check.
 */
package com.ellaza.mapdal;

import android.text.TextUtils;

public final class Auth {
    private static final String TAG = "[Auth]";
    /**
     * Gates every forwarding method except enable and isEnabled; getLimitations enforces the main
     * thread before reading it, the others only after.
     */
    private static boolean mInited = false;
    
    /**
     * Integer result codes returned by checkLicense, getDataPermissionState and getDataInfo; the
     * constants are static compile-time values, so Auth.Error.x works without an Error instance.
     */
    public class Error {
        // 没有错误
        public static final int none = 0;
        
        // 读取设备ID失败
        public static final int deviceIdReaderError = 1;
        
        // 读取授权文件失败
        public static final int licenseIoError = 2;
        
        // 授权文件格式错误
        public static final int licenseFormatError = 3;
        
        // license 空缺
        public static final int licenseMissing = 4;
        
        
        // license 不匹配
        public static final int licenseIncompatible = 5;
        
        // deviceid 不匹配
        public static final int licenseDeviceIdMismatch = 6;
        
        // 授权已经到期
        public static final int expired = 7;
        
        // 没有权限
        public static final int noPermission = 8;
        
        // 其他错误
        public static final int otherError = 9;
        
        // 新数据版本 (数据时间+数据版本号) 超出授权允许的范围
        public static final int dataVersionLimit = 10;
        
        // 授权的数据版本 (数据时间+数据版本号) 和当前导航数据不匹配
        public static final int datatimeMismatch = 11;
    }
    
    /**
     * Bit flags for enable; combine them with bitwise OR, for example skipDeviceId | skipAppName
     * gives 0x03.
     */
    public class AuthDisable {
        public static final int none =      0x0;
        
        // skip device ID check
        public static final int skipDeviceId =     0x01;
        
        // skip AppName check
        public static final int skipAppName =      0x02;
        
        // 其他授权检查
        public static final int other =            0x0004;
        
        /**
         * 0x01 | 0x02 | 0x04 = 0x07, every check skipped.
         */
        public static final int all =      (skipDeviceId | skipAppName | other);
    }
    
    /**
     * Callback handed to the native layer by setListener; SUCC and FAILED are the two state values
     * declared for it.
     */
    public static interface Listener {
        int SUCC = 0;
        int FAILED = 1;
        
        void onCompletion(int handleType, int state);
    }
    
    /**
     * Holder idiom: the JVM creates instance when getInstance first touches this class, and class
     * initialization makes that creation thread-safe without locking.
     */
    private static class SingletonHolder {
        public static final Auth instance = new Auth();
    }
    
    private Auth() {
    }
    
    public static Auth getInstance() {
        return SingletonHolder.instance;
    }
    
    public boolean isInited() {
        return mInited;
    }
    
    /**
     * 初始化（本模式下不支持，总是抛出异常）
     */
    public int init(String appName, String licenseString) throws Exception {
        throw new RuntimeException("It's not supported in this mode!");
    }
    
    /**
     * 清空（本模式下不支持，总是抛出异常）
     */
    public void cleanup() {
        throw new RuntimeException("It's not supported in this mode!");
    }
    
    /**
     * Returns true only when every id splits on "-" into exactly three parts of lengths 6, 2 and
     * 6, for example "abcdef-12-ghijkl"; an empty array returns true. A trailing dash such as
     * "abcdef-12-" fails, because split drops trailing empty strings and yields two parts.
     */
    private boolean checkSDCardIdUniformity(String[] deviceIds) {
        for (int i=0; i<deviceIds.length; ++i) {
            String[] parts = deviceIds[i].split("-");
            if (parts.length != 3
                || parts[0].length() != 6 
                || parts[1].length() != 2
                || parts[2].length() != 6) {
                return false;
            }
        }
        
        return true;
    }
    
    /**
     * 设置授权监听回调
     */
    public void setListener(Listener listener) {
        // Uninitialized calls are only logged; the listener is not stored and will not be
        // registered later.
        if (mInited) {
            NativeEnv.enforceMainThread();
            Logger.d(1, "[Auth]", "[setListener] -> listener is " + listener);
            nativeSetListener(listener);
        } else {
            Logger.e("[Auth]", "[setListener] -> Uninitialized!");
        }
    }
    
    /**
     * 更新授权，新的授权文件可覆盖旧文件；网络授权的话会向服务器请求授权码
     */
    public void updateLicense() {
        if (mInited) {
            NativeEnv.enforceMainThread();
            Logger.d(1, "[Auth]", "[updateLicense]");
            nativeUpdateLicense();
        } else {
            Logger.e("[Auth]", "[updateLicense] -> Uninitialized!");
        }
    }
    
    /**
     * 使用参数字符串更新授权
     */
    public void updateLicenseWithParamString(String paramString) {
        if (mInited) {
            NativeEnv.enforceMainThread();
            Logger.d(1, "[Auth]", "[updateLicenseWithParamString] -> params = " + paramString);
            nativeUpdateLicenseWithParamString(paramString);
        } else {
            Logger.e("[Auth]", "[updateLicenseWithParamString] -> Uninitialized!");
        }
    }
    
    
    /**
     * mapdal 向服务器请求授权的地址头
     */
    public void setServerUrlBase(String urlBase) {
        if (mInited) {
            NativeEnv.enforceMainThread();
            Logger.d(1, "[Auth]", "[setServerUrlBase] -> url = " + urlBase);
            nativeSetServerUrlBase(urlBase);
        } else {
            Logger.e("[Auth]", "[setServerUrlBase] -> Uninitialized!");
        }
    }
    
    /**
     * 数据授权是否可用
     */
    public boolean dataIsAvailable(String dataId) {
        // Defaults to false, so an uninitialized module reports every data id as unavailable.
        boolean available = false;
        if (mInited) {
            NativeEnv.enforceMainThread();
            available = nativeDataIsAvailable(dataId);
            Logger.d(1, "[Auth]", "[dataisAvailable] -> id: " + dataId + ", available is " + available);
        } else {
            Logger.e("[Auth]", "[dataIsAvailable] -> Uninitialized!");
        }
        return available;
    }
    
    /**
     * 获取数据授权结果
     */
    public int getDataPermissionState(String dataId) {
        // Defaults to noPermission, so callers cannot tell an uninitialized module from a real
        // denial by the code alone.
        int state = Auth.Error.noPermission;
        if (mInited) {
            NativeEnv.enforceMainThread();
            state = nativeGetDataPermissionState(dataId);
            Logger.d(1, "[Auth]", "[getDataPermissionState] -> id: " + dataId + ", state is " + state);
        } else {
            Logger.e("[Auth]", "[getDataState] -> Uninitialized!");
        }
        return state;
    }
    
    /**
     * 根据数据ID获得授权细节
     */
    public int getDataInfo(String dataId, final DataInfo dataInfo) {
        // dataInfo is passed straight to the native call, and the int it returns is handed back as
        // an Auth.Error code; without init, dataInfo is left untouched and noPermission is
        // returned.
        int errorCode = Auth.Error.noPermission;
        if (mInited) {
            NativeEnv.enforceMainThread();
            errorCode = nativeGetDataInfo(dataId, dataInfo);
            Logger.d(1, Auth.TAG, "[getDataInfo] -> state = " + errorCode);
        } else {
            Logger.e(Auth.TAG, "[getDataInfo] -> Uninitialized!");
        }
        return errorCode;
    }
    
    
    /**
     * 获取授权数据列表
     */
    public DataInfo[] getAllDataInfo() {
        // An empty array rather than null, so callers can loop over the result when the module is
        // not initialized.
        DataInfo[] allDataInfo = new DataInfo[0];
        if (mInited) {
            NativeEnv.enforceMainThread();
            allDataInfo = nativeGetAllDataInfo();
            Logger.d(1, "[Auth]", "[getAllDataInfo] -> size = " + allDataInfo.length);
        } else {
            Logger.e("[Auth]", "[getAllDataInfo] -> Uninitialized!");
        }
        return allDataInfo;
    }
    
    /**
     * 检测授权
     */
    public int checkLicense() {
        // Defaults to otherError rather than noPermission, unlike the data queries above.
        int errorCode = Auth.Error.otherError;
        if (mInited) {
            NativeEnv.enforceMainThread();
            errorCode = nativeCheckLicense();
            Logger.d(1, "[Auth]", "[checkLicense] -> state = " + errorCode);
        } else {
            Logger.e("[Auth]", "[checkLicense] -> Uninitialized!");
        }
        return errorCode;
    }
    
    /**
     * 重新加载新的授权
     */
    public boolean reloadLicense(String licensefilepath) {
        boolean reloadSucc = false;
        if (mInited) {
            NativeEnv.enforceMainThread();
            reloadSucc = nativeReloadLicense(licensefilepath);
            Logger.d(1, "[Auth]", "[reloadLicense] -> path " + licensefilepath + " reload " + reloadSucc);
        } else {
            Logger.e("[Auth]", "[reloadLicense] -> Uninitialized!");
        }
        return reloadSucc;
    }
    
    /**
     * 获取上次授权更新时间
     */
    public String getLicenseUpdateTime() {
        String updateTime = "";
        if (mInited) {
            NativeEnv.enforceMainThread();
            updateTime = nativeGetLicenseUpdateTIme();
            // TextUtils.isEmpty treats null and "" alike, so callers always receive a non-null
            // string.
            updateTime = TextUtils.isEmpty(updateTime) ? "" : updateTime;
            Logger.d(1, "[Auth]", "[getLicenseUpdateTIme] -> time = " + updateTime);
        } else {
            Logger.e("[Auth]", "[getLicenseUpdateTIme] -> Uninitialized!");
        }
        return updateTime;
    }
    
    /**
     * 强制启用或禁用license
     */
    public void enable(int disableFlag) {
        // Works without init; any nonzero disableFlag, built from AuthDisable bits, is logged as
        // an error so that disabled checks stand out in the log.
        NativeEnv.enforceMainThread();
        nativeEnable(disableFlag);
        if (disableFlag != 0) {
            Logger.e("[Auth]", "[enable] -> Auth is disabled!");
        }
    }
    
    /**
     * 是否启用license
     */
    public int isEnabled() {
        NativeEnv.enforceMainThread();
        int enable = nativeIsEnabled();
        Logger.d(1, "[Auth]", "[isEnabled] -> enable = " + enable);
        return enable;
    }
    
    /**
     * Non-static inner class holding the data-version limit read by getLimitations.
     */
    public class Limitations {
        public NaviDataVersion version;
        Limitations(NaviDataVersion v) {
            version = v;
        }
    }
    
    /**
     * 获得授权限制内容，失败时返回null
     * 
     * @return 该版本的授权限制内容
     */
    public Limitations getLimitations() {
        NativeEnv.enforceMainThread();
        if (mInited) {
            // The native call receives this object, and only when it returns true is the same
            // object wrapped and returned; on false the caller gets null.
            NaviDataVersion v = new NaviDataVersion(null, 0, 0, 0);
            if (nativeGetLimitDataVersion(v)) {
                return new Limitations(v);
            } else {
                return null;
            }
        } else {
            Logger.e("[Auth]", "[getLimitions] -> Uninitialized!");
            return null;
        }
    }
    
    /**
     * JNI entry points implemented in a native library; the public methods above forward to these.
     */
    private native static int nativeInit(String appName, int disableFlags, String tempLicenseString);
    private native static void nativeCleanup();
    private native static void nativeSetListener(Listener listener);
    private native static void nativeUpdateLicense();
    private native static void nativeUpdateLicenseWithParamString(String paramString);
    private native static boolean nativeDataIsAvailable(String id);
    private native static int nativeGetDataPermissionState(String id);
    private native static int nativeGetDataInfo(String dataId, final DataInfo dataInfo);
    private native static DataInfo[] nativeGetAllDataInfo();
    private native static int nativeCheckLicense();
    private native static boolean nativeReloadLicense(String licensefilepath);
    private native static String nativeGetLicenseUpdateTIme();
    private native static void nativeEnable(int disableFlag);
    private native static int nativeIsEnabled();
    private native static void nativeSetServerUrlBase(String urlBase);
    private native static boolean nativeGetLimitDataVersion(NaviDataVersion v);

}

/*
 * Keeps one shared instance that holds the application context, its ConnectivityManager and a flag
 * cleared by stopUsingNetworkFeature. getInstance is synchronized and builds a new instance
 * whenever the application context differs by identity.
 */
package com.ellaza.android.net;

import android.content.Context;
import android.net.ConnectivityManager;

/**
 * 网络连接状态，所有HttpHandler共用一个实例
 */
public class ConnectedReceiver {
    private static ConnectedReceiver mInstance;

    private final Context mContext;
    private final ConnectivityManager mConnMgr;
    /** 是否仍在使用移动网络特性 */
    private volatile boolean mUsingNetworkFeature = true;

    private ConnectedReceiver(Context context) {
        mContext = context;
        mConnMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public static synchronized ConnectedReceiver getInstance(Context context) {
        // Falls back to the given context when it has no application context.
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // 应用上下文变化时（如重新启动的应用）重新获取
        if (mInstance == null || mInstance.mContext != app) {
            mInstance = new ConnectedReceiver(app);
        }
        return mInstance;
    }

    public ConnectivityManager getConnectivityManager() {
        return mConnMgr;
    }

    /**
     * 网络断开时停止使用移动网络特性（系统中已无此调用，只记录在本接收者中）
     */
    public void stopUsingNetworkFeature() {
        // Only records the flag; no system call is made.
        mUsingNetworkFeature = false;
    }
}

/*
 * Callback with the same shape as a broadcast receiver's onReceive, used for connection changes.
 */
package com.ellaza.android.net;

import android.content.Context;
import android.content.Intent;

/**
 * 网络连接状态变化监听
 */
public interface ConnectionListener {
    public void onReceive(Context context, Intent intent);
}

/*
 * Holds the shared log tag strings; no instances can be created.
 */
package com.ellaza.android.log;

/**
 * 日志标识
 */
public final class LogTag {
    /** 网络通讯 */
    public static final String HTTP_NET = "HTTP_NET";

    private LogTag() {
    }
}

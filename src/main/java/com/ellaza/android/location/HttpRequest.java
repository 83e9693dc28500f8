/*
 * Performs a blocking GET and returns the body decoded as UTF-8, trying again after any failure up
 * to a set number of tries. The context and type passed in are ignored. Only tries and the URL
 * given through setUrl matter, so setUrl must come before execute.
 */
package com.ellaza.android.location;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 同步HTTP GET请求
 */
final class HttpRequest {

    /**
     * Milliseconds, applied separately to connecting and to reading, so one attempt can take
     * longer than 15 seconds.
     */
    private static final int TIMEOUT = 15000;

    /** How many times the request is tried before giving up. */
    private final int tries;
    private String url;

    /**
     * @param context 未使用
     * @param tries 尝试次数
     * @param type 请求方式，调用方只用0（GET）
     */
    HttpRequest(Context context, int tries, int type) {
        this.tries = tries;
    }

    /** 设置请求地址 */
    void setUrl(String url) {
        this.url = url;
    }

    /**
     * 执行请求
     * 
     * @return 返回的内容（String），失败时为null
     */
    Object execute() {
        // Zero or negative tries still give one attempt; tries=3 gives up to three attempts, back
        // to back with no pause.
        for (int i = 0; i < Math.max(1, tries); i++) {
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(TIMEOUT);
                conn.setReadTimeout(TIMEOUT);
                conn.setRequestMethod("GET");
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    // Any status other than 200 moves to the next try; the finally below still
                    // disconnects.
                    continue;
                }
                InputStream in = conn.getInputStream();
                try {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buf = new byte[4096];
                    int n;
                    while ((n = in.read(buf)) != -1) {
                        out.write(buf, 0, n);
                    }
                    // The body is always decoded as UTF-8, whatever charset the response declares.
                    return out.toString("UTF-8");
                } finally {
                    in.close();
                }
            } catch (Exception e) {
                if (Log2.enabled) {
                    Log2.debug("request failed: " + e.getMessage());
                }
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }
        // Reached only when every try has failed.
        return null;
    }
}

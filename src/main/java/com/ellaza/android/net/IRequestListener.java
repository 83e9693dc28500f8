/*
 * Hook called with each pending request, which it may change before the request is sent.
 */
package com.ellaza.android.net;

/**
 * 每个请求发出前调用，可用于切换测试环境（如替换请求地址）
 */
public interface IRequestListener {
    public void setTestEnvironment(IHttpHandler handler);
}

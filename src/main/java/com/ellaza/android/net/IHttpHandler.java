/*
 * View of a pending request: its URL, which can be replaced, and its POST parameters and method.
 */
package com.ellaza.android.net;

import java.util.Map;

/**
 * 请求发出前可由IRequestListener查看和替换的请求内容
 */
public interface IHttpHandler {
    public String getRequestUrl();

    public void setRequestUrl(String url);

    public Map<String, String> getPostParams();

    public String getHttpMethod();
}

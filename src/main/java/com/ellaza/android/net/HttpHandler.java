/*
 * Runs one HTTP GET or POST on a background task and hands the status code, reason and body bytes
 * to a single HttpHandlerListener callback. The caller configures the handler through setRequest,
 * parameters, headers, cache and gzip options, then calls execute. doInBackground then merges GET
 * parameters into the URL, builds a time-bucketed cache key, and returns cached bytes if it can.
 * Otherwise it retries the request up to NUM_RETRY times, adding a stored cookie, a guid, device
 * headers and a mobile proxy. A static per-group token map makes sure only the newest request in a
 * group reaches its listener.
 */
package com.ellaza.android.net;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.ellaza.android.log.Log;
import com.ellaza.android.log.LogTag;
import com.ellaza.android.net.cache.HttpDataCache;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.net.URLEncoder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * HTTP通讯
 */
public abstract class HttpHandler extends AsyncTaskEx<Object, Integer, Object> implements ConnectionListener, IHttpHandler {
    /** 默认连接超时时间 */
    private int mConnectTimeOut = 10000;

    /** 分组 */
    private static Map<String, Integer> tokenMap = Collections.synchronizedMap(new HashMap<String, Integer>());
    /**
     * Key into tokenMap; when set and a listener exists, execute wraps the listener so only the
     * newest request in this group reports.
     */
    private String group;

    /**
     * Removing the group's token makes every outstanding MyHttpHandlerListener in that group find
     * a null global token and drop its response; the next execute in the group starts again at
     * token 0.
     */
    public static void clearGroup(String group) {
        if(Log.isLoggable(LogTag.HTTP_NET, Log.DEBUG)){
            Log.i(LogTag.HTTP_NET, " -->> group="+group);
        }
        tokenMap.remove(group);
    }

    public void setGroup(String group) {
        this.group = group;
    }

    /**
     * Cache-key time buckets used by formatCacheUrl: day, hour and month stamps, so a key changes
     * when its bucket rolls over.
     */
    private SimpleDateFormat mSDF1 = new SimpleDateFormat("yyyyMMdd");
    private SimpleDateFormat mSDF2 = new SimpleDateFormat("yyyyMMddHH");
    private SimpleDateFormat mSDF3 = new SimpleDateFormat("yyyyMM");

    /**
     * True only after setCache with a type other than NOCACHE; both cache lookup and cache saving
     * in doInBackground need it and a non-null mCache.
     */
    private boolean USE_CACHE;
    /**
     * Name of the CacheType last passed to setCache; null until then, which makes formatCacheUrl's
     * switch throw and fall back to the bare key.
     */
    private String CACHE_TYPE;
    /**
     * When true, setParameter asks for gzip or deflate; doInBackground unwraps the body only when
     * the response's Content-Encoding contains "gzip".
     */
    private boolean USE_GZIP = true;
    /** 请求地址 */
    private String URL;
    /** 请求方式 */
    private String METHOD;
    /** 上下文 */
    private Context mContext;
    /** POST数据 */
    private byte[] POST_DATA;
    /** HTTP请求返回结果监听 */
    private HttpHandlerListener httpHandlerListener;

    /**
     * Shared receiver instance that supplies the ConnectivityManager and is told to stop using the
     * network feature when connectivity is lost.
     */
    private ConnectedReceiver mConnectedReceiver;
    private ConnectivityManager mConnMgr;

    /**
     * Chosen by setCache: the month cache for ONE_MONTH, the shared temporary cache otherwise;
     * stays null if the cache directory could not be made.
     */
    private HttpDataCache mCache;

    private TelephonyManager telMgr;

    /**
     * Set in onCancelled; a cancelled task still finishes its request and saves to cache but skips
     * the listener callback.
     */
    private boolean bCancelled = false;

    /**
     * Plain parameters from addParamete; for GET they are folded into the URL and then nulled, for
     * POST they become a form or multipart body.
     */
    private HashMap<String, String> hmPostParam;
    /**
     * File parts from addPostParamete; when non-empty they force a multipart POST body, and plain
     * parameters are then added as string parts.
     */
    private HashMap<String, FileBody> hmPostParamForByte;

    /** 附加参数MapbarSapce */
    private String mMapbarSpace;
    /** User-Agent */
    private static String USER_AGENT;
    /**
     * 重连次数.<br>
     * Note:
     * <ul>
     * <li>如果客户端在网络异常的情况下，会继续重连
     * </ul>
     */
    private static final int NUM_RETRY = 3;
    /**
     * Static, so the user-agent string is built once per process and shared by every handler.
     */
    private static StringBuffer MAPBAR_USER_AGENT = null;

    /**
     * Cookie header value for the current attempt: the stored or client cookies with "m_guid="
     * appended, sent only when a guid is known.
     */
    private String cookie;
    /**
     * Lazily fetched preference store holding the saved cookie; getCookie and SaveCookies both
     * create it on first use.
     */
    private SharedPreferences sp;

    public HttpResponse getResponse() {
        return response;
    }

    /**
     * Last raw response from client.execute; it is overwritten on each retry, and its entity may
     * already be consumed and its connection shut down by the time a caller reads it.
     */
    private HttpResponse response;
    /**
     *
     * @param tag 开启线程的名称
     * @param context
     */
    public HttpHandler(String tag, Context context) {
        // The tag names the background thread started by the AsyncTaskEx base.
        super(tag);
        mContext = context;
        // The receiver is looked up once here and kept for later; doInBackground uses its
        // ConnectivityManager to check for an active network before each request.
        mConnectedReceiver = ConnectedReceiver.getInstance(context);
        mConnMgr = mConnectedReceiver.getConnectivityManager();
        mMapbarSpace = null;
        telMgr = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * Only raises the flag that doInBackground checks just before calling the listener; it does
     * not abort a request already in flight.
     */
    @Override
    protected void onCancelled() {
        bCancelled = true;
        super.onCancelled();
    }

    /**
     * Returns null on every path; the result reaches the caller only through
     * httpHandlerListener.onResponse, which is called at most once per run.
     */
    @Override
    public Object doInBackground(Object... param) {
        byte[] result = null;

        // setRequest must run before execute; without it the task fails here with
        // NullPointerException.
        if (URL == null || METHOD == null) {
            throw new NullPointerException("Must call HttpHandler.setRequest(String url, HttpRequestType requestType). url="+URL+"; HttpRequestType="+METHOD);
        }

        // Folds addParamete values into the query string before the request hook and the cache key
        // see the URL.
        if (METHOD.equals(HttpRequestType.GET.name())) {
            //拼装url
            generateGetUrl();
        }

        // The static hook receives this handler and can read or replace the URL, method and POST
        // parameters through the IHttpHandler methods before the cache key is built.
        if(requestListener!=null){
            requestListener.setTestEnvironment(this);
        }else{
            if(Log.isLoggable(LogTag.HTTP_NET, Log.DEBUG)){
                Log.i(LogTag.HTTP_NET, "requestListener = null"+" -->> URL="+URL);
            }
        }

        // The cache key is the URL plus a time-bucket stamp; the request itself still goes to the
        // plain URL.
        String url = formatCacheUrl(URL);

        //使用缓存
        if (USE_CACHE && mCache != null) {
            // A cache hit returns early with 200 only when a listener exists; with no listener the
            // code falls through to the network.
            byte[] b = (byte[]) mCache.loadData(url);
            if (httpHandlerListener != null && b != null && b.length > 0) {
                httpHandlerListener.onResponse(HttpStatus.SC_OK, ("Http catch 200 OK."), b);
                return null;
            }
        }

        //不使用缓存
        //如果没有联网，直接放弃访问
        NetworkInfo activeNetInfo = mConnMgr.getActiveNetworkInfo();
        // No active network gives 503 "Network Close" without trying; with no listener the code
        // carries on, and setProxy swallows the null NetworkInfo.
        if (activeNetInfo == null && httpHandlerListener != null) {
            httpHandlerListener.onResponse(HttpStatus.SC_SERVICE_UNAVAILABLE, "Network Close", null);
            return null;
        }

        // Each pass builds a fresh client and request; an HTTP status other than 200 or an
        // exception retries until the last pass, whose result is reported as it is.
        for (int i = 0; i < NUM_RETRY; i++) {
            if (Log.isLoggable(LogTag.HTTP_NET, Log.DEBUG)) {
                Log.i(LogTag.HTTP_NET, " -->> URL=" + URL+",请求方式="+METHOD+",已尝试次数="+i);
            }
            // A new client per attempt means a new connection manager, which the finally block
            // shuts down after the attempt.
            DefaultHttpClient client = getHttpClient();
            HttpRequestBase request = null;
            switch (HttpRequestType.valueOf(METHOD)) {
                case GET:
                    request = new HttpGet(URL);
                    break;
                case POST:
                    request = new HttpPost(URL);
                    break;
            }

            //获取guid
            if(Log.isLoggable(LogTag.HTTP_NET, Log.VERBOSE)){
                Log.d(LogTag.HTTP_NET, " -->>尝试获取guid，并封装在cookie中");
            }

            // The guid is looked up once per handler and reused by later attempts; getGuid stops
            // trying after its first failure.
            if(TextUtils.isEmpty(m_guid)){
                m_guid = getGuid(mContext);
                if(Log.isLoggable(LogTag.HTTP_NET, Log.VERBOSE)){
                    Log.d(LogTag.HTTP_NET, " -->>获取guid结束，guid="+m_guid);
                }
            }

            // Cookie and guid headers are attached only when a guid exists; without one,
            // setParameter sends neither.
            if(!TextUtils.isEmpty(m_guid)){
                //设置cookie
                cookie = getCookie(mContext, client);
                // Example: stored cookie "a=1" and guid "g" give "a=1;m_guid=g"; an empty store
                // gives just "m_guid=g".
                if(!TextUtils.isEmpty(cookie)){
                    cookie += ";m_guid="+m_guid;
                }else {
                    cookie = "m_guid="+m_guid;
                }

                if (Log.isLoggable(LogTag.HTTP_NET, Log.VERBOSE)){
                    Log.d(LogTag.HTTP_NET, " -->>将guid封装在cookie的值中，cookie:"+cookie);
                }
            }

            //设置代理
            setProxy(client, activeNetInfo);

            // Builds the whole request (timeouts, headers, body); it must follow the cookie step
            // because setParameter reads the cookie field.
            setParameter(request);

            result = null;
            int statusCode = 0;
            String reason = null;
            try {
                if (Log.isLoggable(LogTag.HTTP_NET, Log.VERBOSE)) {
                    Log.d(LogTag.HTTP_NET, " -->> 执行前");
                }
                // Any exception from execute or from reading the body status jumps to the outer
                // catch, which retries or reports a failure.
                response = client.execute(request);
                if (Log.isLoggable(LogTag.HTTP_NET, Log.VERBOSE)) {
                    Log.d(LogTag.HTTP_NET, " -->> 执行后");
                }
              //保存cookie
                SaveCookies(mContext, response);

                // The status line is read after the cookies are saved, so cookies from a non-200
                // response are stored too.
                statusCode = response.getStatusLine().getStatusCode();
                reason = response.getStatusLine().toString();
                if(Log.isLoggable(LogTag.HTTP_NET, Log.DEBUG)){
                    Log.i(LogTag.HTTP_NET, " -->> 响应码="+statusCode+",响应信息="+reason);
                }
                // Non-200 on an early attempt frees the connections and retries; on the last
                // attempt the body is still read and passed on with that status.
                if (statusCode != HttpStatus.SC_OK) {
                    if (i < (NUM_RETRY -1)) {
                        client.getConnectionManager().shutdown();
                        continue;
                    }
                }
                // The content length sizes the read buffer. Example: length 500 and no
                // Content-Encoding header gives size 500; the null encoding then throws, and the
                // catch keeps 500 and leaves gzip null.
                int size = 0;
                String gzip = null;
                try {
                    size = (int) response.getEntity().getContentLength();
                    gzip = response.getEntity().getContentEncoding().getValue();
                } catch (Exception e) {
                    if (Log.isLoggable(LogTag.HTTP_NET, Log.VERBOSE)) {
                        Log.d(LogTag.HTTP_NET, " -->> ", e);
                    }
                    // An unknown length (-1) or a failure before the length is read falls back to
                    // a 2 KB buffer; the finally repeats the check for negative lengths when
                    // nothing threw.
                    if (size <= 0) {
                        size = 2 * 1024;
                    }
                } finally {
                    if (size < 0) {
                        size = 2 * 1024;
                    }
                }
                if (Log.isLoggable(LogTag.HTTP_NET, Log.VERBOSE)) {
                    Log.d(LogTag.HTTP_NET, " -->> contentLength=" + size + ",gzipHeader=" + gzip);
                }

                // Matches any encoding value containing "gzip"; "deflate" bodies are read
                // unchanged.
                boolean isGzip = (gzip != null && gzip.indexOf("gzip") > -1);
                InputStream is = null;
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                try {
                    if (isGzip) {
                        is = new GZIPInputStream(response.getEntity().getContent());
                    } else {
                        is = response.getEntity().getContent();
                    }
                    // A declared length of 0 gives a zero-sized buffer; read then returns 0 and
                    // the result is an empty array.
                    byte buf[] = new byte[size];
                    int count = is.read(buf);
                    // Reads until end of stream (-1) or a zero-length read, collecting every chunk
                    // in baos.
                    while (count > 0) {
                        baos.write(buf, 0, count);
                        count = is.read(buf);
                    }
                    result = baos.toByteArray();
                } catch (Exception ex) {
                    // A read failure keeps the HTTP status but replaces the reason with the
                    // exception text, and result stays null.
                    reason = ex.toString();
                    ex.printStackTrace();
                } finally {
                    try {
                        baos.close();
                    } catch (Exception e) {
                    }
                    try {
                        is.close();
                    } catch (Exception e) {
                    }
                    baos = null;
                    is = null;
                }
            } catch (Exception err) {
                if (Log.isLoggable(LogTag.HTTP_NET, Log.VERBOSE)) {
                    Log.d(LogTag.HTTP_NET, " -->> ", err);
                }
                // Any failure from execute onward is retried while passes remain; on the last pass
                // it is reported with status 202 and the request is aborted.
                reason = err.toString();
                if (i < (NUM_RETRY - 1)) {
                    continue;
                } else {
                    //服务器链接超时
                    statusCode = 202;
                    err.printStackTrace();
                    // Aborting releases the request's connection before the finally shuts the
                    // client's connection manager down.
                    request.abort();
                }
            } finally {
                // 关闭http连接
                client.getConnectionManager().shutdown();
            }
            // Custom headers last one run; because setHeader(HashMap) keeps the caller's map
            // itself, this also empties that map.
            headerMap.clear();
            // Only non-empty bodies are cached, under the time-bucketed key, so a failed or empty
            // response never replaces cached data.
            if (USE_CACHE && mCache != null) {
                if (result != null && result.length > 0) {
                    mCache.saveData(url, result);
                }
            }
            // A cancelled run or one with no listener reports nothing; the break then ends the
            // retry loop.
            if (!bCancelled && httpHandlerListener != null) {
                if (Log.isLoggable(LogTag.HTTP_NET, Log.DEBUG)) {
                    if(result != null){
                        Log.i(LogTag.HTTP_NET, " -->> 响应内容="+new String( result));
                    }else{
                        Log.i(LogTag.HTTP_NET, " -->> 响应内容="+"null");
                    }
                }
                // Only bodies that reach this point are reported; statusCode stays 0 and reason
                // null if the loop is left any other way.
                httpHandlerListener.onResponse(statusCode, reason, result);
                return null;
            }
            break;
        }
        return null;
    }

    /**
     * 拼装Get的请求url
     */
    private void generateGetUrl() {
        // Nothing to merge means the URL, including any query it already has, is used unchanged.
        if(hmPostParam == null || hmPostParam.size() == 0){
            return;
        }

        //拆出URL中已带的参数，与添加的参数合并后重新拼装
        if(URL.contains("?")){
            // Splits off the existing query so its pairs can join hmPostParam; on a duplicate key
            // the URL's value wins because it is put later.
            String params = URL.substring(URL.indexOf("?")+1);
            URL = URL.replace("?" + params, "");

            if(!TextUtils.isEmpty(params)){
                // Pairs without "=" (tempArr length 1) are dropped, so "?flag&a=1" keeps only a.
                String[] paramArr = params.split("&");
                for (String str : paramArr) {
                    String[] tempArr = str.split("=");
                    if (tempArr.length > 1) {
                        // decoded here, since every value is encoded again below
                        try {
                            // Decoding here keeps values from being encoded twice. Example:
                            // "b=x%20y" is stored as "x y" and sent again as "x+y".
                            hmPostParam.put(tempArr[0], URLDecoder.decode(tempArr[1], "UTF-8"));
                        } catch (Exception e) {
                            // A value that fails to decode is stored raw and will be encoded once
                            // more below.
                            hmPostParam.put(tempArr[0], tempArr[1]);
                        }
                    }
                }
            }
        }

        // HashMap order is not fixed, so the rebuilt query's parameter order can differ from the
        // order in which the parameters were added.
        StringBuilder sbParam = new StringBuilder();
        Iterator<Map.Entry<String, String>> iterator = hmPostParam.entrySet().iterator();
        Map.Entry<String, String> entry;
        String key;
        String value;
        while (iterator.hasNext()) {
            entry = iterator.next();
            key = entry.getKey();
            value = entry.getValue();
            if (Log.isLoggable(LogTag.HTTP_NET, Log.DEBUG)) {
                Log.i(LogTag.HTTP_NET, " -->> get parameter：name="+key+",value=" + value);
            }
            // Pairs with an empty key or value are left out of the query altogether.
            if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
                continue;
            }
            try {
                sbParam.append("&").append(key).append("=").append(URLEncoder.encode(value, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        // Drops the leading "&"; if every pair was skipped the URL ends with a bare "?".
        String str = "";
        if(sbParam.length() > 0){
            str = sbParam.substring(1, sbParam.length());
        }

        URL = URL + "?" + str;

        // Nulling the map stops a second run from merging again and keeps the POST body builder
        // from seeing these parameters.
        hmPostParam = null;
    }

    /**
     * Plain http and unknown schemes get a default client, whose timeouts come from setParameter;
     * https gets an explicit registry and pooled, timed-out connections.
     */
    private DefaultHttpClient getHttpClient() {
        if (URL.startsWith("http://")) {
            return new DefaultHttpClient();
        } else if (URL.startsWith("https://")) {
            // Expect-continue is enabled, so bodied requests over https may wait for the server's
            // 100 response before sending.
            HttpParams params = new BasicHttpParams();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, "UTF-8");
            HttpProtocolParams.setUseExpectContinue(params, true);

            //用来从ConnectionManager管理的connection pool中取出connection的超时时间
            ConnManagerParams.setTimeout(params, 1000);
            // Set the timeout in milliseconds until a connection is established.
            HttpConnectionParams.setConnectionTimeout(params, mConnectTimeOut);
            // Set the default socket timeout (SO_TIMEOUT)
            // in milliseconds which is the timeout for waiting for data.
            HttpConnectionParams.setSoTimeout(params, mConnectTimeOut);

            // Registers both schemes so a redirect from https to http still resolves.
            SchemeRegistry schReg = new SchemeRegistry();
            schReg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            schReg.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

            // The manager is per client; doInBackground shuts it down after each attempt.
            ClientConnectionManager conMgr = new ThreadSafeClientConnManager(params, schReg);
            return new DefaultHttpClient(conMgr, params);
        } else {
            return new DefaultHttpClient();
        }
    }

    /**
     * Extra headers added after the built-in ones with addHeader, so a key that repeats a built-in
     * header is sent twice, not replaced.
     */
    private HashMap<String, String> headerMap = new HashMap<String, String>();
    /**
     * Null keys or values are ignored.
     */
    public void setHeader(String key, String value) {
        if (key != null && value != null) {
            headerMap.put(key, value);
        }
    }

    /**
     * Replaces the whole map with the caller's own object; null or empty maps are ignored and keep
     * earlier entries.
     */
    public void setHeader(HashMap<String, String> headers) {
        if (headers != null && headers.size() > 0) {
            headerMap = headers;
        }
    }

    /**
     * Request-level params carry the connection and read timeouts, which also cover plain-http
     * clients that were built without them.
     */
    private void setParameter(HttpRequestBase request) {
        BasicHttpParams params = new BasicHttpParams();
        // Set the timeout in milliseconds until a connection is established.
        HttpConnectionParams.setConnectionTimeout(params, mConnectTimeOut);
        // Set the default socket timeout (SO_TIMEOUT)
        // in milliseconds which is the timeout for waiting for data.
        HttpConnectionParams.setSoTimeout(params, mConnectTimeOut);

        request.setParams(params);

        // The tag from getMapTag is fixed and non-empty, so this header is always added.
        if (getMapTag() != null && getMapTag().trim().length() > 0) {
            request.addHeader("maptag", getMapTag());
        }

        // setHeader replaces any earlier value; the custom headers below use addHeader and cannot
        // replace it.
        if (USE_GZIP) {
            request.setHeader("Accept-Encoding", "gzip, deflate");
        }
        if (mMapbarSpace != null) {
            request.addHeader("MapbarSpace", mMapbarSpace);
        }
        // A failed package lookup makes getSoftVersion return null for this header.
        request.addHeader("Version", getSoftVersion());
        request.addHeader("IMEI", getIMEI());
        // The same cached string goes into User-Agent and into the s_n header added next.
        request.setHeader("User-Agent", getUserAgentString());

        // 设置特殊的http头消息s_n为User-Agent
        request.addHeader("s_n", getUserAgentString());

        // The cookie field was built in doInBackground for this attempt; "mck" repeats the guid as
        // its own header.
        if (!TextUtils.isEmpty(m_guid)) {
            request.setHeader("cookie", cookie);
            request.addHeader("mck", "m_guid=" + m_guid);

            if (Log.isLoggable(LogTag.HTTP_NET, Log.VERBOSE)) {
                Log.d(LogTag.HTTP_NET, " -->>设置http请求头部，header="+request.getAllHeaders().toString());
            }
        }

        // Custom headers go on after all built-in ones, which lets a custom Content-Type stop the
        // default set below.
        Set<String> keys = headerMap.keySet();
        Iterator<String> iterator = keys.iterator();
        String key;
        String value;
        while (iterator.hasNext()) {
            key = iterator.next();
            value = headerMap.get(key);
            request.addHeader(key, value);
        }

        // POST body priority: file parts or parameters first, and POST_DATA only when neither
        // produced an entity.
        if (METHOD.equals(HttpRequestType.POST.name())) {
            HttpEntity entity = getPostEntity(hmPostParam, hmPostParamForByte);

            if (entity != null) {
                // Multipart entities carry their own boundary content type, so the form default is
                // only set for url-encoded bodies.
                if (!(entity instanceof MultipartEntity)
                        && request.getFirstHeader("Content-Type") == null) {
                    request.setHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                }
                HttpPost post = (HttpPost) request;
                post.setEntity(entity);
            } else if (POST_DATA != null) {

                if (Log.isLoggable(LogTag.HTTP_NET, Log.DEBUG)) {
                    Log.i(LogTag.HTTP_NET, " -->> post data："+new String( POST_DATA));
                }

                // Raw POST bytes are labelled as a UTF-8 form unless a custom Content-Type header
                // was given.
                if (request.getFirstHeader("Content-Type") == null) {
                    request.setHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                }

                ((HttpPost)request).setEntity(new ByteArrayEntity(POST_DATA));
            }
        }
    }

    /**
     * 设置代理
     * @param client
     * @param ni
     */
    private void setProxy(HttpClient client, NetworkInfo ni) {
        // Any failure, including a null NetworkInfo, is printed and leaves the client's proxy
        // settings unchanged.
        try {
            // Only mobile networks get the system proxy; Wi-Fi and other types connect directly.
            if (ni.getType() == ConnectivityManager.TYPE_MOBILE) {
                if (Log.isLoggable(LogTag.HTTP_NET, Log.VERBOSE)) {
                    Log.d(LogTag.HTTP_NET, "net -->> mobile");
                }
                //TYPE_MOBILE
                String proxyHost = android.net.Proxy.getDefaultHost(); // 代理的地址
                int proxyPort = android.net.Proxy.getDefaultPort(); // 代理的端口值
                // An unset system proxy port (-1) defaults to 80.
                if(proxyPort==-1){
                    proxyPort = 80;
                }
                // With no proxy host, any earlier default-proxy parameter is removed so the client
                // connects directly.
                if (proxyHost != null) {
                    HttpHost proxy = new HttpHost(proxyHost, proxyPort, "http");
                    client.getParams().setParameter("http.route.default-proxy", proxy);
                }
                else {
                    client.getParams().removeParameter("http.route.default-proxy");
                }
            } else {
                //TYPE_WIFI
                if (Log.isLoggable(LogTag.HTTP_NET, Log.VERBOSE)) {
                    Log.d(LogTag.HTTP_NET, "net -->> wifi or other");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 将类型加入<br>
     * Note:
     * <ul>
     * <li>统计时能区分点击在当前是哪一种缓存类型
     * </ul>
     *
     * @param url
     * @return
     */
    private String formatCacheUrl(String url) {
        StringBuilder sbUrl;
        sbUrl = new StringBuilder();
        sbUrl.append(url);
        try {
            // Adds "?" when the URL has no query, so the "&ct=" suffix always follows a "?".
            if (URL.indexOf("?") < 0) {
                sbUrl.append("?");
            }
            // 缓存类型
            switch (CacheType.valueOf(CACHE_TYPE)) {
                // One key per calendar month, as long as the entry stays in the cache.
                case ONE_MONTH:
                    sbUrl.append("&ct=").append(mSDF3.format(new Long(System.currentTimeMillis())));
                    break;
                case ONE_HOUR:
                    sbUrl.append("&ct=").append(mSDF2.format(new Long(System.currentTimeMillis())));
                    break;
                // ONE_DAY and TODAY share the yyyyMMdd stamp, so the key changes at the start of
                // each day.
                case ONE_DAY:
                case TODAY:
                    sbUrl.append("&ct=").append(mSDF1.format(new Long(System.currentTimeMillis())));
                    break;
                // Time plus a random fraction never repeats, though with NOCACHE the key is not
                // used for cache lookup or saving.
                case NOCACHE:
                    sbUrl.append("&ct=").append(System.currentTimeMillis() + Math.random());
                    break;
            }
        } catch (Exception ex) {
            // Reached when setCache was never called (null CACHE_TYPE); the key is then the URL
            // with at most a trailing "?".
            ex.printStackTrace();
        }
        return sbUrl.toString();
    }
    /**
     * 缓存类型
     */
    public enum CacheType {
        /** 一个月内缓存 */
        ONE_MONTH,
        /** 一小时内缓存 */
        ONE_HOUR,
        /** 一天内缓存 */
        ONE_DAY,
        /** 当天缓存 */
        TODAY,
        /** 无缓存 */
        NOCACHE
    }

    /**
     * 请求方式
     */
    public enum HttpRequestType {
        /** Get请求 */
        GET,
        /** Post请求 */
        POST
    }

    /**
     * Http返回结果数据监听
     */
    public interface HttpHandlerListener {
        /**
         * 网络请求返回的数据
         * @param stateCode    返回的结果状态码
         * @param reason    失败时原因
         * @param result    无错误时返回的数据
         */
        public void onResponse(int stateCode, String reason, byte[] result);
    }

    /**
     * Gates callbacks by group: the token handed out by execute is compared with the group's
     * current token when the response arrives.
     */
    class MyHttpHandlerListener implements HttpHandlerListener {
        private HttpHandlerListener listener;

        /**
         * The wrapped listener must be non-null; execute only wraps when one exists.
         */
        public MyHttpHandlerListener(String group, int token, HttpHandlerListener listener) {
            this.group = group;
            this.token = token;
            this.listener = listener;
        }

        private String group;
        private int token;

        @Override
		public void onResponse(int stateCode, String reason, byte[] result) {
            // A null entry means clearGroup removed the group, and the response is dropped.
            Integer globalToken = tokenMap.get(group);
            if(Log.isLoggable(LogTag.HTTP_NET, Log.DEBUG)) {
                Log.i(LogTag.HTTP_NET, " -->> token=" + token + ",globalToken=" + globalToken + ",group=" + group);
            }
            // Example: two executes in a group take tokens 0 and 1; the first response sees global
            // 1, not 0, and is dropped, while the second is forwarded.
            if (globalToken != null && token == globalToken) {
                listener.onResponse(stateCode, reason, result);
            }
        }
    }

    /**
     * 设置是否使用缓存，缓存采用LRU策略
     *
     * @param type
     */
    public void setCache(CacheType type) {
        // A null type throws here; NOCACHE turns caching off but keeps any cache object set
        // before.
        USE_CACHE = (type != CacheType.NOCACHE);
        CACHE_TYPE = type.name();
        if (USE_CACHE) {
            File path;
            // Month-bucketed data goes in its own "net_m" directory and cache instance; the other
            // types share the "net" directory.
            if(type==CacheType.ONE_MONTH){
                //未来数据
                path = getCachePath(mContext,"net_m");
                if (path != null) {
                    mCache = HttpDataCache.getInstance_m(path);
                }
            }else{
                //临时数据
                path = getCachePath(mContext,"net");
                // A null path leaves mCache as it was, so caching can end up turned on but
                // skipped.
                if (path != null) {
                    mCache = HttpDataCache.getInstance(path);
                }
            }
        }
    }

    /**
     * The boolean is ignored; only the type decides.
     */
    @Deprecated
    public void setCache(boolean useCache, CacheType type) {
        setCache(type);
    }

    /**
     * 压缩下载
     *
     * @param use
     *            true为请求头加“Accept-Encoding: gzip, deflate”表示使用压缩，否则，不使用压缩
     */
    public void setGzip(boolean use) {
        // Affects only the request header; the body is unwrapped whenever the response says gzip,
        // whatever this flag is.
        USE_GZIP = use;
    }

    /**
     * Strips surrounding spaces and every CR and LF from the URL; a null url is caught, stays
     * null, and makes doInBackground throw. A null requestType throws here.
     */
    public void setRequest(String url, HttpRequestType requestType) {
        try{
            url = url.trim();
            url = url.replaceAll("\r\n", "");
            url = url.replaceAll("\r", "");
            url = url.replaceAll("\n", "");
        }catch(Exception e){

        }

        URL = url;
        METHOD = requestType.name();
    }

    /**
     * 设置Post数据，
     * 注意：当调用addPostParamete()添加参数后，setPostData()的数据将不起作用
     *
     * @param postData
     */
    public void setPostData(byte[] postData) {
        // Parameters or files added by the add methods take priority over this data in
        // setParameter.
        POST_DATA = postData;
    }

    /**
     * 设置连接超时时间
     *
     * @param millisecond
     */
    public void setConnectTimeOut(int millisecond) {
        // Only raises the timeout: values at or below the current one (default 10000 ms) are
        // ignored.
        if (mConnectTimeOut < millisecond) {
            mConnectTimeOut = millisecond;
        }
    }

    /**
     * 设置网络请求结果监听
     *
     * @param listener
     */
    public void setHttpHandlerListener(HttpHandlerListener listener) {
        // execute may later wrap this listener for group gating, so it should be set before
        // execute.
        httpHandlerListener = listener;
    }

    /**
     * When non-null, setParameter sends it as an extra request header.
     */
    public void setMapbarSapce(String mapbarSpace) {
        mMapbarSpace = mapbarSpace;
    }

    /**
     * Cleared after the first failed guid lookup, so later calls skip the reflective lookup for
     * this handler.
     */
    private boolean canLoadGUID = true;
    /**
     * Cached guid, filled once by getGuid, then sent in the cookie and "mck" headers.
     */
    private String m_guid;

    /**
     * Grouping applies only when both a group and a listener were set before this call.
     */
    public void execute() {
        if(Log.isLoggable(LogTag.HTTP_NET, Log.DEBUG)) {
            Log.i(LogTag.HTTP_NET, " -->> group="+group);
        }
        if (!TextUtils.isEmpty(group) && httpHandlerListener != null) {
            Integer token = tokenMap.get(group);
            // The first request in a group gets 0, and each later one gets one more than the
            // stored value.
            token = token == null ? 0 : (token + 1);
            if(Log.isLoggable(LogTag.HTTP_NET, Log.DEBUG)) {
                Log.i(LogTag.HTTP_NET, "修改后 -->> token="+token);
            }
            // Wrapping happens before the token is stored, and the stored token becomes the newest
            // request's, so earlier ones in the group are silenced.
            httpHandlerListener = new MyHttpHandlerListener(group, token, httpHandlerListener);
            tokenMap.put(group, token);
        }
        // The URL passed here is ignored by doInBackground, which reads the URL field.
        super.execute(URL);
    }

    /**
     * Returns null when the package lookup fails; callers append that as "null".
     */
    private String getSoftVersion() {
        PackageInfo packageInfo = null;
        try {
            packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * First segment of the user-agent string.
     */
    private String getPlatform() {
        return "Android";
    }

    /**
     * 获取产品名
     * @return 产品名为UTF-8编码，无特殊字符的字符串
     */
    private String getProduct() {
        // Returns the app label URL-encoded as UTF-8, so spaces become "+" and non-ASCII becomes
        // %XX escapes; null on any failure.
        PackageInfo packageInfo = null;
        try {
            packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            String label = packageInfo.applicationInfo.loadLabel(mContext.getPackageManager()).toString();
            label = URLEncoder.encode(label, "utf-8");
            return label;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Fixed value, so setParameter's emptiness check always passes.
     */
    private String getMapTag() {
        return "mapbar";
    }

    /**
     * Device id from TelephonyManager, sent as the IMEI header and put into the user agent.
     */
    private String getIMEI() {
        return telMgr.getDeviceId();
    }

    private String getSimSerialNumber() {
        return telMgr.getSimSerialNumber();
    }

    /**
     * Built on the first call and reused. Layout: platform_product_version;IMEI;SIM
     * serial;brand;model;SDK, with any null part written as "null".
     */
    protected String getUserAgentString() {
        // Static and unsynchronized; the first handler to call this fixes the value for the
        // process.
        if (MAPBAR_USER_AGENT == null) {
            try {
                MAPBAR_USER_AGENT = new StringBuffer();
                MAPBAR_USER_AGENT
                .append(getPlatform())
                .append("_")
                .append(getProduct())
                .append("_")
                .append(getSoftVersion())
                .append(";")
                .append(getIMEI())
                .append(";")
                .append(getSimSerialNumber())
                .append(";")
                .append(Build.BRAND)
                .append(";")
                .append(Build.MODEL)
                .append(";")
                .append(Build.VERSION.SDK);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // If building failed partway, whatever was appended before the failure is returned from
        // then on.
        return MAPBAR_USER_AGENT.toString();
    }

    /**
     * Files alone or with parameters produce a multipart entity; parameters alone produce a UTF-8
     * form entity; neither gives null.
     */
    private HttpEntity getPostEntity(HashMap<String, String> normalParames,
            HashMap<String, FileBody> fileParames) {
        HttpEntity entity = null;
        // Each file goes in as its own part, named by its key, in HashMap order.
        if (fileParames != null && fileParames.size() > 0) {
            entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
            Iterator<Map.Entry<String, FileBody>> iterator = fileParames.entrySet().iterator();
            Map.Entry<String, FileBody> entry;
            String key;
            FileBody fileBody;
            while (iterator.hasNext()) {
                entry = iterator.next();
                key = entry.getKey();
                fileBody = entry.getValue();
                if (Log.isLoggable(LogTag.HTTP_NET, Log.DEBUG)) {
                    Log.i(LogTag.HTTP_NET, " -->> post file parameter：name="+key+",value=" + fileBody);
                }
                ((MultipartEntity) entity).addPart(key, fileBody);
            }
        }
        if (normalParames != null && normalParames.size() > 0) {
            // Multipart already exists, so plain parameters become string parts of the same body.
            if (entity != null && (entity instanceof MultipartEntity)) {
                Iterator<Map.Entry<String, String>> iterator = normalParames.entrySet().iterator();
                Map.Entry<String, String> entry;
                String key;
                String value;
                while (iterator.hasNext()) {
                    try {
                        entry = iterator.next();
                        key = entry.getKey();
                        value = entry.getValue();
                        if (Log.isLoggable(LogTag.HTTP_NET, Log.DEBUG)) {
                            Log.i(LogTag.HTTP_NET, " -->> post parameter：name="+key+",value=" + value);
                        }
                        ((MultipartEntity) entity).addPart(key, new StringBody(value));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // Without files, parameters are url-encoded as UTF-8 form pairs.
                Iterator<Map.Entry<String, String>> iterator = normalParames.entrySet().iterator();
                Map.Entry<String, String> entry;
                String key;
                String value;
                List<BasicNameValuePair> postData = new ArrayList<BasicNameValuePair>();
                while (iterator.hasNext()) {
                    entry = iterator.next();
                    key = entry.getKey();
                    value = entry.getValue();
                    if (Log.isLoggable(LogTag.HTTP_NET, Log.DEBUG)) {
                        Log.i(LogTag.HTTP_NET, " -->> post parameter：name="+key+",value=" + value);
                    }
                    postData.add(new BasicNameValuePair(key, value));
                }
                try {
                    // If encoding is not supported the entity stays null and setParameter falls
                    // back to POST_DATA.
                    entity = new UrlEncodedFormEntity(postData, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

            }
        }
        // Returns null when both maps are null or empty.
        return entity;
    }
    /**
     * Used for both GET and POST: GET merges these into the URL, POST sends them in the body; a
     * repeated key overwrites.
     */
    public void addParamete(String key,String value){
        if (hmPostParam == null) {
            hmPostParam = new HashMap<String, String>();
        }
        hmPostParam.put(key, value);
    }
    /**
     * <b>使用addParamete替代</b>
     * */
    @Deprecated
    public void addPostParamete(String key, String value) {
        // Kept for older callers; it stores the pair exactly as addParamete does.
        addParamete(key,value);
    }

    /**
     * 以"multipart/form-data"的方式将文件上传，mime type为"application/octet-stream"
     *
     * @param key
     * @param value
     */
    public void addPostParamete(String key, File value) {
        // With no MIME type, FileBody uses its default type.
        addPostParamete(key, value, null);
    }

    /**
     * 以"multipart/form-data"的方式将文件上传
     *
     * @param key
     * @param value
     * @param mineType
     */
    public void addPostParamete(String key, File value, String mineType) {
        // Stores a file part under the key, replacing any earlier file with that key; any file
        // makes the POST body multipart.
        FileBody fileBody = null;
        if (mineType != null) {
            fileBody = new FileBody(value, mineType);
        } else {
            fileBody = new FileBody(value);
        }
        if (hmPostParamForByte == null) {
            hmPostParamForByte = new HashMap<String, FileBody>();
        }
        hmPostParamForByte.put(key, fileBody);
    }

    /**
     * Broadcast callback: losing all connectivity tells the shared receiver to stop using its
     * network feature.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Other actions are ignored; a null action throws here.
        if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            boolean noConnectivity = intent.getBooleanExtra(
                    ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

            if (noConnectivity) {
                mConnectedReceiver.stopUsingNetworkFeature();
            }
        }
    }
    /**
     * 获取缓存路径
     * @param context
     * @param dirName
     * @return
     */
    private File getCachePath(Context context, String dirName) {
        try {
            File path = new File(context.getCacheDir(), dirName);
            if (path.exists()) {
                // A plain file sitting at the cache directory's path is deleted so the directory
                // can be made.
                if (!path.isDirectory()) {
                    path.delete();
                    path.mkdirs();
                }
            } else {
                path.mkdirs();
            }
            return path;
        } catch (Exception ex) {
            ex.printStackTrace();
            // Any failure returns null, which setCache treats as no cache.
            return null;
        }
    }

    /**
     * Appends the message with a millisecond timestamp to a fixed external-storage file, encoded
     * as GBK; every failure is printed and ignored.
     */
    private void writeDebug(String msg) {
        OutputStream os = null;
        long l1 = System.currentTimeMillis();
        SimpleDateFormat mSdfLog = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");
        try {
            File f = new File("/sdcard/mapbar/flow.txt");
            os = new FileOutputStream(f, true);
            StringBuilder sb = new StringBuilder();
            sb.append(mSdfLog.format(new Long(l1))).append(" ");
            sb.append(msg).append("\n");
            os.write(sb.toString().getBytes("GBK"));

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (os != null) {
                try {
                    os.close();
                    os = null;
                } catch (IOException e) {
                }
            }
        }
    }
    /** 保存cookie的SharedPreferences */
    public SharedPreferences getSP(Context context) {
        // Private preference file holding the single "cookie" string.
        return context.getSharedPreferences("sp_net_cookie", Context.MODE_PRIVATE);
    }

    /**
     * Loads the guid through a reflected static method, only while none is cached and no earlier
     * attempt failed; returns null if unavailable.
     */
    public String getGuid(Context mContext){
        if(TextUtils.isEmpty(m_guid)){
            try {
                if(canLoadGUID){
                    Class<?> clazz = Class.forName("com.ellaza.android.guid.GUIDController");
                    Method me = clazz.getDeclaredMethod("getRandomGUID", Context.class);
                    // The receiver argument is ignored by a static method; any reflection or cast
                    // failure lands in the catch.
                    m_guid = (String)me.invoke(clazz, mContext);
                }
            } catch (Exception e) {
                canLoadGUID = false;
                if(Log.isLoggable(LogTag.HTTP_NET, Log.DEBUG)) {
                    Log.i(LogTag.HTTP_NET, "guid = null -->>");
                }
            }
        }
        return m_guid;
    }

    /**
     * Static hook shared by all handlers; doInBackground hands it each handler before the cache
     * key is built.
     */
    private static IRequestListener requestListener;


    public static void setRequestListener(IRequestListener requestListener) {
        HttpHandler.requestListener = requestListener;
    }

    public static IRequestListener getRequestListener() {
        return HttpHandler.requestListener;
    }


    @Override
    public String getRequestUrl() {
        return URL;
    }


    /**
     * Replaces the request URL; after the hook runs, the cache key and every retry use the new
     * value.
     */
    @Override
    public void setRequestUrl(String url) {
        if(Log.isLoggable(LogTag.HTTP_NET, Log.DEBUG)){
            Log.i(LogTag.HTTP_NET, " -->> 替换前URL="+URL);
        }
        URL = url;
        if(Log.isLoggable(LogTag.HTTP_NET, Log.DEBUG)){
            Log.i(LogTag.HTTP_NET, " -->> 替换后URL="+URL);
        }
    }


    /**
     * Folds POST_DATA into the parameter map and clears it, so the request is then sent as form or
     * multipart parameters. Example: "a=1&b" gives a→"1", b→"", with no URL decoding.
     */
    @Override
    public Map<String, String> getPostParams() {
        if (hmPostParam == null) {
            hmPostParam = new HashMap<String, String>();
        }
        if (POST_DATA != null) {
            String data = new String(POST_DATA);
            String[] dataArr = data.split("&");
            for (String string : dataArr) {
                // The limit of 2 keeps any "=" inside a value, so "x=a=b" maps x to "a=b".
                String[] paramArr = string.split("=", 2);
                hmPostParam.put(paramArr[0], paramArr.length > 1 ? paramArr[1] : "");
            }
        }
        POST_DATA = null;
        return hmPostParam;
    }

    @Override
    public String getHttpMethod() {
        return METHOD;
    }

    /**
     * The stored preference cookie wins; only when it is empty are the client's own cookies joined
     * as "name=value;" pairs.
     */
    public String getCookie(Context context, HttpClient client) {
        String cookies = null;
        if (sp == null && context != null) {
            sp = getSP(context);
        }
        cookies = sp.getString("cookie", null);

        if (TextUtils.isEmpty(cookies)) {
            // Needs an AbstractHttpClient; the handlers here always pass a DefaultHttpClient,
            // which is one.
            List<Cookie> cookieList = ((AbstractHttpClient)client).getCookieStore().getCookies();
            StringBuffer cc = new StringBuffer();
            for (int i = 0; i < cookieList.size(); i++) {
                Cookie cookie = cookieList.get(i);

                String Name = cookie.getName();
                String Value = cookie.getValue();
                if (!TextUtils.isEmpty(Name) && !TextUtils.isEmpty(Value)) {
                    cc.append(Name + "=");
                    cc.append(Value + ";");
                }
            }
            cookies = cc.toString();
            return cookies;
        }

        return cookies;
    }

    /**
     * Saves the joined values of all response headers named "cookie", in order with no separator,
     * replacing the stored value; returns false and keeps the old value when there are none.
     */
    public boolean SaveCookies(Context context, HttpResponse response) {
        Header[] allHeaders = response.getHeaders("cookie");
        if (allHeaders == null || allHeaders.length == 0) {
            return false;
        }
        StringBuilder sb_cookie = new StringBuilder();
        for (int i = 0; i < allHeaders.length; i++) {
            String value = allHeaders[i].getValue();
            sb_cookie.append(value);
        }
        if (sp == null) {
            sp = getSP(context);
        }
        // commit writes synchronously on the background thread before the body is read.
        sp.edit().putString("cookie", sb_cookie.toString() ).commit();
        return true;
    }
}

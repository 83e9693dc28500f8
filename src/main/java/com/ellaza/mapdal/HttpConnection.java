/*
 * Lets a caller drive one HTTP or HTTPS exchange at a time through HttpURLConnection, reporting
 * failure as false, -1 or null rather than as exceptions. connect picks the connection type from
 * the URL prefix and records it in mIsHttps. Every later method uses that flag to choose between
 * the two connection fields. The steps assume the order connect, sendRequest, then write and
 * endWrite for POST or PUT bodies, then read and getResponseHeader, then disconnect. Streams are
 * opened on the first write or read and reused, and the response header text is cached until the
 * next connect.
 */
package com.ellaza.mapdal;

import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Locale;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

/**
 * 引擎网络代理工具类。当底层需要进行网络连接时，回调本类通过java
 * 的HttpURLConnection实现。
 */
final class HttpConnection {
    /** 类行为日志标识 */
    private static final String TAG = "[HttpConnection]";

    /** 默认超时时间(毫秒) */
    private static final int DEFAULT_TIMEOUT = 10000;

    /** 应用上下文 */
    private final Context mContext = NativeEnv.getContext();
    /** http连接 */
    private HttpURLConnection mHttpConnection;
    /** https连接 */
    private HttpsURLConnection mHttpsConnection;
    /** 写输出流 */
    private BufferedOutputStream mBufferedOutputStream;
    /** 读输入流 */
    private BufferedInputStream mBufferedInputStream;
    /** 原始的返回包头 */
    private String mRawResponseHeader;
    /** 当前的URL请求地址 */
    private String mUrl;
    /** 当前是否是https连接 */
    private boolean mIsHttps;
    /** 当前链接是否可写 */
    private boolean mIsWritable;

    /**
     * 构造函数
     */
    HttpConnection() {
        if (mContext == null) {
        }
        mHttpConnection = null;
        mRawResponseHeader = null;
        mBufferedOutputStream = null;
        mBufferedInputStream = null;
        mUrl = null;
        mIsHttps = false;
    }

    /**
     * 连接指定的URL
     * @param url
     *          需要连接的地址
     * @return
     *          连接成功返回true，否则返回false
     */
    private boolean connect(String url) {
        // url must be non-null, since startsWith runs outside any try. The "https" test comes
        // first because an https URL also starts with "http"; any other prefix, including an
        // upper-case scheme, returns false with no connection made.
        boolean ret = false;
        mUrl = url;
        if (url.startsWith("https")) {

            // https请求，使用系统默认的证书及主机名校验
            try {
                URL realUrl = new URL(url);
                // openConnection only creates the connection object; no network traffic happens
                // until sendRequest calls connect.
                mHttpsConnection = (HttpsURLConnection) realUrl.openConnection();
                mIsHttps = true;         
                ret = true;
            } catch (MalformedURLException e) {
            } catch (IOException e) {
            } catch (Exception e) {
            }
        } else if (url.startsWith("http")) {
            try {
                URL realUrl = new URL(url);
                mHttpConnection = (HttpURLConnection) realUrl.openConnection();
                ret = true;
                mIsHttps = false;
            } catch (MalformedURLException e) {
            } catch (IOException e) {
            } catch (Exception e) {
            }
        }

        // Reset so getResponseHeader rebuilds the text for this connection instead of returning
        // the previous one.
        mRawResponseHeader = null;

        return ret;
    }

    /**
     * 发送指定类型http请求网络请求
     * @param method
     *          方法（GET、POST、PUT、DELETE）
     * @param headers
     *          网络请求的头，每一行以\r\n分隔
     * @return
     *          执行成功返回true，否则返回false
     */

    private boolean sendHttpRequest(String method, String headers) {
        // Returns false without touching anything when connect has not made an HTTP connection.
        boolean ret = false;

        if (mHttpConnection != null) {
            try {
                // Every setter must run before connect below, because HttpURLConnection refuses
                // them once connected; an unsupported method name makes setRequestMethod throw
                // ProtocolException, giving false.
                mHttpConnection.setRequestMethod(method.toUpperCase(Locale.getDefault()));
                mHttpConnection.setDoInput(true);
                // The comparison uses method as passed, so only "POST" and "PUT" in capitals
                // enable a body; mIsWritable records this for write.
                if (method.equals("POST") || method.equals("PUT")) {
                    mHttpConnection.setDoOutput(true);
                    mIsWritable = true;
                } else {
                    mHttpConnection.setDoOutput(false);
                    mIsWritable = false;
                }
                mHttpConnection.setUseCaches(false);

                // Connecting and each later read wait at most 10 seconds, after which the call
                // throws and this method returns false or read returns null.
                mHttpConnection.setConnectTimeout(DEFAULT_TIMEOUT);
                mHttpConnection.setReadTimeout(DEFAULT_TIMEOUT);

                if (headers != null && !TextUtils.isEmpty(headers)) {
                    // Each CRLF-separated line is split at its first colon only, so "X-Time:
                    // 12:30" gives key "X-Time" and value " 12:30" with its leading space kept;
                    // lines without a colon are skipped.
                    String[] headersArray = headers.split("\r\n");
                    for (String curr : headersArray) {
                        String[] keyValure = curr.split(":", 2);
                        if (keyValure.length == 2) {
                            mHttpConnection.setRequestProperty(keyValure[0], keyValure[1]);
                        }
                    }
                }

                mHttpConnection.connect();
                ret = true;
            } catch (ProtocolException e) {
            } catch (UnsupportedEncodingException e) {
            } catch (IOException e) {
            } catch (Exception e) {
            }
        }

        return ret;
    }

    /**
     * 发送Https请求
     * @param method
     *          方法（GET、POST、PUT、DELETE）
     * @param headers
     *          网络请求的头，每一行以\r\n分隔
     * @return
     *          执行成功返回true，否则返回false
     */
    private boolean sendHttpsRequest(String method, String headers) {
        // Same steps as sendHttpRequest, applied to the HTTPS connection; certificate and host
        // name checks keep the platform defaults.
        boolean ret = false;

        if (mHttpsConnection != null) {
            try {
                mHttpsConnection.setRequestMethod(method.toUpperCase(Locale.getDefault()));
                mHttpsConnection.setDoInput(true);
                if (method.equals("POST") || method.equals("PUT")) {
                    mHttpsConnection.setDoOutput(true);
                    mIsWritable = true;
                } else {
                    mHttpsConnection.setDoOutput(false);
                    mIsWritable = false;
                }
                mHttpsConnection.setUseCaches(false);

                mHttpsConnection.setConnectTimeout(DEFAULT_TIMEOUT);
                mHttpsConnection.setReadTimeout(DEFAULT_TIMEOUT);

                if (headers != null && !TextUtils.isEmpty(headers)) {
                    String[] headersArray = headers.split("\r\n");
                    for (String curr : headersArray) {
                        String[] keyValure = curr.split(":", 2);
                        if (keyValure.length == 2) {
                            mHttpsConnection.setRequestProperty(keyValure[0], keyValure[1]);
                        }
                    }
                }

                mHttpsConnection.connect();
                ret = true;
            } catch (ProtocolException e) {
            } catch (UnsupportedEncodingException e) {
            } catch (IOException e) {
            } catch (Exception e) {
            }
        }

        return ret;
    }

    /**
     * 发送请求，区分请求类型
     * @param method
     *          方法（GET、POST、PUT、DELETE）
     * @param headers
     *          网络请求的头，每一行以\r\n分隔
     * @return
     *          执行成功返回true，否则返回false
     */
    private boolean sendRequest(String method, String headers) {
        // mIsHttps comes from the most recent successful connect.
        if (mIsHttps) {
            return sendHttpsRequest(method, headers);
        } else {
            return sendHttpRequest(method, headers);
        }
    }

    /**
     * 写网络请求包体
     * @param buffer
     *          写入包体的字节数组
     * @return
     *           操作成功，返回写入的字节数，否则返回-1
     */
    private int write(byte[] buffer) {
        // Returns -1 unless the last sendRequest enabled output.
        if (!mIsWritable) {
            return - 1;
        }

        int ret = -1;
        try {
            // The stream is opened once and kept, so several write calls append to one request
            // body.
            if (mBufferedOutputStream == null) {
                if (mIsHttps) {
                    if (mHttpsConnection != null) {
                        mBufferedOutputStream = new BufferedOutputStream(mHttpsConnection.getOutputStream());
                    }
                } else {
                    if (mHttpConnection != null) {
                        mBufferedOutputStream = new BufferedOutputStream(mHttpConnection.getOutputStream());
                    }
                }
            }

            // If no connection exists the stream is still null here, and the NullPointerException
            // that follows is caught and returns -1; bytes may stay buffered until endWrite
            // flushes them.
            mBufferedOutputStream.write(buffer);
            // Success reports the whole array length, since BufferedOutputStream.write either
            // accepts every byte or throws.
            ret = buffer.length;
        } catch (IOException e) {
        } catch (Exception e) {
        }

        return ret;
    }

    /**
     * 结束请求，最后主动调用刷新输出流。
     * @return
     *          操作成功，返回true，否则返回false
     */
    private boolean endWrite() {
        boolean ret = false;

        // Returns false if write never opened a stream.
        if (mBufferedOutputStream != null) {
            try {
                mBufferedOutputStream.flush();
                // Closing completes the request body; the field keeps the closed stream, so a
                // later write throws and returns -1 until disconnect clears it.
                mBufferedOutputStream.close();
                ret = true;
            } catch (IOException e) {
            }
        }

        return ret;
    }

    /**
     * 读网络返回包体
     * @param byteNeed
     *           需要读取的字节数
     * @return
     *          读取成功，返回读取的byte数据。若没有读取到数据，数组长度为0，流报错，返回null，调用时需判空
     */
    private byte[] read(int byteNeed) {
        // null means an exception, for example from opening the stream or a read timeout; an empty
        // array means the end of data.
        byte[] ret = null;

        try {
            // Opened on the first read and reused, so successive reads continue through the same
            // body.
            if (mBufferedInputStream == null) {
                if (mIsHttps) {
                    if (mHttpsConnection != null) {
                        mBufferedInputStream = new BufferedInputStream(mHttpsConnection.getInputStream());
                    }
                } else {
                    if (mHttpConnection != null) {
                        mBufferedInputStream = new BufferedInputStream(mHttpConnection.getInputStream());
                    }
                }
            }

            // A negative byteNeed throws here and yields null; a byteNeed of 0 makes read return
            // 0, which gives an empty array and closes the stream.
            byte[] buffer = new byte[byteNeed];
            // One read may return fewer bytes than asked before the end, so an array shorter than
            // byteNeed does not by itself mean the body is finished.
            int byteReaded = mBufferedInputStream.read(buffer);
            if (byteReaded <= 0) {
                ret = new byte[0];
                mBufferedInputStream.close();
            } else if (byteReaded < byteNeed) {
                ret = new byte[byteReaded];
                System.arraycopy(buffer, 0, ret, 0, byteReaded);
                buffer = null;
            } else {
                ret = buffer;
            }
        } catch (IOException e) {
        } catch (Exception e) {
        }

        return ret;
    }

    /**
     * 断开与服务端的连接
     */
    private void disconnect() {
        // Only the connection matching mIsHttps is disconnected and cleared.
        if (mIsHttps) {
            if (mHttpsConnection != null) {
                mHttpsConnection.disconnect();
                mHttpsConnection = null;
            }
        } else {
            if (mHttpConnection != null) {
                mHttpConnection.disconnect();
                mHttpConnection = null;
            }
        }

        // Stream references are dropped without being closed here, so the next write or read opens
        // fresh streams on the next connection.
        mBufferedInputStream = null;
        mBufferedOutputStream = null;
        mUrl = null;
    }

    /**
     * 获得返回包头。
     * @return
     *          如果没有获得连接，则返回null
     */
    private String getResponseHeader() {
        if (mIsHttps) {
            // The cached text is returned as is until connect clears it.
            if (mHttpsConnection != null && mRawResponseHeader == null) {
                try {
                    // Each entry becomes "Key:value" plus CRLF with no space after the colon, and
                    // getHeaderField(key) gives only the last value of a repeated header; the null
                    // key holds the status line, which is written without a key. Unlike the HTTP
                    // branch, no status line is added when that key is absent.
                    Set<String> keySet = mHttpsConnection.getHeaderFields().keySet();
                    StringBuilder buffer = new StringBuilder();
                    for (String key : keySet) {
                        if (key == null) {
                            buffer.append(mHttpsConnection.getHeaderField(key)).append("\r\n");
                        } else {
                            buffer.append(key).append(":").append(mHttpsConnection.getHeaderField(key)).append("\r\n");
                        }
                    }

                    mRawResponseHeader = buffer.toString();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            // Also requires a non-null header map before building the text.
            if (mHttpConnection != null && mRawResponseHeader == null && mHttpConnection.getHeaderFields() != null) {
                try {
                    Set<String> keySet = mHttpConnection.getHeaderFields().keySet();
                    StringBuilder buffer = new StringBuilder();
                    boolean bFindKeyNull = false;
                    for (String key : keySet) {
                        if (key == null) {
                            buffer.append(mHttpConnection.getHeaderField(key)).append("\r\n");
                            bFindKeyNull = true;
                        } else {
                            buffer.append(key).append(":").append(mHttpConnection.getHeaderField(key)).append("\r\n");
                        }
                    }

                    // When the map had no status-line entry, one is put first: the header at index
                    // 0 if present, otherwise a line built from the response code.
                    if (bFindKeyNull == false) {
                        String head = mHttpConnection.getHeaderField(0);
                        if (head != null) {
                            mRawResponseHeader = head + "\r\n" + buffer.toString();
                        } else {
                            // For example, code 200 with message "OK" and one Content-Type header
                            // gives "HTTP/1.1 200 OK\r\nContent-Type:text/html\r\n".
                            try {
                                // 没有状态行时，根据返回码拼出状态行
                                mRawResponseHeader = new StringBuilder("HTTP/1.1 ").append(mHttpConnection.getResponseCode()).append(" ").append(mHttpConnection.getResponseMessage())
                                        .append("\r\n").append(buffer.toString()).toString();
                            } catch (IOException e) {
                                // If the response code cannot be read, a fixed 404 status line is
                                // put first instead.
                                buffer.insert(0, "HTTP/1.1 404 Not Found\r\n");
                                mRawResponseHeader = buffer.toString();
                            }
                        }
                    } else {
                        mRawResponseHeader = buffer.toString();
                    }
                } catch (Exception e) {
                    // Any other failure leaves the cache null, so the next call tries again.
                    e.printStackTrace();
                }
            }
        }

        // null when there is no connection for the current scheme or building the text failed.
        return mRawResponseHeader;
    }
}

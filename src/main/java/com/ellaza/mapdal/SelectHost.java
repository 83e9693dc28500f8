/*
 * Chooses which of several candidate hosts to use by timing each with the system ping command. The
 * index of the fastest host is stored in SharedPreferences for the next start. The constructor
 * reads the stored index and starts one background ping thread per host. It then picks the host at
 * that index, or keeps defaultHost. Each thread parses round-trip times from ping's output. After
 * more than two samples, it compares its running average with the shared best, mCost, under the
 * instance lock. A lower average records that host, its address and its index. The getters return
 * only the pick made in the constructor, guarded by a separate lock.
 */
package com.ellaza.mapdal;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * SelectHost用于选择主机，启动之时，会对候选主机开启线程进行ping，用于测试网速，把平均耗时最短的主机序号保存，作为下次启动的主机．
 */
@Internal
final class SelectHost {
    private static final String TAG = "[SelectHost]";
    /**
     * Guards mSelectedHost and mSelectedIp for the getters. The ping threads lock on the
     * SelectHost instance itself instead.
     */
    private final Object mLockObj = new Object();
    private String mSelectedHost = null;
    private String mSelectedIp = null;
    private String mCurrentHost = null;
    private String mCurrentIp = null;
    private String[] mHosts = null;
    private String mTag = null;
    private SharedPreferences mSharedPreferences = null;
    /**
     * Best average round-trip time in milliseconds so far. It starts at 100000, so the first host
     * to reach three samples under that value replaces it.
     */
    private double mCost = 100000;

    public SelectHost(Context context, String tag, String defaultHost, String[] hosts) {
        mTag = tag;
        mHosts = hosts;
        mSelectedHost = defaultHost;
        try {
            mSharedPreferences = context.getSharedPreferences(mTag, Context.MODE_PRIVATE);
            if (mSharedPreferences != null) {
                // Defaults to 0 when nothing is stored, so on a first run the first host in the
                // list is the candidate.
                int index = mSharedPreferences.getInt("index", 0);
                Logger.d(TAG, "index = " + index);
                // A stored index at or beyond hosts.length leaves mCurrentHost null, and
                // defaultHost is kept.
                if (index < mHosts.length) {
                    mCurrentHost = mHosts[index];
                }
            }
            //ping servers
            for (int i = 0; i < mHosts.length; i++) {
                // One thread per host. The index passed in is the value persisted if that host
                // wins.
                pingHost(mHosts[i], i);
            }
            synchronized (mLockObj) {
                // If the saved index is out of range, or the preferences are unavailable,
                // mCurrentHost is still null here and defaultHost stays selected.
                if (mCurrentHost != null) {
                    mSelectedHost = mCurrentHost;
                    mSelectedIp = mCurrentIp;
                }
            }
        } catch (Exception e) {
            // Any exception, for example a null hosts array, leaves defaultHost selected with a
            // null IP, because mSelectedHost was set before the try.
            e.printStackTrace();
        }
    }
    /**
     * 线程去ping服务器的主机地址
     */
    private void pingHost(final String host, final int index) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Process p = null;
                try {
                    p = Runtime.getRuntime().exec("ping -c 5 " + host.replace("http://", ""));
                    BufferedReader buf = new BufferedReader(new InputStreamReader(p.getInputStream()), 1024);
                    // The first line is ping's header. The loop reads the next line before
                    // parsing, so the header itself is never parsed.
                    String pingContext = buf.readLine();
                    int i = 0;
                    double interval = 0;
                    String res = null;
                    int effectCount = 0;
                    // At most five reply lines are parsed, matching the five requests.
                    while (pingContext != null && i < 5) {
                        pingContext = buf.readLine();
                        if (pingContext == null) {
                            break;
                        }
                        Logger.d(TAG, "ping the host: " + host);
                        int end = -1;
                        // The text between "time=" and the following "ms" is parsed. Example: "...
                        // time=12.3 ms" gives "12.3 ", which is trimmed and parsed to 12.3. Lines
                        // without that pattern add no sample.
                        int start = pingContext.indexOf("time=");
                        if (start > 0) {
                            end = pingContext.indexOf("ms", start);
                            if (end > 0) {
                                try {
                                    interval += Double.parseDouble(pingContext.substring(start + 5, end).trim());
                                    effectCount++;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        // The address is the text between "from" and the next colon, trimmed. The
                        // value kept is the one from the latest line that had it.
                        start = pingContext.indexOf("from");
                        if (start > 0) {
                            end = pingContext.indexOf(":", start);
                            if (end > 0) {
                                try {
                                    res = pingContext.substring(start + 4, end).trim();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        i++;
                        // Checked after every line once three samples exist, so one host can lower
                        // mCost up to three times. Example: samples 10, 20 and 30 give an average
                        // of 20 ms.
                        if (effectCount > 2) {
                            double average = interval / effectCount;
                            // Compared and saved under one lock, so a slower host cannot overwrite
                            // a faster one's index.
                            synchronized (SelectHost.this) {
                                if (average < mCost) {
                                    mCost = average;
                                    setHostToSharedPreferences(host, res, index);
                                    Logger.d(TAG, "Current image host = " + mCurrentHost + "; " + res + "; Average = " + average + " ms");
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (p != null) {
                            // Ends the ping process if the loop stopped early, for example after
                            // an exception.
                            p.destroy();
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }

                }
            }

        }).start();
    }
    /**
     * Synchronized on the same instance monitor that the ping threads hold, so their call from
     * inside that block re-enters it. commit() writes the index synchronously on the ping thread.
     */
    private synchronized void setHostToSharedPreferences(String host, String ip, int index) {
        mCurrentHost = host;
        mCurrentIp = ip;

        if (mSharedPreferences != null) {
            SharedPreferences.Editor shareeditor = mSharedPreferences.edit();
            shareeditor.putInt("index", index);
            shareeditor.commit();

        }
    }

    public String getSelectedHost() {
        synchronized (mLockObj) {
            // Set only in the constructor, so later ping results never change what this returns.
            return mSelectedHost;
        }
    }

    public String getSelectedIp() {
        synchronized (mLockObj) {
            return mSelectedIp;
        }
    }

    public String getTag() {
        return mTag;
    }

}

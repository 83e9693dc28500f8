/*
 * Downloads URLs on behalf of native code and reports outcomes through nativeCallback, passing
 * along the two callback handles given at construction. A static flag picks one of two paths:
 * URLTask runnables on a fixed thread pool that use HttpURLConnection directly, or WGetHttpHandler
 * requests kept in a waiting list and started by doNextTask, up to mThreadNumber at a time, each
 * finishing in WGetHttpHandlerListener.onResponse, which then starts the next one. On the handler
 * path, map GETs with a tag are answered from DataCache when an entry exists, and a successful
 * response is stored there once native accepts it. CallbackTask, CallbackTaskThread and
 * WGetHandler replay cached data from a queue, or issue the request again when the entry has
 * expired. The request timestamp, the extra User-Agent data, the context and the mode flag are
 * static, so every instance shares them.
 */
package com.ellaza.mapdal;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.ellaza.android.net.HttpHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.apache.http.HttpStatus;
import org.apache.http.util.ByteArrayBuffer;

@Internal
final class WGet {

	private static final boolean USE_CACHE = true;
	/**
	 * The tag chosen from the type decides the caching rules: only MAP_TAG GETs read DataCache
	 * before requesting, MAP_TAG responses can be written to it, and only POIQUERY_TAG requests
	 * turn on the HttpHandler's own cache.
	 */
	private final static String MAP_TAG = "map";
	private final static String NAVI_TAG = "navi";
	private final static String POIQUERY_TAG = "poiquery";
	private final static String DOWNLOAD_TAG = "WGet";

	/**
	 * Request kinds passed to the constructor; each maps to one tag, and any other value falls
	 * back to DOWNLOAD_TAG.
	 */
	private class Type {
		public static final int none = 0;
		public static final int map = 1;
		public static final int navi = 2;
		public static final int poiquery = 3;
	}

	/**
	 * Values passed as the first argument of nativeCallback.
	 */
	private class Result {
		public static final int responseReceived = 0;
		public static final int failed = 1;
		public static final int canceled = 2;
	}

	// for WGet threads
	private String mDownloadTag = DOWNLOAD_TAG;
	/**
	 * Limit on concurrently running handler requests on the handler path; with 0, doNextTask never
	 * starts anything.
	 */
	private int mThreadNumber = 0;
	private ExecutorService mService;
	/**
	 * Passed unchanged to nativeCallback as its last two arguments.
	 */
	private long mCallback = 0;
	private long mCallback3 = 0;
	/**
	 * Guards lastRequestTimestamp, which is written when a handler request starts and when a 200
	 * response arrives, and is read by getNetWorkIdleTime.
	 */
	private static Object mTimestampMutex = new Object();
	private static long lastRequestTimestamp = 0;
	/**
	 * Both lists are guarded by the mUrlTasks lock, including in addDownloadingTask,
	 * removeDownloadingTask and stopService.
	 */
	private List<URLTask> mDownloadingTasks = new ArrayList<URLTask>(); // 正在下载的任务
	private List<URLTask> mUrlTasks = new ArrayList<URLTask>(); // 等待下载的任务队列

	// for cache files
	private static File mFile = null;
	private static FileOutputStream mOutputStream = null;

	// for CallbackTask
	private CallbackTaskThread mCallbackTaskThread;
	/**
	 * Consumed by CallbackTaskThread; take() blocks until an item arrives, so a queued task is
	 * what wakes the thread.
	 */
	private LinkedBlockingQueue<CallbackTask> mCallbackTaskQueue = new LinkedBlockingQueue<CallbackTask>();

	// for WGetHttpHandler
	private ArrayList<WGetHttpHandler> mWGetHttpHandlerTasks = new ArrayList<WGetHttpHandler>();
	/**
	 * Waiting and running handler lists are both guarded by the mWGetHttpHandlerTasks lock.
	 */
	private ArrayList<WGetHttpHandler> mDownloadingWGetHttpHandlerTasks = new ArrayList<WGetHttpHandler>();
	/**
	 * Receives WGetHandlerData messages from CallbackTask.execute when a cached entry is missing,
	 * so it must be set before that path runs.
	 */
	private static Handler mHandler = null;

	private static final boolean USE_NEW_POLICY = false;

	private static final String TAG = "[WGet]";
	/**
	 * Static, so a value set here is appended to the User-Agent of every instance's later handler
	 * requests.
	 */
	private static String mAdditionalData = null;
	/**
	 * Set only when both a default host and a non-empty host group are given; createTaskUseNet
	 * swaps hosts only when this and mDefaultHost are non-null.
	 */
	private SelectHost mSelectHost = null;
	private String mDefaultHost = null;

	private static Context mContext = null;

	/**
	 * The boolean result tells whether native accepted the data; the cache paths use it to decide
	 * whether to store or drop an entry.
	 */
	private native static boolean nativeCallback(int result, int state, long pTask, String url, byte[] data, long callback, long callbackEx);
	
	/**
	 * Resets mUseCoreNet to false, so enableNaviCoreNet has to be called after init to take
	 * effect.
	 */
	static void init(Context context) {
		if (context != null) {
			mContext = context;
			mUseCoreNet = false;
			DataCache.init(context);
		}
	}

	static void cleanup() {
		DataCache.cleanup();
		mContext = null;
	}

	private static boolean mUseCoreNet = false;
	/**
	 * The flag is read once in the constructors to create the thread pool, and again on every get,
	 * post, clear, find and stopService, so changing it after an instance exists makes those calls
	 * use a path whose state may be missing.
	 */
	static void enableNaviCoreNet(boolean enable) {
		mUseCoreNet = enable;
	}
	
	/**
	 * Parameters of one handler-path request; cache is a lifetime in hours and tag names the
	 * DataCache area, which may be null.
	 */
	private class RequestData {
		public String url;
		public long userData;
		public byte[] postData;
		public String tag;
		public int cache;
		public String headers;
		
		public RequestData(String url, long userData, byte[] postData, String tag, int cache, String headers) {
			this.url = url;
			this.userData = userData;
			this.postData = postData;
			this.tag = tag;
			this.cache = cache;
			this.headers = headers;
		}
	}

	// for CoreNet request
	private void createTask(String url, long userData, byte[] postData) {
		// Core-net path: the task waits in mUrlTasks until a pool thread runs it and moves it to
		// mDownloadingTasks through addDownloadingTask.
		URLTask task = new URLTask(url, postData, userData, mCallback, this);
		synchronized (mUrlTasks) {
			mUrlTasks.add(task);
		}
		mService.execute(task);

		Logger.d(1, TAG, "Waiting Queue Size = " + mUrlTasks.size());
		Logger.d(1, TAG, "Processing Queue Size = " + mDownloadingTasks.size());
	}

	// for java net request
	private boolean createTaskUseNet(RequestData requestData, boolean checkCache) {
		// Returns true when the request was answered from cache and nothing was queued, false when
		// a handler was queued; callers start the queue only on false, and checkCache false skips
		// the lookup.
		if (USE_CACHE && checkCache
				&& mDownloadTag.equals(MAP_TAG) && requestData.postData == null
				&& requestData.tag != null) {
			byte[] data = DataCache.get(requestData.tag, requestData.url);
			if (data != null) {
				Logger.d(1, TAG, "Use cache TAG: " + requestData.tag);
				// Native rejecting the cached bytes drops the entry, so the next identical request
				// goes to the network.
				if (!nativeCallback(Result.responseReceived, HttpStatus.SC_OK,
						requestData.userData, requestData.url, data, mCallback, mCallback3)) {
					DataCache.remove(requestData.tag, requestData.url);
				}
				return true;
			}
		}

		WGetHttpHandler httpHandler = null;
		if (mSelectHost != null && mDefaultHost != null) {
			// The handler's url field and its request get the selected host, so find(), the
			// realUrl logging and the request itself use the replaced URL. The listener keeps the
			// original URL, so native callbacks and cache keys use the URL native asked for.
			// replace() swaps every occurrence of mDefaultHost.
			String url = requestData.url.replace(mDefaultHost, mSelectHost.getSelectedHost());
			httpHandler = new WGetHttpHandler(mDownloadTag, url,
					requestData.userData, mContext);
		} else {
			httpHandler = new WGetHttpHandler(mDownloadTag, requestData.url,
					requestData.userData, mContext);
		}
		WGetHttpHandlerListener httpHandlerListener = new WGetHttpHandlerListener(this, httpHandler, requestData.url,
				requestData.userData, mCallback);
		httpHandler.setHttpHandlerListener(httpHandlerListener);
		
		// Poiquery responses use the HttpHandler's day cache, and the listener gets the hour
		// lifetime and tag; every other type turns the handler cache off here.
		if (mDownloadTag.equals(POIQUERY_TAG) && requestData.cache > 0) {
			Logger.d(1, TAG, "Use cache for this request");
			httpHandler.setCache(HttpHandler.CacheType.TODAY);
			// 缓存时间单位：小时
			httpHandlerListener.setNeedCache(requestData.cache, requestData.tag);
		} else {
			Logger.d(1, TAG, "Don't cache this request");
			httpHandlerListener.setNeedCache(0);
			httpHandler.setCache(HttpHandler.CacheType.NOCACHE);
		}
		
		// Runs after the branch above, so map requests always get the listener's DataCache
		// settings, even when cache is 0 (then nothing is stored).
		if (mDownloadTag.equals(MAP_TAG)) {
			httpHandlerListener.setNeedCache(requestData.cache, requestData.tag);
		}
		Logger.d(1, TAG, "Cache directory: " + DataCacheEnvironment.getCacheRoot()
				+ "/" + requestData.tag);

		// Both branches use httpHandler.url, so the request goes to the host-replaced URL when a
		// host was selected.
		if (requestData.postData != null) {
			httpHandler.setPostData(requestData.postData);
			httpHandler.setRequest(httpHandler.url, HttpHandler.HttpRequestType.POST);
		} else {
			httpHandler.setRequest(httpHandler.url, HttpHandler.HttpRequestType.GET);
		}
		
		// Headers come as CRLF-separated lines, each split at its first colon only; "Accept:
		// text/html" yields key "Accept" and value " text/html" with the space kept, and a line
		// with no colon is logged and skipped.
		if (requestData.headers != null && !TextUtils.isEmpty(requestData.headers)) {
			String[] headerLines = requestData.headers.split("\r\n");
			HashMap<String, String> header = new HashMap<String, String>();
			for (String headerLine : headerLines) {
				String[] keyVal = headerLine.split(":", 2);
				if (keyVal.length == 2) {
					header.put(keyVal[0], keyVal[1]);
				} else {
					Logger.w(1, TAG, "Illegal header sections!" + headerLine);
				}
				Logger.i(1, TAG, "Header line -> " + headerLine);	
			}
			httpHandler.setHeader(header);
		}
		
		// Only queued here; the request starts when doNextTask picks it.
		synchronized (mWGetHttpHandlerTasks) {
			mWGetHttpHandlerTasks.add(httpHandler);
		}

		Logger.d(1, TAG, "Waiting Queue Size = "
				+ mWGetHttpHandlerTasks.size());
		Logger.d(1, TAG, "Processing Queue Size = "
				+ mDownloadingWGetHttpHandlerTasks.size());
		
		// False tells the caller to call doNextTask.
		return false;
	}

	String getCacheRoot() {
		Logger.d(1, TAG, "CacheRoot: "
				+ DataCacheEnvironment.getPrefix());
		return DataCacheEnvironment.getPrefix();
	}
	
	private void clearCache(String path) {
		DataCache.destroy(path);
	}

	/**
	 * Milliseconds since the last handler request started or the last 200 response; before either,
	 * the timestamp is 0 and the result equals the current epoch time.
	 */
	private static long getNetWorkIdleTime() {
		long idleTime = 0;
		synchronized (mTimestampMutex) {
			idleTime = System.currentTimeMillis() - lastRequestTimestamp;
		}
		return idleTime;
	}

	private static final long ONE_HOUR_IN_SECONDS = 60 * 60;

	/**
	 * Chooses the tag from type, sets up host selection, and creates the thread pool only if
	 * core-net mode is already on at this point.
	 */
	private WGet(String[] hostGroup, String host, int type, int threadCount, long callback, long callback3) {
		switch (type) {
		case Type.none:
			mDownloadTag = DOWNLOAD_TAG;
			break;

		case Type.map:
			mDownloadTag = MAP_TAG;
			break;

		case Type.navi:
			mDownloadTag = NAVI_TAG;
			break;

		case Type.poiquery:
			mDownloadTag = POIQUERY_TAG;
			break;

		default:
			mDownloadTag = DOWNLOAD_TAG;
			break;
		}

		// When host is non-empty, hostGroup is dereferenced, so it must then be non-null; type+""
		// gives the text form of the type, e.g. "1" for map.
		if (TextUtils.isEmpty(host) || hostGroup.length == 0) {
			mSelectHost = null;
		} else {
			mSelectHost = new SelectHost(mContext, type+"", host, hostGroup);
		}
		mDefaultHost = TextUtils.isEmpty(host) ? null : host;
		
		mCallback = callback;
		mCallback3 = callback3;
		mThreadNumber = threadCount;

		// Without core-net mode, mService stays null and requests go through the handler queue
		// instead.
		if (mUseCoreNet) {
			mService = Executors.newFixedThreadPool(threadCount);
		}
	}

	/**
	 * Stores threadCount as the thread-pool size in core-net mode, otherwise as mThreadNumber; in
	 * core-net mode mThreadNumber stays 0 and mCallback3 stays 0 until useCallback3 is called.
	 */
	private WGet(int threadCount, long callback) {
		mCallback = callback;
		mDownloadTag = DOWNLOAD_TAG;
		if (mUseCoreNet) {
			mService = Executors.newFixedThreadPool(threadCount);
		} else {
			mThreadNumber = threadCount;
		}
	}
	
	private void useCallback3(long callback3) {
		mCallback3 = callback3;
	}

	static void setAdditionalData(String data) {
		Logger.d(TAG, "WGet additional data: " + data);
		mAdditionalData = data;
	}
	
	static String getAdditionalData() {
		return mAdditionalData;
	}

	/**
	 * GET without a cache tag or extra headers.
	 */
	private void get(String url, long userData, int cacheTimes) {
		get(url, userData, null, cacheTimes, null);
	}

	/**
	 * cacheTimes is a lifetime in hours, and tag selects the DataCache area; both are used only on
	 * the handler path.
	 */
	private void get(String url, long userData, String tag,
			int cacheTimes, String headers) {

		Logger.d(TAG, "WGet Method = GET - URL = " + url);

		if (cacheTimes != 0) {
			Logger.d(1, TAG, "Need cache: time = " + cacheTimes
					+ " hours");
		}

		if (tag != null && !TextUtils.isEmpty(tag)) {
			Logger.d(1, TAG, "Catch TAG = " + tag);
		}
		
		// The core-net path ignores tag, cacheTimes and headers.
		if (mUseCoreNet) {
			createTask(url, userData, null);
		} else {
			if (!createTaskUseNet(new RequestData(url, userData, null, tag, cacheTimes, headers),
					true)) {
				doNextTask();
			}
		}
	}

	/**
	 * Starts at most one request per call: the first waiting handler that is not cancelled, if
	 * fewer than mThreadNumber are running. With mThreadNumber 2 and two running, nothing starts
	 * until onResponse of one of them calls this again.
	 */
	private void doNextTask() {
		synchronized (mWGetHttpHandlerTasks) {
			if (!mWGetHttpHandlerTasks.isEmpty()
					&& mDownloadingWGetHttpHandlerTasks.size() < mThreadNumber) {
				// start the first waiting task that is not canceled
				Iterator<WGetHttpHandler> itrWaitTasks = mWGetHttpHandlerTasks
						.iterator();
				while (itrWaitTasks.hasNext()) {
					WGetHttpHandler task = itrWaitTasks.next();
					if (!task.isCancelled()) {
						Logger.d(1, TAG,
								"[doNextTask] before exec, processing queue size "
										+ mDownloadingWGetHttpHandlerTasks
												.size());
						// The task moves to the running list in the same locked block, so find and
						// stopService see it in exactly one of the two lists.
						task.execute();
						synchronized (mTimestampMutex) {
							lastRequestTimestamp = System.currentTimeMillis();
						}
						mDownloadingWGetHttpHandlerTasks.add(task);
						itrWaitTasks.remove();
						Logger.d(1, TAG,
								"[doNextTask] after exec, processing queue size "
										+ mDownloadingWGetHttpHandlerTasks
												.size());
						break;
					}
				}
			}
		}
	}

	/**
	 * POST without a cache tag or extra headers.
	 */
	private void post(String url, byte[] postData, long userData, int cacheTimes) {
		post(url, postData, userData, null, cacheTimes, null);
	}

	private void post(String url, byte[] postData, long userData,
			String tag, int cacheTimes, String headers) {
		
		// The log line builds a String from postData, so postData must be non-null here.
		Logger.d(TAG, "WGet Method = POST - URL = " + url + ", postData = "
				+ new String(postData));
		
		if (cacheTimes != 0) {
			Logger.d(1, TAG, "Need cache: time = " + cacheTimes
					+ " hours");
		}

		if (tag != null && !TextUtils.isEmpty(tag)) {
			Logger.d(1, TAG, "Catch TAG = " + tag);
		}
		
		if (mUseCoreNet) {
			createTask(url, userData, postData);
		} else {
			if (!createTaskUseNet(
					new RequestData(url, userData, postData, tag, cacheTimes, headers),
					true)) {
				doNextTask();
			}
		}
	}

	/**
	 * Drops only waiting requests; running ones keep going. Core-net tasks are marked cancelled,
	 * so when the pool runs them they do no request and send no callback, while waiting handlers
	 * are cancelled and each reports Result.canceled to native.
	 */
	private void clear() {
		if (mUseCoreNet) {
			synchronized (mUrlTasks) {
				for (URLTask task : mUrlTasks) {
					task.cancel();
				}
				mUrlTasks.clear();
			}
		} else {
			Logger.d(1, TAG,
					"[clear] queue size = " + mWGetHttpHandlerTasks.size());

			synchronized (mWGetHttpHandlerTasks) {
				// All handlers are cancelled before any callback runs, then every one is reported.
				for (WGetHttpHandler task : mWGetHttpHandlerTasks) {
					task.cancel(true);
				}

				for (WGetHttpHandler task : mWGetHttpHandlerTasks) {
					nativeCallback(Result.canceled, 0, task.userData, task.url,
							null, mCallback, mCallback3);
				}
				mWGetHttpHandlerTasks.clear();
			}
		}
	}

	/**
	 * Case-insensitive URL match against both the waiting and the running list of the active path.
	 */
	private boolean find(String url) {
		if (mUseCoreNet) {
			synchronized (mUrlTasks) {
				// find task in mUrlTasks
				Iterator<URLTask> itrUrlTask = mUrlTasks.iterator();
				while (itrUrlTask.hasNext()) {
					URLTask task = itrUrlTask.next();
					if (task.getUrl().equalsIgnoreCase(url)) {
						return true;
					}
				}

				// find task in mDownloadTasks
				itrUrlTask = mDownloadingTasks.iterator();
				while (itrUrlTask.hasNext()) {
					URLTask task = itrUrlTask.next();
					if (task.getUrl().equalsIgnoreCase(url)) {
						return true;
					}
				}
			}
		} else {
			Iterator<WGetHttpHandler> itrWaitTasks;
			Iterator<WGetHttpHandler> itrDownloadingTasks;

			synchronized (mWGetHttpHandlerTasks) {
				itrWaitTasks = mWGetHttpHandlerTasks.iterator();
				while (itrWaitTasks.hasNext()) {
					if (itrWaitTasks.next().url.equalsIgnoreCase(url)) {
						return true;
					}
				}

				itrDownloadingTasks = mDownloadingWGetHttpHandlerTasks
						.iterator();
				while (itrDownloadingTasks.hasNext()) {
					if (itrDownloadingTasks.next().url.equalsIgnoreCase(url)) {
						return true;
					}
				}
			}
		}

		return false;
	}

	/**
	 * Called from URLTask.run at its start, moving the task from waiting to running under the
	 * shared lock.
	 */
	void addDownloadingTask(URLTask task) {
		synchronized (mUrlTasks) {
			mDownloadingTasks.add(task);
			mUrlTasks.remove(task);
		}
	}

	/**
	 * Called at the end of URLTask.run, whether the task ran, was cancelled or was stopped.
	 */
	void removeDownloadingTask(URLTask task) {
		synchronized (mUrlTasks) {
			mDownloadingTasks.remove(task);
			task = null;
		}
	}

	/**
	 * Called from onResponse once a handler has finished; only the running list is touched.
	 */
	private void removeWGetHttpHandler(WGetHttpHandler task) {
		Logger.d(1, TAG, "[removeWGetHttpHandler] Waiting Queue Size = "
				+ mWGetHttpHandlerTasks.size());
		Logger.d(1, TAG,
				"[removeWGetHttpHandler] Processing Queue Size = "
						+ mDownloadingWGetHttpHandlerTasks.size());

		synchronized (mWGetHttpHandlerTasks) {
			mDownloadingWGetHttpHandlerTasks.remove(task);
			task = null;
		}
	}

	/**
	 * Stops running requests only. On the core-net path stop() marks each task finished, which
	 * ends its read loop and suppresses its callback; on the handler path each running handler is
	 * cancelled and reported as Result.canceled.
	 */
	private void stopService() {
		Logger.w(1, TAG, "Stop downloading service!");
		if (mUseCoreNet) {
			// The same lock as addDownloadingTask and removeDownloadingTask.
			synchronized (mUrlTasks) {
				for (URLTask task : mDownloadingTasks) {
					task.stop();
				}
				mDownloadingTasks.clear();
				if (mService != null) {
					// shutdown() still lets tasks already submitted to the pool run, but no new
					// ones are accepted.
					mService.shutdown();
				} else {
					Logger.e(TAG, "Service is null!");
				}
			}
		} else {
			// Waiting handlers are left in mWGetHttpHandlerTasks.
			synchronized (mWGetHttpHandlerTasks) {
				for (WGetHttpHandler task : mDownloadingWGetHttpHandlerTasks) {
					task.cancel(true);
				}

				for (WGetHttpHandler task : mDownloadingWGetHttpHandlerTasks) {
					nativeCallback(Result.canceled, 0, task.userData, task.url,
							null, mCallback, mCallback3);
				}
				mDownloadingWGetHttpHandlerTasks.clear();
			}
		}
	}

	/**
	 * One core-net request run on a pool thread; its state field is the only channel used by
	 * cancel and stop.
	 */
	@Internal
	private class URLTask implements Runnable {
		private final static String TAG = "[URLTask]";

		protected String mUrl;
		protected long mUserData;
		protected byte[] mPostData;
		protected long mCallback;
		protected WGet mParent;
		protected byte[] mBytes = null;

		public URLTask(String url, byte[] postData, long userData, long callback,
				WGet parent) {
			mUrl = url;
			mUserData = userData;
			mCallback = callback;
			mState = URLTASK_STATE_READY;
			mParent = parent;
			mPostData = postData;
		}

		/**
		 * READY until run; cancel() sets CANCELED, so run skips the request; stop() sets FINISH,
		 * which ends a running read loop and suppresses the callback; run always ends at FINISH.
		 */
		protected volatile int mState;
		public static final int URLTASK_STATE_READY = 0;
		public static final int URLTASK_STATE_CANCELED = 1;
		public static final int URLTASK_STATE_RUNNING = 2;
		public static final int URLTASK_STATE_FINISH = 3;

		/**
		 * Reports through nativeCallback unless cancelled before start, stopped, or given a URL
		 * that starts with neither "https" nor "http".
		 */
		public void run() {
			// add self to running tasks in parent
			mParent.addDownloadingTask(this);

			// A task cancelled before a pool thread reached it skips straight to the cleanup
			// below.
			if (mState != URLTASK_STATE_CANCELED) {
				mState = URLTASK_STATE_RUNNING;
				mBytes = null;
				// Stays 0 if an exception is thrown before getResponseCode, so native then gets
				// status 0 with null data.
				int statusCode = 0;
				// Checked before the "http" branch because every "https" URL also starts with
				// "http".
				if (mUrl.startsWith("https")) {
					HttpsURLConnection urlConnection = null;
					try {
						// default trust managers, so server certificates are verified
						SSLContext sslContext = SSLContext.getInstance("TLS");
						sslContext.init(null, null, new SecureRandom());

						// setDefaultSSLSocketFactory is static, so this replaces the factory for
						// every later HttpsURLConnection in the process.
						HttpsURLConnection
								.setDefaultSSLSocketFactory(sslContext
										.getSocketFactory());

						URL url = new URL(mUrl);
						urlConnection = (HttpsURLConnection) url
								.openConnection();

						if (mPostData != null) {
							urlConnection.setRequestMethod("POST");
							urlConnection.setDoInput(true);
							urlConnection.setDoOutput(true);
							urlConnection.setRequestProperty("Content-Type",
									"application/x-www-form-urlencoded");
						} else {
							urlConnection.setRequestMethod("GET");
						}
						// 10-second limits for connecting and for each read.
						urlConnection.setConnectTimeout(10 * 1000);
						urlConnection.setReadTimeout(10 * 1000);
						if (mPostData != null) {
							OutputStreamWriter out = new OutputStreamWriter(
									urlConnection.getOutputStream(), "UTF-8");
							out.write(new String(mPostData, "UTF-8"));
							out.flush();
							out.close();
						}

						statusCode = urlConnection.getResponseCode();
						if (statusCode == HttpStatus.SC_OK) {
							InputStream is = urlConnection.getInputStream();
							ByteArrayBuffer baf = new ByteArrayBuffer(1024);
							byte[] rawdata = new byte[1024];
							int current = 0;

							while ((current = is.read(rawdata)) != -1) {
								// Checked between reads, so stop() takes effect after at most one
								// more 1024-byte chunk.
								if (mState == URLTASK_STATE_FINISH) {
									Logger.w(1, TAG, "TASK CANCELED: "
											+ mUrl);
									break;
								}
								baf.append(rawdata, 0, current);
							}
							is.close();

							// Data is kept only for a 200 response that was not stopped; any other
							// status leaves mBytes null.
							if (mState != URLTASK_STATE_FINISH) {
								mBytes = baf.toByteArray();
							}
						}

					} catch (NoSuchAlgorithmException e) {
						e.printStackTrace();
					} catch (KeyManagementException e) {
						e.printStackTrace();
					} catch (MalformedURLException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						if (urlConnection != null) {
							urlConnection.disconnect();
						}

						// call back to native (c/c++)
						if (mState != URLTASK_STATE_FINISH) {
							// mCallback is the task's own copy from construction, while mCallback3
							// is the enclosing WGet's field, read at callback time.
							WGet.nativeCallback(Result.responseReceived, statusCode,
									mUserData, mUrl, mBytes, mCallback, mCallback3);
						} else {
							Logger.w(TAG, "TASK CANCELED: " + mUrl);
						}
					}
					
				} else if (mUrl.startsWith("http")) {
					// Same request steps as the HTTPS branch, without the SSL setup.
					HttpURLConnection urlConnection = null;
					try {
						URL url = new URL(mUrl);
						urlConnection = (HttpURLConnection) url.openConnection();
						if (mPostData != null) {
							urlConnection.setRequestMethod("POST");
							urlConnection.setDoInput(true);
							urlConnection.setDoOutput(true);
							urlConnection.setRequestProperty("Content-Type",
									"application/x-www-form-urlencoded");
						} else {
							urlConnection.setRequestMethod("GET");
						}
						urlConnection.setConnectTimeout(10 * 1000);
						urlConnection.setReadTimeout(10 * 1000);
						if (mPostData != null) {
							OutputStreamWriter out = new OutputStreamWriter(
									urlConnection.getOutputStream(), "UTF-8");
							out.write(new String(mPostData, "UTF-8"));
							out.flush();
							out.close();
						}

						statusCode = urlConnection.getResponseCode();
						if (statusCode == HttpStatus.SC_OK) {
							InputStream is = urlConnection.getInputStream();
							ByteArrayBuffer baf = new ByteArrayBuffer(1024);
							byte[] rawdata = new byte[1024];
							int current = 0;

							while ((current = is.read(rawdata)) != -1) {
								if (mState == URLTASK_STATE_FINISH) {
									Logger.w(TAG, "TASK CANCELED: " + mUrl);
									break;
								}
								baf.append(rawdata, 0, current);
							}
							is.close();

							if (mState != URLTASK_STATE_FINISH) {
								mBytes = baf.toByteArray();
							}
						}

					} catch (MalformedURLException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						if (urlConnection != null) {
							urlConnection.disconnect();
						}

						// call back to native (c/c++)
						if (mState != URLTASK_STATE_FINISH) {
							WGet.nativeCallback(Result.responseReceived, statusCode,
									mUserData, mUrl, mBytes, mCallback, mCallback3);
						} else {
							Logger.w(1, TAG, "TASK CANCELED: " + mUrl);
						}
					}
				}
			}

			// Set in every case, so a later stop() or cancel() on this task has no further effect.
			mState = URLTASK_STATE_FINISH;
			// delete self from running tasks in parent
			mParent.removeDownloadingTask(this);
		}

		/**
		 * Only takes effect if set before run() checks the state.
		 */
		public void cancel() {
			mState = URLTASK_STATE_CANCELED;
		}

		/**
		 * Also used on running tasks by stopService.
		 */
		public void stop() {
			mState = URLTASK_STATE_FINISH;
		}

		public String getUrl() {
			return mUrl;
		}
	}

	/**
	 * Handler-path request; url holds the URL actually requested, which may have the selected host
	 * in place of the default one.
	 */
	private class WGetHttpHandler extends HttpHandler {
		public String url = null;
		public long userData;

		public WGetHttpHandler(String tag, String url, long userData,
				Context context) {
			super(tag, context);
			this.url = url;
			this.userData = userData;
		}
		
		/**
		 * Appends ";" and the shared additional data when it is non-empty, e.g. "UA" with "x=1"
		 * becomes "UA;x=1".
		 */
		@Override
		protected String getUserAgentString() {
			String oldUA = super.getUserAgentString();
			if (mAdditionalData != null && mAdditionalData.length() > 0) {
				Logger.d(TAG, "User-Agent: "
						+ oldUA + ";" + mAdditionalData);
				return oldUA + ";" + mAdditionalData;
			} else {
				Logger.d(TAG, "User-Agent: " + oldUA);
				return oldUA;
			}
		}
	}

	/**
	 * Receives one handler's response, reports it to native with the URL native asked for, stores
	 * accepted data in DataCache when caching is on, then frees the slot and starts the next
	 * waiting request.
	 */
	private class WGetHttpHandlerListener implements HttpHandler.HttpHandlerListener {
		private final static String TAG = "[HttpHandlerListener]";

		private WGet mParent = null;
		private WGetHttpHandler mWGetHttpHandler = null;
		private String mUrl;
		private long mUserData;
		private long mCallback;
		/**
		 * Cache lifetime in hours; 0 disables storing.
		 */
		private long mNeedCache = 0;
		private String mTag = null;

		public WGetHttpHandlerListener(WGet parent,
				WGetHttpHandler wgetHttpHandler, String url, long userData,
				long callback) {
			mParent = parent;
			mWGetHttpHandler = wgetHttpHandler;
			mUrl = url;
			mUserData = userData;
			mCallback = callback;
			mNeedCache = 0;
			mTag = null;
		}
		
		/**
		 * Turns caching off or sets a lifetime without changing the tag.
		 */
		public void setNeedCache(long cache) {
			mNeedCache = cache;
		}
		
		public void setNeedCache(long cache, String tag) {
			mNeedCache = cache;
			mTag = tag;
		}

		public void onResponse(int state, String responseStatusLine,
				final byte[] result) {

			// Cancelled handlers are reported as Result.canceled by clear or stopService, so this
			// returns without another callback.
			if (mWGetHttpHandler.isCancelled()) {
				return;
			}

			Logger.i(1, TAG, "[onResponse] before flag = " + state);

			// Only a 200 response updates the idle timestamp and can be cached.
			if (state == HttpStatus.SC_OK) {
				StringBuilder logMessage = new StringBuilder();
				logMessage.append("WGet: ").append("{").append("requestUrl: ")
						.append(mUrl).append(", ").append("realUrl: ")
						.append(mWGetHttpHandler.url).append(", ")
						.append("size: ").append(result == null ? 0 : result.length)
						.append("}");
				Logger.d(1, TAG, logMessage.toString());

				synchronized (mTimestampMutex) {
					lastRequestTimestamp = System.currentTimeMillis();
				}

				// Stored only when native accepts the data, a lifetime is set and a tag exists.
				if (WGet.nativeCallback(Result.responseReceived, HttpStatus.SC_OK, mUserData,
						mUrl, result, mCallback, mCallback3)
						&& mNeedCache != 0 && mTag != null) {
					// 缓存时间单位：秒---》小时
					long cacheExpiredTime = System.currentTimeMillis() / 1000 + mNeedCache * ONE_HOUR_IN_SECONDS;
					// Expiry is in epoch seconds: with mNeedCache 2 and a current time of
					// 1,000,000 s, the entry expires at 1,000,000 + 2*3600 = 1,007,200.
					DataCache.put(mTag, mUrl, result, cacheExpiredTime);
					Logger.d(TAG, "Cache limit: " + cacheExpiredTime);
				}
			} else {
				StringBuilder logMessage = new StringBuilder();
				logMessage.append("WGet: ").append("{").append("requestUrl: ")
						.append(mUrl).append(", ").append("realUrl: ")
						.append(mWGetHttpHandler.url).append(", ")
						.append("state: ").append(state).append(", ")
						.append("size: ")
						.append(result == null ? "0" : result.length)
						.append(", ").append("responseStatusLine: ")
						.append(responseStatusLine).append(", ")
						.append("result: ")
						.append(result == null ? "null" : (new String(result)))
						.append("}");
				Logger.d(1, TAG, logMessage.toString());

				// Non-200 states, including error states from HttpHandler, are passed through as
				// the status with whatever body arrived.
				WGet.nativeCallback(Result.responseReceived, state, mUserData,
						mUrl, result, mCallback, mCallback3);
			}

			// Cancelling the finished handler and removing it from the running list frees its slot
			// before doNextTask runs below.
			if (mWGetHttpHandler != null && !mWGetHttpHandler.isCancelled()) {
				mWGetHttpHandler.cancel(true);
				mParent.removeWGetHttpHandler(mWGetHttpHandler);
				mWGetHttpHandler = null;
			}
			mParent.doNextTask();
			Logger.i(1, TAG, "[onResponse] after");
		}
	}

	/**
	 * Queued replay of a cached response; the no-argument form builds an invalid task that makes
	 * CallbackTaskThread exit.
	 */
	private class CallbackTask {
		private final static String TAG = "[CallbackTask]";

		private int mResult;
		private int mResponseCode;
		private long mCallback;
		private long mCallback3;
		private RequestData mRequestData;
		private boolean mIsValid;

		public CallbackTask (int result, int responseCode, long callback, long callback3, RequestData requestData) {
			mResult = result;
			mResponseCode = responseCode;
			mCallback = callback;
			mCallback3 = callback3;
			mRequestData = requestData;
			mIsValid = true;
		}
		
		/**
		 * An invalid task is what ends the consumer thread: quit() alone does not wake a thread
		 * blocked in take().
		 */
		public CallbackTask() {
			mResult = Result.canceled;
			mResponseCode = 0;
			mCallback = 0;
			mCallback3 = 0;
			mRequestData = null;
			mIsValid = false;
		}
		
		public boolean isValid() {
			return mIsValid;
		}
		
		/**
		 * Serves the entry from DataCache if it is still there; otherwise it asks mHandler to
		 * request the URL again.
		 */
		public void execute() {
			byte[] data = DataCache.get(mRequestData.tag, mRequestData.url);
			if (data != null) {
				Logger.d(TAG, "Before running callback!");
				boolean result = WGet.nativeCallback(mResult, mResponseCode,
						mRequestData.userData, mRequestData.url, data, mCallback, mCallback3);
				Logger.d(TAG, "After running callback!");
				// A rejected cached entry is removed so it is not served again.
				if (mRequestData.tag != null && !result) {
					DataCache.remove(mRequestData.tag, mRequestData.url);
				}
			} else { // cache expired
				Logger.d(TAG, mRequestData.url
						+ " cache has expired, request again");
				// The message goes through WGetHandler, which calls createTaskUseNet with the
				// cache check off because the entry is known to be missing.
				WGetHandlerData wGetHandlerData = new WGetHandlerData(WGet.this,
						mRequestData);
				Message msg = mHandler.obtainMessage();
				msg.what = 0;
				msg.obj = wGetHandlerData;
				mHandler.sendMessage(msg);
			}
		}
	}

	/**
	 * Runs queued CallbackTasks one at a time until it receives an invalid task, quit() is seen
	 * after a take, or it is interrupted.
	 */
	private class CallbackTaskThread extends Thread {
		private final static long SLEEP_TIME = 50; // millisecond

		private volatile boolean mNeedQuit;

		@Override
		public void run() {
			mNeedQuit = false;

			while (!mNeedQuit) {
				try {
					// Blocks until a task arrives; the quit flag is checked only after a task has
					// been taken.
					CallbackTask task = mCallbackTaskQueue.take();
					if (mNeedQuit) {
						break;
					} else {
						if (task != null && task.isValid()) {
							Logger.d(TAG, "Queue size: " + mCallbackTaskQueue.size());
							task.execute();
							// Leaves 50 ms between callbacks, so at most about 20 are sent per
							// second.
							Thread.sleep(SLEEP_TIME);
						} else {
							// An invalid or null task stops the loop.
							mNeedQuit = true;
							Logger.e(TAG, "Task is valid!");
						}
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
					mNeedQuit = true;
					break;
				}
			}
		}

		/**
		 * Seen only after the next take() returns, so a task must also be queued for the thread to
		 * exit promptly.
		 */
		public void quit() {
			mNeedQuit = true;
		}
	}
	
	/**
	 * Message payload carrying the WGet instance whose queue should receive the request again.
	 */
	private class WGetHandlerData {
		public WGet wGet;
		public RequestData requestData;
		
		public WGetHandlerData(WGet wGet, RequestData requestData) {
			this.wGet = wGet;
			this.requestData = requestData;
		}
	}
	
	/**
	 * Re-queues a request on the instance that owns it; when a handler was queued, doNextTask
	 * starts it if a slot is free.
	 */
	private static class WGetHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			WGetHandlerData data = (WGetHandlerData) msg.obj;
			// False means a handler was queued, so the queue is started.
			if (!data.wGet.createTaskUseNet(data.requestData, false)) {
				data.wGet.doNextTask();
			}
		}
	}
}

/*
 * Wraps a native POI search engine behind one lazily created singleton whose public methods
 * forward to static native functions. Two static fields hold all Java-side state: mInited gates
 * every call, and mSyncObject serializes native calls after init. init must come first; it
 * requires NativeEnv, runs on the main thread and may also initialize WorldManager. cleanup
 * reverses this, also tearing down WorldManager and ReverseGeocoder handles. The EventHandler
 * handed to native code receives codes from the Event and Error constant classes, and the query,
 * paging, sorting and result getters act on the native engine's current result set.
 */
package com.ellaza.poiquery;

import android.graphics.Point;
import android.text.TextUtils;

import com.ellaza.mapdal.InitializationException;
import com.ellaza.mapdal.Logger;
import com.ellaza.mapdal.NativeEnv;
import com.ellaza.mapdal.WorldManager;

/** 查询、联想、纠错  */
public class PoiQuery {
	
	/**
	 * Prefix passed to every Logger call in this class, so all PoiQuery log lines can be filtered
	 * by one tag.
	 */
	private static final String TAG = "[PoiQuery]";
	
	/**
	 * Values for the type argument of setHostUrl, getHostUrl and getDefaultHostUrl. Like the other
	 * constant holders here it is a non-static inner class, but its members are static constants
	 * read through the class name, so no PoiQuery instance is involved.
	 */
	public class HostType {
		public static final int query = 1;
		public static final int nearby = 2;
		public static final int alongRoute = 3;
	}
     
	/**
	 * Codes delivered as the what argument of EventHandler.onPoiQuery. The values are not
	 * contiguous: pageFailed is 8, not 5, so handlers should match exact values rather than
	 * ranges.
	 */
	public class Event {
		public static final int none = 0;
		public static final int start = 1;
		public static final int failed = 2;
		public static final int succ = 3;
		public static final int pageLoaded = 4;
		public static final int pageFailed = 8;
	}
	
	/**
	 * Codes delivered as the extra argument of EventHandler.onPoiQuery; none is 0.
	 */
	public class Error {
		public static final int none = 0;
		public static final int canceled = 1;
		public static final int noResult = 2;
		public static final int noData = 3;
		public static final int notSupport = 4;
		public static final int netError = 5;
		public static final int noPermission = 6;
	}
	
	/**
	 * Return values of classifyKeyword; normal also serves as its fallback when the module is not
	 * initialized.
	 */
	public class KeywordType {
		public static final int normal = 0;
		public static final int nearby = 1;
	}
	
	/**
	 * Values for setMode and getMode; online is 0, which is what getMode returns when
	 * uninitialized.
	 */
	public class Mode {
		public static final int online = 0;
		public static final int offline = 1;
	}
	
	/**
	 * Keys for setQueryParams. Each key pairs with a single int value, and both are passed
	 * unchanged to nativeSetQueryParams without any range check on the Java side.
	 */
	public class PoiQueryParamsType {
		public static final int pageSize 						= 1;
		public static final int offlineMemorySize 				= 2;
		public static final int offlineMaxResultNumber 			= 3;
		public static final int offlineRange 					= 4;
		public static final int offlineMaxOrthogonalDistance 	= 5;
		public static final int offlineMaxQueryDistance 		= 6;
		public static final int onlineRange 					= 7;
		public static final int onlineMg 						= 8;
		public static final int onlinePp 						= 9;
		public static final int onlineVer 						= 10;
		public static final int onlineMe 						= 11;
		public static final int onlineSbp 						= 12;
		public static final int onlineQas 						= 13;
		public static final int onlineSs 						= 14;
		public static final int onlineIsf 						= 15;
		public static final int onlineNavipoi 					= 16;
		public static final int onlineAddress 					= 17;
		public static final int onlineStr 						= 18;
	}
	
	/**
	 * 事件回调接口
	 */
	public interface EventHandler {
		/**
		 * what carries an Event code and extra an Error code, as the inline markers show. The
		 * handler reaches native code either through init's param.callback or through setCallback.
		 */
		public void onPoiQuery(int what/* Event */, int extra/* Error */, Object data);
	}

    /**
     * 初始化PoiQuery模块。<br>
     * 必须在主线程调用，且NativeEnv须已初始化；WorldManager未初始化时会一并初始化。<br>
     * @param param 初始化参数
     * @throws Exception 
     * @exception com.ellaza.mapdal.InitializationException NativeEnv未初始化时抛出
     */
    public void init(PoiQueryInitParams param) throws Exception {
        Logger.d(8, TAG, "[init] begin");

        // Checked before mInited, so init throws InitializationException whenever NativeEnv is
        // down, even if PoiQuery was already initialized.
        if (!NativeEnv.isInited()) {
            throw new InitializationException("NativeEnv is not initialized, so that PoiQuery cann't be initialized!");
        }

        // A second init while initialized only logs an error and keeps the first parameters; to
        // apply new ones, call cleanup and then init again.
        if (!mInited) {
            // The main-thread check runs only when initialization will actually happen, so a
            // redundant init from another thread just logs.
            NativeEnv.enforceMainThread();
            // WorldManager is initialized here only if needed. cleanup tears it down whenever it
            // is initialized, including when some other caller initialized it.
            if (!WorldManager.getInstance().isInited()) {
            	WorldManager.getInstance().init();
            }
            // param must be non-null, since all of its fields are read here. This runs after
            // WorldManager may already have been initialized by the step above.
            nativeInit(param.desiredMemorySize, param.maxResultNumber, param.searchRange, param.mode, param.callback, 
            		param.pageSize, param.maxOrthogonalDistance, param.maxQueryDistance, param.rulesFilePath);
            // Set only after nativeInit returns normally, so if nativeInit throws, mInited stays
            // false and init can be called again.
            mInited = true;
        } else {
            Logger.e(TAG, "PoiQuery has been initialized somewhere!");
        }
        Logger.d(8, TAG, "[init] end");
    }

    /**
     * 清除PoiQuery，并清理WorldManager及ReverseGeocoder的内部句柄。<br>
     * 必须在主线程调用。<br>
     */
    public void cleanup() {
        // Calling cleanup on an uninitialized module only logs an error and touches no native
        // state.
        if (mInited) {
            NativeEnv.enforceMainThread();
            Logger.d(TAG, "[cleanup] begin");
            // The flag is cleared inside the lock before nativeCleanup. A wrapper method blocked
            // on mSyncObject therefore sees false on its re-check and skips its native call rather
            // than running it against released native state.
            synchronized (mSyncObject) {
                mInited = false;
                nativeCleanup();
            }
            // WorldManager is cleaned up only after PoiQuery's native state is released.
            if (WorldManager.getInstance().isInited()) {
            	WorldManager.getInstance().cleanup();
            }
            
            // Runs on every cleanup of an initialized module, releasing ReverseGeocoder's internal
            // handles together with PoiQuery.
            ReverseGeocoder.cleanupAllInternalHandles();
            Logger.d(TAG, "[cleanup] end");
        } else {
            Logger.e(TAG, "[cleanup] -> Uninitialized!");
        }
    }

    /**
     * 获取模块是否已初始化。<br>
     * @return #(boolean 已/未初始化#)
     */
    public boolean isInited() {
        // Reads the static flag directly, without taking mSyncObject.
        return mInited;
    }

    /**
     * 获取PoiQuery单例，使用前需调用init进行初始化。<br>
     * @return #(com.ellaza.poiquery.PoiQuery PoiQuery实例#)
     */
    public static PoiQuery getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * 单例模式。 
     */
    private static class SingletonHolder {
        public static final PoiQuery instance = new PoiQuery();
    }
    
    /**
     * Private, so getInstance is the only way to obtain the object.
     */
    private PoiQuery() {
    }

    /**
     * Static, so the flag is shared process-wide rather than per object. It is written by init
     * (without the lock) and by cleanup (under the lock).
     */
    private static boolean mInited = false;
    
    /**
     * Held around every native call made after init, including nativeCleanup, so native calls from
     * different threads never overlap.
     */
    private static Object mSyncObject = new Object();

    /**
     * 设置事件回调函数。<br>
     * @param handler 事件回调接口
     */
    public void setCallback(EventHandler handler) {
        // All methods below follow one pattern: check mInited, call native while holding
        // mSyncObject, otherwise log and return a fixed default. The defaults are false, 0, -1,
        // null or KeywordType.normal. mInited is checked again under the lock, since cleanup may
        // have run while the call waited for it; the native call is then skipped.
        if (mInited) {
            Logger.d(8, TAG, "[setCallback]");
            synchronized (mSyncObject) {
                if (mInited) nativeSetCallback(handler);
            }
        } else {
            Logger.e(TAG, "[setCallback] -> Uninitialized!");
        }
    }
    
    /**
     * 设置搜索参数。<br>
     * @param type 参数类型，取值见PoiQueryParamsType
     * @param value 参数值
     */
    public void setQueryParams(int type, int value) {
    	if (mInited) {
    		Logger.d(8, TAG, "[setQueryParams] -> type = " + type + ", value = " + value);
    		synchronized (mSyncObject) {
    			// type is expected to be one of PoiQueryParamsType; unknown values are forwarded
    			// unchanged and their handling is left to native code.
    			if (mInited) nativeSetQueryParams(type, value);
    		}
    	} else {
    		Logger.e(TAG, "[setOnlineQueryParams] -> Uninitialized!");
    	}
    }
    
    /**
     * 设置在线host_url。<br>
     * @param type HOST类型，取值见HostType
     * @param url 要设置的URL
     */
    public void setHostUrl(int type, String url) {
    	if (mInited) {
    		// The full URL is written to the log.
    		Logger.d(8, TAG, "[setHostUrl] -> type = " + type + ", url = " + url);
    		synchronized (mSyncObject) {
    			if (mInited) nativeSetHostUrl(type, url);
    		}
    	} else {
    		Logger.e(TAG, "[setHostUrl] -> Uninitialized!");
    	}
    }
    
    /**
     * 获取在线host_url。<br>
     * @param type HOST类型，取值见HostType
     * @return Host_URL地址，为空时返回null
     */
    public String getHostUrl(int type) {
    	if (mInited) {
    		String url = null;
    		synchronized (mSyncObject) {
    			if (mInited) url = nativeGetHostUrl(type);
    		}
    		// A null or an empty string from native code both become null, so callers need only
    		// one check. For example, native "" yields null.
    		if ((null == url) || TextUtils.isEmpty(url)) {
    			url = null;
    		}
    		Logger.d(8, TAG, "[getHostUrl] -> type = " + type + ", url = " + url);
    		return url;
    	} else {
    		Logger.e(TAG, "[getHostUrl] -> Uninitialized!");
    		return null;
    	}
    }
    
    /**
     * 获取在线host_url的默认值。<br>
     * @param type HOST类型，取值见HostType
     * @return Host_URL的默认值，为空时返回null
     */
    public String getDefaultHostUrl(int type) {
    	if (mInited) {
    		String url = null;
    		synchronized (mSyncObject) {
    			if (mInited) url = nativeGetDefaultHostUrl(type);
    		}
    		// Same normalization as getHostUrl: an empty default URL is reported as null.
    		if ((null == url) || TextUtils.isEmpty(url)) {
    			url = null;
    		}
    		Logger.d(8, TAG, "[getDefaultHostUrl] -> type = " + type + ", url = " + url);
    		return url;
    	} else {
    		Logger.e(TAG, "[getDefaultHostUrl] -> Uninitialized!");
    		return null;
    	}
    }
    
    /**
     * 设置为离线模式或在线模式。<br>
     * @param mode 取值见PoiQuery.Mode
     */
    public void setMode(int mode) {
        if (mInited) {
            Logger.d(8, TAG, "[setMode] -> mode = " + mode);
            synchronized (mSyncObject) {
                if (mInited) nativeSetMode(mode);
            }
        } else {
            Logger.e(TAG, "[setMode] -> Uninitialized!");
        }
    }

    /**
     * 获取当前是离线模式还是在线模式。<br>
     * @return 取值见PoiQuery.Mode，未初始化时返回0
     */
    public int getMode() {
        if (mInited) {
            // This initial value is overwritten by nativeGetMode unless cleanup ran while this call
            // waited for the lock. When uninitialized the method returns Mode.online, which is 0 as
            // the javadoc says.
            int mode = Mode.online;
            synchronized (mSyncObject) {
                if (mInited) mode = nativeGetMode();
            }
            Logger.d(8, TAG, "[getMode] -> mode = " + mode);
            return mode;
        } else {
            Logger.e(TAG, "[getMode] -> Uninitialized!");
            return Mode.online;
        }
    }

    /**
     * 获取上一次查询后的搜索结果是否还有下一页。<br>
     * @return #(boolean#)
     */
    public boolean hasNextPage() {
        if (mInited) {
            boolean flag = false;
            synchronized (mSyncObject) {
                // false is returned both when uninitialized and when cleanup ran while this call
                // waited for the lock.
                if (mInited) flag = nativeHasNextPage();
            }
            Logger.d(8, TAG, "[hasNextPage] -> " + flag);
            return flag;
        } else {
            Logger.e(TAG, "[hasNextPage] -> Uninitialized!");
            return false;
        }
    }

    /**
     * 加载下一页。<br>
     * @param data 用户数据
     */
    public void loadNextPage(Object data) {
        if (mInited) {
            Logger.d(8, TAG, "[loadNextPage]");
            synchronized (mSyncObject) {
                // data is passed through unchanged, and nothing is returned. Whether a page
                // actually loaded is not reported by this method.
                if (mInited) nativeLoadNextPage(data);
            }
        } else {
            Logger.e(TAG, "[loadNextPage] -> Uninitialized!");
        }
    }

    /**
     * 加载上一页。<br>
     * @param data 用户数据
     */
    public void loadPreviousPage(Object data) {
        if (mInited) {
            Logger.d(8, TAG, "[loadPreviousPage]");
            synchronized (mSyncObject) {
                // Forwards to nativeLoadPreviousePage, the name under which this native function
                // is declared and bound.
                if (mInited) nativeLoadPreviousePage(data);
            }
        } else {
            Logger.e(TAG, "[loadPreviousPage] -> Uninitialized!");
        }
    }

    /**
     * 获取当前页第一条记录的索引。<br>
     * @return #(int#)
     */
    public int getCurrentPageFirstResultIndex() {
        if (mInited) {
            // A default of 0 cannot be told apart from a real first index of 0, so check isInited
            // when that distinction matters. The same holds for the other index getters.
            int index = 0;
            synchronized (mSyncObject) {
                if (mInited) index = nativeGetCurrentPageFirstResultIndex();
            }
            Logger.d(8, TAG, "[getCurrentPageFirstResultIndex] -> " + index);
            return index;
        } else {
            Logger.e(TAG, "[getCurrentPageFirstResultIndex] -> Uninitialized!");
            return 0;
        }
    }

    /**
     * 获取当前页最后条记录的索引。<br>
     * @return #(int#)
     */
    public int getCurrentPageLastResultIndex() {
        if (mInited) {
            int index = 0;
            synchronized (mSyncObject) {
                if (mInited) index = nativeGetCurrentPageLastResultIndex();
            }
            Logger.d(8, TAG, "[getCurrentPageLastResultIndex] -> " + index);
            return index;
        } else {
            Logger.e(TAG, "[getCurrentPageLastResultIndex] -> Uninitialized!");
            return 0;
        }
    }

    /**
     * 获取当前页索引。<br>
     * @return #(int#)
     */
    public int getCurrentPageIndex() {
        if (mInited) {
            int index = 0;
            synchronized (mSyncObject) {
                if (mInited) index = nativeGetCurrentPageIndex();
            }
            Logger.d(8, TAG, "[getCurrentPageIndex] -> " + index);
            return index;
        } else {
            Logger.e(TAG, "[getCurrentPageIndex] -> Uninitialized!");
            return 0;
        }
    }

    /**
     * 取消已发出的请求。<br>
     */
    public void cancel() {
        if (mInited) {
            Logger.d(8, TAG, "[cancel]");
            synchronized (mSyncObject) {
                if (mInited) nativeCancel();
            }
        } else {
            Logger.e(TAG, "[cancel] -> Uninitialized!");
        }
    }

    /**
     * 根据矢量图ID设置离线地图。<br>
     * @param id #(int 矢量图id#)
     * @return #(boolean 是否设置成功#)
     */
    public boolean setWmrId(int id) {
        if (mInited) {
            boolean isSucc = false;
            synchronized (mSyncObject) {
                // false means either that the native call reported failure or that it was skipped
                // because cleanup intervened.
                if (mInited) isSucc = nativeSetWmrId(id);
            }
            Logger.d(TAG, "[setWmrId] -> id = " + id + ", set " + isSucc);
            return isSucc;
        } else {
            Logger.e(TAG, "[setWmrId] -> Uninitialized!");
            return false;
        }
    }

    /**
     * 获取矢量图id。 <br>
     * @return 矢量图id，未初始化时返回-1
     */
    public int getWmrId() {
        if (mInited) {
            // -1 marks the uninitialized case, as the javadoc states, and is also what is returned
            // if cleanup ran while waiting.
            int id = -1;
            synchronized (mSyncObject) {
                if (mInited) id = nativeGetWmrId();
            }
            Logger.d(8, TAG, "[getWmrId] -> " + id);
            return id;
        } else {
            Logger.e(TAG, "[setWmrId] -> Uninitialized!");
            return -1;
        }
    }
    
    /**
     * 设置离线搜索的地图区域。<br>
     * @param region 区域编号
     * @return #(boolean 是否设置成功#)
     */
    public boolean setRegion(String region) {
        if (mInited) {
        	boolean ret = false;
            synchronized (mSyncObject) {
            	// The region string is passed unchanged; false is returned if the native side
            	// rejects it or the call was skipped.
            	if (mInited) ret = nativeSetRegion(region);
            }
            Logger.d(8, TAG, "[setRegion] -> region = " + region + ", " + ret);
            return ret;
        } else {
            Logger.e(TAG, "[setRegion] -> Uninitialized!");
            return false;
        }
    }
    
    /**
     * 设置全国图。<br>
     */
    public void setWmrNationWide() {
        if (mInited) {
            Logger.d(8, TAG, "[setWmrNationWide]");
            synchronized (mSyncObject) {
            	if (mInited) nativeSetWmrNationWide();
            }
        } else {
            Logger.e(TAG, "[setWmrNationWide] -> Uninitialized!");
        }
    }
    
    /**
     * 对输入的关键字进行分类。<br>
     * @param keyword 要分类的关键字
     * @param fuzzyResult 模糊结果
     * @return 取值见PoiQuery.KeywordType，未初始化时返回KeywordType.normal
     */
    public int classifyKeyword(String keyword, Object fuzzyResult) {
        if (mInited) {
            int type = KeywordType.normal;
            synchronized (mSyncObject) {
                // fuzzyResult is handed to native code as a plain Object; this method does not
                // read it afterwards.
                if (mInited) type = nativeClassifyKeyword(keyword, fuzzyResult);
            }
            Logger.d(8, TAG, "[classifyKeyword] -> keyword = " + keyword + ", type = " + type);
            return type;
        } else {
            Logger.e(TAG, "[classifyKeyword] -> Uninitialized!");
            return KeywordType.normal;
        }
    }

    /**
     * 按关键字搜索。<br>
     * @param keyword 要搜索的关键字
     * @param center 中心点，可以为null
     * @param userData 用户数据
     */
    public void queryByKeyword(String keyword, Point center, Object userData) {
        if (mInited) {
            Logger.d(8, TAG, "[queryByKeyword] -> keyword = " + keyword);
            synchronized (mSyncObject) {
                if (!mInited) {
                	// cleanup ran while this call waited for the lock
                } else if (center == null) {
                	nativeQueryByKeywordWithoutCenter(keyword, userData);
                } else {
                	nativeQueryByKeyword(keyword, center.x, center.y, userData);
                }
            }
        } else {
            Logger.e(TAG, "[queryByKeyword] -> Uninitialized!");
        }
    }

    /**
     * 按关键字搜索周边POI。<br>
     * @param keyword 要搜索的关键字
     * @param center 中心点
     * @param userData 用户数据
     */
    public void queryNearbyKeyword(String keyword, Point center, Object userData) {
        if (mInited) {
            // center.toString() runs before the lock is taken, so unlike queryByKeyword this
            // method requires a non-null center and throws NullPointerException otherwise. The
            // same precondition applies to the other center-based queries below.
            Logger.d(8, TAG, "[queryNearbyKeyword] -> keyword = " + keyword + ", center is " + center.toString());
            synchronized (mSyncObject) {
            	if (mInited) nativeQueryNearbyKeyword(keyword, center.x, center.y, userData);
            }
        } else {
            Logger.e(TAG, "[queryNearbyKeyword] -> Uninitialized!");
        }
    }
    
    /**
     * 按类型搜索周边POI。<br>
     * @param center 中心点
     * @param type 类型
     * @param userData 用户数据
     */
    public void queryNearby(Point center, int type, Object userData) {
        if (mInited) {
            // center must be non-null; type is forwarded as the native query's type argument.
            Logger.d(8, TAG, "[queryNearby] -> center is " + center.toString() + ", type = " + type);
            synchronized (mSyncObject) {
            	if (mInited) nativeQueryNearby(center.x, center.y, type, userData);
            }
        } else {
            Logger.e(TAG, "[queryNearby] -> Uninitialized!");
        }
    }
    
    /**
     * 根据首字母进行搜索。<br>
     * @param initial 首字母
     * @param center 中心点
     * @param userData 用户数据
     */
    public void queryByInitial(String initial, Point center, Object userData) {
        if (mInited) {
            // center must be non-null because it is dereferenced in this log line.
            Logger.d(8, TAG, "[queryByInitial] -> center is " + center.toString() + ", initial = " + initial);
            synchronized (mSyncObject) {
            	if (mInited) nativeQueryByInitial(initial, center.x, center.y, userData);
            }
        } else {
            Logger.e(TAG, "[queryByInitial] -> Uninitialized!");
        }
    }

    /**
     * 根据门址进行搜索。<br>
     * @param keyword 要搜索的关键字
     * @param center 中心点
     * @param userData 用户数据
     */
    public void queryByAddress(String keyword, Point center, Object userData) {
        if (mInited) {
            Logger.d(8, TAG, "[queryByAddress] -> center is " + center.toString() + ", keyword = " + keyword);
            synchronized (mSyncObject) {
            	if (mInited) nativeQueryByAddress(keyword, center.x, center.y, userData);
            }
        } else {
            Logger.e(TAG, "[queryByAddress] -> Uninitialized!");
        }
    }

    /**
     * 搜索交叉路口。<br>
     * @param keyword 要搜索的关键字
     * @param center 中心点
     * @param userData 用户数据
     */
    public void queryCrossRoads(String keyword, Point center, Object userData) {
        if (mInited) {
            Logger.d(8, TAG, "[queryCrossRoads] -> center is " + center.toString() + ", keyword = " + keyword);
            synchronized (mSyncObject) {
            	// nativeQueryCrossRoads returns a boolean, which this void method discards, so
            	// callers receive no success flag.
            	if (mInited) nativeQueryCrossRoads(keyword, center.x, center.y, userData);
            }
        } else {
            Logger.e(TAG, "[queryCrossRoads] -> Uninitialized!");
        }
    }

    /**
     * 搜索公交站。<br>
     * @param keyword 要搜索的关键字
     * @param center 中心点
     * @param userData 用户数据
     */
    public void queryBusStations(String keyword, Point center, Object userData) {
        if (mInited) {
            Logger.d(8, TAG, "[queryBusStations] -> center is " + center.toString() + ", keyword = " + keyword);
            synchronized (mSyncObject) {
            	// As with queryCrossRoads, the boolean returned by nativeQueryBusStations is not
            	// passed on.
            	if (mInited) nativeQueryBusStations(keyword, center.x, center.y, userData);
            }
        } else {
            Logger.e(TAG, "[queryBusStations] -> Uninitialized!");
        }
    }
    
    /**
     * 沿当前路线搜索POI。<br>
     * @param distanceToDest 搜索类型参数
     * @param pos 当前位置
     * @param userData 用户数据
     */
    public void queryByCurrrentRoute(int distanceToDest, Point pos, Object userData) {
        if (mInited) {
            // pos must be non-null. distanceToDest is labelled type in the log and is forwarded as
            // the first native argument.
            Logger.d(8, TAG, "[queryByCurrrentRoute] -> pos is " + pos.toString()
                    + ", type = " + distanceToDest);
            synchronized (mSyncObject) {
            	if (mInited) nativeQueryByRoute(distanceToDest, pos.x, pos.y, userData);
            }
        } else {
            Logger.e(TAG, "[queryByCurrrentRoute] -> Uninitialized!");
        }
    }

    /**
     *  清空搜索结果。<br>
     */
    public void clearResult() {
        if (mInited) {
            Logger.d(8, TAG, "[clearResult]");
            synchronized (mSyncObject) {
            	if (mInited) nativeClearResult();
            }
        } else {
            Logger.e(TAG, "[clearResult] -> Uninitialized!");
        }
    }

    /**
     * 获取最近一次搜索的结果总数。<br>
     * @return #(int 结果条数#)
     */
    public int getTotalResultNumber() {
        if (mInited) {
            int count = 0;
            synchronized (mSyncObject) {
                // Returns 0 when uninitialized or when cleanup intervened, the same value as an
                // empty result.
                if (mInited) count = nativeGetTotalResultNumber();
            }
            Logger.d(8, TAG, "[getTotalResultNumber] -> number = " + count);
            return count;
        } else {
            Logger.e(TAG, "[getTotalResultNumber] -> Uninitialized!");
            return 0;
        }
    }

    /**
     * 获取最近一次搜索的结果条数。<br>
     * @return #(int 结果条数#)
     */
    public int getResultNumber() {
        if (mInited) {
            int count = 0;
            synchronized (mSyncObject) {
                // Reads a different native counter from getTotalResultNumber; both default to 0.
                if (mInited) count = nativeGetResultNumber();
            }
            Logger.d(8, TAG, "[getResultNumber] -> number = " + count);
            return count;
        } else {
            Logger.e(TAG, "[getResultNumber] -> Uninitialized!");
            return 0;
        }
    }

    /**
     * 获取在线搜索的特殊结果。<br>
     * @return 特殊结果，名称为空时返回null
     */
    public PoiFavoriteInfo getOnlineSpecialResult() {
        if (mInited) {
            Logger.d(8, TAG, "[getOnlineSpecialResult]");
            PoiFavoriteInfo result = null;
            synchronized (mSyncObject) {
                if (mInited) result = nativeGetOnlineSpecialResult();
            }
            // When result is non-null, result.fav must also be non-null. A result whose fav.name
            // is "" is reported as null, the same as no result.
            if (result == null || TextUtils.isEmpty(result.fav.name)) {
            	return null;
            } else {
            	return result;
            }
        } else {
            Logger.e(TAG, "[getOnlineSpecialResult] -> Uninitialized!");
            return null;
        }
    }

    /**
     * 获取指定索引的搜索结果。<br>
     * @param index 结果索引号
     * @return #(com.ellaza.poiquery.PoiFavoriteInfo 指定result#)
     */
    public PoiFavoriteInfo getResultAsPoiFavoriteInfo(int index) {
        if (mInited) {
            Logger.d(8, TAG, "[getResultAsPoiFavoriteInfo] -> index = " + index);
            PoiFavoriteInfo poi = null;
            synchronized (mSyncObject) {
                // The native object is returned as is, with no check on its fields, unlike
                // getOnlineSpecialResult.
                if (mInited) poi = nativeGetResultAsPoiFavoriteInfo(index);
            }
            return poi;
        } else {
            Logger.e(TAG, "[getResultAsPoiFavoriteInfo] -> Uninitialized!");
            return null;
        }
    }

    /**
     * 获取沿途搜索结果在当前路线上的位置。<br>
     * @param index 结果索引号
     * @return 位置信息，无结果时返回null
     */
    public SideInfo getResultRoutePosition(int index) {
        if (mInited) {
            Logger.d(8, TAG, "[getResultRoutePosition] -> index = " + index);
            int[] result = null;
            synchronized (mSyncObject) {
                if (mInited) result = nativeGetResultRoutePosition(index);
            }
            // At least two ints are required; only the first two are used. For example, {5, 1}
            // becomes new SideInfo(5, 1), while {5} or null logs a warning and returns null.
            if ((null == result) || (result.length < 2)) {
            	Logger.w(TAG, "[getResultRoutePosition] -> Result is null!");
            	return null;
            }
            return new SideInfo(result[0], result[1]); 
        } else {
            Logger.e(TAG, "[getResultRoutePosition] -> Uninitialized!");
            return null;
        }
    }

    /**
     * 按距离对搜索结果排序。<br>
     */
    public void sortByDistance() {
        if (mInited) {
            Logger.d(8, TAG, "[sortByDistance]");
            synchronized (mSyncObject) {
                // Reorders the result set held by native code; nothing is returned.
                if (mInited) nativeSortByDistance();
            }
        } else {
            Logger.e(TAG, "[sortByDisntanc] -> Uninitialized!");
        }
    }

    /**
     * 按默认规则对搜索结果排序。<br>
     */
    public void sortByDefault() {
        if (mInited) {
            Logger.d(8, TAG, "[sortByDefault]");
            synchronized (mSyncObject) {
                if (mInited) nativeSortByDefault();
            }
        } else {
            Logger.e(TAG, "[sortByDefault] -> Uninitialized!");
        }
    }
    
    /**
     * 规则查询。<br>
     * @param input 输入字符串
     * @return 查询结果
     */
    public String getRwd(String input) {
        if (mInited) {
            String result = null;
            synchronized (mSyncObject) {
                // Unlike the host URL getters, an empty string from native code is returned as is,
                // not converted to null.
                if (mInited) result = nativeGetRwd(input);
            }
            Logger.d(8, TAG, "[getRwd] input is " + input + ", result is " + result);
            return result;
        } else {
            Logger.e(TAG, "[getRwd] -> Uninitialized!");
            return null;
        }
    }

    /**
     * All native entry points are static, so native state is per process. The Java wrappers
     * serialize access to it with mSyncObject.
     */
    private static native void nativeInit(int desiredMemorySize, int maxResultNumber, int searchRange, int mode, EventHandler callback, 
    		int pageSize, int maxOrthogonalDistance, int maxQueryDistance, String rulesFilePath);

    private static native void nativeCleanup();

    private static native void nativeSetCallback(EventHandler callback);
    
    private static native void nativeSetQueryParams(int type, int param);
    
    private static native void nativeSetHostUrl(int type, String url);
    
    private static native String nativeGetHostUrl(int type);
    
    private static native String nativeGetDefaultHostUrl(int type);
    
    private static native void nativeSetMode(int mode);

    private static native int nativeGetMode();

    private static native boolean nativeHasNextPage();

    private static native void nativeLoadNextPage(Object data);

    private static native void nativeLoadPreviousePage(Object data);

    private static native int nativeGetCurrentPageFirstResultIndex();

    private static native int nativeGetCurrentPageLastResultIndex();
    
    private static native int nativeGetCurrentPageIndex();

    private static native void nativeCancel();
    
    private static native boolean nativeSetWmrId(int id);
    
    private static native boolean nativeSetRegion(String region);
    
    private static native void nativeSetWmrNationWide();
    
    private static native int nativeGetWmrId();

    private static native int nativeClassifyKeyword(String keyword, Object fuzzyResult);
    
    private static native void nativeQueryByKeyword(String keyword, int x, int y, Object userData);
    
    private static native void nativeQueryByKeywordWithoutCenter(String keyword, Object userData);
    
    private static native void nativeQueryNearbyKeyword(String keyword, int x, int y, Object userData);
    
    private static native void nativeQueryNearby(int x, int y, int type, Object userData);
 
    private static native void nativeQueryByInitial(String initial, int x, int y, Object userData);
 
    private static native void nativeQueryByAddress(String keyword, int x, int y, Object userData);
    
    /**
     * Returns a boolean, but queryCrossRoads does not pass it on.
     */
    private static native boolean nativeQueryCrossRoads(String keyword, int x, int y, Object userData);
    
    private static native boolean nativeQueryBusStations(String keyword, int x, int y, Object userData);

    private static native void nativeQueryByRoute(int distanceToDest, int userPosX, int userPosY, Object userData);

    private static native void nativeClearResult();

    private static native int nativeGetTotalResultNumber();

    private static native int nativeGetResultNumber();

    private static native PoiFavoriteInfo nativeGetOnlineSpecialResult();

    private static native PoiFavoriteInfo nativeGetResultAsPoiFavoriteInfo(int index);

    /**
     * Expected to return at least two ints; getResultRoutePosition returns null for anything
     * shorter.
     */
    private static native int[] nativeGetResultRoutePosition(int index);
    
    private static native void nativeSortByDistance();

    private static native void nativeSortByDefault();

    private static native String nativeGetRwd(String input);
}

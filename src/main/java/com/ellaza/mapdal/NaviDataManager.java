/*
 * Wraps a native service that keeps a store of navigation data entities: it lists them, refreshes
 * the store, applies or deletes data and reports progress through events. All state is static, so
 * every instance, including the one from getInstance(), shares it. mInited gates nearly every
 * public call, and mListenerList is one list for all instances. init() must run first, on the main
 * thread, after NativeEnv is initialized; it gives native code one internal listener that forwards
 * each event to every registered listener. cleanup() empties that list and releases the native
 * side, so listeners must register again after the next init().
 */
package com.ellaza.mapdal;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Perform some basic operation on NaviData.<br/>
 */
public class NaviDataManager {
    private static final String TAG = "[NaviDataManager]";
    /* JNI DEFINE_BEGIN */
    public class Event {
        public static final int datastoreRefreshCancel = 0;
		public static final int datastoreRefreshed = 1;
		public static final int datastoreRefreshFailed = 2;
		public static final int dataEntitiesChanged = 3;
		public static final int applyStarted = 4;
		public static final int applyProgressChanged = 5;
		public static final int applySucceed = 6;
		public static final int applyFailed = 7;
    }
    
    public class ApplyErrorCode {
		public static final int noError = 0;
    	public static final int noTmpFile = 1;
		public static final int fileLengthError = 2;
		public static final int md5Error = 3;
		public static final int noTarget = 4;
		public static final int noSource = 5;
		public static final int openDestFailed = 6;
		public static final int attachPatchFailed = 7;
		public static final int commitTransactionFailed = 8;
		public static final int noOperationColumn = 9;
		public static final int copyTableFailed = 10;
		public static final int insertOrUpdateFailed = 11;
		public static final int deleteFailed = 12;
		public static final int tableNameError = 13;
    }
	/* JNI DEFINE_END */
	
	public static interface Listener {
		public void onNaviDataManagerEvent(int event, Object data);
	}
	
	/**
	 * Static, so init() and cleanup() on any instance change it for all; set to true only after
	 * nativeInit returns.
	 */
	static private boolean mInited = false;
	static private Listener mInternalListener = null;
	/**
	 * Created by the first constructor call and never replaced, so register, unregister, dispatch
	 * and cleanup can all lock this same object.
	 */
	static private ArrayList<Listener> mListenerList = null;
    private static native void nativeInit(Listener internalListener);
    private static native void nativeSetUrlBase(String urlBase);
    private static native String nativeGetUrlBase();
    private static native int nativeGetEntityNumber();
    private static native NaviDataEntity nativeGetEntityByIndex(int index);
    private static native NaviDataEntity nativeGetEntityByDataId(String dataId);
    private static native void nativeRefreshDataStore();
    private static native boolean nativeApplyDataById(String dataId);
    private static native boolean nativeApplyDataByIndex(int index);
    private static native void nativeSetPurchasedDataIds(String ids);
    private static native void nativeDeleteLocalDataByIndex(int index);
    private static native void nativeDeleteLocalDataById(String dataId);
    private static native void _nativeLoadDataStoreFromFile(String filePath);
	private static native void _nativeSetVersionLimit(int version);
	private static native int _nativeGetVersionLimit();
	private static native int _nativeGetProvinceId(String provinceName);
	private static native int _nativeGetTableId(String tableName);
	private static native Rect _nativeGetBoundingBox(int provinceId, int tableId);
    private static native void nativeCleanup();

	/**
	 * The holder class is initialized on the first getInstance() call, so the shared instance, and
	 * with it the listener list, is created lazily.
	 */
	private static class SingletonHolder{
		public final static NaviDataManager instance = new NaviDataManager();
	}
	/**
	 * The constructor is public, so other instances can exist, but they read and write the same
	 * static fields as the singleton.
	 */
	public NaviDataManager(){
	    // One list for all instances, so a later instance keeps the registered listeners.
	    if (mListenerList == null) {
	        mListenerList = new ArrayList<Listener>();
	    }
	}
	
	public static NaviDataManager getInstance() {
		return SingletonHolder.instance;
	}

    /**
     * Initiate the NaviDataManager class, all NaviCoreDataManager related operation will be active after this operation.<br/>
     * @throws Exception if NativeEnv is not initialized.
     */
	public void init() throws Exception {
		// The main-thread check runs before the NativeEnv check, so a call from another thread
		// fails there first.
		NativeEnv.enforceMainThread();
		
		if (!NativeEnv.isInited()) {
			throw new InitializationException("NativeEnv is not initialized, so that BusQuery cann't be initialized!");
		}
		if (!mInited) {
            // Every native event passes through this one object; it calls the registered listeners
            // in the order they were added.
            mInternalListener = new Listener() {
                @Override
                public void onNaviDataManagerEvent(int eventId, Object data) {
                    // Locks the same list that registerListener, unregisterListener and cleanup
                    // lock, and holds it while each listener runs.
                    synchronized (mListenerList) {
                        for(Iterator<Listener> iterator = mListenerList.iterator();iterator.hasNext();) {
                            Listener listener = iterator.next();
                            listener.onNaviDataManagerEvent(eventId, data);
                        }
                    }
                }
            };
			// mInited is set only after this returns, so if nativeInit throws, the flag stays
			// false and init() can be tried again.
			nativeInit(mInternalListener);
			mInited = true;
			Logger.d(TAG, "[init] -> invoked!");
        } else {
			Logger.e(TAG, "Has been initialized somewhere!");
		}
    }

    /**
     * Cleanup the NaviDataManager.<br/>
     * @see NaviDataManager
     */
    public void cleanup() {
        if (mInited) {
        	// The thread check applies only when initialized; an uninitialized call from any
        	// thread just logs.
        	NativeEnv.enforceMainThread();
            mInited = false;

            // The list is emptied before nativeCleanup, so any event the native side sends during
            // cleanup reaches no listener.
            synchronized (mListenerList) {
                mListenerList.clear();
            }
            nativeCleanup();
        } else {
            Logger.e(TAG, "[cleanup] -> Uninitialize!");
        }
    }

    /**
     * Test whether NaviDataManager is initialized or not.<br/>
     * @see NaviDataManager
     */
    public boolean isInited() {
        return mInited;
    }

    public void registerListener(Listener newListener) {
        // A listener passed in before init() is dropped with a log, not queued. ArrayList keeps
        // duplicates, so adding one listener twice delivers each event to it twice.
        if (mInited) {
            if (newListener != null) {
                synchronized (mListenerList) {
                    mListenerList.add(newListener);
                }
            } else {
                Logger.e(TAG, "[registerListener] -> Listener is null!");
            }
        } else {
            Logger.e(TAG, "[registerListener] -> Uninitialized!");
        }
    }

    public void unregisterListener(Listener oldListener) {
        if (mInited) {
            if (oldListener != null) {
                synchronized (mListenerList) {
                    // remove() drops only the first matching entry, so a listener added twice
                    // needs two calls.
                    mListenerList.remove(oldListener);
                }
            } else {
                Logger.e(TAG, "[unregisterListener] -> Listener is null!");
            }
        } else {
            Logger.e(TAG, "[unregisterListener] -> Uninitialized!");
        }
    }

    /**
     * Set the base url of NaviDataManager.<br/>
     * @param urlBase
     */
    public void setUrlBase(String urlBase) {
		NativeEnv.enforceMainThread();
        if (mInited) {
            nativeSetUrlBase(urlBase);
        } else {
            Logger.e(TAG, "[setBaseUrl] -> Uninitialized!");
        }
    }
    public String getUrlBase() {
        if (mInited) {
            // Returns null when uninitialized, which callers cannot tell apart from a null that
            // the native side returns.
            return nativeGetUrlBase();
        } else {
            Logger.e(TAG, "[getBaseUrl] -> Uninitialized!");
        }
        return null;
    }
    
    /**
     * Get the number of entities in the NaviDataStore.
     * @return the number, or -1 if uninitialized.
     * 
     * @see NaviDataEntity
     */
    public int getEntityNumber() {
        if (mInited) {
            return nativeGetEntityNumber();
        } else {
            Logger.e(TAG, "[getEntityNumber] -> Uninitialized!");
            // -1 is distinct from 0, so callers can tell "uninitialized" from "empty store".
            return -1;
        }
    }
    
    /**
     * Get NaviDataEntity by a position index
     * @param index - the position index of the NaviDataEntity at NaviDatastore.
     * @return
     * 
     * @see NaviDataEntity
     */
    public NaviDataEntity getEntityByIndex(int index) {
        if (mInited) {
            NaviDataEntity entity = nativeGetEntityByIndex(index);
            // A miss comes back as an entity object, not as null; it counts as not found only when
            // both name and dataId are null. If just one of them is null, the entity is returned
            // as it is.
            if (entity.name == null && entity.dataId == null) {
                entity = null;
            }
            
            return entity;
        } else {
            Logger.e(TAG, "[getEntityByIndex] -> Uninitialized!");
            return null;
        }
    }
    
    /**
     * Get NaviDataStore Entity by dataId.<br/>
     * @return
     * 
     * @see NaviDataEntity
     */
    public NaviDataEntity getEntityByDataId(String dataId) {
        if (mInited) {
            NaviDataEntity entity = nativeGetEntityByDataId(dataId);
            // Uses the same not-found rule as getEntityByIndex: an entity with both name and
            // dataId null becomes null.
            if (entity.name == null && entity.dataId == null) {
                entity = null;
            }
            
            return entity;
        } else {
            Logger.e(TAG, "[getEntityByDataId] -> Uninitialized!");
            return null;
        }
    }
  
    /**
     * Refresh the NaviDataStore.<br/>
     * 
     * @see NaviDataEntity
     */
    public void refreshDataStore() {
		NativeEnv.enforceMainThread();
        if (mInited) {
            nativeRefreshDataStore();
        } else {
            Logger.e(TAG, "[refreshDataStore] -> Uninitialized!");
        }
    }
  
    /**
     * Apply a data by dataId.<br/>
     * @param   entity
     * @return
     * 
     * @see NaviDataEntity
     */
    public boolean applyData(NaviDataEntity entity) {
		NativeEnv.enforceMainThread();
        if (mInited) {
            // Only entity.dataId reaches native code. A null entity throws NullPointerException
            // here, but only once initialized, since the uninitialized branch never reads it.
            return nativeApplyDataById(entity.dataId);
        } else {
            Logger.e(TAG, "[applyData] -> Uninitialized!");
            return false;
        }
    }
    
    /**
     * Apply a data by index.<br/>
     * @param   index
     * @return
     * 
     * @see NaviDataEntity
     */
    public boolean applyDataByIndex(int index) {
		NativeEnv.enforceMainThread();
        if (mInited) {
            // index uses the same positions as getEntityByIndex, from 0 up to getEntityNumber()
            // minus 1.
            return nativeApplyDataByIndex(index);
        } else {
            Logger.e(TAG, "[applyDataByIndex] -> Uninitialized!");
            return false;
        }
    }
  
  
    /**
     * Set the ids of the purchased data.<br/>
     * @param   ids
     * 
     * @see NaviDataEntity
     */
    public void setPurchasedDataIds(String ids) {
		NativeEnv.enforceMainThread();
        if (mInited) {
            nativeSetPurchasedDataIds(ids);
        } else {
            Logger.e(TAG, "[setPurchasedDataIds] -> Uninitialized!");
        }
    }
  
  
    /**
     * Delete a data by dataId.<br/>
     * @param   entity
     * 
     * @see NaviDataEntity
     */
    public void deleteLocalData(NaviDataEntity entity) {
        // Unlike deleteLocalDataByIndex, this path makes no main-thread check; it only checks
        // mInited and passes entity.dataId to native code.
        if (mInited) {
            nativeDeleteLocalDataById(entity.dataId);
        } else {
            Logger.e(TAG, "[deleteLocalData] -> Uninitialized!");
        }
    }
    
    public void deleteLocalDataByIndex(int index) {
		NativeEnv.enforceMainThread();
    	if(mInited) {
    		nativeDeleteLocalDataByIndex(index);
    	} else {
            Logger.e(TAG, "[deleteLocalData] -> Uninitialized!");
    	}
    }
    
    
	/**
	 * This and the other underscore methods below skip both the mInited check and the main-thread
	 * check and call native code directly.
	 */
	public void _loadDataStoreFromFile(String path) {
		_nativeLoadDataStoreFromFile(path);
	}
	     
	public void _setVersionLimit(int version) {
		_nativeSetVersionLimit(version);
	}
	
	public int _getVersionLimit() {
		return _nativeGetVersionLimit();
	}
	
	public int _getProvinceId(String provinceName) {
		return _nativeGetProvinceId(provinceName);
	}
	
	public int _getTableId(String tableName) {
		return _nativeGetTableId(tableName);
	}

	public Rect _getBoundingBox(int provinceId, int tableId) {
		return _nativeGetBoundingBox(provinceId, tableId);
	}
}

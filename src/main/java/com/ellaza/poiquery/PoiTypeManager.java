/*
 * Exposes one shared instance whose methods forward to static native calls over POI types
 * addressed by int ids, and logs each call's input and result at level 8. Callers reach the types
 * through root, first-child, next-sibling and parent ids, and can look up names, objects, counts
 * and indexes. No state is kept in Java: each call only passes its arguments to native code and
 * returns the native result.
 */
package com.ellaza.poiquery;

import com.ellaza.mapdal.Logger;

public class PoiTypeManager {
    private static final String TAG = "[PoiTypeManager]";

    public static final int ALL_TYPES = 1;

    /**
     * The holder idiom builds the instance on the first getInstance call, and the JVM's class
     * initialization makes that creation thread-safe without locking.
     */
    private static class SingletonHolder {
        public static final PoiTypeManager instance = new PoiTypeManager();
    }

    private static native int nativeGetRoot();

    private static native int nativeGetFirstChild(int id);

    private static native int nativeGetNextSibling(int id);

    private static native int nativeGetParent(int id);

    private static native String nativeGetTypeName(int id);

    private static native PoiType nativeGetObjectById(int id);

    private static native int nativeGetObjectNumber();

    private static native int[] nativeGetNaviInfoIds(int id, int num, boolean fuzzy);

    private static native int[] nativeExcludeTypeCode(int[] sourceArray, int exclude);

    private static native int nativeGetIndexByName(String name);

    private static native int nativeGetKeyQueryTypeRoot();

    private static native int nativeGetIndexByType(int type);

    /**
     * The private constructor leaves the holder as the only place that creates an instance.
     */
    private PoiTypeManager() {
    }

    public static PoiTypeManager getInstance() {
        return SingletonHolder.instance;
    }

    public int getRoot() {
        int ret = nativeGetRoot();
        Logger.d(8, TAG, "[getRoot] -> " + ret);
        return ret;
    }

    public int getFirstChild(int id) {
        int ret = nativeGetFirstChild(id);
        Logger.d(8, TAG, "[getFirstChild] -> id = " + id + ", childId = " + ret);
        return ret;
    }

    public int getNextSibling(int id) {
        int ret = nativeGetNextSibling(id);
        Logger.d(8, TAG, "[getNextSibling] -> id = " + id + ", nextSiblingId = " + ret);
        return ret;
    }

    public int getParent(int id) {
        int ret = nativeGetParent(id);
        Logger.d(8, TAG, "[getParent] -> id = " + id + ", parentId = " + ret);
        return ret;
    }

    public String getTypeName(int id) {
        String ret = nativeGetTypeName(id);
        Logger.d(8, TAG, "[getTypeName] -> typeCode = " + id + ", typeName = " + ret);
        return ret;
    }

    /**
     * Unlike the other getters, this logs before the native call, so the returned PoiType never
     * appears in the log.
     */
    public PoiType getObjectById(int id) {
        Logger.d(8, TAG, "[getObjectById] -> id = " + id);
        return nativeGetObjectById(id);
    }

    public int getObjectNumber() {
        int ret = nativeGetObjectNumber();
        Logger.d(8, TAG, "[getObjectNumber] -> " + ret);
        return ret;
    }

    /**
     * The log labels the id as index and fuzzy as includeTrivial, but all three values go to
     * native code unchanged.
     */
    public int[] getNaviInfoIds(int id, int num, boolean fuzzy) {
        Logger.d(8, TAG, "[getNaviInfoIds] -> index = " + id
                + ", maxNum = " + num + ", includeTrivial = " + fuzzy);
        return nativeGetNaviInfoIds(id, num, fuzzy);
    }

    /**
     * The source array and exclude value go to native code as given, and the native result is
     * returned directly.
     */
    public int[] excludeTypeCode(int[] sourceArray, int exclude) {
        Logger.d(8, TAG, "[excludeTypeCode]");
        return nativeExcludeTypeCode(sourceArray, exclude);
    }

    public int getIndexByName(String name) {
        int ret = nativeGetIndexByName(name);
        // The empty-string join puts the result right after the name with no separator, so name
        // "x" with result 5 logs "x5".
        Logger.d(8, TAG, "[getIndexByName] -> name = " + name
                + "" + ret);
        return ret;
    }

    public int getKeyQueryTypeRoot() {
        int ret = nativeGetKeyQueryTypeRoot();
        Logger.d(8, TAG, "[getKeyQueryTypeRoot] -> " + ret);
        return ret;
    }

    public int getIndexByType(int type) {
        int ret = nativeGetIndexByType(type);
        // As in getIndexByName, type and result run together in the log, so type 3 with result 7
        // logs "37".
        Logger.d(8, TAG, "[getIndexByType] -> type = " + type
                + "" + ret);
        return ret;
    }
}

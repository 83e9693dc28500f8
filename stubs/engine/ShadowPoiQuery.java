/* Stand-in for the native engine's part of com.ellaza.poiquery.PoiQuery (its native methods): searches the POIs of stubs/poi_data.txt, pages and sorts the result, fires the callback. */
package engine;

import com.ellaza.poiquery.PoiFavoriteInfo;
import com.ellaza.poiquery.PoiQuery;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

@Implements(value = com.ellaza.poiquery.PoiQuery.class, isInAndroidSdk = false)
public class ShadowPoiQuery {
    /** Type codes of bus stations and cross roads in stubs/poi_data.txt. */
    private static final int BUS_STATION = 2003, CROSS_ROAD = 2004;
    private static PoiQuery.EventHandler callback;
    private static int maxResultNumber, searchRange, mode, pageSize, wmrId;
    private static String region;
    private static final Map<Integer, Integer> params = new HashMap<>();
    private static final Map<Integer, String> hostUrls = new HashMap<>();
    /** The last query's matches in data order, and in the order now shown. */
    private static List<PoiData.Poi> matched = new ArrayList<>(), result = new ArrayList<>();
    private static Integer centerX, centerY;
    private static int page;

    @Implementation
    protected static void nativeInit(int desiredMemorySize, int maxResult, int range, int initMode,
            PoiQuery.EventHandler handler, int size, int maxOrthogonalDistance, int maxQueryDistance,
            String rulesFilePath) {
        reset();
        maxResultNumber = maxResult;
        searchRange = range;
        mode = initMode;
        callback = handler;
        pageSize = size;
    }

    @Implementation
    protected static void nativeCleanup() {
        reset();
    }

    @Resetter
    public static void reset() {
        callback = null;
        maxResultNumber = searchRange = mode = pageSize = wmrId = page = 0;
        region = null;
        params.clear();
        hostUrls.clear();
        matched = new ArrayList<>();
        result = new ArrayList<>();
        centerX = centerY = null;
    }

    @Implementation
    protected static void nativeSetCallback(PoiQuery.EventHandler handler) {
        callback = handler;
    }

    /** Stores every value; the page size, maximum result number and offline range also take effect. */
    @Implementation
    protected static void nativeSetQueryParams(int type, int value) {
        params.put(type, value);
        if (type == PoiQuery.PoiQueryParamsType.pageSize) {
            pageSize = value;
        } else if (type == PoiQuery.PoiQueryParamsType.offlineMaxResultNumber) {
            maxResultNumber = value;
        } else if (type == PoiQuery.PoiQueryParamsType.offlineRange) {
            searchRange = value;
        }
    }

    @Implementation
    protected static void nativeSetHostUrl(int type, String url) {
        hostUrls.put(type, url);
    }

    @Implementation
    protected static String nativeGetHostUrl(int type) {
        return hostUrls.get(type);
    }

    @Implementation
    protected static void nativeSetMode(int m) {
        mode = m;
    }

    @Implementation
    protected static int nativeGetMode() {
        return mode;
    }

    @Implementation
    protected static boolean nativeSetWmrId(int id) {
        wmrId = id;
        return true;
    }

    @Implementation
    protected static int nativeGetWmrId() {
        return wmrId;
    }

    @Implementation
    protected static boolean nativeSetRegion(String r) {
        region = r;
        return r != null && !r.isEmpty();
    }

    private static int size() {
        return pageSize > 0 ? pageSize : Math.max(result.size(), 1);
    }

    @Implementation
    protected static boolean nativeHasNextPage() {
        return (page + 1) * size() < result.size();
    }

    @Implementation
    protected static void nativeLoadNextPage(Object data) {
        boolean ok = nativeHasNextPage();
        page += ok ? 1 : 0;
        fire(ok ? PoiQuery.Event.pageLoaded : PoiQuery.Event.pageFailed,
                ok ? PoiQuery.Error.none : PoiQuery.Error.noResult, data);
    }

    @Implementation
    protected static void nativeLoadPreviousePage(Object data) {
        boolean ok = page > 0;
        page -= ok ? 1 : 0;
        fire(ok ? PoiQuery.Event.pageLoaded : PoiQuery.Event.pageFailed,
                ok ? PoiQuery.Error.none : PoiQuery.Error.noResult, data);
    }

    @Implementation
    protected static int nativeGetCurrentPageFirstResultIndex() {
        return page * size();
    }

    @Implementation
    protected static int nativeGetCurrentPageLastResultIndex() {
        return Math.min((page + 1) * size(), result.size()) - 1;
    }

    @Implementation
    protected static int nativeGetCurrentPageIndex() {
        return page;
    }

    private static boolean has(String text, String keyword) {
        return keyword != null && !keyword.isEmpty() && text.contains(keyword);
    }

    private static boolean near(PoiData.Poi p, int x, int y) {
        return PoiData.distance(p.x, p.y, x, y) <= searchRange;
    }

    /** Runs one query: keeps the matches as the result, then reports start and succ, or failed. */
    private static void query(Integer x, Integer y, Predicate<PoiData.Poi> rule, Object userData) {
        centerX = x;
        centerY = y;
        page = 0;
        matched = new ArrayList<>();
        if (ShadowWorldManager.loaded) {
            for (PoiData.Poi p : PoiData.POIS) {
                if (rule.test(p) && (maxResultNumber <= 0 || matched.size() < maxResultNumber)) {
                    matched.add(p);
                }
            }
        }
        result = new ArrayList<>(matched);
        fire(PoiQuery.Event.start, PoiQuery.Error.none, userData);
        if (!ShadowWorldManager.loaded) {
            fire(PoiQuery.Event.failed, PoiQuery.Error.noData, userData);
        } else if (result.isEmpty()) {
            fire(PoiQuery.Event.failed, PoiQuery.Error.noResult, userData);
        } else {
            fire(PoiQuery.Event.succ, PoiQuery.Error.none, userData);
        }
    }

    private static void fire(int what, int extra, Object data) {
        if (callback != null) {
            callback.onPoiQuery(what, extra, data);
        }
    }

    @Implementation
    protected static void nativeQueryByKeyword(String keyword, int x, int y, Object userData) {
        query(x, y, p -> has(p.name, keyword) || has(p.address, keyword), userData);
    }

    @Implementation
    protected static void nativeQueryByKeywordWithoutCenter(String keyword, Object userData) {
        query(null, null, p -> has(p.name, keyword) || has(p.address, keyword), userData);
    }

    @Implementation
    protected static void nativeQueryNearbyKeyword(String keyword, int x, int y, Object userData) {
        query(x, y, p -> (has(p.name, keyword) || has(p.address, keyword)) && near(p, x, y), userData);
    }

    @Implementation
    protected static void nativeQueryNearby(int x, int y, int type, Object userData) {
        query(x, y, p -> PoiData.isOfType(p, type) && near(p, x, y), userData);
    }

    @Implementation
    protected static void nativeQueryByInitial(String initial, int x, int y, Object userData) {
        query(x, y, p -> initial != null && !initial.isEmpty()
                && p.initials.toUpperCase().startsWith(initial.toUpperCase()), userData);
    }

    @Implementation
    protected static void nativeQueryByAddress(String keyword, int x, int y, Object userData) {
        query(x, y, p -> has(p.address, keyword), userData);
    }

    /** Records of one kind (a type code of stubs/poi_data.txt) matching the keyword within the range. */
    private static boolean queryKind(int typeCode, String keyword, int x, int y, Object userData) {
        query(x, y, p -> p.typeCode == typeCode && (has(p.name, keyword) || has(p.address, keyword)) && near(p, x, y),
                userData);
        return !result.isEmpty();
    }

    @Implementation
    protected static boolean nativeQueryCrossRoads(String keyword, int x, int y, Object userData) {
        return queryKind(CROSS_ROAD, keyword, x, y, userData);
    }

    @Implementation
    protected static boolean nativeQueryBusStations(String keyword, int x, int y, Object userData) {
        return queryKind(BUS_STATION, keyword, x, y, userData);
    }

    /** No route is being driven here, so there is nothing along it. */
    @Implementation
    protected static void nativeQueryByRoute(int distanceToDest, int userPosX, int userPosY, Object userData) {
        fire(PoiQuery.Event.start, PoiQuery.Error.none, userData);
        fire(PoiQuery.Event.failed, PoiQuery.Error.noData, userData);
    }

    @Implementation
    protected static void nativeClearResult() {
        matched = new ArrayList<>();
        result = new ArrayList<>();
        page = 0;
    }

    @Implementation
    protected static int nativeGetTotalResultNumber() {
        return result.size();
    }

    /** The number of results on the current page. */
    @Implementation
    protected static int nativeGetResultNumber() {
        return Math.max(nativeGetCurrentPageLastResultIndex() - nativeGetCurrentPageFirstResultIndex() + 1, 0);
    }

    /** Offline search has no special result: an empty one. */
    @Implementation
    protected static PoiFavoriteInfo nativeGetOnlineSpecialResult() {
        return new PoiFavoriteInfo();
    }

    @Implementation
    protected static PoiFavoriteInfo nativeGetResultAsPoiFavoriteInfo(int index) {
        if (index < 0 || index >= result.size()) {
            return null;
        }
        PoiData.Poi p = result.get(index);
        PoiFavoriteInfo info = new PoiFavoriteInfo();
        info.fav.type = p.typeCode;
        info.fav.pos.set(p.x, p.y);
        info.fav.displayPos.set(p.x, p.y);
        info.fav.name = p.name;
        info.fav.address = p.address;
        int t = PoiData.indexOfCode(p.typeCode);
        info.fav.typeName = t < 0 ? null : PoiData.TYPES.get(t).name;
        return info;
    }

    /** Orders the result by distance to the last query's center; a query without center keeps its order. */
    @Implementation
    protected static void nativeSortByDistance() {
        if (centerX != null) {
            result.sort(Comparator.comparingDouble(p -> PoiData.distance(p.x, p.y, centerX, centerY)));
        }
    }

    @Implementation
    protected static void nativeSortByDefault() {
        result = new ArrayList<>(matched);
    }
}

/* Stand-in for the native engine's offline data store (com.ellaza.mapdal.NaviDataManager's natives): entities read from stubs/navidata_store.txt, apply and delete change them and fire the listener's events. */
package engine;

import com.ellaza.mapdal.NativeEnv;
import com.ellaza.mapdal.NaviDataEntity;
import com.ellaza.mapdal.NaviDataManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Robolectric shadow that holds the data store as a static list of Rec lines read from the
 * navidata_store.txt resource; blank lines and lines starting with # are skipped, and each other
 * line is split on pipes into eleven fields. Entities are built by reflection and carry one
 * download when the entity is not local or has a newer version. Apply runs synchronously: it fires
 * the started, progress and succeeded events to the listener and records the version that NaviCore
 * reports. Delete only clears the local flag. All state is static, and nativeInit resets it.
 */
@Implements(value = NaviDataManager.class, isInAndroidSdk = false)
public class ShadowNaviDataManager {
    static final String STORE = "/navidata_store.txt";

    /** One line of the data file, changed by apply and delete. */
    static class Rec {
        String name, dataId, description, releaseNotes, releaseDate, newReleaseDate;
        int version, newVersion, size, vipSize;
        boolean local;
    }

    static NaviDataManager.Listener listener;
    static final List<Rec> store = new ArrayList<>();
    static final Set<String> purchased = new HashSet<>();
    static String urlBase;
    static int versionLimit;
    /** Version of the data last applied; NaviCore reports it. */
    static volatile int lastChangeVersion;

    static List<Rec> read(InputStream in) {
        List<Rec> out = new ArrayList<>();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            for (String line; (line = r.readLine()) != null; ) {
                if (line.trim().isEmpty() || line.startsWith("#")) continue;
                String[] f = line.split("\\|", -1);
                Rec e = new Rec();
                e.name = f[0]; e.dataId = f[1];
                e.version = Integer.parseInt(f[2]); e.newVersion = Integer.parseInt(f[3]);
                e.size = Integer.parseInt(f[4]); e.vipSize = Integer.parseInt(f[5]);
                e.description = f[6]; e.releaseNotes = f[7]; e.releaseDate = f[8]; e.newReleaseDate = f[9];
                e.local = "1".equals(f[10]);
                out.add(e);
            }
        } catch (java.io.IOException ex) {
            throw new IllegalStateException(ex);
        }
        return out;
    }

    static void fire(int event, Object data) {
        if (listener != null) listener.onNaviDataManagerEvent(event, data);
    }

    static Rec find(String dataId) {
        for (Rec e : store) if (e.dataId.equals(dataId)) return e;
        return null;
    }

    static Rec at(int index) {
        return index >= 0 && index < store.size() ? store.get(index) : null;
    }

    /** Builds the entity the way the engine does; a miss gives one with null name and dataId. */
    static NaviDataEntity entity(Rec e) {
        try {
            Constructor<?> c = widest(NaviDataEntity.class);
            c.setAccessible(true);
            if (e == null) {
                // An index or id that matches no line still returns an entity object, with null
                // name and dataId, rather than null.
                return (NaviDataEntity) c.newInstance(null, null, false, false, false, 0, null, null, null, 0, 0, 0, null, null, null, 0,
                        new NaviDataEntity.NaviDataDownload[0]);
            }
            boolean hasUpdate = e.local && e.version < e.newVersion;
            NaviDataEntity.NaviDataDownload[] downloads = new NaviDataEntity.NaviDataDownload[0];
            if (!e.local || hasUpdate) {
                Constructor<?> d = widest(NaviDataEntity.NaviDataDownload.class);
                d.setAccessible(true);
                downloads = new NaviDataEntity.NaviDataDownload[] {(NaviDataEntity.NaviDataDownload) d.newInstance(
                        (urlBase == null ? "" : urlBase) + "/" + e.dataId + "_" + e.newVersion + ".dat",
                        NativeEnv.getRootDirectory() + "/" + e.dataId + ".tmp", e.size)};
            }
            return (NaviDataEntity) c.newInstance(e.name, e.dataId, hasUpdate, purchased.contains(e.dataId), e.local, e.version,
                    e.description, e.releaseNotes, e.releaseDate, e.size, e.vipSize, e.newVersion, e.description, e.releaseNotes,
                    e.newReleaseDate, downloads.length == 0 ? 0 : e.size, downloads);
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** Applies synchronously: applyStarted, applyProgressChanged, applySucceed, each with the dataId. */
    static boolean apply(Rec e) {
        if (e == null) return false;
        fire(NaviDataManager.Event.applyStarted, e.dataId);
        fire(NaviDataManager.Event.applyProgressChanged, e.dataId);
        e.local = true;
        e.version = e.newVersion;
        lastChangeVersion = e.version;
        fire(NaviDataManager.Event.applySucceed, e.dataId);
        return true;
    }

    static void delete(Rec e) {
        if (e == null) return;
        e.local = false;
        fire(NaviDataManager.Event.dataEntitiesChanged, e.dataId);
    }

    @Implementation
    protected static void nativeInit(NaviDataManager.Listener internalListener) {
        listener = internalListener;
        purchased.clear();
        lastChangeVersion = 0;
        store.clear();
        store.addAll(read(ShadowNaviDataManager.class.getResourceAsStream(STORE)));
    }

    @Implementation
    protected static void nativeCleanup() {
        listener = null;
        store.clear();
    }

    @Implementation
    protected static void nativeSetUrlBase(String base) {
        urlBase = base;
    }

    @Implementation
    protected static String nativeGetUrlBase() {
        return urlBase;
    }

    @Implementation
    protected static int nativeGetEntityNumber() {
        return store.size();
    }

    /** The engine's constructor: the one with the most parameters (instrumentation may add others). */
    private static Constructor<?> widest(Class<?> type) {
        Constructor<?> widest = null;
        for (Constructor<?> c : type.getDeclaredConstructors()) {
            if (widest == null || c.getParameterCount() > widest.getParameterCount()) {
                widest = c;
            }
        }
        return widest;
    }

    @Implementation
    protected static NaviDataEntity nativeGetEntityByIndex(int index) {
        return entity(at(index));
    }

    @Implementation
    protected static NaviDataEntity nativeGetEntityByDataId(String dataId) {
        return entity(find(dataId));
    }

    /** Reads the store again; what is on the device (local flag and version) is kept. */
    @Implementation
    protected static void nativeRefreshDataStore() {
        List<Rec> fresh = read(ShadowNaviDataManager.class.getResourceAsStream(STORE));
        for (Rec e : fresh) {
            Rec old = find(e.dataId);
            if (old != null) {
                e.local = old.local;
                e.version = old.version;
            }
        }
        store.clear();
        store.addAll(fresh);
        fire(NaviDataManager.Event.datastoreRefreshed, null);
    }

    @Implementation
    protected static boolean nativeApplyDataById(String dataId) {
        return apply(find(dataId));
    }

    @Implementation
    protected static boolean nativeApplyDataByIndex(int index) {
        return apply(at(index));
    }

    /** ids separated by commas, semicolons or blanks. */
    @Implementation
    protected static void nativeSetPurchasedDataIds(String ids) {
        purchased.clear();
        if (ids != null) purchased.addAll(Arrays.asList(ids.trim().split("[,;\\s]+")));
    }

    @Implementation
    protected static void nativeDeleteLocalDataByIndex(int index) {
        delete(at(index));
    }

    @Implementation
    protected static void nativeDeleteLocalDataById(String dataId) {
        delete(find(dataId));
    }

    /** Replaces the store with the file's entities (same format as stubs/navidata_store.txt). */
    @Implementation
    protected static void _nativeLoadDataStoreFromFile(String filePath) {
        try {
            List<Rec> loaded = read(new FileInputStream(filePath));
            store.clear();
            store.addAll(loaded);
            fire(NaviDataManager.Event.dataEntitiesChanged, null);
        } catch (Exception ex) {
            fire(NaviDataManager.Event.datastoreRefreshFailed, null);
        }
    }

    @Implementation
    protected static void _nativeSetVersionLimit(int version) {
        versionLimit = version;
    }

    @Implementation
    protected static int _nativeGetVersionLimit() {
        return versionLimit;
    }
}

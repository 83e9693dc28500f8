/* Stand-in for the native engine's part of com.ellaza.poiquery.PoiTypeManager (its native methods): walks the type tree of stubs/poi_data.txt. */
package engine;

import com.ellaza.poiquery.PoiType;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;

@Implements(value = com.ellaza.poiquery.PoiTypeManager.class, isInAndroidSdk = false)
public class ShadowPoiTypeManager {
    private static final List<PoiData.Type> T = PoiData.TYPES;

    private static boolean valid(int id) {
        return id >= 0 && id < T.size();
    }

    @Implementation
    protected static int nativeGetRoot() {
        return nativeGetFirstChild(-1);
    }

    /** The first node (in data order) whose parent is id, or -1. */
    @Implementation
    protected static int nativeGetFirstChild(int id) {
        for (int i = 0; i < T.size(); i++) {
            if (T.get(i).parent == id) {
                return i;
            }
        }
        return -1;
    }

    @Implementation
    protected static int nativeGetNextSibling(int id) {
        if (!valid(id)) {
            return -1;
        }
        for (int i = id + 1; i < T.size(); i++) {
            if (T.get(i).parent == T.get(id).parent) {
                return i;
            }
        }
        return -1;
    }

    @Implementation
    protected static int nativeGetParent(int id) {
        return valid(id) ? T.get(id).parent : -1;
    }

    @Implementation
    protected static String nativeGetTypeName(int id) {
        return valid(id) ? T.get(id).name : null;
    }

    @Implementation
    protected static PoiType nativeGetObjectById(int id) {
        if (!valid(id)) {
            return null;
        }
        PoiType t = new PoiType();
        t.id = id;
        t.typeCode = T.get(id).typeCode;
        t.name = T.get(id).name;
        return t;
    }

    @Implementation
    protected static int nativeGetObjectNumber() {
        return T.size();
    }

    /** sourceArray without the entries equal to exclude. */
    @Implementation
    protected static int[] nativeExcludeTypeCode(int[] sourceArray, int exclude) {
        return sourceArray == null ? null
                : java.util.Arrays.stream(sourceArray).filter(c -> c != exclude).toArray();
    }

    @Implementation
    protected static int nativeGetIndexByName(String name) {
        for (int i = 0; i < T.size(); i++) {
            if (T.get(i).name.equals(name)) {
                return i;
            }
        }
        return -1;
    }

    @Implementation
    protected static int nativeGetIndexByType(int type) {
        return PoiData.indexOfCode(type);
    }
}

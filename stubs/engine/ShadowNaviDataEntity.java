/* Stand-in for the native engine's part of com.ellaza.mapdal.NaviDataEntity: the data licence check, which always refuses, and the disk space an apply needs. */
package engine;

import com.ellaza.mapdal.NaviDataEntity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = NaviDataEntity.class, isInAndroidSdk = false)
public class ShadowNaviDataEntity {
    /** No licence can be had here, so no data is ever authorised. */
    @Implementation
    protected static boolean nativeCheckDataAuth(String dataId) {
        return false;
    }

    /** The entity's size from the data store while it is not on the device or has a newer version, else 0. */
    @Implementation
    protected static long nativeGetDiskSpaceForApply(String dataId) {
        ShadowNaviDataManager.Rec e = ShadowNaviDataManager.find(dataId);
        return e != null && (!e.local || e.version < e.newVersion) ? e.size : 0;
    }
}

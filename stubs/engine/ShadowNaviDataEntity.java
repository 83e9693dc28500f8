/* Stand-in for the native engine's part of com.ellaza.mapdal.NaviDataEntity: the data licence check, which always refuses. */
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
}

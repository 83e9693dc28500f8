/* Stand-in for the native engine's part of com.ellaza.map.Annotation: creates and destroys its object record. */
package engine;

import com.ellaza.map.Annotation;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = Annotation.class, isInAndroidSdk = false)
public class ShadowAnnotation {

    @Implementation
    protected static long nativeCreate(int x, int y, int icon) {
        ShadowMark.Obj o = new ShadowMark.Obj();
        o.x = x;
        o.y = y;
        o.icon = icon;
        return ShadowMark.create(o);
    }

    @Implementation
    protected static void nativeDestroy(long annotation) {
        ShadowMark.OBJECTS.remove(annotation);
    }
}

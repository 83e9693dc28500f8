/* Stand-in for the native map renderer of com.ellaza.map.MapRenderer: a plain linear camera and its scale, stored view settings, ordered overlay and annotation lists, taps and custom icons; no drawing. */
package engine;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;

import com.ellaza.map.Annotation;
import com.ellaza.map.MapRenderer;
import com.ellaza.map.MapState;
import com.ellaza.map.Overlay;
import com.ellaza.map.Vector2DF;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

@Implements(value = MapRenderer.class, isInAndroidSdk = false)
public class ShadowMapRenderer {

    /** Zoom level at which one pixel is one world unit; each level halves the units per pixel. */
    static final float Z0 = 17;
    /** How far from an object, in pixels, a tap still hits it. */
    static final double TOUCH_PX = 16;
    static final Map<Long, R> RENDERERS = new ConcurrentHashMap<>();
    static final Map<Integer, Object> ICONS = new ConcurrentHashMap<>();
    static final AtomicInteger NEXT_ICON = new AtomicInteger(1);

    /** Camera: center in world units, zoom, angles, shifts and the viewport. */
    static class Cam implements Cloneable {
        double cx, cy;
        float zoom = 10, heading, elevation = 90, shift, shiftX, shiftY;
        Rect vp;

        double scale() { return Math.pow(2, Z0 - zoom); }

        float vcx() { return (vp.left + vp.right) / 2f; }

        float vcy() { return (vp.top + vp.bottom) / 2f; }

        /**
         * The stub's projection ignores heading, elevation and all view shifts. Screen and world
         * are related only by centre, viewport centre and scale, so rotating or tilting never
         * moves a projected point.
         */
        double[] toWorld(double sx, double sy) {
            return new double[] {cx + (sx - vcx()) * scale(), cy - (sy - vcy()) * scale()};
        }

        /** MapRenderer.CameraSetting bits of what differs from c. */
        int diff(Cam c) {
            return (cx != c.cx || cy != c.cy ? 0x01 : 0) | (zoom != c.zoom ? 0x82 : 0)
                    | (heading != c.heading ? 0x04 : 0) | (elevation != c.elevation ? 0x08 : 0)
                    | (!vp.equals(c.vp) ? 0x10 : 0)
                    | (shift != c.shift || shiftX != c.shiftX || shiftY != c.shiftY ? 0x20 : 0);
        }

        Cam copy() {
            try {
                Cam c = (Cam) clone();
                c.vp = new Rect(vp);
                return c;
            } catch (CloneNotSupportedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** One renderer. */
    static class R {
        Object listener;
        Cam cam = new Cam();
        Cam pending;
        boolean cameraEvents;
        float dpi = 1, zoomMin = 0, zoomMax = 20;
        String styleClass;
        int dataMode, touches, touchX, touchY;
        long selectedAnnotation, selectedOverlay;
        Rect bound;
        final Map<Integer, String> urls = new HashMap<>();
        final Map<String, Boolean> layers = new HashMap<>();
        final Map<String, Number> values = new HashMap<>();
        final List<Long> overlays = new ArrayList<>(), annotations = new ArrayList<>();
    }

    private static R r(long h) {
        R r = RENDERERS.get(h);
        if (r == null) throw new IllegalStateException("no renderer " + h);
        return r;
    }

    /** Calls the renderer's InternalListener method of that name, as the engine would. */
    static void call(R r, String name, Object... args) {
        for (Method m : r.listener.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                try {
                    m.setAccessible(true);
                    m.invoke(r.listener, args);
                } catch (InvocationTargetException e) {
                    if (e.getCause() instanceof Error) throw (Error) e.getCause();
                    throw new RuntimeException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
                return;
            }
        }
    }

    private static void fire(R r, int mask) {
        if (mask == 0) return;
        if (r.cameraEvents) call(r, "onCameraChanged", mask);
        call(r, "onNeedsDisplay");
    }

    /** Applies a camera change now, or to the pending camera between begin and commit. */
    private static void camera(long h, Consumer<Cam> change) {
        R r = r(h);
        Cam target = r.pending != null ? r.pending : r.cam;
        Cam before = target.copy();
        change.accept(target);
        target.zoom = Math.max(r.zoomMin, Math.min(r.zoomMax, target.zoom));
        if (r.pending == null) fire(r, target.diff(before));
    }

    /** Ground metres that one pixel spans east-west at the centre's latitude, measured as NaviCoreUtil's distanceF. */
    private static double metresPerPixel(Cam c) {
        int y = (int) Math.round(c.cy);
        return c.scale() * ShadowNaviCoreUtil.nativeDistanceF(0, y, 1, y);
    }

    private static float zoomOf(double scale) {
        return (float) (Z0 - Math.log(scale) / Math.log(2));
    }

    @Implementation
    protected static long nativeCreate(int viewportX, int viewportY, int viewportWidth, int viewportHeight,
            @ClassName("com.ellaza.map.MapRenderer$InternalListener") Object listener) {
        R r = new R();
        r.listener = listener;
        r.cam.vp = new Rect(viewportX, viewportY, viewportWidth, viewportHeight);
        long h = ShadowMark.NEXT.getAndIncrement();
        RENDERERS.put(h, r);
        return h;
    }

    @Implementation
    protected static void nativeDestroy(long h) {
        R r = RENDERERS.remove(h);
        if (r != null) {
            for (Long o : r.overlays) ShadowMark.OBJECTS.remove(o);
            for (Long o : r.annotations) ShadowMark.OBJECTS.remove(o);
        }
    }

    @Implementation
    protected static void nativeSetDataUrlPrefix(long h, int type, String urlPrefix) { r(h).urls.put(type, urlPrefix); }

    /**
     * callEventInTimer is ignored here. When camera events are on, onCameraChanged is called
     * synchronously inside whatever call changed the camera.
     */
    @Implementation
    protected static void nativeEnableCameraEvents(long h, boolean enable, boolean callEventInTimer) { r(h).cameraEvents = enable; }

    /** Reads no style (nothing is drawn): true for a readable file. */
    @Implementation
    protected static boolean nativeLoadStyleSheet(long h, String styleSheetFile) {
        return styleSheetFile != null && new File(styleSheetFile).isFile() && new File(styleSheetFile).canRead();
    }

    /**
     * Any class name is accepted and stored, null included, and the result is always true. Nothing
     * checks it against a loaded style sheet.
     */
    @Implementation
    protected static boolean nativeSetStyleClass(long h, String styleClass) {
        r(h).styleClass = styleClass;
        return true;
    }

    @Implementation
    protected static String nativeGetStyleClass(long h) { return r(h).styleClass; }

    @Implementation
    protected static void nativeSetViewport(long h, int viewportX, int viewportY, int viewportWidth, int viewportHeight,
            boolean callCameraEvent) {
        R r = r(h);
        Rect vp = new Rect(viewportX, viewportY, viewportWidth, viewportHeight);
        if (callCameraEvent) {
            camera(h, c -> c.vp = vp);
        } else {
            (r.pending != null ? r.pending : r.cam).vp = vp;
        }
    }

    @Implementation
    protected static Rect nativeGetViewport(long h) { return new Rect(r(h).cam.vp); }

    @Implementation
    protected static void nativePan(long h, float dx, float dy) {
        camera(h, c -> {
            c.cx -= dx * c.scale();
            c.cy += dy * c.scale();
        });
    }

    @Implementation
    protected static void nativePanTo(long h, float px, float py) {
        camera(h, c -> {
            c.cx = px;
            c.cy = py;
        });
    }

    @Implementation
    protected static void nativeSetDpiFactor(long h, float dpiFactor) {
        R r = r(h);
        boolean changed = r.dpi != dpiFactor;
        r.dpi = dpiFactor;
        fire(r, changed ? 0x40 : 0);
    }

    @Implementation
    protected static float nativeGetDpiFactor(long h) { return r(h).dpi; }

    @Implementation
    protected static void nativeSetCenter(long h, int x, int y, boolean isNds) {
        camera(h, c -> {
            c.cx = ShadowMark.in(x, isNds);
            c.cy = ShadowMark.in(y, isNds);
        });
    }

    @Implementation
    protected static Object nativeGetCenter(long h, boolean isNds) { return ShadowMark.point(r(h).cam.cx, r(h).cam.cy, isNds); }

    /**
     * The bound area is only stored. camera() clamps the zoom alone, so panning or centring can
     * still move the camera outside this area.
     */
    @Implementation
    protected static void nativeSetBoundArea(long h, int nfromX, int nfromY, int ntoX, int ntoY) {
        r(h).bound = new Rect(nfromX, nfromY, ntoX, ntoY);
    }

    @Implementation
    protected static Rect nativeGetBoundArea(long h) { return r(h).bound == null ? null : new Rect(r(h).bound); }

    @Implementation
    protected static void nativeSetScale(long h, float scl) { camera(h, c -> c.zoom = zoomOf(scl)); }

    @Implementation
    protected static float nativeGetScale(long h) { return (float) r(h).cam.scale(); }

    @Implementation
    protected static float nativeGetZoomLevel(long h) { return r(h).cam.zoom; }

    @Implementation
    protected static void nativeSetZoomLevel(long h, float zoomLevel) { camera(h, c -> c.zoom = zoomLevel); }

    /**
     * animationDuration is ignored here, as in nativeZoomOut. The zoom level changes by one at
     * once, is clamped, and fires its events before the call returns.
     */
    @Implementation
    protected static void nativeZoomIn(long h, float animationDuration) { camera(h, c -> c.zoom += 1); }

    @Implementation
    protected static void nativeZoomOut(long h, float animationDuration) { camera(h, c -> c.zoom -= 1); }

    @Implementation
    protected static float nativeZoomLevel2Scale(float zoomLevel) { return (float) Math.pow(2, Z0 - zoomLevel); }

    @Implementation
    protected static void nativeSetZoomLevelRange(long h, float min, float max) {
        r(h).zoomMin = min;
        r(h).zoomMax = max;
        camera(h, c -> { });
    }

    @Implementation
    protected static Vector2DF nativeGetZoomLevelRange(long h) { return new Vector2DF(r(h).zoomMin, r(h).zoomMax); }

    /** Zooms and keeps the world point under (x, y) there. */
    @Implementation
    protected static void nativeSetZoomLevelAtPoint(long h, float zoomLevel, int x, int y) {
        R r = r(h);
        camera(h, c -> {
            double[] w = c.toWorld(x, y);
            c.zoom = Math.max(r.zoomMin, Math.min(r.zoomMax, zoomLevel));
            c.cx = w[0] - (x - c.vcx()) * c.scale();
            c.cy = w[1] + (y - c.vcy()) * c.scale();
        });
    }

    @Implementation
    protected static float nativeGetElevation(long h) { return r(h).cam.elevation; }

    @Implementation
    protected static void nativeSetElevation(long h, float elevation) { camera(h, c -> c.elevation = elevation); }

    @Implementation
    protected static float nativeGetHeading(long h) { return r(h).cam.heading; }

    @Implementation
    protected static void nativeSetHeading(long h, float heading) { camera(h, c -> c.heading = heading); }

    @Implementation
    protected static void nativeFitWorldArea(long h, int left, int top, int right, int bottom) {
        Rect vp = r(h).cam.vp;
        nativeFitWorldAreaToRect(h, left, top, right, bottom, vp.left, vp.top, vp.right, vp.bottom, false);
    }

    /** Largest zoom at which the world area fits the screen rectangle, its center on the rectangle's. */
    @Implementation
    protected static void nativeFitWorldAreaToRect(long h, int srcLeft, int srcTop, int srcRight, int srcBottom,
            int dstLeft, int dstTop, int dstRight, int dstBottom, boolean isNds) {
        R r = r(h);
        double l = ShadowMark.in(srcLeft, isNds), t = ShadowMark.in(srcTop, isNds);
        double rt = ShadowMark.in(srcRight, isNds), b = ShadowMark.in(srcBottom, isNds);
        double s = Math.max(Math.abs(rt - l) / Math.max(1, dstRight - dstLeft),
                Math.abs(b - t) / Math.max(1, dstBottom - dstTop));
        camera(h, c -> {
            if (s > 0) c.zoom = Math.max(r.zoomMin, Math.min(r.zoomMax, zoomOf(s)));
            c.cx = (l + rt) / 2 - ((dstLeft + dstRight) / 2.0 - c.vcx()) * c.scale();
            c.cy = (t + b) / 2 + ((dstTop + dstBottom) / 2.0 - c.vcy()) * c.scale();
        });
    }

    @Implementation
    protected static void nativeSetViewShift(long h, float viewShift) { camera(h, c -> c.shift = viewShift); }

    @Implementation
    protected static float nativeGetViewShift(long h) { return r(h).cam.shift; }

    @Implementation
    protected static void nativeSetViewShiftXY(long h, float viewShiftX, float viewShiftY) {
        camera(h, c -> {
            c.shiftX = viewShiftX;
            c.shiftY = viewShiftY;
        });
    }

    @Implementation
    protected static Vector2DF nativeGetViewShiftXY(long h) { return new Vector2DF(r(h).cam.shiftX, r(h).cam.shiftY); }

    @Implementation
    protected static Object nativeGetWorldRect(long h, boolean isNds) {
        Cam c = r(h).cam;
        double[] a = c.toWorld(c.vp.left, c.vp.top), b = c.toWorld(c.vp.right, c.vp.bottom);
        return ShadowMark.rect(new double[] {Math.min(a[0], b[0]), Math.min(a[1], b[1]),
                Math.max(a[0], b[0]), Math.max(a[1], b[1])}, isNds);
    }

    @Implementation
    protected static MapState nativeGetMapState(long h) {
        Cam c = r(h).cam;
        MapState s = new MapState();
        s.worldCenter = (android.graphics.Point) ShadowMark.point(c.cx, c.cy, false);
        s.heading = c.heading;
        s.zoomLevel = c.zoom;
        s.elevation = c.elevation;
        s.viewShift = c.shift;
        s.viewport = new Rect(c.vp);
        return s;
    }

    @Implementation
    protected static void nativeCopyMapState(long dst, long src) {
        Cam s = r(src).cam;
        camera(dst, c -> {
            c.cx = s.cx;
            c.cy = s.cy;
            c.heading = s.heading;
            c.zoom = s.zoom;
            c.elevation = s.elevation;
            c.shift = s.shift;
            c.vp = new Rect(s.vp);
        });
    }

    @Implementation
    protected static void nativeSetMapState(long h, int centerX, int centerY, float heading, float zoomLevel,
            float elevation, int viewportX, int viewportY, int viewportWidth, int viewportHeight, float viewShift) {
        camera(h, c -> {
            c.cx = centerX;
            c.cy = centerY;
            c.heading = heading;
            c.zoom = zoomLevel;
            c.elevation = elevation;
            c.vp = new Rect(viewportX, viewportY, viewportWidth, viewportHeight);
            c.shift = viewShift;
        });
    }

    @Implementation
    protected static void nativeBeginAnimations(long h) {
        R r = r(h);
        if (r.pending == null) r.pending = r.cam.copy();
    }

    /** Applies the changes made since beginAnimations, then reports the animation's end. */
    @Implementation
    protected static void nativeCommitAnimations(long h, int interval, int type) {
        // interval and type are ignored. The pending camera replaces the current one in a single
        // step, and onCameraAnimationEnded is called synchronously right after the change events.
        R r = r(h);
        if (r.pending == null) return;
        Cam before = r.cam;
        r.cam = r.pending;
        r.pending = null;
        fire(r, r.cam.diff(before));
        call(r, "onCameraAnimationEnded");
    }

    @Implementation
    protected static void nativeCancelAnimations(long h) { r(h).pending = null; }

    @Implementation
    protected static boolean nativeIsInAnimation(long h) { return r(h).pending != null; }

    /**
     * Only the first pointer's position and the pointer count are kept. Pointer ids are ignored,
     * so multi-finger gestures such as pinch or rotate have no effect on the camera here.
     */
    @Implementation
    protected static boolean nativeOnTouchDown(long h, int count, int[] x, int[] y, int[] id) {
        R r = r(h);
        if (count < 1 || x.length == 0) return false;
        r.touches = count;
        r.touchX = x[0];
        r.touchY = y[0];
        return true;
    }

    /** One finger drags the map with it. */
    @Implementation
    protected static void nativeOnTouchMove(long h, int count, int[] x, int[] y, int[] id) {
        R r = r(h);
        if (count == 1 && r.touches == 1) nativePan(h, x[0] - r.touchX, y[0] - r.touchY);
        r.touches = count;
        r.touchX = x[0];
        r.touchY = y[0];
    }

    @Implementation
    protected static void nativeOnTouchUp(long h, int count, int[] x, int[] y, int[] id) { r(h).touches = 0; }

    @Implementation
    protected static void nativeOnTouchCancelled(long h, int count, int[] x, int[] y, int[] id) { r(h).touches = 0; }

    @Implementation
    protected static void nativeResetTouch(long h) { r(h).touches = 0; }

    @Implementation
    protected static void nativeOnTap(long h, float x, float y) { click(h, x, y); }

    @Implementation
    protected static void nativeOnTouchClicked(long h, int x, int y) { click(h, x, y); }

    /** A double tap zooms in one level about the tapped point. */
    @Implementation
    protected static void nativeOnTouchDoubleClicked(long h, int x, int y) {
        nativeSetZoomLevelAtPoint(h, r(h).cam.zoom + 1, x, y);
    }

    /**
     * Gesture switches are only recorded. The touch and double-tap handlers never consult them, so
     * dragging and double-tap zoom work whatever is set.
     */
    @Implementation
    protected static void nativeEnableOptionalGesture(long h, int gestureType, boolean enable) {
        enable(h, "gesture" + gestureType, enable);
    }

    @Implementation
    protected static boolean nativeIsOptionalGestureEnabled(long h, int gestureType) {
        return enabled(h, "gesture" + gestureType, false);
    }

    /** Visible clickable objects of the list near the screen point, topmost first. */
    private static List<Long> hits(R r, List<Long> list, double sx, double sy) {
        double[] w = r.cam.toWorld(sx, sy);
        List<Long> hits = new ArrayList<>();
        for (int i = list.size() - 1; i >= 0; i--) {
            ShadowMark.Obj o = ShadowMark.obj(list.get(i));
            if (!o.hidden && o.clickable && o.hit(w[0], w[1], TOUCH_PX * r.cam.scale())) hits.add(list.get(i));
        }
        return hits;
    }

    /** A tap: the topmost annotation, else the topmost overlay, is clicked and selected. */
    private static void click(long h, double sx, double sy) {
        R r = r(h);
        List<Long> a = hits(r, r.annotations, sx, sy), o = a.isEmpty() ? hits(r, r.overlays, sx, sy) : a;
        if (!a.isEmpty()) {
            call(r, "onAnnotationClicked", a.get(0), 0);
            selectAnnotation(r, a.get(0));
        } else if (!o.isEmpty()) {
            long prev = r.selectedOverlay;
            double[] w = r.cam.toWorld(sx, sy);
            call(r, "onOverlayClicked", o.get(0), 0);
            r.selectedOverlay = o.get(0);
            ShadowMark.obj(o.get(0)).selected = true;
            call(r, "onOverlaySelected", o.get(0), ShadowMark.out(w[0], false), ShadowMark.out(w[1], false));
            if (prev != o.get(0)) deselectOverlay(r, prev);
        } else {
            selectAnnotation(r, 0);
            deselectOverlay(r, r.selectedOverlay);
            r.selectedOverlay = 0;
        }
    }

    private static void deselectOverlay(R r, long ptr) {
        if (ptr == 0) return;
        ShadowMark.obj(ptr).selected = false;
        call(r, "onOverlayDeselected", ptr);
    }

    private static void selectAnnotation(R r, long ptr) {
        long prev = r.selectedAnnotation;
        if (ptr == prev) return;
        r.selectedAnnotation = ptr;
        if (ptr != 0) {
            ShadowMark.obj(ptr).selected = true;
            call(r, "onAnnotationSelected", ptr);
        }
        if (prev != 0) {
            ShadowMark.obj(prev).selected = false;
            call(r, "onAnnotationDeselected", prev);
        }
    }

    @Implementation
    protected static void nativeSelectAnnotation(long h, long annotationPtr) { selectAnnotation(r(h), annotationPtr); }

    @Implementation
    protected static long[] nativeHitTestAnnotations(long h, int x, int y) {
        List<Long> hits = hits(r(h), r(h).annotations, x, y);
        long[] result = new long[hits.size()];
        for (int i = 0; i < result.length; i++) result[i] = hits.get(i);
        return result;
    }

    @Implementation
    protected static PointF nativeWorld2screen(long h, int worldX, int worldY, boolean isNds) {
        Cam c = r(h).cam;
        return new PointF((float) (c.vcx() + (ShadowMark.in(worldX, isNds) - c.cx) / c.scale()),
                (float) (c.vcy() - (ShadowMark.in(worldY, isNds) - c.cy) / c.scale()));
    }

    @Implementation
    protected static Object nativeScreen2World(long h, float screenX, float screenY, boolean isNds) {
        double[] w = r(h).cam.toWorld(screenX, screenY);
        return ShadowMark.point(w[0], w[1], isNds);
    }

    @Implementation
    protected static boolean nativeIsPointVisible(long h, int x, int y, boolean isNds) {
        PointF p = nativeWorld2screen(h, x, y, isNds);
        Rect vp = r(h).cam.vp;
        return p.x >= vp.left && p.x <= vp.right && p.y >= vp.top && p.y <= vp.bottom;
    }

    @Implementation
    protected static boolean nativeIsRectVisible(long h, int left, int top, int right, int bottom, boolean isNds) {
        double[] v = r(h).cam.toWorld(r(h).cam.vp.left, r(h).cam.vp.bottom);
        double[] w = r(h).cam.toWorld(r(h).cam.vp.right, r(h).cam.vp.top);
        double l = ShadowMark.in(left, isNds), t = ShadowMark.in(top, isNds);
        double rt = ShadowMark.in(right, isNds), b = ShadowMark.in(bottom, isNds);
        return Math.max(l, rt) >= v[0] && Math.min(l, rt) <= w[0] && Math.max(t, b) >= v[1] && Math.min(t, b) <= w[1];
    }

    @Implementation
    protected static float nativeUnitWorld2Screen(long h, float unitWorld, boolean isNds) {
        return (float) (unitWorld / (r(h).cam.scale() * (isNds ? ShadowMark.NDS : 1)));
    }

    @Implementation
    protected static float nativeUnitScreen2World(long h, float unitScreen, boolean isNds) {
        return (float) (unitScreen * r(h).cam.scale() * (isNds ? ShadowMark.NDS : 1));
    }

    @Implementation
    protected static int nativeMeter2Pixel(long h, int meter) {
        return (int) Math.round(meter / metresPerPixel(r(h).cam));
    }

    /** Ground length over screen length (1:N), a pixel being 1/160 inch at dpi factor 1. */
    @Implementation
    protected static float nativeGetTraditionalMapScale(long h) {
        R r = r(h);
        return (float) (metresPerPixel(r.cam) * 160 * r.dpi / 0.0254);
    }

    // Ordered lists: index 0 is drawn first (bottom), the last one on top.

    private static void take(R r, long h, List<Long> list, long ptr, int index) {
        ShadowMark.obj(ptr).owner = h;
        list.add(Math.max(0, Math.min(list.size(), index)), ptr);
        call(r, "onNeedsDisplay");
    }

    private static void drop(R r, List<Long> list, long ptr, boolean destroy) {
        if (list.remove(ptr)) {
            if (destroy) ShadowMark.OBJECTS.remove(ptr); else ShadowMark.obj(ptr).owner = 0;
            if (r.selectedAnnotation == ptr) r.selectedAnnotation = 0;
            if (r.selectedOverlay == ptr) r.selectedOverlay = 0;
            call(r, "onNeedsDisplay");
        }
    }

    private static void move(long dst, long src, boolean overlays) {
        R d = r(dst), s = r(src);
        List<Long> from = overlays ? s.overlays : s.annotations;
        for (Long p : new ArrayList<>(from)) {
            drop(s, from, p, false);
            take(d, dst, overlays ? d.overlays : d.annotations, p, Integer.MAX_VALUE);
        }
    }

    @Implementation
    protected static void nativeAddAnnotation(long h, Annotation annotation, long annotationPtr) {
        take(r(h), h, r(h).annotations, annotationPtr, Integer.MAX_VALUE);
    }

    @Implementation
    protected static void nativeRemoveAnnotation(long h, Annotation annotation, long annotationPtr) {
        drop(r(h), r(h).annotations, annotationPtr, true);
    }

    @Implementation
    protected static void nativeMoveAnnotations(long dst, long src) { move(dst, src, false); }

    @Implementation
    protected static void nativeDetachAnnotation(long h, long annotationPtr) { drop(r(h), r(h).annotations, annotationPtr, false); }

    @Implementation
    protected static void nativeAddOverlay(long h, Overlay overlay, long overlayPtr) {
        take(r(h), h, r(h).overlays, overlayPtr, Integer.MAX_VALUE);
    }

    @Implementation
    protected static void nativeInsertOverlayAtIndex(long h, Overlay overlay, long overlayPtr, int index) {
        take(r(h), h, r(h).overlays, overlayPtr, index);
    }

    @Implementation
    protected static void nativeRemoveOverlay(long h, Overlay overlay, long overlayPtr) { drop(r(h), r(h).overlays, overlayPtr, true); }

    @Implementation
    protected static void nativeDetachOverlay(long h, long overlayPtr) { drop(r(h), r(h).overlays, overlayPtr, false); }

    @Implementation
    protected static void nativeMoveOverlays(long dst, long src) { move(dst, src, true); }

    @Implementation
    protected static void nativeBringOverlayToTop(long h, long overlayPtr) {
        List<Long> list = r(h).overlays;
        if (list.remove(overlayPtr)) take(r(h), h, list, overlayPtr, Integer.MAX_VALUE);
    }

    @Implementation
    protected static void nativeSendOverlayToBack(long h, long overlayPtr) {
        List<Long> list = r(h).overlays;
        if (list.remove(overlayPtr)) take(r(h), h, list, overlayPtr, 0);
    }

    @Implementation
    protected static void nativeExchangeOverlayIndices(long h, long overlayPtr1, long overlayPtr2) {
        List<Long> list = r(h).overlays;
        int i = list.indexOf(overlayPtr1), j = list.indexOf(overlayPtr2);
        if (i >= 0 && j >= 0) {
            Collections.swap(list, i, j);
            call(r(h), "onNeedsDisplay");
        }
    }

    // Layer switches.

    private static void enable(long h, String name, boolean enable) {
        r(h).layers.put(name, enable);
        call(r(h), "onNeedsDisplay");
    }

    private static boolean enabled(long h, String name, boolean byDefault) {
        Boolean on = r(h).layers.get(name);
        return on == null ? byDefault : on;
    }

    /**
     * Each layer switch only records a flag and requests a redraw. Nothing else in the stub reads
     * these flags.
     */
    @Implementation
    protected static void nativeEnableBasicMap(long h, boolean enable) { enable(h, "basic", enable); }

    @Implementation
    protected static boolean nativeIsBasicMapEnabled(long h) { return enabled(h, "basic", true); }

    @Implementation
    protected static void nativeEnableSatelliteMap(long h, boolean enable) { enable(h, "satellite", enable); }

    @Implementation
    protected static boolean nativeIsSatelliteMapEnabled(long h) { return enabled(h, "satellite", false); }

    @Implementation
    protected static void nativeEnableTmc(long h, boolean enable) { enable(h, "tmc", enable); }

    @Implementation
    protected static boolean nativeIsTmcEnabled(long h) { return enabled(h, "tmc", false); }

    @Implementation
    protected static void nativeEnableBuilding(long h, boolean enable) { enable(h, "building", enable); }

    @Implementation
    protected static boolean nativeIsBuildingEnabled(long h) { return enabled(h, "building", true); }

    @Implementation
    protected static void nativeEnableBackground(long h, boolean enable) { enable(h, "background", enable); }

    @Implementation
    protected static boolean nativeIsBackgroundEnabled(long h) { return enabled(h, "background", true); }

    @Implementation
    protected static void nativeHighlightTmc(long h, boolean enable) { enable(h, "tmcHighlight", enable); }

    @Implementation
    protected static boolean nativeIsTmcHighlighted(long h) { return enabled(h, "tmcHighlight", false); }

    @Implementation
    protected static void nativeEnableIndoorMode(long h, boolean enable) { enable(h, "indoor", enable); }

    @Implementation
    protected static boolean nativeIsIndoorModeEnabled(long h) { return enabled(h, "indoor", false); }

    @Implementation
    protected static void nativeEnablePanoramaMode(long h, boolean enable) { enable(h, "panorama", enable); }

    @Implementation
    protected static boolean nativeIsPanoramaMode(long h) { return enabled(h, "panorama", false); }

    @Implementation
    protected static void nativeEnableUserRasterMap(long h, boolean enable) { enable(h, "userRaster", enable); }

    @Implementation
    protected static boolean nativeIsUserRasterMapEnabled(long h) { return enabled(h, "userRaster", false); }

    // Stored values, each with its default.

    private static void set(long h, String name, Number value) {
        r(h).values.put(name, value);
        call(r(h), "onNeedsDisplay");
    }

    private static Number get(long h, String name, Number byDefault) { return r(h).values.getOrDefault(name, byDefault); }

    @Implementation
    protected static void nativeSetRenderQuality(long h, int quality) { set(h, "quality", quality); }

    @Implementation
    protected static int nativeGetRenderQuality(long h) { return get(h, "quality", MapRenderer.RenderQuality.high).intValue(); }

    /**
     * The refresh interval is only stored; no TMC refresh ever runs. The same holds for the other
     * stored values below, such as quality, building zoom, floor and provider.
     */
    @Implementation
    protected static void nativeSetTmcRefreshInterval(long h, int interval) { set(h, "tmcInterval", interval); }

    @Implementation
    protected static int nativeGetTmcRefreshInterval(long h) { return get(h, "tmcInterval", 0).intValue(); }

    @Implementation
    protected static void nativeSetHighestBuildingZoom(long h, float zoomLevel) { set(h, "buildingZoom", zoomLevel); }

    @Implementation
    protected static float nativeGetHighestBuildingZoom(long h) { return get(h, "buildingZoom", 0).floatValue(); }

    @Implementation
    protected static void nativeSetCurrentUserRasterFloor(long h, int floorId) { set(h, "floor", floorId); }

    @Implementation
    protected static int nativeGetCurrentUserRasterFloor(long h) { return get(h, "floor", 0).intValue(); }

    @Implementation
    protected static void nativeSetSatellitePicProvider(long h, int provider) { set(h, "provider", provider); }

    @Implementation
    protected static int nativeGetSatellitePicProvider(long h) {
        return get(h, "provider", MapRenderer.SatellitePicProvider.Default).intValue();
    }

    /**
     * The data mode is only stored and read back. It changes nothing else in this stub.
     */
    @Implementation
    protected static void nativeSetDataMode(long h, int dataMode) { r(h).dataMode = dataMode; }

    @Implementation
    protected static int nativeGetDataMode(long h) { return r(h).dataMode; }

    // Custom icons: ids count up from 1; 0 means the image could not be taken.

    private static int register(Object image) {
        int id = NEXT_ICON.getAndIncrement();
        ICONS.put(id, image);
        return id;
    }

    @Implementation
    protected static int nativeRegisterCustomIconWithBuffer(Bitmap icon) {
        // The stub keeps an immutable copy of the bitmap. It checks only for null or recycled
        // input, and never checks the image's size or format.
        return icon == null || icon.isRecycled() ? 0 : register(icon.copy(icon.getConfig(), false));
    }

    @Implementation
    protected static int nativeRegisterCustomIconWithFile(String path) {
        // Only the file's existence is checked. The path is stored as is, and the file is never
        // opened or decoded as an image.
        return path == null || !new File(path).isFile() ? 0 : register(path);
    }

    @Implementation
    protected static void nativeUnregisterCustomIcon(int imageId) { ICONS.remove(imageId); }
}

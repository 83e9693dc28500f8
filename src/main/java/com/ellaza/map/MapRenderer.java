/*
 * Wraps a native map renderer in a Java object. The constructor creates the native renderer and
 * stores its handle in mMapRenderer. Nearly every method then passes its arguments to a static
 * native method while holding the global NativeEnv.SyncObject lock, so native calls from different
 * threads run one at a time. Overlays and annotations are kept in two concurrent maps keyed by
 * their native pointers, and the private InternalListener uses them to turn pointer-based native
 * callbacks into the public Listener's calls with Java objects. clearAll invalidates the tracked
 * wrappers, destroys the native renderer and zeroes the handle, and finalize calls it as a last
 * resort.
 */
package com.ellaza.map;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;

import com.ellaza.mapdal.InitializationException;
import com.ellaza.mapdal.NativeEnv;
import com.ellaza.mapdal.NdsPoint;
import com.ellaza.mapdal.NdsRect;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One MapRenderer owns one native renderer through mMapRenderer. All native work for every
 * renderer locks the same NativeEnv.SyncObject monitor. copyMapState, moveAnnotations and
 * moveOverlays depend on that single lock when they use two renderers' handles inside one locked
 * block.
 */
@SuppressWarnings({"unused", "JavaDoc"})
public class MapRenderer {
    private static final String TAG = "[MapRenderer]";

    // A value of 0 means there is no native object. The field holds 0 until nativeCreate returns,
    // and again after clearAll. clearAll tests it so the native renderer is destroyed at most
    // once. Each instance native call receives this handle as its first argument.
    private long mMapRenderer = 0; // 对应C++中的NativeMapRenderer指针

    // Maps Overlay.getOverlay(), the native pointer, to the Java wrapper. addOverlay and
    // insertOverlayAtIndex fill it. removeOverlay, detachOverlay, removeAllOverlays and clearAll
    // empty it, and the overlay callbacks read it to find the wrapper. A ConcurrentHashMap allows
    // the add, remove and detach methods to read and write it before taking the SyncObject lock,
    // or without it. The initial capacity is 4.
    private ConcurrentHashMap<Long, Overlay> mInternalOverlays = null;
    // Uses the same scheme for annotations, keyed by Annotation.getAnnotation().
    // hitTestAnnotations also resolves native pointers through this map, so a pointer missing from
    // it comes back as a null element there.
    private ConcurrentHashMap<Long, Annotation> mInternalAnnotations = null;

    // Handed to nativeCreate. Holding it in a field keeps the callback object reachable as long as
    // this renderer is.
    private InternalListener mInternalListener = null;
    // The caller's listener. Every forwarding method in the anonymous InternalListener calls it
    // without a null check, so a null listener throws NullPointerException on the first callback
    // that reaches it.
    private Listener mListener = null;

    // Quality codes for setRenderQuality and for the value getRenderQuality returns, ordered from
    // 1 (lowest) to 3 (highest).
    public static class RenderQuality {
        /**
         * 1:低渲染质量
         */
        public static final int low = 1;

        /**
         * 2:中等渲染质量
         */
        public static final int medium = 2;

        /**
         * 3:高渲染质量
         */
        public static final int high = 3;
    }

    // Text size levels whose values equal the numbers in their names, from 6 to 20.
    public class TextSizeLevel {
        public static final int text6 = 6;
        public static final int text10 = 10;
        public static final int text12 = 12;
        public static final int text14 = 14;
        public static final int text16 = 16;
        public static final int text18 = 18;
        public static final int text20 = 20;
    }

    // Codes for the kind of touch-up event: 1 for a single click, 2 for a double click, and 0 for
    // everything else.
    public class TouchUpType {
        /**
         * 其他类型
         */
        public static final int others = 0;

        /**
         * 单击touch事件
         */
        public static final int singleClicked = 1;

        /**
         * 双击touch事件
         */
        public static final int doubleClicked = 2;
    }

    // Each constant is a distinct single bit, so several settings combine with bitwise OR into one
    // int. For example, worldCenter | zoomLevel is 0x01 | 0x80 = 0x81, and a mask test such as
    // (settings & CameraSetting.heading) != 0 picks one setting out again.
    public class CameraSetting {
        public static final int worldCenter = 0x01;
        public static final int scale = 0x02;
        public static final int heading = 0x04;
        public static final int elevation = 0x08;
        public static final int viewport = 0x10;
        public static final int viewShift = 0x20;
        public static final int DpiFactor = 0x40;
        public static final int zoomLevel = 0x80;
    }

    // Animation style codes 0 and 1. commitAnimations passes its type argument to native code
    // unchanged, so the Java side does not limit it to these two values.
    public class Animation {
        public static final int linear = 0;
        public static final int flyOver = 1;
    }

    // Data source modes for setDataMode and getDataMode: 0 for online, 1 for offline, 2 for both.
    public class DataMode {
        public static final int online = 0;
        public static final int offline = 1;
        public static final int both = 2;
    }

    // Type codes 0 to 7, each a distinct value. setDataUrlPrefix passes its int type to native
    // code unchanged, together with the URL string.
    public class UrlType {
        public static final int basicMap = 0;
        public static final int tmcRoadShape = 1;
        public static final int model3d = 2;
        public static final int panorama = 3;
        public static final int tmcTraffic = 4;
        public static final int tmcProvinceList = 5;
        public static final int satellite = 6;
        public static final int userRaster = 7;
    }

    // Bit flags with one bit per POI category, so a set of categories is the OR of its members.
    // For example, hospital | park is 0x40 | 0x80 = 0xC0. No constant uses bit 14, and bank is at
    // bit 15. all is 0xffffffff, which as a Java int is -1 with every bit set, so it also covers
    // bits with no named category. none is 0, the empty set.
    public class PoiType {
        public static final int none = 0;
        public static final int railwayStation = (1 << 0); // 火车站
        public static final int airport = (1 << 1); // 机场
        public static final int dock = (1 << 2); // 码头
        public static final int subwayStation = (1 << 3); // 地铁
        public static final int community = (1 << 4); // 小区
        public static final int school = (1 << 5); // 学校
        public static final int hospital = (1 << 6); // 医院
        public static final int park = (1 << 7); // 公园
        public static final int hotel = (1 << 8); // 酒店
        public static final int seeingSite = (1 << 9); // 景点
        public static final int toilet = (1 << 10); // 公厕
        public static final int gasStation = (1 << 11); // 加油站
        public static final int parkingLot = (1 << 12); // 停车场
        public static final int trafficLight = (1 << 13); // 红绿灯
        public static final int bank = (1 << 15); // 银行
        public static final int chinaPost = (1 << 16); // 邮政
        public static final int McDonald = (1 << 17); // 麦当劳
        public static final int KFC = (1 << 18); // 肯德基
        public static final int subwayExit = (1 << 19); // 地铁出口
        public static final int others = (1 << 20); // 其它类型
        public static final int all = 0xffffffff; // 以上全部类型
    }

    // Two mode codes: 0 for map mode and 1 for navigation mode.
    public static class RenderMode {
        public static final int map = 0; // 地图模式
        public static final int navi = 1; // 导航模式
    }

    // Provider codes for setSatellitePicProvider and getSatellitePicProvider. They start at 1, so
    // 0 is not one of them.
    public class SatellitePicProvider {
        public static final int Default = 1;
        public static final int Bing = 2;
    }

    // A user raster area as carried inside URasterData: bounds, a zoom level range, a floor range,
    // a floor count and floor names. The constructor is private, so only MapRenderer's own code
    // can create one from Java. The fields stay public and mutable afterwards.
    public static class URasterArea {
        public Rect bounds;
        public Vector2D zoomLevelRange;
        public Vector2D floorRange;
        public int floorCount;
        public String areaName;
        public String[] floorNames;

        /**
         * Builds the objects from flat ints: the four bounds values become a Rect, and each
         * left/right pair becomes a Vector2D. floorNames arrives as one semicolon-separated string
         * and is split here. "B1;F1;F2" gives three names, "F1;F2;" gives two because String.split
         * drops trailing empty strings, "" gives one empty name, and null throws
         * NullPointerException. floorCount is stored as given and is not compared with the number
         * of split names.
         */
        private URasterArea(int boundsLeft, int boundsTop, int boundsRight,
                            int boundsBottom, int zoomLevelRangeLeft,
                            int zoomLevelRangeRight, int floorRangeLeft,
                            int floorRangeRight, int floorCount, String areaName,
                            String floorNames) {
            // Rect takes left, top, right and bottom in that order, which matches the order of the
            // constructor parameters.
            this.bounds = new Rect(boundsLeft, boundsTop, boundsRight,
                    boundsBottom);
            this.zoomLevelRange = new Vector2D(zoomLevelRangeLeft,
                    zoomLevelRangeRight);
            this.floorRange = new Vector2D(floorRangeLeft, floorRangeRight);
            this.floorCount = floorCount;
            this.areaName = areaName;
            this.floorNames = floorNames.split(";");
        }

        /**
         * Prints bounds, both ranges, floorCount and areaName. floorNames is left out, so two
         * areas that differ only in their floor names print the same.
         */
        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("URasterArea [bounds=").append(bounds)
                    .append(", zoomLevelRange=").append(zoomLevelRange)
                    .append(", floorRange=").append(floorRange)
                    .append(", floorCount=").append(floorCount)
                    .append(", areaName=").append(areaName).append("]");
            return builder.toString();
        }

        /**
         * Combines areaName, bounds and floorCount using the usual multiply-by-31 scheme. These
         * are the same three fields equals compares, so equal areas always hash equally. The
         * ranges and floor names play no part, and a null areaName or bounds contributes 0.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result
                    + ((areaName == null) ? 0 : areaName.hashCode());
            result = prime * result
                    + ((bounds == null) ? 0 : bounds.hashCode());
            result = prime * result + floorCount;
            return result;
        }

        /**
         * Two areas are equal when they have exactly the same runtime class and matching areaName,
         * bounds and floorCount, with two nulls counting as a match. zoomLevelRange, floorRange
         * and floorNames are ignored, so areas that differ only in those fields compare equal.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            URasterArea other = (URasterArea) obj;
            if (areaName == null) {
                if (other.areaName != null)
                    return false;
            } else if (!areaName.equals(other.areaName))
                return false;
            if (bounds == null) {
                if (other.bounds != null)
                    return false;
            } else if (!bounds.equals(other.bounds))
                return false;
            if (floorCount != other.floorCount)
                return false;
            return true;
        }
    }

    // Values 0 to 3 for URasterData.state.
    public static class URasterState {
        public static final int none = 0;
        public static final int onlyOtherZoom = 1;
        public static final int bothSame = 2;
        public static final int bothDifferent = 3;
    }

    // The result type of getUserRasterAreaAt: a URasterState code plus the areas array, both
    // public. Like URasterArea, its constructor is private.
    public static class URasterData {
        public int state;
        public URasterArea[] areas;

        private URasterData(int state, URasterArea[] areas) {
            this.state = state;
            this.areas = areas;
        }
    }

    public static class LevelCase {
        public static final int maxIndoor = 0;
        public static final int maxMap = 1;
        public static final int maxCountryMap = 2;
        public static final int maxWorldMap = 3;
        public static final int highest = 4;
    }

    // Gesture type codes for enableOptionalGesture and isOptionalGestureEnabled. Both methods pass
    // the int on unchanged.
    public static class OptionalGesture {
        public static final int singleTouchZoom = 1;
    }

    // Configuration key codes 1 and 2. setConfigInt and setConfigBoolean pass any int key to
    // native code unchanged, and setConfigInt carries two int values with each key.
    public static class RenderConfig {
        /**
         * 自定义图标的最大尺寸
         *
         */
        public static final int maxCustomIconSize = 1;

        /**
         * 使用 annotation 的 ID 动态排序
         *
         */
        public static final int orderAnnotDynamically = 2;
    }

    //----------------------------------------------------------------------------------------------
    private static native long nativeCreate(int viewportX, int viewportY,
                                            int viewportWidth, int viewportHeight, InternalListener listener);

    // Called only from clearAll. clearAll skips this call when the handle is already 0 and zeroes
    // the handle right after it.
    private static native void nativeDestroy(long nativeMapRendererPtr);

    private static native void nativeSetDataUrlPrefix(long nativeMapRendererPtr,
                                                      int type, String UrlPrefix);

    private static native void nativeDraw(long nativeMapRendererPtr);

    private static native void nativeDrawWithRefreshingPOI(
            long nativeMapRendererPtr);

    private static native void nativeSwitchToBackground(
            long nativeMapRendererPtr);

    private static native void nativeSwitchToForeground(
            long nativeMapRendererPtr);

    private static native void nativeEnableCameraEvents(
            long nativeMapRendererPtr, boolean enable,
            boolean callEventInTimer);

    private static native boolean nativeLoadStyleSheet(
            long nativeMapRendererPtr, String styleSheetFile);

    private static native boolean nativeSetStyleClass(
            long nativeMapRendererPtr, String styleClass);

    private static native String nativeGetStyleClass(long nativeMapRendererPtr);

    // callCameraEvent is chosen by the setViewport overloads: the one-argument form always passes
    // true.
    private static native void nativeSetViewport(long nativeMapRendererPtr,
                                                 int viewportX, int viewportY, int viewportWidth, int viewportHeight,
                                                 boolean callCameraEvent);

    private static native Rect nativeGetViewport(long nativeMapRendererPtr);

    private static native void nativeSetWindowHeight(int windowHeight);

    private static native void nativePan(long nativeMapRendererPtr, float dx,
                                         float dy);

    private static native void nativePanTo(long nativeMapRendererPtr,
                                           float px, float py);

    private static native void nativeSetDpiFactor(long nativeMapRendererPtr,
                                                  float dpiFactor);

    private static native float nativeGetDpiFactor(long nativeMapRendererPtr);

    // isNds selects the coordinate system of x and y: false means the plain world coordinates used
    // with Point, and true means the NDS coordinates used with NdsPoint. The conversion and
    // visibility natives below use the same flag.
    private static native void nativeSetCenter(long nativeMapRendererPtr,
                                               int x, int y, boolean isNds);

    // Returns Object because the result type depends on isNds. The callers cast it to Point when
    // the flag is false and to NdsPoint when it is true.
    private static native Object nativeGetCenter(long nativeMapRendererPtr,
                                                 boolean isNds);

    private static native void nativeSetBoundArea(long nativeMapRendererPtr,
                                                  int left, int top, int right, int bottom);

    private static native Rect nativeGetBoundArea(long nativeMapRendererPtr);

    private static native void nativeSetScale(long nativeMapRendererPtr,
                                              float scl);

    private static native float nativeGetScale(long nativeMapRendererPtr);

    private static native float nativeGetZoomLevel(long nativeMapRendererPtr);

    private static native void nativeSetZoomLevel(long nativeMapRendererPtr,
                                                  float zoomLevel);

    private static native void nativeZoomIn(long nativeMapRendererPtr,
                                            float animationDuration);

    private static native void nativeZoomOut(long nativeMapRendererPtr,
                                             float animationDuration);

    private static native float nativeGetZoomLevelOf(int scaleRank);

    private static native float nativeZoomLevel2Scale(float zoom_level);

    private static native void nativeSetZoomLevelRange(
            long nativeMapRendererPtr, float min, float max);

    private static native Vector2DF nativeGetZoomLevelRange(
            long nativeMapRendererPtr);

    private static native void nativeSetZoomLevelAtPoint(
            long nativeMapRendererPtr, float zoomLevel, int x, int y);

    private static native float nativeGetElevation(long nativeMapRendererPtr);

    private static native void nativeSetElevation(long nativeMapRendererPtr,
                                                  float elevation);

    private static native float nativeGetHeading(long nativeMapRendererPtr);

    private static native void nativeSetHeading(long nativeMapRendererPtr,
                                                float heading);

    private static native float nativeZoomLevel2MinElevation(
            long nativeMapRendererPtr, float zoom_level);

    private static native void nativeFitWorldArea(long nativeMapRendererPtr,
                                                  int left, int top, int right, int bottom);

    private static native void nativeFitWorldAreaToRect(
            long nativeMapRendererPtr, int srcLeft, int srcTop, int srcRight,
            int srcBottom, int dstLeft, int dstTop, int dstRight,
            int dstBottom, boolean isNds);

    private static native void nativeSetViewShift(long nativeMapRendererPtr,
                                                  float viewShift);

    private static native float nativeGetViewShift(long nativeMapRendererPtr);

    private static native void nativeSetViewShiftXY(long nativeMapRendererPtr,
                                                    float viewShiftX, float viewShiftY);

    private static native Vector2DF nativeGetViewShiftXY(
            long nativeMapRendererPtr);

    // Returns Object for the same reason as nativeGetCenter: getWorldRect casts the result to Rect
    // and getWorldRectNds casts it to NdsRect.
    private static native Object nativeGetWorldRect(long nativeMapRendererPtr,
                                                    boolean isNds);

    private static native MapState nativeGetMapState(long nativeMapRendererPtr);

    // Takes two renderer handles, with the destination first and the source second.
    private static native void nativeCopyMapState(long nativeMapRendererDst,
                                                  long nativeMapRendererSrc);

    private static native void nativeSetMapState(long nativeMapRendererPtr,
                                                 int centerX, int centerY, float heading,
                                                 float zoomLevel, float elevation, int viewportX,
                                                 int viewportY, int viewportWidth, int viewportHeight,
                                                 float viewShift);

    private static native void nativeBeginAnimations(long nativeMapRendererPtr);

    private static native void nativeCommitAnimations(
            long nativeMapRendererPtr, int interval, int type);

    private static native void nativeCancelAnimations(long nativeMapRendererPtr);

    private static native boolean nativeIsInAnimation(long nativeMapRendererPtr);

    // The only touch native that returns a value; onTouchDown passes its boolean back as whether
    // the event was consumed.
    private static native boolean nativeOnTouchDown(long nativeMapRendererPtr,
                                                    int count, int[] x, int[] y, int[] id);

    private static native void nativeOnTouchMove(long nativeMapRendererPtr,
                                                 int count, int[] x, int[] y, int[] id);

    private static native void nativeOnTouchUp(long nativeMapRendererPtr,
                                               int count, int[] x, int[] y, int[] id);

    private static native void nativeOnTouchCancelled(
            long nativeMapRendererPtr, int count, int[] x, int[] y, int[] id);

    private static native void nativeOnTap(long nativeMapRendererPtr, float x,
                                           float y);

    private static native void nativeResetTouch(long nativeMapRendererPtr);

    private static native void nativeOnTouchClicked(long nativeMapRendererPtr,
                                                    int x, int y);

    private static native void nativeOnTouchDoubleClicked(
            long nativeMapRendererPtr, int x, int y);

    private static native void nativeEnableOptionalGesture(
            long nativeMapRendererPtr, int gestureType, boolean enable);

    private static native boolean nativeIsOptionalGestureEnabled(
            long nativeMapRendererPtr, int gestureType);

    // Returns an Object whose type follows isNds, like nativeGetCenter. screen2World casts it to
    // Point and screen2WorldNds casts it to NdsPoint.
    private static native Object nativeScreen2World(long nativeMapRendererPtr,
                                                    float screenX, float screenY, boolean isNds);

    private static native PointF nativeWorld2screen(long nativeMapRendererPtr,
                                                    int worldX, int worldY, boolean isNds);

    private static native boolean nativeIsPointVisible(
            long nativeMapRendererPtr, int x, int y, boolean isNds);

    private static native boolean nativeIsRectVisible(
            long nativeMapRendererPtr, int left, int top, int right, int bottom, boolean isNds);

    private static native float nativeUnitWorld2Screen(
            long nativeMapRendererPtr, float unitWorld, boolean isNds);

    private static native float nativeUnitScreen2World(
            long nativeMapRendererPtr, float unitWorld, boolean isNds);

    private static native int nativeMeter2Pixel(long nativeMapRendererPtr,
                                                int meter);

    private static native float nativeGetTraditionalMapScale(
            long nativeMapRendererPtr);

    // Receives both the Java wrapper and its native pointer. The add and remove wrappers pass the
    // same pointer they used as the map key.
    private static native void nativeAddAnnotation(long nativeMapRendererPtr,
                                                   Annotation annotation, long annotationPtr);

    private static native void nativeRemoveAnnotation(
            long nativeMapRendererPtr, Annotation annotation, long annotationPtr);

    // Takes the destination handle first and the source second. moveAnnotations passes its own
    // handle as the destination.
    private static native void nativeMoveAnnotations(long dstNativeMapRendererPtr, long srcNativeMapRendererPtr);

    private static native void nativeDetachAnnotation(
            long nativeMapRendererPtr, long annotationPtr);

    private static native void nativeSelectAnnotation(
            long nativeMapRendererPtr, long annotationPtr);

    // Returns native annotation pointers, which hitTestAnnotations maps back to wrappers through
    // mInternalAnnotations.
    private static native long[] nativeHitTestAnnotations(
            long nativeMapRendererPtr, int x, int y);

    private static native void nativeAddOverlay(long nativeMapRendererPtr,
                                                Overlay overlay, long overlayPtr);

    // index is passed through as given by insertOverlayAtIndex.
    private static native void nativeInsertOverlayAtIndex(
            long nativeMapRendererPtr, Overlay overlay, long overlayPtr, int index);

    private static native void nativeRemoveOverlay(long nativeMapRendererPtr,
                                                   Overlay overlay, long overlayPtr);

    private static native void nativeDetachOverlay(long nativeMapRendererPtr,
                                                   long overlayPtr);

    private static native void nativeMoveOverlays(long dstNativeMapRendererPtr, long srcNativeMapRendererPtr);

    private static native void nativeBringOverlayToTop(
            long nativeMapRendererPtr, long overlayPtr);

    private static native void nativeSendOverlayToBack(
            long nativeMapRendererPtr, long overlayPtr);

    private static native void nativeExchangeOverlayIndices(
            long nativeMapRendererPtr, long overlayPtr1, long overlayPtr2);

    private static native void nativeRestoreGLContext(long nativeMapRendererPtr);

    private static native void nativeOnRenderContextLost(long nativeMapRendererPtr);

    private static native void nativeReload(long nativeMapRendererPtr);

    private static native void nativeClearCache(long nativeMapRendererPtr);

    private static native void nativeCompactCache(long nativeMapRendererPtr);

    private static native void nativeEnableBasicMap(long nativeMapRendererPtr,
                                                    boolean enable);

    private static native boolean nativeIsBasicMapEnabled(long nativeMapRendererPtr);

    private static native void nativeEnableSatelliteMap(long nativeMapRendererPtr,
                                                        boolean enable);

    private static native boolean nativeIsSatelliteMapEnabled(long nativeMapRendererPtr);

    private static native void nativeEnableTmc(long nativeMapRendererPtr,
                                               boolean enable);

    private static native boolean nativeIsTmcEnabled(long nativeMapRendererPtr);

    private static native void nativeSetConfigInt(long nativeMapRendererPtr,
                                                  int key, int value, int value2);

    private static native void nativeSetConfigBoolean(
            long nativeMapRendererPtr, int key, boolean value);

    private static native void nativeEnableUserRasterMap(
            long nativeMapRendererPtr, boolean enable);

    private static native boolean nativeIsUserRasterMapEnabled(
            long nativeMapRendererPtr);

    private static native void nativeSetSatellitePicProvider(
            long nativeMapRendererPtr, int provider);

    private static native int nativeGetSatellitePicProvider(
            long nativeMapRendererPtr);

    private static native int nativeGetTmcRefreshInterval(
            long nativeMapRendererPtr);

    private static native void nativeSetTmcRefreshInterval(
            long nativeMapRendererPtr, int interval);

    private static native void nativeSetDataMode(long nativeMapRendererPtr, int dataMode);

    private static native int nativeGetDataMode(long nativeMapRendererPtr);

    private static native void nativeEnableBuilding(long nativeMapRendererPtr,
                                                    boolean enable);

    private static native boolean nativeIsBuildingEnabled(long nativeMapRendererPtr);

    private static native void nativeSetRenderQuality(long nativeMapRendererPtr,
                                                      int quality);

    private static native int nativeGetRenderQuality(long nativeMapRendererPtr);

    private static native void nativeSetHighestBuildingZoom(
            long nativeMapRendererPtr, float zoomLevel);

    private static native float nativeGetHighestBuildingZoom(
            long nativeMapRendererPtr);

    private static native URasterData nativeGetUserRasterAreaAt(
            long nativeMapRendererPtr, int x, int y);

    private static native void nativeSetCurrentUserRasterFloor(
            long nativeMapRendererPtr, int floorId);

    private static native int nativeGetCurrentUserRasterFloor(
            long nativeMapRendererPtr);

    private static native void nativeEnableIndoorMode(
            long nativeMapRendererPtr, boolean enable);

    private static native boolean nativeIsIndoorModeEnabled(
            long nativeMapRendererPtr);

    private static native void nativeHighlightTmc(long nativeMapRendererPtr,
                                                  boolean enable);

    private static native boolean nativeIsTmcHighlighted(
            long nativeMapRendererPtr);

    private static native void nativeEnablePanoramaMode(
            long nativeMapRendererPtr, boolean enable);

    private static native boolean nativeIsPanoramaMode(long nativeMapRendererPtr);

    // Takes the full panorama setup. The three-argument setPanoramaSite fills the last four
    // arguments with fixed values.
    private static native void nativeSetPanoramaSite(long nativeMapRendererPtr, String siteId,
                                                     String siteName, int direction, int x, int y, float zoomLevel, int elevation);

    private static native void nativeRotatePanorama(long nativeMapRendererPtr,
                                                    int dx, int dy);

    private static native void nativeZoomInPanorama(long nativeMapRendererPtr,
                                                    float zoomLevel);

    private static native void nativeEnableBackground(long nativeMapRendererPtr,
                                                      boolean enable);

    private static native boolean nativeIsBackgroundEnabled(long nativeMapRendererPtr);

    // The custom icon natives are static and take no renderer handle. The int they return is the
    // id that nativeUnregisterCustomIcon takes.
    private static native int nativeRegisterCustomIconWithBuffer(Bitmap icon);

    private static native int nativeRegisterCustomIconWithFile(String path);

    private static native void nativeUnregisterCustomIcon(int imageId);
    // ---------------------------------------------------------------------------------------------

    /**
     * @throws Exception 如果发现native环境未初始化则抛出异常
     */
    public MapRenderer(Rect rcViewport, Listener listener) throws Exception {
        // Checks the native environment before allocating anything, so on failure the
        // InitializationException reaches the caller before any map or native renderer is created.
        if (!NativeEnv.isInited())
            throw new InitializationException(
                    "NativeEnv is not initialized, so that MapRenderer cann't be initialized!");

        // The maps, mListener and mInternalListener are all set before nativeCreate receives
        // mInternalListener. Any callback the native side makes from then on finds its lookup maps
        // and target listener in place.
        mInternalOverlays = new ConcurrentHashMap<Long, Overlay>(
                4);
        mInternalAnnotations = new ConcurrentHashMap<Long, Annotation>(
                4);
        mListener = listener;
        // Translates pointer-based native callbacks into the public Listener's object-based ones.
        // Annotation and overlay events look up their pointer in the matching map and are dropped
        // when it is missing, for example after removeAnnotation or detachOverlay has removed it.
        // POI events carry a uuid and coordinates, which are wrapped in a new Point or NdsPoint.
        // The remaining events pass straight through.
        mInternalListener = new InternalListener() {
            public void onNeedsDisplay() {
                mListener.onNeedsDisplay();
            }

            public void onAnnotationClicked(long annotationPtr, int touchId) {
                // A null lookup means the pointer is not registered with this renderer, and the
                // click is ignored without notifying the listener.
                Annotation annotation = mInternalAnnotations.get(annotationPtr);
                if (annotation != null) {
                    mListener.onAnnotationClicked(annotation, touchId);
                }
            }

            public void onAnnotationSelected(long annotationPtr) {
                Annotation annotation = mInternalAnnotations.get(annotationPtr);
                if (annotation != null) {
                    mListener.onAnnotationSelected(annotation);
                }
            }

            public void onAnnotationDeselected(long annotationPtr) {
                Annotation annotation = mInternalAnnotations.get(annotationPtr);
                if (annotation != null) {
                    mListener.onAnnotationDeselected(annotation);
                }
            }

            public void onOverlayClicked(long overlayPtr, int touchId) {
                Overlay overlay = mInternalOverlays.get(overlayPtr);
                if (overlay != null) {
                    mListener.onOverlayClicked(overlay, touchId);
                }
            }

            // worldX and worldY become a new Point on each call, so the listener may keep it
            // without sharing it with later events.
            public void onOverlaySelected(long overlayPtr, int worldX,
                                          int worldY) {
                Overlay overlay = mInternalOverlays.get(overlayPtr);
                if (overlay != null) {
                    mListener.onOverlaySelected(overlay, new Point(worldX,
                            worldY));
                }
            }

            public void onOverlayDeselected(long overlayPtr) {
                Overlay overlay = mInternalOverlays.get(overlayPtr);
                if (overlay != null) {
                    mListener.onOverlayDeselected(overlay);
                }
            }

            // Uses the same lookup as onOverlaySelected, but wraps the coordinates in an NdsPoint
            // and sends them to onOverlaySelectedNds.
            public void onOverlaySelectedNds(long overlayPtr, int worldX,
                                             int worldY) {
                Overlay overlay = mInternalOverlays.get(overlayPtr);
                if (overlay != null) {
                    mListener.onOverlaySelectedNds(overlay, new NdsPoint(
                            worldX, worldY));
                }
            }

            // POI events bypass both maps: the uuid string goes to the listener unchanged.
            public void onPoiSelected(String uuid, int worldX, int worldY) {
                mListener.onPoiSelected(uuid, new Point(worldX, worldY));
            }

            public void onPoiDeselected(String uuid, int worldX, int worldY) {
                mListener.onPoiDeselected(uuid, new Point(worldX, worldY));
            }

            public void onPoiSelectedNds(String uuid, int worldX, int worldY) {
                mListener.onPoiSelectedNds(uuid, new NdsPoint(worldX, worldY));
            }

            public void onPoiDeselectedNds(String uuid, int worldX, int worldY) {
                mListener.onPoiDeselectedNds(uuid, new NdsPoint(worldX, worldY));
            }

            public void onCameraChanged(int cameraSettings) {
                mListener.onCameraChanged(cameraSettings);
            }

            @Override
            public void onCameraAnimationEnded() {
                mListener.onCameraAnimationEnded();
            }

            public void onGestureAnimationEvent(boolean ended) {
                mListener.onGestureAnimationEvent(ended);
            }

            public void onTileLoadingFinished() {
                mListener.onTileLoadingFinished();
            }

            public void onOnlineDataVersionChecked(boolean newAvailable) {
                mListener.onOnlineDataVersionChecked(newAvailable);
            }

            public void onUserRasterDataUpdated(int floorId) {
                mListener.onUserRasterDataUpdated(floorId);
            }
        };
        // The Rect's four fields go out in left, top, right, bottom order, the same order
        // setViewport uses. The lock is held because nativeCreate uses the same native library as
        // every other call.
        synchronized (NativeEnv.SyncObject) {
            mMapRenderer = nativeCreate(rcViewport.left, rcViewport.top,
                    rcViewport.right, rcViewport.bottom, mInternalListener);
        }
    }

    /**
     * 使所有Overlay和Annotation失效并销毁native对象，只执行一次
     */
    public void clearAll() {
        // The zero test makes repeated calls harmless: after the first call the handle is 0 and
        // nothing runs, which lets finalize call this even after an explicit clearAll. Wrappers
        // are invalidated and both maps emptied before the native renderer is destroyed. A later
        // removeOverlay or removeAnnotation on those wrappers therefore finds no map entry and
        // makes no native call.
        if (mMapRenderer != 0) {
            for (Map.Entry<Long, Overlay> pairOverlay : mInternalOverlays
                    .entrySet()) {
                pairOverlay.getValue().setInvalid();
            }
            mInternalOverlays.clear();
            for (Map.Entry<Long, Annotation> pairAnnotation : mInternalAnnotations
                    .entrySet()) {
                pairAnnotation.getValue().setInvalid();
            }
            mInternalAnnotations.clear();

            synchronized (NativeEnv.SyncObject) {
                nativeDestroy(mMapRenderer);
            }
            // Zeroing the handle after nativeDestroy turns every later clearAll into a no-op.
            mMapRenderer = 0;
        }
    }

    public void setDataUrlPrefix(int type, String url) {
        // The only method in this class that calls NativeEnv.enforceMainThread, and it does so
        // before taking the lock.
        NativeEnv.enforceMainThread();
        synchronized (NativeEnv.SyncObject) {
            nativeSetDataUrlPrefix(mMapRenderer, type, url);
        }
    }

    // Draws under the shared lock, so it cannot overlap any other native call made through this
    // class.
    public void draw() {
        synchronized (NativeEnv.SyncObject) {
            nativeDraw(mMapRenderer);
        }
    }

    public void drawWithRefreshingPOI() {
        synchronized (NativeEnv.SyncObject) {
            nativeDrawWithRefreshingPOI(mMapRenderer);
        }
    }

    /**
     * 程序切换到后台运行时调用该接口
     */
    protected void switchToBackground() {
        // Protected, so only subclasses and code in this package can switch the renderer between
        // background and foreground.
        synchronized (NativeEnv.SyncObject) {
            nativeSwitchToBackground(mMapRenderer);
        }
    }

    /**
     * 程序切回到前台运行时调用该接口
     */
    protected void switchToForeground() {
        synchronized (NativeEnv.SyncObject) {
            nativeSwitchToForeground(mMapRenderer);
        }
    }

    /**
     * 开启或关闭内置的地图响应事件(与onCameraChanged回调相关)
     *
     * @param enabled 是否激活事件对象
     * @param timer   响应事件对象是否按timer作动画
     * @see Listener#onCameraChanged(int)
     */
    public void enableCameraEvents(boolean enabled, boolean timer) {
        synchronized (NativeEnv.SyncObject) {
            nativeEnableCameraEvents(mMapRenderer, enabled, timer);
        }
    }

    /**
     * 加载样式表
     *
     * @param fullPathName 样式表文件本地全路径名
     * @return
     * @see #onRenderContextLost()
     * @see #restoreGLContext()
     */
    public boolean loadStyleSheet(String fullPathName) {
        synchronized (NativeEnv.SyncObject) {
            // Returns the native success flag unchanged.
            return nativeLoadStyleSheet(mMapRenderer, fullPathName);
        }
    }

    /**
     * 设置样式表样式
     *
     * @param style 样式名
     * @return
     * @see #getStyleClass()
     */
    public boolean setStyleClass(String style) {
        synchronized (NativeEnv.SyncObject) {
            return nativeSetStyleClass(mMapRenderer, style);
        }
    }

    /**
     * 获取当前样式表样式
     *
     * @return
     * @see #setStyleClass(String)
     */
    public String getStyleClass() {
        synchronized (NativeEnv.SyncObject) {
            return nativeGetStyleClass(mMapRenderer);
        }
    }

    /**
     * 设置绘制区域
     *
     * @param viewport
     */
    public void setViewport(Rect viewport) {
        synchronized (NativeEnv.SyncObject) {
            // This overload always passes true for callCameraEvent. Use the two-argument form to
            // choose.
            nativeSetViewport(mMapRenderer, viewport.left, viewport.top,
                    viewport.right, viewport.bottom, true);
        }
    }

    /**
     * 设置绘制区域
     *
     * @param callCameraEventNow 是否现在就处理当前所有事件
     */
    public void setViewport(Rect viewport, boolean callCameraEventNow) {
        synchronized (NativeEnv.SyncObject) {
            nativeSetViewport(mMapRenderer, viewport.left, viewport.top,
                    viewport.right, viewport.bottom, callCameraEventNow);
        }
    }

    /**
     * 取绘制区域
     *
     * @return
     */
    public Rect getViewport() {
        synchronized (NativeEnv.SyncObject) {
            return nativeGetViewport(mMapRenderer);
        }
    }

    /**
     * 根据给定向量移动地图
     *
     * @param delta
     */
    public void pan(Point delta) {
        synchronized (NativeEnv.SyncObject) {
            // The Point's int x and y widen to the float dx and dy that the native pan takes.
            nativePan(mMapRenderer, delta.x, delta.y);
        }
    }

    /**
     * 移到给定位置
     *
     * @param center 目标位置
     */
    public void panTo(Point center) {
        synchronized (NativeEnv.SyncObject) {
            nativePanTo(mMapRenderer, center.x, center.y);
        }
    }

    /**
     * 设置DPI因子
     *
     * @param dpiFactor
     */
    public void setDpiFactor(float dpiFactor) {
        synchronized (NativeEnv.SyncObject) {
            nativeSetDpiFactor(mMapRenderer, dpiFactor);
        }
    }

    /**
     * 取DPI因子
     *
     * @return
     */
    public float getDpiFactor() {
        synchronized (NativeEnv.SyncObject) {
            return nativeGetDpiFactor(mMapRenderer);
        }
    }

    /**
     * 设置地图中心点
     *
     * @param center
     */
    public void setWorldCenter(Point center) {
        synchronized (NativeEnv.SyncObject) {
            // false selects plain world coordinates. setWorldCenterNds makes the same native call
            // with true.
            nativeSetCenter(mMapRenderer, center.x, center.y, false);
        }
    }

    /**
     * 取地图中心点
     *
     * @return
     * @see #getWorldCenterNds()
     */
    public Point getWorldCenter() {
        synchronized (NativeEnv.SyncObject) {
            // Casts the native Object result. With isNds false it has to be a Point, or the cast
            // throws ClassCastException.
            return (Point) nativeGetCenter(mMapRenderer, false);
        }
    }

    /**
     * 设置地图中心点
     *
     * @param center
     * @see #getWorldCenterNds()
     */
    public void setWorldCenterNds(NdsPoint center) {
        synchronized (NativeEnv.SyncObject) {
            nativeSetCenter(mMapRenderer, center.x, center.y, true);
        }
    }

    /**
     * 取地图中心点
     *
     * @return
     * @see #setWorldCenterNds(NdsPoint)
     */
    public NdsPoint getWorldCenterNds() {
        synchronized (NativeEnv.SyncObject) {
            // With isNds true the native result is cast to NdsPoint.
            return (NdsPoint) nativeGetCenter(mMapRenderer, true);
        }
    }

    /**
     * 设置边框区域
     *
     * @param bound
     */
    public void setBoundArea(Rect bound) {
        synchronized (NativeEnv.SyncObject) {
            // Passes the bound's edges in left, top, right, bottom order.
            nativeSetBoundArea(mMapRenderer, bound.left, bound.top,
                    bound.right, bound.bottom);
        }
    }

    /**
     * 取边框区域
     *
     * @return
     */
    public Rect getBoundArea() {
        synchronized (NativeEnv.SyncObject) {
            return nativeGetBoundArea(mMapRenderer);
        }
    }

    /**
     * 设置比例尺
     *
     * @param scl
     * @see #getScale()
     * @see #setZoomLevel(float)
     * @see #getZoomLevel()
     */
    public void setScale(float scl) {
        synchronized (NativeEnv.SyncObject) {
            nativeSetScale(mMapRenderer, scl);
        }
    }

    /**
     * 取比例尺
     *
     * @return
     * @see #setScale(float)
     * @see #setZoomLevel(float)
     * @see #getZoomLevel()
     */
    public float getScale() {
        synchronized (NativeEnv.SyncObject) {
            return nativeGetScale(mMapRenderer);
        }
    }

    /**
     * 取缩放级
     *
     * @return
     * @see #setScale(float)
     * @see #getScale()
     * @see #setZoomLevel(float)
     */
    public float getZoomLevel() {
        synchronized (NativeEnv.SyncObject) {
            return nativeGetZoomLevel(mMapRenderer);
        }
    }

    /**
     * 设置缩放级
     *
     * @param zoomLevel
     * @see #setScale(float)
     * @see #getScale()
     * @see #getZoomLevel()
     */
    public void setZoomLevel(float zoomLevel) {
        synchronized (NativeEnv.SyncObject) {
            nativeSetZoomLevel(mMapRenderer, zoomLevel);
        }
    }

    /**
     * 放大
     *
     * @param level
     * @see #zoomOut(float)
     */
    public void zoomIn(float level) {
        synchronized (NativeEnv.SyncObject) {
            nativeZoomIn(mMapRenderer, level);
        }
    }

    /**
     * 缩小
     *
     * @param level
     * @see #zoomIn(float)
     */
    public void zoomOut(float level) {
        synchronized (NativeEnv.SyncObject) {
            nativeZoomOut(mMapRenderer, level);
        }
    }

    /**
     * 取得指定比例尺的对应缩放级
     *
     * @param scaleRank 指定比例尺级别
     * @return
     */
    public static float getZoomLevelOf(int scaleRank) {
        // Static, but still takes SyncObject because it calls into the same native library as the
        // instance methods.
        synchronized (NativeEnv.SyncObject) {
            return nativeGetZoomLevelOf(scaleRank);
        }
    }

    public static float zoomLevel2Scale(float zoomLevel) {
        synchronized (NativeEnv.SyncObject) {
            return nativeZoomLevel2Scale(zoomLevel);
        }
    }

    /**
     * 设置缩放级范围
     *
     * @param levelRange 缩放级范围
     */
    public void setZoomLevelRange(Vector2DF levelRange) {
        synchronized (NativeEnv.SyncObject) {
            // The range's x becomes the minimum zoom level and its y the maximum.
            nativeSetZoomLevelRange(mMapRenderer, levelRange.getX(),
                    levelRange.getY());
        }
    }

    /**
     * 取缩放级范围
     *
     * @return 缩放级范围
     */
    public Vector2DF getZoomLevelRange() {
        synchronized (NativeEnv.SyncObject) {
            return nativeGetZoomLevelRange(mMapRenderer);
        }
    }

    /**
     * 设置缩放到指定缩放级，并定位到指定屏幕点
     *
     * @param zoomLevel
     * @param screenPos
     */
    public void setZoomLevelAtPoint(float zoomLevel, Point screenPos) {
        synchronized (NativeEnv.SyncObject) {
            nativeSetZoomLevelAtPoint(mMapRenderer, zoomLevel, screenPos.x,
                    screenPos.y);
        }
    }

    /**
     * 取仰角
     *
     * @return
     * @see #setElevation(float)
     */
    public float getElevation() {
        synchronized (NativeEnv.SyncObject) {
            return nativeGetElevation(mMapRenderer);
        }
    }

    /**
     * 设置仰角
     *
     * @param elevation
     * @see #getElevation()
     */
    public void setElevation(float elevation) {
        synchronized (NativeEnv.SyncObject) {
            nativeSetElevation(mMapRenderer, elevation);
        }
    }

    /**
     * 取地图旋转角
     *
     * @return
     * @see #setHeading(float)
     */
    public float getHeading() {
        synchronized (NativeEnv.SyncObject) {
            return nativeGetHeading(mMapRenderer);
        }
    }

    /**
     * 设置地图旋转角
     *
     * @param heading
     * @see #getHeading()
     */
    public void setHeading(float heading) {
        synchronized (NativeEnv.SyncObject) {
            nativeSetHeading(mMapRenderer, heading);
        }
    }

    public float zoomLevel2MinElevation(float zoomLevel) {
        synchronized (NativeEnv.SyncObject) {
            return nativeZoomLevel2MinElevation(mMapRenderer, zoomLevel);
        }
    }

    /**
     * 适应指定区域
     *
     * @param worldArea
     */
    public void fitWorldArea(Rect worldArea) {
        synchronized (NativeEnv.SyncObject) {
            nativeFitWorldArea(mMapRenderer, worldArea.left, worldArea.top,
                    worldArea.right, worldArea.bottom);
        }
    }

    /**
     * 适应指定Nds区域到视口指定矩形区域
     *
     * @param worldArea
     */
    public void fitWorldAreaToRectNds(Rect worldArea, Rect viewport) {
        synchronized (NativeEnv.SyncObject) {
            // worldArea is a plain Rect, but isNds is true, so its four ints are read as NDS
            // coordinates. viewport is the destination rectangle and is passed in left, top,
            // right, bottom order.
            nativeFitWorldAreaToRect(mMapRenderer, worldArea.left,
                    worldArea.top, worldArea.right, worldArea.bottom,
                    viewport.left, viewport.top, viewport.right, viewport.bottom, true);
        }
    }

    /**
     * 适应指定区域到视口指定矩形区域
     *
     * @param worldArea
     */
    public void fitWorldAreaToRect(Rect worldArea, Rect viewport) {
        synchronized (NativeEnv.SyncObject) {
            // Makes the same native call as fitWorldAreaToRectNds, with isNds false, so worldArea
            // is read as plain world coordinates.
            nativeFitWorldAreaToRect(mMapRenderer, worldArea.left,
                    worldArea.top, worldArea.right, worldArea.bottom,
                    viewport.left, viewport.top, viewport.right, viewport.bottom, false);
        }
    }

    /**
     * 设置视中心偏移
     *
     * @param shift 视中心偏移长度
     */
    public void setViewShift(float shift) {
        synchronized (NativeEnv.SyncObject) {
            nativeSetViewShift(mMapRenderer, shift);
        }
    }

    /**
     * 取视中心偏移
     *
     * @return 视中心偏移长度
     */
    public float getViewShift() {
        synchronized (NativeEnv.SyncObject) {
            return nativeGetViewShift(mMapRenderer);
        }
    }

    /**
     * 设置视中心偏移
     *
     * @param shiftX 视中心X方向偏移
     * @param shiftY 视中心Y方向偏移
     */

    public void setViewShiftXY(float shiftX, float shiftY) {
        synchronized (NativeEnv.SyncObject) {
            nativeSetViewShiftXY(mMapRenderer, shiftX, shiftY);
        }
    }

    /**
     * 取视中心偏移
     *
     * @return 视中心X、Y方向偏移
     */
    public Vector2DF getViewShiftXY() {
        synchronized (NativeEnv.SyncObject) {
            return nativeGetViewShiftXY(mMapRenderer);
        }
    }

    /**
     * 取得当前可视范围
     *
     * @return 当前可视范围
     */
    public Rect getWorldRect() {
        synchronized (NativeEnv.SyncObject) {
            // With isNds false the native result is cast to Rect.
            return (Rect) nativeGetWorldRect(mMapRenderer, false);
        }
    }

    /**
     * 取得当前可视范围(NDS坐标系)
     *
     * @return NDS格式的可视范围
     */
    public NdsRect getWorldRectNds() {
        synchronized (NativeEnv.SyncObject) {
            // With isNds true the native result is cast to NdsRect.
            return (NdsRect) nativeGetWorldRect(mMapRenderer, true);
        }
    }

    /**
     * 取得当前状态快照
     *
     * @return
     */
    public MapState getMapState() {
        synchronized (NativeEnv.SyncObject) {
            return nativeGetMapState(mMapRenderer);
        }
    }

    /**
     * 设置当前状态
     *
     * @param state
     */
    public void setMapState(MapState state) {
        synchronized (NativeEnv.SyncObject) {
            // Unpacks the snapshot field by field. state, state.worldCenter and state.viewport
            // must all be non-null, or a NullPointerException occurs before the native call.
            nativeSetMapState(mMapRenderer, state.worldCenter.x,
                    state.worldCenter.y, state.heading, state.zoomLevel,
                    state.elevation, state.viewport.left, state.viewport.top,
                    state.viewport.right, state.viewport.bottom, state.viewShift);
        }
    }

    /**
     * 复制另一个MapRenderer的地图状态到当前MapRenderer状态
     *
     * @param srcMapRenderer
     */
    public void copyMapState(MapRenderer srcMapRenderer) {
        synchronized (NativeEnv.SyncObject) {
            // Reads the source renderer's handle directly. Both handles are used inside the single
            // global lock, so no other native call through MapRenderer can run during the copy. If
            // srcMapRenderer has already been cleared, its handle is 0.
            nativeCopyMapState(mMapRenderer, srcMapRenderer.mMapRenderer);
        }
    }

    /**
     * 开始动画
     */
    public void beginAnimations() {
        synchronized (NativeEnv.SyncObject) {
            nativeBeginAnimations(mMapRenderer);
        }
    }

    /**
     * 提交动画描述后进行动画
     *
     * @param interval
     * @param type
     */
    public void commitAnimations(int interval, int type) {
        // interval 最小取100
        if (interval < 100) {
            // Clamps short intervals to 100: 50 and 0 both become 100, while 250 passes unchanged.
            interval = 100;
        }
        synchronized (NativeEnv.SyncObject) {
            nativeCommitAnimations(mMapRenderer, interval, type);
        }
    }

    /**
     * 取消动画描述
     */
    public void cancelAnimations() {
        synchronized (NativeEnv.SyncObject) {
            nativeCancelAnimations(mMapRenderer);
        }
    }

    /**
     * 判断是否正在进行动画
     *
     * @return
     */
    public boolean isInAnimation() {
        synchronized (NativeEnv.SyncObject) {
            return nativeIsInAnimation(mMapRenderer);
        }
    }

    /**
     * 按下
     *
     * @param count
     * @param x
     * @param y
     * @param ids
     * @return 是否消费了事件
     */
    public boolean onTouchDown(int count, int[] x, int[] y, int[] ids) {
        synchronized (NativeEnv.SyncObject) {
            // x, y and ids are parallel arrays of pointer data, and count says how many entries to
            // read. The move, up and cancel calls use the same layout.
            return nativeOnTouchDown(mMapRenderer, count, x, y, ids);
        }
    }

    /**
     * 移动
     *
     * @param count
     * @param x
     * @param y
     * @param ids
     */
    public void onTouchMove(int count, int[] x, int[] y, int[] ids) {
        synchronized (NativeEnv.SyncObject) {
            nativeOnTouchMove(mMapRenderer, count, x, y, ids);
        }
    }

    /**
     * 抬起
     *
     * @param count
     * @param x
     * @param y
     * @param ids
     */
    public void onTouchUp(int count, int[] x, int[] y, int[] ids) {
        synchronized (NativeEnv.SyncObject) {
            nativeOnTouchUp(mMapRenderer, count, x, y, ids);
        }
    }

    /**
     * 取消
     *
     * @param count
     * @param x
     * @param y
     * @param ids
     */
    public void onTouchCancelled(int count, int[] x, int[] y, int[] ids) {
        synchronized (NativeEnv.SyncObject) {
            nativeOnTouchCancelled(mMapRenderer, count, x, y, ids);
        }
    }

    /**
     * 点击
     *
     * @param point
     */
    public void onTap(Point point) {
        synchronized (NativeEnv.SyncObject) {
            // The Point's ints widen to the floats that the native tap takes.
            nativeOnTap(mMapRenderer, point.x, point.y);
        }
    }

    /**
     * 重置Touch事件
     */
    public void resetTouch() {
        synchronized (NativeEnv.SyncObject) {
            nativeResetTouch(mMapRenderer);
        }
    }

    /**
     * 外部通知单击touch事件
     *
     * @param point 单击点
     */
    public void onTouchClicked(Point point) {
        synchronized (NativeEnv.SyncObject) {
            nativeOnTouchClicked(mMapRenderer, point.x, point.y);
        }
    }

    /**
     * 外部通知双击touch事件
     *
     * @param point 双击点
     */
    public void onTouchDoubleClicked(Point point) {
        synchronized (NativeEnv.SyncObject) {
            nativeOnTouchDoubleClicked(mMapRenderer, point.x, point.y);
        }
    }

    /**
     * 设置是否启用可选手势
     *
     * @param gestureType Gesture类型
     * @param enable      是否
     */
    public void enableOptionalGesture(int gestureType, boolean enable) {
        synchronized (NativeEnv.SyncObject) {
            nativeEnableOptionalGesture(mMapRenderer, gestureType, enable);
        }
    }

    /**
     * 是否启用Gesture类型
     *
     * @param gestureType Gesture类型
     * @return
     */
    public boolean isOptionalGestureEnabled(int gestureType) {
        synchronized (NativeEnv.SyncObject) {
            return nativeIsOptionalGestureEnabled(mMapRenderer, gestureType);
        }
    }

    public Point screen2World(PointF screenPt) {
        synchronized (NativeEnv.SyncObject) {
            // Screen coordinates are floats and the world result is an int Point. The cast relies
            // on the native call returning a Point when isNds is false.
            return (Point) nativeScreen2World(mMapRenderer, screenPt.x,
                    screenPt.y, false);
        }
    }

    public PointF world2screen(Point worldPos) {
        synchronized (NativeEnv.SyncObject) {
            return nativeWorld2screen(mMapRenderer, worldPos.x, worldPos.y,
                    false);
        }
    }

    public PointF world2screenNds(NdsPoint worldPos) {
        synchronized (NativeEnv.SyncObject) {
            return nativeWorld2screen(mMapRenderer, worldPos.x, worldPos.y,
                    true);
        }
    }

    public NdsPoint screen2WorldNds(PointF screenPos) {
        synchronized (NativeEnv.SyncObject) {
            // With isNds true the result is cast to NdsPoint.
            return (NdsPoint) nativeScreen2World(mMapRenderer, screenPos.x,
                    screenPos.y, true);
        }
    }

    public boolean isPointVisible(Point screenPos) {
        synchronized (NativeEnv.SyncObject) {
            // Passes the point's x and y with isNds false. isPointVisibleNds makes the same native
            // call with true.
            return nativeIsPointVisible(mMapRenderer, screenPos.x, screenPos.y,
                    false);
        }
    }

    public boolean isRectVisible(Rect screenRect) {
        synchronized (NativeEnv.SyncObject) {
            return nativeIsRectVisible(mMapRenderer, screenRect.left,
                    screenRect.top, screenRect.right, screenRect.bottom, false);
        }
    }

    public boolean isPointVisibleNds(NdsPoint worldPos) {
        synchronized (NativeEnv.SyncObject) {
            return nativeIsPointVisible(mMapRenderer, worldPos.x, worldPos.y,
                    true);
        }
    }

    public boolean isRectVisibleNds(NdsRect worldRect) {
        synchronized (NativeEnv.SyncObject) {
            return nativeIsRectVisible(mMapRenderer, worldRect.left,
                    worldRect.top, worldRect.right, worldRect.bottom, true);
        }
    }

    public float unitWorld2Screen(float unitWorld) {
        synchronized (NativeEnv.SyncObject) {
            // Converts a length, not a position, between world and screen units. The two Nds
            // variants below differ only by passing true.
            return nativeUnitWorld2Screen(mMapRenderer, unitWorld, false);
        }
    }

    public float unitScreen2World(float unitScreen) {
        synchronized (NativeEnv.SyncObject) {
            return nativeUnitScreen2World(mMapRenderer, unitScreen, false);
        }
    }

    public float unitWorld2ScreenNds(float unitWorld) {
        synchronized (NativeEnv.SyncObject) {
            return nativeUnitWorld2Screen(mMapRenderer, unitWorld, true);
        }
    }

    public float unitScreen2WorldNds(float unitScreen) {
        synchronized (NativeEnv.SyncObject) {
            return nativeUnitScreen2World(mMapRenderer, unitScreen, true);
        }
    }

    public int meter2Pixel(int meter) {
        synchronized (NativeEnv.SyncObject) {
            // Takes and returns whole numbers, so any fractional pixel result is lost.
            return nativeMeter2Pixel(mMapRenderer, meter);
        }
    }

    public float getTraditionalMapScale() {
        synchronized (NativeEnv.SyncObject) {
            return nativeGetTraditionalMapScale(mMapRenderer);
        }
    }

    public void addAnnotation(Annotation annotation) {
        // Registration needs a nonzero native pointer with no existing entry. Adding the same
        // annotation twice, or two wrappers that share one pointer, registers only the first. The
        // map entry goes in before the lock is taken, then setCreated(false) marks the wrapper,
        // and only after that does the native side receive it.
        if (annotation.getAnnotation() != 0
                && mInternalAnnotations.get(annotation.getAnnotation()) == null) {
            mInternalAnnotations.put(annotation.getAnnotation(), annotation);
            annotation.setCreated(false);
            synchronized (NativeEnv.SyncObject) {
                nativeAddAnnotation(mMapRenderer, annotation,
                        annotation.getAnnotation());
            }
        }
    }

    // setInvalid runs whenever the pointer is nonzero, even if this renderer never registered the
    // annotation. The native removal happens only when this map actually held it, so removing
    // through the wrong renderer leaves that renderer's native side untouched.
    public void removeAnnotation(Annotation annotation) {
        long annotationPtr = annotation.getAnnotation();
        if (annotationPtr != 0) {
            Annotation removedAnnotation = mInternalAnnotations
                    .remove(annotationPtr);
            annotation.setInvalid();
            if (removedAnnotation != null) {
                synchronized (NativeEnv.SyncObject) {
                    nativeRemoveAnnotation(mMapRenderer, annotation,
                            annotationPtr);
                }
            }
        }
    }

    // Invalidates and natively removes each registered annotation while holding the lock for the
    // whole loop, then empties the map. Annotations that are not in the map are not touched.
    public void removeAllAnnotations() {
        synchronized (NativeEnv.SyncObject) {
            for (Map.Entry<Long, Annotation> pairAnnotation : mInternalAnnotations
                    .entrySet()) {
                Annotation annotation = pairAnnotation.getValue();
                annotation.setInvalid();
                nativeRemoveAnnotation(mMapRenderer, annotation,
                        pairAnnotation.getKey());
            }
            mInternalAnnotations.clear();
        }
    }

    // Unlike removeAnnotation, this does not call setInvalid on the wrapper. It drops the map
    // entry and issues the native detach only when the entry existed. It calls setCreated(true)
    // for any nonzero pointer, whether or not the annotation was registered here.
    public void detachAnnotation(Annotation annotation) {
        long annotationPtr = annotation.getAnnotation();
        if (annotationPtr != 0) {
            if (mInternalAnnotations.remove(annotationPtr) != null) {
                synchronized (NativeEnv.SyncObject) {
                    nativeDetachAnnotation(mMapRenderer, annotationPtr);
                }
            }
            annotation.setCreated(true);
        }
    }

    // Both renderers' handles and maps change under one hold of the global lock, so no other
    // native call through MapRenderer can run between the native move and the map transfer.
    public void moveAnnotations(MapRenderer fromMapRenderer) {
        synchronized (NativeEnv.SyncObject) {
            // The wrappers move with the native lists, so events, hit tests and removals on this
            // renderer find them.
            nativeMoveAnnotations(mMapRenderer,
                    fromMapRenderer.mMapRenderer);
            // putAll copies every source entry and overwrites any entry here with the same
            // pointer. Clearing the source map afterwards means the source renderer no longer
            // resolves those pointers.
            mInternalAnnotations.putAll(fromMapRenderer.mInternalAnnotations);
            fromMapRenderer.mInternalAnnotations.clear();
        }
    }

    public void moveOverlays(MapRenderer fromMapRenderer) {
        synchronized (NativeEnv.SyncObject) {
            // Same as moveAnnotations: the Java overlay map moves too.
            nativeMoveOverlays(mMapRenderer,
                    fromMapRenderer.mMapRenderer);
            // The source map is cleared after the copy, so overlay callbacks on the source
            // renderer no longer find these wrappers.
            mInternalOverlays.putAll(fromMapRenderer.mInternalOverlays);
            fromMapRenderer.mInternalOverlays.clear();
        }
    }

    // Does not check registration: the wrapper's pointer goes to native code even if the
    // annotation was never added to this renderer.
    public void selectAnnotation(Annotation annotation) {
        synchronized (NativeEnv.SyncObject) {
            nativeSelectAnnotation(mMapRenderer, annotation.getAnnotation());
        }
    }

    // Native hit testing runs under the lock and returns pointers. Translating them into wrappers
    // happens after the lock is released, which the concurrent map allows.
    public Annotation[] hitTestAnnotations(Point screenPos) {
        long[] annotationPtrs;
        synchronized (NativeEnv.SyncObject) {
            annotationPtrs = nativeHitTestAnnotations(mMapRenderer,
                    screenPos.x, screenPos.y);
        }
        // The result has the same length and order as the native array. A pointer not registered
        // here gives a null element.
        Annotation[] annotations = new Annotation[annotationPtrs.length];
        for (int i = 0; i < annotationPtrs.length; i++) {
            annotations[i] = mInternalAnnotations.get(annotationPtrs[i]);
        }
        return annotations;
    }

    // Follows the same registration rules as addAnnotation: a nonzero pointer with no existing
    // entry, the map entry first, then setCreated(false), then the native add under the lock.
    public void addOverlay(Overlay overlay) {
        if (overlay.getOverlay() != 0
                && mInternalOverlays.get(overlay.getOverlay()) == null) {
            mInternalOverlays.put(overlay.getOverlay(), overlay);
            overlay.setCreated(false);
            synchronized (NativeEnv.SyncObject) {
                nativeAddOverlay(mMapRenderer, overlay, overlay.getOverlay());
            }
        }
    }

    // index passes through unchanged. An overlay already registered here is skipped, so this call
    // never moves it to a new index.
    public void insertOverlayAtIndex(Overlay overlay, int index) {
        if (overlay.getOverlay() != 0
                && mInternalOverlays.get(overlay.getOverlay()) == null) {
            mInternalOverlays.put(overlay.getOverlay(), overlay);
            overlay.setCreated(false);
            synchronized (NativeEnv.SyncObject) {
                nativeInsertOverlayAtIndex(mMapRenderer, overlay,
                        overlay.getOverlay(), index);
            }
        }
    }

    // Mirrors removeAnnotation: setInvalid runs for any nonzero pointer, and the native removal
    // happens only when this renderer's map held the overlay.
    public void removeOverlay(Overlay overlay) {
        long overlayPtr = overlay.getOverlay();
        if (overlayPtr != 0) {
            Overlay removedOverlay = mInternalOverlays.remove(overlayPtr);
            overlay.setInvalid();
            if (removedOverlay != null) {
                synchronized (NativeEnv.SyncObject) {
                    nativeRemoveOverlay(mMapRenderer, overlay, overlayPtr);
                }
            }
        }
    }

    // Mirrors removeAllAnnotations for overlays, with the lock held for the whole loop and the map
    // cleared at the end.
    public void removeAllOverlays() {
        synchronized (NativeEnv.SyncObject) {
            for (Map.Entry<Long, Overlay> pairOverlay : mInternalOverlays
                    .entrySet()) {
                Overlay overlay = pairOverlay.getValue();
                overlay.setInvalid();
                nativeRemoveOverlay(mMapRenderer, overlay, pairOverlay.getKey());
            }
            mInternalOverlays.clear();
        }
    }

    // Unlike detachAnnotation, this calls setCreated(true) only when the overlay was registered
    // here and the native detach was issued.
    public void detachOverlay(Overlay overlay) {
        long overlayPtr = overlay.getOverlay();
        if (overlayPtr != 0) {
            if (mInternalOverlays.remove(overlayPtr) != null) {
                synchronized (NativeEnv.SyncObject) {
                    nativeDetachOverlay(mMapRenderer, overlayPtr);
                }
                overlay.setCreated(true);
            }
        }
    }

    // This method, sendOverlayToBack and exchangeOverlayIndices pass wrapper pointers to native
    // code without checking that the overlays are registered here.
    public void bringOverlayToTop(Overlay overlay) {
        synchronized (NativeEnv.SyncObject) {
            nativeBringOverlayToTop(mMapRenderer, overlay.getOverlay());
        }
    }

    public void sendOverlayToBack(Overlay overlay) {
        synchronized (NativeEnv.SyncObject) {
            nativeSendOverlayToBack(mMapRenderer, overlay.getOverlay());
        }
    }

    public void exchangeOverlayIndices(Overlay overlay1, Overlay overlay2) {
        synchronized (NativeEnv.SyncObject) {
            nativeExchangeOverlayIndices(mMapRenderer, overlay1.getOverlay(),
                    overlay2.getOverlay());
        }
    }

    public void restoreGLContext() {
        synchronized (NativeEnv.SyncObject) {
            nativeRestoreGLContext(mMapRenderer);
        }
    }

    public void onRenderContextLost() {
        synchronized (NativeEnv.SyncObject) {
            nativeOnRenderContextLost(mMapRenderer);
        }
    }

    public void reload() {
        synchronized (NativeEnv.SyncObject) {
            nativeReload(mMapRenderer);
        }
    }

    public void clearCache() {
        synchronized (NativeEnv.SyncObject) {
            nativeClearCache(mMapRenderer);
        }
    }

    public void compactCache() {
        synchronized (NativeEnv.SyncObject) {
            nativeCompactCache(mMapRenderer);
        }
    }

    public void enableBasicMap(boolean enable) {
        synchronized (NativeEnv.SyncObject) {
            nativeEnableBasicMap(mMapRenderer, enable);
        }
    }

    public boolean isBasicMapEnabled() {
        synchronized (NativeEnv.SyncObject) {
            return nativeIsBasicMapEnabled(mMapRenderer);
        }
    }

    public void enableSatelliteMap(boolean enable) {
        synchronized (NativeEnv.SyncObject) {
            nativeEnableSatelliteMap(mMapRenderer, enable);
        }
    }

    public boolean isSatelliteMapEnabled() {
        synchronized (NativeEnv.SyncObject) {
            return nativeIsSatelliteMapEnabled(mMapRenderer);
        }
    }

    public void enableTmc(boolean enable) {
        synchronized (NativeEnv.SyncObject) {
            nativeEnableTmc(mMapRenderer, enable);
        }
    }

    public boolean isTmcEnabled() {
        synchronized (NativeEnv.SyncObject) {
            return nativeIsTmcEnabled(mMapRenderer);
        }
    }

    // value and value2 both pass to native code with the key, unchanged.
    public void setConfigInt(int key, int value, int value2) {
        synchronized (NativeEnv.SyncObject) {
            nativeSetConfigInt(mMapRenderer, key, value, value2);
        }
    }

    public void setConfigBoolean(int key, boolean value) {
        synchronized (NativeEnv.SyncObject) {
            nativeSetConfigBoolean(mMapRenderer, key, value);
        }
    }

    public void enableUserRasterMap(boolean enable) {
        synchronized (NativeEnv.SyncObject) {
            nativeEnableUserRasterMap(mMapRenderer, enable);
        }
    }

    public boolean isUserRasterMapEnabled() {
        synchronized (NativeEnv.SyncObject) {
            return nativeIsUserRasterMapEnabled(mMapRenderer);
        }
    }

    public void setSatellitePicProvider(int provider) {
        synchronized (NativeEnv.SyncObject) {
            nativeSetSatellitePicProvider(mMapRenderer, provider);
        }
    }

    public int getSatellitePicProvider() {
        synchronized (NativeEnv.SyncObject) {
            return nativeGetSatellitePicProvider(mMapRenderer);
        }
    }

    public int getTmcRefreshInterval() {
        synchronized (NativeEnv.SyncObject) {
            return nativeGetTmcRefreshInterval(mMapRenderer);
        }
    }

    public void setTmcRefreshInterval(int interval) {
        synchronized (NativeEnv.SyncObject) {
            nativeSetTmcRefreshInterval(mMapRenderer, interval);
        }
    }

    /**
     * 设置地图数据访问模式
     *
     * @param dataMode 数据模式
     * @see com.ellaza.map.MapRenderer.DataMode
     */
    public void setDataMode(int dataMode) {
        synchronized (NativeEnv.SyncObject) {
            nativeSetDataMode(mMapRenderer, dataMode);
        }
    }

    /**
     * 获得数据模式
     *
     * @return 数据模式
     * @see com.ellaza.map.MapRenderer.DataMode
     */
    public int getDataMode() {
        synchronized (NativeEnv.SyncObject) {
            return nativeGetDataMode(mMapRenderer);
        }
    }

    public void enableBuilding(boolean enable) {
        synchronized (NativeEnv.SyncObject) {
            nativeEnableBuilding(mMapRenderer, enable);
        }
    }

    public boolean isBuildingEnabled() {
        synchronized (NativeEnv.SyncObject) {
            return nativeIsBuildingEnabled(mMapRenderer);
        }
    }

    public int getRenderQuality() {
        synchronized (NativeEnv.SyncObject) {
            return nativeGetRenderQuality(mMapRenderer);
        }
    }

    /**
     * 设置渲染质量
     *
     * @param quality 质量级别(值为RenderQuality的某一项)
     */
    public void setRenderQuality(int quality) {
        synchronized (NativeEnv.SyncObject) {
            nativeSetRenderQuality(mMapRenderer, quality);
        }
    }

    public void setHighestBuildingZoom(float zoomLevel) {
        synchronized (NativeEnv.SyncObject) {
            nativeSetHighestBuildingZoom(mMapRenderer, zoomLevel);
        }
    }

    public float getHighestBuildingZoom() {
        synchronized (NativeEnv.SyncObject) {
            return nativeGetHighestBuildingZoom(mMapRenderer);
        }
    }

    // Returns the URasterData produced by native code. The private constructors of URasterData and
    // URasterArea mean Java callers only read these objects.
    public URasterData getUserRasterAreaAt(Point screenPos) {
        synchronized (NativeEnv.SyncObject) {
            return nativeGetUserRasterAreaAt(mMapRenderer, screenPos.x,
                    screenPos.y);
        }
    }

    public void setCurrentUserRasterFloor(int floorId) {
        synchronized (NativeEnv.SyncObject) {
            nativeSetCurrentUserRasterFloor(mMapRenderer, floorId);
        }
    }

    public int getCurrentUserRasterFloor() {
        synchronized (NativeEnv.SyncObject) {
            return nativeGetCurrentUserRasterFloor(mMapRenderer);
        }
    }

    public void enableIndoorMode(boolean enable) {
        synchronized (NativeEnv.SyncObject) {
            nativeEnableIndoorMode(mMapRenderer, enable);
        }
    }

    public boolean isIndoorModeEnabled() {
        synchronized (NativeEnv.SyncObject) {
            return nativeIsIndoorModeEnabled(mMapRenderer);
        }
    }

    public void highlightTmc(boolean enable) {
        synchronized (NativeEnv.SyncObject) {
            nativeHighlightTmc(mMapRenderer, enable);
        }
    }

    public boolean isTmcHighlighted() {
        synchronized (NativeEnv.SyncObject) {
            return nativeIsTmcHighlighted(mMapRenderer);
        }
    }

    public void enablePanoramaMode(boolean enable) {
        synchronized (NativeEnv.SyncObject) {
            nativeEnablePanoramaMode(mMapRenderer, enable);
        }
    }

    public boolean isPanoramaMode() {
        synchronized (NativeEnv.SyncObject) {
            return nativeIsPanoramaMode(mMapRenderer);
        }
    }

    /**
     * 设置全景站点和摄像机角度 <br>
     *
     * @param uuid      全景uuid
     * @param name      全景名称
     * @param direction 全景站点方向
     */
    public void setPanoramaSite(String uuid, String name, int direction) {
        synchronized (NativeEnv.SyncObject) {
            // Fills the four remaining native arguments with 0, 0, 2 and 90, so this call is
            // equivalent to setPanoramaSite(uuid, name, direction, new Point(0, 0), 2f, 90).
            nativeSetPanoramaSite(mMapRenderer, uuid, name, direction, 0, 0, 2, 90);
        }
    }

    public void setPanoramaSite(String uuid, String name, int direction, Point pano, float zoomLevel, int elevation) {
        synchronized (NativeEnv.SyncObject) {
            // pano must be non-null. Its int x and y go to native code unchanged.
            nativeSetPanoramaSite(mMapRenderer, uuid, name, direction, pano.x, pano.y, zoomLevel, elevation);
        }
    }

    /**
     * 设置全景地图旋转角
     *
     * @param dx
     * @param dy
     */
    public void rotatePanorama(int dx, int dy) {
        synchronized (NativeEnv.SyncObject) {
            nativeRotatePanorama(mMapRenderer, dx, dy);
        }
    }

    public void zoomInPanorama(float level) {
        synchronized (NativeEnv.SyncObject) {
            nativeZoomInPanorama(mMapRenderer, level);
        }
    }

    /**
     * 指定是否启用背景图
     *
     * @param enable
     * @see #isBackgroundEnabled()
     */
    public void enableBackground(boolean enable) {
        synchronized (NativeEnv.SyncObject) {
            nativeEnableBackground(mMapRenderer, enable);
        }
    }

    /**
     * 检查是否启用背景图
     *
     * @return
     * @see #enableBackground(boolean)
     */
    public boolean isBackgroundEnabled() {
        synchronized (NativeEnv.SyncObject) {
            return nativeIsBackgroundEnabled(mMapRenderer);
        }
    }

    // The object-level callbacks this renderer delivers through InternalListener. Annotation and
    // overlay events arrive only for wrappers registered with this renderer.
    public interface Listener {
        /**
         * 需要重画界面
         */
        public void onNeedsDisplay();

        /**
         * Annotation被点击
         *
         * @param annotation
         * @param touchId
         */
        public void onAnnotationClicked(Annotation annotation, int touchId);

        /**
         * Annotation被选中
         *
         * @param annotation
         */
        public void onAnnotationSelected(Annotation annotation);

        /**
         * Annotation被取消选中
         *
         * @param annotation
         */
        public void onAnnotationDeselected(Annotation annotation);

        /**
         * Overlay被点击
         *
         * @param overlay
         * @param touchId
         */
        public void onOverlayClicked(Overlay overlay, int touchId);

        /**
         * Overlay被选中
         *
         * @param overlay
         * @param worldPos
         */
        public void onOverlaySelected(Overlay overlay, Point worldPos);

        /**
         * Overlay被选中
         *
         * @param overlay
         * @param worldPos
         */
        public void onOverlaySelectedNds(Overlay overlay, NdsPoint worldPos);

        /**
         * Overlay被取消选中
         *
         * @param overlay
         */
        public void onOverlayDeselected(Overlay overlay);

        /**
         * POI被选中
         *
         * @param uuid
         * @param worldPos
         */
        public void onPoiSelected(String uuid, Point worldPos);

        /**
         * POI被取消选中
         *
         * @param uuid
         * @param worldPos
         */
        public void onPoiDeselected(String uuid, Point worldPos);

        /**
         * POI被选中
         *
         * @param uuid
         * @param worldPos
         */
        public void onPoiSelectedNds(String uuid, NdsPoint worldPos);

        /**
         * POI被取消选中
         *
         * @param uuid
         * @param worldPos
         */
        public void onPoiDeselectedNds(String uuid, NdsPoint worldPos);

        /**
         * 地图已改变
         *
         * @param cameraSettings
         */
        public void onCameraChanged(int cameraSettings);

        /**
         * 手势动画事件
         */
        public void onGestureAnimationEvent(boolean isEnd);

        /**
         * 摄像机动画结束事件
         */
        public void onCameraAnimationEnded();

        /**
         * 瓦片加载完成事件
         */
        public void onTileLoadingFinished();

        /**
         * 在线数据版本检测完毕
         */
        public void onOnlineDataVersionChecked(boolean newAvailable);

        /**
         * 用户栅格数据有更新
         *
         * @param updatedFloorId 更新了的楼层ID
         */
        public void onUserRasterDataUpdated(int updatedFloorId);
    }

    // The pointer-level counterpart of Listener that the native side calls. It is private and is
    // implemented by the anonymous class the constructor passes to nativeCreate.
    private interface InternalListener {
        public void onNeedsDisplay();

        public void onAnnotationClicked(long annotationPtr, int touchId);

        public void onAnnotationSelected(long annotationPtr);

        public void onAnnotationDeselected(long annotationPtr);

        public void onOverlayClicked(long overlayPtr, int touchId);

        public void onOverlaySelected(long overlayPtr, int worldX, int worldY);

        public void onOverlayDeselected(long overlayPtr);

        public void onOverlaySelectedNds(long overlayPtr, int x, int y);

        public void onPoiSelected(String uuid, int worldX, int worldY);

        public void onPoiDeselected(String uuid, int worldX, int worldY);

        public void onPoiSelectedNds(String uuid, int x, int y);

        public void onPoiDeselectedNds(String uuid, int x, int y);

        public void onCameraChanged(int cameraSetting);

        public void onGestureAnimationEvent(boolean isEnd);

        public void onCameraAnimationEnded();

        public void onTileLoadingFinished();

        public void onOnlineDataVersionChecked(boolean newAvailable);

        public void onUserRasterDataUpdated(int updatedFloorId);
    }

    // Work to run as one unit against a renderer. The object argument is whatever the caller
    // passed to commitDrawTransaction, or null.
    public interface DrawTransaction {
        void doTransaction(MapRenderer mapRenderer, Object object);
    }

    // Runs the transaction while holding SyncObject, so no other thread's native call through
    // MapRenderer can run between the steps inside it. Java monitors are reentrant, so the
    // transaction can call this renderer's own synchronized methods without deadlocking.
    public void commitDrawTransaction(DrawTransaction transaction, Object object) {
        synchronized (NativeEnv.SyncObject) {
            transaction.doTransaction(this, object);
        }
    }

    // Behaves like the two-argument form with a null object.
    public void commitDrawTransaction(DrawTransaction transaction) {
        synchronized (NativeEnv.SyncObject) {
            transaction.doTransaction(this, null);
        }
    }

    /**
     * 使用内存中的图像注册自定义图标
     *
     * @param icon 图标图像
     * @return 自定义图标注册识别ID
     */
    public static int registerCustomIcon(Bitmap icon) {
        // Static: the icon is registered with native code rather than with one renderer. The
        // returned id is what unregisterCustomIcon takes.
        synchronized (NativeEnv.SyncObject) {
            return nativeRegisterCustomIconWithBuffer(icon);
        }
    }

    /**
     * 从文件获取图像数据注册自定义图标
     *
     * @param fileName 带全路径信息的图标文件名
     * @return 自定义图标注册识别ID
     */
    public static int registerCustomIcon(String fileName) {
        synchronized (NativeEnv.SyncObject) {
            return nativeRegisterCustomIconWithFile(fileName);
        }
    }

    /**
     * 删除自定义图标
     *
     * @param imageId 图标注册识别ID
     */
    public static void unregisterCustomIcon(int imageId) {
        synchronized (NativeEnv.SyncObject) {
            nativeUnregisterCustomIcon(imageId);
        }
    }

    // Relies on the garbage collector to destroy a renderer the caller never cleared. Because
    // clearAll returns immediately when the handle is already 0, an earlier explicit clearAll
    // makes this a no-op. The finally block calls super.finalize even if clearAll throws.
    @Override
    protected void finalize() throws Throwable {
        try {
            clearAll();
        } finally {
            super.finalize();
        }
    }
}

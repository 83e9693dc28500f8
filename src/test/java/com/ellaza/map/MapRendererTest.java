/*
 * Robolectric tests for MapRenderer. Each test initialises NativeEnv with a directory under /tmp
 * and cleans it up afterwards. Events records listener callbacks as strings alongside the objects
 * involved, and OverlayTest reuses it. The tests check that a renderer cannot be built without
 * NativeEnv, camera setters and world/screen conversion on an 800x600 viewport, per-renderer view
 * settings and style loading, zoom clamping and deferred animated changes, fitting and dragging,
 * and that clearAll invalidates added overlays and annotations.
 */
package com.ellaza.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;

import com.ellaza.mapdal.InitializationException;
import com.ellaza.mapdal.NativeEnv;
import com.ellaza.mapdal.NdsPoint;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MapRendererTest {

    /** Records the listener calls as "name arg". */
    static class Events implements MapRenderer.Listener {
        final List<String> log = new ArrayList<>();
        final List<Object> objects = new ArrayList<>();

        private void add(String e, Object o) { log.add(e); objects.add(o); }
        public void onNeedsDisplay() { }
        public void onAnnotationClicked(Annotation a, int touchId) { add("annotationClicked", a); }
        public void onAnnotationSelected(Annotation a) { add("annotationSelected", a); }
        public void onAnnotationDeselected(Annotation a) { add("annotationDeselected", a); }
        public void onOverlayClicked(Overlay o, int touchId) { add("overlayClicked", o); }
        public void onOverlaySelected(Overlay o, Point worldPos) { add("overlaySelected", o); }
        public void onOverlaySelectedNds(Overlay o, NdsPoint worldPos) { add("overlaySelectedNds", o); }
        public void onOverlayDeselected(Overlay o) { add("overlayDeselected", o); }
        public void onPoiSelected(String uuid, Point worldPos) { }
        public void onPoiDeselected(String uuid, Point worldPos) { }
        public void onPoiSelectedNds(String uuid, NdsPoint worldPos) { }
        public void onPoiDeselectedNds(String uuid, NdsPoint worldPos) { }
        public void onCameraChanged(int settings) { add("cameraChanged " + settings, null); }
        public void onGestureAnimationEvent(boolean isEnd) { }
        public void onCameraAnimationEnded() { add("animationEnded", null); }
        public void onTileLoadingFinished() { }
        public void onOnlineDataVersionChecked(boolean newAvailable) { }
        public void onUserRasterDataUpdated(int floorId) { }
    }

    private final Events events = new Events();
    private MapRenderer renderer;

    @Before
    public void setUp() throws Exception {
        NativeEnv.init(RuntimeEnvironment.getApplication(), "/tmp/ellaza-map");
        renderer = new MapRenderer(new Rect(0, 0, 800, 600), events);
        // The camera tests assert on cameraChanged entries, so camera events are switched on
        // before any test runs.
        renderer.enableCameraEvents(true, false);
    }

    @After
    public void tearDown() {
        // Added content is cleared while NativeEnv is still set up, then the environment is torn
        // down so the next test starts fresh.
        renderer.clearAll();
        NativeEnv.cleanup();
    }

    @Test
    public void rendererNeedsNativeEnv() throws Exception {
        // Tearing the environment down first makes the constructor throw InitializationException.
        NativeEnv.cleanup();
        try {
            new MapRenderer(new Rect(0, 0, 800, 600), events);
            fail("renderer made before NativeEnv.init");
        } catch (InitializationException expected) {
        }
    }

    @Test
    public void cameraMovesAndConvertsPoints() {
        renderer.setWorldCenter(new Point(11639000, 3990000));
        renderer.setZoomLevel(12);
        assertEquals(new Point(11639000, 3990000), renderer.getWorldCenter());
        assertEquals(12f, renderer.getZoomLevel(), 0f);
        // The world center maps to the middle of the viewport, so an 800x600 rect puts it at (400,
        // 300).
        assertEquals(new PointF(400, 300), renderer.world2screen(new Point(11639000, 3990000)));
        Point p = new Point(11639320, 3989840);
        // Converting an integer world point to screen and back returns the same point.
        assertEquals(p, renderer.screen2World(renderer.world2screen(p)));

        float scale = renderer.getScale();
        events.log.clear();
        renderer.zoomIn(0.3f);
        // The scale halves as the zoom level rises by one, from 12 to 13. A single cameraChanged
        // reports the scale and zoomLevel bits together.
        assertEquals(scale / 2, renderer.getScale(), 0f);
        assertEquals("cameraChanged " + (MapRenderer.CameraSetting.scale | MapRenderer.CameraSetting.zoomLevel),
                events.log.get(0));

        events.log.clear();
        renderer.panTo(new Point(11650000, 3980000));
        assertEquals(new Point(11650000, 3980000), renderer.getWorldCenter());
        assertEquals("cameraChanged " + MapRenderer.CameraSetting.worldCenter, events.log.get(0));
        Point tapped = renderer.screen2World(new PointF(600, 100));
        // A double click raises the zoom from 13 to 14 and keeps the world point under the tap at
        // the same screen position.
        renderer.onTouchDoubleClicked(new Point(600, 100));
        assertEquals(14f, renderer.getZoomLevel(), 0f);
        assertEquals(tapped, renderer.screen2World(new PointF(600, 100)));
        // At zoom 14 a pixel spans 8 world units, 8 * 1.112 m * cos(39.82°) = 6.83 m east-west.
        assertEquals(146, renderer.meter2Pixel(1000));
        // 6.83 m per pixel, at 160 pixels per inch and 0.0254 m per inch, gives 6.83 * 160 /
        // 0.0254 ≈ 43024, checked within 50.
        assertEquals(6.83 * 160 / 0.0254, renderer.getTraditionalMapScale(), 50);
        // A touch with zero points reports that it was not handled.
        assertFalse(renderer.onTouchDown(0, new int[0], new int[0], new int[0]));

        // Every field set on a MapState comes back unchanged from getMapState.
        MapState state = new MapState();
        state.worldCenter = new Point(100, 200);
        state.heading = 30;
        state.zoomLevel = 9;
        state.elevation = 60;
        state.viewShift = 0.25f;
        state.viewport = new Rect(0, 0, 400, 300);
        renderer.setMapState(state);
        MapState got = renderer.getMapState();
        assertEquals(state.worldCenter, got.worldCenter);
        assertEquals(30f, got.heading, 0f);
        assertEquals(9f, got.zoomLevel, 0f);
        assertEquals(60f, got.elevation, 0f);
        assertEquals(0.25f, got.viewShift, 0f);
        assertEquals(state.viewport, got.viewport);
    }

    @Test
    public void viewSettingsAreKeptPerRenderer() throws Exception {
        // Each setter is read back from the same renderer below.
        renderer.setRenderQuality(MapRenderer.RenderQuality.low);
        renderer.highlightTmc(true);
        renderer.setTmcRefreshInterval(120);
        renderer.setHighestBuildingZoom(16.5f);
        renderer.enableOptionalGesture(MapRenderer.OptionalGesture.singleTouchZoom, true);
        renderer.enableIndoorMode(true);
        renderer.enablePanoramaMode(true);
        renderer.enableUserRasterMap(true);
        renderer.setCurrentUserRasterFloor(3);
        renderer.setSatellitePicProvider(MapRenderer.SatellitePicProvider.Bing);
        assertEquals(MapRenderer.RenderQuality.low, renderer.getRenderQuality());
        assertTrue(renderer.isTmcHighlighted() && renderer.isIndoorModeEnabled() && renderer.isPanoramaMode()
                && renderer.isUserRasterMapEnabled());
        assertTrue(renderer.isOptionalGestureEnabled(MapRenderer.OptionalGesture.singleTouchZoom));
        // Only the gesture enabled above reports true; the value 2 reports false.
        assertFalse(renderer.isOptionalGestureEnabled(2));
        assertEquals(120, renderer.getTmcRefreshInterval());
        assertEquals(16.5f, renderer.getHighestBuildingZoom(), 0f);
        assertEquals(3, renderer.getCurrentUserRasterFloor());
        assertEquals(MapRenderer.SatellitePicProvider.Bing, renderer.getSatellitePicProvider());

        // An existing (empty) temporary file loads; once the file is deleted, the same path fails.
        java.io.File style = java.io.File.createTempFile("style", ".css");
        assertTrue(renderer.loadStyleSheet(style.getPath()));
        assertTrue(style.delete());
        assertFalse(renderer.loadStyleSheet(style.getPath()));
    }

    @Test
    public void zoomStaysInItsRangeAndAnimationsApplyOnCommit() {
        // With the range 3 to 15, a request for 20 is clamped to 15.
        renderer.setZoomLevelRange(new Vector2DF(3, 15));
        renderer.setZoomLevel(20);
        assertEquals(15f, renderer.getZoomLevel(), 0f);

        // Between beginAnimations and commitAnimations the heading change is held back: the
        // renderer reports it is animating while getHeading still returns 0.
        renderer.beginAnimations();
        renderer.setHeading(90);
        assertTrue(renderer.isInAnimation());
        assertEquals(0f, renderer.getHeading(), 0f);
        events.log.clear();
        // Commit applies the heading. The log shows one cameraChanged with settings 4, then
        // animationEnded, and the animation state ends.
        renderer.commitAnimations(30, MapRenderer.Animation.linear);
        assertEquals(90f, renderer.getHeading(), 0f);
        assertFalse(renderer.isInAnimation());
        assertEquals("[cameraChanged 4, animationEnded]", events.log.toString());
    }

    @Test
    public void fitAndPanMoveTheWorldRect() {
        // The visible world rect covers the requested area and is centered on its middle:
        // ((1000+9000)/2, (2000+5000)/2) = (5000, 3500).
        renderer.fitWorldArea(new Rect(1000, 2000, 9000, 5000));
        Rect world = renderer.getWorldRect();
        assertTrue(world.contains(new Rect(1000, 2000, 9000, 5000)));
        assertEquals(new Point(5000, 3500), renderer.getWorldCenter());
        assertTrue(renderer.isPointVisibleNds(renderer.getWorldCenterNds()));

        // A one-finger drag to the right moves the center left by the dragged distance.
        float unit = renderer.unitScreen2World(1);
        renderer.onTouchDown(1, new int[] {400}, new int[] {300}, new int[] {0});
        renderer.onTouchMove(1, new int[] {500}, new int[] {300}, new int[] {0});
        renderer.onTouchUp(1, new int[] {500}, new int[] {300}, new int[] {0});
        assertEquals(Math.round(5000 - 100 * unit), renderer.getWorldCenter().x);
    }

    @Test
    public void clearAllInvalidatesEverythingAdded() {
        IconOverlay icon = new IconOverlay("icon.png", false);
        Annotation annotation = new Annotation(new Point(1, 2), 0);
        renderer.addOverlay(icon);
        renderer.addAnnotation(annotation);
        icon.setTitle("bank");
        renderer.clearAll();
        // After clearAll the handles read 0 and the getters return null, including the title that
        // was set after adding.
        assertEquals(0, icon.getOverlay());
        assertEquals(0, annotation.getAnnotation());
        assertNull(icon.getTitle());
        assertNull(annotation.getPosition());
    }
}

/*
 * Robolectric tests for overlays and annotations on a renderer centered at (50000, 50000) at zoom
 * 15, using MapRendererTest.Events to capture callbacks. They check overlay getters and bounding
 * boxes, and draw-order indices as overlays are added, raised, swapped and removed. They also
 * check that values vanish once an overlay is invalidated, and how taps select and deselect
 * annotations and overlays. Further tests cover detached and moved objects keeping their values,
 * and custom icon registration from a bitmap and from a file.
 */
package com.ellaza.map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;

import com.ellaza.mapdal.NativeEnv;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OverlayTest {

    private final MapRendererTest.Events events = new MapRendererTest.Events();
    private MapRenderer renderer;

    @Before
    public void setUp() throws Exception {
        NativeEnv.init(RuntimeEnvironment.getApplication(), "/tmp/ellaza-map");
        renderer = new MapRenderer(new Rect(0, 0, 800, 600), events);
        renderer.setWorldCenter(new Point(50000, 50000));
        renderer.setZoomLevel(15);
    }

    @After
    public void tearDown() {
        renderer.clearAll();
        NativeEnv.cleanup();
    }

    /**
     * Touch methods take integer pixels, so the float screen position is rounded.
     */
    private Point screen(Point world) {
        PointF p = renderer.world2screen(world);
        return new Point(Math.round(p.x), Math.round(p.y));
    }

    @Test
    public void overlaysKeepTheirValuesAndOrder() {
        PolygonOverlay polygon = new PolygonOverlay(new Point[] {
                new Point(10, 40), new Point(70, 20), new Point(30, 90)});
        // The bounding box spans the minimum and maximum of the vertices: x from 10 to 70, y from
        // 20 to 90.
        assertEquals(new Rect(10, 20, 70, 90), polygon.getBoundingBox());
        assertEquals(Overlay.Layer.aboveBase, polygon.getLayer());

        IconOverlay icon = new IconOverlay("icon.png", true);
        icon.setScaleFactor(1.5f);
        icon.setOrientAngle(45);
        icon.setPosition(new Point(5, 6));
        assertEquals(1.5f, icon.getScaleFactor(), 0f);
        assertEquals(45f, icon.getOrientAngle(), 0f);
        assertEquals(new Point(5, 6), icon.getPosition());

        ModelOverlay model = new ModelOverlay("car.obj", false);
        model.setSize(12);
        model.setHeading(270);
        assertEquals(12, model.getSize());
        assertEquals(270, model.getHeading());

        PointsOverlay points = new PointsOverlay(2, false, 3, 5);
        points.addPoints(new Point[] {new Point(1, 9), new Point(4, 2)}, new String[] {"a", "b"}, 0);
        // The points (1, 9) and (4, 2) give x from 1 to 4 and y from 2 to 9.
        assertEquals(new Rect(1, 2, 4, 9), points.getBoundingBox());

        renderer.addOverlay(polygon);
        renderer.addOverlay(icon);
        renderer.addOverlay(model);
        // Indices follow the order the overlays were added.
        assertArrayEquals(new int[] {0, 1, 2}, new int[] {polygon.getIndex(), icon.getIndex(), model.getIndex()});
        renderer.bringOverlayToTop(polygon);
        // Raising polygon moves it to the last index 2; icon and model each shift down by one.
        assertArrayEquals(new int[] {2, 0, 1}, new int[] {polygon.getIndex(), icon.getIndex(), model.getIndex()});
        renderer.exchangeOverlayIndices(icon, polygon);
        // Swapping trades icon's 0 for polygon's 2 and leaves model at 1.
        assertArrayEquals(new int[] {0, 2, 1}, new int[] {polygon.getIndex(), icon.getIndex(), model.getIndex()});

        // Removing model invalidates it (handle 0, size 0), and icon closes the gap, moving from 2
        // to 1.
        renderer.removeOverlay(model);
        assertEquals(0, model.getOverlay());
        assertEquals(0, model.getSize());
        assertEquals(1, icon.getIndex());
    }

    @Test
    public void markValuesNeedAHandle() {
        IconOverlay icon = new IconOverlay("icon.png", false);
        icon.setTitle("Station");
        icon.setPositionNds(new com.ellaza.mapdal.NdsPoint(1193046, 2386092));
        icon.setHidden(true);
        icon.setTag(-7);
        assertEquals("Station", icon.getTitle());
        assertEquals(2386092, icon.getPositionNds().y);
        assertTrue(icon.isHidden());
        assertEquals(-7, icon.getTag());

        // Once invalid, setters are ignored and getters return defaults: null, false, -1 and 0.
        icon.setInvalid();
        icon.setTitle("ignored");
        assertNull(icon.getTitle());
        assertNull(icon.getPositionNds());
        assertFalse(icon.isHidden());
        assertEquals(-1, icon.getTag());
        assertEquals(0, icon.getColor());
    }

    @Test
    public void tapsReachTheListenerWithTheAddedObjects() {
        // Both annotations use the registered 8x8 icon; first sits 100 world units above and right
        // of the center, and second 100 below and left.
        int iconId = MapRenderer.registerCustomIcon(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        Annotation first = new Annotation(new Point(50100, 50100), iconId);
        Annotation second = new Annotation(new Point(49900, 49900), iconId);
        renderer.addAnnotation(first);
        renderer.addAnnotation(second);

        renderer.onTap(screen(new Point(50100, 50100)));
        // One tap on first gives a click and then a selection, both carrying first.
        assertEquals("[annotationClicked, annotationSelected]", events.log.toString());
        assertSame(first, events.objects.get(0));
        assertSame(first, events.objects.get(1));
        assertTrue(first.isSelected());
        // The hit test at that spot returns only first.
        assertArrayEquals(new Annotation[] {first}, renderer.hitTestAnnotations(screen(new Point(50100, 50100))));

        events.log.clear();
        events.objects.clear();
        renderer.selectAnnotation(second);
        // Selecting second reports its selection first, then the deselection of first as the
        // second entry.
        assertEquals("[annotationSelected, annotationDeselected]", events.log.toString());
        assertSame(first, events.objects.get(1));
        assertFalse(first.isSelected());

        // A removed annotation is no longer hit; the overlay below it is.
        IconOverlay icon = new IconOverlay("icon.png", false);
        icon.setPosition(new Point(50100, 50100));
        renderer.addOverlay(icon);
        // The icon sits at the same spot as first; after first is removed, a click there lands on
        // the icon.
        renderer.removeAnnotation(first);
        events.log.clear();
        events.objects.clear();
        renderer.onTouchClicked(screen(new Point(50100, 50100)));
        assertEquals("overlayClicked", events.log.get(0));
        assertSame(icon, events.objects.get(0));
        assertTrue(icon.isSelected());

        // A tap on empty map deselects both.
        events.log.clear();
        // (5, 5) is far from every object, so the tap deselects the selected annotation and then
        // the overlay, in that order.
        renderer.onTouchClicked(new Point(5, 5));
        assertEquals("[annotationDeselected, overlayDeselected]", events.log.toString());
        assertFalse(icon.isSelected());
    }

    @Test
    public void detachedAnnotationRaisesNoEvents() {
        Annotation annotation = new Annotation(new Point(50000, 50000), 0);
        renderer.addAnnotation(annotation);
        // A detached annotation raises no events on a tap at the screen center, yet keeps its
        // position.
        renderer.detachAnnotation(annotation);
        renderer.onTap(new Point(400, 300));
        assertTrue(events.log.isEmpty());
        assertEquals("detached, still valid", 50000, annotation.getPosition().x);
    }

    @Test
    public void movedObjectsAnswerOnTheTargetRenderer() throws Exception {
        MapRenderer other = new MapRenderer(new Rect(0, 0, 800, 600), new MapRendererTest.Events());
        Annotation annotation = new Annotation(new Point(50000, 50000), 0);
        IconOverlay icon = new IconOverlay("icon.png", false);
        icon.setPosition(new Point(50000, 50000));
        other.addAnnotation(annotation);
        other.addOverlay(icon);

        // Both kinds are moved from other into renderer, so renderer's hit test finds the
        // annotation and clearing other does not invalidate it.
        renderer.moveAnnotations(other);
        renderer.moveOverlays(other);
        assertArrayEquals(new Annotation[] {annotation}, renderer.hitTestAnnotations(new Point(400, 300)));
        other.clearAll();
        assertEquals("still held by the target", 50000, annotation.getPosition().x);

        // With the annotation gone, a click at the center reaches the icon, which moved with it.
        renderer.removeAnnotation(annotation);
        renderer.onTouchClicked(new Point(400, 300));
        assertEquals("overlayClicked", events.log.get(0));
        assertSame(icon, events.objects.get(0));
    }

    @Test
    public void customIconsGetDistinctIds() throws Exception {
        File file = File.createTempFile("icon", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        int fromBitmap = MapRenderer.registerCustomIcon(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        int fromFile = MapRenderer.registerCustomIcon(file.getPath());
        // Ids from a bitmap and from a PNG file are both positive and distinct.
        assertTrue(fromBitmap > 0 && fromFile > 0);
        assertNotEquals(fromBitmap, fromFile);
        MapRenderer.unregisterCustomIcon(fromFile);
        file.delete();
    }
}

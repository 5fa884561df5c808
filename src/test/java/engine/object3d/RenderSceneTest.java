/*
 * Tests renderScene by reading the world's render queue after each frame, with the default camera
 * at the origin looking down +z. The view's half width and half height at depth 1 are both 1.
 * place builds an object before adding it, so it has the polygon list that renderScene requires.
 * The After method resets the static Config values that single tests change.
 */
package engine.object3d;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

public class RenderSceneTest {
    private static final float E = 1e-4f;

    /** The camera stands at the origin and looks down +z. */
    private final World world = new World();

    @After
    public void restoreConfig() {
        Config.maxDistance = -1f;
        Config.clampDistance = false;
        Config.clampValue = 0f;
        Config.useDistanceTexture = false;
    }

    /** A triangle with its first point at (x, y, z). */
    private static Object3D triangle(float x, float y, float z) {
        // Room for three polygons, so tests can add up to two more.
        Object3D obj = new Object3D(3);
        obj.addPolygon(x, y, z, x + 1, y, z, x, y + 1, z, 0, 0, 1, 0, 0, 1, 0);
        return obj;
    }

    private Object3D place(Object3D obj) {
        obj.build();
        world.addObject(obj);
        return obj;
    }

    private List<Object3D> queued() {
        List<Object3D> objects = new ArrayList<Object3D>();
        for (RenderQueue.Entry entry : world.queue.entries) {
            objects.add(entry.obj);
        }
        return objects;
    }

    private void render() {
        world.renderScene(new Renderer());
    }

    @Test
    public void queuesWhatIsInFrontOfTheCamera() {
        Object3D front = place(triangle(0, 0, 5));
        place(triangle(0, 0, -5));
        render();
        // The triangle at z = -5 lies behind the camera and is not queued.
        assertEquals(1, world.queue.entries.size());
        RenderQueue.Entry entry = world.queue.entries.get(0);
        assertSame(front, entry.obj);
        // Here the sort key equals the triangle's depth of 5.
        assertEquals(5f, entry.sortKey, E);
        assertEquals(0, entry.poly.index);

        // The next frame starts with an empty queue.
        render();
        // Still one entry, not two, because renderScene clears the queue first.
        assertEquals(1, world.queue.entries.size());
    }

    @Test
    public void cullsWhatLiesWhollyBeyondOnePlane() {
        // At depth 5 the view spans x from -5 to 5, so a triangle at x 20 to 21 lies wholly beyond
        // the right plane.
        place(triangle(20, 0, 5));
        Object3D spread = triangle(-20, 0, 5);
        // This polygon spans x from -20 to 20, so the object's points lie on both sides and it is
        // not culled; both of its polygons are queued, including the one wholly to the left.
        spread.addPolygon(-20, 0, 5, 20, 0, 5, 0, 20, 5, 0, 0, 0, 0, 0, 0, 0);
        place(spread);
        render();
        assertEquals(2, world.queue.entries.size());
        assertSame(spread, world.queue.entries.get(0).obj);
    }

    @Test
    public void smallMeshesAreTestedByTheirPointsAndLargeOnesByTheirBox() {
        Object3D small = place(triangle(0, 0, 5));
        Object3D large = triangle(0, 0, 5);
        large.addPolygon(0, 0, 6, 1, 0, 6, 0, 1, 6, 0, 0, 0, 0, 0, 0, 0);
        large.addPolygon(0, 0, 7, 1, 0, 7, 0, 1, 7, 0, 0, 0, 0, 0, 0, 0);
        place(large);
        // Both boxes are moved far to the right. The one-polygon object is still judged by its own
        // points and drawn, while the three-polygon object is judged by its box and culled.
        small.setBoundingBox(100, 101, 0, 1, 5, 6);
        large.setBoundingBox(100, 101, 0, 1, 5, 6);
        render();
        assertEquals(1, world.queue.entries.size());
        assertSame(small, world.queue.entries.get(0).obj);
    }

    @Test
    public void keepsTheNearestLights() {
        Object3D obj = place(triangle(0, 0, 0));
        int[] order = {5, 1, 9, 3, 10, 2, 8, 4, 7, 6};
        for (int d : order) {
            // Lights at z = 100 … 1000, added out of order.
            world.addLight(0, 0, 100 * d, 255, 0, 0);
        }
        render();
        for (int i = 0; i < 8; i++) {
            // The test expects the eight nearest lights in order of distance, nearest first; the
            // lights at 900 and 1000 are left out.
            assertEquals(-100f * (i + 1), obj.lightCache[i][3], E);
        }
        assertEquals(1f, obj.lightCache[0][4], E);
    }

    @Test
    public void aCustomRadiusOverridesTheCutoff() {
        Config.maxDistance = 50;
        Object3D obj = place(triangle(0, 0, 0));
        world.addLight(0, 0, 100, 0, 0, 0);
        // A radius of 300 keeps the light at 200, although it lies beyond the maximum distance of
        // 50.
        world.vertices.radii[world.addLight(0, 0, 200, 0, 0, 0)] = 300;
        // A radius of 5 drops the light at 10, although it lies within 50.
        world.vertices.radii[world.addLight(0, 0, 10, 0, 0, 0)] = 5;
        render();
        assertEquals(-200f, obj.lightCache[0][3], E);
        // Only one light is kept; the light at 100, with no radius, is beyond the cutoff.
        assertEquals(-9999f, obj.lightCache[1][0], E);
    }

    @Test
    public void customDistancesAndClampedAttenuation() {
        Config.clampDistance = true;
        Config.clampValue = 7;
        Object3D obj = place(triangle(0, 0, 0));
        world.addLight(0, 0, 10, 0, 0, 0);
        int far = world.addLight(0, 0, 100, 0, 0, 0);
        // A custom distance of 1 sorts the light at 100 ahead of the light at 10.
        world.vertices.distances[far] = 1;
        world.vertices.attenuation[far] = -2;
        render();
        assertEquals(-100f, obj.lightCache[0][3], E);
        // With clamping on, the test expects this light's first entry to be the clamp value, 7.
        assertEquals(7f, obj.lightCache[0][0], E);
        assertEquals(-10f, obj.lightCache[1][3], E);
        // The light with default attenuation is expected to hold -1 there.
        assertEquals(-1f, obj.lightCache[1][0], E);
    }

    @Test
    public void distanceTextureKey() {
        Config.useDistanceTexture = true;
        Object3D obj = triangle(0, 0, 5);
        obj.textureIndices[0] = 3;
        obj.container = new Group();
        obj.container.layer = 2;
        place(obj);
        render();
        // Unlike the plain depth of 5 in queuesWhatIsInFrontOfTheCamera, this key also depends on
        // the texture id and the container layer set above.
        assertEquals(12003f, world.queue.entries.get(0).sortKey, E);
    }

    @Test
    public void aFiredTriggerQueuesAStaticObjectAgain() {
        Object3D obj = triangle(0, 0, 5);
        Trigger trigger = new Trigger();
        obj.getMesh().triggers = new ArrayList<Trigger>();
        obj.getMesh().triggers.add(trigger);
        // The object is added without place; the static build mode is set instead.
        obj.setBuildMode(true, true);
        world.addObject(obj);
        render();
        // No trigger has fired, so nothing is re-sorted.
        assertTrue(world.queue.resorted.isEmpty());

        trigger.fired = true;
        render();
        assertEquals(1, world.queue.resorted.size());
        // A fired trigger queues the object for re-sorting once and is reset.
        assertFalse(trigger.fired);
    }

    @Test
    public void compileCollapsesOneTextureSetAndSortsSeveral() {
        Object3D same = triangle(0, 0, 5);
        same.addPolygon(0, 0, 6, 1, 0, 6, 0, 1, 6, 0, 0, 0, 0, 0, 0, 0);
        Object3D mixed = triangle(0, 0, 5);
        mixed.addPolygon(0, 0, 6, 1, 0, 6, 0, 1, 6, 0, 0, 0, 0, 0, 0, 0);
        mixed.addPolygon(0, 0, 7, 1, 0, 7, 0, 1, 7, 0, 0, 0, 0, 0, 0, 1);
        mixed.textureIndices[0] = 1;
        place(same);
        place(mixed);
        render();
        // Both polygons use texture 0, so the per-polygon ids collapse to a single entry.
        assertArrayEquals(new int[]{0}, same.textureIndices);
        // textureIndices stays indexed by polygon number, while 717–719 show the polygon list
        // reordered so that polygon 1, the only one with texture 0, comes first.
        assertArrayEquals(new int[]{1, 0, 1}, mixed.textureIndices);
        assertEquals(1, mixed.polygons.get(0).index);
        assertEquals(0, mixed.polygons.get(1).index);
        assertEquals(2, mixed.polygons.get(2).index);
    }
}

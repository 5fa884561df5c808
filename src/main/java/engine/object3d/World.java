/*
 * Holds one scene's camera, render queue, lights and objects, and turns them into the polygons a
 * frame queues. Lights are parallel arrays in a VertexArray, indexed by light number, and count
 * marks the next free slot; addLight fills that slot and renderScene reads every slot below count.
 * renderScene clears the queue and moves every light into camera space before it walks the objects
 * in the order they were added. Objects join through addObject, which also gives each one its
 * back-reference to this world.
 */
package engine.object3d;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A scene: its objects, lights and camera.
 */
public class World implements Serializable {
    /**
     * The thread that made the last world; every other thread gets matrices of its own.
     */
    static Thread mainThread;

    /**
     * The camera.
     */
    ViewParams view = new ViewParams();

    /**
     * What the current frame draws.
     */
    RenderQueue queue = new RenderQueue();

    /**
     * The lights, at most 64.
     */
    VertexArray vertices = new VertexArray(64);

    /**
     * The group of objects that have none of their own.
     */
    Group root = new Group();

    /**
     * The objects of this world.
     */
    List<Object3D> objects = new ArrayList<Object3D>();

    /**
     * Creates an empty world.
     */
    public World() {
        // Static, so each new world overwrites it: the thread of the world made last wins.
        mainThread = Thread.currentThread();
    }

    /**
     * Adds an object to this world.
     *
     * @param obj The object
     */
    public void addObject(Object3D obj) {
        // There is no duplicate check: adding the same object twice lists it twice, and findObject
        // returns the first entry.
        obj.world = this;
        objects.add(obj);
    }

    /**
     * Adds a light that is on, with no custom distance or radius and the default attenuation.
     *
     * @param red   Red, 0 to 255
     * @param green Green, 0 to 255
     * @param blue  Blue, 0 to 255
     * @return The light's number
     */
    public int addLight(float x, float y, float z, float red, float green, float blue) {
        VertexArray lights = vertices;
        // Light numbers follow the order of adding (0, 1, 2…) and index every array of the
        // VertexArray, as callers do with radii[number].
        int light = lights.count;
        lights.x[light] = x;
        lights.y[light] = y;
        lights.z[light] = z;
        lights.red[light] = red;
        lights.green[light] = green;
        lights.blue[light] = blue;
        lights.distances[light] = -1f;
        lights.radii[light] = -1f;
        lights.attenuation[light] = -1f;
        lights.selected[light] = true;
        // Raised after the slot is written; renderScene only visits slots below count.
        lights.count++;
        return light;
    }

    /**
     * Finds an object of this world by its name.
     *
     * @param name The name
     * @return The object, or null if none has that name
     */
    public Object3D findObject(String name) {
        for (Object3D obj : objects) {
            if (obj.getName().equals(name)) {
                return obj;
            }
        }
        return null;
    }

    /**
     * Prepares a frame: puts the lights into camera space, and queues the polygons of every visible, built object.
     *
     * @param renderer The renderer
     */
    public void renderScene(Renderer renderer) {
        queue.clear();

        // The lights go into camera space as checkVisibility puts points into eye space: (p - eye) x view.
        float[][] m = view.viewMatrix.elements;
        VertexArray lights = vertices;
        for (int i = 0; i < lights.count; i++) {
            float dx = lights.x[i] - view.eyeX;
            float dy = lights.y[i] - view.eyeY;
            float dz = lights.z[i] - view.eyeZ;
            // Row-vector form: each axis sums the eye-relative coordinates down one matrix column,
            // plus row 3. With the identity view and the eye at the origin, a light at (0, 0, 100)
            // lands at (0, 0, 100).
            lights.screenX[i] = dx * m[0][0] + dy * m[1][0] + dz * m[2][0] + m[3][0];
            lights.screenY[i] = dx * m[0][1] + dy * m[1][1] + dz * m[2][1] + m[3][1];
            lights.screenZ[i] = dx * m[0][2] + dy * m[1][2] + dz * m[2][2] + m[3][2];
        }

        for (Object3D obj : objects) {
            // Built objects have a polygon list; it is filled once, with every mesh polygon.
            if (obj.visible && (obj.polygons != null)) {
                // On the first frame after building, there is one Polygon per mesh polygon number,
                // then refreshPolygons; later frames reuse the list.
                if (obj.polygons.isEmpty()) {
                    for (int i = 0; i < obj.meshData.polygonCount; i++) {
                        obj.addPolygon(new Polygon(i));
                    }
                    obj.refreshPolygons();
                }
                obj.updateLights();
                obj.checkVisibility(renderer);
            }
        }
    }
}

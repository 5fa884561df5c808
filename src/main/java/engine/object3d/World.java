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
        mainThread = Thread.currentThread();
    }

    /**
     * Adds an object to this world.
     *
     * @param obj The object
     */
    public void addObject(Object3D obj) {
        obj.world = this;
        objects.add(obj);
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
}

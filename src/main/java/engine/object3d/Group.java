package engine.object3d;

import java.io.Serializable;

/**
 * A group of objects.
 */
public class Group implements Serializable {
    /**
     * Are the group's objects shown?
     */
    boolean visible = true;

    /**
     * Layer of the group; the distance-texture sort key adds 1000 per layer.
     */
    int layer;
}

/*
 * Refers to a mesh polygon by its number, so the same index still picks the polygon's texture id
 * when an object's polygon list is reordered.
 */
package engine.object3d;

import java.io.Serializable;

/**
 * An entry of an object's polygon list.
 */
public class Polygon implements Serializable {
    /**
     * Number of the polygon in the object's mesh, the index into its textureIndices.
     */
    int index;

    /**
     * Creates the entry for a mesh polygon.
     *
     * @param index Number of the polygon in the mesh
     */
    public Polygon(int index) {
        this.index = index;
    }
}

/*
 * Holds three public float components, written directly or through of; a new vector starts at (0,
 * 0, 0).
 */
package engine.object3d;

/**
 * A point or direction in 3D space.
 */
public class Vector3 {
    /**
     * The components.
     */
    public float x, y, z;

    /**
     * Creates the vector (0, 0, 0).
     */
    public Vector3() {
    }

    /**
     * Creates a vector from its components.
     *
     * @return The new vector
     */
    public static Vector3 of(float x, float y, float z) {
        Vector3 v = new Vector3();
        v.x = x;
        v.y = y;
        v.z = z;
        return v;
    }
}

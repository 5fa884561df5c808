/*
 * Wraps one Object3D, held by reference and fixed at construction.
 */
package engine.object3d;

/**
 * Gives access to an object.
 */
public class ObjectAccessor {
    /**
     * The object this accessor was made for.
     */
    Object3D object;

    /**
     * Creates the accessor of an object.
     *
     * @param object The object
     */
    public ObjectAccessor(Object3D object) {
        this.object = object;
    }
}

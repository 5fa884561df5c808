package engine.object3d;

/**
 * The bounding volume of an object.
 */
public interface Collider {
}

package engine.object3d;

/**
 * An effect assigned to an object.
 */
public interface Effect {
    /**
     * Prepares the effect before the object is drawn.
     */
    void prepare();
}

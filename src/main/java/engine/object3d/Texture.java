package engine.object3d;

/**
 * A texture. It holds no pixels.
 */
public class Texture {
    /**
     * Is the texture in use?
     */
    boolean active = true;
}

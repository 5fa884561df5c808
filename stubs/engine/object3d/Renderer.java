package engine.object3d;

/**
 * Stand-in for the engine's renderer, which is not part of this library. It draws nothing: what a frame would
 * draw stays in the world's render queue.
 */
public class Renderer {
    /**
     * Number of render passes; two or more make every object need sorting.
     */
    static int passCount = 1;
}

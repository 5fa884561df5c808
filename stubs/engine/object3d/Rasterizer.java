package engine.object3d;

/**
 * Stand-in for the engine's rasterizer, which is not part of this library. Object3D only declares a field of
 * this type.
 */
public class Rasterizer {
}

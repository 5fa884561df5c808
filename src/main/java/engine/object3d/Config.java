package engine.object3d;

/**
 * Global settings of the engine.
 */
public class Config {
    /**
     * Number of texture layers a polygon can have, the base layer included.
     */
    public static int maxTextureLayers = 4;

    /**
     * Number of children an object can have.
     */
    public static int maxChildren = 8;

    /**
     * If set, building an animated object moves its mesh to the first key frame.
     */
    public static boolean animateOnBuild = false;

    /**
     * Depth of the near clipping plane.
     */
    public static float nearPlane = 1f;

    /**
     * Depth of the far clipping plane.
     */
    public static float farPlane = 1000f;

    /**
     * If set, untextured objects are sorted by their texture id instead of their depth.
     */
    public static boolean useDistanceTexture = false;

    /**
     * If set, the texture indices of an object whose polygons all use the same texture set are collapsed to one.
     */
    public static boolean mergeTextures = true;

    /**
     * Lights further away than this are ignored; a negative value means no cutoff.
     */
    public static float maxDistance = -1f;

    /**
     * If set, a negative attenuation other than -1 is replaced by clampValue.
     */
    public static boolean clampDistance = false;

    /**
     * The attenuation used for clamped lights.
     */
    public static float clampValue = 0f;
}

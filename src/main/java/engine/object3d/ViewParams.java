package engine.object3d;

import java.io.Serializable;

/**
 * The camera of a world.
 */
public class ViewParams implements Serializable {
    /**
     * Half width and half height of the view at depth 1.
     */
    float ratioX = 1f, ratioY = 1f;

    /**
     * Horizontal and vertical shift of the view, as a share of its half width and height.
     */
    float clipX, clipY;

    /**
     * Position of the camera.
     */
    float eyeX, eyeY, eyeZ;

    /**
     * Turns eye-relative points into camera space; the identity looks down +z.
     */
    Matrix4 viewMatrix = new Matrix4();
}

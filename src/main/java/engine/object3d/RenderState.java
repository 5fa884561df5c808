package engine.object3d;

import java.io.Serializable;

/**
 * The render state of an object.
 */
public class RenderState implements Serializable {
}

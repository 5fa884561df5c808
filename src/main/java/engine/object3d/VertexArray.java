/*
 * Stores the world's lights as parallel arrays indexed by light number, all allocated at one
 * capacity; count, not the array length, tells how many entries are in use.
 */
package engine.object3d;

import java.io.Serializable;

/**
 * The lights of a world.
 */
public class VertexArray implements Serializable {
    /**
     * Number of lights.
     */
    int count;

    /**
     * World position of each light.
     */
    float[] x, y, z;

    /**
     * Camera space position of each light, written by World.renderScene.
     */
    float[] screenX, screenY, screenZ;

    /**
     * Colour of each light, 0 to 255.
     */
    float[] red, green, blue;

    /**
     * Custom distance of each light; -1 means none.
     */
    float[] distances;

    /**
     * Custom radius of each light; negative means none.
     */
    float[] radii;

    /**
     * Attenuation of each light; -1 is the default.
     */
    float[] attenuation;

    /**
     * Is the light on?
     */
    boolean[] selected;

    /**
     * Creates room for lights.
     *
     * @param capacity Number of lights
     */
    public VertexArray(int capacity) {
        // count stays 0 here. Every array gets the same length, so light i has an entry in each.
        // Distances and attenuation start at 0, not at -1.
        x = new float[capacity];
        y = new float[capacity];
        z = new float[capacity];
        screenX = new float[capacity];
        screenY = new float[capacity];
        screenZ = new float[capacity];
        red = new float[capacity];
        green = new float[capacity];
        blue = new float[capacity];
        distances = new float[capacity];
        radii = new float[capacity];
        attenuation = new float[capacity];
        selected = new boolean[capacity];
    }

    /**
     * Returns a light's attenuation.
     *
     * @param light The light
     * @return The attenuation; -1 is the default
     */
    public float getAttenuation(int light) {
        // Returns the stored value as it is, with no Config clamping applied here.
        return attenuation[light];
    }
}

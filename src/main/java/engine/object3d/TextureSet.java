/*
 * Stores a polygon's texture layers as parallel arrays, sized by Config.maxTextureLayers when the
 * set is created and filled in order by add.
 */
package engine.object3d;

import java.io.Serializable;

/**
 * The textures of a polygon, one entry a layer. Entry 0 is the base texture.
 */
public class TextureSet implements Serializable {
    /**
     * Number of layers in the set.
     */
    int count;

    /**
     * Texture id of each layer.
     */
    int[] ids = new int[Config.maxTextureLayers];

    /**
     * Uv data id of each layer.
     */
    int[] uvIds = new int[Config.maxTextureLayers];

    /**
     * Texture coordinates of the three points, one entry a layer.
     */
    float[] u1 = new float[Config.maxTextureLayers], v1 = new float[Config.maxTextureLayers],
            u2 = new float[Config.maxTextureLayers], v2 = new float[Config.maxTextureLayers],
            u3 = new float[Config.maxTextureLayers], v3 = new float[Config.maxTextureLayers];

    /**
     * Appends a layer.
     *
     * @param id   Texture id
     * @param uvId Uv data id
     */
    public void add(int id, int uvId, float u1, float v1, float u2, float v2, float u3, float v3) {
        // count is the next free layer, so with the default limit of 4 a fifth add throws
        // ArrayIndexOutOfBoundsException. Changing Config.maxTextureLayers later does not resize
        // sets that already exist.
        ids[count] = id;
        uvIds[count] = uvId;
        this.u1[count] = u1;
        this.v1[count] = v1;
        this.u2[count] = u2;
        this.v2[count] = v2;
        this.u3[count] = u3;
        this.v3[count] = v3;
        count++;
    }
}

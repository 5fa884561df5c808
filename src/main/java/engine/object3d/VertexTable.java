/*
 * Pairs per-slot texture coordinates with a mesh that it edits. findVertex and addVertex look up
 * and append points in that mesh. reset allocates the extra layer rows, and compact trims every
 * coordinate array to the mesh's vertex count.
 */
package engine.object3d;

import java.io.Serializable;
import java.util.Arrays;

/**
 * The texture coordinates of an object's vertex slots, and the point lookup of its mesh.
 */
public class VertexTable implements Serializable {
    /**
     * The mesh whose points this table looks up and adds.
     */
    MeshData mesh;

    /**
     * Base layer texture coordinates, one entry a vertex slot.
     */
    float[] u, v;

    /**
     * Texture coordinates of the extra layers, one row a layer; null until reset.
     */
    float[][] uLayers, vLayers;

    /**
     * The textures set by setTextures.
     */
    TextureSet textures;

    /**
     * Creates the table of a mesh.
     *
     * @param capacity Number of vertex slots
     * @param mesh     The mesh
     */
    public VertexTable(int capacity, MeshData mesh) {
        this.mesh = mesh;
        u = new float[capacity];
        v = new float[capacity];
    }

    /**
     * Looks for a mesh point with exactly these coordinates.
     *
     * @return The point's index, or -1 if there is none
     */
    public int findVertex(float x, float y, float z) {
        for (int i = 0; i < mesh.pointCount; i++) {
            // Uses exact float equality, so only identical coordinates match, and the first
            // matching point wins.
            if ((mesh.x[i] == x) && (mesh.y[i] == y) && (mesh.z[i] == z)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Appends a point to the mesh.
     *
     * @return The new point's index
     */
    public int addVertex(float x, float y, float z) {
        // The point goes at pointCount with no capacity check, so the mesh must still have room
        // for it.
        int index = mesh.pointCount;
        mesh.x[index] = x;
        mesh.y[index] = y;
        mesh.z[index] = z;
        mesh.pointCount++;
        return index;
    }

    /**
     * Creates the extra layers where they don't exist; existing data is kept.
     */
    public void reset() {
        // The rows are made only once, with the current length of u, which after compact is the
        // vertex count. There are maxTextureLayers - 1 rows because the base layer lives in u and
        // v.
        if (uLayers == null) {
            uLayers = new float[Config.maxTextureLayers - 1][u.length];
            vLayers = new float[Config.maxTextureLayers - 1][u.length];
        }
    }

    /**
     * Shrinks the coordinates to the vertex slots in use.
     */
    public void compact() {
        // Trims to vertexCount: with room for 12 slots and 9 in use, every array becomes 9 long.
        int size = mesh.vertexCount;
        u = Arrays.copyOf(u, size);
        v = Arrays.copyOf(v, size);
        if (uLayers != null) {
            for (int i = 0; i < uLayers.length; i++) {
                uLayers[i] = Arrays.copyOf(uLayers[i], size);
                vLayers[i] = Arrays.copyOf(vLayers[i], size);
            }
        }
    }
}

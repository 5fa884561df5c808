/*
 * Keeps a mesh as parallel per-point arrays, with polygons reaching points through vertex slots:
 * polygonVertices gives a polygon's three slots and vertexIndices maps each slot to a point.
 * Bounds and center read only the mesh points in front of an added bounding box, while transform
 * moves every point, box corners included. calcNormals rebuilds the point normals from the
 * polygons and sets normalsCalculated, and finish makes preset normals count as calculated. sort
 * reorders an object's polygon list by the object's texture ids.
 */
package engine.object3d;

import java.io.Serializable;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The mesh of an object: its points, normals, vertex slots and polygons.
 */
public class MeshData implements Serializable {
    /**
     * Number of points and vertex slots the mesh has room for.
     */
    int capacity;

    /**
     * Point coordinates, one entry a point.
     */
    float[] x, y, z;

    /**
     * Point normals, one entry a point.
     */
    float[] nx, ny, nz;

    /**
     * The point of each vertex slot.
     */
    int[] vertexIndices;

    /**
     * The three vertex slots of each polygon.
     */
    int[][] polygonVertices;

    /**
     * Numbers of points, vertex slots and polygons in use.
     */
    int pointCount, vertexCount, polygonCount;

    /**
     * First and last corner of an added bounding box; 0 means no box.
     */
    int staticStart, staticEnd;

    /**
     * Were the normals given by the creator?
     */
    boolean normalsSet;

    /**
     * Are the normals up to date?
     */
    boolean normalsCalculated;

    /**
     * Sort keys of an animated mesh.
     */
    float[] sortKeys;

    /**
     * Triggers that mark the object for sorting again.
     */
    List<Trigger> triggers;

    /**
     * Creates an empty mesh.
     *
     * @param capacity Number of points and vertex slots
     */
    public MeshData(int capacity) {
        this.capacity = capacity;
        x = new float[capacity];
        y = new float[capacity];
        z = new float[capacity];
        nx = new float[capacity];
        ny = new float[capacity];
        nz = new float[capacity];
        vertexIndices = new int[capacity];
        // There is one polygon row per three slots, so a capacity of 10 gives room for 3 polygons.
        polygonVertices = new int[capacity / 3][3];
    }

    /**
     * Marks the mesh as complete, so that preset normals count as calculated.
     */
    public void finish() {
        // A mesh whose normals were not given is left marked as not calculated.
        normalsCalculated = normalsSet;
    }

    /**
     * Number of mesh points in front of an added bounding box.
     */
    private int meshPoints() {
        // A box added at point 8 of a 12-point mesh gives staticStart 8, so only points 0 to 7
        // count.
        return (staticStart != 0) ? staticStart : pointCount;
    }

    /**
     * Returns the extent of the mesh points, an added bounding box left out.
     *
     * @return {minX, maxX, minY, maxY, minZ, maxZ}
     */
    public float[] getBoundsArray() {
        float[] bounds = new float[6];
        for (int i = 0; i < meshPoints(); i++) {
            float[] p = {x[i], y[i], z[i]};
            for (int a = 0; a < 3; a++) {
                // Point 0 seeds both the minimum and the maximum; with no points, all six bounds
                // stay 0. Points (1, 2, 3) and (-1, 5, 0) give {-1, 1, 2, 5, 0, 3}.
                if ((i == 0) || (p[a] < bounds[a * 2])) {
                    bounds[a * 2] = p[a];
                }
                if ((i == 0) || (p[a] > bounds[a * 2 + 1])) {
                    bounds[a * 2 + 1] = p[a];
                }
            }
        }
        return bounds;
    }

    /**
     * Returns the mean of the mesh points, an added bounding box left out.
     *
     * @return The center
     */
    public Vector3 getCenter() {
        Vector3 center = new Vector3();
        int points = meshPoints();
        for (int i = 0; i < points; i++) {
            center.x += x[i];
            center.y += y[i];
            center.z += z[i];
        }
        // An empty mesh returns (0, 0, 0) instead of dividing by zero.
        if (points > 0) {
            center.x /= points;
            center.y /= points;
            center.z /= points;
        }
        return center;
    }

    /**
     * Transforms every point, box corners included, by position x pivot, and turns the normals with it.
     *
     * @param position The position matrix
     * @param pivot    The pivot matrix
     */
    public void transform(Matrix4 position, Matrix4 pivot) {
        Matrix4 m = position.copy();
        m.multiply(pivot);
        float[][] e = m.elements;
        for (int i = 0; i < pointCount; i++) {
            float px = x[i], py = y[i], pz = z[i];
            x[i] = px * e[0][0] + py * e[1][0] + pz * e[2][0] + e[3][0];
            y[i] = px * e[0][1] + py * e[1][1] + pz * e[2][1] + e[3][1];
            z[i] = px * e[0][2] + py * e[1][2] + pz * e[2][2] + e[3][2];

            // Normals use only the upper 3x3 part, without the translation row, and are
            // renormalised, so a scaling matrix does not change their length.
            float qx = nx[i], qy = ny[i], qz = nz[i];
            setNormal(i, qx * e[0][0] + qy * e[1][0] + qz * e[2][0], qx * e[0][1] + qy * e[1][1] + qz * e[2][1],
                    qx * e[0][2] + qy * e[1][2] + qz * e[2][2]);
        }
    }

    /**
     * Stores a point's normal, normalised.
     */
    private void setNormal(int i, float px, float py, float pz) {
        float len = (float) Math.sqrt(px * px + py * py + pz * pz);
        // A zero vector is stored as it is, so points with no normal keep (0, 0, 0).
        if (len > 0f) {
            px /= len;
            py /= len;
            pz /= len;
        }
        nx[i] = px;
        ny[i] = py;
        nz[i] = pz;
    }

    /**
     * Sets each point's normal to the normalised sum of the normals of the polygons that use it.
     *
     * @param table The object's vertex table, null for objects without one
     */
    public void calcNormals(VertexTable table) {
        for (int i = 0; i < pointCount; i++) {
            nx[i] = 0f;
            ny[i] = 0f;
            nz[i] = 0f;
        }
        for (int p = 0; p < polygonCount; p++) {
            // Slots are resolved to points, so polygons that share a point through different slots
            // add to the same normal.
            int a = vertexIndices[polygonVertices[p][0]];
            int b = vertexIndices[polygonVertices[p][1]];
            int c = vertexIndices[polygonVertices[p][2]];
            float ux = x[b] - x[a], uy = y[b] - y[a], uz = z[b] - z[a];
            float vx = x[c] - x[a], vy = y[c] - y[a], vz = z[c] - z[a];
            // The face normal is u x v: for (0, 0, 0), (1, 0, 0), (0, 1, 0), u is (1, 0, 0), v is
            // (0, 1, 0) and the normal is (0, 0, 1).
            float fx = uy * vz - uz * vy, fy = uz * vx - ux * vz, fz = ux * vy - uy * vx;
            float len = (float) Math.sqrt(fx * fx + fy * fy + fz * fz);
            // Each face normal is normalised before it is added, so every face weighs the same
            // whatever its area; degenerate faces with zero area add nothing.
            if (len > 0f) {
                int[] corners = {a, b, c};
                for (int point : corners) {
                    nx[point] += fx / len;
                    ny[point] += fy / len;
                    nz[point] += fz / len;
                }
            }
        }
        for (int i = 0; i < pointCount; i++) {
            setNormal(i, nx[i], ny[i], nz[i]);
        }
        normalsCalculated = true;
    }

    /**
     * Orders an object's polygon list by texture id. The sort is stable, so polygons that share a texture follow
     * one another.
     *
     * @param world The object's world
     * @param obj   The object
     */
    public void sort(World world, final Object3D obj) {
        // Reorders obj.polygons in place; each entry keeps its index, so after the move it still
        // finds its own texture id.
        Collections.sort(obj.polygons, new Comparator<Polygon>() {
            public int compare(Polygon a, Polygon b) {
                return Integer.compare(textureOf(a), textureOf(b));
            }

            private int textureOf(Polygon p) {
                // A collapsed array holds one id for all polygons.
                return (obj.textureIndices.length > 1) ? obj.textureIndices[p.index] : obj.textureIndices[0];
            }
        });
    }
}

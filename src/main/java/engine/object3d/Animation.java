/*
 * Holds a fixed-size array of key frame meshes and blends between them. addKeyFrame fills the
 * frames in order and raises frameCount. apply keeps every filled frame in step when the object's
 * mesh is transformed. update writes a linear mix of two neighbouring frames into an object's mesh
 * points. frameCount is the bound every method reads, so frames beyond it are never touched.
 */
package engine.object3d;

import java.io.Serializable;

/**
 * A key frame animation of an object's mesh.
 */
public class Animation implements Serializable {
    /**
     * The key frames.
     */
    MeshData[] frames;

    /**
     * Number of key frames.
     */
    int frameCount;

    /**
     * Does building the object move it to the first frame (with Config.animateOnBuild)?
     */
    boolean updatesOnBuild = true;

    /**
     * The object this animation is attached to.
     */
    Object3D object;

    /**
     * Creates an empty animation.
     *
     * @param maxFrames Number of key frames it can hold
     */
    public Animation(int maxFrames) {
        // The array length is the hard limit, and frames is never reallocated, so adding more than
        // maxFrames frames throws ArrayIndexOutOfBoundsException.
        frames = new MeshData[maxFrames];
    }

    /**
     * Appends a key frame, another object's mesh with the same point count.
     *
     * @param frame The key frame
     */
    public void addKeyFrame(MeshData frame) {
        frames[frameCount] = frame;
        frameCount++;
    }

    /**
     * Keeps the object this animation animates.
     *
     * @param obj The object
     */
    public void attach(Object3D obj) {
        object = obj;
    }

    /**
     * Transforms every key frame the way the object's mesh is transformed.
     *
     * @param position The position matrix
     * @param pivot    The pivot matrix
     */
    public void apply(Matrix4 position, Matrix4 pivot) {
        for (int i = 0; i < frameCount; i++) {
            frames[i].transform(position, pivot);
        }
    }

    /**
     * Copies the points at a place in the animation into an object's mesh, linear between the two nearest frames.
     *
     * @param obj   The object
     * @param seq   The sequence; 0 means all frames
     * @param index The place, from 0 (the first frame) to 1 (the last)
     */
    public void update(Object3D obj, int seq, float index) {
        // Maps index onto frame numbers: with 5 frames and index 0.6, place is 2.4, so first is 2,
        // second is 3 and t is 0.4; at index 1, place is 4, second is clamped to 4 and t is 0,
        // which gives the last frame exactly.
        float place = index * (frameCount - 1);
        int first = (int) place;
        int second = Math.min(first + 1, frameCount - 1);
        float t = place - first;
        MeshData a = frames[first];
        MeshData b = frames[second];
        MeshData mesh = obj.meshData;
        // Only the first frame's pointCount points are written, so the target mesh needs at least
        // that many points, in the same order.
        for (int i = 0; i < a.pointCount; i++) {
            mesh.x[i] = a.x[i] + (b.x[i] - a.x[i]) * t;
            mesh.y[i] = a.y[i] + (b.y[i] - a.y[i]) * t;
            mesh.z[i] = a.z[i] + (b.z[i] - a.z[i]) * t;
        }
    }
}

/*
 * Collects one frame's draw list as Entry records appended by enqueue, next to a list of objects
 * marked by add. Nothing here sorts the entries. clear empties both lists so the queue can be
 * refilled for the next frame.
 */
package engine.object3d;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * What a frame draws: the queued polygons, and the objects to sort again.
 */
public class RenderQueue implements Serializable {
    /**
     * One queued polygon.
     */
    static class Entry implements Serializable {
        /**
         * The polygon's object.
         */
        Object3D obj;

        /**
         * Depth or distance-texture key.
         */
        float sortKey;

        /**
         * Place of the polygon among its object's queued polygons.
         */
        int index;

        /**
         * The polygon.
         */
        Polygon poly;
    }

    /**
     * The queued polygons, in the order they came.
     */
    List<Entry> entries = new ArrayList<Entry>();

    /**
     * The objects to sort again.
     */
    List<Object3D> resorted = new ArrayList<Object3D>();

    /**
     * Records one polygon to draw.
     *
     * @param obj     The polygon's object
     * @param sortKey Depth or distance-texture key
     * @param index   Place of the polygon among its object's queued polygons
     * @param poly    The polygon
     */
    public void enqueue(Object3D obj, float sortKey, int index, Polygon poly) {
        // Makes a new Entry per call; the caller's object and polygon are stored by reference, not
        // copied.
        Entry entry = new Entry();
        entry.obj = obj;
        entry.sortKey = sortKey;
        entry.index = index;
        entry.poly = poly;
        entries.add(entry);
    }

    /**
     * Records an object to sort again.
     *
     * @param obj The object
     */
    public void add(Object3D obj) {
        resorted.add(obj);
    }

    /**
     * Empties the queue.
     */
    public void clear() {
        // Both lists are cleared together, so objects marked for sorting never outlive the frame
        // they were recorded in.
        entries.clear();
        resorted.clear();
    }
}

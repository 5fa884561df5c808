/*
 * Builds a handful of objects from literal data and walks them through creation, merging,
 * building, transformation, texturing, key frame animation, naming and rendering, printing one
 * numbered line per step. Later steps reuse earlier results. cube and quad are built in step 5./6.
 * before quad is turned and textured, then added to the scene in step 11./12. and rendered in step
 * 14. merged is reused in steps 8 and 13. The single TextureManager instance keeps the textures
 * added in step 9 for the rest of the run.
 */
package engine.object3d;

import java.util.Arrays;

/**
 * Runs what Object3D offers on data it makes itself and prints what each step gives back.
 */
public class Example {
    /**
     * Runs the example.
     *
     * @param args Not used
     */
    public static void main(String[] args) {
        // 1. An empty object and a dummy.
        Object3D empty = new Object3D(4);
        System.out.println("1. " + empty.getName() + ", id " + empty.getId() + ", dummy visible: "
                + Object3D.createDummy().isVisible());

        // 2. A cube from arrays: 8 points, 12 polygons.
        float[] coords = {-1, -1, -1, 1, -1, -1, 1, 1, -1, -1, 1, -1, -1, -1, 1, 1, -1, 1, 1, 1, 1, -1, 1, 1};
        // Twelve triangles of three point indices each, two per face, 36 entries in all.
        int[] indices = {0, 2, 1, 0, 3, 2, 4, 5, 6, 4, 6, 7, 0, 1, 5, 0, 5, 4, 3, 6, 2, 3, 7, 6, 0, 4, 7, 0, 7, 3,
                1, 2, 6, 1, 6, 5};
        Object3D cube = new Object3D(coords, null, null, indices, 0);
        System.out.println("2. cube: " + cube.getMesh().pointCount + " points, " + cube.getMesh().polygonCount
                + " polygons");

        // 3. Polygons added one by one: two share an edge, the third is degenerate, the fourth reuses points.
        Object3D quad = new Object3D(4);
        quad.addPolygon(0, 0, 5, 1, 0, 5, 1, 1, 5, 0, 0, 1, 0, 1, 1, 0);
        quad.addPolygon(0, 0, 5, 1, 1, 5, 0, 1, 5, 0, 0, 1, 1, 0, 1, 0);
        quad.addPolygon(0, 0, 5, 0, 0, 5, 1, 1, 5, 0, 0, 0, 0, 0, 0, 0);
        quad.addRawPolygon(0, 0, 0, 2, 1, 1, 3, 0, 1);
        System.out.println("3. quad: " + quad.getMesh().pointCount + " points, " + quad.getMesh().polygonCount
                + " polygons");

        // 4. Merge two objects.
        Object3D a = new Object3D(1);
        a.addPolygon(0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 1, 0);
        Object3D b = new Object3D(1);
        b.addPolygon(0, 0, 1, 1, 0, 1, 0, 1, 1, 0, 0, 1, 0, 0, 1, 0);
        Object3D merged = Object3D.mergeObjects(a, b);
        System.out.println("4. merged: " + merged.getMesh().pointCount + " points, "
                + merged.getMesh().polygonCount + " polygons, second polygon's slots "
                + Arrays.toString(merged.getMesh().polygonVertices[1]));

        // 5. and 6. Build: center, box and normals.
        cube.build();
        quad.build();
        float[] box = cube.getMesh().getBoundsArray();
        System.out.println("5./6. cube center " + format(cube.getCenter()) + ", box " + Arrays.toString(box)
                + ", normal of point 6 (" + cube.getMesh().nx[6] + ", " + cube.getMesh().ny[6] + ", "
                + cube.getMesh().nz[6] + ")");

        // 7. Place and turn the quad, then read its world transformation.
        Matrix4 turn = new Matrix4();
        // With row vectors, row 0 is where the x axis goes and row 1 is where y goes. So (1, 0, 0)
        // maps to (0, 1, 0) and (0, 1, 0) maps to (-1, 0, 0), a quarter turn about z.
        turn.elements[0][0] = 0;
        turn.elements[0][1] = 1;
        turn.elements[1][0] = -1;
        turn.elements[1][1] = 0;
        quad.setOrientation(turn);
        Matrix4 move = new Matrix4();
        // On the identity, translate only changes row 3, which becomes (0, 0, 1, 1), so every
        // point is moved by 1 along z.
        move.translate(0, 0, 1);
        quad.setPositionMatrix(move);
        Matrix4 world = quad.getWorldTransformation(null);
        System.out.println("7. quad world transformation: " + Arrays.deepToString(world.elements));

        // 8. Bake a transformation into the merged object.
        merged.setPositionMatrix(move);
        merged.applyTransformations();
        System.out.println("8. merged box after baking: " + Arrays.toString(merged.getMesh().getBoundsArray()));

        // 9. Textures: a base texture and an active second layer.
        TextureManager textures = TextureManager.getInstance();
        int base = textures.addTexture(new Texture());
        int detail = textures.addTexture(new Texture());
        TextureSet set = new TextureSet();
        // Layer 0 holds the base texture with uv data id 0; the detail texture goes into layer 1
        // with uv data id 1 and coordinates twice as large.
        set.add(base, 0, 0, 0, 1, 0, 1, 1);
        set.add(detail, 1, 0, 0, 2, 0, 2, 2);
        quad.setTextures(set);
        System.out.println("9. quad has textures: " + quad.hasTextures() + ", active layer: "
                + quad.hasActiveTextureLayer());

        // 10. An animation of two key frames, the second one moved by 2 along x.
        Object3D frame0 = new Object3D(coords, null, null, indices, 0);
        Object3D frame1 = new Object3D(coords, null, null, indices, 0);
        Matrix4 shift = new Matrix4();
        shift.translate(2, 0, 0);
        frame1.setPositionMatrix(shift);
        frame1.applyTransformations();
        // Room for exactly the two frames added below; a third addKeyFrame would overflow the
        // array.
        Animation animation = new Animation(2);
        animation.addKeyFrame(frame0.getMesh());
        animation.addKeyFrame(frame1.getMesh());
        Object3D animated = new Object3D(coords, null, null, indices, 0);
        animated.setAnimation(animation);
        // With two frames, place is 0.5 x 1 = 0.5, so first is 0, second is 1 and t is 0.5, and
        // each point ends midway between its place in frame0 and its place in frame1.
        animation.update(animated, 0, 0.5f);
        System.out.println("10. animated, halfway: first point x = " + animated.getMesh().x[0]);

        // 11. and 12. Names and per-object data.
        World scene = new World();
        scene.addObject(cube);
        scene.addObject(quad);
        cube.setName("cube");
        // Both objects get the same name, so the next line shows which name quad is left with and
        // which object findObject returns.
        quad.setName("cube");
        quad.setUserData("quad data");
        System.out.println("11./12. quad's name after taking 'cube': " + quad.getName() + ", found: "
                + scene.findObject("cube").getName() + ", user data: " + quad.getUserData()
                + ", same accessor: " + (quad.getAccessor() == quad.getAccessor()));

        // 13. Clear a mesh.
        merged.clearMesh();
        System.out.println("13. merged after clearMesh: " + merged.getMesh().pointCount + " points, "
                + merged.getMesh().polygonCount + " polygons");

        // 14. Render a frame: the camera stands at z = -10, a light at (0, 5, -5).
        scene.view.eyeZ = -10;
        scene.addLight(0, 5, -5, 255, 128, 0);
        scene.renderScene(new Renderer());
        // Prints every polygon the render pass left in the world's queue, in queue order, with its
        // sort key.
        for (RenderQueue.Entry entry : scene.queue.entries) {
            System.out.println("14. queued " + entry.obj.getName() + " polygon " + entry.poly.index + ", key "
                    + entry.sortKey);
        }
        System.out.println("14. cube's first light: " + Arrays.toString(cube.lightCache[0]));
    }

    private static String format(Vector3 v) {
        return "(" + v.x + ", " + v.y + ", " + v.z + ")";
    }
}

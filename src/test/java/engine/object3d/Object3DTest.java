/*
 * Checks Object3D from construction to saving. Covered: how polygons and shared points enter the
 * mesh, merging, build modes, bounding boxes and centres, transforms, texture layers, animations,
 * naming inside a World, and Java serialization. Most tests start from triangle, an object with
 * room for two polygons. The After method resets the static Config.animateOnBuild, because one
 * test switches it on and the setting would otherwise leak into the tests that follow.
 */
package engine.object3d;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;

public class Object3DTest {
    /**
     * Tolerance for every float comparison in this class.
     */
    private static final float E = 1e-5f;

    /** Two triangles without indices: (0,0,0) (1,0,0) (0,1,0) and (0,0,1) (1,0,1) (0,1,1). */
    private static final float[] TWO = {0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 1, 1, 0, 1, 0, 1, 1};

    @After
    public void restoreConfig() {
        Config.animateOnBuild = false;
    }

    private static Object3D triangle(float z) {
        // A capacity of two polygons, which aFullObjectTakesNoMorePolygons fills.
        Object3D obj = new Object3D(2);
        // Three points, then u and v for each point (0,0), (1,0), (0,1), then the texture id,
        // which the tests read back through textureIndices.
        obj.addPolygon(0, 0, z, 1, 0, z, 0, 1, z, 0, 0, 1, 0, 0, 1, 0);
        return obj;
    }

    @Test
    public void createsAnEmptyObjectAndADummy() {
        Object3D obj = new Object3D(5);
        assertEquals(23, obj.getMesh().capacity);
        assertEquals(5, obj.textureIndices.length);
        // The test expects the default name to be "object" followed by the id plus two.
        assertEquals("object" + (obj.getId() + 2), obj.getName());
        assertTrue(obj.isVisible());
        assertFalse(Object3D.createDummy().isVisible());
    }

    @Test
    public void createsFromArraysAndKeepsPresetNormals() {
        // Every one of the six points gets the normal (1, 0, 0).
        float[] normals = new float[18];
        for (int i = 0; i < 18; i += 3) {
            normals[i] = 1;
        }
        // TWO has 18 floats, so six points; without indices each run of three points forms a
        // polygon, and every polygon gets texture id 7.
        Object3D obj = new Object3D(TWO, normals, null, null, 7);
        MeshData mesh = obj.getMesh();
        assertEquals(6, mesh.pointCount);
        assertEquals(2, mesh.polygonCount);
        // Polygon 1's second vertex is point 4, (1,0,1), because no points are merged when arrays
        // are given.
        assertEquals(4, mesh.vertexIndices[mesh.polygonVertices[1][1]]);
        assertEquals(7, obj.textureIndices[1]);

        obj.build();
        // The face normal of these triangles is +z, so nx of 1 and nz of 0 show that build kept
        // the preset normals.
        assertEquals(1f, mesh.nx[0], E);
        assertEquals(0f, mesh.nz[0], E);
    }

    @Test
    public void badLengthsAreOnlyLogged() {
        // Nine normal floats cover only three of the six points, yet both polygons are still made.
        Object3D shortNormals = new Object3D(TWO, new float[9], null, null, 0);
        assertEquals(2, shortNormals.getMesh().polygonCount);

        // Four points without indices: one whole polygon, and the fourth point forms none.
        Object3D fourPoints = new Object3D(new float[12], null, null, null, 0);
        assertEquals(1, fourPoints.getMesh().polygonCount);
        assertEquals(4, fourPoints.getMesh().pointCount);

        // 200 points for one polygon exceed the estimate of 3 by more than 100: sized by the points.
        float[] sparse = new float[600];
        Object3D obj = new Object3D(sparse, null, null, new int[]{0, 1, 199}, 0);
        // 200 × 3 + 8 = 608 slots.
        assertEquals(200 * 3 + 8, obj.getMesh().capacity);
        assertEquals(1, obj.getMesh().polygonCount);
    }

    @Test
    public void addsPolygonsOneByOne() {
        Object3D obj = new Object3D(4);
        // addPolygon returns the new polygon's number: 0 here, then 1 for the raw polygon.
        assertEquals(0, obj.addPolygon(0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 1, 0));
        assertEquals(1, obj.addRawPolygon(2, 0, 0, 1, 1, 0, 0, 0, 1));
        MeshData mesh = obj.getMesh();
        // The raw polygon adds vertices but no points: it refers to the existing point 2, so the
        // point count stays 3.
        assertEquals(3, mesh.pointCount);
        assertArrayEquals(new int[]{3, 4, 5}, mesh.polygonVertices[1]);
        assertEquals(2, mesh.vertexIndices[3]);
        assertEquals(1f, obj.vertexTable.u[4], E);
    }

    @Test
    public void reusesSharedPointsAndSkipsDegeneratePolygons() {
        Object3D obj = triangle(0);
        // This shares (1,0,0) and (0,1,0) with the first triangle, so only (1,1,0) is new: four
        // points, and vertex 3 reuses point 1.
        assertEquals(1, obj.addPolygon(1, 0, 0, 1, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0));
        assertEquals(4, obj.getMesh().pointCount);
        assertEquals(1, obj.getMesh().vertexIndices[3]);

        // Two equal points: the polygon isn't counted.
        assertEquals(1, obj.addPolygon(5, 5, 5, 5, 5, 5, 6, 6, 6, 0, 0, 0, 0, 0, 0, 0));
        assertEquals(2, obj.getMesh().polygonCount);
    }

    @Test
    public void aFullObjectTakesNoMorePolygons() {
        Object3D obj = triangle(0);
        obj.addPolygon(0, 0, 1, 1, 0, 1, 0, 1, 1, 0, 0, 1, 0, 0, 1, 0);
        // The third polygon exceeds the capacity of two: the call returns 1 and the count stays 2.
        assertEquals(1, obj.addPolygon(0, 0, 2, 1, 0, 2, 0, 1, 2, 0, 0, 1, 0, 0, 1, 0));
        assertEquals(2, obj.getMesh().polygonCount);
    }

    @Test
    public void manualIndicesAreTakenAsGiven() {
        Object3D obj = triangle(0);
        obj.enableManualIndices();
        int[] indices = {2, 1, -1};
        // The third point has the coordinates of point 0, but -1 adds a new point.
        obj.addPolygon(9, 9, 9, 9, 9, 9, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, false, indices);
        // The array is written back in place, with -1 replaced by the number of the new point, 3.
        assertArrayEquals(new int[]{2, 1, 3}, indices);
        assertEquals(4, obj.getMesh().pointCount);
        // Vertex 3 is point 2 as given, although the coordinates passed for it were (9,9,9).
        assertEquals(2, obj.getMesh().vertexIndices[3]);
    }

    @Test
    public void aTextureSetWritesExtraLayers() {
        TextureSet set = new TextureSet();
        // The first entry gives the base texture, id 4, whose coordinates replace the 9s passed to
        // addPolygon.
        set.add(4, 0, 0, 0, 1, 0, 0, 1);
        set.add(6, 2, 0.5f, 0, 1, 0.5f, 0, 1);
        Object3D obj = new Object3D(2);
        obj.addPolygon(0, 0, 0, 1, 0, 0, 0, 1, 0, 9, 9, 9, 9, 9, 9, 0, 0, false, null, set);
        assertEquals(4, obj.textureIndices[0]);
        assertEquals(6, obj.uvIndexU[0][0]);
        assertEquals(2, obj.uvIndexV[0][0]);
        // Only one extra layer was given, so layer 1 stays unused at -1.
        assertEquals(-1, obj.uvIndexU[0][1]);
        assertEquals(1f, obj.vertexTable.u[1], E);
        assertEquals(0.5f, obj.vertexTable.uLayers[0][0], E);
        // The base texture plus one extra layer.
        assertEquals(2, obj.textureLayers);
    }

    @Test
    public void mergesWithShiftedSlotsAndPoints() {
        Object3D a = triangle(0);
        Object3D b = triangle(1);
        // Set before merging, so 317 shows that slot 1 carries b's texture.
        b.textureIndices[0] = 3;
        Object3D merged = Object3D.mergeObjects(a, b);
        MeshData mesh = merged.getMesh();
        assertEquals(2, mesh.polygonCount);
        assertEquals(6, mesh.pointCount);
        // b's vertices are shifted past a's three vertex slots.
        assertArrayEquals(new int[]{3, 4, 5}, mesh.polygonVertices[1]);
        // b's points are shifted by a's three points, and 316 confirms that point 3 is b's first
        // point, at z = 1.
        assertEquals(3, mesh.vertexIndices[3]);
        assertEquals(1f, mesh.z[3], E);
        assertEquals(3, merged.textureIndices[1]);
    }

    @Test
    public void presetNormalsSurviveAMergeOnlyIfAllHadThem() {
        // Eighteen zeros: the right length for six points.
        float[] normals = new float[18];
        Object3D withNormals = Object3D.mergeObjects(new Object3D(TWO, normals, null, null, 0),
                new Object3D(TWO, normals, null, null, 0));
        assertTrue(withNormals.getMesh().normalsSet);
        Object3D mixed = Object3D.mergeObjects(new Object3D(TWO, normals, null, null, 0), triangle(0));
        // The triangle has no preset normals, so the merged mesh drops the flag.
        assertFalse(mixed.getMesh().normalsSet);
    }

    @Test
    public void buildCompilesStaticObjectsAndKeepsAnimatedOnesInBuildMode() {
        Object3D still = triangle(0);
        still.build();
        assertNotNull(still.polygons);
        // Without an animation, build leaves buildStatic off.
        assertFalse(still.buildStatic);
        ArrayList<Polygon> list = still.polygons;
        still.setBuildMode(true, false);
        // Switching the build mode keeps the same polygon list instance.
        assertSame(list, still.polygons);
        assertFalse(still.buildStatic);

        Object3D moving = triangle(0);
        Animation animation = new Animation(1);
        animation.addKeyFrame(triangle(2).getMesh());
        moving.setAnimation(animation);
        // With an animation attached, build2(true) turns buildStatic on.
        moving.build2(true);
        assertTrue(moving.buildStatic);
    }

    @Test
    public void calculatesBoundsCenterAndNormals() {
        Object3D obj = triangle(0);
        obj.calcBoundingBox();
        MeshData mesh = obj.getMesh();
        // The box points follow the triangle's three points: 3 + 8 corners = 11.
        assertEquals(3, mesh.staticStart);
        assertEquals(11, mesh.pointCount);
        assertEquals(1f, mesh.x[mesh.staticStart + 2], E);

        // A second box replaces the first.
        obj.setBoundingBox(-5, 5, -5, 5, -5, 5);
        // The second box overwrites the same eight slots rather than appending.
        assertEquals(11, mesh.pointCount);
        assertEquals(-5f, mesh.x[3], E);

        obj.calcCenter();
        // Only the three mesh points are averaged, (0 + 1 + 0) / 3; the corners of the ±5 box
        // don't count.
        assertEquals(1f / 3, obj.getCenter().x, E);
        // Without positionFixed, the position follows the centre.
        assertEquals(1f / 3, obj.positionX, E);

        obj.calcNormals();
        // The triangle runs counter-clockwise seen from +z, giving a normal of (0, 0, 1).
        assertEquals(1f, mesh.nz[0], E);
        assertTrue(mesh.normalsCalculated);
    }

    @Test
    public void aFixedPositionDoesNotFollowTheCenter() {
        Object3D obj = triangle(3);
        obj.positionFixed = true;
        obj.calcCenter();
        assertEquals(3f, obj.getCenter().z, E);
        // positionFixed keeps the position at zero while the centre moves to z = 3.
        assertEquals(0f, obj.positionZ, E);
    }

    @Test
    public void rotatesAboutThePositionThenTranslates() {
        Object3D obj = triangle(0);
        obj.setPosition(Vector3.of(1, 0, 0));
        Matrix4 turn = new Matrix4();
        // Rows (0,1) and (-1,0) turn x onto y.
        turn.elements[0][0] = 0;
        turn.elements[0][1] = 1;
        turn.elements[1][0] = -1;
        turn.elements[1][1] = 0;
        obj.setOrientation(turn);
        Matrix4 move = new Matrix4();
        move.translate(0, 0, 5);
        obj.setPositionMatrix(move);

        float[] out = new float[3];
        obj.transformPoint(2, 0, 0, null, out, new Matrix4());
        // (2,0,0) minus the position (1,0,0) is (1,0,0); the turn gives (0,1,0); adding the
        // position back gives (1,1,0); the translation gives (1,1,5).
        assertArrayEquals(new float[]{1, 1, 5}, out, E);

        obj.resetPositionMatrix();
        Matrix4 world = obj.getWorldTransformation(null);
        // Translation row: p − p·R = (1,0,0) − (0,1,0) = (1,-1,0), a rotation about the position.
        assertArrayEquals(new float[]{1, -1, 0, 1}, world.elements[3], E);
    }

    @Test
    public void bakesTheTransformationIntoMeshAndFrames() {
        Object3D obj = triangle(0);
        Object3D frame = triangle(0);
        Animation animation = new Animation(1);
        animation.addKeyFrame(frame.getMesh());
        obj.setAnimation(animation);
        Matrix4 move = new Matrix4();
        move.translate(0, 0, 4);
        obj.setPositionMatrix(move);
        obj.applyTransformations();
        // The translation by 4 is written into the mesh and into the key frame; the test expects
        // the bounds array and the box points at staticStart to move as well.
        assertEquals(4f, obj.getMesh().z[1], E);
        assertEquals(4f, frame.getMesh().z[1], E);
        assertEquals(4f, obj.getMesh().getBoundsArray()[4], E);
        assertEquals(4f, obj.getMesh().z[obj.getMesh().staticStart], E);
    }

    @Test
    public void setsTexturesAndLayers() {
        Object3D obj = triangle(0);
        obj.setTextureId(-1);
        // An id of -1 leaves the object untextured.
        assertFalse(obj.textured);
        assertFalse(obj.hasTextures());

        TextureManager manager = TextureManager.getInstance();
        Texture idle = new Texture();
        idle.active = false;
        // An inactive texture, used below as the only extra layer.
        int idleId = manager.addTexture(idle);
        TextureSet set = new TextureSet();
        set.add(5, 0, 0, 0, 0, 0, 0, 0);
        set.add(idleId, 3, 0, 0, 0, 0, 0, 0);
        obj.setTextures(set);
        assertTrue(obj.hasTextures());
        // The base entry's id 5 is written to every polygon, including polygon 1.
        assertEquals(5, obj.textureIndices[1]);
        assertEquals(idleId, obj.uvIndexU[0][0]);
        assertEquals(3, obj.uvIndexV[0][0]);
        assertEquals(1f, obj.vertexTable.uLayers[0][1], E);
        // The only layer's texture is inactive.
        assertFalse(obj.hasActiveTextureLayer());

        // An undefined base texture keeps the polygons' ids, and the layers are still set.
        TextureSet undefined = new TextureSet();
        undefined.add(-1, 0, 0, 0, 0, 0, 0, 0);
        undefined.add(manager.addTexture(new Texture()), 0, 0, 0, 0, 0, 0, 0);
        obj.setTextures(undefined);
        assertEquals(5, obj.textureIndices[0]);
        // A freshly made Texture counts as active here.
        assertTrue(obj.hasActiveTextureLayer());
    }

    @Test
    public void attachesChecksAndRemovesAnimations() {
        Object3D obj = triangle(0);
        Animation animation = new Animation(2);
        animation.addKeyFrame(triangle(2).getMesh());
        animation.addKeyFrame(triangle(4).getMesh());
        obj.setAnimation(animation);
        assertSame(animation, obj.animation);
        // Attaching links the animation and the object both ways.
        assertSame(obj, animation.object);

        Animation tooBig = new Animation(1);
        Object3D big = triangle(0);
        big.addPolygon(5, 5, 5, 6, 5, 5, 5, 6, 5, 0, 0, 0, 0, 0, 0, 0);
        tooBig.addKeyFrame(big.getMesh());
        // The frame mesh has four points against the object's three, so it is refused and the
        // earlier animation stays.
        obj.setAnimation(tooBig);
        assertSame(animation, obj.animation);

        // An animation with no frames is refused as well.
        obj.setAnimation(new Animation(1));
        assertSame(animation, obj.animation);

        Config.animateOnBuild = true;
        obj.build();
        // With animateOnBuild on, build shows the first frame, the triangle at z = 2.
        assertEquals(2f, obj.getMesh().z[0], E);

        obj.setAnimation(null);
        assertNull(obj.animation);
    }

    @Test
    public void aTakenNameIsRefused() {
        World world = new World();
        Object3D a = triangle(0);
        Object3D b = triangle(0);
        world.addObject(a);
        world.addObject(b);
        a.setName("a");
        // "a" is taken in the same world, so b keeps its default name.
        b.setName("a");
        assertEquals("a", a.getName());
        assertEquals("object" + (b.getId() + 2), b.getName());
        assertSame(a, world.findObject("a"));
        assertNull(world.findObject("b"));
    }

    @Test
    public void keepsPerObjectData() {
        Object3D obj = triangle(0);
        obj.setUserData("data");
        assertEquals("data", obj.getUserData());
        assertSame(obj.getAccessor(), obj.getAccessor());
        // The accessor is made once and points back to its object.
        assertSame(obj, obj.getAccessor().object);
        assertNotNull(obj.getRenderState());
        assertEquals(1f, obj.getScale(), E);
        assertNull(obj.getEffect());
        obj.setSmooth(true);
        assertTrue(obj.smooth);
    }

    @Test
    public void clearMeshEmptiesTheMeshAndTheBox() {
        Object3D obj = triangle(0);
        obj.calcBoundingBox();
        obj.clearMesh();
        MeshData mesh = obj.getMesh();
        // Summing the four counts checks them all in one assertion.
        assertEquals(0, mesh.pointCount + mesh.vertexCount + mesh.polygonCount + mesh.staticStart);
    }

    @Test
    public void savesAndLoads() throws Exception {
        World world = new World();
        Object3D obj = triangle(2);
        world.addObject(obj);
        obj.setName("saved");
        obj.setPosition(Vector3.of(1, 2, 3));
        obj.build();

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(obj);
        // obj.world is written with the object, so the copy arrives with its own world.
        Object3D copy = (Object3D) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();

        assertEquals("saved", copy.getName());
        assertEquals(obj.getMesh().pointCount, copy.getMesh().pointCount);
        assertEquals(2f, copy.getMesh().z[0], E);
        assertArrayEquals(obj.getWorldTransformation(null).elements[3], copy.getWorldTransformation(null).elements[3], E);
        // The copy's world lists the copy, not the original object.
        assertSame(copy, copy.world.findObject("saved"));
    }
}

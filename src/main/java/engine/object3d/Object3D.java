package engine.object3d;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * This is the core class for all visible objects.
 */
public class Object3D implements Serializable {
    /**
     * Every initialize call takes the next value as objectId.
     */
    private static int objectCounter = 0;

    /**
     * Stands in for the world's lights when lighting is off, so no light is found.
     */
    private static final VertexArray emptyVertices = new VertexArray(0);

    /**
     * This and the other static scratch values are shared by all instances; only getCachedMatrix
     * keeps separate sets per thread.
     */
    private static ArrayList<float[]> distanceBuffer = new ArrayList<float[]>();

    /**
     * Grows to the number of light points. updateLights reuses its rows as (squared distance,
     * light index) pairs.
     */
    private static float[][] resultBuffer = new float[8][2];

    transient Group container;

    boolean hasNormals;

    /**
     * Data object to hold all the mesh data.
     */
    MeshData meshData;

    /**
     * Data object to hold all the vertex related data.
     */
    VertexTable vertexTable;

    /**
     * My world.
     */
    World world;

    /**
     * Which texture to use per polygon.
     */
    int[] textureIndices;

    /**
     * UV texture layer points to correct texture
     */
    int[][] uvIndexU;

    /**
     * UV texture layer points to correct uv data
     */
    int[][] uvIndexV;

    /**
     * Collection of all child objects.
     */
    Object3D[] children;

    /**
     * Texture id; a negative id marks the object as untextured.
     */
    int textureId;

    /**
     * The current center of all of the object's points.
     * <p>
     * These values are updated by {@link #calcCenter()}.
     */
    float centerX, centerY, centerZ;

    /**
     * The rotation turns around this point. calcCenter moves it to the mesh center unless
     * positionFixed is set.
     */
    float positionX, positionY, positionZ;

    int mode = 0;

    /**
     * Current visibility.
     */
    boolean visible;

    boolean sortable;

    /**
     * Current shading mode.
     */
    boolean smooth;

    /**
     * Currently applied texture?
     */
    boolean textured;

    /**
     * Use the world's lights; otherwise an empty light list is used.
     */
    boolean lightingEnabled;

    boolean reserved;

    float opacity = 0f;

    /**
     * Object id.
     */
    int objectId = 0;

    /**
     * Object name.
     */
    String name = "";

    /**
     * Number of active texture layers
     */
    int textureLayers = 0;

    /**
     * Are the vertex UV have more than one texture layer set?
     */
    boolean multiLayer = false;

    /**
     * Number of children.
     */
    int childCount = 0;

    /**
     * Indicates, if the object is enabled.
     */
    boolean enabled = true;

    /**
     * Set once a bounding box has been added to the vertex table.
     */
    boolean boundsDirty;

    /**
     * Use caller-supplied vertex indices instead of searching for existing vertices.
     */
    private boolean manualIndicesFlag;

    /**
     * Collection of all polygons.
     */
    transient ArrayList<Polygon> polygons = null;

    /**
     * Build a "Static" object?
     */
    boolean buildStatic = false;

    /**
     * Should this object be sorted?
     */
    boolean needsSort = false;

    /**
     * Should this object be rendered in simple mode?
     */
    boolean simpleRender = true;

    boolean alwaysVisible = false;

    int sortIndex = -1;

    boolean updateOnBuild = true;

    transient float[][] lightCache = null;

    boolean pendingUpdate = false;

    transient Rasterizer renderHelper = null;

    boolean locked = false;

    /**
     * When set, checkVisibility queues the parent's polygons, and updateLights re-queues the
     * parent.
     */
    Object3D parentObject = null;

    /**
     * World transformation without the camera, rewritten by every checkVisibility.
     */
    Matrix4 transformCache = new Matrix4();

    /**
     * Known orientation.
     */
    private Matrix4 orientation = new Matrix4();

    private Matrix4 positionMatrix = new Matrix4();

    private Matrix4 pivotMatrix = new Matrix4();

    /**
     * Replaced by the view matrix in checkVisibility.
     */
    private Matrix4 cameraMatrix = new Matrix4();

    /**
     * Overwritten on every checkVisibility call.
     */
    private Matrix4 frustumMatrix = new Matrix4();

    /**
     * Cached world transformation.
     */
    private Matrix4 cachedTransform;

    private Matrix4 cachedInverse;

    private Matrix4 cachedNormals;

    private Matrix4 cachedViewMatrix;

    private transient ObjectAccessor accessor;

    private Object userData;

    /**
     * Used by the alternate transform and accumulateScale; 1 after initialize.
     */
    private float scale;

    /**
     * If set, the world transformation is cached.
     */
    boolean dirty;

    /**
     * Attached animation, if any.
     */
    Animation animation;

    boolean sorted = false;

    boolean built = false;

    boolean textureUpdated = false;

    boolean shadowed = true;

    private boolean alternateTransform;

    private Effect effect;

    /**
     * True, if all polygons of this object use the same set of textures.
     */
    boolean sameTextureSet = false;

    boolean cullingDirty;

    private RenderState renderState = new RenderState();

    private transient HashSet<Integer> textureIds = null;

    /**
     * Maximum number of lights used for this object.
     */
    private int maxLightCount = 8;

    private static Vector3 scratchVector = new Vector3();

    private static Matrix4 scratchMatrix = new Matrix4();

    private static Matrix4 cachedMatrix = null;

    /**
     * Object's local transformation matrix
     */
    Matrix4 localTransform = null;

    /**
     * If set, {@link #calcCenter()} leaves the position untouched.
     */
    boolean positionFixed = false;

    transient Collider boundingVolume;

    /**
     * First texture layer whose texture is active; -1 if not yet determined, 0 if there is none.
     */
    transient int firstTexturedLayer = -1;

    /**
     * Range of the indices recorded by addPolygon and addRawPolygon.
     */
    private int minIndex, maxIndex;

    private transient static Matrix4[] matrixCache = null;
    private transient static HashMap<Long, Matrix4[]> threadMatrixCache = null;

    /**
     * Creates an empty Object3D.
     *
     * @param polys Maximum number of polygons the object will contain.
     */
    public Object3D(int polys) {
        firstTexturedLayer = -1;
        initialize(polys);
    }

    /**
     * Creates a new object based on the provided arrays of indexed mesh coordinates.
     *
     * @param coords   Array of coordinate data (3 elements per point) like
     *                 [20f,20f,20f,20f,-20f,20f,-10f,5f,-14f,...]
     * @param normals  Array of normal data (3 elements per normal) like [0.2f,0.2f,0.9f,0.2f,-0.2f,0.9f,-0.1f,0.5f,-0.1f,...]
     * @param uvs      Array of uv texture coordinates (2 elements per point) like [0,0,0,1,1,0,1,1,...]
     * @param indices  Point indices, 3 per polygon, or null to use the points in their order
     * @param texture  Texture id for all polygons; -1 is treated as 0
     */
    public Object3D(float[] coords, float[] normals, float[] uvs, int[] indices, int texture) {
        firstTexturedLayer = -1;
        // A bad length is only logged, and construction goes on.
        if ((indices == null) && (coords.length % 9 != 0)) {
            Logger.log("Without indices, coordinates' length have to be a multiple of 9!", 0);
        }

        if ((normals != null) && (normals.length != coords.length)) {
            Logger.log("Lengths of normal and coordinates array have to be equal!", 0);
        }

        if (indices == null) {
            // Without indices every point is used once, in order, so each three consecutive points
            // form a polygon. Points after the last whole polygon form none.
            indices = new int[coords.length / 9 * 3];
            for (int i = 0; i < indices.length; i++) {
                indices[i] = i;
            }
        }

        // Value only an estimate.
        int numVertices = (indices.length + 3) / 2;

        // More points than the estimate: size by the number of points instead.
        boolean dense = (coords.length / 3 <= numVertices);

        // The estimate goes to initialize as a polygon count. Example: 36 indices (12 polygons)
        // give (36+3)/2 = 19, so 19 texture slots and 19*3+8 = 65 vertex slots for the 36 needed.
        // More points than the estimate raise it to the point count.
        if (!dense) {
            int points = coords.length / 3;

            // Warn if the points exceed the estimate by more than 100
            if (numVertices + 100 < points) {
                // Example: an estimate of 19 with 150 points logs; 100 points don't.
                Logger.log("Coordinate array is sparsely populated! Consider to pre-process it to save memory!",
                        1);
            }

            numVertices = points;
        }

        // Initialize the data arrays and vertex storages.
        initialize(numVertices);
        meshData.pointCount = 0;

        // Copy values for coordinates into vertex storage.
        for (int i = 0; i < coords.length; i += 3) {
            int index = i / 3;
            meshData.x[index] = coords[i];
            meshData.y[index] = coords[i + 1];
            meshData.z[index] = coords[i + 2];
        }

        meshData.pointCount = coords.length / 3;

        if (normals != null) {
            // Copy values for normals into normal storage.
            for (int i = 0; i < normals.length; i += 3) {
                int index = i / 3;
                meshData.nx[index] = normals[i];
                meshData.ny[index] = normals[i + 1];
                meshData.nz[index] = normals[i + 2];
            }
            // With preset normals, build2 skips calcNormals.
            meshData.normalsSet = true;
        }

        // Build polygon list.
        int poly = 0;
        int index = 0;
        int tex = (texture == -1) ? 0 : texture;

        for (int i = 0; i < indices.length; i += 3) {
            for (int c = 0; c < 3; c++) {
                // Copy vertex uv into storage
                if (uvs != null) {
                    // uvs are read by point index, so they need two entries for every referenced
                    // point; they are stored per vertex slot.
                    float u = uvs[indices[i + c] * 2];
                    float v = uvs[indices[i + c] * 2 + 1];
                    vertexTable.u[index] = u;
                    vertexTable.v[index] = v;
                }

                // Add polygon vertex.
                meshData.vertexIndices[index] = indices[i + c];
                meshData.polygonVertices[poly][c] = index;
                index++;
                meshData.vertexCount++;
            }
            // Set texture for this polygon.
            textureIndices[poly] = tex;
            poly++;
            meshData.polygonCount++;
        }

        // Finish the mesh setup
        meshData.finish();
    }

    /**
     * Creates the polygon list, if it doesn't exist yet.
     */
    private void createPolygonList() {
        if (polygons == null) {
            polygons = new ArrayList<Polygon>(1);
        }
    }

    /**
     * Get a new, empty object.
     *
     * @return New Object3D instance
     */
    public static Object3D createDummy() {
        return new Object3D(0);
    }

    /**
     * Multiplies length by the scale of every descendant, depth first. Example: 2 with children of
     * scale 0.5 and 3 gives 3.
     */
    private final float accumulateScale(float length) {
        for (int i = 0; i < childCount; i++) {
            Object3D child = children[i];
            length *= child.getScale();
            if (child.childCount != 0) {
                length = child.accumulateScale(length);
            }
        }
        return length;
    }

    /**
     * Merges an array of objects into a new one.
     * <p>
     * The entries of the given array are set to null afterwards.
     *
     * @param objects An arry of objects you want to merge.
     * @return Object3D A new merged object containing the data of all merged objects.
     */
    public static Object3D mergeObjects(Object3D... objects) {

        int polyCount = 0;
        int vertexCount = 0;

        // Determine point and polygon count
        for (int i = 0; i < objects.length; i++) {
            MeshData data = objects[i].meshData;
            polyCount += data.polygonCount;
            vertexCount += data.vertexCount;
        }

        // Object3D(int) takes this as a polygon count. Example: two objects of 10 polygons and 30
        // vertex slots each give 20, so there are 20 texture slots and 68 vertex slots.
        int polys = Math.max(polyCount, vertexCount / 3);

        Object3D base = new Object3D(polys);
        boolean allNormalsSet = true;

        // Merge objects.
        for (int i = 0; i < objects.length; i++) {
            // Check is all of the sub objects have pre-set normals.
            allNormalsSet &= objects[i].meshData.normalsSet;

            // Objects are appended in array order, each after the data already in base. Every
            // entry must be non-null.
            objects[i].appendTo(base);

            // Erase reference
            objects[i] = null;
        }

        // Preset normals survive only if every merged object had them; otherwise build2
        // recalculates them.
        base.meshData.normalsSet = allNormalsSet;

        return base;

    }

    /**
     * Appends the mesh data of this object to the target object.
     *
     * @param target The target object.
     */
    private final void appendTo(Object3D target) {

        MeshData targetData = target.meshData;

        // Offsets are read before copying. Vertex slots shift by the target's vertex count and
        // point indices by its point count. Example: with 30 slots and 12 points in the target,
        // slot 0 pointing at point 5 lands in slot 30 pointing at point 17.
        int vertexPointer = targetData.vertexCount;
        int staticPointer = targetData.pointCount;
        int polygonPointer = targetData.polygonCount;

        VertexTable targetVtxTbl = target.vertexTable;

        // Check if this object has additional texture layers
        if ((vertexTable != null) && (vertexTable.uLayers != null)) {
            // Activate multi layer texturing on target...
            target.multiLayer = true;

            // ...and adjust the number of layers
            target.textureLayers = Math.max(target.textureLayers, textureLayers);

            // Make sure new UV index data exists
            targetVtxTbl.reset();

            for (int layer = 0; layer < Config.maxTextureLayers - 1; layer++) {
                float[] uSrc = vertexTable.uLayers[layer];
                float[] vSrc = vertexTable.vLayers[layer];
                float[] uBase = targetVtxTbl.uLayers[layer];
                float[] vBase = targetVtxTbl.vLayers[layer];

                for (int vertex = 0; vertex < meshData.vertexCount; vertex++) {
                    uBase[vertex + vertexPointer] = uSrc[vertex];
                    vBase[vertex + vertexPointer] = vSrc[vertex];
                }
            }

        }

        if (uvIndexU != null) {
            for (int layer = 0; layer < Config.maxTextureLayers - 1; layer++) {
                // Make sure new UV index data exists
                if (target.uvIndexU == null) {
                    // The UV index arrays get one column per polygon slot of the target.
                    target.uvIndexU = new int[Config.maxTextureLayers - 1][target.textureIndices.length];
                    target.uvIndexV = new int[Config.maxTextureLayers - 1][target.textureIndices.length];
                }

                System.arraycopy(uvIndexU[layer], 0, target.uvIndexU[layer], polygonPointer, meshData.polygonCount);

                System.arraycopy(uvIndexV[layer], 0, target.uvIndexV[layer], polygonPointer, meshData.polygonCount);
            }
        }

        // Append base vertex table at appropriate place. Copy uv coordinates and static indices.
        if (vertexTable != null) {
            float[] targetU = target.vertexTable.u;
            float[] targetV = target.vertexTable.v;
            int[] targetIndex = target.meshData.vertexIndices;
            float[] sourceU = vertexTable.u;
            float[] sourceV = vertexTable.v;
            int[] sourceIndex = meshData.vertexIndices;
            int vertexCount = meshData.vertexCount;

            for (int i = 0; i < vertexCount; i++) {
                targetU[i + vertexPointer] = sourceU[i];
                targetV[i + vertexPointer] = sourceV[i];
                targetIndex[i + vertexPointer] = sourceIndex[i] + staticPointer;
            }
        }

        // Append base polygon list at appropriate place.
        if (meshData != null) {
            int polygonCount = meshData.polygonCount;
            int[][] polygonVertices = target.meshData.polygonVertices;
            int[][] sourcePolygonVertices = meshData.polygonVertices;

            for (int polygonIndex = 0; polygonIndex < polygonCount; polygonIndex++) {
                int[] baseVertex = polygonVertices[polygonIndex + polygonPointer];
                int[] addVertex = sourcePolygonVertices[polygonIndex];

                baseVertex[0] = addVertex[0] + vertexPointer;
                baseVertex[1] = addVertex[1] + vertexPointer;
                baseVertex[2] = addVertex[2] + vertexPointer;
            }

            // Copy only the points in front of an appended bounding box
            int points = meshData.pointCount;
            // staticStart 0 means no box was added, so all points are copied. Otherwise the eight
            // box corners at the end are left out, and the target's point count grows only by the
            // points before them.
            int maxPoint = meshData.staticStart;
            if (maxPoint == 0) {
                maxPoint = points;
            }

            float[] x = target.meshData.x;
            float[] y = target.meshData.y;
            float[] z = target.meshData.z;
            float[] nx = target.meshData.nx;
            float[] ny = target.meshData.ny;
            float[] nz = target.meshData.nz;

            float[] x2 = meshData.x;
            float[] y2 = meshData.y;
            float[] z2 = meshData.z;
            float[] nx2 = meshData.nx;
            float[] ny2 = meshData.ny;
            float[] nz2 = meshData.nz;

            for (int i = 0; i < maxPoint; i++) {
                x[i + staticPointer] = x2[i];
                y[i + staticPointer] = y2[i];
                z[i + staticPointer] = z2[i];
                nx[i + staticPointer] = nx2[i];
                ny[i + staticPointer] = ny2[i];
                nz[i + staticPointer] = nz2[i];
            }

            if (textureIndices != null) {
                System.arraycopy(textureIndices, 0, target.textureIndices, polygonPointer, meshData.polygonCount);
            }

            // Update pointers.
            target.meshData.polygonCount += meshData.polygonCount;
            target.meshData.pointCount += maxPoint;
            target.meshData.vertexCount += meshData.vertexCount;
        }

    }

    /**
     * Get the matrix at index from the cached set.
     *
     * @param index The index (0 to 5)
     * @return The matrix at the given index.
     */
    private Matrix4 getCachedMatrix(int index) {
        // Threads other than the main thread get a cache of their own
        if ((World.mainThread == null) || (Thread.currentThread() == World.mainThread)) {
            // The main thread, or any thread while no main thread is set, shares one static set of
            // six matrices. Slots 0 and 1 serve getWorldTransformation, slot 2
            // applyChildTransforms and slots 3 to 5 applyScaledChildTransforms. A caller must be
            // done with a slot before another call takes it.
            if (matrixCache == null) {
                matrixCache = new Matrix4[6];
                for (int i = 0; i < matrixCache.length; i++) {
                    matrixCache[i] = new Matrix4();
                }
            }

            return matrixCache[index];
        } else synchronized (Object3D.class) {
            // The other threads share one map of caches, so they take it in turn.
            if (threadMatrixCache == null) {
                Logger.log("Creating new matrix cache!");
                threadMatrixCache = new HashMap<Long, Matrix4[]>();
            }

            Long threadId = Thread.currentThread().getId();
            Matrix4[] cache = threadMatrixCache.get(threadId);
            if (cache == null) {
                // A fourth thread clears every stored set; the next call from any other thread
                // then gets new matrices, so no thread can rely on getting the same instances
                // back.
                if (threadMatrixCache.size() > 2) {
                    Logger.log("Clearing matrix cache!");
                    threadMatrixCache.clear();
                }

                cache = new Matrix4[6];
                for (int i = 0; i < cache.length; i++) {
                    cache[i] = new Matrix4();
                }

                threadMatrixCache.put(threadId, cache);
            }

            return cache[index];
        }
    }

    /**
     * Transforms the center of this instance into world space.
     *
     * @param out - Result vector
     */
    private void calcTransformedCenter(Vector3 out) {
        // Uses the shared static scratch matrix.
        transformPoint(centerX, centerY, centerZ, out, null, scratchMatrix);
    }

    /**
     * Initializes all (re)initiable data and properties.
     *
     * @param polys Number of polygons to create data buffers for.
     */
    private void initialize(int polys) {
        // -1 and 0 both give a one-point mesh without a vertex table or texture indices, so
        // hasTextures throws for such objects.
        if ((polys == -1) || (polys == 0)) {
            meshData = new MeshData(1);
        } else {
            // Value only an estimate.
            int numVertices = (polys * 3) + 8;
            // Example: 10 polygons give 38 slots, three per polygon plus eight, the number of
            // corners setBoundingBox adds.
            meshData = new MeshData(numVertices);
            vertexTable = new VertexTable(numVertices, meshData);
            textureIndices = new int[polys];
        }

        children = new Object3D[Config.maxChildren];

        childCount = 0;

        // Setup rotation matrix.
        orientation.setIdentity();

        // Setup translation matrix
        positionMatrix.setIdentity();

        // Setup pivot matrix
        pivotMatrix.setIdentity();

        // Current position.
        positionX = 0.0f;
        positionY = 0.0f;
        positionZ = 0.0f;

        // Current barycenter.
        centerX = 0.0f;
        centerY = 0.0f;
        centerZ = 0.0f;

        // getId reports objectId - 2.
        objectId = objectCounter;
        objectCounter++;
        name = "object" + objectId;

        meshData.polygonCount = 0;

        alternateTransform = false;

        cullingDirty = false;

        // Use the world's lights.
        lightingEnabled = true;

        dirty = false;

        animation = null;

        effect = null;

        // Only 0 skips these. With -1 the object still becomes visible and sortable; with 0 these
        // flags stay false.
        if (polys != 0) {
            hasNormals = false;
            textureId = 0;
            textured = false;
            visible = true;
            sortable = true;
            smooth = false;
            renderState = new RenderState();
            boundsDirty = false;
        }

        scale = 1f;
    }

    /**
     * Multiplies each child's pivoted rotation and offset into the passed matrix in place and
     * returns it, going depth first into grandchildren. Cache slot 2 is shared by the nested calls
     * and is reset for each child before use.
     */
    private final Matrix4 applyChildTransforms(Matrix4 transformed) {
        Matrix4 tmp = getCachedMatrix(2);

        Matrix4 base = transformed;

        for (int i = 0; i < childCount; i++) {
            Object3D object = children[i];

            tmp.setIdentity();

            float[] pivot = object.pivotMatrix.elements[3];
            float[] pos = object.positionMatrix.elements[3];

            float pivotX = pivot[0];
            float pivotY = pivot[1];
            float pivotZ = pivot[2];

            // Rotate around center
            tmp.elements[3][0] = -object.positionX - pivotX;
            tmp.elements[3][1] = -object.positionY - pivotY;
            tmp.elements[3][2] = -object.positionZ - pivotZ;
            base.multiply(tmp);
            base.multiply(object.orientation);


            // Set translation to child's position, consider pivot point
            tmp.elements[3][0] = object.positionX + pos[0] + pivotX;
            tmp.elements[3][1] = object.positionY + pos[1] + pivotY;
            tmp.elements[3][2] = object.positionZ + pos[2] + pivotZ;
            base.multiply(tmp);


            if (object.childCount != 0) {
                base = object.applyChildTransforms(base);
            }
        }

        return base;
    }

    private final Matrix4 applyScaledChildTransforms(Matrix4 transformed) {
        Matrix4 savedRotation = getCachedMatrix(3);
        // applyChildTransforms changes the passed matrix in place, so the rotation before it is
        // saved here.
        savedRotation.set(transformed);

        Matrix4 tmp = getCachedMatrix(4);

        Matrix4 mOrientation = applyChildTransforms(transformed);
        Matrix4 scratch = getCachedMatrix(5);
        scratch.set(mOrientation);

        // factor is this object's scale times the scale of every descendant, and the result is
        // divided by factor times this scale again. Example: scale 2 with unscaled children gives
        // factor 2 and a final scale of 1/4.
        float factor = accumulateScale(getScale());

        tmp.setIdentity();
        float tx = -mOrientation.elements[3][0];
        float ty = -mOrientation.elements[3][1];
        float tz = -mOrientation.elements[3][2];
        tmp.elements[3][0] = tx;
        tmp.elements[3][1] = ty;
        tmp.elements[3][2] = tz;
        mOrientation.multiply(tmp);

        // Together with the steps around it, this keeps the rotation part the matrix had before
        // the child transforms and only the translation they produced. Stripping the translation,
        // multiplying by the inverse rotation and then by the saved rotation leaves the saved
        // rotation.
        scratch.invertTo(tmp);
        tmp.elements[3][0] = 0;
        tmp.elements[3][1] = 0;
        tmp.elements[3][2] = 0;
        tmp.elements[3][3] = 1;

        mOrientation.multiply(tmp);

        // Strip the translation from the saved rotation
        savedRotation.elements[3][0] = 0;
        savedRotation.elements[3][1] = 0;
        savedRotation.elements[3][2] = 0;
        savedRotation.elements[3][3] = 1;

        mOrientation.multiply(savedRotation);

        // Move back to the original translation
        tmp.setIdentity();
        tmp.elements[3][0] = -tx;
        tmp.elements[3][1] = -ty;
        tmp.elements[3][2] = -tz;
        mOrientation.multiply(tmp);

        mOrientation.scale(1f / (factor * getScale()));

        return mOrientation;
    }

    /**
     * Processes the polygon list, if there is one, and marks the object as pending.
     */
    public void refreshPolygons() {
        if ((polygons != null) && (polygons.size() > 0)) {
            compilePolygons();
        }

        pendingUpdate = true;
    }

    /**
     * Applies the position and pivot matrices to the mesh (and the animation) and recalculates the bounding box.
     */
    public void applyTransformations() {
        meshData.transform(positionMatrix, pivotMatrix);

        if (animation != null) {
            animation.apply(positionMatrix, pivotMatrix);
        }

        // Lets the next calcCenter move the position to the new center again.
        positionFixed = false;
        calcBoundingBox();
    }

    /**
     * Adds a new polygon to the polygon storage and the shared vertex storage.
     *
     * @param x1 X component of the first point's coordinate.
     * @param y1 Y component of the first point's coordinate.
     * @param z1 Z component of the first point's coordinate.
     * @param x2 X component of the second point's coordinate.
     * @param y2 Y component of the second point's coordinate.
     * @param z2 Z component of the second point's coordinate.
     * @param x3 X component of the third point's coordinate.
     * @param y3 Y component of the third point's coordinate.
     * @param z3 Z component of the third point's coordinate.
     * @param u1 U texture coordinate of the first point.
     * @param v1 V texture coordinate of the first point.
     * @param u2 U texture coordinate of the second point.
     * @param v2 V texture coordinate of the second point.
     * @param u3 U texture coordinate of the third point.
     * @param v3 V texture coordinate of the third point.
     * @return Number of the polygon.
     */
    final int addPolygon(float x1, float y1, float z1, float x2, float y2, float z2, float x3, float y3, float z3,
                         float u1, float v1, float u2, float v2, float u3, float v3, int tex) {
        return addPolygon(x1, y1, z1, x2, y2, z2, x3, y3, z3, u1, v1, u2, v2, u3, v3, tex, 0, false);
    }

    /**
     * Adds a new polygon to the polygon storage and the shared vertex storage.
     *
     * @param x1 X component of the first point's coordinate.
     * @param y1 Y component of the first point's coordinate.
     * @param z1 Z component of the first point's coordinate.
     * @param x2 X component of the second point's coordinate.
     * @param y2 Y component of the second point's coordinate.
     * @param z2 Z component of the second point's coordinate.
     * @param x3 X component of the third point's coordinate.
     * @param y3 Y component of the third point's coordinate.
     * @param z3 Z component of the third point's coordinate.
     * @param u1 U texture coordinate of the first point.
     * @param v1 V texture coordinate of the first point.
     * @param u2 U texture coordinate of the second point.
     * @param v2 V texture coordinate of the second point.
     * @param u3 U texture coordinate of the third point.
     * @param v3 V texture coordinate of the third point.
     * @return Number of the polygon.
     */
    final int addPolygon(float x1, float y1, float z1, float x2, float y2, float z2, float x3, float y3, float z3,
                         float u1, float v1, float u2, float v2, float u3, float v3, int tex, int layer,
                         boolean skipTexture) {
        return addPolygon(x1, y1, z1, x2, y2, z2, x3, y3, z3, u1, v1, u2, v2, u3, v3, tex, layer, skipTexture,
                null);
    }

    /**
     * Adds a new polygon to the polygon storage and the shared vertex storage.
     *
     * @param x1 X component of the first point's coordinate.
     * @param y1 Y component of the first point's coordinate.
     * @param z1 Z component of the first point's coordinate.
     * @param x2 X component of the second point's coordinate.
     * @param y2 Y component of the second point's coordinate.
     * @param z2 Z component of the second point's coordinate.
     * @param x3 X component of the third point's coordinate.
     * @param y3 Y component of the third point's coordinate.
     * @param z3 Z component of the third point's coordinate.
     * @param u1 U texture coordinate of the first point.
     * @param v1 V texture coordinate of the first point.
     * @param u2 U texture coordinate of the second point.
     * @param v2 V texture coordinate of the second point.
     * @param u3 U texture coordinate of the third point.
     * @param v3 V texture coordinate of the third point.
     * @return Number of the polygon.
     */
    final int addPolygon(float x1, float y1, float z1, float x2, float y2, float z2, float x3, float y3, float z3,
                         float u1, float v1, float u2, float v2, float u3, float v3, int tex, int layer,
                         boolean skipTexture, int[] indices) {
        return addPolygon(x1, y1, z1, x2, y2, z2, x3, y3, z3, u1, v1, u2, v2, u3, v3, tex, layer, skipTexture,
                indices, null);
    }

    /**
     * Adds a new polygon to the polygon storage and the shared vertex storage.
     *
     * @param x1 X component of the first point's coordinate.
     * @param y1 Y component of the first point's coordinate.
     * @param z1 Z component of the first point's coordinate.
     * @param x2 X component of the second point's coordinate.
     * @param y2 Y component of the second point's coordinate.
     * @param z2 Z component of the second point's coordinate.
     * @param x3 X component of the third point's coordinate.
     * @param y3 Y component of the third point's coordinate.
     * @param z3 Z component of the third point's coordinate.
     * @param u1 U texture coordinate of the first point.
     * @param v1 V texture coordinate of the first point.
     * @param u2 U texture coordinate of the second point.
     * @param v2 V texture coordinate of the second point.
     * @param u3 U texture coordinate of the third point.
     * @param v3 V texture coordinate of the third point.
     * @return Number of the polygon.
     */
    final int addPolygon(float x1, float y1, float z1, float x2, float y2, float z2, float x3, float y3, float z3,
                         float u1, float v1, float u2, float v2, float u3, float v3, int tex, int layer,
                         boolean skipTexture, int[] indices, TextureSet multiTextureUVs) {

        try {
            if (multiTextureUVs != null) {
                // The layer index arrays are made for the first set with more than one texture. -1
                // marks a layer without texture for a polygon, which hasActiveTextureLayer checks;
                // only uvIndexU is preset.
                if ((uvIndexU == null) && (multiTextureUVs.count > 1)) {
                    uvIndexU = new int[Config.maxTextureLayers - 1][textureIndices.length];
                    uvIndexV = new int[Config.maxTextureLayers - 1][textureIndices.length];
                    for (int i = 0; i < textureIndices.length; i++) {
                        for (int j = 0; j < Config.maxTextureLayers - 1; j++) {
                            uvIndexU[j][i] = -1;
                        }
                    }
                    vertexTable.reset();
                    multiLayer = true;
                }

                // The set's first entry replaces the passed base coordinates and texture.
                u1 = multiTextureUVs.u1[0];
                v1 = multiTextureUVs.v1[0];

                u2 = multiTextureUVs.u2[0];
                v2 = multiTextureUVs.v2[0];

                u3 = multiTextureUVs.u3[0];
                v3 = multiTextureUVs.v3[0];

                tex = multiTextureUVs.ids[0];

                if (textureLayers < multiTextureUVs.count) {
                    textureLayers = multiTextureUVs.count;
                }
            }

            // Extra layer coordinates are written only when multi-layer mode is already on.
            boolean multiTexture = ((multiLayer) && (multiTextureUVs != null));

            int texture = (tex == -1) ? 0 : tex;

            // The test is strictly less, so the last slots stay unused. Example: a capacity of 38
            // takes polygons while at most 34 slots are used, so 12 polygons fit.
            if (meshData.vertexCount + 3 < meshData.capacity) {
                int vertexCount = meshData.vertexCount;
                int polygonCount = meshData.polygonCount;
                int index0, index1, index2;

                // findVertex reuses an existing point with these coordinates. In manual mode the
                // caller's index is taken, and -1 or a null array adds a new point.
                if (!manualIndicesFlag) {
                    index0 = vertexTable.findVertex(x1, y1, z1);
                } else {
                    index0 = (indices == null) ? -1 : indices[0];
                }

                if (index0 == -1) {
                    index0 = vertexTable.addVertex(x1, y1, z1);
                }

                meshData.vertexIndices[vertexCount] = index0;

                if (multiTexture) {
                    for (int i = 0; i < multiTextureUVs.count - 1; i++) {
                        vertexTable.uLayers[i][vertexCount] = multiTextureUVs.u1[i + 1];
                        vertexTable.vLayers[i][vertexCount] = multiTextureUVs.v1[i + 1];
                    }
                }

                vertexTable.u[vertexCount] = u1;
                vertexTable.v[vertexCount] = v1;
                vertexCount++;

                meshData.vertexCount = vertexCount;

                // Add polygon vertex.
                meshData.polygonVertices[polygonCount][0] = vertexCount - 1;

                if (!manualIndicesFlag) {
                    index1 = vertexTable.findVertex(x2, y2, z2);
                } else {
                    index1 = (indices == null) ? -1 : indices[1];
                }

                if (index1 == -1) {
                    index1 = vertexTable.addVertex(x2, y2, z2);
                }
                meshData.vertexIndices[vertexCount] = index1;

                if (multiTexture) {
                    for (int i = 0; i < multiTextureUVs.count - 1; i++) {
                        vertexTable.uLayers[i][vertexCount] = multiTextureUVs.u2[i + 1];
                        vertexTable.vLayers[i][vertexCount] = multiTextureUVs.v2[i + 1];
                    }
                }

                vertexTable.u[vertexCount] = u2;
                vertexTable.v[vertexCount] = v2;
                vertexCount++;

                meshData.vertexCount = vertexCount;

                // Add polygon vertex.
                meshData.polygonVertices[polygonCount][1] = vertexCount - 1;

                if (!manualIndicesFlag) {
                    index2 = vertexTable.findVertex(x3, y3, z3);
                } else {
                    index2 = (indices == null) ? -1 : indices[2];
                }

                if (index2 == -1) {
                    index2 = vertexTable.addVertex(x3, y3, z3);
                }

                meshData.vertexIndices[vertexCount] = index2;

                if (multiTexture) {
                    for (int i = 0; i < multiTextureUVs.count - 1; i++) {
                        vertexTable.uLayers[i][vertexCount] = multiTextureUVs.u3[i + 1];
                        vertexTable.vLayers[i][vertexCount] = multiTextureUVs.v3[i + 1];
                    }
                }

                vertexTable.u[vertexCount] = u3;
                vertexTable.v[vertexCount] = v3;
                vertexCount++;

                meshData.vertexCount = vertexCount;

                // indices is also an output: it receives the point indices actually used. A
                // polygon with two equal point indices isn't counted, but its three vertex slots
                // and any new points stay used, and the next polygon overwrites its
                // polygonVertices row.
                if (indices != null) {
                    indices[0] = index0;
                    indices[1] = index1;
                    indices[2] = index2;
                }

                // Degenerated polygons aren't added
                if ((index2 != index0) && (index2 != index1) && (index1 != index0)) {
                    // Update min & max indices
                    if (index2 < minIndex) {
                        minIndex = index2;
                    }

                    if (index1 < minIndex) {
                        minIndex = index1;
                    }

                    if (index0 < minIndex) {
                        minIndex = index0;
                    }

                    if (index2 > maxIndex) {
                        maxIndex = index2;
                    }

                    if (index1 > maxIndex) {
                        maxIndex = index1;
                    }

                    if (index0 > maxIndex) {
                        maxIndex = index0;
                    }

                    // Add polygon vertex.
                    meshData.polygonVertices[polygonCount][2] = vertexCount - 1;

                    // Set texture for this polygon.
                    textureIndices[polygonCount] = texture;

                    if (multiTexture) {
                        for (int i = 0; i < multiTextureUVs.count - 1; i++) {
                            uvIndexU[i][polygonCount] = multiTextureUVs.ids[i + 1];
                            uvIndexV[i][polygonCount] = multiTextureUVs.uvIds[i + 1];
                        }
                    }

                    polygonCount++;
                    meshData.polygonCount = polygonCount;
                }
            } else {
                Logger.log("Polygon index out of range - object is too large!", 0);
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            // An overflow of any array is only logged; whatever was written before it stays in
            // place.
            Logger.log("Polygon index out of range - object is too large!", 0);
        }

        // Returns the index of the last counted polygon. A degenerate or rejected polygon
        // therefore yields the previous one's index, or -1 on an empty object.
        return meshData.polygonCount - 1;
    }

    /**
     * Adds a polygon made of existing points with the given texture coordinates. The polygon uses texture id 0.
     *
     * @param p0 Index of the first point
     * @param u0 U texture coordinate of the first point
     * @param v0 V texture coordinate of the first point
     * @param p1 Index of the second point
     * @param u1 U texture coordinate of the second point
     * @param v1 V texture coordinate of the second point
     * @param p2 Index of the third point
     * @param u2 U texture coordinate of the third point
     * @param v2 V texture coordinate of the third point
     * @return Number of the polygon.
     */
    final int addRawPolygon(int p0, float u0, float v0, int p1, float u1, float v1, int p2, float u2, float v2) {

        MeshData data = meshData;
        int vertexCount = data.vertexCount;

        // Points are taken as given: no lookup, no degenerate check, and texture 0 for every
        // polygon. p0 to p2 must be existing point indices.
        if (vertexCount + 3 < meshData.capacity) {
            int polyCount = data.polygonCount;
            int[] indices = data.vertexIndices;
            float[] u = vertexTable.u;
            float[] v = vertexTable.v;

            indices[vertexCount] = p0;
            u[vertexCount] = u0;
            v[vertexCount] = v0;
            data.vertexCount++;
            int[][] vertices = data.polygonVertices;
            vertices[polyCount][0] = vertexCount;
            vertexCount = data.vertexCount;

            indices[vertexCount] = p1;
            u[vertexCount] = u1;
            v[vertexCount] = v1;
            data.vertexCount++;
            vertices[polyCount][1] = vertexCount;
            vertexCount = data.vertexCount;

            indices[vertexCount] = p2;
            u[vertexCount] = u2;
            v[vertexCount] = v2;
            data.vertexCount++;

            if (p2 < minIndex) {
                minIndex = p2;
            }

            if (p1 < minIndex) {
                minIndex = p1;
            }

            if (p0 < minIndex) {
                minIndex = p0;
            }

            if (p2 > maxIndex) {
                maxIndex = p2;
            }

            if (p1 > maxIndex) {
                maxIndex = p1;
            }
            if (p0 > maxIndex) {
                maxIndex = p0;
            }

            vertices[polyCount][2] = vertexCount;

            textureIndices[polyCount] = 0;
            data.polygonCount++;
        } else {
            Logger.log("Polygon index out of range - object is too large!", 0);
        }

        return meshData.polygonCount - 1;

    }

    /**
     * Returns the world transformation of this object.
     *
     * @param result Matrix to store the result in, or null to create a new one
     * @return The world transformation
     */
    public Matrix4 getWorldTransformation(Matrix4 result) {
        if (result == null) {
            result = new Matrix4();
        }

        Matrix4 transform;
        // Recomputes when caching is off or nothing is cached yet. Once a matrix is cached, it is
        // returned unchanged for as long as the flag stays set.
        if (!dirty || (transform = cachedTransform) == null) {
            result.setIdentity();
            Matrix4 translation = getCachedMatrix(0);
            translation.setIdentity();

            float[] nTrans = result.elements[3];
            float[] pos = positionMatrix.elements[3];
            float[] pivot = pivotMatrix.elements[3];
            // The rotation turns about the position only; pos and pivot are added afterwards.
            // Example: position (1,0,0), identity rotation, zero pos and pivot (0,2,0) give a
            // translation of (0,2,0).
            nTrans[0] = -positionX;
            nTrans[1] = -positionY;
            nTrans[2] = -positionZ;

            float[] trans = translation.elements[3];
            trans[0] = positionX + pos[0] + pivot[0];
            trans[1] = positionY + pos[1] + pivot[1];
            trans[2] = positionZ + pos[2] + pivot[2];

            Matrix4 rotation;
            if (!alternateTransform) {
                rotation = orientation;
            } else {
                rotation = getCachedMatrix(1);
                // The alternate path uses the transposed camera matrix, scaled by this object's
                // scale, in place of the orientation.
                cameraMatrix.transposeTo(rotation);
                rotation.scale(scale);
            }

            result.multiply(rotation);
            result.multiply(translation);

            if (childCount != 0) {
                if (alternateTransform) {
                    transform = applyScaledChildTransforms(result);
                } else {
                    transform = applyChildTransforms(result);
                }
            } else {
                transform = result;
            }

            if (dirty) {
                // Reuse the spare matrix for the cache if there is one
                Matrix4 spare = cachedNormals;
                if (spare != null) {
                    cachedTransform = spare;
                    cachedNormals = null;
                    cachedTransform.set(transform);
                } else {
                    cachedTransform = transform.copy();
                }
            }

            // Child transforms write into result and return it, so this is the usual exit; the
            // set() below only runs for a cached matrix.
            if (result == transform) {
                return result;
            }
        }

        result.set(transform);
        return result;
    }

    /**
     * Builds the object; same as {@link #build2(boolean)} with true.
     */
    public void build() {
        build2(true);
    }

    /**
     * Adds the eight corners of a bounding box to the vertex table.
     *
     * @param minX
     * @param maxX
     * @param minY
     * @param maxY
     * @param minZ
     * @param maxZ
     */
    public void setBoundingBox(float minX, float maxX, float minY, float maxY, float minZ, float maxZ) {
        // Remove a previously added bounding box
        if (meshData.staticStart != 0) {
            // The box is taken to be the last eight points, so cutting pointCount back to
            // staticStart removes it. staticStart 0 doubles as "no box".
            meshData.pointCount = meshData.staticStart;
            meshData.staticStart = 0;
            meshData.staticEnd = 0;
        }

        if (vertexTable != null) {
            // staticStart is the (minX,minY,minZ) corner and staticEnd the (minX,maxY,maxZ)
            // corner, and checkVisibility tests the range between them. Without a vertex table
            // nothing is added.
            meshData.staticStart = vertexTable.addVertex(minX, minY, minZ);
            vertexTable.addVertex(minX, minY, maxZ);
            vertexTable.addVertex(maxX, minY, minZ);
            vertexTable.addVertex(maxX, minY, maxZ);
            vertexTable.addVertex(maxX, maxY, minZ);
            vertexTable.addVertex(maxX, maxY, maxZ);
            vertexTable.addVertex(minX, maxY, minZ);
            meshData.staticEnd = vertexTable.addVertex(minX, maxY, maxZ);

            boundsDirty = true;
        }
    }

    /**
     * Transforms a point with the world transformation of this object.
     */
    final void transformPoint(float x, float y, float z, Vector3 out, float[] outArr, Matrix4 scratch) {
        // The world transformation lands in scratch. Results go to whichever of out and outArr
        // isn't null.
        Matrix4 trans = getWorldTransformation(scratch);
        float[][] attr = trans.elements;

        float m0 = attr[0][0];
        float m1 = attr[0][1];
        float m2 = attr[0][2];
        float m3 = attr[1][0];
        float m4 = attr[1][1];
        float m5 = attr[1][2];
        float m6 = attr[2][0];
        float m7 = attr[2][1];
        float m8 = attr[2][2];
        float m9 = attr[3][0];
        float m10 = attr[3][1];
        float m11 = attr[3][2];

        // The point is a row vector: rows 0 to 2 are weighted by x, y and z, and row 3 adds the
        // translation.
        float posX = x * m0 + y * m3 + z * m6 + m9;
        float posY = x * m1 + y * m4 + z * m7 + m10;
        float posZ = x * m2 + y * m5 + z * m8 + m11;

        if (out != null) {
            out.x = posX;
            out.y = posY;
            out.z = posZ;
        }

        if (outArr != null) {
            outArr[0] = posX;
            outArr[1] = posY;
            outArr[2] = posZ;
        }
    }

    /**
     * Sets the texture id; a negative id marks the object as untextured.
     *
     * @param textureId that identifies the Texture object
     */
    public void setTextureId(int textureId) {
        this.textureId = textureId;
        this.textured = textureId >= 0;
    }

    /**
     * Attaches an animation to this object. Passing null removes the current animation.
     *
     * @param newAnim The Animation instance.
     */
    public void setAnimation(Animation newAnim) {
        if (newAnim == null) {
            animation = null;
            return;
        }

        // buildStatic is false after finishBuild, which build2 uses for unanimated static objects,
        // so this catches objects already built in static mode.
        if (built && !buildStatic) {
            Logger.log("You are adding an Animation to an Object3D that has already been build in static mode. "
                            + "Consider to use { calcNormals(); calcBoundingBox(); } instead of build() and call build() only "
                            + "after the animation has been set.",
                    1);
        }

        // Check if animation matches with it's Mesh size
        if ((newAnim.frameCount != 0) && (newAnim.frames[0] != null)
                && (newAnim.frames[0].pointCount != meshData.pointCount)) {
            // A mismatched or empty animation is only logged, and any previous animation stays
            // attached.
            Logger.log("The sizes of the Animation's Meshes (" + newAnim.frames[0].pointCount
                    + ") and the object's Mesh (" + meshData.pointCount + ") don't match!", 0);
        } else {
            if (newAnim.frameCount == 0) {
                Logger.log("This Animation is empty!", 0);
            } else {
                animation = newAnim;
                animation.attach(this);
            }
        }
    }

    /**
     * Adds a polygon to this object's polygon list.
     *
     * @param poly The polygon to add.
     */
    final void addPolygon(Polygon poly) {
        // The polygon list exists only after setBuildMode; until then this throws.
        polygons.add(poly);
    }

    /**
     * Overwrite this instance's position with a given point.
     *
     * @param where The point to place this instance at.
     */
    public void setPosition(Vector3 where) {
        this.positionX = where.x;
        this.positionY = where.y;
        this.positionZ = where.z;
    }

    /**
     * Sets the textures of all polygons of this object. The first texture of the set is the base layer, the others
     * become additional layers.
     */
    public void setTextures(TextureSet textures) {
        // Makes hasActiveTextureLayer look again.
        firstTexturedLayer = -1;
        if (textureIndices != null) {
            if (textures.count > 1) {
                if (uvIndexU == null) {
                    uvIndexU = new int[Config.maxTextureLayers - 1][textureIndices.length];
                    uvIndexV = new int[Config.maxTextureLayers - 1][textureIndices.length];
                    for (int i = 0; i < textureIndices.length; i++) {
                        for (int j = 0; j < Config.maxTextureLayers - 1; j++) {
                            uvIndexU[j][i] = -1;
                        }
                    }
                }
                vertexTable.reset();
                multiLayer = true;
            } else {
                multiLayer = false;
            }
            vertexTable.textures = textures;

            // bind first texture to object, too
            int id = textures.ids[0];
            // With an undefined base texture the polygons keep their old ids, but the layers are
            // still set.
            if (id != -1) {
                int polyCount = textureIndices.length;
                for (int i = 0; i < polyCount; i++) {
                    textureIndices[i] = id;
                }
            } else {
                Logger.log("Tried to set an undefined texture!", 0);
            }

            for (int j = 1; j < textures.count; j++) {
                id = textures.ids[j];
                int uvId = textures.uvIds[j];
                // Texture j of the set goes to layer row j-1, and each layer starts with a copy of
                // the base uv coordinates. The set must not hold more than maxTextureLayers
                // entries.
                int i = j - 1;
                int[] uvIdRow, textureIdRow;

                uvIdRow = uvIndexV[i];
                textureIdRow = uvIndexU[i];

                // If both layers have been initialized the same way
                int polyCount;
                if (uvIndexV.length == uvIndexU.length) {
                    // Only counted polygons get the ids here, not every slot.
                    polyCount = meshData.polygonCount;
                    for (int polyId = 0; polyId < polyCount; polyId++) {
                        uvIdRow[polyId] = uvId;
                        textureIdRow[polyId] = id;
                    }
                } else {
                    polyCount = textureIndices.length;
                    for (int polyId = 0; polyId < meshData.polygonCount; polyId++) {
                        uvIdRow[polyId] = uvId;

                    }
                    for (int polyId = 0; polyId < polyCount; polyId++) {
                        textureIdRow[polyId] = id;
                    }
                }

                float[] uLayer = vertexTable.uLayers[i];
                float[] vLayer = vertexTable.vLayers[i];

                for (int vtxId = 0; vtxId < vertexTable.u.length; vtxId++) {
                    uLayer[vtxId] = vertexTable.u[vtxId];
                    vLayer[vtxId] = vertexTable.v[vtxId];
                }
            }

            textureLayers = textures.count;
        }
    }

    /**
     * Sets user data for this object.
     *
     * @param data The object to store for this Object3D.
     */
    public void setUserData(Object data) {
        this.userData = data;
    }

    /**
     * Overwrites this object's name.
     *
     * @param newName The new name to set for this object.
     */
    public void setName(String newName) {

        // Names must be unique within the world; a taken name is logged and ignored.
        if ((world != null) && (world.findObject(newName) != null)) {
            Logger.log("Object with name '" + newName + "' already exists!", 0);
            return;
        }

        this.name = newName;
    }

    /**
     * Builds the object: calculates center, bounding box and normals where needed and sets the build mode.
     *
     * @param staticObject Build the object in static mode, if it isn't animated.
     */
    public void build2(boolean staticObject) {
        try {
            built = true;

            // Calculate and set normal directions if not set already.
            if (!meshData.normalsSet) {
                // Calculate the center of the object.
                calcCenter();

                // Calculate bounding box.
                calcBoundingBox();

                calcNormals();
            } else {
                calcCenter();
                // With preset normals an existing box is kept and only marked for use; otherwise
                // the box is recalculated from the mesh.
                if (meshData.staticStart != 0) {
                    boundsDirty = true;
                } else {
                    calcBoundingBox();
                }
            }

            if ((container != null) && container.visible && !meshData.normalsCalculated) {
                meshData.calcNormals(vertexTable);
            }

            // Any animation, any sort keys, or a trigger whose check() is true counts as animated.
            // The loop stops at the first such trigger.
            boolean animated = ((animation != null) || (meshData.sortKeys != null));
            if (!animated && (meshData.triggers != null)) {
                for (int i = 0; (i < meshData.triggers.size()) && !animated; i++) {
                    animated |= meshData.triggers.get(i).check();
                }
            }

            // Unanimated static objects go to setBuildMode(false, true); all others go to
            // setBuildMode(true, staticObject).
            if (!animated && staticObject) {
                finishBuild();
            } else {
                setBuildMode(true, staticObject);
            }
        } catch (Exception e) {
            // Failures are only logged; built stays true.
            Logger.log(e, 1);
            Logger.log(
                    "Couldn't build() object (" + name
                            + ")! Check if the object is assigned to a world and if the TextureManager has all required "
                            + "textures loaded.", 0);
        }
    }

    /**
     * Sets the build mode of this object and creates its polygon list. Does nothing if the list already exists.
     */
    public void setBuildMode(boolean on, boolean sorted) {
        // Only the first call counts. Later calls, including those from build2, change nothing
        // while the list exists.
        if (polygons != null) {
            // Already set up.
            return;
        }

        buildStatic = on;

        // Example: with the flag off and one pass, 1000 polygons make sorting needed and 999
        // don't. simpleRender is true only when sorting is needed, sorted is set and there are no
        // triggers; otherwise it follows alwaysVisible.
        boolean sortNeeded = on || (Renderer.passCount >= 2) || (meshData.polygonCount >= 1000);
        List<Trigger> triggers = meshData.triggers;

        if (sortNeeded && sorted && ((triggers == null) || (triggers.size() == 0))) {
            simpleRender = true;
        } else {
            simpleRender = alwaysVisible;
        }

        updateOnBuild = sorted;
        sortIndex = -1;

        // animate object
        if (Config.animateOnBuild && (animation != null) && animation.updatesOnBuild) {
            animation.update(this, 0, 0f);
        }

        createPolygonList();
    }

    final boolean checkVisibility(Renderer renderer) {
        ViewParams view = world.view;

        float xDelta = view.ratioX;
        float yDelta = view.ratioY;
        float nearPlane = Config.nearPlane;

        float sortKey;

        float xPos, yPos;

        Matrix4 matrix = frustumMatrix;
        float[][] mat0 = matrix.elements;
        // The view matrix is stored by reference. The alternate transform in
        // getWorldTransformation reads this field, so it uses the view from the last visibility
        // check.
        cameraMatrix = view.viewMatrix;

        MeshData data = meshData;
        float[] x = data.x;
        float[] y = data.y;
        float[] z = data.z;

        // While caching is on, getWorldTransformation may return the stored matrix, so later
        // changes of position or orientation don't show up here.
        if (dirty && !alternateTransform) {
            // Use the cached world transformation
            getWorldTransformation(matrix);
        } else {
            // Here the alternate rotation is the inverse of the camera matrix, scaled by this
            // object's scale.
            Matrix4 tmp = cachedMatrix;
            matrix.setIdentity();
            float[] nTrans = mat0[3];

            float[] pos = positionMatrix.elements[3];
            float[] pivot = pivotMatrix.elements[3];
            nTrans[0] = -positionX;
            nTrans[1] = -positionY;
            nTrans[2] = -positionZ;

            if (!alternateTransform) {
                tmp = orientation;
            } else {
                if (tmp == null) {
                    tmp = new Matrix4();
                    cachedMatrix = tmp;
                }
                cameraMatrix.invertTo(tmp);
                tmp.scale(scale);
            }

            matrix.multiply(tmp);
            float posX = positionX + pos[0] + pivot[0];
            float posY = positionY + pos[1] + pivot[1];
            float posZ = positionZ + pos[2] + pivot[2];
            matrix.translate(posX, posY, posZ);

            if (childCount != 0) {

                if (alternateTransform) {
                    matrix = applyScaledChildTransforms(matrix);
                } else {
                    matrix = applyChildTransforms(matrix);
                }
            }

        }

        // transformCache keeps the world transformation before the eye offset and camera are
        // applied.
        transformCache.set(matrix);
        // Eye space: shift by the eye position, then apply the camera matrix. The values read
        // below come from that combined matrix.
        matrix.translate(-view.eyeX, -view.eyeY, -view.eyeZ);
        matrix.multiply(cameraMatrix);

        float m0 = mat0[0][0];
        float m1 = mat0[0][1];
        float m2 = mat0[0][2];
        float m3 = mat0[1][0];
        float m4 = mat0[1][1];
        float m5 = mat0[1][2];
        float m6 = mat0[2][0];
        float m7 = mat0[2][1];
        float m8 = mat0[2][2];

        float m9 = mat0[3][0];
        float m10 = mat0[3][1];
        float m11 = mat0[3][2];

        boolean culled = false;
        int planesBeyond = 0;

        Effect effect = this.effect;
        if (effect != null) {
            effect.prepare();
            // Objects with an effect aren't handled by this path
            throw null;
        }

        // Culling only runs once a box has been added; without one every polygon is queued.
        if (boundsDirty) {
            int from = data.staticStart;
            int to = data.staticEnd;

            // Small meshes test their own points instead of the box. When staticStart is no larger
            // than the number of box points, the range becomes points 0 to staticStart-1. Example:
            // staticStart 8 and staticEnd 15 give 8 <= 8, so points 0 to 7 are tested. staticStart
            // 100 and staticEnd 107 keep the eight corners 100 to 107. With staticStart 0 the
            // range is empty, total is 0 and every counter equals it, so the object counts as
            // outside.
            if (from <= (to + 1 - from)) {
                to = from - 1;
                from = 0;
            }

            int beyondRight = 0, beyondLeft = 0, beyondLower = 0, beyondUpper = 0, beyondFar = 0, beyondNear = 0;
            for (int i = from; i <= to; i++) {
                // Rotation & translation
                float newX = x[i] * m0 + y[i] * m3 + z[i] * m6 + m9;
                float newY = x[i] * m1 + y[i] * m4 + z[i] * m7 + m10;
                float newZ = x[i] * m2 + y[i] * m5 + z[i] * m8 + m11;

                planesBeyond = 0;

                // Check z clipping plane.
                if (newZ < nearPlane) {
                    planesBeyond++;
                    beyondNear++;
                } else if (newZ > Config.farPlane) {
                    // above far clipping plane.
                    beyondFar++;

                    planesBeyond++;
                }

                // Check left - right clipping.
                xPos = xDelta * newZ;
                float xOff = world.view.clipX * xPos;

                if (newX < -xPos - xOff) {
                    beyondLeft++;
                    planesBeyond++;
                } else if (newX > xPos - xOff) {
                    beyondRight++;
                    planesBeyond++;
                }

                // Check upper - lower clipping.
                yPos = yDelta * newZ;
                float yOff = world.view.clipY * yPos;

                if (newY < -yPos - yOff) {
                    beyondUpper++;
                    planesBeyond++;
                } else if (newY > yPos - yOff) {
                    beyondLower++;
                    planesBeyond++;
                }

                // One point inside all six planes is enough to keep the object, so the scan stops
                // here. The counters can then no longer all reach total.
                if (planesBeyond == 0) {
                    break;
                }
            }

            int total = to + 1 - from;

            // The object is skipped only if all tested points lie beyond the same plane; points
            // spread over different planes still get drawn. A true result means nothing was
            // queued.
            if ((beyondLower == total) || (beyondRight == total) || (beyondUpper == total) || (beyondLeft == total)
                    || (beyondNear == total) || (beyondFar == total)) {
                culled = true;
            } else {
                culled = false;
            }
        }

        if (!culled) {
            // Put polygon index of this poly into renderer's queue.
            int index = 0;

            int polyCount = polygons.size();

            for (int i = 0; i < polyCount; i++) {
                Polygon p;
                // A child with a parent queues the parent's polygons but counts its own list, so
                // the parent's list must hold at least as many entries.
                if (parentObject != null) {
                    p = parentObject.polygons.get(i);
                } else {
                    p = polygons.get(i);
                }

                if (!textured && Config.useDistanceTexture) {

                    int texId;
                    if (textureIndices.length > 1) {
                        texId = textureIndices[p.index];
                    } else {
                        texId = textureIndices[0];
                    }

                    // Distance-texture key: 10000 plus the texture id, plus 1000 per group
                    // layer, 50 per child slot and 500 for animated objects. Example: texture
                    // 3 on layer 2 with neither parent nor animation gives 12003. Keys above
                    // 990000 are moved down by 1000000.
                    texId = 10000 + texId;

                    sortKey = texId;

                    if (container != null) {
                        int layer = container.layer;
                        sortKey += layer * 1000;
                    }

                    if (parentObject != null) {
                        int childNumber = (parentObject.getId() % 10) * 50;
                        sortKey += childNumber;
                    }

                    if (animation != null) {
                        sortKey += 500.0f;
                    }

                    if (sortKey > 990000) {
                        sortKey = sortKey - 1000000;
                    }

                } else {
                    // Otherwise the key is the eye-space depth of the object's center.
                    sortKey = centerX * m2 + centerY * m5 + centerZ * m8 + m11;
                }

                world.queue.enqueue(this, sortKey, index, p);
                index++;
            }
            return false;
        } else {
            return culled;
        }

    }

    /**
     * Calculates the bounding box of this object from its mesh.
     */
    public void calcBoundingBox() {
        // Replaces any box added before.
        synchronized (meshData) {
            float[] extremes = meshData.getBoundsArray();
            setBoundingBox(extremes[0], extremes[1], extremes[2], extremes[3], extremes[4], extremes[5]);
        }
    }

    /**
     * Sets an object's rotation matrix completely.
     *
     * @param m New orientation matrix.
     */
    public void setOrientation(Matrix4 m) {
        // Stores the caller's matrix itself, so later changes to it move this object.
        orientation = m;
    }

    /**
     * Sets the shading mode.
     *
     * @param switchTo The new shading mode.
     */
    public void setSmooth(boolean switchTo) {
        this.smooth = switchTo;
    }

    /**
     * Calculates and sets the new center of this object from its mesh. The position is set to the center, too, unless
     * it's fixed.
     */
    public void calcCenter() {
        Vector3 center = meshData.getCenter();
        if (!positionFixed) {
            positionX = center.x;
            positionY = center.y;
            positionZ = center.z;
        }
        centerX = center.x;
        centerY = center.y;
        centerZ = center.z;
    }

    /**
     * Sets the local transformation matrix.
     */
    public void setLocalTransform(Matrix4 matrix) {
        // Stores the caller's matrix itself.
        localTransform = matrix;
    }

    /**
     * Recalculates the normal directions of a Object3D instance.
     */
    public void calcNormals() {
        meshData.calcNormals(vertexTable);
    }

    /**
     * Overwritten position matrix
     */
    public void setPositionMatrix(Matrix4 matrix) {
        // Stores the caller's matrix itself; resetPositionMatrix then changes the caller's matrix
        // too.
        positionMatrix = matrix;
    }

    /**
     * Removes all geometry data of this object.
     */
    public void clearMesh() {
        // Counts are reset but the arrays and capacity stay; staticStart 0 also drops the box.
        meshData.staticStart = 0;
        meshData.staticEnd = 0;
        meshData.polygonCount = 0;
        meshData.pointCount = 0;
        meshData.vertexCount = 0;
    }

    /**
     * Reset the object's position matrix to identity.
     */
    public void resetPositionMatrix() {
        positionMatrix.setIdentity();
    }

    /**
     * Sets the object to non-static build mode.
     */
    public void finishBuild() {
        setBuildMode(false, true);
    }

    /**
     * Makes addPolygon use the given vertex indices instead of searching for existing vertices.
     */
    public void enableManualIndices() {
        manualIndicesFlag = true;
    }

    /**
     * Returns the object's associated {@link RenderState} object.
     *
     * @return This object's RenderState.
     */
    public RenderState getRenderState() {
        return renderState;
    }

    /**
     * Gets the current center of this instance.
     *
     * @return Current center of this instance as a point.
     */
    public Vector3 getCenter() {
        return Vector3.of(centerX, centerY, centerZ);
    }

    /**
     * Gets the id of this object instance.
     *
     */
    public int getId() {
        return objectId - 2;
    }

    /**
     * Returns the MeshData that contains all the points of the visible surface.
     *
     * @return Mesh that contains points to form the object.
     */
    public MeshData getMesh() {
        return meshData;
    }

    /**
     * Gets this object instance's name.
     *
     * @return This object instance's name.
     */
    public String getName() {
        return name;
    }

    /**
     * Get the effect currently assigned to this object.
     *
     * @return Effect currently assigned
     */
    public Effect getEffect() {
        return effect;
    }

    /**
     * Gets the accessor for this object, creating it on first use.
     *
     * @return ObjectAccessor instance
     */
    public ObjectAccessor getAccessor() {
        if (accessor == null) {
            accessor = new ObjectAccessor(this);
        }

        return accessor;
    }

    public float getScale() {
        return scale;
    }

    /**
     * Returns the group of this object, or the world's root group if there is none.
     *
     * @return The group or null
     */
    Group getContainer() {
        if (container == null && world != null && world.root != null) {
            return world.root;
        }

        return container;
    }

    /**
     * Returns the user data for this instance.
     *
     * @return User data object.
     */
    public Object getUserData() {
        return userData;
    }

    /**
     * Checks, if this instance is visible (rendered).
     *
     * @return True, if this instance is being rendered.
     */
    public boolean isVisible() {
        return visible;
    }

    /**
     * Is this object configured to use a texture?
     */
    public boolean hasTextures() {
        // Needs a vertex table, which objects made with 0 or -1 polygons lack.
        return vertexTable.textures != null;
    }

    /**
     * Checks, if there are polygons in the polygon list.
     *
     * @return true, if the polygon list isn't empty.
     */
    boolean hasPolygons() {
        return (polygons != null) && (polygons.size() > 0);
    }

    /**
     * Checks, if any additional texture layer uses an active texture. The result is cached.
     */
    boolean hasActiveTextureLayer() {
        // firstTexturedLayer caches the answer: -1 unknown, 0 none, otherwise the first active
        // layer. It is reset only by the constructors and setTextures, so textures activated later
        // aren't seen.
        if (this.firstTexturedLayer > 0) {
            return true;
        } else if (this.firstTexturedLayer < 0) {
            if (uvIndexU == null) {
                this.firstTexturedLayer = 0;
                return false;
            }

            TextureManager texMgr = TextureManager.getInstance();

            for (int i = 1; i < textureLayers; i++) {
                // Only polygon 0's id is checked per layer; layer i is row i-1.
                int index = uvIndexU[i - 1][0];
                if (index != -1) {
                    Texture potential = texMgr.getTexture(index);
                    if ((potential != null) && (potential.active)) {
                        firstTexturedLayer = i;
                        return true;
                    }
                }
            }

            this.firstTexturedLayer = 0;
        }

        return false;
    }

    /**
     * Prepares the polygons for rendering and collapses the texture indices if all polygons use the same textures.
     */
    void compilePolygons() {
        pendingUpdate = false;
        textureUpdated = true;

        // Compaction and sorting happen only without buildStatic and with updateOnBuild.
        if (!buildStatic && updateOnBuild) {
            vertexTable.compact();
            meshData.sort(world, this);
        }

        if ((polygons != null) && Config.mergeTextures) {

            sameTextureSet = true;

            int[] uvHash = new int[1 + ((uvIndexU != null) ? uvIndexU.length : 0)];

            for (int i = 0; i < uvHash.length; i++) {
                // -111 marks "no value seen yet".
                uvHash[i] = -111;
            }

            for (Polygon poly : polygons) {
                int index = poly.index;

                // textured
                int texId = textureIndices[index];

                if ((texId != uvHash[0]) && (uvHash[0] != -111)) {
                    sameTextureSet = false;
                    break;
                } else {
                    uvHash[0] = texId;
                    if (uvIndexU != null) {
                        for (int j = 0; j < uvIndexU.length; j++) {
                            if ((uvHash[j + 1] == uvIndexU[j][index]) || (uvHash[j + 1] == -111)) {
                                uvHash[j + 1] = uvIndexU[j][index];

                            } else {
                                sameTextureSet = false;
                                break;
                            }
                        }
                    }
                }
            }

            if (!sameTextureSet) {
                Logger.log("Object '" + getName() + "' uses multiple texture sets!");
            } else {
                Logger.log("Object '" + getName() + "' uses one texture set!");
                // When every polygon shares the base texture and layer ids, the arrays shrink to
                // one entry, which checkVisibility then reads. uvIndexV keeps its size.
                textureIndices = new int[1];
                textureIndices[0] = uvHash[0];
                if (uvIndexU != null) {
                    uvIndexU = new int[uvIndexU.length][1];
                    for (int j = 0; j < uvIndexU.length; j++) {
                        uvIndexU[j][0] = uvHash[j + 1];
                    }
                }
            }

        }

    }

    /**
     * Collects the nearest lights into the light cache and queues the object (and its parent) if a trigger fired.
     */
    final void updateLights() {
        // With lighting off, the empty vertex array leaves every slot unused.
        VertexArray storage = lightingEnabled ? world.vertices : emptyVertices;

        int numPoints = storage.count;
        RenderQueue queue = world.queue;

        if (lightCache == null) {
            // Eight slots of seven values: attenuation, x, negated y, negated z, and red, green
            // and blue scaled from 0-255 to 0-1. -9999 in the first value marks a slot unused.
            lightCache = new float[8][7];
        }

        // Mark all light slots as unused
        lightCache[0][0] = -9999f;
        lightCache[1][0] = -9999f;
        lightCache[2][0] = -9999f;
        lightCache[3][0] = -9999f;
        lightCache[4][0] = -9999f;
        lightCache[5][0] = -9999f;
        lightCache[6][0] = -9999f;
        lightCache[7][0] = -9999f;

        float[] x = storage.x;
        float[] y = storage.y;
        float[] z = storage.z;

        if (lightingEnabled && numPoints > 0) {
            distanceBuffer.clear();

            if (resultBuffer.length < numPoints) {
                resultBuffer = new float[numPoints][2];
            }

            int custom = 0;
            Vector3 center = null;

            // Distances are compared squared. Example: maxDistance 100 gives 10000, so a light 50
            // away (2500) passes; a negative maxDistance removes the cutoff.
            float maxCut = Config.maxDistance * Config.maxDistance;

            for (int i = 0; i < numPoints; i++) {
                if (storage.selected[i]) {
                    if (center == null) {
                        calcTransformedCenter(scratchVector);
                        center = scratchVector;
                    }

                    // Queue point as possible rendering point
                    float dist;
                    // -1 means no custom distance. A custom distance replaces the computed one and
                    // is squared too.
                    if (storage.distances[i] == -1) {
                        float diffx = center.x - x[i];
                        float diffy = center.y - y[i];
                        float diffz = center.z - z[i];

                        dist = diffx * diffx + diffy * diffy + diffz * diffz;
                    }
                    // Individual custom distance set
                    else {
                        custom++;
                        dist = storage.distances[i] * storage.distances[i];
                    }

                    // If there is a custom radius, it overrides the normal distance cutoff
                    if (((dist <= storage.radii[i] * storage.radii[i])) || ((storage.radii[i] < 0)
                            && ((Config.maxDistance < 0) || maxCut > dist))) {

                        // Each light reuses its own row of the shared resultBuffer, so the list
                        // never holds a row twice in one call.
                        float[] tupel = resultBuffer[i];

                        // Sort light sources by distance
                        boolean inserted = false;

                        // With at most eight lights and no custom distance so far, lights are
                        // appended unsorted, since all fit. Otherwise they are inserted in order.
                        // Only the first maxLightCount entries are searched, and once the list is
                        // longer, a light further away than all of them is dropped.
                        if (numPoints > 8 || custom > 0) {
                            int max = distanceBuffer.size();

                            // Limit the search to the number of lights used
                            int maxlights = maxLightCount;
                            if (max > maxlights) {
                                max = maxlights;
                                inserted = true;
                            }

                            // As we add ordered, use half the list if distance is greater
                            int c = 0;
                            // With more than four entries the search starts at the middle one when
                            // the light is further away than it. Example: with 6 entries the
                            // search starts at entry 3.
                            if (max > 4) {
                                int middle = max / 2;
                                float[] tmp = distanceBuffer.get(middle);
                                if (dist > tmp[0]) {
                                    c = middle;
                                }
                            }

                            for (; c < max; c++) {
                                float[] entry = distanceBuffer.get(c);
                                if (dist < entry[0]) {
                                    tupel[0] = dist;
                                    tupel[1] = i;
                                    distanceBuffer.add(c, tupel);
                                    inserted = true;
                                    break;
                                }
                            }

                        }

                        if (!inserted) {
                            tupel[0] = dist;
                            tupel[1] = i;
                            distanceBuffer.add(tupel);
                        }

                    }
                }
            }

            // Check for strongest lights
            int numValid = maxLightCount;

            if (numValid > distanceBuffer.size()) {
                numValid = distanceBuffer.size();
            }

            for (int i = 0; i < numValid; i++) {
                int point = (int) distanceBuffer.get(i)[1];
                float attenuation = storage.getAttenuation(point);

                // -1 is kept; other negative values become clampValue when clamping is on.
                if (attenuation != -1 && attenuation < 0 && Config.clampDistance) {
                    attenuation = Config.clampValue;
                }

                float[] val = lightCache[i];

                // attenuation
                val[0] = attenuation;
                // position
                val[1] = storage.screenX[point];
                val[2] = -storage.screenY[point];
                val[3] = -storage.screenZ[point];

                // col
                val[4] = storage.red[point] / 255.0f;
                val[5] = storage.green[point] / 255.0f;
                val[6] = storage.blue[point] / 255.0f;

            }
        }

        List<Trigger> triggers = meshData.triggers;

        if ((triggers != null) && buildStatic) {

            Trigger t;
            boolean needsRebuild = false;
            // Only the first fired trigger is reset per call; others stay fired for later calls.
            for (int i = 0; i < triggers.size(); i++) {
                t = triggers.get(i);
                if (t.fired) {
                    t.fired = false;
                    needsRebuild = true;
                    break;
                }
            }

            if (needsRebuild) {
                needsSort = true;
            }

        }

        // A flagged static object is queued and also flags its parent.
        if ((buildStatic) && needsSort) {
            queue.add(this);
            if (parentObject != null) {
                parentObject.needsSort = true;
            }
        }

        // Re-insert parent into the render queue ONLY if its child was inserted
        if ((buildStatic) && (parentObject != null) && parentObject.needsSort) {
            queue.add(parentObject);
        }

    }
}

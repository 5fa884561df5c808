/*
 * Keeps one process-wide list of textures, created lazily by getInstance. addTexture appends a
 * texture and hands back its list position as the id, and getTexture looks textures up by that id.
 */
package engine.object3d;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the textures by their ids.
 */
public class TextureManager {
    /**
     * The single instance, made on first use.
     */
    private static TextureManager instance;

    /**
     * The textures; a texture's id is its index.
     */
    List<Texture> textures = new ArrayList<Texture>();

    /**
     * Returns the single instance.
     *
     * @return The texture manager
     */
    public static TextureManager getInstance() {
        if (instance == null) {
            instance = new TextureManager();
        }
        return instance;
    }

    /**
     * Adds a texture.
     *
     * @param texture The texture
     * @return The new texture's id
     */
    public int addTexture(Texture texture) {
        textures.add(texture);
        // Ids follow the order of adding: the first texture gets 0, the second 1.
        return textures.size() - 1;
    }

    /**
     * Returns a texture by its id.
     *
     * @param id The id
     * @return The texture, or null for an unknown id
     */
    public Texture getTexture(int id) {
        // Out-of-range ids, negative ones included, return null instead of throwing.
        if ((id < 0) || (id >= textures.size())) {
            return null;
        }
        return textures.get(id);
    }
}

/*
 * When built in access order, as CountryPoolPanel does, each put beyond the limit evicts the least
 * recently used texture, disposing it first so its GPU memory is released.
 */
package app.cyrito;

import com.badlogic.gdx.graphics.Texture;

import java.util.LinkedHashMap;
import java.util.Map;

/** Thumbnail textures by entry uid; keeps at most 48 and disposes the evicted ones. */
public final class ThumbnailCache extends LinkedHashMap<String, Texture> {
	public ThumbnailCache(int initialCapacity, float loadFactor, boolean accessOrder) {
		super(initialCapacity, loadFactor, accessOrder);
	}

	@Override
	public final boolean removeEldestEntry(Map.Entry<String, Texture> eldest) {
		if (size() <= 48) return false;
		if (eldest.getValue() != null) eldest.getValue().dispose();
		return true;
	}
}
